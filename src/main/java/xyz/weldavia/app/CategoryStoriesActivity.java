/*
 * Shows one category's stories a page at a time, adding each fetched page below the last and
 * offering a button for the next page while more remain. page holds the last page loaded and
 * totalPages the server's count, and loadMore always asks for page + 1. The loading flag keeps
 * only one request in flight. The first flag decides whether results replace the screen or are
 * added below, and whether an error shows a retry box or a toast.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Story list for one category, paged over /stories?page=N&cat=... with a load-more button. */
public class CategoryStoriesActivity extends Activity {
    /**
     * When this is empty the request carries no cat parameter, so the list is not filtered.
     */
    private String cat = "";
    /**
     * page 0 means nothing is loaded yet, so the first request asks for page 1.
     */
    private int page = 0, totalPages = 1;
    private boolean loading = false;
    private LinearLayout body;
    private TextView moreBtn;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        cat = getIntent().getStringExtra("cat");
        if (cat == null) cat = "";
        String title = getIntent().getStringExtra("title");
        body = Common.scaffold(this, (title == null || title.isEmpty()) ? "গল্প" : title);
        loadMore(true);
    }

    private void loadMore(final boolean first) {
        // Ignores calls while a request is pending, so the same page is never fetched twice at
        // once.
        if (loading) return;
        loading = true;
        if (first) {
            body.removeAllViews();
            body.addView(Ui.spinner(this));
        } else if (moreBtn != null) {
            moreBtn.setText("লোড হচ্ছে…");
        }
        String path = "/stories?page=" + (page + 1);
        // The category is URL-encoded; for example, cat "x y" on the first load gives
        // /stories?page=1&cat=x+y.
        try { if (!cat.isEmpty()) path += "&cat=" + URLEncoder.encode(cat, "UTF-8"); } catch (Exception ignored) {}
        Api.get(path, new Api.Cb() {
            public void ok(JSONObject d) {
                // loading is cleared before the isFinishing check, so the flag can never stay set
                // after a response.
                loading = false;
                if (isFinishing()) return;
                if (first) body.removeAllViews();
                // The old button is removed so that new cards go in after the existing ones and
                // any new button ends up last.
                if (moreBtn != null && moreBtn.getParent() != null) {
                    ((ViewGroup) moreBtn.getParent()).removeView(moreBtn);
                    moreBtn = null;
                }
                // Falls back to page + 1 when the response has no page, so the counter still moves
                // forward.
                page = d.optInt("page", page + 1);
                totalPages = d.optInt("total_pages", 1);
                JSONArray items = d.optJSONArray("items");
                int count = items != null ? items.length() : 0;
                // The empty message appears only on the first load; an empty later page just adds
                // nothing.
                if (first && count == 0) { body.addView(Ui.emptyText(CategoryStoriesActivity.this, "এই ধারায় এখনো কোনো গল্প নেই।")); return; }
                for (int i = 0; i < count; i++) {
                    JSONObject st = items.optJSONObject(i);
                    if (st == null) continue;
                    Common.add(body, Cards.storyCard(CategoryStoriesActivity.this, st), 12);
                }
                // For example, page 1 of 3 adds the button again; after page 3 none is added and
                // paging stops.
                if (page < totalPages) {
                    moreBtn = Ui.ghostBtn(CategoryStoriesActivity.this, "আরও গল্প দেখুন");
                    Common.add(body, moreBtn, 16);
                    moreBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { loadMore(false); } });
                }
            }
            public void err(String m, int rs) {
                loading = false;
                if (isFinishing()) return;
                if (first) {
                    body.removeAllViews();
                    body.addView(Ui.errorBox(CategoryStoriesActivity.this, m, new View.OnClickListener() {
                        public void onClick(View v) { loadMore(true); }
                    }));
                } else {
                    // A failed later page keeps the cards already shown and restores the button
                    // label so the user can tap again. page is unchanged, so the same page is
                    // requested again.
                    Common.toastLong(CategoryStoriesActivity.this, m);
                    if (moreBtn != null) moreBtn.setText("আরও গল্প দেখুন");
                }
            }
        });
    }
}
