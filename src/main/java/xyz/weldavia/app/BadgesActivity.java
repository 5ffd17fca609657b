/*
 * Shows a badge screen for the signed-in user or, when the intent carries a positive "user_id"
 * extra, for that user. onCreate builds a top bar over a scrolling body column and then calls
 * load. load fetches the badges path and hands the reply to render, which fills the body with a
 * hero showing earned and total counts and a four-column grid of medallions, earned ones first.
 * Tapping a medallion opens showBadge's dialog, and the error box re-runs load when clicked. The
 * body field is shared by load, render and the error callback, and each clears it before adding
 * views; the static medallion and iconFor helpers use no activity state.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Badges screen: loads /badges (own) or /badges?user=ID (someone else's).
 * Renders medallion cards (earned = colored gradient, locked = dim) plus an
 * "earned x / total" hero. Tapping a medallion opens a detail dialog.
 */
public class BadgesActivity extends Activity {

    /**
     * Column inside the ScrollView that load, render and the error path each clear and refill;
     * onCreate sets it before load first runs.
     */
    private LinearLayout body;
    /**
     * Profile owner read from the intent; 0, the default when the extra is absent, or any
     * non-positive value means the current user's own badges.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        Session.restore(this);

        userId = getIntent().getIntExtra("user_id", 0);
        String name = getIntent().getStringExtra("name");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);
        // A custom title is used only when the id is positive and a non-empty name came with it; a
        // positive id without a name still gets the fixed own-badges title.
        String title = (userId > 0 && name != null && !name.isEmpty())
                ? name + " \u2014 \u09ac\u09cd\u09af\u09be\u099c"
                : "\u0986\u09ae\u09be\u09b0 \u09ac\u09cd\u09af\u09be\u099c";
        root.addView(Ui.topBar(this, title), Ui.lpMatchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 30));
        scroll.addView(body, Ui.lpMatchWrap());
        // Height 0 with weight 1 makes the scroll view take all the vertical space left below the
        // top bar.
        LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        root.addView(scroll, lp);
        setContentView(root);

        load();
    }

    /**
     * Shows a spinner, then requests badges: userId 7 gives "/badges?user=7" and 0 gives
     * "/badges". Both callbacks clear the body first, so the spinner never stays next to a result
     * or an error.
     */
    private void load() {
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/badges" + (userId > 0 ? "?user=" + userId : ""), new Api.Cb() {
            @Override public void ok(JSONObject json) { render(json); }
            @Override public void err(String msg, int status) {
                body.removeAllViews();
                // The retry listener calls load again, which clears this error box and shows a
                // fresh spinner.
                body.addView(Ui.errorBox(BadgesActivity.this, msg,
                        new View.OnClickListener() { @Override public void onClick(View v) { load(); } }));
            }
        });
    }

    private void render(JSONObject json) {
        body.removeAllViews();
        // optInt yields 0 for a missing key, so a reply without counts shows 0 / 0 instead of
        // throwing.
        final int earned = json.optInt("earned_count");
        int total = json.optInt("total");

        // ── Hero ────────────────────────────────────────────────────────────────
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 22),
                Ui.dp(this, 20), Ui.dp(this, 20));
        LinearLayout.LayoutParams hlp = Ui.lpMatchWrap();
        hlp.topMargin = Ui.dp(this, 8);
        body.addView(hero, hlp);

        hero.addView(Ui.icon(this, R.drawable.ic_workspace_premium, 40, 0xFFF6EBCB));
        TextView h1 = Ui.text(this, "\u0985\u09b0\u09cd\u099c\u09bf\u09a4 " + Ui.bn(earned) + " / " + Ui.bn(total),
                22, 0xFFFFFFFF, Ui.serifBold());
        h1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hlp1 = Ui.lpMatchWrap();
        hlp1.topMargin = Ui.dp(this, 10);
        hero.addView(h1, hlp1);
        TextView hsub = Ui.text(this,
                "\u09ac\u09cd\u09af\u09be\u099c \u0985\u09b0\u09cd\u099c\u09a8 \u0995\u09b0\u09b2\u09c7\u0987 \u09ac\u09cb\u09a8\u09be\u09b8 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u09ae\u09bf\u09b2\u09ac\u09c7",
                13, Ui.alpha(0xFFFFFFFF, 210), Ui.sans());
        hsub.setGravity(Gravity.CENTER);
        hero.addView(hsub, Ui.lpMatchWrap());

        // ── Badge grid ──────────────────────────────────────────────────────────
        JSONArray items = json.optJSONArray("items");
        // With no items the hero still shows, followed by an empty-state text, and the grid is
        // never built.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this,
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u09cd\u09af\u09be\u099c \u09a8\u09c7\u0987\u0964"));
            return;
        }
        // earned first, then locked.
        final List<JSONObject> ordered = new ArrayList<>();
        // Two passes keep the server's order within each group: items [A locked, B earned, C
        // locked, D earned] become B, D, A, C. Entries that are not objects are skipped in both
        // passes, and a missing "earned" counts as locked.
        for (int i = 0; i < items.length(); i++) {
            JSONObject b = items.optJSONObject(i);
            if (b != null && b.optBoolean("earned", false)) ordered.add(b);
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject b = items.optJSONObject(i);
            if (b != null && !b.optBoolean("earned", false)) ordered.add(b);
        }

        LinearLayout grid = Ui.card(this);
        grid.setPadding(Ui.dp(this, 12), Ui.dp(this, 18),
                Ui.dp(this, 12), Ui.dp(this, 18));
        LinearLayout.LayoutParams glp = Ui.lpMatchWrap();
        glp.topMargin = Ui.dp(this, 16);
        body.addView(grid, glp);

        // 4 medallions per row.
        LinearLayout row = null;
        // A new row starts at indices 0, 4, 8 and so on, and only rows after the first get a top
        // margin. Each medallion has width 0 and weight 1, so four of them share a row equally.
        for (int i = 0; i < ordered.size(); i++) {
            if (i % 4 == 0) {
                row = Ui.row(this);
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rlp = Ui.lpMatchWrap();
                if (i > 0) rlp.topMargin = Ui.dp(this, 18);
                grid.addView(row, rlp);
            }
            // Final copy captured by the click listener, so each medallion opens its own badge
            // rather than the loop's last one.
            final JSONObject b = ordered.get(i);
            View med = medallion(this, b, false);
            LinearLayout.LayoutParams mlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.weight = 1;
            row.addView(med, mlp);
            med.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showBadge(b); }
            });
        }
        // Fill the last row with empty slots so columns stay equal width.
        int rem = ordered.size() % 4;
        // Example: 6 badges leave rem 2, so two weighted fillers 1 pixel high join the second row
        // and its two medallions keep quarter width instead of stretching to half. When rem is 0
        // the last row is already full and nothing is added.
        if (rem != 0 && row != null) {
            for (int i = rem; i < 4; i++) {
                View filler = new View(this);
                LinearLayout.LayoutParams flp = Ui.lp(0, 1);
                flp.weight = 1;
                row.addView(filler, flp);
            }
        }
    }

    /**
     * The message is built as the optional description, then a bonus line only when bonus_points
     * is positive, then a status line that always appears, worded for earned or not earned. The
     * title comes from the badge's "title" field, and the button has no listener, so it only
     * dismisses the dialog.
     */
    private void showBadge(JSONObject b) {
        boolean earned = b.optBoolean("earned", false);
        StringBuilder msg = new StringBuilder();
        String desc = b.optString("desc", "");
        if (!desc.isEmpty()) msg.append(desc).append("\n\n");
        if (b.optInt("bonus_points") > 0) {
            msg.append("\u09ac\u09cb\u09a8\u09be\u09b8: ")
                    .append(Ui.bn(Integer.valueOf(b.optInt("bonus_points"))))
                    .append(" \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f\n");
        }
        msg.append(earned
                ? "\u0985\u09ac\u09b8\u09cd\u09a5\u09be: \u0985\u09b0\u09cd\u099c\u09bf\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7"
                : "\u0985\u09ac\u09b8\u09cd\u09a5\u09be: \u098f\u0996\u09a8\u09cb \u0985\u09b0\u09cd\u099c\u09bf\u09a4 \u09b9\u09af\u09bc\u09a8\u09bf");
        new AlertDialog.Builder(this)
                .setTitle(b.optString("title"))
                .setMessage(msg.toString())
                .setPositiveButton("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", null)
                .show();
    }

    // ── Shared medallion widget ─────────────────────────────────────────────────
    /**
     * Medallion for a badge object ({title, icon, color, earned}). Earned
     * medallions get a saturated gradient circle; locked ones a dim circle
     * with a grey icon.
     */
    public static View medallion(Activity a, JSONObject b, boolean small) {
        boolean earned = b.optBoolean("earned", false);
        // 0xFFB07D10 is passed as the fallback when reading the badge's color string, which is
        // empty if the key is missing.
        int color = Ui.parseColor(b.optString("color", ""), 0xFFB07D10);

        LinearLayout col = Ui.col(a);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout circle = Ui.col(a);
        circle.setGravity(Gravity.CENTER);
        // Earned circles use the badge color at two alpha levels plus elevation; locked circles
        // get a flat neutral fill without elevation, so a locked badge's own color never shows.
        if (earned) {
            circle.setBackground(Ui.gradient(color, Ui.alpha(color, 200), Ui.dp(a, 999)));
            circle.setElevation(Ui.dp(a, 3));
        } else {
            circle.setBackground(Ui.round(a, 0xFFE5E1D5, 999));
        }
        // small picks a 52 dp circle with a 26 dp icon, otherwise 58 and 28; this screen always
        // passes false.
        int sizeDp = small ? 52 : 58;
        int iconRes = iconFor(b.optString("icon", ""));
        int iconDp = small ? 26 : 28;
        int icolor = earned ? 0xFFFFFFFF : 0xFFB9B2A0;
        circle.addView(Ui.icon(a, iconRes, iconDp, icolor));
        col.addView(circle, Ui.lp(Ui.dp(a, sizeDp), Ui.dp(a, sizeDp)));

        // The title is capped at two lines ending in an ellipsis so long names don't make one row
        // taller than the rest; earned titles are darker and use the semibold face.
        TextView t = Ui.text(a, b.optString("title"), 11.5f,
                earned ? 0xFF17211C : 0xFF64736A,
                earned ? Ui.sansSemi() : Ui.sans());
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap();
        tlp.topMargin = Ui.dp(a, 6);
        tlp.leftMargin = Ui.dp(a, 2);
        tlp.rightMargin = Ui.dp(a, 2);
        col.addView(t, tlp);
        return col;
    }

    /** Map an icon name to a vector drawable resource by keyword. */
    public static int iconFor(String icon) {
        // Null and unmatched names both return the premium icon. Checks run top to bottom and the
        // first keyword found wins, so "user-check" maps to the group icon before the check test
        // is reached, and "star-medal" maps to the events icon before the star test.
        if (icon == null) return R.drawable.ic_workspace_premium;
        // Lowercasing makes matching case-insensitive, so "Trophy" and "TROPHY" both hit the
        // trophy keyword.
        String s = icon.toLowerCase();
        if (s.contains("trophy") || s.contains("crown") || s.contains("award")
                || s.contains("medal") || s.contains("ribbon")) return R.drawable.ic_emoji_events;
        if (s.contains("star")) return R.drawable.ic_star;
        if (s.contains("book") || s.contains("feather") || s.contains("pen")
                || s.contains("scroll")) return R.drawable.ic_menu_book;
        if (s.contains("heart")) return R.drawable.ic_favorite;
        if (s.contains("comment") || s.contains("message") || s.contains("chat")) return R.drawable.ic_chat_bubble_outline;
        if (s.contains("fire") || s.contains("bolt") || s.contains("zap")) return R.drawable.ic_bolt;
        if (s.contains("gem") || s.contains("diamond")) return R.drawable.ic_diamond;
        if (s.contains("quote")) return R.drawable.ic_format_quote;
        if (s.contains("user") || s.contains("people") || s.contains("group")) return R.drawable.ic_group_add;
        if (s.contains("eye")) return R.drawable.ic_visibility;
        if (s.contains("brain") || s.contains("quiz") || s.contains("puzzle")) return R.drawable.ic_quiz;
        if (s.contains("question") || s.contains("circle-question")) return R.drawable.ic_question_answer;
        if (s.contains("check")) return R.drawable.ic_check;
        if (s.contains("flag")) return R.drawable.ic_flag;
        if (s.contains("calendar") || s.contains("clock") || s.contains("hourglass")) return R.drawable.ic_schedule;
        if (s.contains("thumbs") || s.contains("hand")) return R.drawable.ic_thumb_up;
        if (s.contains("palette") || s.contains("paint")) return R.drawable.ic_palette;
        if (s.contains("wallet") || s.contains("coin") || s.contains("money")) return R.drawable.ic_wallet;
        if (s.contains("share") || s.contains("link")) return R.drawable.ic_share;
        if (s.contains("poll") || s.contains("chart")) return R.drawable.ic_poll;
        return R.drawable.ic_workspace_premium;
    }
}
