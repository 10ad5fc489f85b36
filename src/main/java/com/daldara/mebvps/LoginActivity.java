/*
 * Shows a sign-in screen and a sign-up screen, both built in code and swapped with setContentView.
 * If Api already holds a token, it skips both and opens MainActivity. init builds the two view
 * trees once, so the switch buttons can move between them without rebuilding, and it prefills the
 * last used account name. Sign-in and sign-up each check their input on the UI thread, then post
 * JSON to the auth endpoints on a worker thread and store the returned tokens and role through
 * Api. They come back through runOnUiThread to either open the main screen or show the error under
 * the form.
 */
package com.daldara.mebvps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 登录 / 注册。
 *  - 登录：账号 + 密码
 *  - 注册：邮箱/手机号 + 密码 + 推荐码/邀请码（可留空）
 */
public class LoginActivity extends Activity {

    /**
     * Both roots are created once in init and kept for the activity's lifetime, so switching
     * screens keeps whatever the user has typed into either form.
     */
    private View loginRoot, regRoot;
    // 登录
    private EditText user, pass; private Button go; private TextView tip;
    // 注册
    private EditText rUser, rPass, rPass2, rRef, rInvite; private Button reg; private TextView rTip;

    /**
     * Any Throwable thrown by init, including layout or Api setup failures, is caught here. It is
     * replaced by a plain red text screen showing t.toString(), so the activity opens instead of
     * crashing.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        try { init(); } catch (Throwable t) {
            LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(30,60,30,30);
            TextView tv = new TextView(this);
            tv.setText("启动出错，请把这段发给管理员：\n\n" + t.toString());
            tv.setTextColor(Color.parseColor("#b91c1c")); tv.setTextSize(13);
            l.addView(tv); setContentView(l);
        }
    }

    private void init() {
        // Api.init runs first, ahead of the token check and the preference reads that follow in
        // this method and in rememberUser.
        Api.init(this);
        // A non-empty stored token skips the forms. startMain finishes this activity, and the
        // early return leaves loginRoot and regRoot unbuilt.
        if (Api.token(this).length() > 0) { startMain(); return; }
        loginRoot = buildLogin();
        // The register tree is built up front even though login is shown first, because the toReg
        // listener switches to regRoot directly and would otherwise set a null view.
        regRoot   = buildRegister();
        setContentView(loginRoot);
        // Must run after buildLogin, because it writes into the user and pass fields that
        // buildLogin creates.
        rememberUser();
    }

    // ===== 公共：渐变 Hero =====
    private LinearLayout baseHero(String subtitle) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setGravity(Gravity.CENTER);
        hero.setBackground(Ui.gradient(Color.parseColor("#2563eb"), Color.parseColor("#1e40af"), 0, this));
        hero.setPadding(0, Ui.dp(this,64), 0, Ui.dp(this,48));
        ImageView iv = new ImageView(this); iv.setImageResource(R.drawable.logo);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this,84), Ui.dp(this,84));
        iv.setLayoutParams(ip); iv.setBackground(Ui.solid(Color.parseColor("#33ffffff"), 42, this)); int pad = Ui.dp(this,10); iv.setPadding(pad,pad,pad,pad);
        hero.addView(iv);
        TextView brand = new TextView(this); brand.setText("Hivedesk"); brand.setTextSize(24); brand.setTextColor(Color.WHITE);
        brand.setTypeface(null, Typeface.BOLD); brand.setGravity(Gravity.CENTER); brand.setPadding(0, Ui.dp(this,10), 0, 0); hero.addView(brand);
        TextView sub = new TextView(this); sub.setText(subtitle); sub.setTextSize(12); sub.setTextColor(Color.parseColor("#c7d2fe")); sub.setGravity(Gravity.CENTER); sub.setPadding(0, Ui.dp(this,6), 0, 0); hero.addView(sub);
        root.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
    /**
     * Adds a white rounded card to root and returns it for fields to be added. The negative 26dp
     * top margin pulls the card up over the bottom of the header, whose bottom padding is 48dp, so
     * the card overlaps it.
     */
    private LinearLayout addCard(LinearLayout root) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.solid(Color.WHITE, 18, this)); card.setPadding(Ui.dp(this,20), Ui.dp(this,22), Ui.dp(this,20), Ui.dp(this,22)); card.setElevation(Ui.dp(this,6));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = cp.rightMargin = Ui.dp(this,22); cp.topMargin = -Ui.dp(this,26); root.addView(card, cp);
        return card;
    }

    // ===== 登录页 =====
    private LinearLayout buildLogin() {
        // The login card holds the account and password fields, the primary button, a ghost button
        // leading to sign-up, and the error line. The footer note is added to root below the card.
        LinearLayout root = baseHero("服务器管理 · 远程桌面 · 网站管理");
        LinearLayout card = addCard(root);
        card.addView(Ui.text(this, "账号", 12, Ui.MUTED));
        user = field("请输入账号", InputType.TYPE_CLASS_TEXT); card.addView(user, fieldLp());
        card.addView(Ui.text(this, "密码", 12, Ui.MUTED));
        pass = field("请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); card.addView(pass, fieldLp());
        go = Ui.primary(this, "登 录");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,48)); gp.topMargin = Ui.dp(this,16); card.addView(go, gp);
        Button toReg = Ui.ghost(this, "注册新账号（送 30 天全功能）");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,44)); rp.topMargin = Ui.dp(this,10); card.addView(toReg, rp);
        // Starts empty. doLogin fills it with either the validation message or the exception
        // message from the request.
        tip = Ui.text(this, "", 12, Ui.DANGER); tip.setGravity(Gravity.CENTER); tip.setPadding(0, Ui.dp(this,10), 0, 0); card.addView(tip);
        TextView footer = Ui.text(this, "忘记密码请到 portal.example/login 提交重置", 11, 0xff94a3b8); footer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); fp.topMargin = Ui.dp(this,24); root.addView(footer, fp);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doLogin(); } });
        // Reuses the tree built in init and clears nothing, so text typed on the register form
        // earlier is still there.
        toReg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setContentView(regRoot); } });
        return root;
    }

    // ===== 注册页 =====
    private LinearLayout buildRegister() {
        // The register form has five fields. The referral and invite codes are optional and are
        // only sent when they are non-blank after trimming.
        LinearLayout root = baseHero("注册即送 30 天全功能试用");
        LinearLayout card = addCard(root);
        card.addView(Ui.text(this, "手机号 / 邮箱", 12, Ui.MUTED));
        rUser = field("手机号或邮箱", InputType.TYPE_CLASS_TEXT); card.addView(rUser, fieldLp());
        card.addView(Ui.text(this, "设置密码（至少 6 位）", 12, Ui.MUTED));
        // The middle fields use the shorter 10dp bottom gap instead of 14dp, which keeps this
        // taller form compact.
        rPass = field("请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); card.addView(rPass, fieldLpShort());
        card.addView(Ui.text(this, "确认密码", 12, Ui.MUTED));
        rPass2 = field("再输入一次", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); card.addView(rPass2, fieldLpShort());
        card.addView(Ui.text(this, "推荐码（没有可不填）", 12, Ui.MUTED));
        rRef = field("朋友的推荐码，双方都有奖励", InputType.TYPE_CLASS_TEXT); card.addView(rRef, fieldLpShort());
        card.addView(Ui.text(this, "邀请码（如平台要求）", 12, Ui.MUTED));
        rInvite = field("没有邀请码可留空", InputType.TYPE_CLASS_TEXT); card.addView(rInvite, fieldLp());

        // 用户协议 / 隐私政策链接
        LinearLayout docRow = new LinearLayout(this); docRow.setOrientation(LinearLayout.HORIZONTAL); docRow.setGravity(Gravity.CENTER);
        TextView agreeText = Ui.text(this, "注册即同意", 11, 0xff94a3b8);
        TextView termsLink = Ui.text(this, "《用户协议》", 11, 0xff2563eb);
        TextView andText = Ui.text(this, "与", 11, 0xff94a3b8);
        TextView privacyLink = Ui.text(this, "《隐私政策》", 11, 0xff2563eb);
        docRow.addView(agreeText); docRow.addView(termsLink); docRow.addView(andText); docRow.addView(privacyLink);
        LinearLayout.LayoutParams drp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); drp.topMargin = Ui.dp(this,12); card.addView(docRow, drp);
        // Both agreement links open inside the app through openDoc rather than an external
        // browser.
        termsLink.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDoc("https://portal.example/terms"); } });
        privacyLink.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openDoc("https://portal.example/privacy"); } });

        reg = Ui.primary(this, "注册并登录");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,48)); gp.topMargin = Ui.dp(this,14); card.addView(reg, gp);
        Button back = Ui.ghost(this, "已有账号，返回登录");
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,44)); bp.topMargin = Ui.dp(this,10); card.addView(back, bp);
        // Its colour is not fixed. doRegister sets it to OK on the pending-approval path and back
        // to DANGER on failure.
        rTip = Ui.text(this, "", 12, Ui.DANGER); rTip.setGravity(Gravity.CENTER); rTip.setPadding(0, Ui.dp(this,10), 0, 0); card.addView(rTip);
        TextView note = Ui.text(this, "同一网络 24 小时最多注册 2 个账号", 11, 0xff94a3b8); note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); np.topMargin = Ui.dp(this,20); root.addView(note, np);

        reg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doRegister(); } });
        // Clearing rTip stops a stale registration message from showing on a later visit. The
        // login tip is left unchanged.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { rTip.setText(""); setContentView(loginRoot); } });
        return root;
    }

    /**
     * Reads "lastUser", which is written only after a successful login, from either form. When it
     * is present, the account is filled in and focus moves to the password field. The empty
     * default leaves the form blank on first use.
     */
    private void rememberUser() {
        String last = Api.prefs(this).getString("lastUser", "");
        if (last.length() > 0) { user.setText(last); pass.requestFocus(); }
    }

    /**
     * Creates a single-line input with the shared styling. inputType selects plain text or masked
     * password entry.
     */
    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this); e.setHint(hint); e.setHintTextColor(0xff9aa4b2); e.setTextSize(15); e.setSingleLine(true); e.setInputType(inputType);
        e.setBackground(Ui.stroke(0xfff8fafc, Ui.LINE, 12, this)); e.setPadding(Ui.dp(this,14), Ui.dp(this,12), Ui.dp(this,14), Ui.dp(this,12));
        return e;
    }
    /**
     * Full width, with 6dp above each field and 14dp below it.
     */
    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = Ui.dp(this,6); lp.bottomMargin = Ui.dp(this,14); return lp;
    }
    private LinearLayout.LayoutParams fieldLpShort() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = Ui.dp(this,6); lp.bottomMargin = Ui.dp(this,10); return lp;
    }

    // ===== 登录网络 =====
    private void doLogin() {
        // The account is trimmed but the password is not, so leading or trailing spaces in the
        // password are sent as typed.
        final String username = user.getText().toString().trim();
        final String password = pass.getText().toString();
        // This check runs before the button is disabled, so empty input never starts a request.
        if (username.length() == 0 || password.length() == 0) { tip.setText("请输入账号和密码"); return; }
        // Disabling the button blocks repeat taps while the request runs. Only the failure path
        // turns it back on, because success finishes the activity.
        go.setEnabled(false); go.setText("登录中…"); tip.setText("");
        // The network call runs off the main thread, which Android does not allow to do network
        // I/O. Every view change goes back through runOnUiThread.
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username); body.put("password", password);
                JSONObject r = Api.post("/api/auth/login", body.toString(), null);
                // getString throws a JSONException when accessToken is absent, and that message
                // then shows in tip through the catch.
                final String token = r.getString("accessToken");
                JSONObject u = r.optJSONObject("user");
                // Falls back to the typed account when the response has no user object or the
                // object has no username.
                final String uname = u != null ? u.optString("username", username) : username;
                final String role  = u != null ? u.optString("role", "") : "";
                Api.save(LoginActivity.this, token, uname, role);
                Api.saveRefresh(LoginActivity.this, r.optString("refreshToken", ""));
                // Stores the typed account rather than the server's uname, so the next prefill
                // matches what the user entered.
                Api.prefs(LoginActivity.this).edit().putString("lastUser", username).apply();
                runOnUiThread(new Runnable() { public void run() { startMain(); } });
            } catch (final Exception e) {
                // A null exception message is replaced by a generic failure text, and the button
                // label and state are restored.
                runOnUiThread(new Runnable() { public void run() { tip.setText(e.getMessage() == null ? "登录失败" : e.getMessage()); go.setEnabled(true); go.setText("登 录"); } });
            }
        }}).start();
    }

    // ===== 注册网络：后端返回来决定是直接登录（免审核）还是等审核 =====
    private void doRegister() {
        final String username = rUser.getText().toString().trim();
        final String password = rPass.getText().toString();
        final String password2= rPass2.getText().toString();
        final String refCode  = rRef.getText().toString().trim();
        final String invite   = rInvite.getText().toString().trim();

        // Checks run in order: empty account, then a password shorter than 6 characters (for
        // example "abc12" has 5 and is rejected), then a mismatch with the confirmation. Only the
        // first failing check's message is shown, in DANGER even after a pending-approval message.
        rTip.setTextColor(Ui.DANGER);
        if (username.length() == 0)        { rTip.setText("请填写手机号或邮箱"); return; }
        if (password.length() < 6)         { rTip.setText("密码至少 6 位"); return; }
        if (!password.equals(password2))   { rTip.setText("两次输入的密码不一致"); return; }

        reg.setEnabled(false); reg.setText("注册中…"); rTip.setText("");
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username); body.put("password", password);
                // Blank codes are left out of the body entirely rather than sent as empty strings.
                if (refCode.length() > 0) body.put("ref", refCode);
                if (invite.length() > 0)  body.put("invite", invite);
                JSONObject r = Api.post("/api/auth/register", body.toString(), null);
                // A missing needApprove counts as false, which leads to the immediate sign-in
                // branch.
                boolean needApprove = r.optBoolean("needApprove", false);

                // When approval is pending, the user stays on the register screen with a success
                // message in the OK colour and the button re-enabled.
                if (needApprove) {
                    runOnUiThread(new Runnable() { public void run() {
                        rTip.setTextColor(Ui.OK); rTip.setText("注册成功，等待管理员审核后即可登录");
                        reg.setEnabled(true); reg.setText("注册并登录");
                    }});
                } else {
                    // 无需审核 → 立刻用刚填的账号密码登录，直接进主页
                    JSONObject lb = new JSONObject();
                    // On the same worker thread it signs in with the just-entered credentials,
                    // using the same steps as doLogin. An error from this second request reaches
                    // the same catch as a registration error.
                    lb.put("username", username); lb.put("password", password);
                    JSONObject lr = Api.post("/api/auth/login", lb.toString(), null);
                    String token = lr.getString("accessToken");
                    JSONObject u = lr.optJSONObject("user");
                    String uname = u != null ? u.optString("username", username) : username;
                    String role  = u != null ? u.optString("role", "") : "";
                    Api.save(LoginActivity.this, token, uname, role);
                    Api.saveRefresh(LoginActivity.this, lr.optString("refreshToken", ""));
                    Api.prefs(LoginActivity.this).edit().putString("lastUser", username).apply();
                    runOnUiThread(new Runnable() { public void run() { startMain(); } });
                }
            } catch (final Exception e) {
                // Any exception from either request or from JSON parsing ends here. The colour is
                // reset to DANGER because an earlier pending-approval message may have set it to
                // OK.
                runOnUiThread(new Runnable() { public void run() {
                    rTip.setTextColor(Ui.DANGER);
                    rTip.setText(e.getMessage() == null ? "注册失败" : e.getMessage());
                    reg.setEnabled(true); reg.setText("注册并登录");
                }});
            }
        }}).start();
    }

    /**
     * finish removes this screen, so pressing back from the main screen does not return to the
     * login form.
     */
    private void startMain() { startActivity(new Intent(this, MainActivity.class)); finish(); }

    /** 用 WebActivity 打开用户协议 / 隐私政策页面。 */
    private void openDoc(String url) {
        // WebActivity receives the page address in the "url" extra.
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }
}
