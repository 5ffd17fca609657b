/*
 * Loads the game settings from the admin endpoint and builds a form with two parts: the spin
 * wheel, which has an on/off switch and a list of weighted prizes, and the lucky draw, which has
 * an on/off switch, a prize and a ticket cost. The spin prizes are held in memory in the prizes
 * list. The prize dialog and the delete action change that list, and renderPrizes redraws it into
 * prizeBox after each change. save checks the fields, turns the switches, the prizes list and the
 * lucky fields into one JSON body, and posts it. After a successful post it calls load again, and
 * the fetched settings then go to renderAll, which rebuilds the form.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** স্পিন হুইল ও লাকি ড্র সেটিংস এডিট */
public class AdminGameSettingsActivity extends Activity {

    /**
     * Each pair is a wire key and its display label. The type chooser lists the labels in this
     * order and maps the tapped index back into this array, so reordering the rows changes which
     * key each position stores.
     */
    private static final String[][] TYPES = {
            {"points", "পয়েন্ট"}, {"freeze", "স্ট্রিক ফ্রিজ"}, {"none", "কিছুই নয়"}
    };

    private LinearLayout body;
    private Switch spinSwitch, luckySwitch;
    private LinearLayout prizeBox;
    private EditText luckyPrizeF, luckyCostF;
    /**
     * Working copy of the spin prizes. renderAll clears and refills it from the fetched settings,
     * so a reload drops any unsaved edits. Entries are replaced or removed by their position.
     */
    private final List<JSONObject> prizes = new ArrayList<>();
    /**
     * Blocks a second post while one is in flight. Both API callbacks reset it.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "গেম সেটিংস");
        load();
    }

    private void load() {
        // renderAll is the callback that receives the fetched settings object, and load itself is
        // passed as the other callback.
        Common.fetch(this, body, "/admin/game-settings", this::load, this::renderAll);
    }

    private void renderAll(JSONObject st) {
        JSONObject spin = st.optJSONObject("spin");
        JSONObject lucky = st.optJSONObject("lucky");
        // A missing spin or lucky object becomes empty, so every field below falls back to its opt
        // default: enabled true, lucky prize 500 and ticket cost 20.
        if (spin == null) spin = new JSONObject();
        if (lucky == null) lucky = new JSONObject();

        Common.add(body, Admin.refreshRow(this, v -> load()), 6);

        body.addView(Ui.sectionHeader(this, "স্পিন হুইল", R.drawable.ic_casino), Ui.lpMatchWrap());
        LinearLayout spinCard = Admin.card(this);
        spinSwitch = new Switch(this);
        spinSwitch.setChecked(spin.optBoolean("enabled", true));
        spinCard.addView(switchRow("স্পিন হুইল চালু আছে", spinSwitch), Ui.lpMatchWrap());
        TextView note = Ui.text(this,
                "পুরস্কারের ওজন যত বেশি, সেটি পাওয়ার সম্ভাবনা তত বেশি।",
                12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams nq = Ui.lpMatchWrap(); nq.topMargin = Ui.dp(this, 4);
        spinCard.addView(note, nq);
        prizeBox = Ui.col(this);
        spinCard.addView(prizeBox, Ui.lpMatchWrap());
        // Clearing first keeps a reload from adding the same prizes twice.
        prizes.clear();
        JSONArray arr = spin.optJSONArray("prizes");
        // Entries of the prizes array that are not objects are skipped.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i); if (o != null) prizes.add(o);
        }
        renderPrizes();
        TextView addP = Common.smallBtn(this, "＋ পুরস্কার যোগ করুন", false);
        LinearLayout.LayoutParams ap = Ui.lp(-2, -2); ap.topMargin = Ui.dp(this, 12);
        spinCard.addView(addP, ap);
        // A null prize with index -1 opens the dialog in add mode. The dialog appends because -1
        // fails its range check.
        addP.setOnClickListener(v -> prizeDialog(null, -1));
        Common.add(body, spinCard, 12);

        body.addView(Ui.sectionHeader(this, "লাকি ড্র", R.drawable.ic_ticket), Ui.lpMatchWrap());
        LinearLayout luckyCard = Admin.card(this);
        luckySwitch = new Switch(this);
        luckySwitch.setChecked(lucky.optBoolean("enabled", true));
        luckyCard.addView(switchRow("লাকি ড্র চালু আছে", luckySwitch), Ui.lpMatchWrap());
        luckyPrizeF = Writer.labeledField(this, luckyCard, "পুরস্কার (পয়েন্ট)",
                String.valueOf(lucky.optInt("prize", 500)), "যেমন: ৫০০", false, true);
        luckyCostF = Writer.labeledField(this, luckyCard, "টিকিটের দাম (পয়েন্ট)",
                String.valueOf(lucky.optInt("ticket_cost", 20)), "যেমন: ২০", false, true);
        Common.add(body, luckyCard, 12);

        TextView save = Ui.primaryBtn(this, "সেটিংস সেভ করুন");
        Common.add(body, save, 20);
        save.setOnClickListener(v -> save());
    }

    private LinearLayout switchRow(String labelText, Switch sw) {
        LinearLayout row = Ui.row(this);
        TextView l = Ui.text(this, labelText, 15.5f, -15261412, Ui.sansBold());
        LinearLayout.LayoutParams lp = Ui.lp(0, -2); lp.weight = 1f;
        row.addView(l, lp);
        row.addView(sw);
        return row;
    }

    /**
     * An unknown key is shown as it is; for example "bonus" displays as "bonus".
     */
    private String typeLabel(String key) {
        for (String[] t : TYPES) if (t[0].equals(key)) return t[1];
        return key;
    }

