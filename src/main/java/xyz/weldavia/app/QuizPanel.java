/*
 * Builds the quiz tab as a self-contained scroll view that loads "/quizzes" and lists the returned
 * quizzes under an optional personal stats card. The constructor triggers the first refresh, and
 * the host can call refresh again. The loading flag drops overlapping calls. loadedOnce decides
 * whether a spinner or an error box may replace what is already on screen.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quiz tab — own ScrollView + stats card + quiz list (shared card builder). */
public class QuizPanel {
    private final Activity act; private final ScrollView scroll; private final LinearLayout body;
    /**
     * After the first success, later refreshes keep the current list visible until new data
     * arrives, and their failures are ignored.
     */
    private boolean loading = false; private boolean loadedOnce = false;

    public QuizPanel(Activity act, MainActivity host) {
        this.act = act;
        scroll = new ScrollView(act); scroll.setBackgroundColor(0xFFF7F3EA); scroll.setFillViewport(true);
        body = Ui.col(act);
        body.setPadding(Ui.dp(act,16), Ui.dp(act,10), Ui.dp(act,16), Ui.dp(act,24));
        scroll.addView(body, Ui.lpMatchWrap());
        // The first request starts as soon as the panel is built.
        refresh();
    }
    public View root() { return scroll; }

    public void refresh() {
        if (loading) return; loading = true;
        // Only the first load clears the body to a spinner; later refreshes swap the content only
        // when the response arrives.
        if (!loadedOnce) { body.removeAllViews(); header(); body.addView(Ui.spinner(act)); }
        Api.get("/quizzes", new Api.Cb() {
            @Override public void ok(JSONObject data) { loading=false; loadedOnce=true; render(data); }
            // A failure after a successful load leaves the old list untouched.
            @Override public void err(String msg,int code) { loading=false; if(!loadedOnce) renderError(msg); }
        });
    }

    private void header() {
        body.addView(Ui.text(act, "কুইজ", 23, 0xFF08503A, Ui.serifBold()));
        TextView s = Ui.text(act, "জ্ঞান যাচাই করে পয়েন্ট জিতুন", 14, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(act,2);
        body.addView(s, lp);
    }

    private void render(JSONObject data) {
        // A full rebuild means repeated refreshes never duplicate cards.
        body.removeAllViews(); header();

        // mini stats card
        JSONObject st = data.optJSONObject("my_stats");
        if (st != null) {
            View sc = statsCard(st);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(act,16);
            body.addView(sc, lp);
        }

        JSONArray items = data.optJSONArray("items");
        // When items is missing or empty, the empty message is shown below the stats card, if
        // there is one.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(act, "এখনো কোনো কুইজ নেই।")); return;
        }
        for (int i=0;i<items.length();i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject q = items.optJSONObject(i); if (q == null) continue;
            View card = Cards.quizListCard(act, q);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(act,12);
            body.addView(card, lp);
        }
    }

    private View statsCard(JSONObject st) {
        LinearLayout c = Ui.col(act);
        c.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(act,16)));
        c.setElevation(Ui.dp(act,3));
        c.setPadding(Ui.dp(act,18), Ui.dp(act,16), Ui.dp(act,18), Ui.dp(act,16));

        LinearLayout head = Ui.row(act);
        head.addView(Ui.icon(act, R.drawable.ic_emoji_events, 20, 0xFFF3D27A));
        TextView t = Ui.text(act, "আমার কুইজ পরিসংখ্যান", 15, 0xFFFFFFFF, Ui.sansBold());
        LinearLayout.LayoutParams lp = Ui.lp(-2,-2); lp.leftMargin = Ui.dp(act,8);
        head.addView(t, lp);
        c.addView(head, Ui.lpMatchWrap());

        LinearLayout roww = Ui.row(act);
        LinearLayout.LayoutParams rlp = Ui.lpMatchWrap(); rlp.topMargin = Ui.dp(act,14);
        c.addView(roww, rlp);

        roww.addView(statCol(Ui.bn(st.optInt("completed")), "খেলা কুইজ"));
        roww.addView(statCol(Ui.bn(st.optInt("correct")), "সঠিক উত্তর"));
        roww.addView(statCol(Ui.bn(st.optInt("points")), "অর্জিত পয়েন্ট"));
        return c;
    }
    private View statCol(String n, String l) {
        LinearLayout col = Ui.col(act); col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column sets its own weighted params (width 0, weight 1), so the plain addView calls
        // in statsCard keep them and the row splits into three equal columns.
        LinearLayout.LayoutParams lp = Ui.lp(0,-2); lp.weight=1; col.setLayoutParams(lp);
        TextView nv = Ui.text(act, n, 22, 0xFFFFFFFF, Ui.sansBold());
        nv.setGravity(Gravity.CENTER); col.addView(nv, Ui.lpMatchWrap());
        TextView lv = Ui.text(act, l, 12, 0xFFCFE8D8, Ui.sans());
        lv.setGravity(Gravity.CENTER); LinearLayout.LayoutParams ll = Ui.lpMatchWrap(); ll.topMargin=Ui.dp(act,2);
        col.addView(lv, ll);
        return col;
    }

    private void renderError(String msg) {
        body.removeAllViews(); header();
        // Retry calls refresh; loadedOnce is still false at this point, so the spinner is shown
        // again.
        body.addView(Ui.errorBox(act, msg, new View.OnClickListener(){ public void onClick(View v){ refresh(); } }));
    }
}
