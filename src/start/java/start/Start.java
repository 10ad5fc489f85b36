/*
 * The start command. Robolectric is the host: it launches the manifest's launcher activity, prints
 * the texts of the screen that is shown, then reads commands from standard input, one a line, and
 * prints the screen after each. The app talks to the server named by the property mebvps.base
 * (the README's command points it at the stand-in server in stubs/).
 *   type <hint> <text>   types into the field whose hint holds <hint>
 *   click <text>         presses the control, or the list row, whose text holds <text>
 *   back                 the Back key, or closes the open dialog
 *   quit
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The class is a JUnit test so that Robolectric's runner provides the Android environment. main
 * runs this single test through JUnitCore instead of waiting for a test tool to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] a) {
        // Failures are printed as stack traces, and the exit code is 0 only when the run
        // succeeded.
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * The top of stack is the screen being shown. open pushes onto it, and entries are popped when
     * they finish or a cleared task removes them. The controllers let the code drive each
     * activity's lifecycle by hand.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    /**
     * The last toast text already printed, so that settle reports each new toast once. Showing the
     * same text again is not reported.
     */
    private String toast;

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The launcher intent from the manifest opens the first screen, and settle then follows
        // whatever that screen starts.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends at the end of input, at "quit", or once the stack is empty because the app
        // has closed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit") && !stack.isEmpty(); ) {
            // The limit of 3 keeps the spaces inside the typed text. "type 密码 a b" gives the parts
            // type, 密码 and "a b", so the hint itself cannot contain a space.
            String[] w = line.trim().split(" ", 3);
            View root = root();
            // Back first closes an open dialog. Otherwise it reaches the top activity, and settle
            // picks up any finish that follows.
            if (w[0].equals("back")) {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) d.dismiss(); else stack.peek().get().onBackPressed();
            } else if (w[0].equals("type") && w.length == 3) {
                View e = find(root, w[1], true);
                if (e == null) System.out.println("no field " + w[1]); else ((EditText) e).setText(w[2]);
            } else if (w[0].equals("click") && w.length > 1) {
                // Everything after "click " (six characters) is matched, so labels with spaces
                // such as "登 录" work. w[1] is used only in the message.
                View v = find(root, line.trim().substring(6), false);
                if (v == null) System.out.println("nothing to press: " + w[1]); else v.performClick();
            } else System.out.println("commands: type <hint> <text> | click <text> | back | quit");
            settle();
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private void open(Intent i) throws Exception {
        // CLEAR_TASK destroys the whole stack, as Android does. Otherwise the current top is
        // paused and stopped but kept, so it can come back later.
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        else if (!stack.isEmpty()) stack.peek().pause().stop();
        // The class comes from the intent's component. settle passes only intents that name one.
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume. Passing the intent makes its extras available
        // through getIntent.
        stack.push(Robolectric.buildActivity(c, i).setup());
    }

    /** Lets the app's worker threads answer, follows started and finished activities, prints the screen. */
    private void settle() throws Exception {
        // 40 rounds with a 50ms sleep give the worker threads about two seconds per command. An
        // answer that arrives later shows up after the next command.
        for (int n = 0; n < 40; n++) {
            // Idling runs the posted work, including the runOnUiThread posts from worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            // Each round takes one started intent, so a chain of starts is followed one step per
            // round.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) open(next);
            else if (next != null) System.out.println("(system screen) " + next.getAction());
            // Finished screens are destroyed, and the one below is restarted and resumed. For
            // MainActivity that reloads the list through onResume.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            Thread.sleep(50);
        }
        if (stack.isEmpty()) { System.out.println("== the app has closed =="); return; }
        System.out.println("== " + stack.peek().get().getClass().getSimpleName() + " ==");
        print(root());
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(toast)) System.out.println("(toast) " + t);
        toast = t;
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        // While a dialog is showing, its window is what gets printed and searched, so commands go
        // to the dialog.
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return stack.peek().get().getWindow().getDecorView();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Fields print as [hint: text], check boxes as [x] or [ ], buttons and clickable texts as
        // <text>, and other non-empty texts as they are.
        if (v instanceof EditText) System.out.println("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
        else if (v instanceof CompoundButton) System.out.println((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
        else if (v instanceof Button || (v instanceof TextView && v.hasOnClickListeners())) System.out.println("<" + ((TextView) v).getText() + ">");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        else if (v instanceof WebView) System.out.println("(web page) " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    /** The first field whose hint, or control whose text (or the row around it), holds the given text. */
    public static View find(View v, String text, boolean field) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // With field set, only EditTexts match, by their hint. Otherwise only TextViews that are
        // not EditTexts match, by their text.
        if (v instanceof TextView && (v instanceof EditText) == field) {
            CharSequence s = field ? ((EditText) v).getHint() : ((TextView) v).getText();
            View p = v;
            // The search climbs from the text to the first ancestor that has a click listener or
            // is a compound button. A server name in a MainActivity card therefore returns the
            // whole card.
            while (!field && p != null && !p.hasOnClickListeners() && !(p instanceof CompoundButton))
                p = p.getParent() instanceof View ? (View) p.getParent() : null;
            // A matching text with no clickable ancestor is not returned, and the search goes on
            // through the children.
            if (s != null && s.toString().contains(text) && p != null) return p;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, field);
            if (f != null) return f;
        }
        return null;
    }
}
