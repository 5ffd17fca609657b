/*
 * Shows the admin queue of reported content and lets a moderator settle each item. load fetches
 * the report list, and renderList builds one card per item through reportCard. Each card has four
 * buttons (delete, warn, ok, dismiss). Each button goes through confirmAct, which posts the chosen
 * action and then removes only that card, without reloading the whole list. The list field is
 * shared between rendering and actions, so an action can only remove its card after renderList has
 * run.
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

/** Reports queue – one card per reported item, with moderation actions. */
public class AdminReportsActivity extends Activity {
    /**
     * list is recreated on every render and is the container confirmAct removes cards from; body
     * is the scaffold's content area that fetch fills.
     */
    private LinearLayout body, list;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "রিপোর্ট");
        load();
    }

    private void load() {
        // The Reload callback re-enters this same load, so a retry repeats the full request; the
        // BodyCb hands the parsed response to renderList.
        Common.fetch(this, body, "/admin/reports", new Common.Reload() {
            public void load() { AdminReportsActivity.this.load(); }
        }, new Common.BodyCb() { public void render(JSONObject j) { renderList(j); } });
    }

    private void renderList(JSONObject j) {
        // The refresh row sits above the list and calls load again, which fetches and rebuilds the
        // whole screen.
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() { public void onClick(View v) { load(); } }), 6);
        list = Ui.col(this);
        body.addView(list, Ui.lpMatchWrap());
        JSONArray items = j.optJSONArray("items");
        // A missing or empty items array both show the empty message instead of cards.
        if (items == null || items.length() == 0) {
            list.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ রিপোর্ট নেই 🎉")); return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the card count can be lower than
            // items.length().
            if (it != null) Common.add(list, reportCard(it), 14);
        }
    }

    private View reportCard(final JSONObject it) {
        final LinearLayout card = Admin.card(this);
        // type + count chips + title/author/report previews
        JSONArray reps = it.optJSONArray("reports");
        // rc drives the count chip; when it is 0 the chip gets an empty label, while 3 reports
        // gives Ui.bn(3) followed by the count suffix.
        int rc = reps != null ? reps.length() : 0;
        card.addView(Admin.chipRow(this, new String[][]{
                {it.optString("type_label", it.optString("type", "")), "gold", "x"},
                {rc > 0 ? Ui.bn(Integer.valueOf(rc)) + "টি রিপোর্ট" : "", "red", "x"},
        }), Ui.lpMatchWrap());
        String title = Ui.stripHtml(it.optString("title", ""));
        if (!title.isEmpty()) { TextView tt = Ui.text(this, title, 16.5f, 0xFF17211C, Ui.sansBold()); tt.setLineSpacing(0, 1.35f); Admin.addTop(card, tt, 10); }
        JSONObject author = it.optJSONObject("author");
        if (author != null) Admin.addTop(card, Admin.authorLine(this, author, 0L), 10);
        if (reps != null) {
            for (int i = 0; i < reps.length(); i++) {
                JSONObject r = reps.optJSONObject(i);
                if (r == null) continue;
                LinearLayout box = Ui.col(this);
                box.setBackground(Ui.round(this, 0xFFFDECEA, 12));
                box.setPadding(Ui.dp(this, 13), Ui.dp(this, 11), Ui.dp(this, 13), Ui.dp(this, 11));
                JSONObject rep = r.optJSONObject("reporter");
                String head = "রিপোর্ট করেছেন: " + (rep != null ? rep.optString("name", "") : "");
                // A missing or zero time adds no suffix; only a positive value gets the separator
                // and relative time.
                if (r.optLong("time") > 0) head += "  ·  " + Ui.relTime(r.optLong("time"));
                box.addView(Ui.text(this, head, 12.5f, 0xFF64736A, Ui.sansSemi()), Ui.lpMatchWrap());
                String reason = r.optString("reason", "");
                // Reason codes are shown through reasonLabel, so known codes get a readable label
                // and unknown ones appear as sent.
                if (!reason.isEmpty()) { TextView rv = Ui.text(this, reasonLabel(reason), 14.5f, 0xFFC93A26, Ui.sansBold()); LinearLayout.LayoutParams rLp = Ui.lpMatchWrap(); rLp.topMargin = Ui.dp(this, 4); box.addView(rv, rLp); }
                String details = r.optString("details", "");
                if (!details.isEmpty()) { TextView dv = Ui.text(this, details, 13.5f, 0xFF17211C, Ui.sans()); dv.setLineSpacing(0, 1.4f); LinearLayout.LayoutParams dLp = Ui.lpMatchWrap(); dLp.topMargin = Ui.dp(this, 3); box.addView(dv, dLp); }
                Admin.addTop(card, box, 10);
            }
        }
        // delete + warn
        LinearLayout row1 = Ui.row(this);
        // Only delete is styled as primary; every button captures this item and card so the action
        // can remove exactly this card.
        row1.addView(actionBtn("মুছে ফেলুন", true, new View.OnClickListener() { public void onClick(View v) { confirmAct(it, card, "delete", "মুছে ফেলবেন?", "কনটেন্টটি মুছে/লুকিয়ে ফেলা হবে এবং রিপোর্টগুলো নিষ্পত্তি হবে।", "মুছে ফেলুন"); } }), weightLp(false));
        row1.addView(actionBtn("সতর্ক করুন", false, new View.OnClickListener() { public void onClick(View v) { confirmAct(it, card, "warn", "সতর্ক করবেন?", "কনটেন্ট থাকবে, কিন্তু লেখককে সতর্কবার্তা পাঠানো হবে।", "সতর্ক করুন"); } }), weightLp(true));
        Admin.addTop(card, row1, 14);
        // ok + dismiss
        LinearLayout row2 = Ui.row(this);
        row2.addView(actionBtn("ঠিক আছে", false, new View.OnClickListener() { public void onClick(View v) { confirmAct(it, card, "ok", "ঠিক আছে বলে চিহ্নিত করবেন?", "কনটেন্টটি ঠিক আছে — লুকানো থাকলে আবার দেখানো হবে, রিপোর্ট নিষ্পত্তি হবে।", "ঠিক আছে"); } }), weightLp(false));
        row2.addView(actionBtn("খারিজ করুন", false, new View.OnClickListener() { public void onClick(View v) { confirmAct(it, card, "dismiss", "রিপোর্ট খারিজ করবেন?", "কোনো ব্যবস্থা না নিয়ে রিপোর্টগুলো খারিজ করা হবে।", "খারিজ করুন"); } }), weightLp(true));
        Admin.addTop(card, row2, 10);
        return card;
    }

    /** Equal-width button slot; the second one in a row gets a left gap. */
    private LinearLayout.LayoutParams weightLp(boolean gapLeft) {
        // A width of 0 with weight 1 makes both buttons in a row share the width equally; -2 is
        // WRAP_CONTENT for height.
        LinearLayout.LayoutParams lp = Ui.lp(0, -2); lp.weight = 1f;
        if (gapLeft) lp.leftMargin = Ui.dp(this, 10);
        return lp;
    }
    private TextView actionBtn(String label, boolean primary, View.OnClickListener ok) {
        TextView b = Ui.text(this, label, 13.5f, primary ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
        b.setGravity(Gravity.CENTER);
        // A corner radius of 999 rounds the ends into a pill whatever the button height; primary
        // buttons are filled, others are white with an outline.
        b.setBackground(primary ? Ui.round(this, 0xFFC93A26, 999) : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
        b.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        b.setOnClickListener(ok);
        return b;
    }

    private String reasonLabel(String r) {
        // Matching ignores case and surrounding spaces, so " Spam " maps to the spam label, but an
        // unmatched reason is returned untrimmed as received.
        String k = r.trim().toLowerCase();
        if (k.equals("spam")) return "স্প্যাম / বিজ্ঞাপন";
        if (k.equals("abuse")) return "অশালীন ভাষা / গালাগালি";
        if (k.equals("misinfo")) return "ভুল বা ক্ষতিকর তথ্য";
        if (k.equals("copy")) return "চুরি / কপি করা লেখা";
        if (k.equals("harassment")) return "হয়রানি / ব্যক্তিগত আক্রমণ";
        if (k.equals("other")) return "অন্যান্য";
        return r;
    }

    private void confirmAct(final JSONObject it, final View card, final String act, String title, String message, String confirmText) {
        Ui.confirm(this, title, message, confirmText, new Runnable() { public void run() {
            // The request sends the item's type, its id as oid, and the action name; the card is
            // removed only in the success callback, and removeCard gets the same empty message
            // used when the list starts empty.
            Admin.act(AdminReportsActivity.this, "/admin/report/act",
                    Common.obj("type", it.optString("type"), "oid", it.optInt("id"), "act", act),
                    new Common.BodyCb() { public void render(JSONObject b) { Admin.removeCard(list, card, "কোনো অপেক্ষমাণ রিপোর্ট নেই 🎉"); } });
        } });
    }
}
