/*
 * Shows the signed-in user's yearly summary, loaded from the "/wrapped" path, as a scrollable
 * screen, and lets the user share it as plain text. onCreate builds the scaffold and keeps its
 * container in body. load asks Common.fetch for the data, passing a retry callback and a render
 * callback. renderWrapped appends views to body from top to bottom: hero, a grid of stat cards, an
 * optional top-post card, a share button and a footer. The share button reuses the same
 * JSONObject, so the shared text reflects the values the screen displays.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Year-in-review screen: shows the signed-in user's yearly stats loaded from
 * the {@code /wrapped} endpoint, their top post, and lets them share a text summary.
 */
public class WrappedActivity extends Activity {

    /**
     * Container returned by Common.scaffold. Every section is appended here in order, so it must
     * be set before load or addStatRow run.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scaffold must come before load because both the fetch call and the render code write
        // into body.
        body = Common.scaffold(this, "বছরের সারসংক্ষেপ");
        load();
    }

    private void load() {
        // The Reload callback calls this same load again, so a retry repeats the identical
        // "/wrapped" request. The BodyCb callback hands the received object to renderWrapped.
        Common.fetch(this, body, "/wrapped", new Common.Reload() {
            public void load() { WrappedActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) { renderWrapped(d); }
        });
    }

    /**
     * d is final so the share button's click listener can capture it. Views are added in a fixed
     * order, so their positions on screen follow the order of the code below.
     */
    private void renderWrapped(final JSONObject d) {
        // optInt returns 0 when "year" is missing or not numeric, so a bad payload shows 0 instead
        // of throwing.
        final int year = d.optInt("year");
        // Falls back to an empty name when AppData.user is null or has no "name" key. An empty
        // name suppresses the greeting line further down.
        String name = AppData.user != null ? AppData.user.optString("name", "") : "";

        // --- celebration hero ----------------------------------------
        LinearLayout hero = Ui.col(this);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setBackground(Ui.gradient3(0xFF0B6E4F, 0xFF08503A, 0xFFB07D10, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 24));
        body.addView(hero, Ui.lpMatchWrap());

        LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 40), 999));
        badge.addView(Ui.icon(this, R.drawable.ic_celebration, 36, 0xFFFFFFFF));
        // The badge is a fixed square, so the celebration icon stays centred regardless of the
        // hero's width.
        hero.addView(badge, Ui.lp(Ui.dp(this, 72), Ui.dp(this, 72)));

        TextView title = Ui.text(this, Ui.bn(year) + " \u09b8\u09be\u09b2\u09c7\u09b0 \u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf \u09af\u09be\u09a4\u09cd\u09b0\u09be", 24, 0xFFFFFFFF, Ui.serifBold());
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap();
        tlp.topMargin = Ui.dp(this, 14);
        hero.addView(title, tlp);

        // The personalised subtitle is skipped entirely for an empty name rather than shown with a
        // leading comma.
        if (!name.isEmpty()) {
            TextView sub = Ui.text(this, name + ", এই বছরটা কেমন কাটল দেখুন", 14, Ui.alpha(0xFFFFFFFF, 215), Ui.sans());
            sub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams slp = Ui.lpMatchWrap();
            slp.topMargin = Ui.dp(this, 4);
            hero.addView(sub, slp);
        }

        // --- stat grid -- 2 per row -------------------------------------
        addStatRow(stat(R.drawable.ic_article, d.optInt("posts"), "লেখা প্রকাশ", 0xFF0B6E4F),
                   stat(R.drawable.ic_visibility, d.optInt("views"), "মোট ভিউ", 0xFFB07D10));
        // Each addStatRow call places exactly two stats side by side. Any count absent from the
        // payload shows as 0 through optInt.
        addStatRow(stat(R.drawable.ic_favorite, d.optInt("love_received"), "\u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09be \u09aa\u09c7\u09af\u09bc\u09c7\u099b\u09c7\u09a8", 0xFFC93A26),
                   stat(R.drawable.ic_star, d.optInt("points"), "\u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", 0xFFB07D10));
        addStatRow(stat(R.drawable.ic_workspace_premium, d.optInt("badges"), "ব্যাজ", 0xFF0B6E4F),
                   stat(R.drawable.ic_quiz, d.optInt("quizzes"), "কুইজ খেলেছেন", 0xFF08503A));
        addStatRow(stat(R.drawable.ic_menu_book, d.optInt("books_finished"), "বই শেষ করেছেন", 0xFF08503A),
                   stat(R.drawable.ic_local_fire_department, d.optInt("streak"), "দিনের লগইন স্ট্রিক", 0xFFE07B24));

        // --- top post story card -----------------------------------------
        JSONObject topPost = d.optJSONObject("top_post");
        // optJSONObject returns null when "top_post" is absent or not an object, and then both the
        // header and the story card are omitted.
        if (topPost != null) {
            body.addView(Ui.sectionHeader(this, "এই বছরের সেরা লেখা", R.drawable.ic_emoji_events),
                    Ui.lpMatchWrap());
            View story = Cards.storyCard(this, topPost);
            LinearLayout.LayoutParams slp = Ui.lpMatchWrap();
            slp.topMargin = Ui.dp(this, 12);
            body.addView(story, slp);
        }

        // --- share summary CTA ---------------------------------------------
        TextView share = Ui.primaryBtn(this, "\u09b8\u09be\u09b0\u09b8\u0982\u0995\u09cd\u09b7\u09c7\u09aa \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8");
        LinearLayout.LayoutParams shp = Ui.lpMatchWrap();
        shp.topMargin = Ui.dp(this, 24);
        body.addView(share, shp);
        // The listener passes the same d that was rendered, so no second fetch happens when
        // sharing.
        share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shareSummary(d); } });

        TextView foot = Ui.text(this, "\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf\u09b0 \u09b8\u0999\u09cd\u0997\u09c7 \u09a5\u09be\u0995\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6\u0964 \u09b8\u09be\u09ae\u09a8\u09c7\u09b0 \u09ac\u099b\u09b0 \u0986\u09b0\u0993 \u09b8\u09c1\u09a8\u09cd\u09a6\u09b0 \u09b9\u09cb\u0995!", 13.5f, 0xFF64736A, Ui.sans());
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams flp = Ui.lpMatchWrap();
        flp.topMargin = Ui.dp(this, 16);
        body.addView(foot, flp);
    }

    // --- layout helpers --------------------------------------------------
    private void addStatRow(View left, View right) {
        // Both cards get width 0 with weight 1, so the row splits evenly between them. Only the
        // right card gets a left margin, so the gap appears once, between the two cards.
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rlp = Ui.lpMatchWrap();
        rlp.topMargin = Ui.dp(this, 14);
        body.addView(row, rlp);
        // Width 0 is needed for weight to decide the size. A wrap-content width would let a long
        // label widen one card.
        LinearLayout.LayoutParams llp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.weight = 1f;
        row.addView(left, llp);
        LinearLayout.LayoutParams rlp2 = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp2.weight = 1f;
        rlp2.leftMargin = Ui.dp(this, 14);
        row.addView(right, rlp2);
    }

    /**
     * Builds one stat card, top to bottom: a rounded bubble holding the icon, the number, then the
     * label. The same color drives both the icon and its bubble background, so each card has one
     * accent.
     */
    private View stat(int iconRes, int value, String label, int color) {
        LinearLayout card = Ui.card(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 16));
        LinearLayout bubble = Ui.col(this);
        bubble.setGravity(Gravity.CENTER);
        // The bubble's background is derived from the card's own color argument, which keeps it
        // matched to the icon tint.
        bubble.setBackground(Ui.round(this, Ui.alpha(color, 28), 14));
        bubble.addView(Ui.icon(this, iconRes, 26, color));
        card.addView(bubble, Ui.lp(Ui.dp(this, 50), Ui.dp(this, 50)));
        TextView num = Ui.text(this, Ui.bn(value), 24, 0xFF17211C, Ui.serifBold());
        num.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = Ui.lpMatchWrap();
        nlp.topMargin = Ui.dp(this, 10);
        card.addView(num, nlp);
        TextView l = Ui.text(this, label, 13, 0xFF64736A, Ui.sansSemi());
        l.setGravity(Gravity.CENTER);
        card.addView(l, Ui.lpMatchWrap());
        return card;
    }

    /**
     * Builds the text lines in the same order as the on-screen grid. Each count is read through
     * optInt, so missing values appear as 0 here too.
     */
    private void shareSummary(JSONObject d) {
        StringBuilder sb = new StringBuilder();
        sb.append("\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf\u09a4\u09c7 \u0986\u09ae\u09be\u09b0 ").append(Ui.bn(d.optInt("year"))).append(" সালের যাত্রা\n");
        sb.append("লেখা প্রকাশ: ").append(Ui.bn(d.optInt("posts"))).append("টি\n");
        sb.append("মোট ভিউ: ").append(Ui.bn(d.optInt("views"))).append("\n");
        sb.append("\u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09be \u09aa\u09c7\u09af\u09bc\u09c7\u099b\u09bf: ").append(Ui.bn(d.optInt("love_received"))).append("\n");
        sb.append("\u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f: ").append(Ui.bn(d.optInt("points"))).append("\n");
        sb.append("ব্যাজ: ").append(Ui.bn(d.optInt("badges"))).append("টি\n");
        sb.append("কুইজ খেলেছি: ").append(Ui.bn(d.optInt("quizzes"))).append("টি\n");
        sb.append("বই শেষ করেছি: ").append(Ui.bn(d.optInt("books_finished"))).append("টি\n");
        sb.append("লগইন স্ট্রিক: ").append(Ui.bn(d.optInt("streak"))).append(" দিন\n");
        JSONObject top = d.optJSONObject("top_post");
        // The top post line is added only when the object exists and its title is non-empty. This
        // avoids a label with nothing after it.
        if (top != null && !top.optString("title", "").isEmpty()) {
            sb.append("সেরা লেখা: ").append(top.optString("title")).append("\n");
        }
        sb.append("\nhttps://storyapp.example");
        // ACTION_SEND with type text/plain lets any app that accepts plain text receive the
        // summary. createChooser shows the picker each time instead of reusing a default app.
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType("text/plain");
        s.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // startActivity can throw when no activity can handle the intent. The exception is caught
        // and a long toast is shown, so the screen stays open.
        try { startActivity(Intent.createChooser(s, "\u09b8\u09be\u09b0\u09b8\u0982\u0995\u09cd\u09b7\u09c7\u09aa \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8")); }
        catch (Exception e) { Common.toastLong(this, "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964"); }
    }
}
