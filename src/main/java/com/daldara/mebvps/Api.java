/*
 * Keeps a login session in app-private SharedPreferences and sends JSON requests over
 * HttpURLConnection with a bearer token. raw performs one call and turns any 401 into an exception
 * with a fixed session-expired message. request and getArray watch for that message: they call
 * tryRefresh to trade the stored refresh token for a new access token, retry once, and call
 * forceRelogin if the refresh fails or the retry gets 401 again. Calls made with a null Context
 * use the application context stored by init, so init must run before them.
 */
package com.daldara.mebvps;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Minimal JSON-over-HTTP helper with bearer-token auth. */
public class Api {
    public static final String BASE = System.getProperty("mebvps.base", "https://api.example");
    private static final String PRE = "mebvps";
    /**
     * Application context kept by init, used whenever a caller passes a null Context and to start
     * the login screen.
     */
    private static Context appCtx;

    public static void init(Context c) {
        // Only the first non-null context is stored and later calls change nothing; taking the
        // application context avoids holding on to an activity.
        if (appCtx == null && c != null) appCtx = c.getApplicationContext();
    }

    public static SharedPreferences prefs(Context c) {
        // If init never ran, c stays null here and the next line throws a NullPointerException.
        if (c == null) c = appCtx;
        return c.getSharedPreferences(PRE, Context.MODE_PRIVATE);
    }

    public static String token(Context c) { return prefs(c).getString("token", ""); }
    public static String refreshToken(Context c) { return prefs(c).getString("refresh", ""); }
    public static String userName(Context c) { return prefs(c).getString("user", ""); }
    public static String role(Context c) { return prefs(c).getString("role", ""); }

    public static void save(Context c, String token, String name, String role) {
        // Writes access token, user name and role in one edit; the refresh token is stored
        // separately through saveRefresh.
        prefs(c).edit().putString("token", token).putString("user", name).putString("role", role).apply();
    }

    public static void saveRefresh(Context c, String refresh) {
        prefs(c).edit().putString("refresh", refresh == null ? "" : refresh).apply();
    }

    /** Only the access token is replaced. */
    public static void saveToken(Context c, String token) {
        prefs(c).edit().putString("token", token == null ? "" : token).apply();
    }

    /** Wipe the whole session, keeping only lastUser. */
    public static void clear(Context c) {
        String u = prefs(c).getString("lastUser", "");
        // clear() drops every key, refresh token included, and lastUser is written back in the
        // same edit, so the remembered user name survives a logout.
        prefs(c).edit().clear().putString("lastUser", u).apply();
    }

