/*
 * Shows the running contests and the user's own ranking in each. onCreate stores the body from
 * Common.scaffold, then load hands Common.fetch the "/contests" path, itself as the reload and
 * render as the callback. render appends an info card, then one card per contest with its title,
 * description, prize and time-left chips and a line with the user's rank among the players, or a
 * note that the user has not taken part yet.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** প্রতিযোগিতা — চলমান প্রতিযোগিতা ও নিজের র‌্যাঙ্কিং। */
public class ContestsActivity extends Activity {
    private LinearLayout body;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        body = Common.scaffold(this, "প্রতিযোগিতা");
        load();
    }

    private void load() {
        Common.fetch(this, body, "/contests", this::load, this::render);
    }

    private void render(JSONObject d) {
        Common.add(body, Common.infoCard(this, "চলমান প্রতিযোগিতা ও নিজের র‌্যাঙ্কিং",
                "প্রতিটি প্রতিযোগিতায় আপনি কত নম্বরে আছেন দেখুন। সময় শেষে বিজয়ীরা পুরস্কারের পয়েন্ট পান।"), 6);
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "এখন কোনো প্রতিযোগিতা চলছে না।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            if (c != null) Common.add(body, contestCard(c), 14);
        }
    }

    private LinearLayout contestCard(JSONObject c) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout head = Ui.row(this);
        head.addView(Ui.icon(this, R.drawable.ic_emoji_events, 24, 0xFFB07D10));
        LinearLayout.LayoutParams tlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.weight = 1; tlp.leftMargin = Ui.dp(this, 10);
        head.addView(Ui.text(this, c.optString("title"), 16.5f, 0xFF17211C, Ui.sansBold()), tlp);
        card.addView(head, Ui.lpMatchWrap());
        String desc = c.optString("desc", "");
        if (!desc.isEmpty()) Common.add(card, Ui.text(this, desc, 13.5f, 0xFF64736A, Ui.sans()), 6);

        // Prize and time-left chips appear only for positive values.
        LinearLayout chips = Ui.row(this);
        if (c.optInt("prize") > 0) chips.addView(Cards.chip(this, "পুরস্কার " + Ui.bn(c.optInt("prize")) + " পয়েন্ট", 0xFFF6EBCB, 0xFFB07D10));
        if (c.optLong("end_ts") > 0) {
            LinearLayout.LayoutParams rlp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (chips.getChildCount() > 0) rlp.leftMargin = Ui.dp(this, 6);
            chips.addView(Cards.chip(this, Ui.remainingText(c.optLong("end_ts")), 0xFFDFEEE5, 0xFF08503A), rlp);
        }
        if (chips.getChildCount() > 0) Common.add(card, chips, 10);

        // my_rank 0 means the user has no place in this contest yet.
        int rank = c.optInt("my_rank"), players = c.optInt("players");
        TextView mine = Ui.text(this, rank > 0
                ? "আপনার র‌্যাঙ্ক: " + Ui.bn(rank) + " (" + Ui.bn(players) + "টির মধ্যে)"
                : "আপনি এখনো অংশ নেননি  ·  মোট " + Ui.bn(players) + "টি", 14, rank > 0 ? 0xFF08503A : 0xFF64736A, Ui.sansBold());
        mine.setBackground(Ui.round(this, rank > 0 ? 0xFFDFEEE5 : 0xFFF7F3EA, 12));
        mine.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        Common.add(card, mine, 12);
        return card;
    }
}
