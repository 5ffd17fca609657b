/*
 * Builds a read-only result screen from the shared AppData.quizResult object, falling back to an
 * empty card when AppData.quizCard is null. onCreate lays out a top bar and a weighted scroll
 * column, then fills it with a score hero card, a stats card whose optional rows depend on which
 * result fields are present, and one review card per answered question. addStatRow and reviewItem
 * only build views and return or append them; the only way out is the bottom button.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the quiz score, stat rows and a per-question review, backed by AppData.quizResult.
 */
public class QuizResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        Session.restore(this);

        final JSONObject res = AppData.quizResult;
        // The empty JSONObject fallback lets the later optString("title") lookup run without a
        // null check.
        final JSONObject card = AppData.quizCard != null ? AppData.quizCard : new JSONObject();

        final LinearLayout root = Ui.col(this);
        root.setBackgroundColor(-527382);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "কুইজের ফলাফল"), Ui.lpMatchWrap());

        final ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        final LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 30));
        sv.addView(col, Ui.lpMatchWrap());
        // Zero height plus weight 1 makes the scroll view take whatever height is left under the
        // top bar, and setFillViewport stretches the column to at least that height.
        LinearLayout.LayoutParams svLp = Ui.lp(-1, 0);
        svLp.weight = 1f;
        root.addView(sv, svLp);
        // The content view is set before the null check, so a missing result still shows the top
        // bar and the empty-state text.
        setContentView(root);

        if (res == null) {
            col.addView(Ui.emptyText(this, "ফলাফল পাওয়া যায়নি।"));
            return;
        }

        // Each optInt reads 0 when its key is absent, so a sparse result object renders as zeros
        // rather than failing.
        final int correct = res.optInt("correct");
        final int total = res.optInt("total");
        final int wrong = res.optInt("wrong");
        final int earned = res.optInt("earned");
        final int lost = res.optInt("lost");
        // Rounds to the nearest whole percent, for example 7 of 9 gives 77.78 and shows 78. The
        // total > 0 guard keeps an empty quiz at 0 instead of dividing by zero.
        final int percentage = total > 0 ? Math.round(correct * 100f / total) : 0;

        // ── Score hero card ──
        final LinearLayout hero = Ui.col(this);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setBackground(Ui.gradient(-16028081, -16368854, Ui.dp(this, 18)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24));
        col.addView(hero, Ui.lpMatchWrap());

        // trophy icon
        hero.addView(Ui.icon(this, R.drawable.ic_emoji_events, 48, -798086));

        final TextView qTitle = Ui.text(this, card.optString("title"), 15, -3151656, Ui.sansSemi());
        qTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = Ui.lpMatchWrap();
        tl.topMargin = Ui.dp(this, 10);
        hero.addView(qTitle, tl);

        final TextView scoreBig = Ui.text(this, Ui.bn(correct) + "/" + Ui.bn(total), 46, Color.WHITE, Ui.sansBold());
        scoreBig.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sc = Ui.lpMatchWrap();
        sc.topMargin = Ui.dp(this, 6);
        hero.addView(scoreBig, sc);

        final TextView pct = Ui.text(this, Ui.bn(percentage) + "% সঠিক উত্তর", 15, -798086, Ui.sansBold());
        pct.setGravity(Gravity.CENTER);
        hero.addView(pct, Ui.lpMatchWrap());

        // The thresholds are checked from the top down: 80 and above, then 50 to 79, then 1 to 49.
        // Only an exact 0 percent reaches the last message.
        final String msg = percentage >= 80 ? "অসাধারণ! আপনি সত্যিই জ্ঞানী।"
                : percentage >= 50 ? "ভালো করেছেন! আরেকটু হলেই সেরা।"
                : percentage > 0 ? "চেষ্টা চালিয়ে যান, পরেরবার আরও ভালো হবে।"
                : "মন খারাপ করবেন না — পড়ে আবার চেষ্টা করুন।";
        final TextView msgTv = Ui.text(this, msg, 14, Color.WHITE, Ui.sans());
        msgTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ml = Ui.lpMatchWrap();
        ml.topMargin = Ui.dp(this, 8);
        hero.addView(msgTv, ml);

        // ── Stat rows ──
        final LinearLayout statsCard = Ui.card(this);
        statsCard.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 8));
        LinearLayout.LayoutParams scl = Ui.lpMatchWrap();
        scl.topMargin = Ui.dp(this, 16);
        col.addView(statsCard, scl);

        addStatRow(statsCard, R.drawable.ic_check, -16028081, "সঠিক উত্তর", Ui.bn(correct) + "টি");
        addStatRow(statsCard, R.drawable.ic_close, -3589594, "ভুল উত্তর", Ui.bn(wrong) + "টি");
        // Skipped questions are not sent; they are inferred as whatever is neither correct nor
        // wrong, e.g. total 10, correct 6, wrong 3 gives 1. A zero or negative result hides the
        // row.
        final int skipped = total - correct - wrong;
        if (skipped > 0) {
            addStatRow(statsCard, R.drawable.ic_schedule, -10194070, "ছেড়ে দিয়েছেন", Ui.bn(skipped) + "টি");
        }
        addStatRow(statsCard, R.drawable.ic_star, -5210864, "অর্জিত পয়েন্ট", "+" + Ui.bn(earned));
        if (lost > 0) {
            addStatRow(statsCard, R.drawable.ic_close, -3589594, "কাটা গেছে", "−" + Ui.bn(lost) + " পয়েন্ট");
        }
        // The rank row appears only when a positive player count is present, so a result without
        // ranking data omits it instead of showing 0/0.
        if (res.optInt("players") > 0) {
            addStatRow(statsCard, R.drawable.ic_emoji_events, -5210864, "আপনার অবস্থান",
                    Ui.bn(res.optInt("rank")) + "/" + Ui.bn(res.optInt("players")));
        }
        // has() rather than a value test is used, so a current balance of 0 is still shown
        // whenever the key exists.
        if (res.has("points")) {
            addStatRow(statsCard, R.drawable.ic_star, -16232390, "বর্তমান ব্যালান্স", Ui.bn(res.optInt("points")) + " পয়েন্ট");
        }

        // ── Question review ──
        final JSONArray review = res.optJSONArray("review");
        if (review != null && review.length() > 0) {
            final TextView rh = Ui.text(this, "উত্তর মিলিয়ে দেখুন", 19, -16232390, Ui.serifBold());
            LinearLayout.LayoutParams rhl = Ui.lpMatchWrap();
            rhl.topMargin = Ui.dp(this, 24);
            col.addView(rh, rhl);
            for (int i = 0; i < review.length(); i++) {
                final JSONObject it = review.optJSONObject(i);
                // Entries that are not JSON objects are skipped, but the question number still
                // uses i. A bad entry at index 2 makes the next card read as question 4.
                if (it == null) continue;
                final View item = reviewItem(i, it);
                LinearLayout.LayoutParams il = Ui.lpMatchWrap();
                il.topMargin = Ui.dp(this, 12);
                col.addView(item, il);
            }
        }

        final TextView done = Ui.primaryBtn(this, "কুইজ তালিকায় ফিরুন");
        LinearLayout.LayoutParams dbl = Ui.lpMatchWrap();
        dbl.topMargin = Ui.dp(this, 24);
        col.addView(done, dbl);
        // Interstitial on returning to the quiz list.
        done.setOnClickListener(v -> Ads.maybeShowInterstitial(this, this::finish));
    }

    /**
     * Appends one row to the given card: an icon box of fixed size, then a label weighted to take
     * the free width, then the value at its natural width, so values line up at the right edge.
     */
    private void addStatRow(LinearLayout card, int icon, int color, String label, String value) {
        final LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        final LinearLayout iconBox = Ui.col(this);
        iconBox.setGravity(Gravity.CENTER);
        iconBox.setBackground(Ui.round(this, -2101531, 9));
        iconBox.addView(Ui.icon(this, icon, 17, color));
        row.addView(iconBox, Ui.lp(Ui.dp(this, 32), Ui.dp(this, 32)));
        final TextView l = Ui.text(this, label, 14.5f, -15261412, Ui.sans());
        LinearLayout.LayoutParams ll = Ui.lp(0, -2);
        ll.weight = 1f;
        ll.leftMargin = Ui.dp(this, 12);
        row.addView(l, ll);
        final TextView v = Ui.text(this, value, 15, -15261412, Ui.sansBold());
        row.addView(v);
        card.addView(row, Ui.lpMatchWrap());
    }

    /**
     * Builds one review card for a question: a status badge beside the numbered question text, one
     * row per option, and a note when the question was skipped. idx is zero-based and is shown
     * plus one.
     */
    private View reviewItem(int idx, JSONObject it) {
        final LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        // Both indices default to -1 when absent, and -1 on chosen is how a skipped question is
        // recognised throughout this method.
        final int correctIdx = it.optInt("correct", -1);
        final int chosen = it.optInt("chosen", -1);
        // The chosen >= 0 test stops an entry missing both fields from counting as correct just
        // because -1 equals -1.
        final boolean isCorrect = chosen >= 0 && chosen == correctIdx;

        final LinearLayout qRow = Ui.row(this);
        qRow.setGravity(Gravity.TOP);
        final LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        // The badge has three colour states: correct, skipped (chosen < 0) and wrong. The icon has
        // only two, so a skipped question shows the same close mark as a wrong one.
        badge.setBackground(Ui.round(this, isCorrect ? -16028081 : (chosen < 0 ? -10194070 : -3589594), 999));
        badge.addView(Ui.icon(this, isCorrect ? R.drawable.ic_check : R.drawable.ic_close, 16, Color.WHITE));
        qRow.addView(badge, Ui.lp(Ui.dp(this, 28), Ui.dp(this, 28)));
        final TextView q = Ui.text(this, Ui.bn(idx + 1) + ". " + it.optString("q"), 15.5f, -15261412, Ui.sansBold());
        LinearLayout.LayoutParams ql = Ui.lp(0, -2);
        ql.weight = 1f;
        ql.leftMargin = Ui.dp(this, 10);
        qRow.addView(q, ql);
        card.addView(qRow, Ui.lpMatchWrap());

        final JSONArray options = it.optJSONArray("options");
        if (options != null) {
            for (int j = 0; j < options.length(); j++) {
                // When the user picked the right option, both flags are true. The correct-option
                // styling wins in the background, colour and icon checks, so that row shows only a
                // check.
                final boolean isCorrectOpt = j == correctIdx;
                final boolean isChosenOpt = j == chosen;
                final LinearLayout optRow = Ui.row(this);
                // Rows that are neither correct nor chosen get the same colour value as the page
                // background set in onCreate.
                int bg = isCorrectOpt ? -2101531 : (isChosenOpt ? -400674 : -527382);
                optRow.setBackground(Ui.round(this, bg, 10));
                optRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
                LinearLayout.LayoutParams orl = Ui.lpMatchWrap();
                orl.topMargin = Ui.dp(this, 8);
                card.addView(optRow, orl);

                final TextView ot = Ui.text(this, options.optString(j), 14.5f,
                        isCorrectOpt ? -16232390 : -15261412,
                        (isCorrectOpt || isChosenOpt) ? Ui.sansBold() : Ui.sans());
                LinearLayout.LayoutParams otl = Ui.lp(0, -2);
                otl.weight = 1f;
                optRow.addView(ot, otl);
                if (isCorrectOpt) {
                    optRow.addView(Ui.icon(this, R.drawable.ic_check, 20, -16028081));
                } else if (isChosenOpt) {
                    optRow.addView(Ui.icon(this, R.drawable.ic_close, 20, -3589594));
                }
            }
        }
        // For a skipped question no option row carries the chosen styling, since no option index
        // is negative. This note is the only text that says the question was left unanswered.
        if (chosen < 0) {
            final TextView sk = Ui.text(this, "আপনি এই প্রশ্নটি ছেড়ে দিয়েছেন।", 13, -10194070, Ui.sans());
            LinearLayout.LayoutParams skl = Ui.lpMatchWrap();
            skl.topMargin = Ui.dp(this, 8);
            card.addView(sk, skl);
        }
        return card;
    }
}
