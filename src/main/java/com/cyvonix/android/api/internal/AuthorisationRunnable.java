package com.cyvonix.android.api.internal;

import android.content.Intent;

/**
 * Hands the listener an intent asking the Rdio android app to authorise this
 * application.
 */

final class AuthorisationRunnable implements Runnable {

  private RdioApi core;

  AuthorisationRunnable(RdioApi rdio) {
    core = rdio;
  }

  @Override
  public final void run() {
    // The intent carries the app key and secret to the Rdio app for approval.
    Intent authorise_intent = new Intent("com.cyvonix.android.ui.AUTHORISE_THIRD_PARTY_APP").setPackage("com.cyvonix.android");
    authorise_intent.putExtra("extra.appkey", core.appKey);
    authorise_intent.putExtra("extra.appsecret", core.appSecret);
    // With no listener, the intent is dropped.
    if (core.listener != null) {
      core.listener.onRdioUserAppApprovalNeeded(authorise_intent);
    }
  }
}
