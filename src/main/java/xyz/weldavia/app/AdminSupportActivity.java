/*
 * Shows the admin list of support tickets with their message threads and lets an admin reply to a
 * ticket or close it. load fetches the tickets, writes a summary line with the total and open
 * counts, and adds one card per ticket. Replies and closes both go through act. act posts to the
 * support action endpoint and then calls load again, so every change redraws the whole list from
 * fresh server data.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Support tickets – reply / close. */
public class AdminSupportActivity extends Activity {
    private LinearLayout body;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "সাপোর্ট টিকিট");
        load();
    }

    /**
     * Reloading here refreshes the list every time the activity comes back to the foreground,
     * including right after onCreate.
     */
    protected void onResume() { super.onResume(); load(); }

    private void load() {
        Common.fetch(this, body, "/admin/support", new Common.Reload() {
            public void load() { AdminSupportActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject j) {
                JSONArray items = j.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    body.addView(Ui.emptyText(AdminSupportActivity.this, "কোনো সাপোর্ট টিকিট নেই 🎉"), Ui.lpMatchWrap()); return;
                }
                int open = 0;
                // Only tickets whose status is exactly "open" are counted; other statuses and
                // non-object entries count toward neither the open count nor the cards.
                for (int i = 0; i < items.length(); i++) { JSONObject t = items.optJSONObject(i); if (t != null && "open".equals(t.optString("status"))) open++; }
                body.addView(Ui.text(AdminSupportActivity.this, "মোট " + Ui.bn(Integer.valueOf(items.length())) + "টি টিকিট · খোলা আছে " + Ui.bn(Integer.valueOf(open)) + "টি", 13.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
                for (int i = 0; i < items.length(); i++) { JSONObject t = items.optJSONObject(i); if (t != null) Common.add(body, ticketCard(t), 12); }
            }
        });
    }

    private View ticketCard(final JSONObject t) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView idv = Ui.text(this, t.optString("id") + " · " + t.optString("user"), 13, 0xFFB07D10, Ui.sansBold());
        // Zero width with weight 1 lets the id and user label take the leftover width, which
        // pushes the status chip to the right edge.
        LinearLayout.LayoutParams idLp = Ui.lp(0, -2); idLp.weight = 1f; head.addView(idv, idLp);
        // A ticket without a status is shown with the open chip.
        head.addView(SupportActivity.statusChip(this, t.optString("status", "open")));
        card.addView(head, Ui.lpMatchWrap());
        TextView subj = Ui.text(this, t.optString("subject"), 16, 0xFF17211C, Ui.sansBold());
        LinearLayout.LayoutParams sLp = Ui.lpMatchWrap(); sLp.topMargin = Ui.dp(this, 6);
        card.addView(subj, sLp);
        JSONArray msgs = t.optJSONArray("messages");
        if (msgs != null) {
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i); if (m == null) continue;
                // Messages whose from is "admin" get the admin prefix and green text; any other
                // sender is labeled with the ticket's user.
                boolean admin = "admin".equals(m.optString("from"));
                TextView mv = Ui.text(this, (admin ? "আপনি (অ্যাডমিন): " : t.optString("user") + ": ") + m.optString("body"), 13.5f, admin ? 0xFF08503A : 0xFF17211C, Ui.sans());
                LinearLayout.LayoutParams mLp = Ui.lpMatchWrap(); mLp.topMargin = Ui.dp(this, 6);
                card.addView(mv, mLp);
            }
        }
        LinearLayout row = Ui.row(this);
        LinearLayout.LayoutParams rowLp = Ui.lpMatchWrap(); rowLp.topMargin = Ui.dp(this, 12);
        TextView reply = Common.smallBtn(this, "উত্তর দিন", true);
        reply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { replyDialog(t); } });
        row.addView(reply);
        // The close button appears for every status except "closed"; the reply button is always
        // shown.
        if (!"closed".equals(t.optString("status"))) {
            TextView close = Common.smallBtn(this, "টিকিট বন্ধ করুন", false);
            LinearLayout.LayoutParams cLp = Ui.lp(-2, -2); cLp.leftMargin = Ui.dp(this, 10); row.addView(close, cLp);
            close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Closing asks for confirmation first and sends an empty body, since only replies
                // carry text.
                Ui.confirm(AdminSupportActivity.this, "টিকিট বন্ধ করবেন?", t.optString("id") + " টিকিটটি বন্ধ করা হবে।", "বন্ধ করুন", new Runnable() { public void run() { act(t, "close", ""); } });
            } });
        }
        card.addView(row, rowLp);
        return card;
    }

    private void replyDialog(final JSONObject t) {
        LinearLayout l = Ui.col(this); l.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText reply = Ui.field(this, "সদস্যকে উত্তর লিখুন…", true, false); reply.setMinLines(3);
        l.addView(reply, Ui.lpMatchWrap());
        new AlertDialog.Builder(this).setTitle("উত্তর দিন · " + t.optString("id"))
                .setView(l).setPositiveButton("পাঠান", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // A blank or whitespace-only reply sends nothing, and the dialog still closes,
                    // so the typed text is lost.
                    String r = reply.getText().toString().trim(); if (r.isEmpty()) return; act(t, "reply", r);
                } }).setNegativeButton("বাতিল", null).show();
    }

    private void act(final JSONObject t, String action, String replyBody) {
        // On success, the server's message is shown if present, otherwise a fixed fallback, then
        // load rebuilds the list so the new status and messages appear.
        Common.post(this, "/admin/support/act", Common.obj("id", t.optString("id"), "action", action, "body", replyBody),
                new Common.BodyCb() { public void render(JSONObject b) { String msg = b.optString("message", ""); Common.toast(AdminSupportActivity.this, msg.isEmpty() ? "হয়ে গেছে" : msg); load(); } });
    }
}
