/*
 * The screen after sign-in, built in code like the others: a blue header with the stored user
 * name and role and three actions (scan login, proxy settings, logout), then the server list from
 * GET /api/vps. The list is fetched on a worker thread in onResume, so returning from the detail
 * or edit screens shows the newest state. A row opens ServerDetailActivity with the record's id.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The header is built once in onCreate, while the list under it is rebuilt by load each time the
 * screen resumes. list is the only view kept in a field, because load and render reach it later
 * from runnables posted back to the main thread.
 */
public class MainActivity extends Activity {
    /** list is cleared and refilled on every load. */
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        // Api.init runs before anything else here, because the header reads the stored user name
        // and role through Api a few lines below.
        super.onCreate(b); Api.init(this);
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(0,0,0,Ui.dp(this,30)); sv.addView(box);
        LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(Ui.gradient(Color.parseColor("#2563eb"),Color.parseColor("#1e40af"),0,this));
        hero.setPadding(Ui.dp(this,20),Ui.dp(this,22),Ui.dp(this,20),Ui.dp(this,18));
        TextView name=Ui.text(this,Api.userName(this),22,Color.WHITE); name.setTypeface(null,Typeface.BOLD); hero.addView(name);
        hero.addView(Ui.text(this,"角色："+Api.role(this),12,Color.parseColor("#c7d2fe")));
        // The three actions share one horizontal row, and weight() gives each of them the same
        // share of its width.
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0,Ui.dp(this,14),0,0);
        row.addView(action("扫码登录",new View.OnClickListener(){public void onClick(View x){startActivity(new Intent(MainActivity.this,QrScanActivity.class));}}),weight());
        row.addView(action("代理设置",new View.OnClickListener(){public void onClick(View x){proxySheet();}}),weight());
        // Api.clear runs before the login screen opens. LoginActivity goes straight on to
        // MainActivity when it finds a stored token, as LoginActivityTest shows, so the stored
        // state has to go first.
        row.addView(action("退出登录",new View.OnClickListener(){public void onClick(View x){Api.clear(MainActivity.this);toLogin();}}),weight());
        hero.addView(row); box.addView(hero);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); box.addView(list);
        setContentView(sv);
        // The stored proxy choice takes effect for this run's WebViews; the probe logs out a dead session.
        NetProxy.apply(this,null); Api.validateSession();
    }
    @Override protected void onResume(){ super.onResume(); load(); }

    /**
     * A width of 0 with weight 1 makes the row split its width equally among the buttons, each
     * 40dp tall. The 6dp right margin is added to every button, the last one included.
     */
    private LinearLayout.LayoutParams weight(){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,Ui.dp(this,40),1); p.rightMargin=Ui.dp(this,6); return p; }
    private Button action(String label, View.OnClickListener c){ Button b=Ui.ghost(this,label); b.setTextSize(13); b.setOnClickListener(c); return b; }
    /**
     * NEW_TASK together with CLEAR_TASK empties the task before LoginActivity starts, so Back from
     * the login screen cannot return here. finish() ends this screen as well.
     */
    private void toLogin(){ Intent i=new Intent(this,LoginActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(i); finish(); }

    /**
     * The loading text appears at once on the main thread. The request runs on a new thread
     * because Android refuses network access on the main thread, and both outcomes are posted back
     * with runOnUiThread because views may only be touched there.
     */
    private void load(){ list.removeAllViews(); list.addView(Ui.text(this,"加载中…",14,Ui.MUTED));
        // The token is read from storage on every load, so a token that Api replaced during a
        // refresh is the one sent next time. On failure the list keeps only the exception's
        // message in the danger colour, which replaces the loading text.
        new Thread(new Runnable(){public void run(){ try{ final JSONArray a=Api.getArray("/api/vps",Api.token(MainActivity.this));
            runOnUiThread(new Runnable(){public void run(){render(a);}});
        }catch(final Exception e){ runOnUiThread(new Runnable(){public void run(){list.removeAllViews(); list.addView(Ui.text(MainActivity.this,e.getMessage(),14,Ui.DANGER));}});}}}).start(); }

    /** One card per record: the ip (or name) with the hostname under it and the status on the right. */
    private void render(JSONArray a){ list.removeAllViews();
        // An empty array gives a single "暂无服务器" line instead of cards.
        if(a.length()==0){ list.addView(Ui.text(this,"暂无服务器",14,Ui.MUTED)); return; }
        // optJSONObject returns null for an entry that is not an object, and such entries get no
        // card. v is final, so each row's click listener keeps its own record.
        for(int i=0;i<a.length();i++){ final JSONObject v=a.optJSONObject(i); if(v==null)continue;
            LinearLayout card=Ui.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
            // The title is the name value. Only when the record has no name key does it fall back
            // to ip, and then to an empty string.
            TextView t=Ui.text(this,v.optString("name",v.optString("ip","")),15,Ui.TEXT); t.setTypeface(null,Typeface.BOLD); left.addView(t);
            // The hostname line is added only when the value is non-empty, so a record without one
            // gives a single-line card.
            String host=v.optString("hostname",""); if(host.length()>0)left.addView(Ui.text(this,host,12,Ui.MUTED));
            // Width 0 with weight 1 lets the left column take all the space the status text
            // leaves, which pushes the status to the right edge.
            card.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            String st=v.optString("online_status","");
            // Only the exact text "online" gives 在线 in the OK colour, and only "offline" gives 离线
            // in the danger colour. Any other value or a missing key gives 未知 in muted grey, so
            // "Online" with a capital letter also shows 未知.
            card.addView(Ui.text(this,st.equals("online")?"在线":st.equals("offline")?"离线":"未知",12,st.equals("online")?Ui.OK:st.equals("offline")?Ui.DANGER:Ui.MUTED));
            // The detail screen gets the id as a string. A record without an id passes an empty
            // string.
            card.setOnClickListener(new View.OnClickListener(){public void onClick(View x){Intent it=new Intent(MainActivity.this,ServerDetailActivity.class);it.putExtra("id",v.optString("id",""));startActivity(it);}});
            list.addView(card,Ui.cardLp(this)); } }

    /** Saving stores the switch and the endpoint, then applies them to the WebViews. */
    private void proxySheet(){
        LinearLayout f=new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(0,Ui.dp(this,10),0,0);
        // Every field is prefilled from NetProxy's stored values, so saving without any edits
        // writes the same values back.
        final CheckBox on=new CheckBox(this); on.setText("启用代理"); on.setChecked(NetProxy.isOn(this)); f.addView(on);
        final EditText host=field(f,"代理地址",NetProxy.host(this),InputType.TYPE_CLASS_TEXT);
        final EditText port=field(f,"端口",String.valueOf(NetProxy.port(this)),InputType.TYPE_CLASS_NUMBER);
        final EditText name=field(f,"名称（可不填）",NetProxy.name(this),InputType.TYPE_CLASS_TEXT);
        // The message line depends on NetProxy.supported(), and the settings are saved in either
        // case. The cancel callback is null, so cancel only closes the dialog.
        Ui.sheet(this,"代理设置",NetProxy.supported()?"只作用于应用内网页（远程桌面）":"当前系统 WebView 不支持代理，设置会保存但不生效",f,"保存","取消",new Runnable(){public void run(){
            // A port that does not parse, such as an empty field or a number past the int range,
            // keeps the stored port instead of failing the save. Host and name are saved trimmed,
            // exactly as typed.
            int p; try{ p=Integer.parseInt(port.getText().toString().trim()); }catch(NumberFormatException e){ p=NetProxy.port(MainActivity.this); }
            NetProxy.setOn(MainActivity.this,on.isChecked()); NetProxy.setEndpoint(MainActivity.this,host.getText().toString().trim(),p,name.getText().toString().trim());
            // apply runs after both setters, so the WebViews get the new switch and endpoint
            // together. The toast text follows the checkbox.
            NetProxy.apply(MainActivity.this,null); Toast.makeText(MainActivity.this,on.isChecked()?"代理已开启":"代理已关闭",Toast.LENGTH_SHORT).show();
        }},null).show(); }
    /**
     * field adds the EditText to the form itself and returns it, so the save callback can read it
     * later. The hint doubles as the field's label.
     */
    private EditText field(LinearLayout f,String hint,String val,int type){ EditText e=new EditText(this); e.setHint(hint); e.setText(val); e.setSingleLine(true); e.setInputType(type); e.setTextSize(14); f.addView(e); return e; }
}
