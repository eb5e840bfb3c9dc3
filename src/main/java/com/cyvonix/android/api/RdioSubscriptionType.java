package com.cyvonix.android.api;

/**
 * The user's subscription, as the Rdio Android App reports it. ANONYMOUS when the app is absent.
 */
public enum RdioSubscriptionType {
	ANONYMOUS, NONE, IN_TRIAL, WEB_ONLY, UNLIMITED
}
