/*
 * Keeps an on/off switch and an HTTP proxy host, port and label in Api's preferences, and applies
 * them to the app's WebViews through ProxyController. The setters only write preferences. Nothing
 * changes in the WebViews until apply is called, which either installs an override built from the
 * stored host and port or clears it. after is run directly when the feature is unsupported or a
 * call throws; otherwise it is handed to ProxyController to call once the change completes.
 */
package com.daldara.mebvps;

import android.content.Context;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.Executor;

/**
 * WebView 代理：通过 androidx.webkit.ProxyController 给应用内 WebView 设置 HTTP 代理，
 * 开关与地址保存在偏好设置里。
 */
public class NetProxy {

    /**
     * Preference keys shared by the getters and setters below.
     */
    public static final String PREF_ON   = "proxy_on";
    public static final String PREF_HOST = "proxy_host";
    public static final String PREF_PORT = "proxy_port";
    public static final String PREF_NAME = "proxy_name";

    /**
     * Used when no host is stored or the stored host is empty, and when no port has been stored.
     */
    public static final String DEF_HOST = "203.0.113.10";
    public static final int    DEF_PORT = 8890;

    /** 当前系统 WebView 是否支持代理覆盖。 */
    public static boolean supported() {
        // Catching Throwable also turns library errors into "unsupported" instead of a crash.
        try { return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE); }
        catch (Throwable t) { return false; }
    }

    public static boolean isOn(Context c) { return Api.prefs(c).getBoolean(PREF_ON, false); }
    /**
     * Falls back to DEF_HOST for a null or empty value. port, by contrast, falls back only when
     * its key is absent.
     */
    public static String  host(Context c){ String h = Api.prefs(c).getString(PREF_HOST, ""); return (h == null || h.length() == 0) ? DEF_HOST : h; }
    public static int     port(Context c){ return Api.prefs(c).getInt(PREF_PORT, DEF_PORT); }
    public static String  name(Context c){ String n = Api.prefs(c).getString(PREF_NAME, ""); return n == null ? "" : n; }

    /**
     * Only stores the endpoint, and a null name becomes an empty string. Call apply afterwards for
     * it to take effect.
     */
    public static void setEndpoint(Context c, String host, int port, String name) {
        Api.prefs(c).edit().putString(PREF_HOST, host).putInt(PREF_PORT, port)
            .putString(PREF_NAME, name == null ? "" : name).apply();
    }
    public static void setOn(Context c, boolean on) { Api.prefs(c).edit().putBoolean(PREF_ON, on).apply(); }

    /**
     * Runs the completion callback on whichever thread ProxyController invokes it from, with no
     * thread switch.
     */
    private static final Executor DIRECT = new Executor() { public void execute(Runnable r) { r.run(); } };

    /** 把开关状态应用到 WebView；完成（或不支持、出错）后调用 after。 */
    public static void apply(Context c, final Runnable after) {
        if (!supported()) { if (after != null) after.run(); return; }
        try {
            if (isOn(c)) {
                ProxyConfig cfg = new ProxyConfig.Builder()
                    .addProxyRule("http://" + host(c) + ":" + port(c))
                    .build();
                ProxyController.getInstance().setProxyOverride(cfg, DIRECT, after);
            } else {
                // Turning the switch off removes any override, so WebViews connect without a
                // proxy.
                ProxyController.getInstance().clearProxyOverride(DIRECT, after);
            }
        } catch (Throwable t) { if (after != null) after.run(); }
    }
}
