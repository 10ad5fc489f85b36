/*
 * Robolectric tests of the server detail screen, opened with an id extra after session(). They
 * cover the rows it renders or hides, copying to the clipboard, the online check, editing,
 * deleting, and the remote desktop page. Some tests change a record through Api.request before
 * opening it, to set up the case. detail returns the activity controller, so a test can stop and
 * restart the screen around another activity.
 */
package com.daldara.mebvps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerDetailActivityTest extends AppTest {
    /**
     * The "复制 IP" text serves as the sign that the record has loaded.
     */
    private ActivityController<ServerDetailActivity> detail(String id) throws Exception {
        session();
        ActivityController<ServerDetailActivity> c = Robolectric.buildActivity(ServerDetailActivity.class,
                new Intent(app, ServerDetailActivity.class).putExtra("id", id)).setup();
        until(() -> texts(c.get()).contains("复制 IP"));
        return c;
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns an empty string when nothing has been copied yet.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    @Test public void rendersTheRecord() throws Exception {
        String t = texts(detail("1").get());
        // Each expected string is checked separately, with itself as the message, so a failure
        // names the missing piece.
        for (String s : new String[]{"127.0.0.1", "在线", "到期 2027-03-01\n", "3389", "Administrator", "已保存（可复制）", "香港 A 区",
                "hk-web-01", "Windows Server 2022", "4核 / 8G / 100G", "¥120 / ¥199", "张三", "官网"}) assertTrue(s, t.contains(s));
        // Once the record has loaded, the loading text must be gone.
        assertFalse(t.contains("加载中"));
    }

    /** Record 2 has no idc, an empty customer and remark, and zero cost and rent; literal null words count as empty. */
    @Test public void rowsWithoutMeaningAreLeftOut() throws Exception {
        session();
        // Sets the literal words on record 2 before the screen opens, so the screen must treat
        // them as empty.
        Api.request("PUT", "/api/vps/2", "{\"hostname\":\"null\",\"os\":\"undefined\",\"customer_name\":\"NaN\"}", Api.token(app));
        String t = texts(detail("2").get());
        assertTrue(t.contains("东京") && t.contains("客户已改密") && t.contains("离线"));
        // Labels of rows that must be left out, and words that must never show.
        for (String s : new String[]{"\n主机名\n", "\n系统\n", "\n客户\n", "\n备注\n", "成本 / 月租", "null", "NaN"}) assertFalse(s, t.contains(s));
    }

    @Test public void copiesIpAndAccount() throws Exception {
        ServerDetailActivity a = detail("1").get();
        click(a, "复制 IP");
        assertEquals("127.0.0.1", clip());
        click(a, "复制账号");
        assertEquals("Administrator", clip());
        // Each copy shows the same "已复制" toast.
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test public void copiesThePasswordFromTheSecretCall() throws Exception {
        ServerDetailActivity a = detail("1").get();
        click(a, "复制密码");
        // The password comes from a separate call, so the test polls the clipboard until it holds
        // the password.
        until(() -> clip().equals("Rdp#5521"));
    }

    @Test public void checkOnlineReportsAndReloads() throws Exception {
        // Port 0 picks a free loopback port, giving the online check a real listener to connect
        // to; try-with-resources closes it after the test.
        try (ServerSocket rdp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            session();
            // Record 2 is pointed at the listener before opening, so it starts out offline and the
            // check then succeeds.
            Api.request("PUT", "/api/vps/2", "{\"ip\":\"127.0.0.1\",\"rdp_port\":\"" + rdp.getLocalPort() + "\"}", Api.token(app));
            ServerDetailActivity a = detail("2").get();
            assertTrue(texts(a).contains("离线"));
            click(a, "检测在线");
            until(() -> "在线".equals(ShadowToast.getTextOfLatestToast()));
            // After the toast, the screen reloads and the record must show as online, with its
            // actions back.
            until(() -> texts(a).contains("在线\n") && texts(a).contains("复制 IP"));
        }
    }

    @Test public void editSavesAndTheDetailShowsTheNewValues() throws Exception {
        ActivityController<ServerDetailActivity> c = detail("1");
        click(c.get(), "编辑");
        Intent i = started(c.get(), ServerEditActivity.class);
        assertEquals("1", i.getStringExtra("id"));
        // Stopping the detail screen while the edit screen runs lets restart and resume show that
        // returning to it picks up the saved values.
        c.pause().stop();
        ServerEditActivity e = Robolectric.buildActivity(ServerEditActivity.class, i).setup().get();
        until(() -> texts(e).contains("保 存"));
        type(e, "备注", "续费到三月"); type(e, "客户", "李四");
        click(e, "保 存");
        until(e::isFinishing);
        c.restart().resume();
        until(() -> texts(c.get()).contains("续费到三月") && texts(c.get()).contains("李四"));
    }

    @Test public void deleteAsksThenRemovesTheRecord() throws Exception {
        ServerDetailActivity a = detail("2").get();
        click(a, "删除");
        // The confirm button in the dialog is also labelled "删除", so the click is made inside the
        // dialog's decor view.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        until(a::isFinishing);
        // After the delete, the list call returns a single record.
        assertEquals(1, Api.getArray("/api/vps", Api.token(app)).length());
    }

    @Test public void remoteDesktopOpensThePage() throws Exception {
        ServerDetailActivity a = detail("1").get();
        click(a, "一键登录远程");
        // The remote page is started only after its URL arrives, so the test waits for the intent.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = started(a, RemoteActivity.class);
        String url = i.getStringExtra("url");
        // The URL must carry the record id, a hex ticket, and the fixed app and v parameters.
        assertTrue(url, url.matches("https://panel\\.example/remote/1\\?ticket=[-0-9a-f]+&app=1&v=4"));
        RemoteActivity r = Robolectric.buildActivity(RemoteActivity.class, i).setup().get();
        // The WebView is the first child of the content view's first child.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // The page opens with the status and navigation bars hidden, and the ⛶ button makes both
        // visible.
        assertEquals(0, r.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        click(r, "⛶");
        assertEquals(bars, r.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Error -6 followed by the page finishing must show "加载失败(-6)". Pressing ⟲ clears it,
        // reloads once, and clears the cache.
        client.onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", url);
        client.onPageFinished(web, url);
        assertTrue(texts(r).contains("加载失败(-6)"));
        click(r, "⟲");
        client.onPageFinished(web, url);
        assertFalse(texts(r).contains("加载失败"));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        click(r, "✕");
        assertTrue(r.isFinishing());
        // A fresh page checks the back key separately, since the first one is already finishing
        // after ✕.
        RemoteActivity back = Robolectric.buildActivity(RemoteActivity.class, i).setup().get();
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
    }
}
