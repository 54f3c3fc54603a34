/*
 * Gson-mapped record of a WeChat access and refresh token, the openid, and both expiry times in
 * epoch seconds, stored by WxLoginManager under key 281.
 */
package com.soldelix.tonot.share.login;

import com.google.gson.annotations.SerializedName;

public class WxTokenInfo {
    @SerializedName("access_token")
    String accessToken;
    @SerializedName("refresh_token")
    String refreshToken;
    @SerializedName("openid")
    String openId;

    // 过期时间，单位为秒
    @SerializedName("access_token_expire_time")
    long accessTokenExpireTime;
    /**
     * Read by isRefreshTokenValid; an access-token refresh leaves it unchanged.
     */
    @SerializedName("refresh_token_expire_time")
    long refreshTokenExpireTime;

    /**
     * Builds a complete record. The fields are package-private, so code outside the package gets
     * values only from here or from Gson.
     */
    public static WxTokenInfo create(String accessToken, String refreshToken, String openId,
                                     long accessTokenExpireTime, long refreshTokenExpireTime) {
        WxTokenInfo info = new WxTokenInfo();
        info.accessToken = accessToken;
        info.refreshToken = refreshToken;
        info.openId = openId;
        info.accessTokenExpireTime = accessTokenExpireTime;
        info.refreshTokenExpireTime = refreshTokenExpireTime;
        return info;
    }
}
