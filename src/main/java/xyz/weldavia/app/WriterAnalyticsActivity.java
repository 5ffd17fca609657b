/*
 * Fetches the writer's analytics from "/writer/analytics" through Common.fetch and builds the
 * whole screen from the returned JSON object in one pass. The screen has a gradient hero row of
 * four totals, a row of three count cards, a 14-day earnings bar chart with its summed total, and
 * a ranked list of top posts. onCreate must set body from Common.scaffold before calling load,
 * because the callbacks and every render step add views to it. Each top-post row opens its story
 * when tapped.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** বিস্তারিত লেখক অ্যানালিটিকস: ভিউ/ভালোবাসা/ফলোয়ার + ১৪ দিনের আয় চার্ট + সেরা লেখাগুলো। */
public class WriterAnalyticsActivity extends Activity {

    /**
     * Container returned by Common.scaffold; sections are appended to it in call order, so their
     * order on screen follows the order of the addView and Common.add calls in renderAnalytics.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "লেখক অ্যানালিটিক্স");
        load();
    }

    private void load() {
        // The Reload callback calls the activity's load again, so a retry issues the same request;
        // the BodyCb passes the parsed object on to renderAnalytics.
        Common.fetch(this, body, "/writer/analytics", new Common.Reload() {
            public void load() { WriterAnalyticsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) { renderAnalytics(d); }
        });
    }

    /**
     * Every field is read with optInt or optJSONArray, so a missing key shows as 0 or falls into
     * an empty-state branch instead of throwing.
     */
    private void renderAnalytics(JSONObject d) {
        // হিরো স্ট্যাটস
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 18));
        body.addView(hero, Ui.lpMatchWrap());
        hero.addView(Ui.text(this, "আপনার লেখালেখির হিসাব", 17, Color.WHITE, Ui.serifBold()), Ui.lpMatchWrap());
        LinearLayout r1 = Ui.row(this);
        LinearLayout.LayoutParams lp1 = Ui.lpMatchWrap(); lp1.topMargin = Ui.dp(this, 14);
        hero.addView(r1, lp1);
        // The four heroStat columns each carry weight 1, which splits the row into equal quarters.
        r1.addView(heroStat(Ui.bn(Integer.valueOf(d.optInt("total_views"))), "মোট ভিউ", true));
        r1.addView(heroStat(Ui.bn(d.optInt("total_loves")), "ভালোবাসা", false));
        r1.addView(heroStat(Ui.bn(Integer.valueOf(d.optInt("followers"))), "ফলোয়ার", false));
        r1.addView(heroStat(Ui.bn(Integer.valueOf(d.optInt("points"))), "পয়েন্ট", false));

        // কাউন্ট কার্ড
        LinearLayout r2 = Ui.row(this);
        LinearLayout.LayoutParams lp2 = Ui.lpMatchWrap(); lp2.topMargin = Ui.dp(this, 14);
        body.addView(r2, lp2);
        r2.addView(statCard(R.drawable.ic_article, Ui.bn(Integer.valueOf(d.optInt("posts"))), "প্রকাশিত লেখা", true));
        r2.addView(statCard(R.drawable.ic_library_books, Ui.bn(Integer.valueOf(d.optInt("books"))), "বই", false));
        r2.addView(statCard(R.drawable.ic_chat_bubble_outline, Ui.bn(Integer.valueOf(d.optInt("total_comments"))), "মন্তব্য", false));

        // ১৪ দিনের আয় চার্ট
        JSONArray earn = d.optJSONArray("earnings_14d");
        body.addView(Ui.sectionHeader(this, "গত ১৪ দিনের আয় (পয়েন্ট)", R.drawable.ic_bar_chart), Ui.lpMatchWrap());
        LinearLayout chartCard = Ui.card(this);
        chartCard.setPadding(Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 10));
        // A null or empty earnings array shows placeholder text instead of the chart and the total
        // line.
        if (earn != null && earn.length() > 0) {
            List<Float> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            int total = 0;
            for (int i = 0; i < earn.length(); i++) {
                JSONObject o = earn.optJSONObject(i);
                // A null entry counts as 0 points with an empty date, so values and labels keep
                // one slot per array index and the bars stay aligned with their labels.
                int pts = o != null ? o.optInt("points") : 0;
                values.add((float) pts); total += pts;
                String date = o != null ? o.optString("date", "") : "";
                // Only even indices and the final index get a label. With 14 entries, labels fall
                // on 0, 2, …, 12 and on 13, with blanks between them. The final index is forced so
                // that the newest day is labelled even when its index is odd.
                labels.add(i % 2 == 0 || i == earn.length() - 1 ? dayOfMonth(date) : "");
            }
            Charts.BarChartView chart = new Charts.BarChartView(this);
            // The third argument is the index of the last entry, which is the newest day's bar.
            chart.setData(values, labels, values.size() - 1);
            chartCard.addView(chart, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 180)));
            // total is the plain sum of the points read in the loop, and null entries add 0.
            TextView tv = Ui.text(this, "১৪ দিনে মোট আয়: " + Ui.bn(total) + " পয়েন্ট", 13.5f, 0xFF08503A, Ui.sansBold());
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this, 8);
            chartCard.addView(tv, tlp);
        } else {
            chartCard.addView(Ui.text(this, "এখনো আয়ের তথ্য নেই।", 14, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        }
        Common.add(body, chartCard, 12);

        // সেরা লেখাগুলো
        JSONArray top = d.optJSONArray("top_posts");
        body.addView(Ui.sectionHeader(this, "সেরা লেখাগুলো", R.drawable.ic_trending), Ui.lpMatchWrap());
        if (top == null || top.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো প্রকাশিত লেখা নেই। রাইটার স্টুডিও থেকে লেখা শুরু করুন!"), Ui.lpMatchWrap());
        } else {
            for (int i = 0; i < top.length(); i++) {
                JSONObject o = top.optJSONObject(i);
                if (o == null) continue;
                // The rank is i + 1 from the array position, so rows keep the order the server
                // sends.
                Common.add(body, topPostRow(o, i + 1), 10);
            }
        }
    }

    /**
     * For a string shaped yyyy-mm-dd, characters 8 and 9 hold the day, and parseInt turns "07"
     * into 7 before Ui.bn is applied. A string shorter than 10 characters (including the empty
     * default), or non-digits in those positions, throws and yields an empty label.
     */
    private String dayOfMonth(String date) {
        try { return Ui.bn(Integer.parseInt(date.substring(8, 10))); } catch (Exception e) { return ""; }
    }

    private View heroStat(String value, String label, boolean first) {
        LinearLayout c = Ui.col(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        // Zero width with weight 1 lets the row divide its space evenly among the columns whatever
        // the text lengths.
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1f; c.setLayoutParams(lp);
        TextView v = Ui.text(this, value, 19, Color.WHITE, Ui.sansBold());
        v.setGravity(Gravity.CENTER); c.addView(v, Ui.lpMatchWrap());
        TextView l = Ui.text(this, label, 12, Ui.alpha(Color.WHITE, 200), Ui.sans());
        l.setGravity(Gravity.CENTER); c.addView(l, Ui.lpMatchWrap());
        return c;
    }

    private View statCard(int iconRes, String value, String label, boolean first) {
        LinearLayout c = Ui.card(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the first card has no left margin, so the 10dp gaps fall between cards and not at
        // the row's left edge.
        lp.weight = 1f; if (!first) lp.leftMargin = Ui.dp(this, 10);
        c.setLayoutParams(lp);
        c.addView(Ui.icon(this, iconRes, 22, 0xFF0B6E4F));
        TextView v = Ui.text(this, value, 17, 0xFF17211C, Ui.sansBold());
        v.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams v2 = Ui.lpMatchWrap(); v2.topMargin = Ui.dp(this, 6); c.addView(v, v2);
        TextView l = Ui.text(this, label, 12, 0xFF64736A, Ui.sans());
        l.setGravity(Gravity.CENTER); c.addView(l, Ui.lpMatchWrap());
        return c;
    }

    private View topPostRow(final JSONObject p, int rank) {
        LinearLayout r = Ui.row(this);
        r.setBackground(Ui.round(this, Color.WHITE, 14));
        r.setElevation(Ui.dp(this, 1));
        r.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // র‍্যাংক বাবল
        LinearLayout rank_ = Ui.col(this);
        rank_.setGravity(Gravity.CENTER);
        // Rank 1 gets its own background and text colour; every other rank shares the green pair.
        int bg = rank == 1 ? 0xFFF6EBCB : 0xFFDFEEE5;
        rank_.setBackground(Ui.round(this, bg, 12));
        TextView n = Ui.text(this, Ui.bn(rank), 15, rank == 1 ? 0xFFB07D10 : 0xFF08503A, Ui.sansBold());
        n.setGravity(Gravity.CENTER); rank_.addView(n);
        r.addView(rank_, Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout info = Ui.col(this);
        LinearLayout.LayoutParams ilp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.weight = 1f; ilp.leftMargin = Ui.dp(this, 12);
        r.addView(info, ilp);
        TextView t = Ui.text(this, p.optString("title"), 15, 0xFF17211C, Ui.sansSemi());
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(t, Ui.lpMatchWrap());
        LinearLayout stats = Ui.row(this);
        LinearLayout.LayoutParams slp2 = Ui.lpMatchWrap(); slp2.topMargin = Ui.dp(this, 5);
        info.addView(stats, slp2);
        stats.addView(Cards.stat(this, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(p.optInt("views"))) + " ভিউ", 0xFF64736A));
        stats.addView(Cards.stat(this, R.drawable.ic_favorite, Ui.bn(Integer.valueOf(p.optInt("loves"))), 0xFFC93A26));
        stats.addView(Cards.stat(this, R.drawable.ic_chat_bubble_outline, Ui.bn(Integer.valueOf(p.optInt("comments"))), 0xFF0B6E4F));
        r.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, 0xFF64736A));
        // p is final and captured, so the tap uses the id and title of the same post that built
        // this row.
        r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Cards.openStoryById(WriterAnalyticsActivity.this, p.optInt("id"), p.optString("title"));
        }});
        return r;
    }
}
