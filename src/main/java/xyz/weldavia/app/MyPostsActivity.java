/*
 * Lists the signed-in user's own posts across statuses, one page at a time. onCreate builds the
 * top bar and a scrolling body. loadFirst then resets to page 1, puts a writer studio link card
 * first and fetches /my-posts?page=1. renderFirst keeps that card and adds a total, a listBox of
 * post cards and, when more pages exist, a load-more button. loadMore requests the next page and
 * appends its items to the same listBox, with loadingMore stopping overlapping requests; posts
 * that are not published get a status chip and open PostEditorActivity when tapped.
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

/** My posts — all statuses (published/pending/draft) with "load more". */
public class MyPostsActivity extends Activity {
    /**
     * listBox exists only after renderFirst has found items, and both appendItems and loadMore
     * depend on it.
     */
    private LinearLayout body, listBox;
    private TextView loadMoreBtn;
    /**
     * page is the last page shown successfully; totalPages comes from the server and is never
     * below 1.
     */
    private int page = 1, totalPages = 1;
    /**
     * True while a next-page request is in flight, so repeated taps do not fetch the same page
     * twice.
     */
    private boolean loadingMore = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fonts and the saved session are set up before any view is built or request sent.
        Ui.initFonts(this); Session.restore(this);
        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFFF7F3EA); Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "আমার লেখা"), Ui.lpMatchWrap());
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = Ui.col(this); body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        // Weight 1 lets the scroll view take the height left below the top bar.
        LinearLayout.LayoutParams lp = Ui.lp(-1, 0); lp.weight = 1; root.addView(sv, lp);
        setContentView(root);
        loadFirst();
    }

    /** Note card that opens the writer studio. */
    private View webNote() {
        LinearLayout c = Ui.row(this);
        c.setBackground(Ui.round(this, 0xFFF6EBCB, 16));
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        c.addView(Ui.icon(this, R.drawable.ic_article, 26, 0xFFB07D10));
        LinearLayout mid = Ui.col(this);
        LinearLayout.LayoutParams mp = Ui.lp(0, -2); mp.weight = 1; mp.leftMargin = Ui.dp(this, 12);
        c.addView(mid, mp);
        mid.addView(Ui.text(this, "রাইটার স্টুডিও — বই ও গল্প লিখুন", 15, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        TextView sub = Ui.text(this, "অ্যাপ থেকেই বই তৈরি, পর্ব ও গল্প প্রকাশ করুন", 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams szp = Ui.lpMatchWrap(); szp.topMargin = Ui.dp(this, 2); mid.addView(sub, szp);
        c.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, 0xFFB07D10));
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new android.content.Intent(MyPostsActivity.this, WriterStudioActivity.class));
        } });
        return c;
    }

    private void loadFirst() {
        // Clearing the body and resetting page lets this serve both at start and as the retry
        // action of the error box.
        page = 1; body.removeAllViews();
        View note = webNote(); LinearLayout.LayoutParams np = Ui.lpMatchWrap(); np.topMargin = Ui.dp(this, 8);
        body.addView(note, np);
        // The spinner sits at index 1, after the note card, until the response arrives.
        body.addView(Ui.spinner(this));
        Api.get("/my-posts?page=1", new Api.Cb() {
            public void ok(JSONObject d) { renderFirst(d); }
            public void err(String m, int c) {
                // On failure the screen is rebuilt as the note card plus an error box whose retry
                // calls loadFirst again.
                body.removeAllViews();
                View nt = webNote(); LinearLayout.LayoutParams npp = Ui.lpMatchWrap(); npp.topMargin = Ui.dp(MyPostsActivity.this, 8);
                body.addView(nt, npp);
                body.addView(Ui.errorBox(MyPostsActivity.this, m, new View.OnClickListener() { public void onClick(View v) { loadFirst(); } }));
            }
        });
    }

    private void renderFirst(JSONObject data) {
        while (body.getChildCount() > 1) body.removeViewAt(1);
        // A missing or zero total_pages becomes 1, so no load-more button appears.
        totalPages = Math.max(1, data.optInt("total_pages", 1));
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো লেখা নেই।\nরাইটার স্টুডিও থেকে প্রথম গল্পটি লিখুন।"));
            return;
        }
        // Falls back to the count on this page when the server sends no total.
        TextView tot = Ui.text(this, "মোট " + Ui.bn(data.optInt("total", items.length())) + "টি লেখা", 14, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(this, 18); body.addView(tot, tp);
        listBox = Ui.col(this);
        body.addView(listBox, Ui.lpMatchWrap());
        appendItems(items);
        // page is 1 here. For example, total_pages 3 shows the button, which hides itself once
        // pages 2 and 3 have been appended.
        if (page < totalPages) {
            loadMoreBtn = Ui.ghostBtn(this, "আরও লেখা দেখুন");
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this, 18); body.addView(loadMoreBtn, lp);
            loadMoreBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadMore(); } });
        }
    }

    private void appendItems(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            final JSONObject p = items.optJSONObject(i);
            // Null entries are skipped instead of failing the whole page.
            if (p == null) continue;
            View row = postCard(p);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this, 12);
            listBox.addView(row, lp);
        }
    }

    private View postCard(final JSONObject p) {
        LinearLayout wrap = Ui.col(this);
        wrap.addView(Cards.storyCard(this, p), Ui.lpMatchWrap());
        // A missing status counts as published, which gets no chip and no editor tap.
        String st = p.optString("status", "publish");
        if (!"publish".equals(st)) {
            LinearLayout chips = Ui.row(this); LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 6);
            // Pending posts get a gold chip; drafts and any other status get a green one.
            chips.addView(Cards.chip(this, statusLabel(st), "pending".equals(st) ? 0xFFF6EBCB : 0xFFDFEEE5, "pending".equals(st) ? 0xFFB07D10 : 0xFF08503A));
            wrap.addView(chips, rp);
            // tap → open editor
            wrap.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Intent i = new Intent(MyPostsActivity.this, PostEditorActivity.class);
                i.putExtra("post_id", p.optInt("id"));
                startActivity(i);
            } });
            // forward the inner card's clicks to wrap
            wrap.getChildAt(0).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { wrap.performClick(); } });
        }
        return wrap;
    }

    private String statusLabel(String s) {
        if ("pending".equals(s)) return "অনুমোদনের অপেক্ষায়";
        if ("draft".equals(s)) return "ড্রাফট";
        if ("publish".equals(s)) return "প্রকাশিত";
        // Unknown statuses are shown as their raw string.
        return s;
    }

    private void loadMore() {
        // Also stops once the last page has already been loaded.
        if (loadingMore || page >= totalPages) return;
        loadingMore = true; loadMoreBtn.setText("লোড হচ্ছে…");
        Api.get("/my-posts?page=" + (page + 1), new Api.Cb() {
            public void ok(JSONObject data) {
                // page advances only on success, so after an error the next tap requests the same
                // page again.
                loadingMore = false; page++;
                // Keeps the previous total when the response omits it.
                totalPages = Math.max(1, data.optInt("total_pages", totalPages));
                JSONArray items = data.optJSONArray("items");
                if (items != null) appendItems(items);
                if (page >= totalPages) loadMoreBtn.setVisibility(View.GONE); else loadMoreBtn.setText("আরও লেখা দেখুন");
            }
            public void err(String m, int c) {
                loadingMore = false; loadMoreBtn.setText("আরও লেখা দেখুন");
                Toast.makeText(MyPostsActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }
}
