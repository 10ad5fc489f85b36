/*
 * Checks how Api handles sessions against StubServer. A refused token is refreshed and the call
 * retried, and a refused refresh clears both tokens and opens LoginActivity on a cleared task
 * while keeping lastUser. A 401 on a call without a token is only rethrown, other errors carry the
 * server's message, and validateSession logs out a dead session in the background.
 */
package com.daldara.mebvps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class ApiSessionTest extends AppTest {
    @Test public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        session();
        Api.saveToken(app, "expired");
        // "expired" is not a token the server issued, so the first answer is a refusal. The call
        // succeeds only after Api refreshes with the stored refresh token and retries, and the
        // stored token then differs.
        assertEquals("admin", Api.get("/api/me", "expired").getString("username"));
        assertNotEquals("expired", Api.token(app));
        Api.saveToken(app, "expired");
        // The array path behaves the same way and returns the seed's two servers once the retry
        // succeeds.
        assertEquals(2, Api.getArray("/api/vps", "expired").length());
        assertNotEquals("expired", Api.token(app));
        // No activity was started, so a successful refresh never sends the user to the login
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Both request and getArray, with a refresh token that the server refuses. */
    @Test public void failedRefreshClearsTheSessionKeepsLastUserAndOpensLogin() throws Exception {
        Api.init(app);
        // lastUser is set first, to show that the logout keeps it for the login form.
        Api.prefs(app).edit().putString("lastUser", "admin").apply();
        // Pass 0 covers the object path through get, and pass 1 covers getArray. The session is
        // saved again on each pass because the previous pass cleared it.
        for (int n = 0; n < 2; n++) {
            Api.save(app, "dead", "admin", "admin");
            Api.saveRefresh(app, "dead");
            try {
                if (n == 0) Api.get("/api/me", "dead"); else Api.getArray("/api/vps", "dead");
                fail();
            } catch (Exception e) {
                assertEquals("登录已失效，请重新登录", e.getMessage());
            }
            assertEquals("", Api.token(app));
            assertEquals("", Api.refreshToken(app));
            assertEquals("admin", Api.prefs(app).getString("lastUser", ""));
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // it caused.
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        }
    }

    /** A 401 on a call without a token, a wrong password, is only rethrown. */
    @Test public void anonymous401KeepsTheSession() throws Exception {
        session();
        // Without a token, the 401 surfaces with the same message as a dead session, but the
        // stored token stays and no login screen opens.
        try { Api.post("/api/auth/login", "{\"username\":\"admin\",\"password\":\"wrong\"}", null); fail(); }
        catch (Exception e) { assertEquals("登录已失效，请重新登录", e.getMessage()); }
        assertFalse(Api.token(app).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void otherErrorsCarryTheServersMessage() throws Exception {
        session();
        // An unknown id brings back the server's own error text as the message, and the session is
        // kept.
        try { Api.get("/api/vps/99", Api.token(app)); fail(); }
        catch (Exception e) { assertEquals("服务器不存在", e.getMessage()); }
        assertFalse(Api.token(app).isEmpty());
    }

    @Test public void validateSessionLogsOutADeadSession() throws Exception {
        Api.init(app);
        Api.save(app, "dead", "admin", "admin");
        Api.validateSession();
        // validateSession answers on a worker thread, so the test waits with until. peek leaves
        // the intent in place for the assertion that follows.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Api.token(app));
    }
}
