/*
 * Carries the same three fields as LoginArgs but sets all of them through its constructor, rather
 * than leaving them for the caller to assign.
 */
package com.soldelix.tonot.common.events.account;

import android.app.Activity;

public class LoginRequestEvent {
    public Activity activity;
    public boolean finishOnSuccess;
    public LoginCallback callback;

    public LoginRequestEvent(Activity activity, boolean finishOnSuccess, LoginCallback callback) {
        this.activity = activity;
        this.finishOnSuccess = finishOnSuccess;
        this.callback = callback;
    }
}
