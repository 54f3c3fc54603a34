/*
 * Each callback method is an empty default, so subclasses override only what they need.
 */
package com.soldelix.tonot.common.events.account;

public abstract class LoginCallback {
    public void onResult(String openId, String accessToken) {}
    public void onComplete() {}
    public void onCancel() {}
}
