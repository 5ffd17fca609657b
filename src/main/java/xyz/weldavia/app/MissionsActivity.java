/*
 * Shows the daily missions and lets the user claim rewards for finished ones. load() fetches
 * "/missions" into the scaffold body: it adds an intro text, then either an empty note or one card
 * per item built by missionCard. Each card shows the title, a reward chip, a progress bar and a
 * count, and then a claimed chip, a claim button or a running chip. A claim posts the mission id,
 * updates the stored points when the reply carries a balance, and reloads the list.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Daily missions with progress and reward claim. */
public class MissionsActivity extends Activity {

    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "দৈনিক মিশন");
        load();
    }

    /**
     * Reloading on every resume refreshes progress made on other screens; on first launch this
     * runs right after the load() in onCreate.
     */
    @Override
    protected void onResume() { super.onResume(); load(); }

    private void load() {
        Common.fetch(this, body, "/missions", new Common.Reload() {
            public void load() { MissionsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject o) {
                JSONArray items = o.optJSONArray("items");
                body.addView(Ui.text(MissionsActivity.this,
                        "আজকের মিশন শেষ করে বোনাস পয়েন্ট নিন — প্রতিদিন নতুন করে শুরু হয়।",
                        13.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());
                // A null or empty items array shows an empty note and stops, after the intro text
                // has already been added.
                if (items == null || items.length() == 0) {
                    Common.add(body, Ui.emptyText(MissionsActivity.this, "আজ কোনো মিশন নেই।"), 16);
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m == null) continue;
                    Common.add(body, missionCard(m), 12);
                }
            }
        });
    }

    /**
     * M is final because the claim listener reads its id when tapped.
     */
    private View missionCard(final JSONObject m) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, m.optString("title"), 15.5f, -15261412, Ui.sansBold());
        LinearLayout.LayoutParams tl = Ui.lp(0, -2); tl.weight = 1;
        top.addView(title, tl);
        top.addView(Cards.chip(this, "+" + Ui.bn(Integer.valueOf(m.optInt("reward"))) + " পয়েন্ট",
                -594997, -5210864));
        card.addView(top, Ui.lpMatchWrap());

        // Target is clamped to at least 1 so the division never divides by zero: target 0 becomes
        // 1.
        int progress = m.optInt("progress"), target = Math.max(1, m.optInt("target", 1));
        // The fraction is capped at 1, so progress 3 of 5 gives 0.6 and progress 7 of 5 gives 1.0;
        // the count text still shows the raw progress.
        LinearLayout bar = Ui.progressBar(this, Math.min(1f, (float) progress / target), 8);
        LinearLayout.LayoutParams bl = Ui.lpMatchWrap(); bl.topMargin = Ui.dp(this, 12);
        card.addView(bar, bl);

        LinearLayout foot = Ui.row(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams fl = Ui.lpMatchWrap(); fl.topMargin = Ui.dp(this, 10);
        TextView count = Ui.text(this, Ui.bn(progress) + " / " + Ui.bn(target),
                13f, -10194070, Ui.sansSemi());
        LinearLayout.LayoutParams cl = Ui.lp(0, -2); cl.weight = 1;
        foot.addView(count, cl);

        boolean claimed = m.optBoolean("claimed", false);
        boolean complete = m.optBoolean("complete", false);
        // Claimed is checked before complete, so a claimed mission never shows the claim button,
        // even if complete is also true.
        if (claimed) {
            foot.addView(Cards.chip(this, "পুরস্কার নেওয়া হয়েছে ✓", -2101531, -16232390));
        } else if (complete) {
            TextView claim = Common.goldBtn(this, "পুরস্কার নিন");
            claim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The id is sent as a string taken from the item's "id" field.
                Common.post(MissionsActivity.this, "/missions/claim", Common.obj("id", m.optString("id")), new Common.BodyCb() {
                    public void render(JSONObject r) {
                        String msg = r.optString("message", "");
                        Common.toast(MissionsActivity.this, msg.isEmpty() ? "পুরস্কার পেয়েছেন!" : msg);
                        // Stored points change only when the reply includes "balance"; without it,
                        // the local value stays as it was.
                        if (r.has("balance")) AppData.setPoints(r.optInt("balance"));
                        load();
                    }
                });
            }});
            foot.addView(claim);
        } else {
            foot.addView(Cards.chip(this, "চলমান", -2101531, -16232390));
        }
        card.addView(foot, fl);
        return card;
    }
}
