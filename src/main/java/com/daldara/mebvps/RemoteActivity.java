/*
 * Hosts a remote desktop page in a full-screen WebView whose address comes from the launching
 * Intent's "url" extra, with a draggable button bar and a centred status label layered on top in
 * one FrameLayout. onCreate builds the whole view tree, wires the WebView callbacks to showError,
 * and calls setContentView last. The immersiveOn flag is shared between the full-screen button,
 * onWindowFocusChanged and applyBars, so a user's choice to show the system bars survives later
 * focus changes. Closing happens through the ✕ button, the Back key or the page's own script.
 */
package com.daldara.mebvps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * WebView 远程桌面容器。
 * 以沉浸式全屏加载 Intent 传入的 "url",右上角浮动一条可拖动的半透明控制条
 * (⛶ 全屏切换 / ⟲ 清缓存刷新 / ✕ 退出),加载前或出错时居中显示状态提示。
 */
public class RemoteActivity extends Activity {
    /**
     * Created once in onCreate; the reconnect click handler still checks it for null before
     * clearing the cache and reloading.
     */
    private WebView web;
    /**
     * Visible from start-up until a page finishes without an error, and shown by showError; the
     * WebView callbacks can fire before it exists, so every reader checks it for null.
     */
    private TextView status;
    /**
     * Starts true because onCreate hides the bars; only toggleFullscreen changes it.
     */
    private boolean immersiveOn = true;
    /**
     * Set by showError so the page-finished callback that follows a failed load keeps the message
     * on screen; the reconnect button clears it before reloading.
     */
    private boolean failed = false;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 远程桌面期间保持屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 内容延伸到系统栏下方
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        applyBars(true);
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets remote audio or video start without a tap inside the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A CookieManager failure is swallowed so the rest of the screen setup still runs.
        try { CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, true); } catch (Exception ignored) {}
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null); // 硬件加速渲染
        web.setWebChromeClient(new WebChromeClient());
        // 供网页 JS 调用 GnRemote.close() 关闭本页
        web.addJavascriptInterface(new Object() {
            // WebView calls JavascriptInterface methods off the UI thread, so finish() is posted
            // back to it.
            @JavascriptInterface public void close() { runOnUiThread(new Runnable() { public void run() { finish(); } }); }
        }, "GnRemote");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                if (status != null && !failed) status.setVisibility(View.GONE);
            }
            @SuppressLint("MissingSuperCall")
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // 只管主框架;子资源失败不提示
                if (req != null && req.isForMainFrame()) showError("加载失败：" + err.getDescription());
            }
            @SuppressLint("MissingSuperCall")
            @Override public void onReceivedError(WebView v, int code, String desc, String url) {
                // This older callback has no request object, so unlike the newer one it cannot
                // tell main-frame failures from sub-resource ones and reports both.
                showError("加载失败(" + code + ")：" + desc);
            }
            @SuppressLint("MissingSuperCall")
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                if (req != null && req.isForMainFrame()) showError("服务器返回 " + res.getStatusCode());
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 浮动控制条:右上角,⛶ 全屏 / ⟲ 刷新 / ✕ 退出;仅左侧把手可拖动
        final LinearLayout ctrl = new LinearLayout(this);
        ctrl.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.TOP | Gravity.END;
        cp.topMargin = Ui.dp(this, 10); cp.rightMargin = Ui.dp(this, 10);
        // ⛶ 全屏切换
        TextView fs = new TextView(this); fs.setText("⛶"); fs.setTextSize(20); fs.setTextColor(Color.WHITE);
        fs.setGravity(Gravity.CENTER);
        fs.setBackground(Ui.solid(Color.parseColor("#aa0f172a"), 22, this));
        fs.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        fs.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleFullscreen(); } });
        ctrl.addView(fs);
        // ⟲ 清除内存缓存后重新加载
        TextView reconnect = new TextView(this); reconnect.setText("⟲"); reconnect.setTextSize(18); reconnect.setTextColor(Color.WHITE);
        reconnect.setGravity(Gravity.CENTER);
        reconnect.setBackground(Ui.solid(Color.parseColor("#aa0f172a"), 22, this));
        LinearLayout.LayoutParams rc = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        rc.leftMargin = Ui.dp(this, 8);
        reconnect.setLayoutParams(rc);
        reconnect.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (web != null) { failed = false; web.clearCache(false); web.reload(); }
        } });
        ctrl.addView(reconnect);
        // ✕ 退出
        TextView exit = new TextView(this); exit.setText("✕"); exit.setTextSize(18); exit.setTextColor(Color.WHITE);
        exit.setGravity(Gravity.CENTER);
        exit.setBackground(Ui.solid(Color.parseColor("#aa0f172a"), 22, this));
        LinearLayout.LayoutParams ex = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
        ex.leftMargin = Ui.dp(this, 8);
        exit.setLayoutParams(ex);
        exit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        ctrl.addView(exit);
        ctrl.setAlpha(0.92f);
        // 左侧把手:拖动以移动整个控制条
        TextView handle = new TextView(this); handle.setText("⠿"); handle.setTextSize(16); handle.setTextColor(Color.parseColor("#cbd5e1"));
        handle.setGravity(Gravity.CENTER);
        handle.setBackground(Ui.solid(Color.parseColor("#aa0f172a"), 22, this));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 42));
        hp.rightMargin = Ui.dp(this, 6);
        handle.setLayoutParams(hp);
        // Inserted at index 0 so the handle sits to the left of ⛶ even though it is added after
        // the other buttons.
        ctrl.addView(handle, 0);
        handle.setOnTouchListener(new View.OnTouchListener() {
            // dx/dy hold the finger's raw screen position at touch-down, and ox/oy hold the bar's
            // translation at that moment.
            private float dx, dy, ox, oy;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Returning true on DOWN is what makes the later MOVE events arrive at this
                    // listener.
                    case MotionEvent.ACTION_DOWN: dx = e.getRawX(); dy = e.getRawY(); ox = ctrl.getTranslationX(); oy = ctrl.getTranslationY(); return true;
                    // The new offset is the starting translation plus the finger's travel: a press
                    // at rawX 500 with translationX 0 that moves to 440 gives translationX -60,
                    // shifting the bar 60 px left. Any other action returns false.
                    case MotionEvent.ACTION_MOVE: ctrl.setTranslationX(ox + (e.getRawX() - dx)); ctrl.setTranslationY(oy + (e.getRawY() - dy)); return true;
                } return false; } });
        root.addView(ctrl, cp);
        // 连接状态提示(加载前/失败时显示),居中,出错时可长按复制
        status = new TextView(this); status.setText("正在连接远程桌面…");
        status.setTextColor(Color.WHITE); status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(Color.parseColor("#cc0f172a"));
        // These padding values are raw pixels, not dp.
        status.setPadding(24, 16, 24, 16);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.gravity = Gravity.CENTER;
        root.addView(status, sp);
        // 延迟重复应用系统栏状态(用户切换过则按其选择)
        root.post(new Runnable() { public void run() { applyBars(immersiveOn); } });
        root.postDelayed(new Runnable() { public void run() { applyBars(immersiveOn); } }, 400);
        root.postDelayed(new Runnable() { public void run() { applyBars(immersiveOn); } }, 1200);
        // A missing Intent or a missing or empty extra leaves the WebView blank and shows an error
        // in the status label instead.
        String url = getIntent() == null ? null : getIntent().getStringExtra("url");
        if (url != null && url.length() != 0) web.loadUrl(url);
        else showError("没有传入远程地址");
        // setContentView runs only after every child has been added and the load has started.
        setContentView(root);
    }

    /**
     * Reveals the status label with the message plus a long-press hint; making the text selectable
     * is what allows it to be copied.
     */
    private void showError(String m) {
        if (status == null) return;
        failed = true;
        status.setVisibility(View.VISIBLE);
        status.setText(m + "\n\n长按可复制");
        status.setTextIsSelectable(true);
    }

    // 隐藏或显示状态栏与导航栏:API 30+ 用 WindowInsetsController,否则用 SystemUiVisibility
    private void applyBars(boolean on) {
        // Any exception from the window APIs is ignored, so a failed call leaves the bars as they
        // were.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = getWindow().getInsetsController();
                // If the controller is null on API 30+, execution falls through to the legacy
                // flags below; the early return skips them only when the controller path ran.
                if (c != null) {
                    if (on) {
                        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        // With transient-by-swipe behaviour, a swipe shows the bars temporarily
                        // and they hide again on their own, without clearing the hidden state.
                        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    } else {
                        c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    }
                    return;
                }
            }
            View decor = getWindow().getDecorView();
            // IMMERSIVE_STICKY plays the same swipe-to-peek role on older APIs, and the LAYOUT
            // flags stop the page from resizing while the bars come and go.
            if (on) decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            else decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } catch (Exception ignored) {}
    }

    // 重新获得焦点时恢复沉浸
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f && immersiveOn) applyBars(true); }
    /**
     * Flipping the flag before applying it also controls whether onWindowFocusChanged hides the
     * bars again later.
     */
    private void toggleFullscreen() { immersiveOn = !immersiveOn; applyBars(immersiveOn); }

    @Override protected void onDestroy() { if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        // Back closes the screen at once instead of stepping through the WebView's history.
        if (k == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyDown(k, e);
    }
}
