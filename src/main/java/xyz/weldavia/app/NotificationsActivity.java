/*
 * Notification list screen. onCreate builds a top bar with a "mark all read" button above a
 * scrolling body, then calls load. load shows a spinner, fetches /notifications, and hands the
 * reply to render or shows an error box whose retry calls load again. render stores the server's
 * unread count in AppData.unread, draws one card per item, and, if anything was unread, tells the
 * server to mark everything read without reloading, so cards keep their unread look until the next
 * load. Tapping a card sends its link through openTarget, which opens an in-app screen or falls
 * back to the system browser.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification center loaded from /notifications. Rows are tappable:
 * story, book and question links, /challenges, /leaderboard, /word-game,
 * /poll, /quotes and /books open the in-app screens; anything else goes
 * to the system browser.
 */
public class NotificationsActivity extends Activity {

    /**
     * Content column that load and render clear and refill; it holds either a spinner, an error
     * box, an empty message, or the cards.
     */
    private LinearLayout body;
    /**
     * Shown only while the server reports unread items; hidden again after a successful mark-read.
     */
    private TextView markAllBtn;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        // Session is restored before any API call, since load runs at the end of onCreate.
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);

        LinearLayout topBar = Ui.topBar(this, "নোটিফিকেশন");
        markAllBtn = Ui.text(this, "সব পড়া হয়েছে", 13.5f, 0xFF08503A, Ui.sansBold());
        markAllBtn.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        markAllBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 6),
                Ui.dp(this, 12), Ui.dp(this, 6));
        markAllBtn.setVisibility(View.GONE);
        markAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { markAllRead(true); }
        });
        topBar.addView(markAllBtn);
        root.addView(topBar, Ui.lpMatchWrap());

        ScrollView scroll = new ScrollView(this);
        // Lets the body stretch to the full height even when it holds only a spinner or a short
        // message.
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 28));
        scroll.addView(body, Ui.lpMatchWrap());
        LinearLayout.LayoutParams slp = Ui.lp(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Height 0 with weight 1 gives the scroll area all the height the top bar leaves.
        slp.weight = 1;
        root.addView(scroll, slp);
        setContentView(root);

        load();
    }

    /**
     * Can run more than once: on start, from the error box retry, and after a user-triggered
     * mark-all succeeds.
     */
    private void load() {
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/notifications", new Api.Cb() {
            @Override public void ok(JSONObject r) { render(r); }
            @Override public void err(String m, int s) {
                body.removeAllViews();
                body.addView(Ui.errorBox(NotificationsActivity.this, m,
                        new View.OnClickListener() {
                            @Override public void onClick(View v) { load(); }
                        }));
            }
        });
    }

    private void render(JSONObject r) {
        body.removeAllViews();
        JSONArray items = r.optJSONArray("items");
        // A missing count reads as 0, which hides the button and skips the automatic mark-read.
        int unread = r.optInt("unread");
        // Keep the app-wide unread count in sync with the server.
        AppData.unread = unread;
        markAllBtn.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো নোটিফিকেশন নেই।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject n = items.optJSONObject(i);
            if (n == null) continue;
            View row = notifRow(n);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            // The first card gets a smaller top gap (4dp) than the ones after it (10dp).
            lp.topMargin = Ui.dp(this, i == 0 ? 4 : 10);
            body.addView(row, lp);
        }
        // Passing false means no reload and no error toast, so cards still show their unread
        // styling from this response.
        if (unread > 0) markAllRead(false);
    }

    private View notifRow(final JSONObject n) {
        boolean isRead = n.optBoolean("read", false);
        LinearLayout card = Ui.row(this);
        card.setGravity(Gravity.TOP);
        // Unread cards get a green tint and, further down, a small gold dot; read cards are white.
        card.setBackground(Ui.round(this, isRead ? 0xFFFFFFFF : 0xFFDFEEE5, 16));
        card.setElevation(Ui.dp(this, 1));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                Ui.dp(this, 14), Ui.dp(this, 13));

        String avatar = n.optString("who_avatar", "");
        // Also treats the literal "null" as no avatar.
        if (!avatar.isEmpty() && !"null".equals(avatar)) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.round(this, 0xFFFFFFFF, 999));
            card.addView(iv, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)));
            Img.load(avatar, iv, true);
        } else {
            // No avatar: show an icon for the notification type instead.
            LinearLayout iconBox = Ui.col(this);
            iconBox.setGravity(Gravity.CENTER);
            iconBox.setBackground(Ui.round(this, 0xFFFFFFFF, 999));
            iconBox.addView(Ui.icon(this, typeIcon(n.optString("type", "")), 22, 0xFF0B6E4F));
            card.addView(iconBox, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)));
        }

        LinearLayout col = Ui.col(this);
        LinearLayout.LayoutParams cp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.weight = 1;
        cp.leftMargin = Ui.dp(this, 12);
        card.addView(col, cp);

        col.addView(Ui.text(this, Ui.stripHtml(n.optString("text", "")),
                14.5f, 0xFF17211C, isRead ? Ui.sans() : Ui.sansSemi()),
                Ui.lpMatchWrap());
        // A missing or zero time shows no time line.
        long time = n.optLong("time");
        if (time > 0) {
            TextView t = Ui.text(this, Ui.relTime(time), 12f, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
            tp.topMargin = Ui.dp(this, 4);
            col.addView(t, tp);
        }

        if (!isRead) {
            View dot = new View(this);
            dot.setBackground(Ui.round(this, 0xFFB07D10, 999));
            LinearLayout.LayoutParams dp2 = Ui.lp(Ui.dp(this, 9), Ui.dp(this, 9));
            dp2.topMargin = Ui.dp(this, 6);
            dp2.leftMargin = Ui.dp(this, 8);
            card.addView(dot, dp2);
        }

        // The whole card is tappable; openTarget decides what, if anything, opens.
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openTarget(n); }
        });
        return card;
    }

    /**
     * Returns the first substring match in a fixed order, so "quiz_comment" gets the quiz icon
     * rather than the chat icon; null or unmatched types get the bell.
     */
    private int typeIcon(String type) {
        if (type == null) return R.drawable.ic_notifications;
        String t = type.toLowerCase();
        if (t.contains("quiz") || t.contains("battle")) return R.drawable.ic_quiz;
        if (t.contains("qna") || t.contains("question") || t.contains("bounty")) return R.drawable.ic_question_answer;
        if (t.contains("book") || t.contains("chapter")) return R.drawable.ic_menu_book;
        if (t.contains("badge") || t.contains("level") || t.contains("challenge")
                || t.contains("contest") || t.contains("spotlight")) return R.drawable.ic_emoji_events;
        if (t.contains("love") || t.contains("follow")) return R.drawable.ic_favorite;
        if (t.contains("comment") || t.contains("message") || t.contains("inbox")
                || t.contains("mention")) return R.drawable.ic_chat_bubble_outline;
        if (t.contains("point") || t.contains("gift") || t.contains("withdraw")
                || t.contains("premium") || t.contains("subscri")
                || t.contains("commission")) return R.drawable.ic_star;
        return R.drawable.ic_notifications;
    }

    private void markAllRead(final boolean reload) {
        // Sends an empty JSON body; the reply's unread count replaces the app-wide value,
        // defaulting to 0.
        Api.post("/notifications/read", new JSONObject(), new Api.Cb() {
            @Override public void ok(JSONObject r) {
                AppData.unread = r.optInt("unread", 0);
                markAllBtn.setVisibility(View.GONE);
                if (reload) load();
            }
            @Override public void err(String m, int s) {
                // Errors show a toast only when the user pressed the button; the automatic call
                // after render fails silently.
                if (reload) Toast.makeText(NotificationsActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tries the rules in order: a numeric p, post or id query parameter, then a trailing number in
     * the path, then known section paths, and last the system browser.
     */
    private void openTarget(JSONObject n) {
        String link = n.optString("link", "");
        if (link.isEmpty() || "null".equals(link)) return;
        String path;
        // If parsing throws, the whole link is used as the path.
        try { path = Uri.parse(link).getPath(); } catch (Exception e) { path = link; }
        if (path == null) path = "";
        // Matches the first numeric query parameter, so "...?p=123" opens story 123 wherever the
        // link points.
        Matcher m = Pattern
                .compile("[?&](?:p|post|id)=(\\d+)").matcher(link);
        if (m.find()) {
            Cards.openStoryById(this, Integer.parseInt(m.group(1)), "");
            return;
        }
        // A path ending in digits, with or without a final slash, is treated as an item id;
        // "/book/45/" opens book 45.
        m = Pattern.compile("/(\\d+)/?$").matcher(path);
        if (m.find()) {
            int id = Integer.parseInt(m.group(1));
            // "/book/" and "/question/" choose book or question screens; any other numeric path is
            // opened as a story.
            if (path.contains("/book/")) Cards.openBook(this, id, "");
            else if (path.contains("/question/")) Cards.openQuestion(this, id, "");
            else Cards.openStoryById(this, id, "");
            return;
        }
        // Question list and ask-question paths skip the in-app sections and go to the browser.
        if (!path.contains("/questions") && !path.contains("/ask-question")) {
            if (path.contains("/challenges")) {
                startActivity(new Intent(this, ChallengesActivity.class));
                return;
            } else if (path.contains("/leaderboard")) {
                startActivity(new Intent(this, LeaderboardActivity.class));
                return;
            } else if (path.contains("/word-game")) {
                startActivity(new Intent(this, WordGameActivity.class));
                return;
            } else if (path.contains("/poll")) {
                startActivity(new Intent(this, PollsActivity.class));
                return;
            } else if (path.contains("/quotes") || path.contains("/quote")) {
                startActivity(new Intent(this, QuotesActivity.class));
                return;
            } else if (path.contains("/books") || path.contains("/shelf")) {
                Intent bi = new Intent(this, BooksActivity.class);
                // A "/shelf" path opens the books screen with the shelf extra set to true.
                if (path.contains("/shelf")) bi.putExtra("shelf", true);
                startActivity(bi);
                return;
            }
        }
        // Anything else is handed to the system browser.
        try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(link))); }
        catch (Exception e) { Toast.makeText(this, "লিংকটি খোলা যায়নি", Toast.LENGTH_SHORT).show(); }
    }
}
