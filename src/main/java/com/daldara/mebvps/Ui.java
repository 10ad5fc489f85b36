/*
 * Shared look of the screens that are built in code: the palette, dp conversion, text and button
 * factories, rounded background drawables, the white card used on detail screens, and sheet, a
 * dialog with a title, a message, an optional extra view and an OK / cancel pair of buttons.
 */
package com.daldara.mebvps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 代码构建界面的公共样式：配色、dp、文字 / 按钮、圆角背景、卡片、底部确认框。 */
public class Ui {
    /**
     * The colours are ARGB ints with a full-alpha 0xff prefix, so they go straight into
     * setTextColor, setBackgroundColor and GradientDrawable.setColor.
     */
    public static final int BG = 0xfff1f5f9, TEXT = 0xff0f172a, MUTED = 0xff64748b;
    public static final int DANGER = 0xffdc2626, OK = 0xff16a34a, LINE = 0xffe2e8f0;
    private static final int BLUE = 0xff2563eb;

    /**
     * Multiplies by the screen density and rounds to the nearest pixel. For example, 12dp at
     * density 2.75 gives 33px, and 16dp at density 1.5 gives 24px.
     */
    public static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    public static TextView text(Context c, String s, float size, int color) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(size); t.setTextColor(color); return t;
    }

    /** 实心蓝色主按钮。 */
    public static Button primary(Context c, String label) {
        Button b = button(c, label); b.setTextColor(0xffffffff); b.setBackground(solid(BLUE, 12, c)); return b;
    }
    /** 白底描边次按钮。 */
    public static Button ghost(Context c, String label) {
        Button b = button(c, label); b.setTextColor(BLUE); b.setBackground(stroke(0xffffffff, LINE, 12, c)); return b;
    }
    private static Button button(Context c, String label) {
        // setAllCaps(false) keeps labels as written instead of the theme's upper case. Clearing
        // the state list animator removes the press elevation, so the flat drawable backgrounds
        // show without a raised shadow.
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextSize(15);
        b.setTypeface(null, Typeface.BOLD); b.setStateListAnimator(null); return b;
    }

    /** Radii are in dp; gradient runs top to bottom. */
    public static Drawable gradient(int c1, int c2, int radius, Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c1, c2});
        // The radius is converted from dp to pixels. A radius of 0, as in MainActivity's header,
        // gives square corners.
        g.setCornerRadius(dp(c, radius)); return g;
    }
    public static Drawable solid(int color, int radius, Context c) {
        // solid builds a GradientDrawable and returns it typed as Drawable. stroke depends on that
        // concrete class when it casts the result back.
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(c, radius)); return g;
    }
    public static Drawable stroke(int fill, int line, int radius, Context c) {
        // The 1dp outline is drawn on top of the solid fill that solid already set up.
        GradientDrawable g = (GradientDrawable) solid(fill, radius, c); g.setStroke(dp(c, 1), line); return g;
    }

    /** 白色圆角卡片。 */
    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        // The 3dp elevation casts its shadow along the rounded shape of this background.
        l.setBackground(solid(0xffffffff, 16, c)); l.setElevation(dp(c, 3));
        l.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10)); return l;
    }
    public static LinearLayout.LayoutParams cardLp(Context c) {
        // The card spans the full width minus 12dp on each side. Each card gets 12dp above it and
        // nothing below, so stacked cards are separated by their top margins only.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = dp(c, 12); lp.topMargin = dp(c, 12); return lp;
    }

    /**
     * 底部确认框：标题、说明、可选的附加视图（如表单），确定 / 取消。A button runs its callback,
     * which may be null, and then closes the dialog.
     */
    public static Dialog sheet(Context c, String title, String msg, View extra, String okLabel, String cancelLabel,
                               final Runnable onOk, final Runnable onCancel) {
        // Each call builds a new dialog and returns it without showing it, so the caller must call
        // show(), as MainActivity does.
        final Dialog d = new Dialog(c);
        // Android requires window features to be requested before content is set, so this call has
        // to stay ahead of setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(c); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(solid(0xffffffff, 18, c)); box.setPadding(dp(c, 20), dp(c, 20), dp(c, 20), dp(c, 16));
        TextView t = text(c, title, 17, TEXT); t.setTypeface(null, Typeface.BOLD); box.addView(t);
        // A null or empty msg adds no line at all, so no empty gap is left under the title.
        if (msg != null && msg.length() > 0) { TextView m = text(c, msg, 13, MUTED); m.setPadding(0, dp(c, 8), 0, 0); box.addView(m); }
        if (extra != null) box.addView(extra);
        LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.END);
        row.setPadding(0, dp(c, 16), 0, 0);
        // Cancel is placed on the left and OK on the right. Both take weight 1 from one shared
        // LayoutParams with an 8dp left margin.
        Button cancel = ghost(c, cancelLabel), ok = primary(c, okLabel);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(c, 44), 1); bp.leftMargin = dp(c, 8);
        row.addView(cancel, bp); row.addView(ok, bp); box.addView(row);
        // The callback runs before dismiss, so it still sees the dialog open. A null callback just
        // closes the dialog.
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (onCancel != null) onCancel.run(); d.dismiss(); } });
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (onOk != null) onOk.run(); d.dismiss(); } });
        d.setContentView(box);
        Window w = d.getWindow();
        // getWindow can return null, hence the check. Bottom gravity with full width and wrapped
        // height makes the dialog sit as a sheet at the bottom edge.
        if (w != null) { w.setGravity(Gravity.BOTTOM); w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
        return d;
    }
}
