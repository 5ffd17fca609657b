/*
 * Lists clubs for an admin and lets them create or edit one. load asks Common.fetch for
 * "/admin/clubs" and hands the returned JSON to renderAll. renderAll rebuilds body with a refresh
 * row, a create button and one card per club. A card's edit button opens editDialog and the create
 * button opens createDialog; both post through Admin.act and call load again from its callback, so
 * the list shows the change. The same load reruns on every onResume.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin → ক্লাব management.
 */
public class AdminClubsActivity extends Activity {

    /**
     * Container returned by Common.scaffold in onCreate; every render adds into it, so it must be
     * set before load first runs.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body = Common.scaffold(this, "ক্লাব ম্যানেজার");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen comes back to the foreground; on first start this follows
        // the load already issued in onCreate.
        load();
    }

    /**
     * The Reload callback routes back into this same method, and the BodyCb receives the fetched
     * JSON object for renderAll.
     */
    private void load() {
        Common.fetch(this, body, "/admin/clubs",
                new Common.Reload() { @Override public void load() { AdminClubsActivity.this.load(); } },
                new Common.BodyCb() { @Override public void render(JSONObject d) { renderAll(d); } });
    }

    private void renderAll(JSONObject d) {
        // The refresh row and create button are added before the empty check, so they stay
        // reachable when there are no clubs.
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() {
            @Override public void onClick(View v) { load(); }
        }), 6);

        TextView addBtn = Ui.primaryBtn(this, "＋ নতুন ক্লাব তৈরি করুন");
        Common.add(body, addBtn, 12);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { createDialog(); }
        });

        JSONArray arr = d.optJSONArray("items");
        // A missing "items" array and an empty one are treated alike, showing only the empty-state
        // text after the controls.
        if (arr == null || arr.length() == 0) {
            body.addView(Ui.emptyText(this, "কোনো ক্লাব নেই এখনো।"), Ui.lpMatchWrap());
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            // Entries that aren't JSON objects are skipped instead of failing the whole list.
            if (c != null) Common.add(body, clubCard(c), 12);
        }
    }

    private View clubCard(final JSONObject c) {
        // A club without an "enabled" field counts as enabled, which picks the active icon colours
        // and chip label; editDialog uses the same default for its switch.
        boolean enabled = c.optBoolean("enabled", true);
        LinearLayout card = Admin.card(this);

        LinearLayout head = Ui.row(this);
        LinearLayout iconBox = Ui.col(this);
        iconBox.setGravity(Gravity.CENTER);
        iconBox.setBackground(Ui.round(this, enabled ? -2101531 : Ui.alpha(-10194070, 40), 14));
        iconBox.addView(Ui.icon(this, R.drawable.ic_groups, 24, enabled ? -16028081 : -10194070));
        head.addView(iconBox, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));

        LinearLayout meta = Ui.col(this);
        LinearLayout.LayoutParams mp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.weight = 1; mp.leftMargin = Ui.dp(this, 12);
        head.addView(meta, mp);
        meta.addView(Ui.text(this, c.optString("name"), 16.5f, -15261412, Ui.serifBold()), Ui.lpMatchWrap());

        String cat = c.optString("category_name", "");
        // The category prefix appears only when category_name is non-empty. With category "X", 5
        // members and 20 posts, the line starts with the category label and "X", then shows the
        // Ui.bn forms of 5 and 20 with their labels. With no category it starts at the member
        // count.
        String info = (cat.isEmpty() ? "" : "ধারা: " + cat + " · ")
                + Ui.bn(c.optInt("members")) + " সদস্য · "
                + Ui.bn(c.optInt("count")) + " লেখা";
        meta.addView(Ui.text(this, info, 12.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());

        head.addView(Cards.chip(this, enabled ? "চালু" : "বন্ধ",
                enabled ? -2101531 : -135958,
                enabled ? -16232390 : -3589594));
        card.addView(head, Ui.lpMatchWrap());

        String desc = c.optString("desc", "");
        // The literal text "null" is skipped as well, since optString can return it when the JSON
        // value is null.
        if (!desc.isEmpty() && !"null".equals(desc)) {
            TextView d = Ui.text(this, desc, 13.5f, -10194070, Ui.sans());
            LinearLayout.LayoutParams dp = Ui.lpMatchWrap();
            dp.topMargin = Ui.dp(this, 8);
            card.addView(d, dp);
        }

        LinearLayout actions = Ui.row(this);
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap();
        ap.topMargin = Ui.dp(this, 12);
        TextView edit = Common.smallBtn(this, "এডিট করুন", true);
        actions.addView(edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { editDialog(c); }
        });
        card.addView(actions, ap);
        return card;
    }

    /**
     * Pre-fills name, description and enabled state from c; saving sends the club's id with the
     * edited values.
     */
    private void editDialog(final JSONObject c) {
        LinearLayout box = Ui.col(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText name = Writer.labeledField(this, box, "ক্লাবের নাম", c.optString("name"), "ক্লাবের নাম", false, false);
        final EditText desc = Writer.labeledField(this, box, "বর্ণনা", c.isNull("desc") ? "" : c.optString("desc", ""), "ক্লাব সম্পর্কে লিখুন…", true, false);
        LinearLayout row = Ui.row(this);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap();
        rp.topMargin = Ui.dp(this, 14);
        TextView lbl = Ui.text(this, "ক্লাব চালু আছে", 15f, -15261412, Ui.sansSemi());
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        row.addView(lbl, lp);
        final Switch sw = new Switch(this);
        sw.setChecked(c.optBoolean("enabled", true));
        row.addView(sw);
        box.addView(row, rp);

        new AlertDialog.Builder(this).setTitle("ক্লাব এডিট").setView(box)
                .setPositiveButton("সেভ করুন", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        String n = name.getText().toString().trim();
                        // An empty trimmed name only shows a toast and sends nothing, and the
                        // dialog still closes as positive buttons do by default.
                        if (n.isEmpty()) { Common.toast(AdminClubsActivity.this, "ক্লাবের নাম লিখুন"); return; }
                        // The id comes from optInt, so a club without an id sends 0. On success
                        // the whole list is reloaded instead of patching this card.
                        Admin.act(AdminClubsActivity.this, "/admin/clubs/save",
                                Common.obj("id", c.optInt("id"), "name", n,
                                        "desc", desc.getText().toString().trim(),
                                        "enabled", sw.isChecked()),
                                new Common.BodyCb() { @Override public void render(JSONObject d) { load(); } });
                    }
                })
                .setNegativeButton("বাতিল", null).show();
    }

    /**
     * Follows the same flow as editDialog but without an id or switch, so the request carries no
     * enabled flag.
     */
    private void createDialog() {
        LinearLayout box = Ui.col(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText name = Writer.labeledField(this, box, "ক্লাবের নাম", "", "যেমন: কবিতা ক্লাব", false, false);
        final EditText desc = Writer.labeledField(this, box, "বর্ণনা", "", "ক্লাব সম্পর্কে লিখুন…", true, false);

        new AlertDialog.Builder(this).setTitle("নতুন ক্লাব").setView(box)
                .setPositiveButton("তৈরি করুন", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int w) {
                        String n = name.getText().toString().trim();
                        if (n.isEmpty()) { Common.toast(AdminClubsActivity.this, "ক্লাবের নাম লিখুন"); return; }
                        // Only the name and trimmed description are posted; the success callback
                        // ignores the response body and reloads.
                        Admin.act(AdminClubsActivity.this, "/admin/clubs/create",
                                Common.obj("name", n, "desc", desc.getText().toString().trim()),
                                new Common.BodyCb() { @Override public void render(JSONObject d) { load(); } });
                    }
                })
                .setNegativeButton("বাতিল", null).show();
    }
}
