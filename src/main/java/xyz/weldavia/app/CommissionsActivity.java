/*
 * Shows a commissions screen built from one request to "/commissions": the user's own commission
 * orders, and the writers taking commissions with their price. Ordering asks what the story should
 * be about, confirms the price in points, posts the order and then calls load() again, so the
 * screen is redrawn from fresh server data. Opened from the hub and from an author's order button,
 * both with no extras.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommissionsActivity extends Activity {
    /** Container returned by Common.scaffold; every section is appended to it. */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "কমিশন");
        load();
    }

    private void load() {
        Common.fetch(this, body, "/commissions", new Common.Reload() { public void load() { CommissionsActivity.this.load(); } },
                new Common.BodyCb() { public void render(JSONObject d) { renderOrders(d); } });
    }

    /** Asks what the story should be about, then posts the order once the brief is not empty. */
    private void order(final JSONObject w) {
        final EditText brief = Ui.field(this, "কী নিয়ে গল্প চান? বিষয়, চরিত্র, দৈর্ঘ্য…", true, false);
        LinearLayout box = Ui.col(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 4), Ui.dp(this, 20), 0);
        box.addView(brief, Ui.lpMatchWrap());
        new AlertDialog.Builder(this)
                .setTitle(w.optString("name") + "-কে কমিশন · " + Ui.bn(w.optInt("price")) + " পয়েন্ট")
                .setView(box)
                .setPositiveButton("অর্ডার করুন", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        String t = brief.getText().toString().trim();
                        if (t.isEmpty()) { Common.toast(CommissionsActivity.this, "কী নিয়ে গল্প চান, লিখুন"); return; }
                        Common.post(CommissionsActivity.this, "/commissions/order", Common.obj("writer", w.optInt("id"), "brief", t), new Common.BodyCb() {
                            public void render(JSONObject d) {
                                if (d.has("balance")) AppData.setPoints(d.optInt("balance"));
                                Common.toast(CommissionsActivity.this, "অর্ডার পাঠানো হয়েছে!");
                                CommissionsActivity.this.load();
                            }
                        });
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private void renderOrders(JSONObject d) {
        Common.add(body, Common.infoCard(this, "লেখককে দিয়ে গল্প লেখান",
            "পছন্দের বিষয়ে গল্প অর্ডার করুন, দাম পয়েন্টে, লেখক পান ৭০%। আপনার ব্যালান্স: " + Ui.bn(d.optInt("balance")) + " পয়েন্ট।"), 6);

        JSONArray orders = d.optJSONArray("my_orders");
        body.addView(Ui.sectionHeader(this, "আমার অর্ডার", R.drawable.ic_work), Ui.lpMatchWrap());
        if (orders == null || orders.length() == 0) Common.add(body, Ui.text(this, "এখনো কোনো কমিশন অর্ডার করেননি।", 13.5f, 0xFF64736A, Ui.sans()), 10);
        else for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            if (o == null) continue;
            String meta = o.optString("brief") + "  ·  " + Ui.bn(o.optInt("price")) + " পয়েন্ট  ·  " + Common.dateTs(o.optLong("time"));
            Common.add(body, Common.userRow(this, o, meta, null), 12);
        }

        JSONArray writers = d.optJSONArray("writers");
        body.addView(Ui.sectionHeader(this, "যারা কমিশন নিচ্ছেন", R.drawable.ic_groups), Ui.lpMatchWrap());
        if (writers == null || writers.length() == 0) Common.add(body, Ui.text(this, "এখন কোনো লেখক কমিশন নিচ্ছেন না।", 13.5f, 0xFF64736A, Ui.sans()), 10);
        else for (int i = 0; i < writers.length(); i++) {
            final JSONObject w = writers.optJSONObject(i);
            if (w == null) continue;
            View btn = Common.smallBtn(this, "অর্ডার করুন", true);
            Common.add(body, Common.userRow(this, w, "প্রতি গল্প " + Ui.bn(w.optInt("price")) + " পয়েন্ট", btn), 12);
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { order(w); } });
        }
    }
}
