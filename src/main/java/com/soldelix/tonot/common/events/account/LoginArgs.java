/*
 * Plain holder of an activity, a finish-on-success flag and a callback.
 */
package com.soldelix.tonot.common.events.account;

import android.app.Activity;

public class LoginArgs {
    public Activity activity;
    public boolean finishOnSuccess;
    public LoginCallback callback;
}
