/*
 * Shows the current theme contest and lets the user enter a post or vote on entries. load fetches
 * the contest data, and renderContest builds everything from that response into body: a banner
 * with phase, prize and countdown chips, then an entry button during the entry phase, then one
 * card per entry. Voting and entering each post to the server and then call load again, so the
 * screen is rebuilt from fresh data after every action.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeContestActivity extends Activity {
    /**
     * Container returned by scaffold in onCreate; every render step appends to it, so onCreate
     * must assign it before load runs.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        body = Common.scaffold(this, "থিম প্রতিযোগিতা");
        load();
    }

    private void load() {
        // The response goes to renderContest, and load itself is also handed to fetch as a
        // callback.
        Common.fetch(this, body, "/theme-contest", this::load, this::renderContest);
    }

    /**
     * Known phase codes become display labels; any other value passes through unchanged, so an
     * empty phase gives an empty chip.
     */
    private String phaseLabel(String p) {
        if ("upcoming".equals(p)) return "শীঘ্রই শুরু হচ্ছে";
        if ("entry".equals(p)) return "লেখা জমা চলছে";
        if ("voting".equals(p)) return "ভোট চলছে";
        if ("awaiting".equals(p)) return "ফলাফলের অপেক্ষায়";
        if ("finished".equals(p)) return "শেষ হয়েছে";
        return p;
    }

    private void renderContest(JSONObject b) {
        final JSONObject ct = b.optJSONObject("contest");
        // With no contest object, only the empty message is drawn and nothing below runs.
        if (ct == null) {
            body.addView(Ui.emptyText(this, "এখন কোনো থিম প্রতিযোগিতা চলছে না।\nনতুন প্রতিযোগিতা এলে এখানেই দেখতে পাবেন।"));
            return;
        }
        // A missing phase becomes an empty string, so every phase comparison below fails: no entry
        // section and no vote bars are shown.
        final String phase = ct.optString("phase", "");
        // Banner card
        LinearLayout banner = Ui.col(this);
        banner.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        banner.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        banner.addView(Ui.text(this, ct.optString("title"), 19, Color.WHITE,
                Ui.serifBold()), Ui.lpMatchWrap());
        String theme = ct.optString("theme", "");
        if (!theme.isEmpty()) {
            TextView th = Ui.text(this, "থিম: " + theme, 14.5f, 0xFFF6EBCB, Ui.sansBold());
            LinearLayout.LayoutParams tlp = Ui.lpMatchWrap();
            tlp.topMargin = Ui.dp(this, 5);
            banner.addView(th, tlp);
        }
        LinearLayout chips = Ui.row(this);
        LinearLayout.LayoutParams clp = Ui.lpMatchWrap();
        clp.topMargin = Ui.dp(this, 12);
        banner.addView(chips, clp);
        chips.addView(Cards.chip(this, phaseLabel(phase), Ui.alpha(Color.WHITE, 45), Color.WHITE));
        // A missing prize reads as 0, so the prize chip appears only for a positive value.
        int prize = ct.optInt("prize");
        if (prize > 0) {
            TextView pr = Cards.chip(this, "বিজয়ীর পুরস্কার " + Ui.bn(prize) + " পয়েন্ট", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams plp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.leftMargin = Ui.dp(this, 6);
            chips.addView(pr, plp);
        }
        // time remaining
        long endTs = ct.optLong("voting".equals(phase) ? "vote_end_ts" : "end_ts");
        if (endTs > 0 && !"finished".equals(phase)) {
            TextView rem = Cards.chip(this, Ui.remainingText(endTs), Ui.alpha(Color.WHITE, 45), Color.WHITE);
            LinearLayout.LayoutParams rlp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.leftMargin = Ui.dp(this, 6);
            chips.addView(rem, rlp);
        }
        Common.add(body, banner, 6);

        JSONArray eligible = ct.optJSONArray("my_eligible_posts");
        // Entry section during contest
        if ("entry".equals(phase)) {
            // The join button appears only when at least one eligible post exists; otherwise an
            // info card explains why nothing can be submitted.
            if (eligible != null && eligible.length() > 0) {
                TextView join = Ui.primaryBtn(this, "আমার লেখা জমা দিন");
                Common.add(body, join, 16);
                join.setOnClickListener(vv -> pickPost(ct, eligible));
            } else {
                Common.add(body, Common.infoCard(this, "",
                    "জমা দেওয়ার মতো আপনার প্রকাশিত লেখা পাওয়া যায়নি। প্রতিযোগিতার সময়ের মধ্যে প্রকাশিত লেখাই জমা দেওয়া যায় — নতুন লেখা প্রকাশ করতে ওয়েবসাইটে যান।"), 16);
            }
        }

        body.addView(Ui.sectionHeader(this, "জমা পড়া লেখা", R.drawable.ic_article),
            Ui.lpMatchWrap());
        JSONArray entries = ct.optJSONArray("entries");
        // Returning here still leaves the banner and section header in place.
        if (entries == null || entries.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো লেখা জমা পড়েনি।"));
            return;
        }
        boolean votingPhase = "voting".equals(phase);
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject ent = entries.optJSONObject(i);
            // Array elements that are not objects are skipped without a card.
            if (ent == null) continue;
            LinearLayout wrap = Ui.col(this);
            wrap.addView(Cards.storyCard(this, ent), Ui.lpMatchWrap());
            if (votingPhase) {
                // The vote bar gets the entry's count, whether the user already voted, and whether
                // the entry is the user's own. Its callback posts the contest and post ids. The
                // response's voted flag picks the toast text, and load refreshes the counts.
                wrap.addView(Common.voteBar(this, ent.optInt("votes"),
                    ent.optBoolean("voted_by_me", false), ent.optBoolean("is_mine", false),
                    v -> Common.post(this, "/theme-contest/vote",
                        Common.obj("contest", ct.optInt("id"), "post", ent.optInt("id")),
                        bb -> {
                            Common.toast(this, bb.optBoolean("voted", false)
                                ? "ভোট দেওয়া হয়েছে" : "ভোট তুলে নেওয়া হয়েছে");
                            load();
                        })), Ui.lpMatchWrap());
            } else if (ent.optInt("votes") > 0) {
                TextView vc = Ui.text(this, Ui.bn(ent.optInt("votes")) + " ভোট",
                    13, 0xFF64736A, Ui.sansBold());
                vc.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), 0, 0);
                wrap.addView(vc, Ui.lpMatchWrap());
            }
            Common.add(body, wrap, 14);
        }
    }

    private void pickPost(JSONObject ct, JSONArray eligible) {
        // titles stays index-aligned with eligible, so the index chosen in the dialog maps back to
        // the same post. A non-object element gets an empty title.
        String[] titles = new String[eligible.length()];
        for (int i = 0; i < titles.length; i++) {
            JSONObject p = eligible.optJSONObject(i);
            titles[i] = p != null ? p.optString("title") : "";
        }
        new AlertDialog.Builder(this)
            .setTitle("কোন লেখাটি জমা দেবেন?")
            .setItems(titles, (d, w) -> {
                JSONObject p = eligible.optJSONObject(w);
                // Guards the blank rows made for non-object elements.
                if (p == null) return;
                Common.post(this, "/theme-contest/enter",
                    Common.obj("contest", ct.optInt("id"), "post", p.optInt("id")),
                    br -> {
                        String m = br.optString("message", "");
                        // A message from the server is preferred; an empty one falls back to the
                        // default success text.
                        Common.toast(this, m.isEmpty() ? "লেখাটি জমা হয়েছে। শুভকামনা!" : m);
                        // Reloading shows the new entry in the list.
                        load();
                    });
            })
            .setNegativeButton("বাতিল", null)
            .show();
    }
}
