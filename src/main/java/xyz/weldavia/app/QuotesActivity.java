/*
 * Shows a paged feed of quotes from the server, one card per item, with a button at the end that
 * fetches the next page and a dialog for sending a new quote. onCreate builds a top bar and a
 * scrolling column, `body`, then calls loadFirst, which clears `body` and requests page 1.
 * appendItems adds the cards, and maybeLoadMoreBtn adds a "more" button only while `page` is below
 * `totalPages`. The paging counters and the `loadingMore` flag are shared by these callbacks. Each
 * card keeps its own love state, and a submission that is not pending reloads the feed from page
 * 1.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** উক্তি — the feed (with "উক্তি পাঠান" composer) loaded from /quotes?page=N. */
public class QuotesActivity extends Activity {
    /**
     * Holds every card, the spinner, the empty or error view and the "more" button; loadFirst
     * clears it and fills it again.
     */
    private LinearLayout body;
    /**
     * `page` is the last page appended. `totalPages` is set only from the page-1 response (at
     * least 1) and is not updated by later pages.
     */
    private int page = 1, totalPages = 1;
    /**
     * Blocks a second next-page request while one is in flight.
     */
    private boolean loadingMore = false;
    /**
     * Advances each time loadFirst rebuilds the feed, so next-page responses from an earlier feed
     * are ignored.
     */
    private int feedGen = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        Session.restore(this);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false, true);

        LinearLayout top = Ui.topBar(this, "উক্তি");
        TextView add = Ui.text(this, "+ উক্তি পাঠান", 13.5f, Color.WHITE, Ui.sansBold());
        add.setBackground(Ui.round(this, 0xFF0B6E4F, 999));
        add.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showComposer(); } });
        top.addView(add);
        root.addView(top, Ui.lpMatchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        scroll.addView(body, Ui.lpMatchWrap());
        // A height of zero with weight 1 makes the scroll view take all the height left below the
        // top bar.
        LinearLayout.LayoutParams slp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        slp.weight = 1f;
        root.addView(scroll, slp);
        setContentView(root);

        loadFirst();
    }

    /**
     * Resets `page` to 1 and shows a spinner until the response arrives. It is called at start,
     * from the error box's retry button and after a quote is published.
     */
    private void loadFirst() {
        page = 1;
        feedGen++;
        loadingMore = false;
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/quotes?page=1", new Api.Cb() {
            public void ok(JSONObject data) {
                body.removeAllViews();
                // A missing or zero total_pages becomes 1, so no "more" button will appear.
                totalPages = Math.max(1, data.optInt("total_pages", 1));
                JSONArray items = data.optJSONArray("items");
                // A missing or empty items array shows the empty message and skips the "more"
                // button.
                if (items == null || items.length() == 0) {
                    body.addView(Ui.emptyText(QuotesActivity.this, "এখনো কোনো উক্তি নেই। প্রথম উক্তিটি আপনিই পাঠান!"));
                    return;
                }
                appendItems(items);
                maybeLoadMoreBtn();
            }
            public void err(String msg, int status) {
                body.removeAllViews();
                body.addView(Ui.errorBox(QuotesActivity.this, msg, new View.OnClickListener() {
                    public void onClick(View v) { loadFirst(); }
                }));
            }
        });
    }

    /**
     * Skips null entries. The first view in an empty body gets a 4dp top margin and every later
     * one 14dp, so cards from later pages keep the 14dp spacing.
     */
    private void appendItems(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject q = items.optJSONObject(i);
            if (q == null) continue;
            View card = quoteCard(q);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            lp.topMargin = Ui.dp(this, body.getChildCount() == 0 ? 4 : 14);
            body.addView(card, lp);
        }
    }

    /**
     * Example: on page 1 of 3 the button is added. After page 2 loads it is removed and added
     * again. After page 3, `page` equals `totalPages` and none is added.
     */
    private void maybeLoadMoreBtn() {
        if (page >= totalPages) return;
        final TextView more = Ui.ghostBtn(this, "আরও উক্তি দেখুন");
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 16);
        body.addView(more, lp);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (loadingMore) return;
                loadingMore = true;
                more.setText("লোড হচ্ছে…");
                final int gen = feedGen;
                // Asks for page + 1, but `page` only advances in ok, so a failed request is
                // retried for the same page number.
                Api.get("/quotes?page=" + (page + 1), new Api.Cb() {
                    public void ok(JSONObject data) {
                        if (gen != feedGen) return;
                        loadingMore = false;
                        page++;
                        // Removing the button before appending keeps it below the newest cards
                        // when maybeLoadMoreBtn adds it back.
                        body.removeView(more);
                        JSONArray items = data.optJSONArray("items");
                        // If items is missing, the page still counts as loaded, so the next tap
                        // asks for the following page.
                        if (items != null) appendItems(items);
                        maybeLoadMoreBtn();
                    }
                    // On failure the button keeps its place and its label is restored, so the user
                    // can tap again.
                    public void err(String msg, int status) {
                        if (gen != feedGen) return;
                        loadingMore = false;
                        more.setText("আরও উক্তি দেখুন");
                        Toast.makeText(QuotesActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /** Quote card: text + optional "—by" + author row + love button. */
    private View quoteCard(final JSONObject q) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 14));

        // Big quote glyph + text.
        card.addView(Ui.icon(this, R.drawable.ic_format_quote, 30, 0xFFB07D10));

        // optString gives an empty string when "text" is absent.
        TextView qt = Ui.text(this, q.optString("text"), 19f, 0xFF17211C, Ui.serifSemi());
        qt.setLineSpacing(0, 1.5f);
        LinearLayout.LayoutParams qlp = Ui.lpMatchWrap();
        qlp.topMargin = Ui.dp(this, 8);
        card.addView(qt, qlp);

        // Shown only when non-empty and not the literal string "null", which optString returns for
        // a JSON null.
        final String by = q.optString("by", "");
        if (!by.isEmpty() && !"null".equals(by)) {
            TextView byV = Ui.text(this, "— " + by, 14f, 0xFF08503A, Ui.sansSemi());
            byV.setGravity(Gravity.END);
            LinearLayout.LayoutParams byLp = Ui.lpMatchWrap();
            byLp.topMargin = Ui.dp(this, 8);
            card.addView(byV, byLp);
        }

        LinearLayout foot = Ui.row(this);
        LinearLayout.LayoutParams flp = Ui.lpMatchWrap();
        flp.topMargin = Ui.dp(this, 14);
        card.addView(foot, flp);

        // The round avatar view is always added so names line up. An image loads only when the
        // author object has a non-empty, non-"null" avatar.
        final JSONObject author = q.optJSONObject("author");
        final ImageView av = new ImageView(this);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        foot.addView(av, Ui.lp(Ui.dp(this, 28), Ui.dp(this, 28)));
        if (author != null) {
            String ava = author.optString("avatar", "");
            if (!ava.isEmpty() && !"null".equals(ava)) Img.load(ava, av, true);
        }
        TextView an = Ui.text(this, Cards.authorName(q), 13f, 0xFF64736A, Ui.sansSemi());
        // Zero width with weight 1 lets the name take the free space and pushes the love button to
        // the right edge.
        LinearLayout.LayoutParams anLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        anLp.weight = 1f;
        anLp.leftMargin = Ui.dp(this, 8);
        foot.addView(an, anLp);

        // Love button (optimistic, reverts on failure).
        final boolean[] loved = { q.optBoolean("loved_by_me", false) };
        // One-element arrays let the anonymous click handler and callbacks change this state,
        // since captured locals must be final.
        final int[] loves = { q.optInt("loves") };
        final LinearLayout loveBtn = Ui.row(this);
        loveBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        final ImageView loveIcon = Ui.icon(this, loved[0] ? R.drawable.ic_favorite : R.drawable.ic_favorite_border,
                18, 0xFFC93A26);
        loveBtn.addView(loveIcon);
        final TextView loveTxt = Ui.text(this, Ui.bn(loves[0]), 13.5f, 0xFF17211C, Ui.sansBold());
        LinearLayout.LayoutParams ltlp = Ui.lp(-2, -2);
        ltlp.leftMargin = Ui.dp(this, 6);
        loveBtn.addView(loveTxt, ltlp);
        // Sets the background to match the initial loved state.
        updateLoveBtn(loveBtn, loved[0]);
        foot.addView(loveBtn);
        loveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Optimistic update before the request. Example: loved false with 4 loves becomes
                // loved true with 5. The count never drops below 0.
                loved[0] = !loved[0];
                loves[0] = Math.max(0, loves[0] + (loved[0] ? 1 : -1));
                loveIcon.setImageResource(loved[0] ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
                loveTxt.setText(Ui.bn(loves[0]));
                updateLoveBtn(loveBtn, loved[0]);
                // Posts to the story love endpoint with the quote's id, which optInt makes 0 when
                // it is missing.
                Api.post("/story/" + q.optInt("id") + "/love", new JSONObject(), new Api.Cb() {
                    public void ok(JSONObject d) {
                        // The server's values replace the optimistic ones. A missing "loved" or
                        // "loves" keeps the local value.
                        loved[0] = d.optBoolean("loved", loved[0]);
                        loves[0] = d.optInt("loves", loves[0]);
                        loveIcon.setImageResource(loved[0] ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
                        loveTxt.setText(Ui.bn(loves[0]));
                        updateLoveBtn(loveBtn, loved[0]);
                    }
                    public void err(String msg, int status) {
                        // Reverts by flipping `loved` back and applying the opposite step.
                        // Example: true with 5 returns to false with 4.
                        loved[0] = !loved[0];
                        loves[0] = Math.max(0, loves[0] + (loved[0] ? 1 : -1));
                        loveIcon.setImageResource(loved[0] ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
                        loveTxt.setText(Ui.bn(loves[0]));
                        updateLoveBtn(loveBtn, loved[0]);
                        Toast.makeText(QuotesActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return card;
    }

    /**
     * Loved shows a pale red fill with a red stroke, otherwise a white fill with a beige stroke.
     * The radius of 999 rounds the ends into a pill.
     */
    private void updateLoveBtn(LinearLayout btn, boolean loved) {
        btn.setBackground(loved ? Ui.roundStroke(this, 0xFFFDECEA, 999, 0xFFC93A26, 1)
                                : Ui.roundStroke(this, Color.WHITE, 999, 0xFFE2DAC6, 1));
    }

    /**
     * Builds a form with the quote text (at least three lines) and an optional author name, shown
     * in an AlertDialog.
     */
    private void showComposer() {
        LinearLayout form = Ui.col(this);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText txt = new EditText(this);
        txt.setHint("উক্তিটি লিখুন…");
        txt.setTypeface(Ui.serif());
        txt.setTextSize(16f);
        txt.setTextColor(0xFF17211C);
        txt.setHintTextColor(Ui.alpha(0xFF64736A, 170));
        txt.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 14, 0xFFE2DAC6, 1));
        txt.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // Lets the text span several lines and capitalizes the start of each sentence.
        txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        txt.setMinLines(3);
        form.addView(txt, Ui.lpMatchWrap());
        final EditText by = new EditText(this);
        by.setHint("কার উক্তি? (ঐচ্ছিক)");
        by.setTypeface(Ui.sans());
        by.setTextSize(15f);
        by.setTextColor(0xFF17211C);
        by.setHintTextColor(Ui.alpha(0xFF64736A, 170));
        by.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 14, 0xFFE2DAC6, 1));
        by.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams blp = Ui.lpMatchWrap();
        blp.topMargin = Ui.dp(this, 12);
        form.addView(by, blp);
        new AlertDialog.Builder(this)
                .setTitle("উক্তি পাঠান")
                .setView(form)
                .setPositiveButton("পাঠান", new DialogInterface.OnClickListener() {
                    // Both fields are trimmed. The dialog closes on this button whatever
                    // submitQuote decides, so rejected text is not kept.
                    public void onClick(DialogInterface d, int w) { submitQuote(txt.getText().toString().trim(), by.getText().toString().trim()); }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private void submitQuote(String text, String byName) {
        // Trimmed text shorter than 5 characters (UTF-16 units) is refused with a toast and no
        // request is sent.
        if (text.length() < 5) { Toast.makeText(this, "উক্তিটি একটু বিস্তারিত লিখুন", Toast.LENGTH_LONG).show(); return; }
        JSONObject payload = new JSONObject();
        // The "by" key is left out when the author name is empty. Exceptions from put are ignored,
        // leaving whatever was put before them.
        try { payload.put("text", text); if (!byName.isEmpty()) payload.put("by", byName); }
        catch (Exception ignored) {}
        Api.post("/quotes", payload, new Api.Cb() {
            public void ok(JSONObject d) {
                // A "pending" status only shows a toast and the feed stays as it is. Any other
                // status shows a short toast and reloads from page 1.
                if ("pending".equals(d.optString("status"))) {
                    Toast.makeText(QuotesActivity.this, "আপনার উক্তি অনুমোদনের অপেক্ষায় আছে", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(QuotesActivity.this, "উক্তি প্রকাশিত হয়েছে", Toast.LENGTH_SHORT).show();
                    loadFirst();
                }
            }
            // On error a long toast shows the message and the dialog input is not restored.
            public void err(String msg, int status) { Toast.makeText(QuotesActivity.this, msg, Toast.LENGTH_LONG).show(); }
        });
    }
}
