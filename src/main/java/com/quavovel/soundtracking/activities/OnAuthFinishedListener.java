/*
 * Callback for an authentication result: success, or failure with an error message.
 */
package com.quavovel.soundtracking.activities;

public interface OnAuthFinishedListener {
    void onAuthSuccess();
    void onAuthError(String errorMessage);
}
