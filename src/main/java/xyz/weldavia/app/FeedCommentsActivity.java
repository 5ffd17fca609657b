/*
 * Shows the comment thread of one feed post and lets the user add a comment. load() shows a
 * spinner and fetches /feed/<feedId>/comments. render() then rebuilds the whole body: a heading
 * with the count, the comment list and a composer. doComment() posts the composer text and calls
 * load() again on success, so the list and composer are rebuilt from scratch. listBox and composer
 * are recreated on every render, so addComment() and doComment() only work once render() has run.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public comments thread on a Feed post — backed by /feed/<id>/comments and /feed/<id>/comment. */
public class FeedCommentsActivity extends Activity {
    private LinearLayout body;
    private LinearLayout listBox;
    private EditText composer;
    /**
     * Falls back to 0 when the intent has no feed_id extra, so requests then go to /feed/0/....
     */
    private int feedId;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        feedId = getIntent().getIntExtra("feed_id", 0);
        String author = getIntent().getStringExtra("author_name");
        // The author name goes into the title only when it is non-null and non-empty; otherwise a
        // plain title is used.
        body = Common.scaffold(this, (author != null && !author.isEmpty()) ? (author + "-এর পোস্টের মন্তব্য") : "মন্তব্য");
        load();
    }

    private void load() {
        // Clearing first makes the spinner replace whatever was shown before, including an earlier
        // error box or list.
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/feed/" + feedId + "/comments", new Api.Cb() {
            // The response can arrive after the screen has closed; returning early keeps it from
            // touching views of a finishing activity.
            public void ok(JSONObject r) { if (isFinishing()) return; render(r); }
            public void err(String m, int c) {
                if (isFinishing()) return;
                body.removeAllViews();
                body.addView(Ui.errorBox(FeedCommentsActivity.this, m, new View.OnClickListener() {
                    // Retrying calls load() again, which clears this error box before showing the
                    // spinner.
                    public void onClick(View v) { load(); }
                }));
            }
        });
    }

    private void render(JSONObject r) {
        body.removeAllViews();
        JSONArray items = r.optJSONArray("items");
        // A missing items array counts as zero comments, so the heading shows 0 and the empty
        // message appears.
        int n = items != null ? items.length() : 0;
        TextView h = Ui.text(this, "মন্তব্য (" + Ui.bn(n) + ")", 18,
                -16232390, Ui.serifBold());
        body.addView(h, Ui.lpMatchWrap());

        // Reassigned on each render; addComment() always appends to the most recent list
        // container.
        listBox = Ui.col(this);
        body.addView(listBox, Ui.lpMatchWrap());

        if (n == 0) {
            listBox.addView(Ui.emptyText(this, "এখনো কোনো মন্তব্য নেই। প্রথম মন্তব্যটি আপনিই করুন!"));
        } else {
            for (int i = 0; i < n; i++) {
                JSONObject c = items.optJSONObject(i);
                // Non-object entries are skipped, but the heading count still includes them
                // because n is the raw array length.
                if (c != null) {
                    addComment(c);
                }
            }
        }

        // composer
        LinearLayout box = Ui.card(this);
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams bl = Ui.lpMatchWrap();
        bl.topMargin = Ui.dp(this, 18);
        body.addView(box, bl);

        LinearLayout input = Ui.row(this);
        input.setGravity(Gravity.BOTTOM);
        box.addView(input, Ui.lpMatchWrap());
        composer = Ui.field(this, "মন্তব্য লিখুন…", true, false);
        composer.setMinLines(1);
        // Width 0 with weight 1 lets the field take all the row width left after the fixed 46dp
        // send button.
        LinearLayout.LayoutParams el = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        el.weight = 1;
        input.addView(composer, el);
        ImageView send = Ui.icon(this, R.drawable.ic_send, 24, -1);
        send.setBackground(Ui.round(this, -16028081, 999));
        send.setPadding(Ui.dp(this, 11), Ui.dp(this, 11),
                Ui.dp(this, 11), Ui.dp(this, 11));
        LinearLayout.LayoutParams sl = Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46));
        sl.leftMargin = Ui.dp(this, 10);
        input.addView(send, sl);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doComment(); }
        });
    }

    private void addComment(JSONObject c) {
        LinearLayout row = Ui.row(this);
        // TOP gravity keeps the avatar level with the first line when the bubble wraps to several
        // lines.
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rl = Ui.lpMatchWrap();
        rl.topMargin = Ui.dp(this, 14);
        listBox.addView(row, rl);

        JSONObject author = c.optJSONObject("author");
        // A comment without an author object gets an empty avatar string.
        ImageView av = Cards.avatarView(this, author != null ? author.optString("avatar", "") : "", 38);
        row.addView(av);

        LinearLayout bubble = Ui.col(this);
        bubble.setBackground(Ui.round(this, -1, 14));
        bubble.setElevation(Ui.dp(this, 1));
        bubble.setPadding(Ui.dp(this, 13), Ui.dp(this, 10),
                Ui.dp(this, 13), Ui.dp(this, 10));
        LinearLayout.LayoutParams bl = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.weight = 1;
        bl.leftMargin = Ui.dp(this, 10);
        row.addView(bubble, bl);

        LinearLayout top = Ui.row(this);
        String nm = author != null ? author.optString("name", "") : "";
        // When the author object has no name, the comment's own top-level name is used instead.
        if (nm.isEmpty()) {
            nm = c.optString("name", "");
        }
        boolean pro = author != null && author.optBoolean("is_member", false);
        TextView name = Ui.text(this, pro ? nm + "  👑" : nm, 13.5f,
                -15261412, Ui.sansBold());
        top.addView(name);
        String ago = Ui.relTime(c.optLong("time"));
        // An empty relative time drops the separator along with it, so no dangling dot is shown.
        if (!ago.isEmpty()) {
            TextView t = Ui.text(this, "  ·  " + ago, 11.5f, -10194070, Ui.sans());
            top.addView(t);
        }
        bubble.addView(top, Ui.lpMatchWrap());
        final JSONObject fa = author;
        // The avatar and the name share the same author tap handling; the author may be null here.
        Cards.authorTap(this, av, fa);
        Cards.authorTap(this, name, fa);

        TextView text = Ui.text(this, c.optString("text", ""), 14.5f, -15261412,
                Ui.sans());
        LinearLayout.LayoutParams xl = Ui.lpMatchWrap();
        xl.topMargin = Ui.dp(this, 3);
        bubble.addView(text, xl);
    }

    private void doComment() {
        String text = composer.getText().toString().trim();
        // Because the text is trimmed, a whitespace-only comment sends nothing.
        if (text.isEmpty()) {
            return;
        }
        final String sent = text;
        // The box is cleared before the request, so a second tap finds it empty and returns
        // without posting the same text again.
        composer.setText("");
        Api.post("/feed/" + feedId + "/comment", Common.obj("text", sent), new Api.Cb() {
            public void ok(JSONObject r) {
                if (isFinishing()) return;
                // A true held flag means the comment was not published right away; the server's
                // message is shown if present, otherwise a default notice.
                if (r.optBoolean("held", false)) {
                    String msg = r.optString("message", "");
                    Common.toastLong(FeedCommentsActivity.this,
                            msg.isEmpty() ? "মন্তব্যটি অনুমোদনের অপেক্ষায় আছে।" : msg);
                } else {
                    Common.toast(FeedCommentsActivity.this, "মন্তব্য প্রকাশিত হয়েছে।");
                }
                // Both outcomes reload so the list and count match the server.
                load();
            }
            public void err(String m, int c) {
                if (isFinishing()) return;
                // On failure the sent text goes back into the box so the user can retry without
                // retyping.
                composer.setText(sent);
                Common.toastLong(FeedCommentsActivity.this, m);
            }
        });
    }
}
