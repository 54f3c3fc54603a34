/*
 * Plain holder of a validity flag, an access token and an open id.
 */
package com.soldelix.tonot.common.events.account;

public class AuthTokenEvent {
    public boolean valid;
    public String accessToken;
    public String openId;
}
