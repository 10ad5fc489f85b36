/*
 * Drives LoginActivity through its form against StubServer. A stored token skips straight to
 * MainActivity, and sign-in stores the session and the last user. Sign-in and registration show
 * their tips under the form, registration checks its input in a fixed order, registering with an
 * invite code signs in, and the terms link opens in WebActivity.
 */
package com.daldara.mebvps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {
    /**
     * setup takes a new activity all the way to resumed, so each test starts from a fresh form.
     */
    private LoginActivity login() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    @Test public void storedTokenOpensMainAtOnce() {
        // The token is only saved, with no server call, so its presence alone is enough to open
        // MainActivity and finish.
        Api.save(app, "stored", "admin", "admin");
        LoginActivity a = login();
        started(a, MainActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test public void signInStoresTheSessionAndOpensMain() throws Exception {
        LoginActivity a = login();
        // The account is typed with spaces around it, yet the stored name comes back as "admin",
        // so it is trimmed. Fields are found by a substring of their hint.
        type(a, "请输入账号", " admin "); type(a, "请输入密码", "admin123"); click(a, "登 录");
        // Sign-in answers on a worker thread, so the test waits for finishing before it checks
        // what was started.
        until(a::isFinishing);
        started(a, MainActivity.class);
        assertEquals("admin", Api.userName(app));
        assertEquals("admin", Api.role(app));
        assertFalse(Api.refreshToken(app).isEmpty());
        assertEquals("admin", Api.prefs(app).getString("lastUser", ""));
    }

    @Test public void signInShowsTipsUnderTheForm() throws Exception {
        LoginActivity a = login();
        // Pressing with empty fields shows the tip at once, with no wait and no server call.
        click(a, "登 录");
        assertTrue(texts(a).contains("请输入账号和密码"));
        type(a, "请输入账号", "wang.fang@example.com"); type(a, "请输入密码", "secret77"); click(a, "登 录");
        // The server's answer for an account still awaiting approval lands in the tip. The button
        // is enabled again, and no screen is started.
        until(() -> texts(a).contains("账号待管理员审核"));
        assertTrue(shown(a, "登 录").isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void lastUserIsFilledIn() {
        // lastUser is stored before the activity is built, because the form is filled in when it
        // is created.
        Api.prefs(app).edit().putString("lastUser", "li.wei@example.com").apply();
        assertTrue(texts(login()).contains("li.wei@example.com"));
    }

    /**
     * The checks run in this order: a missing account, then a password under 6 characters (abc12
     * has five), then a mismatch. All of them are decided locally, so no request is sent and no
     * screen starts.
     */
    @Test public void registerChecksInputInOrder() {
        LoginActivity a = login();
        click(a, "注册新账号");
        click(a, "注册并登录");
        assertTrue(texts(a).contains("请填写手机号或邮箱"));
        type(a, "手机号或邮箱", "zhao@example.com"); type(a, "请输入密码", "abc12"); click(a, "注册并登录");
        assertTrue(texts(a).contains("密码至少 6 位"));
        type(a, "请输入密码", "abc123"); type(a, "再输入一次", "abc124"); click(a, "注册并登录");
        assertTrue(texts(a).contains("两次输入的密码不一致"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void registerWithoutInviteWaitsForApprovalThenErrorsInDanger() throws Exception {
        LoginActivity a = login();
        click(a, "注册新账号");
        type(a, "手机号或邮箱", "zhao@example.com"); type(a, "请输入密码", "abc123"); type(a, "再输入一次", "abc123");
        click(a, "注册并登录");
        until(() -> texts(a).contains("注册成功，等待管理员审核后即可登录"));
        // The success tip uses the OK colour, and later tips switch back to the danger colour, so
        // the tip is recoloured for each message.
        assertEquals(Ui.OK, shown(a, "注册成功").getCurrentTextColor());
        assertFalse(a.isFinishing());
        // Registering without an invite code leaves no stored token.
        assertEquals("", Api.token(app));
        type(a, "再输入一次", "abc124"); click(a, "注册并登录");
        assertEquals(Ui.DANGER, shown(a, "两次输入的密码不一致").getCurrentTextColor());
        type(a, "再输入一次", "abc123"); click(a, "注册并登录");
        // Registering the same account a second time brings back the server's error in the danger
        // colour.
        until(() -> texts(a).contains("该账号已注册"));
        assertEquals(Ui.DANGER, shown(a, "该账号已注册").getCurrentTextColor());
    }

    @Test public void registerWithInviteSignsInAndOpensMain() throws Exception {
        LoginActivity a = login();
        click(a, "注册新账号");
        type(a, "手机号或邮箱", "zhao@example.com"); type(a, "请输入密码", "abc123"); type(a, "再输入一次", "abc123");
        // The invite field is matched by part of its hint. With a code the new account signs in
        // with the role "user" and becomes lastUser.
        type(a, "没有邀请码", "HIVE2026");
        click(a, "注册并登录");
        until(a::isFinishing);
        started(a, MainActivity.class);
        assertEquals("user", Api.role(app));
        assertEquals("zhao@example.com", Api.prefs(app).getString("lastUser", ""));
    }

    @Test public void termsOpenInWebActivity() {
        LoginActivity a = login();
        click(a, "注册新账号");
        click(a, "《用户协议》");
        Intent i = started(a, WebActivity.class);
        assertEquals("https://portal.example/terms", i.getStringExtra("url"));
        WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        // WebActivity's content view is the WebView itself, the only child of
        // android.R.id.content.
        WebView web = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://portal.example/terms", shadowOf(web).getLastLoadedUrl());
    }
}
