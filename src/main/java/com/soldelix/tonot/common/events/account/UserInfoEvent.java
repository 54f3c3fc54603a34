/*
 * Plain holder of a validity flag and a nickname string.
 */
package com.soldelix.tonot.common.events.account;

public class UserInfoEvent {
    public boolean valid;
    public String nickname;
}
