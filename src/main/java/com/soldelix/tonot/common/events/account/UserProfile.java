/*
 * Holds a nickname that Gson maps to the JSON key "nickname". valid is transient, so Gson neither
 * writes nor reads it.
 */
package com.soldelix.tonot.common.events.account;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    public transient boolean valid;
    /**
     * 昵称
     */
    @SerializedName("nickname")
    public String nickname;

    /**
     * 复制用户属性
     */
    public void copyFrom(UserProfile profile) {
        valid = profile.valid;
        nickname = profile.nickname;
    }
}
