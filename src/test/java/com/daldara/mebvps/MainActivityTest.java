/*
 * Robolectric tests of the main screen, each starting from session() and a MainActivity whose text
 * already holds an address from the server list. They check three things: the user and servers
 * shown, the activities that clicks start, and what the proxy sheet and logout leave in stored
 * state.
 */
package com.daldara.mebvps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    private MainActivity main() throws Exception {
        session();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> texts(a).contains("127.0.0.2"));
        return a;
    }

    @Test public void showsTheUserAndServersAndOpensThem() throws Exception {
        MainActivity a = main();
        String t = texts(a);
        assertTrue(t.contains("admin") && t.contains("角色：admin") && t.contains("hk-web-01") && t.contains("离线"));
        click(a, "jp-db-02");
        // Clicking the row named jp-db-02 passes its record id, "2", as the string extra "id".
        assertEquals("2", started(a, ServerDetailActivity.class).getStringExtra("id"));
        click(a, "扫码登录");
        started(a, QrScanActivity.class);
    }

    @Test public void proxySheetStoresAndAppliesTheSetting() throws Exception {
        MainActivity a = main();
        click(a, "代理设置");
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // The sheet's views live in the latest dialog, so they are searched under its decor view
        // and not the activity's.
        click(root, "启用代理");
        type(root, "代理地址", "127.0.0.1"); type(root, "端口", "3128"); type(root, "名称", "办公室");
        click(root, "保存");
        assertFalse(d.isShowing());
        assertTrue(NetProxy.isOn(a));
        assertEquals("127.0.0.1", NetProxy.host(a));
        assertEquals(3128, NetProxy.port(a));
        assertEquals("办公室", NetProxy.name(a));
        assertEquals("代理已开启", ShadowToast.getTextOfLatestToast());
    }

    @Test public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        // lastUser is stored before the screen opens, so the test can show that logout keeps it.
        Api.prefs(app).edit().putString("lastUser", "admin").apply();
        MainActivity a = main();
        click(a, "退出登录");
        started(a, LoginActivity.class);
        assertTrue(a.isFinishing());
        // Logout leaves an empty token, not a missing one.
        assertEquals("", Api.token(app));
        assertEquals("admin", Api.prefs(app).getString("lastUser", ""));
    }
}
