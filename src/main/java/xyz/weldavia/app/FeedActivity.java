/*
 * Shows a paged feed of posts. onCreate builds the screen and requests page 1, render rebuilds the
 * body from that reply, and the load-more button raises page and calls load(false), whose reply
 * appendItems adds as extra cards. The loading flag allows one request at a time and is cleared in
 * both callbacks. page and totalPages decide whether the button is shown. Posting, deleting and
 * coming back from the comments screen all restart from page 1 through load(true), while each
 * card's like is toggled at once and then matched to the server reply.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** ফিড — পেজ ধরে লোড, "আরও পোস্ট দেখুন"। */
public class FeedActivity extends Activity {

    /**
     * body holds the whole screen; listBox is the card container that each render creates anew, so
     * appendItems always adds to the current one.
     */
    private LinearLayout body, listBox;
    private EditText composer;
    private TextView loadMoreBtn;
    /**
     * page is the last requested page, counted from 1. totalPages comes from the server and is
     * kept at 1 or more.
     */
    private int page = 1, totalPages = 1;
    /**
     * openedComments is set just before the comments screen starts, so the next onResume reloads
     * once.
     */
    private boolean loading = false, openedComments = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "ফিড");
        load(true);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading from page 1 refreshes the comment counts. If a request is still running, the
        // flag stays set and the reload happens on a later resume.
        if (openedComments && !loading) { openedComments = false; load(true); }
    }

    private void load(boolean first) {
        // A call made while a request is pending is dropped, and that includes a load(true) from a
        // post or delete.
        if (loading) return;
        loading = true;
        // A first load resets to page 1 and swaps the content for a spinner. load(false) keeps the
        // existing cards and uses the page number the button already raised.
        if (first) { page = 1; body.removeAllViews(); body.addView(Ui.spinner(this)); }
        Api.get("/feed?page=" + page, new Api.Cb() {
            @Override public void ok(JSONObject p) {
                loading = false;
                // loading is cleared before this check, so a reply that arrives after finishing
                // still frees the guard but touches no views.
                if (isFinishing()) return;
                if (first) render(p); else appendItems(p);
            }
            @Override public void err(String m, int c) {
                loading = false;
                if (isFinishing()) return;
                if (first) {
                    body.removeAllViews();
                    body.addView(Ui.errorBox(FeedActivity.this, m, new View.OnClickListener() {
                        @Override public void onClick(View v) { load(true); } }));
                } else {
                    // ব্যর্থ পেজ আবার চেষ্টা করা যাবে
                    page--;
                    // Undoing the page bump makes the button show again. For example, if page 3
                    // fails, page goes back to 2 and 2 < totalPages, so the next click asks for
                    // page 3 again.
                    Common.toastLong(FeedActivity.this, m); updateLoadMore(); }
            }
        });
    }

    private void render(JSONObject p) {
        body.removeAllViews();
        // A missing or non-positive total_pages counts as 1, which hides the button because page
        // is 1.
        totalPages = Math.max(1, p.optInt("total_pages", 1));

        // enabled defaults to true, so only an explicit false shows the closed message and skips
        // the status row, composer, list and button.
        if (!p.optBoolean("enabled", true)) {
            body.addView(Ui.emptyText(this, "ফিড এখন বন্ধ আছে। পরে আবার দেখুন।"));
            return;
        }

        // স্ট্যাটাস রো
        LinearLayout statusBox = Ui.col(this);
        body.addView(statusBox, Ui.lpMatchWrap());
        Statuses.renderRow(this, statusBox);

        // The composer is built only when the server allows posting. doPost reads the composer
        // field that this sets.
        if (p.optBoolean("can_post", false)) {
            LinearLayout.LayoutParams cp = Ui.lpMatchWrap(); cp.topMargin = Ui.dp(this, 14);
            body.addView(composerCard(), cp);
        }

        listBox = Ui.col(this);
        body.addView(listBox, Ui.lpMatchWrap());

        // Null entries inside items are skipped, so they add no card.
        JSONArray items = p.optJSONArray("items");
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.emptyText(this, "এখনো ফিডে কোনো পোস্ট নেই। প্রথম পোস্টটি আপনিই করুন!"));
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) addCard(item);
            }
        }

        // আরও পোস্ট / লোড হচ্ছে / শেষ
        loadMoreBtn = Ui.ghostBtn(this, "আরও পোস্ট দেখুন");
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this, 16);
        body.addView(loadMoreBtn, lp);
        loadMoreBtn.setOnClickListener(new View.OnClickListener() {
            // page is raised before the request and the label shows loading. The error path lowers
            // page again and restores the label.
            @Override public void onClick(View v) { if (loading) return; page++; loadMoreBtn.setText("লোড হচ্ছে…"); load(false); } });
        updateLoadMore();
    }

    private void appendItems(JSONObject p) {
        // If total_pages is missing from a later page, the earlier total is kept instead of
        // falling back to 1.
        totalPages = Math.max(1, p.optInt("total_pages", totalPages));
        JSONArray items = p.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) addCard(item);
            }
        }
        updateLoadMore();
    }

    private void updateLoadMore() {
        // The button is null until a render with the feed enabled has run.
        if (loadMoreBtn == null) return;
        loadMoreBtn.setText("আরও পোস্ট দেখুন");
        // For example, page 2 of 3 keeps the button visible, while page 3 of 3 hides it.
        loadMoreBtn.setVisibility(page < totalPages ? View.VISIBLE : View.GONE);
    }

    private void addCard(JSONObject item) {
        View card = feedCard(item);
        LinearLayout.LayoutParams cl = Ui.lpMatchWrap(); cl.topMargin = Ui.dp(this, 14);
        // Cards go into listBox, which sits in body before the load-more button, so new cards
        // always appear above the button.
        listBox.addView(card, cl);
    }

    private View composerCard() {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout head = Ui.row(this);
        JSONObject me = AppData.user;
        ImageView mine = Cards.avatarView(this, me != null ? me.optString("avatar", "") : "", 38);
        head.addView(mine);
        TextView hint = Ui.text(this, "সবার সঙ্গে কিছু শেয়ার করুন", 14.5f, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams hp = Ui.lp(0, -2); hp.weight = 1; hp.leftMargin = Ui.dp(this, 10);
        head.addView(hint, hp);
        c.addView(head, Ui.lpMatchWrap());

        composer = Ui.field(this, "আজ কী ভাবছেন? ছোট্ট করে লিখুন…", true, false);
        LinearLayout.LayoutParams cp = Ui.lpMatchWrap(); cp.topMargin = Ui.dp(this, 12);
        c.addView(composer, cp);

        LinearLayout foot = Ui.row(this);
        LinearLayout.LayoutParams fl = Ui.lpMatchWrap(); fl.topMargin = Ui.dp(this, 10);
        c.addView(foot, fl);
        // The limit shown here is the same 2000 that doPost checks.
        TextView count = Ui.text(this, "সর্বোচ্চ " + Ui.bn(2000) + " অক্ষর", 12f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams clp = Ui.lp(0, -2); clp.weight = 1;
        foot.addView(count, clp);
        TextView post = Common.smallBtn(this, "পোস্ট করুন", true);
        foot.addView(post);
        post.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doPost(); } });
        return c;
    }

    private void doPost() {
        // Trimming makes text of only whitespace count as empty. The length check counts UTF-16
        // chars.
        String t = composer.getText().toString().trim();
        if (t.isEmpty()) { Common.toast(this, "আগে কিছু লিখুন।"); return; }
        if (t.length() > 2000) {
            Common.toastLong(this, "পোস্টটি বেশি লম্বা — সর্বোচ্চ " + Ui.bn(2000) + " অক্ষর।"); return; }
        // When the create call reaches its render callback, the composer is cleared and the feed
        // reloads from page 1 so the new post can appear.
        Common.post(this, "/feed/create", Common.obj("text", t), new Common.BodyCb() {
            @Override public void render(JSONObject p) {
                composer.setText("");
                // A pending post is waiting for approval. The server's message is shown when
                // present, and a default text is used when it is empty.
                if (p.optBoolean("pending", false)) {
                    String msg = p.optString("message", "");
                    Common.toastLong(FeedActivity.this,
                        msg.isEmpty() ? "পোস্টটি অনুমোদনের অপেক্ষায় আছে।" : msg);
                } else {
                    Common.toast(FeedActivity.this, "পোস্ট প্রকাশিত হয়েছে।");
                }
                load(true);
            }});
    }

    private View feedCard(final JSONObject item) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));

        JSONObject author = item.optJSONObject("author");
        LinearLayout head = Ui.row(this);
        ImageView av = Cards.avatarView(this, author != null ? author.optString("avatar", "") : "", 44);
        head.addView(av);
        LinearLayout nm = Ui.col(this);
        LinearLayout.LayoutParams nlp = Ui.lp(0, -2); nlp.weight = 1; nlp.leftMargin = Ui.dp(this, 11);
        head.addView(nm, nlp);
        String name = author != null ? author.optString("name", "") : "";
        boolean mem = author != null && author.optBoolean("is_member", false);
        // A crown is added after the name when the author is a member.
        TextView nameTv = Ui.text(this, mem ? name + "  👑" : name, 15f, 0xFF17211C, Ui.sansBold());
        nm.addView(nameTv, Ui.lpMatchWrap());
        String sub = Ui.relTime(item.optLong("time"));
        String lvl = author != null ? author.optString("level_name", "") : "";
        // The subtitle joins the level and the relative time as "level  ·  time". Either one alone
        // is shown by itself, and the line is left out when both are empty.
        if (!lvl.isEmpty()) sub = lvl + (sub.isEmpty() ? "" : "  ·  " + sub);
        if (!sub.isEmpty()) nm.addView(Ui.text(this, sub, 12.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        Cards.authorTap(this, av, author);
        Cards.authorTap(this, nameTv, author);

        // The delete icon appears only on the viewer's own posts. It asks for confirmation, posts
        // the delete, then reloads from page 1.
        if (item.optBoolean("is_mine", false)) {
            ImageView del = Ui.icon(this, R.drawable.ic_delete, 20, 0xFF64736A);
            del.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
            del.setLayoutParams(Ui.lp(Ui.dp(this, 34), Ui.dp(this, 34)));
            head.addView(del);
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ui.confirm(FeedActivity.this, "পোস্ট মুছবেন?", "এই পোস্টটি স্থায়ীভাবে মুছে যাবে।", "মুছে ফেলুন",
                        new Runnable() { @Override public void run() {
                            // optInt gives 0 when the id is missing, so the path then uses 0.
                            Common.post(FeedActivity.this, "/feed/" + item.optInt("id") + "/delete", new JSONObject(),
                                new Common.BodyCb() { @Override public void render(JSONObject p) {
                                    Common.toast(FeedActivity.this, "পোস্ট মুছে ফেলা হয়েছে।"); load(true); }});
                        }});
                }});
        }
        c.addView(head, Ui.lpMatchWrap());

        String text = item.optString("text", "");
        if (!text.isEmpty()) {
            TextView t = Ui.text(this, text, 15.5f, 0xFF17211C, Ui.sans());
            t.setLineSpacing(0, 1.45f);
            LinearLayout.LayoutParams tl = Ui.lpMatchWrap(); tl.topMargin = Ui.dp(this, 10);
            c.addView(t, tl);
        }

        String image = item.optString("image", "");
        // The literal text "null" is treated as no image, which covers a JSON null that was turned
        // into a string.
        if (!image.isEmpty() && !"null".equals(image)) {
            ImageView eim = new ImageView(this);
            eim.setScaleType(ImageView.ScaleType.CENTER_CROP);
            eim.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this, 14)));
            eim.setClipToOutline(true);
            // Clipping to a rounded outline matches the 14dp gradient background. The rectangle is
            // worked out from the view's size at draw time.
            eim.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(FeedActivity.this, 14)); } });
            LinearLayout.LayoutParams il = Ui.lp(-1, Ui.dp(this, 200)); il.topMargin = Ui.dp(this, 12);
            c.addView(eim, il);
            Img.load(image, eim, false);
        }

        View div = new View(this); div.setBackgroundColor(0xFFE2DAC6);
        LinearLayout.LayoutParams dl = Ui.lp(-1, Ui.dp(this, 1)); dl.topMargin = Ui.dp(this, 12);
        c.addView(div, dl);

        LinearLayout actions = Ui.row(this);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams al = Ui.lpMatchWrap(); al.topMargin = Ui.dp(this, 6);
        c.addView(actions, al);

        // লাইক — লোকালি টগল
        final boolean[] liked = { item.optBoolean("liked_by_me", false) };
        final int[] likes = { item.optInt("likes") };
        final LinearLayout likeBox = Ui.row(this);
        likeBox.setGravity(Gravity.CENTER);
        likeBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        final ImageView likeIc = Ui.icon(this, liked[0] ? R.drawable.ic_favorite : R.drawable.ic_favorite_border, 20, 0xFFC93A26);
        likeBox.addView(likeIc);
        final TextView likeNum = Ui.text(this, Ui.bn(likes[0]), 14, liked[0] ? 0xFFC93A26 : 0xFF64736A, Ui.sansBold());
        LinearLayout.LayoutParams lnl = Ui.lp(-2, -2); lnl.leftMargin = Ui.dp(this, 6);
        likeBox.addView(likeNum, lnl);
        LinearLayout.LayoutParams alb = Ui.lp(0, -2); alb.weight = 1;
        actions.addView(likeBox, alb);
        likeBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                liked[0] = !liked[0];
                // The like is applied at once and kept at 0 or more. For example, liked with 5
                // likes, a tap makes it unliked with 4.
                likes[0] += liked[0] ? 1 : -1; if (likes[0] < 0) likes[0] = 0;
                paintLike(likeIc, likeNum, liked[0], likes[0]);
                Api.post("/feed/" + item.optInt("id") + "/like", new JSONObject(), new Api.Cb() {
                    @Override public void ok(JSONObject p) {
                        // Values from the server win. A field missing from the reply keeps the
                        // local guess.
                        liked[0] = p.optBoolean("liked", liked[0]);
                        likes[0] = p.optInt("likes", likes[0]);
                        paintLike(likeIc, likeNum, liked[0], likes[0]);
                    }
                    @Override public void err(String m, int code) {
                        // On error the state is flipped back with the same step, undoing the
                        // earlier change, and the message is shown.
                        liked[0] = !liked[0];
                        likes[0] += liked[0] ? 1 : -1; if (likes[0] < 0) likes[0] = 0;
                        paintLike(likeIc, likeNum, liked[0], likes[0]);
                        Common.toastLong(FeedActivity.this, m); }
                });
            }});

        // কমেন্ট
        LinearLayout commentBox = Ui.row(this);
        commentBox.setGravity(Gravity.CENTER);
        commentBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        commentBox.addView(Ui.icon(this, R.drawable.ic_chat_bubble_outline, 20, 0xFF64736A));
        // This count is never changed on the card itself. The reload in onResume after the
        // comments screen refreshes it.
        TextView commentNum = Ui.text(this, Ui.bn(item.optInt("comments")) + " মন্তব্য", 14, 0xFF64736A, Ui.sansBold());
        LinearLayout.LayoutParams cnl = Ui.lp(-2, -2); cnl.leftMargin = Ui.dp(this, 6);
        commentBox.addView(commentNum, cnl);
        LinearLayout.LayoutParams acb = Ui.lp(0, -2); acb.weight = 1;
        actions.addView(commentBox, acb);
        commentBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(FeedActivity.this, FeedCommentsActivity.class);
                i.putExtra("feed_id", item.optInt("id"));
                JSONObject author = item.optJSONObject("author");
                i.putExtra("author_name", author != null ? author.optString("name", "") : "");
                // The flag is set before startActivity, so the onResume that follows the return
                // sees it.
                openedComments = true;
                startActivity(i);
            }});
        return c;
    }

    /**
     * The quick toggle, the server match and the rollback all use this method, so the icon, number
     * and colour always change together.
     */
    private void paintLike(ImageView ic, TextView num, boolean liked, int count) {
        ic.setImageResource(liked ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        num.setText(Ui.bn(Integer.valueOf(count)));
        int color = liked ? 0xFFC93A26 : 0xFF64736A;
        num.setTextColor(color);
    }
}
