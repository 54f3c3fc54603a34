package com.soldelix.tonot.host;

/*
 * Stand-in for WeChat's token service (sns/oauth2 on api.weixin.qq.com), which can't be had. It
 * gives out the sign-in codes that the WeChat stand-in (PhoneWeChat) hands to an app, one use
 * each, and answers the app's requests: GET /sns/oauth2/access_token exchanges a code, for the
 * app id it was given to, for an access token, a refresh token, the user's openid (one per app)
 * and expires_in; GET /sns/oauth2/refresh_token answers a refresh token it gave out with a new
 * access token. Any other code gets errcode 40029, any other refresh token 40030. It listens on a
 * loopback port; the socket is kept JVM-wide, so a second start (a new sandbox in the same JVM)
 * closes the earlier one first.
 */

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WeChatServer {
    public static final int EXPIRES_IN = 7200;

    private static final String HOLDER = "tonot.host.WeChatServer";
    /** Codes given out and not used yet: code to app id. */
    private static final Map<String, String> codes = new HashMap<>();
    /** Refresh tokens given out: token to the grant (its openid). */
    private static final Map<String, JSONObject> grants = new HashMap<>();
    private static final Map<String, String> openIds = new HashMap<>();

    private WeChatServer() {
    }

    /** Starts listening and returns the server's address, in place of https://api.weixin.qq.com. */
    public static String start() throws IOException {
        return LoopbackServer.start(HOLDER, "/sns/oauth2/", WeChatServer::handle);
    }

    /** A new sign-in code for this app, as WeChat gets one when its user confirms. */
    public static synchronized String newCode(String appId) {
        String code = UUID.randomUUID().toString();
        // Codes here stay valid until they are used, with no time limit, whereas WeChat lets a
        // sign-in code lapse shortly after it is issued.
        codes.put(code, appId);
        return code;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject reply;
        try {
            reply = exchange.getRequestURI().getPath().endsWith("/access_token")
                    ? accessToken(query.get("appid"), query.get("code"))
                    : refresh(query.get("refresh_token"));
        } catch (Exception e) {
            reply = failure(-1, e.toString());
        }
        LoopbackServer.sendJson(exchange, reply);
    }

    /**
     * Only the appid and the code are checked; the secret and grant_type that WeChat also requires
     * are ignored here.
     */
    private static synchronized JSONObject accessToken(String appId, String code) throws Exception {
        String codeAppId = codes.remove(code);
        if (codeAppId == null || !codeAppId.equals(appId)) {
            return failure(40029, "invalid code");
        }
        // One openid per app id, whichever user signed in, while WeChat gives each user their own
        // openid within an app.
        String openId = openIds.computeIfAbsent(appId, id -> "o" + UUID.randomUUID().toString().replace("-", ""));
        String refreshToken = UUID.randomUUID().toString();
        JSONObject grant = new JSONObject().put("openid", openId).put("scope", "snsapi_userinfo");
        grants.put(refreshToken, grant);
        return token(grant).put("refresh_token", refreshToken);
    }

    private static synchronized JSONObject refresh(String refreshToken) throws Exception {
        // The appid is not checked and refresh tokens never expire here, unlike WeChat's.
        JSONObject grant = grants.get(refreshToken);
        if (grant == null) {
            return failure(40030, "invalid refresh_token");
        }
        return token(grant).put("refresh_token", refreshToken);
    }

    /** A new access token of this grant. */
    private static JSONObject token(JSONObject grant) throws Exception {
        return new JSONObject(grant.toString())
                .put("access_token", UUID.randomUUID().toString())
                .put("expires_in", EXPIRES_IN);
    }

    private static JSONObject failure(int errcode, String errmsg) {
        try {
            return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
