/*
 * Edits the admin settings for promoting posts and books. The current values are fetched from
 * "/admin/promote-settings" and shown in two cards, each with an enable switch and fields for
 * price and duration. Save reads those views back and posts all six values to
 * "/admin/promote-settings/save". The switch and text fields are assigned in renderForm, so save
 * can only run after a render.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

/** Admin promotion settings. */
public class AdminPromoteSettingsActivity extends Activity {
    private LinearLayout body;
    private Switch postEnabled, bookEnabled;
    private EditText postPrice, postHours, bookPrice, bookHours;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); body = Common.scaffold(this, "প্রমোট সেটিংস"); load(); }

    private void load() {
        Common.fetch(this, body, "/admin/promote-settings", new Common.Reload() { public void load() { AdminPromoteSettingsActivity.this.load(); } },
            new Common.BodyCb() { public void render(JSONObject d) { renderForm(d); } });
    }

    private void renderForm(JSONObject d) {
        // explainer
        TextView ex = Ui.text(this, "প্রমোট করলে লেখা/বই হোমপেজের \"প্রমোট করা লেখা\" অংশে সবার আগে দেখা যায়। খরচ পয়েন্টে, মেয়াদ ঘণ্টায়।", 13.5f, 0xFF64736A, Ui.sans());
        ex.setLineSpacing(0, 1.35f); body.addView(ex, Ui.lpMatchWrap());

        LinearLayout pc = Admin.card(this);
        pc.addView(Ui.sectionHeader(this, "গল্প প্রমোট", R.drawable.ic_campaign), Ui.lpMatchWrap());
        // Treated as enabled when the key is absent; otherwise the stored value is used, with true
        // as the fallback.
        postEnabled = new Switch(this); postEnabled.setChecked(!d.has("post_enabled") || d.optBoolean("post_enabled", true));
        Common.add(pc, switchRow("গল্প প্রমোট চালু", postEnabled), 12);
        // A missing price shows as "0", because optInt defaults to zero before String.valueOf.
        postPrice = AdminTools.labeled(this, pc, "খরচ (পয়েন্ট)", String.valueOf(d.optInt("post_price")), "যেমন: ৩০০০", false, true);
        postHours = AdminTools.labeled(this, pc, "মেয়াদ (ঘণ্টা)", String.valueOf(d.optInt("post_hours")), "যেমন: ২৪", false, true);
        Common.add(body, pc, 16);

        LinearLayout bc = Admin.card(this);
        bc.addView(Ui.sectionHeader(this, "বই প্রমোট", R.drawable.ic_library_books), Ui.lpMatchWrap());
        bookEnabled = new Switch(this); bookEnabled.setChecked(!d.has("book_enabled") || d.optBoolean("book_enabled", true));
        Common.add(bc, switchRow("বই প্রমোট চালু", bookEnabled), 12);
        bookPrice = AdminTools.labeled(this, bc, "খরচ (পয়েন্ট)", String.valueOf(d.optInt("book_price")), "যেমন: ৩০০০", false, true);
        bookHours = AdminTools.labeled(this, bc, "মেয়াদ (ঘণ্টা)", String.valueOf(d.optInt("book_hours")), "যেমন: ২৪", false, true);
        Common.add(body, bc, 16);

        TextView save = Ui.primaryBtn(this, "সেটিংস সেভ করুন"); Common.add(body, save, 20);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
    }

    private LinearLayout switchRow(String label, Switch sw) {
        LinearLayout row = Ui.row(this);
        TextView t = Ui.text(this, label, 15.5f, 0xFF17211C, Ui.sansBold());
        // Zero width with weight 1 makes the label take the free space, pushing the switch to the
        // end of the row.
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; row.addView(t, tp); row.addView(sw);
        return row;
    }

    private void save() {
        // Each field is parsed with Writer.parseInt, given 0 as its default.
        Common.post(this, "/admin/promote-settings/save", Common.obj(
            "post_enabled", postEnabled.isChecked(), "post_price", Writer.parseInt(postPrice.getText().toString(), 0),
            "post_hours", Writer.parseInt(postHours.getText().toString(), 0),
            "book_enabled", bookEnabled.isChecked(), "book_price", Writer.parseInt(bookPrice.getText().toString(), 0),
            "book_hours", Writer.parseInt(bookHours.getText().toString(), 0)), new Common.BodyCb() { public void render(JSONObject d) {
                // Clears Promote's cache after a successful save so later promotion data is read
                // fresh.
                Promote.clearCache();
                // Shows the server's message when one is returned, otherwise a default text, then
                // fetches the settings again.
                String msg = d.optString("message", ""); Common.toast(AdminPromoteSettingsActivity.this, msg.isEmpty() ? "প্রমোট সেটিংস সেভ হয়েছে ✓" : msg); load(); } });
    }
}
