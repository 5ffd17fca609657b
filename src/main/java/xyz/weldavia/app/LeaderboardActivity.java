/*
 * Shows a public ranking board for one period at a time, chosen from a row of chips. Tapping a
 * chip stores its key in `period`, redraws the chips and calls `load`, which swaps the body for a
 * spinner and requests `/leaderboard` for that period. On success `render` fills the body with an
 * optional own-rank banner, a podium for the first three entries when there are at least three,
 * and one tappable row for each remaining entry. On error it shows an error box whose retry calls
 * `load` again. `onCreate` must create `chipRow` and `body` before `renderChips` and `load` touch
 * them.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public ranking board: period chips, a podium for the top three and ranked rows. */
public class LeaderboardActivity extends Activity {

    /**
     * Each pair holds the value sent as the period query parameter and the chip label; array order
     * is the left-to-right chip order.
     */
    private static final String[][] PERIODS = {
            {"daily", "আজ"}, {"weekly", "সাপ্তাহিক"}, {"monthly", "মাসিক"}, {"all_time", "সর্বকাল"}};

    /**
     * Selected period key, starting at weekly, so that chip is highlighted first and the first
     * request asks for it; a chip is highlighted only when its key equals this value.
     */
    private String period = "weekly";
    /**
     * Containers that are cleared and refilled in place: `chipRow` by `renderChips`, `body` by
     * `load` and `render`.
     */
    private LinearLayout chipRow, body;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        // Session state is restored before `load` sends the first request.
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "লিডারবোর্ড"), Ui.lpMatchWrap());

        HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        chipRow = Ui.row(this);
        chipRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        chips.addView(chipRow);
        root.addView(chips, Ui.lpMatchWrap());
        // Called only after `chipRow` exists, because `renderChips` clears and fills it.
        renderChips();

        // Fill-viewport lets the body stretch to the visible height when its content is short,
        // such as the empty text or spinner.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        // A zero height with weight 1 makes the scroll view take all the height left below the top
        // bar and the chip strip.
        LinearLayout.LayoutParams svlp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        svlp.weight = 1f;
        root.addView(sv, svlp);

        setContentView(root);
        // Comes last because `load` writes into `body`.
        load();
    }

    /**
     * Rebuilds every chip rather than restyling one: the selected chip is filled with white text,
     * and the others are outlined.
     */
    private void renderChips() {
        chipRow.removeAllViews();
        for (int i = 0; i < PERIODS.length; i++) {
            final String key = PERIODS[i][0];
            boolean sel = key.equals(period);
            TextView t = Ui.text(this, PERIODS[i][1], 14f, sel ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
            t.setBackground(sel ? Ui.round(this, 0xFF0B6E4F, 999) : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
            t.setPadding(Ui.dp(this, 18), Ui.dp(this, 9), Ui.dp(this, 18), Ui.dp(this, 9));
            LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes only between chips, so the first one sits against the row padding.
            if (i > 0) lp.leftMargin = Ui.dp(this, 10);
            chipRow.addView(t, lp);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Tapping the chip already selected does nothing, so no repeat request is sent;
                // otherwise `period` is updated first so that `renderChips` highlights the new
                // chip and `load` requests it.
                if (!key.equals(period)) { period = key; renderChips(); load(); }
            }});
        }
    }

    private void load() {
        // Whatever was shown before is replaced by the spinner until a callback redraws the body.
        body.removeAllViews(); body.addView(Ui.spinner(this));
        final String requested = period;
        Api.get("/leaderboard?period=" + requested, new Api.Cb() {
            public void ok(JSONObject d) { if (requested.equals(period)) render(d); }
            public void err(String m, int c) {
                if (!requested.equals(period)) return;
                body.removeAllViews();
                // Retry reuses the current `period`.
                body.addView(Ui.errorBox(LeaderboardActivity.this, m, new View.OnClickListener() {
                    public void onClick(View v) { load(); }}));
            }
        });
    }

    /**
     * Treats the first three entries of `items` as places one, two and three, while list rows show
     * each entry's own `rank` field.
     */
    private void render(JSONObject d) {
        body.removeAllViews();
        JSONArray items = d.optJSONArray("items");
        // A missing or empty array shows only the empty message and returns, so the own-rank
        // banner is skipped even when `my_rank` is present.
        if (items == null || items.length() == 0) { body.addView(Ui.emptyText(this, "এই সময়ের জন্য এখনো কোনো স্কোর জমা হয়নি।")); return; }

        // "My rank" banner
        int myRank = d.optInt("my_rank");
        // `optInt` gives 0 when `my_rank` is absent, so the banner appears only for a positive
        // rank.
        if (myRank > 0) {
            LinearLayout mine = Ui.row(this);
            mine.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 16)));
            mine.setElevation(Ui.dp(this, 2));
            mine.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
            mine.addView(Ui.icon(this, R.drawable.ic_emoji_events, 26, 0xFFF6EBCB));
            TextView t = Ui.text(this, "আপনার অবস্থান: " + Ui.bn(myRank) + " নম্বর  ·  স্কোর " + Ui.bn(d.optInt("my_score")),
                    15f, 0xFFFFFFFF, Ui.sansBold());
            // Zero width with weight 1 gives the text all the width left beside the icon.
            LinearLayout.LayoutParams tlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); tlp.weight = 1; tlp.leftMargin = Ui.dp(this, 10);
            mine.addView(t, tlp);
            LinearLayout.LayoutParams mlp = Ui.lpMatchWrap(); mlp.topMargin = Ui.dp(this, 4);
            body.addView(mine, mlp);
        }

        // Podium (top 3)
        int start = 0;
        // With fewer than three entries there is no podium and `start` stays 0. For example, 2
        // items give two rows, and 10 items give a podium plus rows for indexes 3 to 9.
        if (items.length() >= 3) {
            View pod = podium(items.optJSONObject(0), items.optJSONObject(1), items.optJSONObject(2));
            LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(this, 16);
            body.addView(pod, plp);
            start = 3;
        }

        for (int i = start; i < items.length(); i++) {
            // Entries that are not JSON objects are skipped, leaving no gap.
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            View row = rankRow(it);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this, 10);
            body.addView(row, lp);
        }
    }

    // ---- podium (1st tallest, centre) -------------------------------------------------------
    private View podium(JSONObject one, JSONObject two, JSONObject three) {
        // Bottom gravity lines the columns up at their base, so the differing plinth heights form
        // steps.
        LinearLayout h = Ui.row(this);
        h.setGravity(Gravity.BOTTOM);
        // Adding second, first, third in that order puts first place in the centre; the plinth
        // heights 92, 64 and 48 dp make it tallest.
        h.addView(podiumCol(two, 2, 64), weightLp(0));
        h.addView(podiumCol(one, 1, 92), weightLp(Ui.dp(this, 10)));
        h.addView(podiumCol(three, 3, 48), weightLp(Ui.dp(this, 10)));
        return h;
    }
    /**
     * Equal weights split the width into thirds; the leftmost column passes a margin of 0.
     */
    private LinearLayout.LayoutParams weightLp(int leftMargin) {
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1; lp.leftMargin = leftMargin; return lp;
    }
    private View podiumCol(JSONObject it, int rank, int stepDp) {
        LinearLayout c = Ui.col(this); c.setGravity(Gravity.CENTER_HORIZONTAL);
        // A null entry still returns an empty column, so the other two keep their thirds.
        if (it == null) return c;
        if (rank == 1) c.addView(Ui.icon(this, R.drawable.ic_emoji_events, 26, 0xFFB07D10));
        ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        // The first-place avatar is 64 dp, and the others are 52 dp.
        LinearLayout.LayoutParams alp = Ui.lp(Ui.dp(this, rank == 1 ? 64 : 52), Ui.dp(this, rank == 1 ? 64 : 52));
        alp.topMargin = Ui.dp(this, 6); c.addView(av, alp);
        // Loading is skipped for an empty value and for the literal text null, which leaves the
        // round placeholder background.
        String av2 = it.optString("avatar", ""); if (!av2.isEmpty() && !"null".equals(av2)) Img.load(av2, av, true);

        TextView name = Ui.text(this, it.optString("name"), 13.5f, 0xFF17211C, Ui.sansBold());
        name.setGravity(Gravity.CENTER); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nlp = Ui.lpMatchWrap(); nlp.topMargin = Ui.dp(this, 6); c.addView(name, nlp);
        TextView sc = Ui.text(this, Ui.bn(it.optInt("score")) + " স্কোর", 12f, 0xFFB07D10, Ui.sansBold());
        sc.setGravity(Gravity.CENTER); c.addView(sc, Ui.lpMatchWrap());

        LinearLayout plinth = Ui.col(this); plinth.setGravity(Gravity.CENTER);
        // Rank 1 gets the gold gradient, and ranks 2 and 3 get the green one.
        plinth.setBackground(Ui.gradient(rank == 1 ? 0xFFB07D10 : 0xFF0B6E4F, rank == 1 ? 0xFF8A6508 : 0xFF063B2A, Ui.dp(this, 12)));
        TextView r = Ui.text(this, Ui.bn(rank), 20f, 0xFFFFFFFF, Ui.sansBold()); r.setGravity(Gravity.CENTER);
        plinth.addView(r);
        LinearLayout.LayoutParams plp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, stepDp));
        plp.topMargin = Ui.dp(this, 8); c.addView(plinth, plp);

        if (it.optBoolean("is_me", false)) {
            TextView me = Cards.chip(this, "আপনি", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams mlp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.topMargin = Ui.dp(this, 6); c.addView(me, mlp);
        }
        return c;
    }

    // ---- ranked row -------------------------------------------------------------------------
    private View rankRow(JSONObject it) {
        // Marks the viewer's own row with a tinted background and a suffix on the name.
        boolean isMe = it.optBoolean("is_me", false);
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.round(this, isMe ? 0xFFDFEEE5 : 0xFFFFFFFF, 14));
        row.setElevation(Ui.dp(this, 1));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));

        TextView rk = Ui.text(this, Ui.bn(it.optInt("rank")), 16f, 0xFF08503A, Ui.sansBold());
        rk.setGravity(Gravity.CENTER); row.addView(rk, Ui.lp(Ui.dp(this, 36), ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP); av.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        LinearLayout.LayoutParams alp = Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)); alp.leftMargin = Ui.dp(this, 6);
        row.addView(av, alp);
        String av2 = it.optString("avatar", ""); if (!av2.isEmpty() && !"null".equals(av2)) Img.load(av2, av, true);

        LinearLayout mid = Ui.col(this);
        LinearLayout.LayoutParams mlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); mlp.weight = 1; mlp.leftMargin = Ui.dp(this, 12);
        row.addView(mid, mlp);
        TextView nm = Ui.text(this, it.optString("name") + (isMe ? " (আপনি)" : ""), 15f, 0xFF17211C, Ui.sansBold());
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END); mid.addView(nm, Ui.lpMatchWrap());
        String lvlName = it.optString("level_name", "");
        // The level-name part is left out when it is empty; missing numbers show as 0 through
        // `optInt`.
        TextView meta = Ui.text(this, "লেভেল " + Ui.bn(Integer.valueOf(it.optInt("level")))
                + (lvlName.isEmpty() ? "" : " · " + lvlName) + "  ·  " + Ui.bn(Integer.valueOf(it.optInt("posts"))) + " লেখা  ·  "
                + Ui.bn(Integer.valueOf(it.optInt("badges"))) + " ব্যাজ", 12f, 0xFF64736A, Ui.sans());
        meta.setMaxLines(1); meta.setEllipsize(TextUtils.TruncateAt.END); mid.addView(meta, Ui.lpMatchWrap());

        LinearLayout right = Ui.col(this); right.setGravity(Gravity.END);
        TextView sc = Ui.text(this, Ui.bn(it.optInt("score")), 17f, 0xFF08503A, Ui.sansBold());
        sc.setGravity(Gravity.END); right.addView(sc, Ui.lpMatchWrap());
        TextView sl = Ui.text(this, "স্কোর", 11f, 0xFF64736A, Ui.sans());
        sl.setGravity(Gravity.END); right.addView(sl, Ui.lpMatchWrap());
        row.addView(right);

        // An entry without `id` passes 0 to `openAuthor`.
        final int uid = it.optInt("id");
        final String uname = it.optString("name");
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Cards.openAuthor(LeaderboardActivity.this, uid, uname); }});
        return row;
    }
}
