/*
 * Loads the user's activity list from "/activity" through Common.fetch, which calls back with the
 * JSON body and can rerun load() for a retry. renderActivity turns "items" into one card of
 * divided rows built by activityRow, with icons from iconFor. Tapping a linked row sends it to
 * openLink, which pulls a numeric id from the path or query to open a book, question or story
 * screen, and otherwise falls back to Common.openUrl.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Activity feed: one row per item with a per-type icon. */
public class ActivityFeedActivity extends Activity {
    /**
     * Content container from Common.scaffold; renderActivity adds either the empty message or the
     * card to it.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "আমার অ্যাক্টিভিটি");
        load();
    }

    private void load() {
        // The Reload callback re-enters this method, so a retry repeats the whole fetch with the
        // same renderer.
        Common.fetch(this, body, "/activity", new Common.Reload() {
            @Override public void load() { ActivityFeedActivity.this.load(); }
        }, new Common.BodyCb() {
            @Override public void render(JSONObject j) { renderActivity(j); }
        });
    }

    private void renderActivity(JSONObject j) {
        JSONArray items = j.optJSONArray("items");
        // A missing or empty "items" array shows a message instead of an empty card.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this,
                "এখনো কোনো অ্যাক্টিভিটি নেই। গল্প পড়ুন, মন্তব্য করুন — সব এখানে জমা হবে।"));
            return;
        }
        // One card holding all rows, separated by inset dividers.
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), Ui.dp(this,8));
        body.addView(card, Ui.lpMatchWrap());
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null) {
                if (i > 0) {
                    View div = new View(this);
                    div.setBackgroundColor(0xFFE2DAC6);
                    LinearLayout.LayoutParams lp = Ui.lp(-1, Ui.dp(this,1));
                    // The 50dp inset is the 38dp icon plus its 12dp text margin, so each divider
                    // starts under the text column, not the icon.
                    lp.leftMargin = Ui.dp(this,50);
                    card.addView(div, lp);
                }
                card.addView(activityRow(it), Ui.lpMatchWrap());
            }
        }
    }

    private View activityRow(final JSONObject it) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, Ui.dp(this,12), 0, Ui.dp(this,12));

        LinearLayout icon = Ui.col(this);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.round(this, 0xFFDFEEE5, 12));
        icon.addView(Ui.icon(this, iconFor(it.optString("type","")), 20, 0xFF0B6E4F));
        row.addView(icon, Ui.lp(Ui.dp(this,38), Ui.dp(this,38)));

        LinearLayout txt = Ui.col(this);
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1;
        tp.leftMargin = Ui.dp(this,12);
        row.addView(txt, tp);

        TextView head = Ui.text(this, Ui.stripHtml(it.optString("text","")),
            14.5f, 0xFF17211C, Ui.sans());
        head.setLineSpacing(0, 1.4f);
        txt.addView(head, Ui.lpMatchWrap());

        String when = Ui.relTime(it.optLong("time"));
        if (!when.isEmpty()) {
            TextView m = Ui.text(this, when, 12, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams mp = Ui.lpMatchWrap(); mp.topMargin = Ui.dp(this,3);
            txt.addView(m, mp);
        }

        // Trailing chevron + tap row → jump deep into the matching detail.
        final String link = it.optString("link","");
        // optString can return the literal "null" for a JSON null, so that value counts as no
        // link; only linked rows get the chevron and a click handler.
        if (!link.isEmpty() && !"null".equals(link)) {
            row.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, 0xFF64736A));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openLink(link); }
            });
        }
        return row;
    }

    private int iconFor(String type) {
        if (type == null) return R.drawable.ic_history;
        // Checks run in order and the first substring match wins: "story_like" gets the favorite
        // icon because "like" is tested before "story". A null or unmatched type gets the history
        // icon.
        type = type.toLowerCase();
        if (type.contains("love") || type.contains("like"))    return R.drawable.ic_favorite;
        if (type.contains("comment") || type.contains("reply"))return R.drawable.ic_chat_bubble_outline;
        if (type.contains("follow"))                           return R.drawable.ic_person;
        if (type.contains("badge"))                            return R.drawable.ic_workspace_premium;
        if (type.contains("quiz"))                             return R.drawable.ic_quiz;
        if (type.contains("post") || type.contains("publish") || type.contains("story")) return R.drawable.ic_article;
        if (type.contains("book"))                             return R.drawable.ic_menu_book;
        if (type.contains("gift") || type.contains("tip"))     return R.drawable.ic_gift;
        if (type.contains("level"))                            return R.drawable.ic_trending;
        if (type.contains("question") || type.contains("answer")) return R.drawable.ic_question_answer;
        if (type.contains("point") || type.contains("earn") || type.contains("reward")) return R.drawable.ic_star;
        if (type.contains("contest") || type.contains("win"))  return R.drawable.ic_emoji_events;
        return R.drawable.ic_history;
    }

    /** Route an activity link to the matching screen, or fall back to
     *  opening the full URL when the id can't be extracted or the type is unknown. */
    private void openLink(String href) {
        try {
            // Strip scheme/host (handles both absolute and root-relative links).
            String path = href;
            int s = path.indexOf("://");
            if (s >= 0) { int slash = path.indexOf('/', s + 3); path = slash >= 0 ? path.substring(slash) : "/"; }
            String query = "";
            int q = path.indexOf('?');
            if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }

            // Book and question paths open their screens only when a positive trailing id is
            // found; otherwise control falls through to the story lookup below.
            if (path.contains("/book/") || path.contains("/books/")) {
                int id = trailingId(path); if (id > 0) { Cards.openBook(this, id, ""); return; }
            }
            if (path.contains("/question/") || path.contains("/questions/")) {
                int id = trailingId(path); if (id > 0) { Cards.openQuestion(this, id, ""); return; }
            }
            if (path.contains("/author/")) {
                Common.openUrl(this, href); return;
            }
            int id = trailingId(path);
            // When the path has no number, as with "/?p=45", the query's p, post or id value is
            // tried instead, giving 45.
            if (id <= 0) id = queryId(query);
            if (id > 0) { Cards.openStoryById(this, id, ""); return; }
        } catch (Exception ignored) {}
        // Reached when no id was found or any step threw, so an unresolved link still goes to
        // Common.openUrl with the original href.
        Common.openUrl(this, href);
    }

    /** The last purely-numeric path segment, e.g. ".../story/123/seo-slug" -> 123. */
    private int trailingId(String path) {
        String[] segs = path.split("/");
        for (int i = segs.length - 1; i >= 0; i--) {
            // Scanning from the end makes the last numeric segment win. A digit run too large for
            // int makes parseInt throw, and the scan moves on to earlier segments; 0 means none
            // matched.
            if (segs[i].matches("[0-9]+")) { try { return Integer.parseInt(segs[i]); } catch (Exception ignored) {} }
        }
        return 0;
    }

    /** Extract an id from a query string (?p=/post= /id=). */
    private int queryId(String query) {
        for (String kv : query.split("&")) {
            // The limit of 2 keeps any later "=" inside the value. Keys must match exactly, and
            // the first numeric match wins: "x=1&id=7" gives 7.
            String[] p = kv.split("=", 2);
            if (p.length == 2 && ("p".equals(p[0]) || "post".equals(p[0]) || "id".equals(p[0]))
                    && p[1].matches("[0-9]+")) { try { return Integer.parseInt(p[1]); } catch (Exception ignored) {} }
        }
        return 0;
    }
}
