/*
 * Builds the reusable list cards for stories, quizzes, questions and books from server JSON
 * objects, and starts the screens those cards open. Each builder reads fields with org.json's opt
 * methods, so a missing key becomes empty text, zero or false instead of throwing. It stacks
 * icons, chips, text and stats into nested LinearLayouts. Every card is then made pressable and
 * given a click listener that goes through one of the open helpers, which pack ids and titles into
 * Intent extras. The chip, stat and clip helpers at the end are shared by all the builders.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Nav helpers and the story/quiz/question/book card builders shared across screens.
 */
public final class Cards {
    /**
     * Private so the class is only used through its static members.
     */
    private Cards() {}

    /**
     * A card without "id" reaches the reader as story_id 0, because optInt defaults to zero; a
     * missing title is sent as an empty string.
     */
    public static void openStory(Context c, JSONObject card) {
        Intent i = new Intent(c, ReaderActivity.class);
        i.putExtra("story_id", card.optInt("id"));
        i.putExtra("title", card.optString("title"));
        c.startActivity(i);
    }

    public static void openPlaceholder(Context c, String title, String message) {
        Intent i = new Intent(c, PlaceholderActivity.class);
        i.putExtra("title", title);
        i.putExtra("message", message);
        c.startActivity(i);
    }

    /**
     * Sends both the numeric id and the whole quiz object serialized with toString, so the intro
     * screen receives every field the card had; a quiz without "id" is sent with quiz_id 0.
     */
    public static void openQuiz(Context c, JSONObject quiz) {
        Intent i = new Intent(c, QuizIntroActivity.class);
        i.putExtra("quiz_id", quiz.optInt("id"));
        i.putExtra("quiz", quiz.toString());
        c.startActivity(i);
    }

    public static void openAuthor(Context c, int authorId, String authorName) {
        // Ids of zero or below return without starting anything, which covers items whose author
        // id was missing and read as 0. A null name becomes an empty extra.
        if (authorId <= 0) return;
        Intent i = new Intent(c, AuthorActivity.class);
        i.putExtra("user_id", authorId);
        i.putExtra("name", authorName == null ? "" : authorName);
        c.startActivity(i);
    }

    /** Open a private chat with a user. */
    public static void openChat(Context c, int userId, String name, String avatar) {
        // Same guard as openAuthor: a non-positive user id starts nothing, and null name or avatar
        // are replaced by empty strings so the extras are never null.
        if (userId <= 0) return;
        Intent i = new Intent(c, ChatActivity.class);
        i.putExtra("user_id", userId);
        i.putExtra("name", name == null ? "" : name);
        i.putExtra("avatar", avatar == null ? "" : avatar);
        c.startActivity(i);
    }

