/*
 * Fetches the "/prompt" JSON and builds a page from it: a hero block with the current prompt or a
 * placeholder, a link to all prompts, a how-to card whose button opens the editor for a prompt
 * entry, a numbered list of submissions, and cards for past prompts and their winners. onCreate
 * stores the container from Common.scaffold in body, then load passes Common.fetch a reload
 * callback that re-enters load and a render callback that hands the response to renderPrompt.
 * Every builder appends to or returns views for body, so body must be set before load runs.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** সাপ্তাহিক প্রম্পট + এন্ট্রি + আগের প্রম্পট। */
public class PromptActivity extends Activity {
    /**
     * Container that every section of the page is appended to; assigned once in onCreate and used
     * by both fetch and rendering.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Must run before load, because load passes body to Common.fetch and renderPrompt adds
        // every view to it.
        body = Common.scaffold(this, "সাপ্তাহিক লেখার প্রম্পট");
        load();
    }

    private void load() {
        // The Reload callback calls the outer load again, so a repeat reuses the same path and the
        // same two callbacks.
        Common.fetch(this, body, "/prompt", new Common.Reload() {
            @Override public void load() { PromptActivity.this.load(); }
        }, new Common.BodyCb() {
            @Override public void render(JSONObject nd) { renderPrompt(nd); }
        });
    }

    private void renderPrompt(JSONObject nd) {
        // Missing keys fall back to live false, empty text, bonus 0 and end_ts 0, and a zero bonus
        // or end time hides the matching chip below.
        boolean live = nd.optBoolean("live", false);
        String text = nd.optString("text", "");
        int bonus = nd.optInt("bonus");
        long endTs = nd.optLong("end_ts");

        // ===== Hero =====
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        // The hero goes into body before its content is built; the header, text and chips are
        // added to it afterwards.
        body.addView(hero, Ui.lpMatchWrap());

        TextView ghost = Ui.ghostBtn(this, "সব প্রম্পট দেখুন — গল্প ও বই দুটোই");
        // Added right after the hero, so the link to all prompts appears between the hero and the
        // how-to card.
        Common.add(body, ghost, 14);
        ghost.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(PromptActivity.this, PromptsActivity.class));
        }});

        LinearLayout head = Ui.row(this);
        LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 0x24), 14));
        badge.addView(Ui.icon(this, R.drawable.ic_lightbulb, 26, 0xFFF6EBCB));
        head.addView(badge, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));

        // The label depends only on live, so a live response with empty text shows "this week's"
        // wording above the placeholder message.
        TextView heroLbl = Ui.text(this, live ? "এই সপ্তাহের প্রম্পট" : "সাপ্তাহিক প্রম্পট",
                13, 0xFFF6EBCB, Ui.sansBold());
        LinearLayout.LayoutParams lblLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lblLp.weight = 1; lblLp.leftMargin = Ui.dp(this, 12);
        head.addView(heroLbl, lblLp);
        hero.addView(head, Ui.lpMatchWrap());

        // The prompt text is shown only when live is true and the text is non-empty; any other
        // combination falls to the placeholder branch.
        if (live && !text.isEmpty()) {
            TextView pt = Ui.text(this, text, 20, Color.WHITE, Ui.serifBold());
            pt.setLineSpacing(0, 1.4f);
            LinearLayout.LayoutParams pLp = Ui.lpMatchWrap();
            pLp.topMargin = Ui.dp(this, 14);
            hero.addView(pt, pLp);

            LinearLayout chips = Ui.row(this);
            LinearLayout.LayoutParams cLp = Ui.lpMatchWrap();
            cLp.topMargin = Ui.dp(this, 14);
            hero.addView(chips, cLp);
            // Ui.bn formats the bonus for the label, so a bonus of 50 produces a chip reading
            // bonus, 50, points.
            if (bonus > 0) chips.addView(heroChip("বোনাস " + Ui.bn(Integer.valueOf(bonus)) + " পয়েন্ট"));
            if (endTs > 0) {
                // An 8dp spacer goes before the end-time chip whenever it is shown, even when no
                // bonus chip precedes it.
                chips.addView(new View(this), Ui.lp(Ui.dp(this, 8), 1));
                chips.addView(heroChip("শেষ: " + Common.dateTs(endTs) + " · " + Ui.remainingText(endTs)));
            }
        } else {
            TextView none = Ui.text(this,
                    "এখন কোনো প্রম্পট চলছে না। নতুন প্রম্পট এলে এখানেই দেখতে পাবেন।",
                    15.5f, Color.WHITE, Ui.sansSemi());
            none.setLineSpacing(0, 1.45f);
            LinearLayout.LayoutParams nLp = Ui.lpMatchWrap();
            nLp.topMargin = Ui.dp(this, 14);
            hero.addView(none, nLp);
        }

        // ===== প্রম্পটে কীভাবে অংশ নেবেন? =====
        LinearLayout how = Common.infoCard(this, "কীভাবে অংশ নেবেন?",
                "প্রম্পটের বিষয়ে গল্প লিখে “সাপ্তাহিক প্রম্পটের জন্য” চালু করে জমা দিন। প্রকাশিত লেখাগুলো এখানে তালিকায় আসবে, সেরা লেখা পাবে বোনাস পয়েন্ট।");
        LinearLayout.LayoutParams howLp = Ui.lpMatchWrap();
        howLp.topMargin = Ui.dp(this, 16);
        body.addView(how, howLp);
        TextView eb = Ui.primaryBtn(this, "অ্যাপেই গল্প লিখুন");
        LinearLayout.LayoutParams ebLp = Ui.lpMatchWrap();
        ebLp.topMargin = Ui.dp(this, 12);
        how.addView(eb, ebLp);
        eb.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(PromptActivity.this, PostEditorActivity.class);
            // The for_prompt extra set to true tells PostEditorActivity that this launch is for a
            // prompt entry.
            i.putExtra("for_prompt", true);
            startActivity(i);
        }});

        // ===== জমা পড়া লেখা =====
        JSONArray subs = nd.optJSONArray("submissions");
        body.addView(Ui.sectionHeader(this, "জমা পড়া লেখা", R.drawable.ic_article), Ui.lpMatchWrap());
        // A missing submissions key and an empty array both show the same empty-state message.
        if (subs == null || subs.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো লেখা জমা পড়েনি। প্রথমটি আপনিই লিখুন!"));
        } else {
            for (int i = 0; i < subs.length(); i++) {
                JSONObject s = subs.optJSONObject(i);
                // Non-object entries are skipped, but the rank comes from i + 1, so ranks follow
                // array positions; a skipped entry leaves a gap in the numbering.
                if (s == null) continue;
                View card = rankedRow(i + 1, Cards.storyCard(this, s));
                LinearLayout.LayoutParams cLp = Ui.lpMatchWrap();
                cLp.topMargin = Ui.dp(this, 12);
                body.addView(card, cLp);
            }
        }

        // ===== আগের প্রম্পট =====
        JSONArray history = nd.optJSONArray("history");
        // The history header is shown only when at least one entry exists; otherwise the section
        // is omitted entirely.
        if (history != null && history.length() > 0) {
            body.addView(Ui.sectionHeader(this, "আগের প্রম্পট ও বিজয়ী", R.drawable.ic_emoji_events), Ui.lpMatchWrap());
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.optJSONObject(i);
                if (h == null) continue;
                View hc = historyCard(h);
                LinearLayout.LayoutParams hLp = Ui.lpMatchWrap();
                hLp.topMargin = Ui.dp(this, 12);
                body.addView(hc, hLp);
            }
        }
    }

    private View heroChip(String t) {
        TextView c = Ui.text(this, t, 12.5f, Color.WHITE, Ui.sansBold());
        // A radius of 999 is larger than the chip's height, so its ends become fully rounded
        // pills.
        c.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 0x24), 999));
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        return c;
    }

    /**
     * Puts a round 36dp rank badge beside the card; ranks 1 to 3 get a gold fill with white
     * digits, later ranks a pale green fill with dark green digits.
     */
    private View rankedRow(int rank, View card) {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.TOP);
        LinearLayout b = Ui.col(this);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(this, rank <= 3 ? 0xFFB07D10 : 0xFFDFEEE5, 999));
        TextView n = Ui.text(this, Ui.bn(rank), 15, rank <= 3 ? Color.WHITE : 0xFF08503A, Ui.sansBold());
        n.setGravity(Gravity.CENTER);
        b.addView(n);
        LinearLayout.LayoutParams bLp = Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36));
        // The 14dp top offset sets the badge lower than the card's top edge, since the row uses
        // Gravity.TOP.
        bLp.topMargin = Ui.dp(this, 14);
        r.addView(b, bLp);
        LinearLayout.LayoutParams cLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 with zero width lets the card take all the width the badge leaves over.
        cLp.weight = 1; cLp.leftMargin = Ui.dp(this, 10);
        r.addView(card, cLp);
        return r;
    }

    /** আগের প্রম্পটের কার্ড — বিষয়, তারিখ, বিজয়ীর নাম ও গল্পের শীর্ষক (থাকলে ট্যাপ করে পড়া যাবে)। */
    private View historyCard(final JSONObject h) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        String d = Common.dateTs(h.optLong("time"));
        // A missing time reaches Common.dateTs as 0, and the date chip is added only when the
        // formatted string is non-empty.
        if (!d.isEmpty()) c.addView(Cards.chip(this, d, 0xFFDFEEE5, 0xFF08503A));

        TextView txt = Ui.text(this, h.optString("text", ""), 15.5f, 0xFF17211C, Ui.serifBold());
        txt.setLineSpacing(0, 1.4f);
        LinearLayout.LayoutParams tLp = Ui.lpMatchWrap();
        tLp.topMargin = Ui.dp(this, 8);
        c.addView(txt, tLp);

        final JSONObject winner = h.optJSONObject("winner");
        final String story = h.optString("winner_post_title", "");
        // The winner strip appears if either the winner object or the post title exists, so either
        // one can show without the other.
        if (winner != null || !story.isEmpty()) {
            LinearLayout wr = Ui.row(this);
            wr.setBackground(Ui.round(this, 0xFFF6EBCB, 12));
            wr.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            LinearLayout.LayoutParams wLp = Ui.lpMatchWrap();
            wLp.topMargin = Ui.dp(this, 10);
            c.addView(wr, wLp);
            wr.addView(Ui.icon(this, R.drawable.ic_emoji_events, 20, 0xFFB07D10));

            LinearLayout col = Ui.col(this);
            LinearLayout.LayoutParams cLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            cLp.weight = 1; cLp.leftMargin = Ui.dp(this, 10);
            wr.addView(col, cLp);
            // বিজয়ীর নাম
            String who = (winner != null && !winner.optString("name", "").isEmpty())
                    ? "বিজয়ী: " + winner.optString("name") : "বিজয়ী";
            col.addView(Ui.text(this, who, 13.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
            if (!story.isEmpty())
                col.addView(Ui.text(this, story, 13, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());

            final int postId = h.optInt("winner_post_id");
            // Only a positive winner_post_id makes the strip tappable and adds the chevron; a
            // missing id reads as 0 and leaves it inert.
            if (postId > 0) {
                wr.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, 0xFF64736A));
                wr.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                    // The title is read from h again inside the listener, giving the same value as
                    // story.
                    Cards.openStoryById(PromptActivity.this, postId, h.optString("winner_post_title", ""));
                }});
            }
        }
        return c;
    }
}
