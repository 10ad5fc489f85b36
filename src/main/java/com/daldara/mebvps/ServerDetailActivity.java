/*
 * Shows one server record, fetched by the "id" intent extra, and acts on it through further API
 * calls. The whole screen is built in code inside a vertical container placed in a ScrollView.
 * load() fetches on a background thread and hands the record to render() on the UI thread.
 * render() rebuilds the screen and stores the record in data, which the copy buttons and onResume
 * read. Each action button starts its own thread and reports back through toasts.
 */
package com.daldara.mebvps;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ServerDetailActivity extends Activity {
    /**
     * id may be null if the extra is absent. data stays null until the first successful render.
     * box is cleared and refilled on every load.
     */
    private String id; private JSONObject data; private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); id = getIntent().getStringExtra("id");
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0,0,0,Ui.dp(this,30)); sv.addView(box); setContentView(sv);
        load();
    }
    /**
     * Reloads only after a record has been shown, so the first resume right after onCreate does
     * not fetch twice. Returning from the edit screen refreshes the values.
     */
    @Override protected void onResume(){ super.onResume(); if(data!=null)load(); }

    /**
     * Clearing box first means render() always starts from an empty container, with only the
     * loading placeholder to replace.
     */
    private void load(){ box.removeAllViews(); box.addView(Ui.text(this,"加载中…",14,Ui.MUTED));
        new Thread(new Runnable(){public void run(){ try{ JSONObject r=Api.get("/api/vps/"+id,Api.token(ServerDetailActivity.this));
            // Accepts either a wrapped {"vps":{...}} response or the bare record.
            final JSONObject v = r.optJSONObject("vps")!=null?r.optJSONObject("vps"):r;
            runOnUiThread(new Runnable(){public void run(){render(v);}});
        }catch(final Exception e){ runOnUiThread(new Runnable(){public void run(){box.removeAllViews(); box.addView(Ui.text(ServerDetailActivity.this,e.getMessage(),14,Ui.DANGER));}});}}}).start(); }

    /**
     * Removes the loading text that load() added, then builds the hero, the info card and three
     * button rows in order. data is updated here, so later clicks use the newest record.
     */
    private void render(final JSONObject v){ box.removeAllViews(); data=v; // 蓝色 hero
        LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(Ui.gradient(Color.parseColor("#2563eb"),Color.parseColor("#1e40af"),0,this));
        hero.setPadding(Ui.dp(this,20),Ui.dp(this,22),Ui.dp(this,20),Ui.dp(this,26));
        TextView ip=new TextView(this); ip.setText(v.optString("ip","")); ip.setTextSize(24); ip.setTextColor(Color.WHITE); ip.setTypeface(null, Typeface.BOLD); hero.addView(ip);
        LinearLayout badgeRow=new LinearLayout(this); badgeRow.setOrientation(LinearLayout.HORIZONTAL); badgeRow.setGravity(Gravity.CENTER_VERTICAL); badgeRow.setPadding(0,Ui.dp(this,8),0,0);
        String st=v.optString("online_status",""); TextView badge=new TextView(this);
        // "online" and "offline" get their own labels; any other value, including an empty one,
        // shows the unknown label.
        badge.setText(st.equals("online")?"在线":st.equals("offline")?"离线":"未知"); badge.setTextSize(11); badge.setTextColor(Color.WHITE); badge.setPadding(Ui.dp(this,10),Ui.dp(this,3),Ui.dp(this,10),Ui.dp(this,3));
        badge.setBackground(Ui.solid(Color.parseColor("#33ffffff"),20,this)); badgeRow.addView(badge);
        // Keeps only the first 10 characters, so a longer timestamp shows just its date part. An
        // empty value leaves out the expiry label entirely.
        String exp=v.optString("expire_date",""); if(exp.length()>10)exp=exp.substring(0,10);
        if(exp.length()>0) badgeRow.addView(Ui.text(this,"  到期 "+exp,11.5f,Color.parseColor("#c7d2fe"))); hero.addView(badgeRow); box.addView(hero);

        // The negative top margin pulls the card 14dp up so it overlaps the bottom of the hero.
        LinearLayout card=Ui.card(this); LinearLayout.LayoutParams cp=Ui.cardLp(this); cp.topMargin=-Ui.dp(this,14); box.addView(card,cp);
        addRow(card,"端口",v.optString("rdp_port","3389")); addRow(card,"账号",v.optString("admin_user",""));
        // The password itself is never shown here, only whether it can be copied.
        addRow(card,"密码","ours".equals(v.optString("password_status",""))?"已保存（可复制）":"客户已改密");
        // Uses idc, and falls back to region when idc is absent.
        addRow(card,"机房",v.optString("idc",v.optString("region",""))); addRow(card,"主机名",v.optString("hostname",""));
        addRow(card,"系统",v.optString("os",""));
        // The regex removes one leading and one trailing separator. For example, an empty cpu and
        // disk with memory "4G" give " / 4G / ", which becomes "4G". When all three are empty, " /
        // / " becomes "" and the row is skipped.
        addRow(card,"配置",(v.optString("cpu","")+" / "+v.optString("memory","")+" / "+v.optString("disk","")).replaceAll("^ / | / $",""));
        // Both amounts default to "0"; addRow drops the result when both are zero.
        addRow(card,"成本 / 月租","¥"+v.optString("cost","0")+" / ¥"+v.optString("monthly_rent","0"));
        addRow(card,"客户",v.optString("customer_name","")); addRow(card,"备注",v.optString("remark",""));

        Button rdp=Ui.primary(this,"🖥   一键登录远程"); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)); bp.leftMargin=Ui.dp(this,12); bp.rightMargin=Ui.dp(this,12); bp.topMargin=Ui.dp(this,4);
        box.addView(rdp,bp); rdp.setOnClickListener(new View.OnClickListener(){public void onClick(View x){remote();}});

        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp.leftMargin=Ui.dp(this,12); rp.rightMargin=Ui.dp(this,12); rp.topMargin=Ui.dp(this,10); row.setLayoutParams(rp);
        // The copy handlers read data at click time rather than the v passed to this render.
        row.addView(ghostBtn("复制 IP",new View.OnClickListener(){public void onClick(View x){copy(data.optString("ip",""));}}),weight());
        row.addView(ghostBtn("复制账号",new View.OnClickListener(){public void onClick(View x){copy(data.optString("admin_user",""));}}),weight());
        box.addView(row);

        LinearLayout row2=new LinearLayout(this); row2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp2.leftMargin=Ui.dp(this,12); rp2.rightMargin=Ui.dp(this,12); rp2.topMargin=Ui.dp(this,8); row2.setLayoutParams(rp2);
        row2.addView(ghostBtn("复制密码",new View.OnClickListener(){public void onClick(View x){copyPwd();}}),weight());
        row2.addView(ghostBtn("检测在线",new View.OnClickListener(){public void onClick(View x){check();}}),weight());
        box.addView(row2);

        // 管理行：编辑 + 删除
        LinearLayout row3=new LinearLayout(this); row3.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp3=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); rp3.leftMargin=Ui.dp(this,12); rp3.rightMargin=Ui.dp(this,12); rp3.topMargin=Ui.dp(this,8); row3.setLayoutParams(rp3);
        row3.addView(ghostBtn("✎ 编辑",new View.OnClickListener(){public void onClick(View x){Intent i=new Intent(ServerDetailActivity.this,ServerEditActivity.class);i.putExtra("id",id);startActivity(i);}}),weight());
        Button del=ghostBtn("🗑 删除",new View.OnClickListener(){public void onClick(View x){confirmDelete();}});
        del.setTextColor(Ui.DANGER); row3.addView(del,weight()); box.addView(row3);
    }
    /**
     * Zero width with weight 1 splits a row evenly between its two buttons, with a 6dp gap after
     * each.
     */
    private LinearLayout.LayoutParams weight(){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); p.rightMargin=Ui.dp(this,6); return p; }
    private Button ghostBtn(String label, View.OnClickListener c){ Button b=Ui.ghost(this,label); b.setMinHeight(Ui.dp(this,42)); b.setOnClickListener(c); return b; }
    /**
     * Normalises a value before display: literal "null", "undefined" or "NaN" count as empty, and
     * "null" parts joined with " / " are removed. For example, "4G / null" becomes "4G".
     */
    private void addRow(LinearLayout card,String k,String val){ String v=(val==null?"":val).trim();
      String shown=(v.equalsIgnoreCase("null")||v.equalsIgnoreCase("undefined")||v.equals("NaN"))?"":v;
      shown=shown.replace("null / ","").replace(" / null","").replace("null",""); shown=shown.trim();
      // Rows with nothing meaningful, such as an all-zero cost pair, are skipped entirely. This
      // keeps the card free of placeholder entries.
      if(shown.length()==0||shown.equals("/  /")||shown.equals("¥0 / ¥0"))return; // 跳过空/无意义行
      LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setPadding(0,Ui.dp(this,7),0,Ui.dp(this,7));
      // The key column has a fixed 88dp width; the value takes the remaining width through weight
      // 1.
      TextView keyView=Ui.text(this,k,13,Ui.MUTED); keyView.setWidth(Ui.dp(this,88)); TextView valueView=Ui.text(this,shown,13,Ui.TEXT);
      valueView.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); r.addView(keyView); r.addView(valueView); card.addView(r); }

    private void copy(String s){ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("vps",s)); Toast.makeText(this,"已复制",Toast.LENGTH_SHORT).show(); }
    /**
     * The password is requested from a separate secret endpoint only when the button is pressed.
     * An empty result copies nothing and shows no message.
     */
    private void copyPwd(){ new Thread(new Runnable(){public void run(){ try{ JSONObject r=Api.get("/api/vps/"+id+"/secret",Api.token(ServerDetailActivity.this)); final String pw=r.optString("password",""); runOnUiThread(new Runnable(){public void run(){ if(pw.length()>0)copy(pw); }});}catch(final Exception e){runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerDetailActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();}});}}}).start(); }
    /**
     * Posts an empty JSON body. When it succeeds, it reports the ok flag and reloads so the status
     * badge reflects the new check.
     */
    private void check(){ Toast.makeText(this,"检测中…",Toast.LENGTH_SHORT).show(); new Thread(new Runnable(){public void run(){ try{ final JSONObject r=Api.post("/api/vps/"+id+"/check","{}",Api.token(ServerDetailActivity.this));
      runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerDetailActivity.this,r.optBoolean("ok",false)?"在线":"离线 / 端口不通",Toast.LENGTH_LONG).show(); load();}});
    }catch(final Exception e){runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerDetailActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();}});}}}).start(); }
    /**
     * Only the confirm action is wired to doDelete; cancelling does nothing.
     */
    private void confirmDelete(){ Ui.sheet(this,"删除这台服务器？","删除后档案不可恢复（服务器本身不受影响）。",null,"删除","取消",new Runnable(){public void run(){doDelete();}},null).show(); }
    /**
     * Sends a DELETE with no body. When it succeeds, finish() returns to the previous screen,
     * since this record no longer exists.
     */
    private void doDelete(){ new Thread(new Runnable(){public void run(){ try{ Api.request("DELETE","/api/vps/"+id,null,Api.token(ServerDetailActivity.this));
        runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerDetailActivity.this,"已删除",Toast.LENGTH_SHORT).show();finish();}});
    }catch(final Exception e){runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerDetailActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();}});}}}).start(); }
    /**
     * The server returns a relative URL. getString throws if "url" is missing, and the catch below
     * turns that into an error toast.
     */
    private void remote(){ Toast.makeText(this,"正在登录远程…",Toast.LENGTH_SHORT).show(); new Thread(new Runnable(){public void run(){ try{ JSONObject r=Api.post("/api/vps/"+id+"/remote","{}",Api.token(ServerDetailActivity.this));
      // Appends with "&", so the returned path is expected to already carry a query string.
      final String url="https://panel.example"+r.getString("url")+"&app=1&v=4";
      runOnUiThread(new Runnable(){public void run(){Intent i=new Intent(ServerDetailActivity.this,RemoteActivity.class);i.putExtra("url",url);startActivity(i);}});
    }catch(final Exception e){runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerDetailActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();}});}}}).start(); }
}
