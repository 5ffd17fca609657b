/*
 * Shows popular stories from "/popular?page=N" in pages, each wrapped with a numbered rank badge,
 * under a gradient header. The first load clears the screen and builds the header, the story list
 * and a load-more button. Later pages go through appendItems, which adds cards to the same
 * listBox. page, totalPages and rank carry over between these calls, and the loading flag drops
 * any load request made while another is still pending.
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

/** Popular stories: hero header + ranked story cards + Load More. */
public class PopularActivity extends Activity {

    /**
     * body is the scaffold's content column. listBox is the story column that render recreates
     * inside it.
     */
    private LinearLayout body, listBox;
    private TextView loadMoreBtn;
    /**
     * page is the last requested page, counted from 1. totalPages comes from the server and is
     * kept at least 1.
     */
    private int page = 1;
    private int totalPages = 1;
    /**
     * Counts the cards added so far, so numbering continues across pages. A first load resets it
     * to 0.
     */
    private int rank = 0;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle ss) {
        super.onCreate(ss);
        body = Common.scaffold(this,
                "\u099c\u09a8\u09aa\u09cd\u09b0\u09bf\u09af\u09bc \u0997\u09b2\u09cd\u09aa");
        load(true);
    }

    private void load(final boolean first) {
        // Ignores the call while a request is pending, so only one fetch runs at a time.
        if (loading) return;
        loading = true;
        if (first) {
            page = 1;
            rank = 0;
            body.removeAllViews();
            body.addView(Ui.spinner(this));
        }
        Api.get("/popular?page=" + page, new Api.Cb() {
            @Override
            public void ok(JSONObject d) {
                loading = false;
                // Skips touching views once the activity is finishing, since the reply can arrive
                // after the user has left.
                if (isFinishing()) return;
                if (first) render(d);
                else appendItems(d);
            }

            @Override
            public void err(String m, int s) {
                loading = false;
                if (isFinishing()) return;
                if (first) {
                    body.removeAllViews();
                    body.addView(Ui.errorBox(PopularActivity.this, m, v -> load(true)));
                } else {
                    // the failed page was not loaded, so retrying must request it again
                    page--;
                    Common.toastLong(PopularActivity.this, m);
                    // Restores the button label and recomputes its visibility from the rolled-back
                    // page.
                    updateLoadMore();
                }
            }
        });
    }

    private void render(JSONObject d) {
        body.removeAllViews();
        // Math.max keeps the value at least 1, so a missing or zero "total_pages" hides the button
        // while page is 1.
        totalPages = Math.max(1, d.optInt("total_pages", 1));

        // hero header (gradient) with trending icon, title, subtitle
        LinearLayout hero = Ui.row(this);
        hero.setBackground(Ui.gradient(-16028081, -16368854,
                Ui.dp(this, 18)));
        hero.setElevation(Ui.dp(this, 2));
        hero.setPadding(Ui.dp(this, 18), Ui.dp(this, 16),
                Ui.dp(this, 18), Ui.dp(this, 16));
        body.addView(hero, Ui.lpMatchWrap());
        LinearLayout ic = Ui.col(this);
        ic.setGravity(Gravity.CENTER);
        ic.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 36), 14));
        ic.addView(Ui.icon(this, R.drawable.ic_trending, 26, -594997));
        hero.addView(ic, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout txt = Ui.col(this);
        LinearLayout.LayoutParams tp2 = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp2.weight = 1;
        tp2.leftMargin = Ui.dp(this, 12);
        hero.addView(txt, tp2);
        txt.addView(Ui.text(this, "সবার পছন্দের গল্প", 17, 0xFFFFFFFF,
                        Ui.serifBold()), Ui.lpMatchWrap());
        txt.addView(Ui.text(this,
                        "\u09ad\u09bf\u0989 \u0993 \u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09be\u09af\u09bc \u098f\u0997\u09bf\u09af\u09bc\u09c7 \u09a5\u09be\u0995\u09be \u09b2\u09c7\u0996\u09be\u0997\u09c1\u09b2\u09cb",
                        13, Ui.alpha(0xFFFFFFFF, 210), Ui.sans()),
                Ui.lpMatchWrap());

        listBox = Ui.col(this);
        body.addView(listBox, Ui.lpMatchWrap());
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.emptyText(this,
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u099c\u09a8\u09aa\u09cd\u09b0\u09bf\u09af\u09bc \u0997\u09b2\u09cd\u09aa \u09a8\u09c7\u0987\u0964"));
        } else {
            appendCards(items);
        }

        loadMoreBtn = Ui.ghostBtn(this, "\u0986\u09b0\u0993 \u0997\u09b2\u09cd\u09aa \u09a6\u09c7\u0996\u09c1\u09a8");
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 16);
        body.addView(loadMoreBtn, lp);
        // page is advanced before the request. The error path in load steps it back if the fetch
        // fails.
        loadMoreBtn.setOnClickListener(v -> {
            if (loading) return;
            page++;
            loadMoreBtn.setText("লোড হচ্ছে…");
            load(false);
        });
        updateLoadMore();
    }

    private void appendItems(JSONObject d) {
        // Falls back to the current totalPages when a later page omits the key.
        totalPages = Math.max(1, d.optInt("total_pages", totalPages));
        JSONArray items = d.optJSONArray("items");
        if (items != null) appendCards(items);
        updateLoadMore();
    }

    private void appendCards(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject st = items.optJSONObject(i);
            if (st == null) continue;
            // rank advances only for real story objects, so skipped entries leave no gap in the
            // numbering.
            rank++;
            View row = rankedRow(rank, Cards.storyCard(this, st));
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            lp.topMargin = Ui.dp(this, 12);
            listBox.addView(row, lp);
        }
    }

    private void updateLoadMore() {
        // Does nothing when called before render has created the button, such as after a failed
        // first load.
        if (loadMoreBtn == null) return;
        loadMoreBtn.setText("\u0986\u09b0\u0993 \u0997\u09b2\u09cd\u09aa \u09a6\u09c7\u0996\u09c1\u09a8");
        // Shown only while more pages remain. For example, page 2 of 3 keeps it visible and page 3
        // of 3 hides it.
        loadMoreBtn.setVisibility(page < totalPages ? View.VISIBLE : View.GONE);
    }

    /** Colored rank badge (one colour for rank 1, one for ranks 2-3, another otherwise) beside the card. */
    private View rankedRow(int rank, View card) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        int bg = rank == 1 ? -5210864
                : (rank <= 3 ? -16028081 : -2101531);
        badge.setBackground(Ui.round(this, bg, 999));
        TextView num = Ui.text(this, Ui.bn(rank), 15,
                rank <= 3 ? 0xFFFFFFFF : -16232390, Ui.sansBold());
        num.setGravity(Gravity.CENTER);
        badge.addView(num);
        LinearLayout.LayoutParams bp = Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38));
        // The top margin lines the badge up with the top of the card.
        bp.topMargin = Ui.dp(this, 16);
        row.addView(badge, bp);
        // Zero width with weight 1 gives the card all the width left after the 38dp badge and the
        // 10dp gap.
        LinearLayout.LayoutParams cp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.weight = 1;
        cp.leftMargin = Ui.dp(this, 10);
        row.addView(card, cp);
        return row;
    }
}
