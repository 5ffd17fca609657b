/*
 * Shows this week's posts from "/best-of-week" as a ranked list, each with a rank chip, a story
 * card and a vote bar. Common.fetch loads the list and hands it to renderWeek. Common.fetch also
 * gets a Reload callback that runs the same request again. Tapping a vote bar posts the post id to
 * "/best-of-week/vote", shows a toast, then reloads the whole list, so vote counts and order
 * always come back from the server.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** সপ্তাহের সেরা লেখা — ভোটের জন্য সপ্তাহের লেখাগুলো।*/
public class BestWeekActivity extends Activity {
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "সপ্তাহের সেরা লেখা");
        load();
    }

    private void load() {
        // The Reload callback re-enters load(), so Common.fetch can repeat the same request
        // without knowing about this activity.
        Common.fetch(this, body, "/best-of-week", new Common.Reload() {
            public void load() { BestWeekActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) { renderWeek(d); }
        });
    }

    private void renderWeek(JSONObject d) {
        Common.add(body, Common.infoCard(this, "এই সপ্তাহের সেরা লেখা বেছে নিন",
                "পছন্দের লেখায় ভোট দিন — সপ্তাহ শেষে সবচেয়ে বেশি ভোট পাওয়া লেখাটি সেরা হবে ও লেখক বোনাস পাবেন। ভোট বদলাতে অন্য লেখায় ভোট দিন, একই লেখায় আবার চাপ দিলে ভোট উঠে যাবে।"), 6);
        JSONArray items = d.optJSONArray("items");
        // A missing or empty "items" array shows only the info card and the empty text.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "এই সপ্তাহে এখনো কোনো লেখা তালিকায় ওঠেনি।\nলেখা প্রকাশ হলেই এখানে দেখা যাবে।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject p = items.optJSONObject(i);
            // A skipped entry still uses up its index, so ranks follow array position: if entry 0
            // is not an object, the first card shown is ranked 2.
            if (p == null) continue;
            LinearLayout cell = Ui.col(this);
            LinearLayout rank = Ui.row(this);
            rank.setPadding(Ui.dp(this, 2), 0, Ui.dp(this, 2), Ui.dp(this, 7));
            // Only the entry at index 0 gets the second colour pair; every other rank uses the
            // first.
            rank.addView(Cards.chip(this, "ক্রম " + Ui.bn(i + 1),
                    i == 0 ? 0xFFF6EBCB : 0xFFDFEEE5,
                    i == 0 ? 0xFFB07D10 : 0xFF08503A));
            cell.addView(rank, Ui.lpMatchWrap());
            cell.addView(Cards.storyCard(this, p), Ui.lpMatchWrap());
            // The vote bar gets the count, plus "voted_by_me" and "is_mine" flags that default to
            // false when absent.
            cell.addView(Common.voteBar(this, p.optInt("votes"), p.optBoolean("voted_by_me", false), p.optBoolean("is_mine", false), new View.OnClickListener() {
                public void onClick(View v) {
                    Common.post(BestWeekActivity.this, "/best-of-week/vote", Common.obj("post", p.optInt("id")), new Common.BodyCb() {
                        public void render(JSONObject r) {
                            Common.toast(BestWeekActivity.this, r.optBoolean("voted", false) ? "ভোট দেওয়া হয়েছে" : "ভোট তুলে নেওয়া হয়েছে");
                            // The list is fetched again instead of patched in place, so ranks
                            // reorder to match the new counts.
                            BestWeekActivity.this.load();
                        }
                    });
                }
            }), Ui.lpMatchWrap());
            Common.add(body, cell, 16);
        }
    }
}
