/*
 * Shows the writer's book list fetched from "/writer/books" via Common.fetch, under a hero header
 * and two buttons. The buttons open BookEditorActivity for a new book and PostEditorActivity for a
 * new story. Each book row opens BookManageActivity with the book's id, title and full JSON. load
 * runs on creation and again on every later resume, so books created or edited in those screens
 * appear when the user returns.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** রাইটার স্টুডিও — বই তালিকা + নতুন বই/গল্প তৈরি + বইয়ের ম্যানেজ স্ক্রিনে পৌঁছানো। */
public class WriterStudioActivity extends Activity {

    private LinearLayout body;
    /**
     * Stays false until the first onResume, which follows onCreate, so that first resume does not
     * request the list a second time.
     */
    private boolean resumedOnce = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "রাইটার স্টুডিও");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumedOnce) load(); // প্রথমবারের পরে ফিরে এলে তালিকা আবার লোড হয়
        // Set after the check, so only the very first resume is skipped and every later return
        // triggers load.
        resumedOnce = true;
    }

    private void load() {
        // The Reload callback re-enters load for retries; the BodyCb hands the parsed object to
        // renderStudio.
        Common.fetch(this, body, "/writer/books", new Common.Reload() {
            public void load() { WriterStudioActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) { renderStudio(d); }
        });
    }

    private void renderStudio(JSONObject d) {
        // হিরো
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        LinearLayout hr = Ui.row(this);
        LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(this, Ui.alpha(Color.WHITE, 45), 14));
        badge.addView(Ui.icon(this, R.drawable.ic_edit, 26, Color.WHITE));
        hr.addView(badge, Ui.lp(Ui.dp(this, 50), Ui.dp(this, 50)));
        LinearLayout ht = Ui.col(this);
        LinearLayout.LayoutParams htlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        htlp.weight = 1f; htlp.leftMargin = Ui.dp(this, 14);
        hr.addView(ht, htlp);
        ht.addView(Ui.text(this, "রাইটার স্টুডিও", 21, Color.WHITE, Ui.serifBold()), Ui.lpMatchWrap());
        ht.addView(Ui.text(this, "বই ও গল্প লিখুন অ্যাপ থেকেই — সাইটের সঙ্গে কানেক্টেড",
                13, Ui.alpha(Color.WHITE, 205), Ui.sans()), Ui.lpMatchWrap());
        hero.addView(hr, Ui.lpMatchWrap());
        Common.add(body, hero, 6);

        // অ্যাকশন বাটন: নতুন বই + নতুন গল্প
        LinearLayout act = Ui.row(this);
        // TOP gravity keeps both buttons aligned at their top edges if one of them wraps to more
        // lines.
        act.setGravity(Gravity.TOP);
        TextView nb = Ui.primaryBtn(this, "＋ নতুন বই");
        // Both buttons use width 0 and weight 1, so they split the row evenly; the second button's
        // 12dp left margin forms the gap between them.
        LinearLayout.LayoutParams blp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.weight = 1f;
        act.addView(nb, blp);
        nb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(WriterStudioActivity.this, BookEditorActivity.class));
        }});
        TextView np = Ui.text(this, "নতুন গল্প লিখুন", 16, Color.WHITE, Ui.sansBold());
        np.setGravity(Gravity.CENTER);
        np.setBackground(Ui.round(this, 0xFFB07D10, 14));
        np.setPadding(Ui.dp(this, 20), Ui.dp(this, 15), Ui.dp(this, 20), Ui.dp(this, 15));
        LinearLayout.LayoutParams plp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.weight = 1f; plp.leftMargin = Ui.dp(this, 12);
        act.addView(np, plp);
        np.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(WriterStudioActivity.this, PostEditorActivity.class));
        }});
        Common.add(body, act, 16);

        // বইয়ের তালিকা
        body.addView(Ui.sectionHeader(this, "আমার বই", R.drawable.ic_library_books), Ui.lpMatchWrap());
        JSONArray items = d.optJSONArray("items");
        // With no items, an info card explains how to start and the method returns early, so
        // nothing follows the section header.
        if (items == null || items.length() == 0) {
            Common.add(body, Common.infoCard(this, "এখনো কোনো বই নেই",
                    "“নতুন বই” বাটনে ট্যাপ করে প্রথম বইটি তৈরি করুন। বই তৈরি হলে পর্ব যোগ করে ধারাবাহিকভাবে প্রকাশ করতে পারবেন।"), 14);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject bk = items.optJSONObject(i);
            // Null entries are skipped rather than rendered as empty rows.
            if (bk == null) continue;
            Common.add(body, bookRow(bk), 12);
        }
    }

    private View bookRow(final JSONObject bk) {
        LinearLayout r = Ui.row(this);
        r.setBackground(Ui.cardBg(this));
        r.setElevation(Ui.dp(this, 2));
        r.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));

        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient background serves as the cover placeholder and stays visible when no cover
        // URL is loaded.
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this, 12)));
        r.addView(cover, Ui.lp(Ui.dp(this, 66), Ui.dp(this, 90)));
        String cu = bk.optString("cover", "");
        // optString gives the text "null" for a JSON null, so both an empty string and that
        // literal skip the image load.
        if (!cu.isEmpty() && !"null".equals(cu)) Img.load(cu, cover, false);

        LinearLayout info = Ui.col(this);
        LinearLayout.LayoutParams ilp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.weight = 1f; ilp.leftMargin = Ui.dp(this, 12);
        r.addView(info, ilp);

        LinearLayout chips = Ui.row(this);
        chips.addView(Writer.bookStatusChip(this, bk.optString("status", "")));
        String ps = bk.optString("post_status", "");
        // The post-status chip appears only for a non-empty status other than "publish"; a
        // published book shows just its book-status chip.
        if (!ps.isEmpty() && !"publish".equals(ps)) {
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams c2 = Ui.lp(-2, -2);
            c2.leftMargin = Ui.dp(this, 6);
            chips.addView(Writer.postStatusChip(this, ps), c2);
        }
        info.addView(chips, Ui.lpMatchWrap());

        TextView t = Ui.text(this, bk.optString("title"), 16.5f, 0xFF17211C, Ui.serifBold());
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this, 6);
        info.addView(t, tlp);

        LinearLayout stats = Ui.row(this);
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap(); slp.topMargin = Ui.dp(this, 7);
        stats.addView(Cards.stat(this, R.drawable.ic_menu_book, Ui.bn(Integer.valueOf(bk.optInt("chapters"))) + " পর্ব", 0xFF0B6E4F));
        stats.addView(Cards.stat(this, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(bk.optInt("views"))), 0xFF64736A));
        stats.addView(Cards.stat(this, R.drawable.ic_favorite, Ui.bn(Integer.valueOf(bk.optInt("loves"))), 0xFFC93A26));
        stats.addView(Cards.stat(this, R.drawable.ic_people, Ui.bn(Integer.valueOf(bk.optInt("followers"))), 0xFF64736A));
        info.addView(stats, slp);

        r.addView(Ui.icon(this, R.drawable.ic_chevron_right, 22, 0xFF64736A));

        // The captured bk supplies the extras, and book_json carries the whole object as a string
        // alongside the separate id and title.
        r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent i = new Intent(WriterStudioActivity.this, BookManageActivity.class);
            i.putExtra("book_id", bk.optInt("id"));
            i.putExtra("title", bk.optString("title"));
            i.putExtra("book_json", bk.toString());
            startActivity(i);
        }});
        return r;
    }
}
