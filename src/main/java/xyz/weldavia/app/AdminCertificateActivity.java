/*
 * Builds an admin form that issues a titled certificate, with optional points, to one chosen
 * member through /admin/certificate/issue. The user picker is handed the one-slot holder array,
 * and issue reads the chosen member from holder[0]. issue checks the input, shows a confirmation,
 * and only then posts. The sending flag blocks a second post until the reply or the error arrives.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Issue a custom certificate (and optional points) to one member. */
public class AdminCertificateActivity extends Activity {
    /**
     * A one-element array so the picker, given the reference, can hand back the chosen member;
     * null means none is picked.
     */
    private final JSONObject[] holder = new JSONObject[1];
    private EditText titleF, descF, pointsF;
    /**
     * True from confirmation until the request returns; issue ignores taps while it is set.
     */
    private boolean sending = false;
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout body = Common.scaffold(this, "সার্টিফিকেট দেওয়া");

        // hero gold card
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Premium.goldSurface(this, 20)); hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        hero.addView(Ui.icon(this, R.drawable.ic_workspace_premium, 34, 0xFF0B3D24));
        TextView ht = Ui.text(this, "সদস্যকে সার্টিফিকেট দিন", 19, 0xFF3D2E05, Ui.serifBold());
        LinearLayout.LayoutParams htp = Ui.lpMatchWrap(); htp.topMargin = Ui.dp(this, 10); hero.addView(ht, htp);
        hero.addView(Ui.text(this, "সদস্যের কার্যক্রম অনুযায়ী কাস্টম সার্টিফিকেট কার্ড পয়েন্টসহ দিন — সেটি তাঁর অ্যাপ প্রোফাইলে দেখা যাবে।",
            13, 0xFF8A6508, Ui.sans()), Ui.lpMatchWrap());
        Common.add(body, hero, 6);

        LinearLayout card = Admin.card(this);
        Writer.label(this, card, "সদস্য বেছে নিন");
        card.addView(AdminTools.userPicker(this, holder, null), Ui.lpMatchWrap());
        titleF = Writer.labeledField(this, card, "সার্টিফিকেটের শিরোনাম", "", "যেমন: সেরা গল্পকার — ডিসেম্বর", false, false);
        descF = Writer.labeledField(this, card, "বর্ণনা", "", "কেন এই সম্মাননা, লিখুন…", true, false);
        pointsF = Writer.labeledField(this, card, "সম্মাননা পয়েন্ট", "", "যেমন: ৫০০ (০ দিলে পয়েন্ট ছাড়া)", false, true);
        Common.add(body, card, 14);

        TextView send = Ui.primaryBtn(this, "সার্টিফিকেট পাঠান");
        Common.add(body, send, 18);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { issue(); } });
    }

    private void issue() {
        if (sending) return;
        if (holder[0] == null) { Common.toastLong(this, "আগে সদস্য বেছে নিন।"); return; }
        final String title = titleF.getText().toString().trim();
        if (title.isEmpty()) { Common.toastLong(this, "সার্টিফিকেটের শিরোনাম লিখুন।"); titleF.requestFocus(); return; }
        // Negative input is clamped to 0, so "-50" gives 0 points and the confirmation shows no
        // points phrase.
        final int points = Math.max(0, Writer.parseInt(pointsF.getText().toString(), 0));
        // Captured now so the confirmed request goes to the member named in the dialog, even if
        // holder changes meanwhile.
        final JSONObject user = holder[0];
        String detail = user.optString("name") + " পাবেন \"" + title + "\"";
        if (points > 0) detail += " সঙ্গে " + Ui.bn(points) + " পয়েন্ট।"; else detail += "।";
        Ui.confirm(this, "সার্টিফিকেট পাঠাবেন?", detail, "পাঠান", new Runnable() { public void run() {
            // Set only after confirmation, so cancelling the dialog leaves the button usable.
            sending = true;
            Api.post("/admin/certificate/issue", Common.obj("user_id", user.optInt("id"),
                "title", title, "desc", descF.getText().toString().trim(), "points", points), new Api.Cb() {
                public void ok(JSONObject d) {
                    // Reset before the finishing check, so the flag is cleared even when the
                    // screen is closing.
                    sending = false; if (isFinishing()) return;
                    String m = d.optString("message", "");
                    Common.toastLong(AdminCertificateActivity.this, m.isEmpty() ? "সার্টিফিকেট পাঠানো হয়েছে 🎉" : m);
                    // The form fields are emptied but holder keeps the member, so another
                    // certificate can go to the same person.
                    titleF.setText(""); descF.setText(""); pointsF.setText("");
                }
                public void err(String m, int c) { sending = false; if (!isFinishing()) Common.toastLong(AdminCertificateActivity.this, m); }
            });
        } });
    }
}
