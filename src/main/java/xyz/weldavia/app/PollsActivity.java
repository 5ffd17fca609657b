/*
 * Shows a scrollable list of polls fetched from "/polls" and lets the user vote on each one.
 * fillPoll draws every poll card in one of two states chosen by the poll's "my_vote" field:
 * tappable options when it is negative or missing, or per-option percentages with progress bars
 * once a vote exists. Tapping an option posts the choice and redraws only that card in place.
 * onResume reloads the whole list, so returning from the create screen shows fresh data.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Poll list: options can be voted on until the user has voted, then results are shown. */
public class PollsActivity extends Activity {

    /**
     * Column inside the ScrollView that holds the spinner, error box, empty text or poll cards.
     * load, render and the error callback each clear it before refilling.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle ss) {
        super.onCreate(ss);
        Ui.initFonts(this);
        // Restores the saved session before load() below sends the first request.
        Session.restore(this);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(-527382);
        Ui.applyInsets(root, true, false);

        // top: "পোল" title bar + "+ পোল তৈরি" pill opening the create screen
        LinearLayout top = Ui.topBar(this, "পোল");
        TextView create = Ui.text(this, "+ পোল তৈরি", 13.5f, 0xFFFFFFFF, Ui.sansBold());
        create.setBackground(Ui.round(this, -16028081, 999));
        create.setPadding(Ui.dp(this, 12), Ui.dp(this, 7),
                Ui.dp(this, 12), Ui.dp(this, 7));
        create.setOnClickListener(v -> startActivity(new Intent(this, CreatePollActivity.class)));
        top.addView(create);
        root.addView(top, Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        LinearLayout.LayoutParams svp = Ui.lp(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        svp.weight = 1;
        root.addView(sv, svp);
        setContentView(root);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    /**
     * Swaps the list for a spinner, then fetches "/polls". Success hands the JSON to render.
     * Failure shows an error box whose retry action calls load again.
     */
    private void load() {
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/polls", new Api.Cb() {
            @Override
            public void ok(JSONObject d) {
                render(d);
            }

            @Override
            public void err(String m, int s) {
                body.removeAllViews();
                body.addView(Ui.errorBox(PollsActivity.this, m,
                        v -> load()));
            }
        });
    }

    private void render(JSONObject d) {
        body.removeAllViews();
        JSONArray items = d.optJSONArray("items");
        // A missing "items" array and an empty one both end at the empty-state text.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this,
                    "এখনো কোনো পোল নেই। প্রথম পোলটি আপনিই তৈরি করুন!"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject poll = items.optJSONObject(i);
            // Non-object entries are skipped, but i still advances. If entry 0 is skipped, the
            // first card drawn gets the 14dp gap instead of 4dp.
            if (poll == null) continue;
            View card = pollCard(poll);
            LinearLayout.LayoutParams p = Ui.lpMatchWrap();
            p.topMargin = Ui.dp(this, i == 0 ? 4 : 14);
            body.addView(card, p);
        }
    }

    /**
     * Only creates and pads the card. Its content lives in fillPoll so that vote can redraw this
     * same card without rebuilding the list.
     */
    private View pollCard(final JSONObject poll) {
        final LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));
        fillPoll(card, poll);
        return card;
    }

    private void fillPoll(final LinearLayout card, final JSONObject poll) {
        // Clearing first lets vote call this again on a card that is already filled.
        card.removeAllViews();

        // meta: icon + "name · date"
        LinearLayout meta = Ui.row(this);
        meta.addView(Ui.icon(this, R.drawable.ic_poll, 20, -5210864));
        // When the author name is empty, the separator is dropped and only the date is shown.
        String name = Cards.authorName(poll);
        TextView metaText = Ui.text(this,
                (name.isEmpty() ? "" : name + "  ·  ") + Ui.bnDate(poll.optString("date", "")),
                12f, -10194070, Ui.sans());
        LinearLayout.LayoutParams mt = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mt.leftMargin = Ui.dp(this, 7);
        meta.addView(metaText, mt);
        card.addView(meta, Ui.lpMatchWrap());

        // question
        TextView q = Ui.text(this, poll.optString("question"), 16.5f, -15261412,
                Ui.sansBold());
        LinearLayout.LayoutParams qp = Ui.lpMatchWrap();
        qp.topMargin = Ui.dp(this, 8);
        card.addView(q, qp);

        JSONArray options = poll.optJSONArray("options");
        JSONArray counts = poll.optJSONArray("counts");
        // total defaults to 0 and my_vote to -1 when absent, so a poll with no vote data is drawn
        // as not yet voted.
        int total = poll.optInt("total");
        int myVote = poll.optInt("my_vote", -1);
        // With no options the loop draws nothing, and the card shows only meta, question and the
        // tail line.
        if (options == null) options = new JSONArray();

        for (int i = 0; i < options.length(); i++) {
            String opt = options.optString(i);
            // Missing counts give 0 for every option. optInt also returns 0 for an index past the
            // end of a shorter counts array.
            int cnt = counts != null ? counts.optInt(i) : 0;
            // Any negative my_vote counts as not voted and yields clickable rows.
            if (myVote < 0) {
                // clickable option to vote — re-render in place with results after voting
                LinearLayout optRow = Ui.row(this);
                optRow.setBackground(Ui.roundStroke(this, -527382, 12,
                        -1910074, 1));
                optRow.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                        Ui.dp(this, 14), Ui.dp(this, 12));
                TextView ot = Ui.text(this, opt, 15f, -15261412, Ui.sansSemi());
                LinearLayout.LayoutParams otp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                otp.weight = 1;
                optRow.addView(ot, otp);
                optRow.addView(Ui.icon(this, R.drawable.ic_chevron_right, 18,
                        -10194070));
                LinearLayout.LayoutParams orp = Ui.lpMatchWrap();
                orp.topMargin = Ui.dp(this, 9);
                card.addView(optRow, orp);
                // Copies the loop index into a final local so the click lambda can capture it.
                final int choice = i;
                optRow.setOnClickListener(v -> vote(card, poll, choice));
            } else {
                boolean mine = i == myVote;
                // Each option is rounded on its own. For example, 1 of 3 votes gives round(33.33)
                // = 33 and 2 of 3 gives 67. With total 0 every option shows 0%, which also avoids
                // dividing by zero.
                int pct = total > 0 ? Math.round(cnt * 100f / total) : 0;
                LinearLayout box = Ui.col(this);
                box.setBackground(Ui.roundStroke(this,
                        mine ? -2101531 : -527382, 12,
                        mine ? -16028081 : -1910074, 1));
                box.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                        Ui.dp(this, 14), Ui.dp(this, 10));
                LinearLayout topRow = Ui.row(this);
                if (mine) topRow.addView(Ui.icon(this, R.drawable.ic_check, 17,
                        -16028081));
                TextView ot = Ui.text(this, opt, 15f, -15261412,
                        mine ? Ui.sansBold() : Ui.sansSemi());
                LinearLayout.LayoutParams otp = Ui.lp(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                otp.weight = 1;
                otp.leftMargin = mine ? Ui.dp(this, 6) : 0;
                topRow.addView(ot, otp);
                topRow.addView(Ui.text(this,
                        Ui.bn(pct) + "%", 14f,
                        mine ? -16232390 : -10194070, Ui.sansBold()));
                box.addView(topRow, Ui.lpMatchWrap());
                // The bar fraction is the rounded percentage scaled to 0..1, so it matches the
                // number shown beside the option.
                LinearLayout bar = Ui.progressBar(this, pct / 100f, 7);
                LinearLayout.LayoutParams bp = Ui.lpMatchWrap();
                bp.topMargin = Ui.dp(this, 7);
                box.addView(bar, bp);
                LinearLayout.LayoutParams bxp = Ui.lpMatchWrap();
                bxp.topMargin = Ui.dp(this, 9);
                card.addView(box, bxp);
            }
        }

        // The suffix after the total is picked by the same myVote < 0 test that chose the option
        // layout.
        TextView tailTxt = Ui.text(this,
                "মোট ভোট: " + Ui.bn(total) + (myVote < 0
                        ? "  \u00b7  \u09ad\u09cb\u099f \u09a6\u09bf\u09b2\u09c7 +\u09e7 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f"
                        : "  \u00b7  \u0986\u09aa\u09a8\u09be\u09b0 \u09ad\u09cb\u099f \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7"),
                12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams ttp = Ui.lpMatchWrap();
        ttp.topMargin = Ui.dp(this, 11);
        card.addView(tailTxt, ttp);
    }

    /**
     * Posts {"choice": i}, where i is the option's position in the options array, to
     * "/poll/{id}/vote". A poll without an id posts to id 0.
     */
    private void vote(final LinearLayout card, final JSONObject poll, final int choice) {
        JSONObject body = new JSONObject();
        try {
            body.put("choice", choice);
        } catch (Exception ignored) {}
        // The callback closes over card and poll, so only the card that was tapped is updated.
        Api.post("/poll/" + poll.optInt("id") + "/vote", body, new Api.Cb() {
            @Override
            public void ok(JSONObject d) {
                // A response carrying "options" is taken as the full updated poll and drawn as is.
                // Otherwise the local poll object is kept and its my_vote set to the choice, so
                // the card switches to the results view with counts and total as they were in the
                // list response.
                JSONObject updated = d.has("options") ? d : poll;
                if (updated == poll) {
                    try {
                        poll.put("my_vote", choice);
                    } catch (Exception ignored) {}
                }
                // Redraws only this card. The other cards and the scroll position are untouched.
                fillPoll(card, updated);
                Toast.makeText(PollsActivity.this,
                        "\u09ad\u09cb\u099f \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void err(String m, int s) {
                // On failure the card is left as it was, so its options stay tappable for another
                // try.
                Toast.makeText(PollsActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
