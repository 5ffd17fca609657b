/*
 * Builds an admin screen that fetches "/admin/referrals" and renders the "items" array as referral
 * cards with release and invalidate actions, followed by the "suspended" array as user cards with
 * an unsuspend button. Referral actions post the record id and an action word to
 * "/admin/referral/act" and, on success, remove just that card from its list. Unsuspending posts
 * the user id to "/admin/user/unsuspend" and then reloads the whole screen instead of removing one
 * card. Every action runs only after the admin accepts a confirmation dialog.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pending referral queue plus the suspended-accounts list.
 */
public class AdminReferralsActivity extends Activity {
    /**
     * Root container from Common.scaffold; must be set before load so renderAll has somewhere to
     * add sections.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "রেফার অডিট");
        load();
    }

    private void load() {
        // load is passed as its own reload callback so the fetch helper can repeat this request.
        Common.fetch(this, body, "/admin/referrals", new Common.Reload() { @Override public void load() { AdminReferralsActivity.this.load(); } }, new Common.BodyCb() { @Override public void render(JSONObject d) { renderAll(d); } });
    }

    private void renderAll(JSONObject d) {
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() { @Override public void onClick(View v) { AdminReferralsActivity.this.load(); } }), 6);

        body.addView(Ui.sectionHeader(this, "অপেক্ষমাণ রেফার", R.drawable.ic_group_add), Ui.lpMatchWrap());
        final LinearLayout list = Ui.col(this); body.addView(list, Ui.lpMatchWrap());
        // A missing or non-array "items" key and an empty array both produce the same empty view.
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() == 0) list.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ রেফার নেই 🎉"));
        else for (int i = 0; i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            if (it != null) Common.add(list, refCard(it, list), 14);
        }

        // Suspended accounts
        JSONArray suspended = d.optJSONArray("suspended");
        // Suspended cards go straight into body after this header, not into their own sub-list, so
        // they cannot be removed one by one; unsuspend reloads the screen instead.
        body.addView(Ui.sectionHeader(this, "সাসপেন্ড করা সদস্য", R.drawable.ic_block), Ui.lpMatchWrap());
        if (suspended == null || suspended.length() == 0) {
            TextView none = Ui.text(this, "কেউ সাসপেন্ড নেই। সব ঠিক আছে!", 13.5f, -10194070, Ui.sans());
            Common.add(body, none, 10);
        } else {
            for (int i = 0; i < suspended.length(); i++) {
                final JSONObject u = suspended.optJSONObject(i);
                // Non-object entries are skipped rather than aborting the loop.
                if (u == null) continue;
                Common.add(body, suspendedCard(u), 12);
            }
        }
    }

    private View refCard(final JSONObject it, final LinearLayout list) {
        final LinearLayout c = Admin.card(this);
        // Only a status of exactly "flagged" gets the red warning chip; any other value, including
        // a missing one, shows the gold pending chip.
        boolean flagged = "flagged".equals(it.optString("status"));
        // points and xp default to 0 through optInt; for example, points 50 and xp 10 render as
        // one green chip joining both numbers formatted by Ui.bn.
        c.addView(Admin.chipRow(this, new String[][] { { flagged ? "⚠ সন্দেহজনক (ফ্ল্যাগ করা)" : "অপেক্ষমাণ", flagged ? "red" : "gold", "x" }, { "বোনাস " + Ui.bn(Integer.valueOf(it.optInt("points"))) + " পয়েন্ট · " + Ui.bn(Integer.valueOf(it.optInt("xp"))) + " XP", "green", "x" } }), Ui.lpMatchWrap());

        Admin.addTop(c, Ui.text(this, "রেফার করেছেন", 12, -10194070, Ui.sansSemi()), 12);
        // The referrer line passes time 0, while the referee line below carries the record's
        // "time", so the timestamp sits with the person who joined.
        Admin.addTop(c, Admin.authorLine(this, it.optJSONObject("referrer"), 0), 6);

        // Icon plus label, offset by a left margin, drawn between the referrer and referee lines.
        LinearLayout arrow = Ui.row(this);
        arrow.addView(Ui.icon(this, R.drawable.ic_arrow_forward, 16, -5210864));
        TextView aTxt = Ui.text(this, "যোগ দিয়েছেন", 12, -10194070, Ui.sansSemi());
        LinearLayout.LayoutParams alp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.leftMargin = Ui.dp(this, 7); arrow.addView(aTxt, alp);
        Admin.addTop(c, arrow, 10);

        Admin.addTop(c, Admin.authorLine(this, it.optJSONObject("referee"), it.optLong("time")), 6);

        String ip = it.optString("ip", "");
        // The IP line is added only when the field is present and non-empty.
        if (!ip.isEmpty()) Admin.addTop(c, Ui.text(this, "IP: " + ip, 12.5f, -10194070, Ui.sans()), 10);

        Admin.addTop(c, Admin.actionPair(this, "বোনাস রিলিজ করুন", "বাতিল করুন",
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // The dialog repeats the same points and xp values shown in the chip before
                    // releasing.
                    Ui.confirm(AdminReferralsActivity.this, "বোনাস রিলিজ করবেন?", "রেফারার " + Ui.bn(it.optInt("points")) + " পয়েন্ট ও " + Ui.bn(it.optInt("xp")) + " XP পেয়ে যাবেন।", "রিলিজ করুন", new Runnable() { @Override public void run() { act(it, c, list, "release"); } });
                } },
                new View.OnClickListener() { @Override public void onClick(View v) {
                    Ui.confirm(AdminReferralsActivity.this, "রেফার বাতিল করবেন?", "এই রেফারটি বাতিল হয়ে যাবে; বোনাস দেওয়া থাকলে পয়েন্ট/XP কেটে নেওয়া হবে।", "বাতিল করুন", new Runnable() { @Override public void run() { act(it, c, list, "invalidate"); } });
                } }), 14);
        return c;
    }

    private void act(final JSONObject it, final View card, final LinearLayout list, String act) {
        // The id goes under "record_id", unlike the Q&A screen's "id"; a missing id becomes 0. The
        // card is removed only on success.
        Admin.act(this, "/admin/referral/act", Common.obj("record_id", it.optInt("id"), "act", act), new Common.BodyCb() {
            @Override public void render(JSONObject d) { Admin.removeCard(list, card, "কোনো অপেক্ষমাণ রেফার নেই 🎉"); }
        });
    }

    /* ---------- suspended card ---------- */