    private void renderPrizes() {
        // The whole box is rebuilt on every call, so each row's index always matches its current
        // position in prizes.
        prizeBox.removeAllViews();
        if (prizes.isEmpty()) {
            TextView empty = Ui.text(this, "কোনো পুরস্কার নেই — যোগ করুন।",
                    13.5f, -10194070, Ui.sans());
            LinearLayout.LayoutParams ep = Ui.lpMatchWrap(); ep.topMargin = Ui.dp(this, 12);
            prizeBox.addView(empty, ep);
            return;
        }
        for (int i = 0; i < prizes.size(); i++) {
            JSONObject p = prizes.get(i);
            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.roundStroke(this, -527382, 14f, -1910074, 1f));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 11),
                    Ui.dp(this, 14), Ui.dp(this, 11));
            LinearLayout inf = Ui.col(this);
            LinearLayout.LayoutParams ilp = Ui.lp(0, -2); ilp.weight = 1f;
            row.addView(inf, ilp);
            inf.addView(Ui.text(this, p.optString("label"), 15.5f, -15261412, Ui.sansBold()),
                    Ui.lpMatchWrap());
            // The type label is followed by an amount for "points" and "freeze" only, then by the
            // weight. A freeze prize with no amount shows 1, and a missing weight shows 1.
            String desc = typeLabel(p.optString("type", "points"));
            if ("points".equals(p.optString("type"))) desc += " · " + Ui.bn(p.optInt("amount")) + " পয়েন্ট";
            else if ("freeze".equals(p.optString("type"))) desc += " · " + Ui.bn(p.optInt("amount", 1)) + "টি";
            desc += " · ওজন " + Ui.bn(p.optInt("weight", 1));
            inf.addView(Ui.text(this, desc, 12.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());
            TextView edit = Common.smallBtn(this, "এডিট", false);
            row.addView(edit);
            // The position is captured per row. After a delete the list is redrawn, so the
            // remaining rows get fresh indices.
            final int idx = i;
            edit.setOnClickListener(v -> prizeDialog(p, idx));
            TextView del = Ui.text(this, "ডিলিট", 13.5f, -3589594, Ui.sansBold());
            del.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9));
            row.addView(del);
            // Removal happens only after confirmation, and then the list is redrawn.
            del.setOnClickListener(v -> Ui.confirm(this, "পুরস্কার ডিলিট করবেন?",
                    p.optString("label") + " সরিয়ে দেওয়া হবে।", "ডিলিট করুন",
                    () -> { prizes.remove(idx); renderPrizes(); }));
            LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 10);
            prizeBox.addView(row, rp);
        }
    }

    private void prizeDialog(JSONObject ex, int index) {
        LinearLayout f = Ui.col(this);
        f.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));
        EditText label = Writer.labeledField(this, f, "লেবেল",
                ex != null ? ex.optString("label") : "", "যেমন: ৫০ পয়েন্ট", false, false);
        // A one-element array lets the chooser lambda change the selected type from inside the
        // listener.
        final String[] type = { ex != null ? ex.optString("type", "points") : "points" };
        Writer.label(this, f, "ধরন");
        TextView typeBtn = Writer.categoryBtn(this, typeLabel(type[0]));
        typeBtn.setTextColor(-15261412);
        LinearLayout.LayoutParams pt = Ui.lpMatchWrap(); pt.topMargin = Ui.dp(this, 6);
        f.addView(typeBtn, pt);
        typeBtn.setOnClickListener(v -> {
            String[] labels = new String[TYPES.length];
            for (int i = 0; i < TYPES.length; i++) labels[i] = TYPES[i][1];
            new AlertDialog.Builder(this).setTitle("পুরস্কারের ধরন")
                    .setItems(labels, (d, w) -> {
                        // w is the index of the tapped item, which lines up with labels because
                        // labels was built from TYPES in order.
                        type[0] = TYPES[w][0];
                        typeBtn.setText(TYPES[w][1]);
                    })
                    .setNegativeButton("বাতিল", null).show();
        });
        // A new prize starts with an empty amount. An existing prize with no amount shows 0.
        EditText amount = Writer.labeledField(this, f, "পরিমাণ (পয়েন্ট / ফ্রিজ সংখ্যা)",
                ex != null ? String.valueOf(ex.optInt("amount")) : "", "যেমন: ৫০", false, true);
        // The weight defaults to 10, both for a new prize and for an existing prize that has no
        // weight.
        EditText weight = Writer.labeledField(this, f, "ওজন",
                ex != null ? String.valueOf(ex.optInt("weight", 10)) : "10",
                "বেশি ওজন = বেশি সম্ভাবনা", false, true);
        new AlertDialog.Builder(this)
                .setTitle(ex != null ? "পুরস্কার এডিট" : "নতুন পুরস্কার")
                .setView(f)
                .setPositiveButton("যোগ করুন", (d, w) -> {
                    String lb = label.getText().toString().trim();
                    // An empty label shows a toast and leaves the list unchanged.
                    if (lb.isEmpty()) { Common.toast(this, "লেবেল লিখুন"); return; }
                    // A new object replaces the old one, so only these four fields are kept. Any
                    // other fields from the server are dropped. The amount is clamped to at least
                    // 0 and the weight to at least 1; for example, a weight of -5 becomes 1.
                    JSONObject pr = Common.obj("label", lb, "type", type[0],
                            "amount", Math.max(0, Writer.parseInt(amount.getText().toString(), 0)),
                            "weight", Math.max(1, Writer.parseInt(weight.getText().toString(), 1)));
                    // An index from an edit replaces that entry. An index of -1, or one past the
                    // end of the list, appends instead.
                    if (index >= 0 && index < prizes.size()) prizes.set(index, pr);
                    else prizes.add(pr);
                    renderPrizes();
                })
                .setNegativeButton("বাতিল", null).show();
    }

    private void save() {
        // The checks run in this order: a save already in flight, no prizes, then the lucky-draw
        // numbers.
        if (saving) return;
        if (prizes.isEmpty()) {
            Common.toastLong(this, "অন্তত একটি স্পিন পুরস্কার রাখুন।");
            return;
        }
        // An unparsable entry falls back to 0. Zero is accepted, and only negative values are
        // rejected.
        int luckyPrize = Writer.parseInt(luckyPrizeF.getText().toString(), 0);
        int luckyCost = Writer.parseInt(luckyCostF.getText().toString(), 0);
        if (luckyPrize < 0 || luckyCost < 0) {
            Common.toastLong(this, "লাকি ড্রয়ের পরিমাণ ঠিকমতো লিখুন।");
            return;
        }
        // The flag is set only after validation passes, so an early return never leaves it stuck
        // at true.
        saving = true;
        JSONArray pa = new JSONArray();
        for (JSONObject p : prizes) pa.put(p);
        // This local body is the request payload and hides the layout field of the same name
        // inside this method.
        JSONObject body = new JSONObject();
        try {
            body.put("spin", Common.obj("enabled", spinSwitch.isChecked(), "prizes", pa));
            body.put("lucky", Common.obj("enabled", luckySwitch.isChecked(),
                    "prize", luckyPrize, "ticket_cost", luckyCost));
        } catch (Exception ignored) {}
        Api.post("/admin/game-settings/save", body, new Api.Cb() {
            @Override public void ok(JSONObject res) {
                // The flag is cleared before the isFinishing check, so it is reset even if the
                // screen has already closed.
                saving = false;
                if (isFinishing()) return;
                // A message from the server is shown when present; otherwise the default
                // confirmation text is used.
                String m = res.optString("message", "");
                Common.toastLong(AdminGameSettingsActivity.this,
                        m.isEmpty() ? "গেম সেটিংস সেভ হয়েছে" : m);
                // Reloading rebuilds the form from the server's copy of the settings.
                load();
            }
            @Override public void err(String m, int c) {
                saving = false;
                // The error text from the callback is shown only while the activity is still
                // active.
                if (!isFinishing()) Common.toastLong(AdminGameSettingsActivity.this, m);
            }
        });
    }
}