    /** Circular avatar image (falls back to the plain tinted circle when no URL). */
    public static ImageView avatarView(Context c, String url, int dp) {
        // The tinted circle set as background is what shows while the image loads, and also when
        // no load is started.
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.round(c, 0xFFDFEEE5, 999f));
        iv.setLayoutParams(Ui.lp(Ui.dp(c, dp), Ui.dp(c, dp)));
        // The "null" test is needed because org.json's optString turns a JSON null into the text
        // "null"; without it that word would be handed to Img.load as a URL.
        if (url != null && !url.isEmpty() && !"null".equals(url)) Img.load(url, iv, true);
        return iv;
    }

    /** Make any view tappable to open the author's public page. */
    public static void authorTap(Context c, View v, JSONObject author) {
        // Returns silently for a null view or author, so callers can pass optJSONObject results
        // straight in without checking them.
        if (v == null || author == null) return;
        final int id = author.optInt("id");
        // A missing id reads as 0 and stops here, so the view gets no listener and taps fall
        // through to the enclosing card.
        if (id <= 0) return;
        // The id is fixed now, but the name is read from the captured object at tap time.
        v.setOnClickListener(vv -> openAuthor(c, id, author.optString("name", "")));
    }

    public static void openQuestion(Context c, int id, String title) {
        Intent i = new Intent(c, QuestionActivity.class);
        i.putExtra("question_id", id);
        i.putExtra("title", title);
        c.startActivity(i);
    }

    /** Author name from an item (nested {"author":{"name":...}} or a plain "author" string). */
    public static String authorName(JSONObject q) {
        // optJSONObject returns null both when "author" is absent and when it is a plain string,
        // which sends control to the string fallback; {"author":{"name":"Y"}} gives "Y",
        // {"author":"X"} gives "X", and no author gives "".
        JSONObject a = q.optJSONObject("author");
        return a != null ? a.optString("name", "") : q.optString("author", "");
    }

    /** Horizontal story card: cover on the left, chips, title, meta and stats on the right. */
    public static View storyCard(Activity act, JSONObject c) {
        // Horizontal layout: a fixed 84 by 104 dp cover on the left, then a text column filling
        // the rest of the width.
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.cardBg(act));
        card.setElevation(Ui.dp(act, 1.5f));
        card.setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12));
        card.setGravity(Gravity.CENTER_VERTICAL);

        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient is visible until the image arrives, and stays as the cover when "cover" is
        // empty or "null".
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(act, 12)));
        card.addView(cover, Ui.lp(Ui.dp(act, 84), Ui.dp(act, 104)));
        String cu = c.optString("cover", "");
        if (!cu.isEmpty() && !"null".equals(cu)) Img.load(cu, cover, false);
        // Clipping makes the loaded bitmap follow the rounded outline; rounding the background
        // alone would not trim the image's own corners.
        clipRounded(cover, act, 12);

        LinearLayout body = Ui.col(act);
        // Width 0 with weight 1 gives the body all space right of the cover, so long titles wrap
        // and ellipsize inside the card instead of widening it.
        LinearLayout.LayoutParams bp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.weight = 1;
        bp.leftMargin = Ui.dp(act, 12);
        card.addView(body, bp);

        String cat = c.optString("category", "");
        boolean premium = c.optBoolean("premium", false);
        // The chip row exists only when there is a category or the premium flag, so plain stories
        // get no empty row above the title.
        if (!cat.isEmpty() || premium) {
            LinearLayout chips = Ui.row(act);
            if (!cat.isEmpty()) chips.addView(chip(act, cat, 0xFFDFEEE5, 0xFF08503A));
            if (premium) {
                // The premium chip joins a fixed label, premium_price passed through Ui.bn, and a
                // second fixed label; a missing price shows as 0.
                String pc = "\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u00b7 "
                        + Ui.bn(c.optInt("premium_price")) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f";
                TextView pcv = chip(act, pc, 0xFFF6EBCB, 0xFFB07D10);
                LinearLayout.LayoutParams cp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cp.leftMargin = Ui.dp(act, 6);
                chips.addView(pcv, cp);
            }
            body.addView(chips);
        }

        TextView title = Ui.text(act, c.optString("title"), 17, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 6);
        body.addView(title, tp);

        JSONObject author = c.optJSONObject("author");
        // Only the nested author object is read here, so an item whose "author" is a plain string
        // shows an empty name before the separator.
        String an = author != null ? author.optString("name") : "";
        TextView meta = Ui.text(act, an + "  \u00b7  " + Ui.bn(c.optInt("minutes"))
                + " \u09ae\u09bf\u09a8\u09bf\u099f\u09c7 \u09aa\u09a1\u09bc\u09be \u09af\u09be\u09ac\u09c7", 13, 0xFF64736A, Ui.sans());
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 4);
        body.addView(meta, mp);
        // The listener goes on the meta line only. Because that child then consumes its own taps,
        // tapping the author text opens the author page, while taps elsewhere open the story; with
        // no usable author id the meta line stays unclickable and its taps reach the card.
        authorTap(act, meta, author);   // tap the author name → public page

        LinearLayout statsRow = Ui.row(act);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(act, 8);
        statsRow.addView(stat(act, R.drawable.ic_favorite, Ui.bn(Integer.valueOf(c.optInt("loves"))), 0xFFC93A26));
        statsRow.addView(stat(act, R.drawable.ic_chat_bubble_outline, Ui.bn(Integer.valueOf(c.optInt("comments"))), 0xFF64736A));
        statsRow.addView(stat(act, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(c.optInt("views"))), 0xFF64736A));
        body.addView(statsRow, sp);

        Ui.pressable(card);
        // The lambda captures the JSONObject itself, so openStory reads whatever id and title the
        // object holds at tap time.
        card.setOnClickListener(v -> openStory(act, c));
        return card;
    }

    /** Full-width story card — large cover, excerpt, author + loves. */
    public static View storyCardBig(Activity act, JSONObject c) {
        LinearLayout card = Ui.card(act);

        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, 0f));
        // Full-width cover at a fixed 190 dp height, cropped to fill.
        card.addView(cover, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 190)));
        String cu = c.optString("cover", "");
        if (!cu.isEmpty() && !"null".equals(cu)) Img.load(cu, cover, false);
        // Only the top corners are rounded, so the cover's bottom edge meets the text body below
        // it squarely.
        clipRoundedTop(cover, act, 20);

        LinearLayout body = Ui.col(act);
        body.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 14));
        card.addView(body, Ui.lpMatchWrap());

        String cat = c.optString("category", "");
        // The category chip is added directly to the body; with no category the title is the first
        // child.
        if (!cat.isEmpty()) body.addView(chip(act, cat, 0xFFDFEEE5, 0xFF08503A));

        TextView title = Ui.text(act, c.optString("title"), 20, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 8);
        body.addView(title, tp);

        // The excerpt view is added only for non-empty text, and its top margin then separates it
        // from the title.
        String ex = c.optString("excerpt", "");
        if (!ex.isEmpty()) {
            TextView exv = Ui.text(act, ex, 14, 0xFF64736A, Ui.sans());
            exv.setMaxLines(2);
            exv.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams ep = Ui.lpMatchWrap();
            ep.topMargin = Ui.dp(act, 6);
            body.addView(exv, ep);
        }

        JSONObject author = c.optJSONObject("author");
        String an = author != null ? author.optString("name") : "";
        LinearLayout meta = Ui.row(act);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 10);
        meta.addView(Ui.text(act, an + "  \u00b7  " + Ui.bn(Integer.valueOf(c.optInt("minutes"))) + " \u09ae\u09bf\u09a8\u09bf\u099f",
                13, 0xFF64736A, Ui.sans()));
        // The zero-width spacer with weight 1 absorbs all free width in the meta row, pushing the
        // loves and views stats to its right edge.
        View gap = new View(act);
        LinearLayout.LayoutParams gp = Ui.lp(0, 1);
        gp.weight = 1;
        meta.addView(gap, gp);
        meta.addView(stat(act, R.drawable.ic_favorite, Ui.bn(Integer.valueOf(c.optInt("loves"))), 0xFFC93A26));
        meta.addView(stat(act, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(c.optInt("views"))), 0xFF64736A));
        body.addView(meta, mp);

        Ui.pressable(card);
        card.setOnClickListener(v -> openStory(act, c));
        return card;
    }

    /** Quiz card: icon and difficulty pill, title, meta line and the played score. */
    public static View quizCard(Activity act, JSONObject q, boolean dark) {
        // Pads the card itself, since its children are added directly to it.
        LinearLayout card = Ui.card(act);
        card.setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14));

        // Top row: quiz icon · difficulty pill
        LinearLayout top = Ui.row(act);
        top.addView(Ui.icon(act, R.drawable.ic_quiz, 26, 0xFFB07D10));
        String diff = q.optString("difficulty", "");
        // The spacer is added only together with the difficulty chip to push that chip to the
        // right end of the row; with no difficulty the row holds just the icon.
        if (!diff.isEmpty()) {
            View sp = new View(act);
            LinearLayout.LayoutParams spp = Ui.lp(0, 1);
            spp.weight = 1;
            top.addView(sp, spp);
            top.addView(chip(act, diffBn(diff), 0xFFF6EBCB, 0xFFB07D10));
        }
        card.addView(top, Ui.lpMatchWrap());

        TextView title = Ui.text(act, q.optString("title"), 16, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 8);
        card.addView(title, tp);

        String qw = Ui.bn(q.optInt("questions")) + "\u099f\u09bf \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8";
        // has tests whether the key is present, so points_per is shown even when it is 0, while a
        // quiz without the key shows only the question count.
        String meta = q.has("points_per")
                ? qw + "  \u00b7  \u09b8\u09a0\u09bf\u0995\u09c7 " + Ui.bn(Integer.valueOf(q.optInt("points_per")))
                + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f" : qw;
        TextView metav = Ui.text(act, meta, 13, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 4);
        card.addView(metav, mp);

        // Attempted quizzes get a score chip of my_score over questions; my_score 7 and questions
        // 10 give 7/10 after Ui.bn, and missing values show as 0.
        if (q.optBoolean("attempted", false)) {
            TextView done = chip(act, "\u0996\u09c7\u09b2\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \u00b7 \u09b8\u09cd\u0995\u09cb\u09b0 "
                    + Ui.bn(Integer.valueOf(q.optInt("my_score")))
                    + "/" + Ui.bn(Integer.valueOf(q.optInt("questions"))), 0xFFDFEEE5, 0xFF08503A);
            LinearLayout.LayoutParams dp2 = Ui.lpMatchWrap();
            dp2.topMargin = Ui.dp(act, 8);
            card.addView(done, dp2);
        }

        Ui.pressable(card);
        card.setOnClickListener(v -> openQuiz(act, q));
        return card;
    }

    /** Bangla label for a difficulty code; unknown codes are returned unchanged. */
    public static String diffBn(String diff) {
        // Null gives an empty string so the result can go straight into a chip.
        if (diff == null) return "";
        // Trimmed and lower-cased before matching, so " Hard" and "EASY" both match; for an
        // unknown code the original, untrimmed input is returned, so "Expert " keeps its trailing
        // space.
        String d = diff.trim().toLowerCase();
        if (d.equals("easy")) return "\u09b8\u09b9\u099c";
        if (d.equals("medium")) return "\u09ae\u09be\u099d\u09be\u09b0\u09bf";
        if (d.equals("hard")) return "\u0995\u09a0\u09bf\u09a8";
        return diff;
    }

    /**
     * Full-width quiz card for the Quizzes screen:
     * a square thumbnail (uploaded cover or a default quiz badge) on the left, then the
     * difficulty + played chips, the title, a meta line (questions · points-per · penalty ·
     * duration) and — once played — the user's score line.
     */
    public static View quizListCard(Activity act, JSONObject q) {
        // Built as a row like storyCard: thumbnail, weighted body, then a trailing chevron.
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.cardBg(act));
        card.setElevation(Ui.dp(act, 1.5f));
        card.setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14));
        card.setGravity(Gravity.CENTER_VERTICAL);

        // Left thumbnail: uploaded cover, else a default quiz badge (icon on a warm square).
        String cover = q.optString("cover", "");
        // Both branches add a 64 by 64 dp thumbnail, so the body starts at the same position
        // whether or not a cover exists.
        if (!cover.isEmpty() && !"null".equals(cover)) {
            ImageView iv = new ImageView(act);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(act, 12)));
            card.addView(iv, Ui.lp(Ui.dp(act, 64), Ui.dp(act, 64)));
            Img.load(cover, iv, false);
            clipRounded(iv, act, 12);
        } else {
            LinearLayout badge = Ui.col(act);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.round(act, 0xFFF6EBCB, 12));
            badge.addView(Ui.icon(act, R.drawable.ic_quiz, 30, 0xFFB07D10));
            card.addView(badge, Ui.lp(Ui.dp(act, 64), Ui.dp(act, 64)));
        }

        LinearLayout body = Ui.col(act);
        LinearLayout.LayoutParams bp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.weight = 1;
        bp.leftMargin = Ui.dp(act, 12);
        card.addView(body, bp);

        // Chip row — difficulty + played status.
        LinearLayout chips = Ui.row(act);
        String diff = q.optString("difficulty", "");
        // The difficulty chip carries no left margin, but the played chip after it does, keeping
        // the two apart.
        if (!diff.isEmpty()) chips.addView(chip(act, diffBn(diff), 0xFFF6EBCB, 0xFFB07D10));
        if (q.optBoolean("attempted", false)) {
            TextView played = chip(act, "\u0996\u09c7\u09b2\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", 0xFFDFEEE5, 0xFF08503A);
            LinearLayout.LayoutParams pp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pp.leftMargin = Ui.dp(act, 6);
            chips.addView(played, pp);
        }
        // The chip row is attached only if difficulty or the attempted flag produced at least one
        // chip.
        if (chips.getChildCount() > 0) body.addView(chips, Ui.lpMatchWrap());

        TextView title = Ui.text(act, q.optString("title"), 16.5f, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 6);
        body.addView(title, tp);

        StringBuilder meta = new StringBuilder();
        // Questions and points_per are always shown, even as 0; negative_per and time_min are
        // appended only when above zero. With questions 10, points_per 5, negative_per 0 and
        // time_min 15, the line has three parts and the penalty part is skipped.
        meta.append(Ui.bn(Integer.valueOf(q.optInt("questions")))).append("\u099f\u09bf \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8");
        meta.append("  \u00b7  \u09b8\u09a0\u09bf\u0995\u09c7 ").append(Ui.bn(Integer.valueOf(q.optInt("points_per"))))
                .append(" \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f");
        if (q.optInt("negative_per") > 0)
            meta.append("  \u00b7  \u09ad\u09c1\u09b2\u09c7 \u2212").append(Ui.bn(Integer.valueOf(q.optInt("negative_per"))));
        if (q.optInt("time_min") > 0)
            meta.append("  \u00b7  \u09b8\u09ae\u09af\u09bc ").append(Ui.bn(Integer.valueOf(q.optInt("time_min"))))
                    .append(" \u09ae\u09bf\u09a8\u09bf\u099f");
        TextView metav = Ui.text(act, meta.toString(), 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 4);
        body.addView(metav, mp);

        // Uses the same attempted flag as the played chip; my_score, questions and my_earned all
        // default to 0 when absent.
        if (q.optBoolean("attempted", false)) {
            TextView me = Ui.text(act, "\u0986\u09aa\u09a8\u09be\u09b0 \u09b8\u09cd\u0995\u09cb\u09b0: " + Ui.bn(q.optInt("my_score"))
                    + "/" + Ui.bn(q.optInt("questions"))
                    + "  \u00b7  \u0985\u09b0\u09cd\u099c\u09bf\u09a4 " + Ui.bn(q.optInt("my_earned"))
                    + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f",
                    13, 0xFF08503A, Ui.sansSemi());
            LinearLayout.LayoutParams mep = Ui.lpMatchWrap();
            mep.topMargin = Ui.dp(act, 5);
            body.addView(me, mep);
        }

        // Trailing chevron — tappable-card affordance.
        card.addView(Ui.icon(act, R.drawable.ic_chevron_right, 20, 0xFF64736A));

        Ui.pressable(card);
        card.setOnClickListener(v -> openQuiz(act, q));
        return card;
    }

    /** Question row: Q icon, title and a meta line (author · answers · date). */
    public static View questionRow(Activity act, JSONObject qn) {
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.cardBg(act));
        card.setElevation(Ui.dp(act, 1.5f));
        card.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));

        // The icon comes first in the row, and the body's 12 dp left margin separates it from the
        // text.
        card.addView(Ui.icon(act, R.drawable.ic_question_answer, 24, 0xFF0B6E4F));

        LinearLayout body = Ui.col(act);
        LinearLayout.LayoutParams bp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.weight = 1;
        bp.leftMargin = Ui.dp(act, 12);
        card.addView(body, bp);

        TextView title = Ui.text(act, qn.optString("title"), 15.5f, 0xFF17211C, Ui.sansSemi());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(title, Ui.lpMatchWrap());

        // authorName handles both author shapes, so a plain string author still appears in this
        // row.
        String author = authorName(qn);
        String meta = author + "  \u00b7  " + Ui.bn(qn.optInt("answers")) + "\u099f\u09bf \u0989\u09a4\u09cd\u09a4\u09b0";
        String date = qn.optString("date", "");
        // The date part is appended only when "date" is non-empty, after conversion through
        // Ui.bnDate.
        if (!date.isEmpty()) meta += "  \u00b7  " + Ui.bnDate(date);
        TextView metav = Ui.text(act, meta, 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 3);
        body.addView(metav, mp);

        // Fixed chevron column so all arrows line up on the right.
        card.addView(Ui.icon(act, R.drawable.ic_chevron_right, 20, 0xFF64736A));

        Ui.pressable(card);
        // Id and title are read from the captured object at tap time; a missing id is sent as 0.
        card.setOnClickListener(v -> openQuestion(act, qn.optInt("id"), qn.optString("title")));
        return card;
    }

    /** Question card: chips, title, excerpt, author avatar + name and stats. */
    public static View questionCard(Activity act, JSONObject qn) {
        // Children are added directly to the card, which carries its own padding.
        LinearLayout card = Ui.card(act);
        card.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14));

        LinearLayout chips = Ui.row(act);
        String cat = qn.optString("category", "");
        if (!cat.isEmpty()) chips.addView(chip(act, cat, 0xFFDFEEE5, 0xFF08503A));
        // The bounty chip needs both a positive amount and a bounty_status of exactly "open";
        // bounty 50 with status "closed", or bounty 0 with "open", shows nothing.
        if (qn.optInt("bounty") > 0 && "open".equals(qn.optString("bounty_status"))) {
            TextView gold = chip(act, "\u09ac\u09be\u0989\u09a8\u09cd\u099f\u09bf " + Ui.bn(qn.optInt("bounty"))
                    + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams bp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = Ui.dp(act, 6);
            chips.addView(gold, bp);
        }
        if (qn.optBoolean("has_best", false)) {
            TextView best = chip(act, "\u09b8\u09c7\u09b0\u09be \u0989\u09a4\u09cd\u09a4\u09b0 \u0986\u099b\u09c7", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams kp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            kp.leftMargin = Ui.dp(act, 6);
            chips.addView(best, kp);
        }
        // The chip row is attached only when at least one chip was added, so the title otherwise
        // sits at the top of the card.
        if (chips.getChildCount() > 0) card.addView(chips, Ui.lpMatchWrap());

        TextView title = Ui.text(act, qn.optString("title"), 16.5f, 0xFF17211C, Ui.sansBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 8);
        card.addView(title, tp);

        String ex = qn.optString("excerpt", "");
        if (!ex.isEmpty()) {
            TextView exv = Ui.text(act, ex, 13.5f, 0xFF64736A, Ui.sans());
            exv.setMaxLines(2);
            exv.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams ep = Ui.lpMatchWrap();
            ep.topMargin = Ui.dp(act, 5);
            card.addView(exv, ep);
        }

        LinearLayout meta = Ui.row(act);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 10);
        JSONObject author = qn.optJSONObject("author");
        // The avatar view is always added, so the name keeps the same position; an image is loaded
        // only when the nested author has a usable avatar, otherwise the tinted circle remains.
        ImageView av = new ImageView(act);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(act, 0xFFDFEEE5, 999f));
        meta.addView(av, Ui.lp(Ui.dp(act, 26), Ui.dp(act, 26)));
        if (author != null) {
            String au = author.optString("avatar", "");
            if (!au.isEmpty() && !"null".equals(au)) Img.load(au, av, true);
        }
        // The name comes from authorName and so shows even for a plain string author, but the taps
        // below need the nested object with a positive id.
        TextView nm = Ui.text(act, authorName(qn), 13, 0xFF17211C, Ui.sansSemi());
        LinearLayout.LayoutParams nmp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nmp.leftMargin = Ui.dp(act, 8);
        meta.addView(nm, nmp);
        // Avatar and name each get their own author listener and consume their own taps, so the
        // card's question listener does not fire for them.
        authorTap(act, av, author);     // tap the avatar → public page
        authorTap(act, nm, author);     // tap the name → public page
        View gap = new View(act);
        LinearLayout.LayoutParams gp = Ui.lp(0, 1);
        gp.weight = 1;
        meta.addView(gap, gp);
        meta.addView(stat(act, R.drawable.ic_chat_bubble_outline, Ui.bn(Integer.valueOf(qn.optInt("answers"))), 0xFF0B6E4F));
        meta.addView(stat(act, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(qn.optInt("views"))), 0xFF64736A));
        card.addView(meta, mp);

        Ui.pressable(card);
        card.setOnClickListener(v -> openQuestion(act, qn.optInt("id"), qn.optString("title")));
        return card;
    }

    // ---- Books (উপন্যাস) — card + open navigation ---------------

    public static void openStoryById(Context c, int id, String title) {
        // Unlike openStory, takes the id and title directly, and replaces a null title with an
        // empty string.
        Intent i = new Intent(c, ReaderActivity.class);
        i.putExtra("story_id", id);
        i.putExtra("title", title == null ? "" : title);
        c.startActivity(i);
    }

    /**
     * Null titles become empty strings, and the id is passed through as given, without the
     * positive check used for authors.
     */
    public static void openBook(Context c, int id, String title) {
        Intent i = new Intent(c, BookActivity.class);
        i.putExtra("book_id", id);
        i.putExtra("title", title == null ? "" : title);
        c.startActivity(i);
    }

    /**
     * Card for a novel. With {@code showProgress} and saved progress, displays the
     * reader's saved position + a completion bar instead of the catalog stats.
     */
    public static View bookCard(Activity act, JSONObject b, boolean showProgress) {
        // Same row layout as storyCard, with a narrower 76 by 104 dp cover.
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.cardBg(act));
        card.setElevation(Ui.dp(act, 1.5f));
        card.setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12));
        card.setGravity(Gravity.CENTER_VERTICAL);

        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(act, 12)));
        card.addView(cover, Ui.lp(Ui.dp(act, 76), Ui.dp(act, 104)));
        String cu = b.optString("cover", "");
        if (!cu.isEmpty() && !"null".equals(cu)) Img.load(cu, cover, false);
        clipRounded(cover, act, 12);

        LinearLayout body = Ui.col(act);
        LinearLayout.LayoutParams bp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.weight = 1;
        bp.leftMargin = Ui.dp(act, 12);
        card.addView(body, bp);

        // Chips: status + category + following
        LinearLayout chips = Ui.row(act);
        // A server-supplied status_label wins; otherwise "completed", or the label that
        // "completed" maps to, gives that completed label, and any other status, including a
        // missing one, gives the second fixed label.
        String st = b.optString("status_label", "");
        if (st.isEmpty()) {
            String s = b.optString("status", "");
            st = ("completed".equals(s) || "\u09b8\u09ae\u09be\u09aa\u09cd\u09a4".equals(s))
                    ? "\u09b8\u09ae\u09be\u09aa\u09cd\u09a4" : "\u099a\u09b2\u09ae\u09be\u09a8";
        }
        // done compares against the completed label, so it picks the alternate color pair for the
        // status chip.
        boolean done = "\u09b8\u09ae\u09be\u09aa\u09cd\u09a4".equals(st);
        // The status chip is always added, so this chip row is always present, unlike the optional
        // rows in the other cards.
        chips.addView(chip(act, st, done ? 0xFFF6EBCB : 0xFFDFEEE5, done ? 0xFFB07D10 : 0xFF08503A));
        String cat = b.optString("category", "");
        if (!cat.isEmpty()) {
            TextView cc = chip(act, cat, 0xFFDFEEE5, 0xFF08503A);
            LinearLayout.LayoutParams cp2 = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp2.leftMargin = Ui.dp(act, 6);
            chips.addView(cc, cp2);
        }
        if (b.optBoolean("following", false)) {
            TextView fb = chip(act, "\u09a4\u09be\u0995\u09c7 \u0986\u099b\u09c7", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams fp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fp.leftMargin = Ui.dp(act, 6);
            chips.addView(fb, fp);
        }
        body.addView(chips, Ui.lpMatchWrap());

        TextView title = Ui.text(act, b.optString("title"), 17, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 6);
        body.addView(title, tp);

        TextView meta = Ui.text(act, authorName(b), 13, 0xFF64736A, Ui.sans());
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 3);
        body.addView(meta, mp);

        JSONObject p = b.optJSONObject("progress");
        int chapters = b.optInt("chapters");
        // Both showProgress and a nested progress object are required; with either missing, the
        // catalog stats are shown instead.
        if (showProgress && p != null) {
            int ch = p.optInt("chapter_no");
            String pt = "\u09aa\u09a1\u09bc\u09c7\u099b\u09c7\u09a8 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc "
                    + Ui.bn(ch) + " / " + Ui.bn(chapters);
            // The suffix is added when the book has more chapters than the saved chapter_no; with
            // 3 of 10 it appears, with 10 of 10 it does not.
            if (chapters > ch) pt += "  \u00b7  \u09a8\u09a4\u09c1\u09a8 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc \u098f\u09b8\u09c7\u099b\u09c7";
            TextView prog = Ui.text(act, pt, 13, 0xFF08503A, Ui.sansSemi());
            LinearLayout.LayoutParams pgp = Ui.lpMatchWrap();
            pgp.topMargin = Ui.dp(act, 8);
            body.addView(prog, pgp);
            // The float cast avoids integer division: 3 of 10 gives 0.3 instead of 0, and 10 of 10
            // gives 1.0. A chapter count of 0 gives 0 instead of dividing by zero.
            float frac = chapters > 0 ? (float) ch / chapters : 0f;
            LinearLayout pb = Ui.progressBar(act, frac, 7);
            LinearLayout.LayoutParams pbp = Ui.lpMatchWrap();
            pbp.topMargin = Ui.dp(act, 6);
            body.addView(pb, pbp);
        } else {
            LinearLayout statsRow = Ui.row(act);
            LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
            sp.topMargin = Ui.dp(act, 8);
            statsRow.addView(stat(act, R.drawable.ic_menu_book,
                    Ui.bn(Integer.valueOf(chapters)) + " \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc", 0xFF0B6E4F));
            statsRow.addView(stat(act, R.drawable.ic_favorite, Ui.bn(Integer.valueOf(b.optInt("loves"))), 0xFFC93A26));
            statsRow.addView(stat(act, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(b.optInt("views"))), 0xFF64736A));
            JSONObject rt = b.optJSONObject("rating");
            // The star stat appears only when a nested rating has count above zero; avg goes
            // through String.valueOf, so 4.5 becomes "4.5" and a whole average becomes "4.0"
            // before Ui.bn.
            if (rt != null && rt.optInt("count") > 0)
                statsRow.addView(stat(act, R.drawable.ic_star, Ui.bn(String.valueOf(rt.optDouble("avg"))), 0xFFB07D10));
            body.addView(statsRow, sp);
        }

        Ui.pressable(card);
        // Id and title are read at tap time; a book missing "id" opens with book_id 0.
        card.setOnClickListener(v -> openBook(act, b.optInt("id"), b.optString("title")));
        return card;
    }

    /**
     * Small rounded label used across the cards; it sets only text style, background and padding,
     * and callers add it to a row with their own margins.
     */
    public static TextView chip(Context c, String text, int bg, int fg) {
        TextView t = Ui.text(c, text, 11.5f, fg, Ui.sansSemi());
        t.setBackground(Ui.round(c, bg, 999f));
        t.setPadding(Ui.dp(c, 9), Ui.dp(c, 3), Ui.dp(c, 9), Ui.dp(c, 3));
        return t;
    }

    /**
     * Icon followed by text; the 14 dp right margin spaces consecutive stats in a row, and the
     * last stat carries it too.
     */
    public static LinearLayout stat(Context c, int icon, String text, int tint) {
        LinearLayout s = Ui.row(c);
        s.addView(Ui.icon(c, icon, 15, tint));
        TextView t = Ui.text(c, text, 12.5f, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams tp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = Ui.dp(c, 4);
        tp.rightMargin = Ui.dp(c, 14);
        s.addView(t, tp);
        return s;
    }

    private static void clipRounded(View v, Context c, float dp) {
        // Clipping to the outline is what trims the image content; the outline provider alone only
        // shapes shadows.
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                // The outline uses the view's current width and height each time it is requested,
                // so it matches the size after layout; the radius goes through Ui.dp on each call.
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Ui.dp(c, dp));
            }
        });
    }

    /** Rounds only the top corners by extending the outline below the view's bottom edge. */
    private static void clipRoundedTop(View v, Context c, float dp) {
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                // Extending the rectangle r pixels below the bottom pushes the two lower rounded
                // corners outside the view's bounds, so only the top corners show as rounded.
                int r = Ui.dp(c, dp);
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight() + r, r);
            }
        });
    }
}
