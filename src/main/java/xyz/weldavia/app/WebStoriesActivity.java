/*
 * Loads web stories from /web-stories and renders each one as a tappable card. A tap replaces the
 * whole content view with a full-screen viewer built in code. The items array and the idx index
 * are shared state: renderList stores items, openViewer sets idx, and move and showCurrent read
 * both to page through stories and redraw the progress segments. A non-null viewer field marks
 * viewer mode. Leaving the viewer rebuilds the list screen from scratch and fetches the data
 * again.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web Stories — /web-stories থেকে লোড করা তালিকা ও পূর্ণ স্ক্রিন ভিউয়ার।
 * গ্রেডিয়েন্ট কভার, সিরিফ টাইটেল।
 */
public class WebStoriesActivity extends Activity {

    private LinearLayout body;
    /**
     * Holds the last loaded array; the viewer indexes into it, so renderList must set it before
     * any card can open the viewer.
     */
    private JSONArray items;
    // viewer
    private FrameLayout viewer;
    private ImageView vImage;
    private TextView vTitle, vExcerpt, vAuthor, vRead;
    private LinearLayout vSegs;
    /**
     * Index of the story shown in the viewer; move keeps it between 0 and items.length()-1.
     */
    private int idx = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "ওয়েব স্টোরিজ");
        load();
    }

    private void load() {
        // The reload callback just calls this method again, and the fetched body is handed to
        // renderList.
        Common.fetch(this, body, "/web-stories", new Common.Reload() { public void load() { WebStoriesActivity.this.load(); } },
            new Common.BodyCb() { public void render(JSONObject j) { renderList(j); } });
    }

    private void renderList(JSONObject j) {
        items = j.optJSONArray("items");
        Common.add(body, Common.infoCard(this, "ঝটপট গল্পের ঝলক", "কার্ডে চাপ দিলে পুরো স্ক্রিনে স্টোরি খুলবে — ডানে চাপ দিলে পরেরটি, বামে চাপ দিলে আগেরটি।"), 6);
        // The info card is added before the empty check, so it appears even when there are no
        // stories.
        if (items == null || items.length() == 0) { body.addView(Ui.emptyText(this, "এখনো কোনো ওয়েব স্টোরি প্রকাশিত হয়নি।")); return; }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            // Non-object entries are skipped, but pos still takes the raw index i, so the viewer
            // index matches positions in items.
            if (it == null) continue;
            LinearLayout r = Ui.row(this); r.setBackground(Ui.cardBg(this)); r.setElevation(Ui.dp(this, 2));
            r.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The gradient stays visible behind the cover when no image is given or while the
            // image is loading.
            iv.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 12)));
            r.addView(iv, Ui.lp(Ui.dp(this, 62), Ui.dp(this, 86)));
            String img = it.optString("image", ""); if (!img.isEmpty() && !"null".equals(img)) Img.load(img, iv, false);
            LinearLayout col = Ui.col(this);
            // Zero width plus weight 1 makes the text column fill the space left beside the 62dp
            // cover.
            LinearLayout.LayoutParams lp = Ui.lp(0, -2); lp.weight = 1; lp.leftMargin = Ui.dp(this, 12);
            r.addView(col, lp);
            col.addView(Ui.text(this, it.optString("title"), 16, 0xFF17211C, Ui.serifBold()), Ui.lpMatchWrap());
            String ex = it.optString("excerpt", "");
            if (!ex.isEmpty()) { TextView ext = Ui.text(this, ex, 13, 0xFF64736A, Ui.sans()); ext.setMaxLines(2); ext.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams lp2 = Ui.lpMatchWrap(); lp2.topMargin = Ui.dp(this, 4); col.addView(ext, lp2); }
            String an = Cards.authorName(it); if (!an.isEmpty()) { TextView av = Ui.text(this, an, 12.5f, 0xFF08503A, Ui.sansSemi()); LinearLayout.LayoutParams lp3 = Ui.lpMatchWrap(); lp3.topMargin = Ui.dp(this, 5); col.addView(av, lp3); }
            // i is copied into a final local so the click listener captures this card's own index.
            final int pos = i; r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openViewer(pos); } });
            Common.add(body, r, 12);
        }
    }

    // ---- viewer ----
    private void openViewer(int start) {
        // The whole viewer is rebuilt on each open, and the vImage, vTitle and related fields are
        // rebound to the new views.
        idx = start;
        viewer = new FrameLayout(this); viewer.setBackgroundColor(0xFF0B1F14);
        Ui.applyInsets(viewer, true, true);
        vImage = new ImageView(this); vImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewer.addView(vImage, new FrameLayout.LayoutParams(-1, -1));
        // bottom scrim
        View scrim = new View(this); scrim.setBackgroundColor(Ui.alpha(0xFF000000, 120));
        // Children of a FrameLayout draw in the order they are added, so the 300dp bottom scrim
        // sits over the image and under the bottom text, darkening it for the white title.
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(-1, Ui.dp(this, 300)); sl.gravity = Gravity.BOTTOM;
        viewer.addView(scrim, sl);

        // top bar: progress segments + close
        LinearLayout top = Ui.col(this); top.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), 0);
        vSegs = Ui.row(this); top.addView(vSegs, Ui.lpMatchWrap());
        LinearLayout head = Ui.row(this);
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap(); hp.topMargin = Ui.dp(this, 10); top.addView(head, hp);
        vAuthor = Ui.text(this, "", 13.5f, 0xFFFFFFFF, Ui.sansBold());
        LinearLayout.LayoutParams ap = Ui.lp(0, -2); ap.weight = 1; head.addView(vAuthor, ap);
        ImageView close = Ui.icon(this, R.drawable.ic_close, 26, 0xFFFFFFFF); close.setPadding(Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6));
        head.addView(close, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { closeViewer(); } });
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -2); tp.gravity = Gravity.TOP; viewer.addView(top, tp);

        // bottom text
        LinearLayout bot = Ui.col(this); bot.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 26));
        vTitle = Ui.text(this, "", 24, 0xFFFFFFFF, Ui.serifBold()); bot.addView(vTitle, Ui.lpMatchWrap());
        vExcerpt = Ui.text(this, "", 14.5f, Ui.alpha(0xFFFFFFFF, 225), Ui.sans()); vExcerpt.setMaxLines(4); vExcerpt.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ep = Ui.lpMatchWrap(); ep.topMargin = Ui.dp(this, 8); bot.addView(vExcerpt, ep);
        vRead = Ui.text(this, "পুরো গল্প পড়ুন", 15, 0xFF063B2A, Ui.sansBold()); vRead.setGravity(Gravity.CENTER);
        vRead.setBackground(Ui.round(this, 0xFFF6EBCB, 999)); vRead.setPadding(Ui.dp(this,22),Ui.dp(this,12),Ui.dp(this,22),Ui.dp(this,12));
        LinearLayout.LayoutParams rp = Ui.lp(-2, -2); rp.topMargin = Ui.dp(this, 16); bot.addView(vRead, rp);
        vRead.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The item is looked up from idx at click time, so the button always opens the story
            // currently on screen.
            JSONObject it = items != null ? items.optJSONObject(idx) : null;
            // The id > 0 check here matches the visibility rule in showCurrent, where the button
            // is hidden for stories without an id.
            if (it != null && it.optInt("id") > 0) Cards.openStoryById(WebStoriesActivity.this, it.optInt("id"), it.optString("title"));
        }});
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2); bp.gravity = Gravity.BOTTOM; viewer.addView(bot, bp);

        // tap / swipe navigation
        viewer.setOnTouchListener(new View.OnTouchListener() { private float downX;
            // Returning true on ACTION_DOWN is required to receive the matching ACTION_UP. A
            // horizontal drag of more than 60dp counts as a swipe, and a leftward swipe (dx < 0)
            // goes forward. Anything smaller is a tap decided by screen half. Taps in the bottom
            // quarter do nothing: on a 1000px-tall view, a tap at y=800 neither moves forward nor
            // back.
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) { downX = e.getX(); return true; }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    float dx = e.getX() - downX;
                    if (Math.abs(dx) > Ui.dp(WebStoriesActivity.this, 60)) move(dx < 0 ? 1 : -1);
                    else if (e.getY() < v.getHeight() * 0.75f) move(e.getX() > v.getWidth() / 2f ? 1 : -1);
                    return true;
                }
                return false;
            }});
        setContentView(viewer);
        showCurrent();
    }

    /**
     * Going back from the first story does nothing, while going forward from the last story closes
     * the viewer.
     */
    private void move(int d) {
        int n = idx + d;
        if (items == null) return;
        if (n < 0) return;
        if (n >= items.length()) { closeViewer(); return; }
        idx = n; showCurrent();
    }

    private void showCurrent() {
        if (items == null) return;
        JSONObject it = items.optJSONObject(idx); if (it == null) return;
        String img = it.optString("image", "");
        // The previous drawable is cleared first, so the old story's image does not linger if the
        // new one has no image or loads slowly.
        vImage.setImageDrawable(null); vImage.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, 0)); // fallback gradient
        if (!img.isEmpty() && !"null".equals(img)) Img.load(img, vImage, false);
        vTitle.setText(it.optString("title")); vExcerpt.setText(it.optString("excerpt", ""));
        String an = Cards.authorName(it); vAuthor.setText(an);
        vRead.setVisibility(it.optInt("id") > 0 ? View.VISIBLE : View.GONE);
        // segments
        vSegs.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            View seg = new View(this); seg.setBackground(Ui.round(this, i <= idx ? 0xFFFFFFFF : Ui.alpha(0xFFFFFFFF, 90), 999));
            // Zero width with equal weights splits the bar evenly, with a 5dp gap before every
            // segment except the first.
            LinearLayout.LayoutParams lp = Ui.lp(0, Ui.dp(this, 3)); lp.weight = 1; if (i > 0) lp.leftMargin = Ui.dp(this, 5);
            vSegs.addView(seg, lp);
        }
    }

    /**
     * Clearing viewer switches back handling to default, and a fresh list screen is scaffolded and
     * reloaded rather than restored.
     */
    private void closeViewer() { viewer = null; body = Common.scaffold(this, "ওয়েব স্টোরিজ"); load(); }

    @Override public void onBackPressed() { if (viewer != null) closeViewer(); else super.onBackPressed(); }
}
