/*
 * Full-screen viewer that steps through the statuses in Statuses.cache, starting at the intent's
 * "index" extra. The touch listener turns swipes and taps into next() or prev(), and each step
 * rebuilds the whole screen through render() for the current index. Moving past the last status,
 * or finding an empty cache or a missing entry, closes the viewer.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * স্ট্যাটাস ভিউয়ার
 * full-screen, segmented progress (Statuses.cache), touch navigation, index traversal
 */
public class StatusViewerActivity extends Activity {
    private FrameLayout root;
    /**
     * Position in Statuses.cache of the status being shown.
     */
    private int index;
    /**
     * X coordinate of the last ACTION_DOWN, used on ACTION_UP to measure the swipe distance.
     */
    private float downX;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.initFonts(this); Session.restore(this);
        index = getIntent().getIntExtra("index", 0);
        root = new FrameLayout(this); root.setBackgroundColor(0xFF063B2A);
        Ui.applyInsets(root, true, true); setContentView(root);
        render();
        root.setOnTouchListener(new View.OnTouchListener(){ public boolean onTouch(View v, MotionEvent ev){
            // Consuming ACTION_DOWN is required for this listener to receive the matching
            // ACTION_UP.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) { downX = ev.getX(); return true; }
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                float dx = ev.getX() - downX; int w = v.getWidth();
                // A horizontal move of more than 60 px counts as a swipe, where leftward means
                // next. Anything smaller is a tap: the left third goes back, and the rest goes
                // forward. With a width of 900, a tap at x=250 is below 300 and calls prev().
                if (Math.abs(dx) > 60) { if (dx < 0) next(); else prev(); }
                else { if (ev.getX() < w/3f) prev(); else next(); }
                return true;
            }
            return true;
        }});
    }

    /**
     * A null cache counts as empty, which makes render() close the viewer.
     */
    private int count(){ return Statuses.cache != null ? Statuses.cache.length() : 0; }
    /**
     * next() on the last status closes the viewer; prev() on the first does nothing.
     */
    private void next(){ if (index + 1 < count()) { index++; render(); } else finish(); }
    private void prev(){ if (index > 0) { index--; render(); } }

    private void render() {
        root.removeAllViews();
        // Also guards against an index beyond the cache, for example one passed in the intent.
        if (count() == 0 || index >= count()) { finish(); return; }
        JSONObject st = Statuses.cache.optJSONObject(index);
        if (st == null) { finish(); return; }
        String image = st.optString("image","");
        boolean hasImage = !image.isEmpty() && !"null".equals(image);
        if (hasImage) {
            ImageView bg = new ImageView(this); bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(bg, new FrameLayout.LayoutParams(-1,-1)); Img.load(image, bg, false);
        }
        LinearLayout o = Ui.col(this); o.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,24));

        LinearLayout bars = Ui.row(this);
        // One equal-width bar per status; bars up to and including index are solid and the rest
        // translucent. With 4 statuses and index 1, the first two bars are solid.
        for (int i=0;i<count();i++){ View b = new View(this); b.setBackground(Ui.round(this, i<=index ? 0xFFFFFFFF : Ui.alpha(0xFFFFFFFF, 90), 999)); LinearLayout.LayoutParams lp = Ui.lp(0, Ui.dp(this,3)); lp.weight=1; if(i>0) lp.leftMargin = Ui.dp(this,5); bars.addView(b, lp); }
        o.addView(bars, Ui.lpMatchWrap());

        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap(); hp.topMargin = Ui.dp(this,14);
        head.addView(Cards.avatarView(this, st.optString("avatar"), 42));
        LinearLayout info = Ui.col(this); LinearLayout.LayoutParams il = Ui.lp(0,-2); il.weight=1; il.leftMargin = Ui.dp(this,10);
        head.addView(info, il);
        info.addView(Ui.text(this, st.optString("author"), 16, 0xFFFFFFFF, Ui.sansBold()), Ui.lpMatchWrap());
        info.addView(Ui.text(this, Ui.relTime(st.optLong("time")) + " · ২৪ ঘণ্টার স্ট্যাটাস", 12.5f, Ui.alpha(0xFFFFFFFF, 210), Ui.sans()), Ui.lpMatchWrap());
        ImageView close = Ui.icon(this, R.drawable.ic_close, 26, 0xFFFFFFFF);
        close.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));
        close.setLayoutParams(Ui.lp(Ui.dp(this,42),Ui.dp(this,42)));
        close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); }}); head.addView(close);
        o.addView(head, hp);

        // The weighted spacer takes up the free height, pushing the status text to the bottom of
        // the screen.
        View spacer = new View(this); LinearLayout.LayoutParams sp = Ui.lp(-1, 0); sp.weight = 1; o.addView(spacer, sp);
        String text = st.optString("text","");
        if (!text.isEmpty()) {
            TextView t = Ui.text(this, text, 21, 0xFFFFFFFF, Ui.serifBold()); t.setGravity(Gravity.CENTER);
            // Without a background image the text gets the larger 26 size. Over an image it
            // gets a translucent rounded backing so the text stays readable.
            if (!hasImage) t.setTextSize(26);
            else { t.setBackground(Ui.round(this, Ui.alpha(0xFF063B2A, 170), 16)); t.setPadding(Ui.dp(this,18),Ui.dp(this,14),Ui.dp(this,18),Ui.dp(this,14)); }
            o.addView(t, Ui.lpMatchWrap());
        }
        root.addView(o, new FrameLayout.LayoutParams(-1,-1));
    }
}
