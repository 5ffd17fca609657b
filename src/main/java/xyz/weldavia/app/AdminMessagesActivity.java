/*
 * Shows the queue of messages held for moderation and lets the admin approve or reject each one.
 * Common.fetch loads /admin/messages into body and calls renderList() with the reply. renderList()
 * builds one card per item, each with sender, receiver, selectable text and approve/reject
 * buttons. Both buttons post to /admin/message/act with the item id and a boolean, and on success
 * the card is removed from the current list.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Moderation queue for messages held back because they contain links. */
public class AdminMessagesActivity extends Activity {
    /**
     * body is the scaffold container filled by fetch; list is rebuilt on every render and read by
     * act() when removing a card.
     */
    private LinearLayout body, list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "মেসেজ অনুমোদন");
        load();
    }

    private void load() {
        // This same load() is passed as the reload callback, and renderList() is the success
        // renderer.
        Common.fetch(this, body, "/admin/messages", new Common.Reload() {
            @Override public void load() { AdminMessagesActivity.this.load(); }
        }, new Common.BodyCb() {
            @Override public void render(JSONObject d) { renderList(d); }
        });
    }

    private void renderList(JSONObject d) {
        Common.add(body, Common.infoCard(this,
            "লিংকযুক্ত মেসেজ আটকে আছে",
            "নিরাপত্তার জন্য লিংক থাকা মেসেজ প্রাপকের কাছে যাওয়ার আগে আপনার অনুমোদন লাগে। লিংকটি দেখে সিদ্ধান্ত নিন।"), 6);
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() {
            @Override public void onClick(View v) { load(); }
        }), 12);
        // A fresh list is made on each render, so act() always removes cards from the list that is
        // currently shown.
        list = Ui.col(this);
        body.addView(list, Ui.lpMatchWrap());
        JSONArray items = d.optJSONArray("items");
        // A missing or empty items array shows the empty-state view and builds no cards.
        if (items == null || items.length() == 0) {
            list.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ মেসেজ নেই 🎉"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Non-object entries come back as null from optJSONObject and are skipped.
            if (it != null) Common.add(list, msgCard(it), 14);
        }
    }

    private View msgCard(final JSONObject it) {
        final LinearLayout card = Admin.card(this);
        // Either party may be missing; the receiver line then shows an empty name.
        JSONObject from = it.optJSONObject("from"), to = it.optJSONObject("to");
        card.addView(Admin.authorLine(this, from, it.optLong("time")), Ui.lpMatchWrap());

        LinearLayout row = Ui.row(this);
        row.addView(Ui.icon(this, R.drawable.ic_arrow_forward, 16, -5210864));
        TextView receiver = Ui.text(this, "প্রাপক: " + (to != null ? to.optString("name", "") : ""), 13.5f, -10194070, Ui.sansSemi());
        LinearLayout.LayoutParams rl = Ui.lp(-2, -2); rl.leftMargin = Ui.dp(this, 7);
        row.addView(receiver, rl);
        Cards.authorTap(this, row, to);
        Admin.addTop(card, row, 10);

        LinearLayout bd = Ui.col(this);
        bd.setBackground(Ui.round(this, 0xFFF7F3EA, 14));
        bd.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        TextView body2 = Ui.text(this, it.optString("body", ""), 15, 0xFF17211C, Ui.sans());
        // Selectable so the admin can copy a link from the text to inspect it before deciding.
        body2.setLineSpacing(0, 1.4f); body2.setTextIsSelectable(true);
        bd.addView(body2, Ui.lpMatchWrap());
        Admin.addTop(card, bd, 12);

        // Approve posts at once, but reject first asks for confirmation.
        Admin.addTop(card, Admin.actionPair(this,
            "অনুমোদন করুন", "বাতিল করুন",
            new View.OnClickListener() {
                @Override public void onClick(View v) { act(it, card, true); }
            },
            new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.confirm(AdminMessagesActivity.this, "মেসেজ বাতিল করবেন?",
                        "মেসেজটি প্রাপকের কাছে যাবে না এবং প্রেরককে জানানো হবে।", "বাতিল করুন", new Runnable() {
                            @Override public void run() { act(it, card, false); }
                        });
                }
            }), 14);
        return card;
    }

    private void act(JSONObject it, View card, boolean approve) {
        // optInt gives 0 if the item has no id.
        Admin.act(this, "/admin/message/act", Common.obj("id", it.optInt("id"), "approve", approve),
            new Common.BodyCb() {
                @Override public void render(JSONObject r) {
                    // The same empty-state text as renderList() is passed for when the last card
                    // goes.
                    Admin.removeCard(list, card, "কোনো অপেক্ষমাণ মেসেজ নেই 🎉");
                }
            });
    }
}
