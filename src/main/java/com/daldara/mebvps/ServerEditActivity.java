/*
 * Edits one server record, the "id" extra: loads GET /api/vps/{id} on a worker thread, shows one
 * field per value the detail screen shows, and saves them all with PUT /api/vps/{id}. On success
 * it finishes, and ServerDetailActivity's onResume reloads the new values.
 */
package com.daldara.mebvps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * edits[i] belongs to FIELDS[i] by index. render fills both in FIELDS order and save reads them
 * back the same way, so one new FIELDS entry gives both a new field and a new value in the PUT
 * body.
 */
public class ServerEditActivity extends Activity {
    /** Record keys and their labels, in the detail screen's order. */
    private static final String[][] FIELDS = {{"ip","IP"},{"rdp_port","端口"},{"admin_user","账号"},{"idc","机房"},{"hostname","主机名"},{"os","系统"},
        {"cpu","CPU"},{"memory","内存"},{"disk","硬盘"},{"cost","成本"},{"monthly_rent","月租"},{"customer_name","客户"},{"remark","备注"},{"expire_date","到期"}};
    /**
     * edits holds only nulls until render runs. save is reached only from the button that render
     * creates, after every entry is filled.
     */
    private String id; private LinearLayout box; private final EditText[] edits = new EditText[FIELDS.length];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); id = getIntent().getStringExtra("id");
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(0,0,0,Ui.dp(this,30)); sv.addView(box); setContentView(sv);
        // The loading text is replaced by render or by the error text, since both clear box first.
        box.addView(Ui.text(this,"加载中…",14,Ui.MUTED));
        new Thread(new Runnable(){public void run(){ try{ JSONObject r=Api.get("/api/vps/"+id,Api.token(ServerEditActivity.this));
            // When the response wraps the record in a "vps" object, that object is used. Otherwise
            // the whole response is taken as the record.
            final JSONObject v = r.optJSONObject("vps")!=null?r.optJSONObject("vps"):r;
            runOnUiThread(new Runnable(){public void run(){render(v);}});
        }catch(final Exception e){ runOnUiThread(new Runnable(){public void run(){box.removeAllViews(); box.addView(Ui.text(ServerEditActivity.this,e.getMessage(),14,Ui.DANGER));}});}}}).start();
    }

    private void render(JSONObject v){ box.removeAllViews(); LinearLayout card=Ui.card(this); box.addView(card,Ui.cardLp(this));
        for(int i=0;i<FIELDS.length;i++){ card.addView(Ui.text(this,FIELDS[i][1],12,Ui.MUTED));
            // idc falls back to region, as on the detail screen; a missing value stays empty.
            String val = FIELDS[i][0].equals("idc") ? v.optString("idc",v.optString("region","")) : v.optString(FIELDS[i][0],"");
            // On Android, optString turns a JSON null into the text "null", so such values are
            // shown as an empty field instead of that word.
            EditText e=new EditText(this); e.setHint(FIELDS[i][1]); e.setText(val.equals("null")?"":val); e.setSingleLine(true); e.setTextSize(14); edits[i]=e; card.addView(e); }
        // The save button and the tip under it are created only after the record has loaded, so
        // nothing can be saved from the loading or error state.
        final Button save=Ui.primary(this,"保 存"); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48)); bp.leftMargin=bp.rightMargin=Ui.dp(this,12); bp.topMargin=Ui.dp(this,12);
        box.addView(save,bp); final TextView tip=Ui.text(this,"",12,Ui.DANGER); tip.setPadding(Ui.dp(this,12),Ui.dp(this,8),0,0); box.addView(tip);
        save.setOnClickListener(new View.OnClickListener(){public void onClick(View x){save(save,tip);}}); }

    private void save(final Button save, final TextView tip){ final JSONObject body=new JSONObject();
        // Every key in FIELDS is sent as a trimmed string, empty ones included, so clearing a
        // field sends "" for that key rather than leaving it out. A JSONException from put is
        // shown in the tip, and nothing is sent.
        try{ for(int i=0;i<FIELDS.length;i++) body.put(FIELDS[i][0],edits[i].getText().toString().trim()); }catch(Exception e){ tip.setText(e.getMessage()); return; }
        // The button stays disabled while the PUT runs, so a second tap cannot send it twice. Only
        // the error path turns it back on, because success finishes the screen.
        save.setEnabled(false); tip.setText("");
        new Thread(new Runnable(){public void run(){ try{ Api.request("PUT","/api/vps/"+id,body.toString(),Api.token(ServerEditActivity.this));
            // The toast is shown before finish, which returns to the detail screen.
            runOnUiThread(new Runnable(){public void run(){Toast.makeText(ServerEditActivity.this,"已保存",Toast.LENGTH_SHORT).show();finish();}});
        }catch(final Exception e){ runOnUiThread(new Runnable(){public void run(){tip.setText(e.getMessage()); save.setEnabled(true);}});}}}).start(); }
}