    /**
     * 尝试用 refresh token 换一个新的 access token（/api/auth/refresh）。成功返回 true 并自动保存新 token。
     * 任何失败都返回 false，调用方据此强制重新登录。
     */
    private static boolean tryRefresh() {
        try {
            String r = refreshToken(null);
            if (r == null || r.length() == 0) return false;
            JSONObject b = new JSONObject();
            b.put("refreshToken", r);
            // 直接走 raw（避免 request 的 401 → refresh 递归触发）
            String res = raw("POST", "/api/auth/refresh", b.toString(), null);
            JSONObject j = new JSONObject(res);
            String at = j.optString("accessToken", "");
            // A successful status whose body has no accessToken still counts as a failed refresh.
            if (at.length() == 0) return false;
            saveToken(null, at);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops forceRelogin from re-entering itself, from any thread, while it is already clearing the
     * session; compareAndSet makes the check and the set one step.
     */
    private static final AtomicBoolean relogining = new AtomicBoolean(false);

    /** 强制重新登录：清掉本地会话并跳登录页，防连环触发。 */
    private static void forceRelogin() {
        if (!relogining.compareAndSet(false, true)) return;
        try {
            clear(null);
            if (appCtx != null) {
                android.content.Intent it = new android.content.Intent(appCtx,
                        LoginActivity.class);
                // NEW_TASK is required to start an activity from the application context;
                // CLEAR_TASK removes the existing back stack so the user cannot go back to screens
                // of the old session.
                it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appCtx.startActivity(it);
            }
        } catch (Exception ignored) {
        } finally {
            // Reset in finally so a later expiry can trigger a relogin again.
            relogining.set(false);
        }
    }

    /** Raw request core: 发起一次 HTTP，401 时抛 Exception("登录已失效，请重新登录")。不做自动刷新。 */
    private static String raw(String method, String path, String jsonBody, String token) throws Exception {
        java.net.URL url = new java.net.URL(BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("X-Client", "mobile");   // 标记移动端
        if (token != null && token.length() > 0) c.setRequestProperty("Authorization", "Bearer " + token);
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            try { os.write(jsonBody.getBytes("UTF-8")); os.flush(); } finally { os.close(); }
        }
        int code = c.getResponseCode();
        // For status 400 or higher the body comes from the error stream, which can be null,
        // leaving the body empty.
        InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // readLine drops line breaks, so lines are joined with nothing between them; JSON text
            // still parses.
            try { String ln; while ((ln = br.readLine()) != null) sb.append(ln); } finally { br.close(); }
        }
        if (code >= 400) {
            String msg = "";
            // The server's "error" field becomes the message; a non-JSON body or a missing field
            // falls back to the status, e.g. 500 gives "请求失败(500)".
            try { msg = new JSONObject(sb.toString()).optString("error", ""); } catch (Exception ignored) {}
            // 401 时打上特殊标记，让上层据此走"刷新→重试→仍失败再登出"
            if (code == 401) throw new Exception("登录已失效，请重新登录");
            throw new Exception(msg.length() > 0 ? msg : ("请求失败(" + code + ")"));
        }
        return sb.toString();
    }

    /**
     * 自带自动刷新的请求核：401（access token 过期）→ 用 refresh token 换新 access token →
     * 用新 token 重试原请求一次。refresh 也失败 → 强制重新登录。
     */
    public static JSONObject request(String method, String path, String jsonBody, String token) throws Exception {
        // Only calls that sent a token can be refreshed; a 401 on an anonymous call, such as a
        // failed login, is simply rethrown.
        boolean authed = (token != null && token.length() > 0);
        try {
            return new JSONObject(raw(method, path, jsonBody, token));
        } catch (Exception e) {
            if (authed && "登录已失效，请重新登录".equals(e.getMessage())) {
                if (tryRefresh()) {
                    try {
                        // The retry reads the newly saved token from preferences instead of
                        // reusing the caller's expired argument.
                        return new JSONObject(raw(method, path, jsonBody, token(null)));
                    } catch (Exception e2) {
                        // A second 401 after a successful refresh logs the user out; any other
                        // retry error propagates without logging out.
                        if ("登录已失效，请重新登录".equals(e2.getMessage())) forceRelogin();
                        throw e2;
                    }
                }
                // Refresh failed, so the session is wiped and the original exception is rethrown
                // by the next line.
                forceRelogin();
            }
            throw e;
        }
    }

    public static JSONObject post(String path, String jsonBody, String token) throws Exception {
        return request("POST", path, jsonBody, token);
    }

    public static JSONObject get(String path, String token) throws Exception {
        return request("GET", path, null, token);
    }

    /**
     * Follows the same refresh-and-retry flow as request but parses the body as a JSONArray, since
     * request always builds a JSONObject.
     */
    public static JSONArray getArray(String path, String token) throws Exception {
        boolean authed = (token != null && token.length() > 0);
        String res;
        try {
            res = raw("GET", path, null, token);
        } catch (Exception e) {
            if (authed && "登录已失效，请重新登录".equals(e.getMessage())) {
                if (tryRefresh()) {
                    try {
                        res = raw("GET", path, null, token(null));
                    } catch (Exception e2) {
                        if ("登录已失效，请重新登录".equals(e2.getMessage())) forceRelogin();
                        throw e2;
                    }
                } else {
                    forceRelogin();
                    throw e;
                }
            } else {
                throw e;
            }
        }
        return new JSONArray(res);
    }

    /**
     * 发个轻量只读探针验证本地 token 是否仍有效。
     * 无效（401 且刷新失败）→ 自动登出跳登录页；其它错误忽略。放后台线程，不阻塞调用方。
     */
    public static void validateSession() {
        // Starts a new thread on every call, and the caller never learns the outcome.
        new Thread(new Runnable() { public void run() {
            try {
                get("/api/me", token(null));             // 401 会被 request() 自动带去刷新
            } catch (Exception e) {
                // 刷新也失败才走到这 → forceRelogin 已经在 request 内部触发了。
                // 其它异常（网络等）一律忽略。
            }
        }}).start();
    }
}