    private View suspendedCard(final JSONObject su) {
        final LinearLayout c = Admin.card(this);
        // The suspended-user object itself is handed to authorLine as the author, with time 0.
        c.addView(Admin.authorLine(this, su, 0), Ui.lpMatchWrap());
        String reason = su.optString("reason", "");
        // The reason line appears only when non-empty.
        if (!reason.isEmpty()) Admin.addTop(c, Ui.text(this, "কারণ: " + reason, 13.5f, -3589594, Ui.sans()), 8);

        TextView btn = Common.smallBtn(this, "সাসপেন্ড তুলুন", true);
        Admin.addTop(c, btn, 12);
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // A missing "name" falls back to an empty string in the confirmation message.
            Ui.confirm(AdminReferralsActivity.this, "সাসপেন্ড তুলবেন?", su.optString("name", "") + " আবার লগইন করতে পারবেন।", "সাসপেন্ড তুলুন", new Runnable() { @Override public void run() {
                Admin.act(AdminReferralsActivity.this, "/admin/user/unsuspend", Common.obj("user_id", su.optInt("id")), new Common.BodyCb() {
                    // Success reloads everything rather than calling removeCard, since these cards
                    // are not kept in a separate list.
                    @Override public void render(JSONObject d) { load(); }   // refresh list
                });
            } });
        } });
        return c;
    }
}
