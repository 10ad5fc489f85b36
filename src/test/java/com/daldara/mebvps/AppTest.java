/*
 * Base class for the app's Robolectric tests. Before each test it resets Api's kept context and
 * starts a StubServer from stubs/seed.json, which is stopped afterwards. The helpers sign in, run
 * the main looper until worker threads have answered, and read, find, type into and click views
 * through Start.find, the same matching the start command uses.
 */
package com.daldara.mebvps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;
import stub.StubServer;

/** Starts the stand-in server for each test and drives screens the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    private StubServer server;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Api keeps the first context it is given, and every test has a new application.
        Field f = Api.class.getDeclaredField("appCtx"); f.setAccessible(true); f.set(null, null);
        server = new StubServer(Integer.getInteger("stub.port"), Paths.get("stubs/seed.json"));
        server.start();
    }

    /**
     * Each test builds its own server from seed.json, so an account registered in one test does
     * not reach the next.
     */
    @After public void stopServer() { server.stop(); }

    /** Signs in through Api and keeps the session as LoginActivity does. */
    protected void session() throws Exception {
        Api.init(app);
        // The login call goes out with a null token, as an anonymous call.
        JSONObject r = Api.post("/api/auth/login", "{\"username\":\"admin\",\"password\":\"admin123\"}", null);
        Api.save(app, r.getString("accessToken"), "admin", "admin");
        Api.saveRefresh(app, r.getString("refreshToken"));
    }

    /** Runs the main looper until the condition holds: worker threads answer through it. */
    protected static void until(BooleanSupplier c) throws InterruptedException {
        // Up to 400 rounds of 25ms, about ten seconds. The test then fails with "condition not
        // reached" instead of hanging.
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("condition not reached", c.getAsBoolean());
    }

    protected static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        // Gives one line per visible TextView, parent before children, including field contents
        // and button labels. A hidden view adds nothing, and neither do its children.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The visible TextView whose text holds s. */
    protected static TextView shown(Activity a, String s) { return shown(a.getWindow().getDecorView(), s); }

    private static TextView shown(View v, String s) {
        // A depth-first search that returns the first visible match. The children of a hidden
        // group are never searched.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = shown(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * When nothing matches, find returns null and these helpers throw a NullPointerException,
     * which fails the test at that step.
     */
    protected static void click(View root, String s) { Start.find(root, s, false).performClick(); }
    protected static void click(Activity a, String s) { click(a.getWindow().getDecorView(), s); }
    protected static void type(View root, String hint, String s) { ((EditText) Start.find(root, hint, true)).setText(s); }
    protected static void type(Activity a, String hint, String s) { type(a.getWindow().getDecorView(), hint, s); }

    protected static Intent started(Activity a, Class<?> c) {
        // Takes the next started intent off the queue, checks which class it targets and returns
        // it, so its extras can be checked.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }
}
