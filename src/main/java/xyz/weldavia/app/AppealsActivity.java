/*
 * Screen that lists the posts the user may appeal and the user's earlier appeals, both taken from
 * one fetch of /appeals. load hands the response to renderAppeals, which builds an intro card, one
 * appealCard per appealable item and a status card per earlier appeal. Submitting from a card
 * posts to /appeals/submit and then calls load again, so the screen is fetched and drawn again
 * after each submission.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppealsActivity extends Activity {
    /**
     * Scaffold content container that every rendered card and header is added to.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "আপিল");
        load();
    }

    private void load() {
    // Both the initial onCreate call and the submit callback come through here, so there is a
    // single place that requests /appeals.
    Common.fetch(this, body, "/appeals", this::load, this::renderAppeals);
    }
    /** Maps a server appeal status to its display label; unknown statuses are shown as-is. */
    private String statusLabel(String s) {
        // The server uses two spellings each for waiting and refused appeals, and both map to one
        // label; for example "rejected" and "denied" show the same text, while "escalated" would
        // be shown raw.
        if ("pending".equals(s) || "open".equals(s)) return "অপেক্ষমাণ";
        if ("approved".equals(s)) return "গৃহীত";
        if ("denied".equals(s) || "rejected".equals(s)) return "নাকচ";
        return s;
    }

    private void renderAppeals(JSONObject j) {
        Common.add(body, Common.infoCard(this, "লেখা আটকে গেছে?", "প্রত্যাখ্যাত বা লুকানো লেখার জন্য এখানে আপিল করতে পারবেন। অ্যাডমিন দেখে সিদ্ধান্ত জানাবেন।"), 6);
        // A missing or empty items array shows a single all-clear message instead of cards; the
        // section header is added either way.
        JSONArray items = j.optJSONArray("items");
        body.addView(Ui.sectionHeader(this, "আপিল করা যাবে", R.drawable.ic_gavel), Ui.lpMatchWrap());
        if (items == null || items.length() == 0) {
            TextView ok = Ui.text(this, "আপিল করার মতো কোনো লেখা নেই। সব ঠিক আছে!", 13.5f, 0xFF64736A, Ui.sans());
            Common.add(body, ok, 10);
        } else {
            for (int i = 0; i < items.length(); i++) {
                // Entries that are not objects are skipped rather than failing the whole render.
                JSONObject it = items.optJSONObject(i); if (it == null) continue;
                Common.add(body, appealCard(it), 12);
            }
        }
        // The history section, header included, appears only when my_appeals has at least one
        // entry.
        JSONArray my = j.optJSONArray("my_appeals");
        if (my != null && my.length() > 0) {
            body.addView(Ui.sectionHeader(this, "আমার আপিল", R.drawable.ic_note), Ui.lpMatchWrap());
            for (int i = 0; i < my.length(); i++) {
                JSONObject a = my.optJSONObject(i); if (a == null) continue;
                LinearLayout c = Ui.card(this);
                c.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
                LinearLayout head = Ui.row(this);
                TextView tt = Ui.text(this, a.optString("title"), 15f, 0xFF17211C, Ui.sansBold());
                // Zero width with weight 1 lets the title take the space left over after the
                // status chip, pushing the chip to the row's end.
                LinearLayout.LayoutParams tp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); tp.weight = 1; head.addView(tt, tp);
                String st = a.optString("status", "");
                // Chip colours follow the grouping used by statusLabel: approved, then denied or
                // rejected, then everything else, which covers pending, open and unknown statuses.
                int chipBg = "approved".equals(st) ? 0xFFDFEEE5 : ("denied".equals(st) || "rejected".equals(st)) ? 0xFFFDECEA : 0xFFF6EBCB;
                int chipFg = "approved".equals(st) ? 0xFF08503A : ("denied".equals(st) || "rejected".equals(st)) ? 0xFFC93A26 : 0xFFB07D10;
                head.addView(Cards.chip(this, statusLabel(st), chipBg, chipFg));
                c.addView(head, Ui.lpMatchWrap());
                String msg = a.optString("msg", "");
                if (!msg.isEmpty()) { TextView m = Ui.text(this, msg, 13.5f, 0xFF64736A, Ui.sans()); LinearLayout.LayoutParams ml = Ui.lpMatchWrap(); ml.topMargin = Ui.dp(this, 5); c.addView(m, ml); }
                // optLong gives 0 when time is missing, and the time line is added only when
                // relTime returns non-empty text.
                String when = Ui.relTime(a.optLong("time"));
                if (!when.isEmpty()) { TextView w = Ui.text(this, when, 12f, 0xFF64736A, Ui.sans()); LinearLayout.LayoutParams wl = Ui.lpMatchWrap(); wl.topMargin = Ui.dp(this, 5); c.addView(w, wl); }
                Common.add(body, c, 12);
            }
        }
    }

    /** Card for one appealable item, with a reason field and a submit button. */
    private View appealCard(final JSONObject it) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        card.addView(Ui.text(this, it.optString("title"), 15.5f, 0xFF17211C, Ui.serifBold()), Ui.lpMatchWrap());
        String why = it.optString("why", "");
        // optString returns the text "null" for a JSON null, so that literal is filtered out along
        // with the empty string.
        if (!why.isEmpty() && !"null".equals(why)) { TextView w = Ui.text(this, why, 13f, 0xFFC93A26, Ui.sansSemi()); LinearLayout.LayoutParams wl = Ui.lpMatchWrap(); wl.topMargin = Ui.dp(this, 4); card.addView(w, wl); }
        // While an appeal is already open, the card ends with a notice and returns before the
        // reason field and button are added, so the same item cannot be appealed twice from here.
        if (it.optBoolean("appeal_open", false)) {
            TextView done = Ui.text(this, "এই লেখার আপিল ইতিমধ্যে চলছে — সিদ্ধান্তের অপেক্ষায়।", 13.5f, 0xFFB07D10, Ui.sansBold());
            LinearLayout.LayoutParams dl = Ui.lpMatchWrap(); dl.topMargin = Ui.dp(this, 10); card.addView(done, dl); return card;
        }
        final EditText msg = Ui.field(this, "আপিলের কারণ লিখুন…", true, false);
        LinearLayout.LayoutParams ml = Ui.lpMatchWrap(); ml.topMargin = Ui.dp(this, 12); card.addView(msg, ml);
        TextView send = Ui.primaryBtn(this, "আপিল পাঠান");
        LinearLayout.LayoutParams sl = Ui.lpMatchWrap(); sl.topMargin = Ui.dp(this, 12); card.addView(send, sl);
        send.setOnClickListener(v -> {
            String text = msg.getText().toString().trim();
            // The reason is trimmed before the length check, so "  abc  " counts as 3 characters
            // and is refused; at least 5 are needed.
            if (text.length() < 5) { Common.toast(this, "আপিলের কারণ একটু বিস্তারিত লিখুন"); return; }
            // oid comes from optInt, so a missing or non-numeric id is sent as 0.
            Common.post(this, "/appeals/submit", Common.obj("type", it.optString("type"), "oid", it.optInt("id"), "msg", text),
                j2 -> { String m = j2.optString("message",""); Common.toast(this, m.isEmpty() ? "আপিল পাঠানো হয়েছে" : m); load(); });
        });
        return card;
    }
}
