/*
 * Shows the user's saved highlights fetched from "/highlights", one card per item, and re-fetches
 * the whole list whenever it may have changed. load hands Common.fetch the path and a render
 * callback, and render fills the body layout made by Common.scaffold. Each card is built by
 * highlightCard; its action buttons open the story, share, copy or delete. A delete posts to the
 * server and then calls load again, so the list on screen always comes from the server rather than
 * being edited in place.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** আমার হাইলাইট: সংরক্ষিত উদ্ধৃতির তালিকা (/highlights)। */
public class HighlightsActivity extends Activity {
    /**
     * Content container returned by Common.scaffold; render appends the count label and the cards
     * to it.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "আমার হাইলাইট");
        load();
    }

    /**
     * Runs every time the screen comes back to the foreground, so changes made on other screens
     * appear after the server list is fetched again.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        // The Reload instance only calls this method again, which gives Common.fetch a way to
        // repeat the same request.
        Common.fetch(this, body, "/highlights", new Common.Reload() { @Override public void load() { HighlightsActivity.this.load(); } },
                new Common.BodyCb() { @Override public void render(JSONObject json) {
                    JSONArray items = json.optJSONArray("items");
                    // A missing "items" array and an empty one are treated the same way: one info
                    // card is shown and no count line.
                    if (items == null || items.length() == 0) {
                        body.addView(Common.infoCard(HighlightsActivity.this, "এখনো কোনো হাইলাইট নেই",
                                "\u0997\u09b2\u09cd\u09aa \u09aa\u09a1\u09bc\u09be\u09b0 \u09b8\u09ae\u09af\u09bc \u0995\u09cb\u09a8\u09cb \u0985\u09a8\u09c1\u099a\u09cd\u099b\u09c7\u09a6\u09c7 \u099a\u09c7\u09aa\u09c7 \u09a7\u09b0\u09c7 \u09b0\u09be\u0996\u09b2\u09c7\u0987 \"\u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\" \u0985\u09aa\u09b6\u09a8 \u09aa\u09be\u09ac\u09c7\u09a8\u0964 \u09aa\u099b\u09a8\u09cd\u09a6\u09c7\u09b0 \u09b2\u09be\u0987\u09a8\u0997\u09c1\u09b2\u09cb \u098f\u0996\u09be\u09a8\u09c7 \u099c\u09ae\u09be \u09a5\u09be\u0995\u09ac\u09c7\u0964"),
                                Ui.lpMatchWrap());
                        return;
                    }
                    TextView count = Ui.text(HighlightsActivity.this, "মোট " + Ui.bn(items.length()) + "টি হাইলাইট", 13.5f, -10194070, Ui.sansSemi());
                    body.addView(count, Ui.lpMatchWrap());
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject h = items.optJSONObject(i);
                        // Entries that are not JSON objects are skipped without a card.
                        if (h == null) continue;
                        Common.add(body, highlightCard(h), 12);
                    }
                } });
    }

    /** Builds one highlight card: quote text with an accent bar, optional note, source line, and actions. */
    private View highlightCard(final JSONObject h) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));

        // The quoted passage with a vertical accent bar.
        LinearLayout quoteWrap = Ui.row(this);
        quoteWrap.setGravity(Gravity.TOP);
        View bar = new View(this);
        bar.setBackground(Ui.round(this, -5210864, 3));
        // Width is 4dp and height is MATCH_PARENT (-1), so the bar stretches to the height of the
        // quote beside it.
        quoteWrap.addView(bar, Ui.lp(Ui.dp(this, 4), -1));
        TextView quote = Ui.text(this, h.optString("text"), 15.5f, -15261412, Ui.serif());
        quote.setLineSpacing(0, 1.55f);
        // Width 0 with weight 1 makes the quote take all the row width left after the bar; -2 is
        // WRAP_CONTENT for the height.
        LinearLayout.LayoutParams qp = Ui.lp(0, -2); qp.weight = 1; qp.leftMargin = Ui.dp(this, 12);
        quoteWrap.addView(quote, qp);
        card.addView(quoteWrap, Ui.lpMatchWrap());

        // Note (if any).
        String note = h.optString("note", "");
        // The literal "null" is also rejected because optString turns a JSON null into that text.
        if (!note.isEmpty() && !"null".equals(note)) {
            TextView noteV = Ui.text(this, "আমার নোট: " + note, 13.5f, -5210864, Ui.sansSemi());
            LinearLayout.LayoutParams np = Ui.lpMatchWrap(); np.topMargin = Ui.dp(this, 10); np.leftMargin = Ui.dp(this, 16);
            card.addView(noteV, np);
        }

        // Source + time.
        String post = h.optString("post_title", "");
        long time = h.optLong("time");
        String sub = post;
        // Example: post_title "X" with a positive time gives "X  ·  " followed by the relative
        // time, and an empty title gives only the time. A missing time is read as 0 and adds
        // nothing; if both parts are absent, no source line is drawn.
        if (time > 0) sub = sub + (sub.isEmpty() ? "" : "  \u00b7  ") + Ui.relTime(time);
        if (!sub.isEmpty()) {
            TextView src = Ui.text(this, sub, 12.5f, -10194070, Ui.sans());
            LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 10); sp.leftMargin = Ui.dp(this, 16);
            card.addView(src, sp);
        }

        // Actions: open story, share, copy, delete.
        LinearLayout actions = Ui.row(this);
        actions.setGravity(Gravity.END);
        LinearLayout.LayoutParams alp = Ui.lpMatchWrap(); alp.topMargin = Ui.dp(this, 10);
        card.addView(actions, alp);

        TextView open = actionText("গল্পটি খুলুন", -16232390);
        actions.addView(open);
        // A missing post_id is read as 0 by optInt.
        open.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Cards.openStoryById(HighlightsActivity.this, h.optInt("post_id"), h.optString("post_title")); } });

        TextView share = actionText("\u09b6\u09c7\u09af\u09bc\u09be\u09b0", -16232390);
        actions.addView(share);
        share.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { shareHighlight(h); } });

        TextView copy = actionText("কপি", -16232390);
        actions.addView(copy);
        copy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The copy and its toast happen only when the clipboard service is available.
            if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("highlight", h.optString("text"))); Common.toast(HighlightsActivity.this, "\u0995\u09aa\u09bf \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7"); }
        } });

        TextView del = actionText("মুছুন", -3589594);
        actions.addView(del);
        del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Ui.confirm(HighlightsActivity.this, "হাইলাইট মুছবেন?", "এই হাইলাইটটি মুছে যাবে।", "মুছে ফেলুন",
                    new Runnable() { @Override public void run() {
                        // The server call runs only after the user confirms. On success the whole
                        // list is loaded again instead of removing this one card.
                        Common.post(HighlightsActivity.this, "/highlights/delete", Common.obj("id", h.optString("id")), new Common.BodyCb() {
                            @Override public void render(JSONObject json) { Common.toast(HighlightsActivity.this, "\u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7"); HighlightsActivity.this.load(); } });
                    } });
        } });
        return card;
    }

    /**
     * Shared style for the action buttons: same size and font, with padding that enlarges the
     * touch area.
     */
    private TextView actionText(String text, int color) {
        TextView t = Ui.text(this, text, 13.5f, color, Ui.sansBold());
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        return t;
    }

    /**
     * The shared text is the quote in double quotes, then an em-dash line with the story title if
     * there is one, then a fixed closing line.
     */
    private void shareHighlight(JSONObject h) {
        String quote = "\"" + h.optString("text") + "\"";
        String src = h.optString("post_title", "");
        if (!src.isEmpty()) quote += "\n\u2014 " + src;
        quote += "\n\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf \u09a5\u09c7\u0995\u09c7: https://stories.example";
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, quote);
        // If no app can take the chooser intent, the exception becomes a long toast instead of a
        // crash.
        try { startActivity(Intent.createChooser(send, "\u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8")); } catch (Exception e) { Common.toastLong(this, "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964"); }
    }
}
