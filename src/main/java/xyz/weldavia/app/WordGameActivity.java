/*
 * Shows a daily word quiz: it builds a fixed top bar over a scrolling body, fetches the game from
 * the server, and redraws the body as either a finished-result view or a list of tappable options.
 * Tapping an option posts that option's index together with the token from the last fetch, and the
 * reply replaces the body with the word header and a result card. The token, the answering flag
 * and the body container are state shared by these callbacks. render must run before answer so the
 * token is set.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordGameActivity extends Activity {
    /**
     * Set only on the unplayed path of render, from the reply's "token" field, and sent back
     * unchanged with the answer.
     */
    private String token;
    private LinearLayout body;
    /**
     * Blocks double taps: it is set before the post and cleared in both callbacks, so taps while a
     * request is pending are ignored.
     */
    private boolean answering = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        Session.restore(this);

        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "শব্দের খেলা"), Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this,16), Ui.dp(this,8), Ui.dp(this,16), Ui.dp(this,30));
        sv.addView(body, Ui.lpMatchWrap());
        // A height of 0 with weight 1 makes the scroll view take all the height left below the top
        // bar. fillViewport stretches the body to at least that height.
        LinearLayout.LayoutParams slp = Ui.lp(-1, 0); slp.weight = 1;
        root.addView(sv, slp);
        setContentView(root);
        load();
    }

    private void load() {
        // Every outcome clears the body first, so this spinner is always replaced by either the
        // rendered game or the error box.
        body.removeAllViews(); body.addView(Ui.spinner(this));
        Api.get("/word-game", new Api.Cb() {
            @Override public void ok(JSONObject j) { render(j); }
            @Override public void err(String m, int c) {
                body.removeAllViews();
                // Retry reruns load, which shows the spinner again before the next request.
                body.addView(Ui.errorBox(WordGameActivity.this, m, new View.OnClickListener() { @Override public void onClick(View v) { load(); } }));
            }
        });
    }

    /**
     * Builds the header card around the word. A null or empty hint adds no hint line.
     */
    private View wordHero(String word, String hint) {
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this,20)));
        c.setElevation(Ui.dp(this,3));
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(this,20), Ui.dp(this,26), Ui.dp(this,20), Ui.dp(this,24));
        c.addView(Ui.icon(this, R.drawable.ic_text_fields, 30, 0xFFF6EBCB));
        TextView lab = Ui.text(this, "আজকের শব্দ", 13, Ui.alpha(0xFFFFFFFF, 200), Ui.sansSemi());
        lab.setGravity(Gravity.CENTER); LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this,8); c.addView(lab, lp);
        TextView w = Ui.text(this, word, 38, 0xFFFFFFFF, Ui.serifBold());
        w.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wlp = Ui.lpMatchWrap(); wlp.topMargin = Ui.dp(this,4); c.addView(w, wlp);
        if (hint != null && !hint.isEmpty()) {
            TextView h = Ui.text(this, hint, 13.5f, Ui.alpha(0xFFFFFFFF,215), Ui.sans());
            h.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hlp = Ui.lpMatchWrap(); hlp.topMargin = Ui.dp(this,6); c.addView(h, hlp);
        }
        return c;
    }

    /**
     * Branches on "played". Missing fields fall back to defaults, so an empty reply renders an
     * empty word with no options.
     */
    private void render(JSONObject j) {
        body.removeAllViews();
        String word = j.optString("word", "");
        if (j.optBoolean("played", false)) {
            boolean was = j.optBoolean("was_correct", false);
            body.addView(wordHero(word, was ? "আজকের খেলা শেষ — আপনার উত্তর সঠিক ছিল" : "\u0986\u099c\u0995\u09c7\u09b0 \u0996\u09c7\u09b2\u09be \u09b6\u09c7\u09b7 \u2014 \u098f\u09ac\u09be\u09b0 \u09b9\u09af\u09bc\u09a8\u09bf, \u0995\u09be\u09b2 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8"), Ui.lpMatchWrap());
            // Passing 0 as earned means this already-played view never shows a points suffix, even
            // when the answer was correct.
            body.addView(resultCard(j.optString("meaning", ""), j.optString("example", ""), was, 0));
            TextView n = Ui.text(this, "\u09aa\u09cd\u09b0\u09a4\u09bf\u09a6\u09bf\u09a8 \u09a8\u09a4\u09c1\u09a8 \u098f\u0995\u099f\u09bf \u09b6\u09ac\u09cd\u09a6 \u0986\u09b8\u09c7\u0964 \u09b8\u09a0\u09bf\u0995 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7 +\u09eb \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f\u0964", 13.5f, 0xFF64736A, Ui.sans());
            n.setGravity(Gravity.CENTER); LinearLayout.LayoutParams nlp = Ui.lpMatchWrap(); nlp.topMargin = Ui.dp(this,18); body.addView(n, nlp);
            return;
        }
        // Only this path stores the token. The played path leaves the field as it was.
        token = j.optString("token", "");
        body.addView(wordHero(word, "\u09b8\u09a0\u09bf\u0995 \u0985\u09b0\u09cd\u09a5\u099f\u09bf \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8 \u2014 \u09b8\u09a0\u09bf\u0995 \u09b9\u09b2\u09c7 +\u09eb \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f"), Ui.lpMatchWrap());
        JSONArray options = j.optJSONArray("options");
        // With no options no rows exist, so answer cannot be reached from this screen.
        if (options == null || options.length() == 0) { body.addView(Ui.emptyText(this, "\u0986\u099c\u0995\u09c7\u09b0 \u0996\u09c7\u09b2\u09be \u098f\u0996\u09a8\u09cb \u09a4\u09c8\u09b0\u09bf \u09b9\u09af\u09bc\u09a8\u09bf\u0964")); return; }
        // The first five rows get these letters as badges. From the sixth row on, the badge comes
        // from Ui.bn(i+1), so index 5 passes 6.
        final String[] letters = {"ক","খ","গ","ঘ","ঙ"};
        for (int i = 0; i < options.length(); i++) {
            // A per-iteration final copy of the index, so each row's listener posts its own
            // position rather than the loop's final value.
            final int pick = i;
            String opt = options.optString(i);
            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
            row.setElevation(Ui.dp(this,1));
            row.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14));
            LinearLayout badge = Ui.col(this); badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
            TextView bl = Ui.text(this, i < 5 ? letters[i] : Ui.bn(i+1), 14, 0xFF08503A, Ui.sansBold());
            bl.setGravity(Gravity.CENTER); badge.addView(bl);
            row.addView(badge, Ui.lp(Ui.dp(this,36), Ui.dp(this,36)));
            TextView ot = Ui.text(this, opt, 16, 0xFF17211C, Ui.sansSemi());
            // Width 0 with weight 1 lets the option text fill the width left beside the 36dp badge
            // and wrap there.
            LinearLayout.LayoutParams olp = Ui.lp(0, -2); olp.weight = 1; olp.leftMargin = Ui.dp(this,12);
            row.addView(ot, olp);
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { answer(pick, word); } });
            LinearLayout.LayoutParams rlp = Ui.lpMatchWrap(); rlp.topMargin = Ui.dp(this,12);
            body.addView(row, rlp);
        }
    }

    private void answer(int pick, final String word) {
        if (answering) return; answering = true;
        // The server identifies the question by the token and the chosen option by its zero-based
        // index.
        JSONObject b = new JSONObject(); try { b.put("token", token); b.put("pick", pick); } catch (Exception e) {}
        Api.post("/word-game/answer", b, new Api.Cb() {
            @Override public void ok(JSONObject j) {
                answering = false;
                boolean was = j.optBoolean("correct", false);
                // optInt defaults to 0 when "earned" is missing, which suppresses both the toast
                // and the points suffix.
                int earned = j.optInt("earned");
                // Stored points change only when the reply carries a "points" value.
                if (j.has("points")) AppData.setPoints(j.optInt("points"));
                // re-render result
                body.removeAllViews();
                // The word comes from render's closure, not from this reply.
                body.addView(wordHero(word, was ? "অভিনন্দন! সঠিক উত্তর" : "\u09a6\u09c1\u0983\u0996\u09bf\u09a4, \u0989\u09a4\u09cd\u09a4\u09b0\u099f\u09bf \u09b8\u09a0\u09bf\u0995 \u09b9\u09af\u09bc\u09a8\u09bf"), Ui.lpMatchWrap());
                body.addView(resultCard(j.optString("meaning", ""), j.optString("example", ""), was, earned));
                if (earned > 0) Toast.makeText(WordGameActivity.this, "+" + Ui.bn(earned) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u09aa\u09c7\u09af\u09bc\u09c7\u099b\u09c7\u09a8", Toast.LENGTH_SHORT).show();
            }
            // The option rows stay on screen and the flag is cleared, so the user can tap again
            // after the error message.
            @Override public void err(String m, int c) { answering = false; Toast.makeText(WordGameActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * The icon and headline colour follow was. When the answer is correct and earned is above 0,
     * the headline gets a suffix: for example, earned 5 appends " · +" plus Ui.bn(5) plus the
     * points label. When was is false, earned is not shown.
     */
    private View resultCard(String meaning, String example, boolean was, int earned) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this,18), Ui.dp(this,16), Ui.dp(this,18), Ui.dp(this,16));
        // The params are set on the card itself because both callers add it with addView(view),
        // without passing params.
        LinearLayout.LayoutParams clp = Ui.lpMatchWrap(); clp.topMargin = Ui.dp(this,16); card.setLayoutParams(clp);
        LinearLayout head = Ui.row(this);
        head.addView(Ui.icon(this, was ? R.drawable.ic_check : R.drawable.ic_close, 22, was ? 0xFF0B6E4F : 0xFFC93A26));
        TextView st = Ui.text(this, was ? "সঠিক উত্তর" + (earned>0 ? " \u00b7 +"+Ui.bn(earned)+" \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f" : "") : "সঠিক অর্থটি হলো",
                15.5f, was ? 0xFF08503A : 0xFFC93A26, Ui.sansBold());
        LinearLayout.LayoutParams sl = Ui.lp(-2,-2); sl.leftMargin = Ui.dp(this,8); head.addView(st, sl);
        card.addView(head, Ui.lpMatchWrap());
        // An empty meaning or example string omits that line entirely, so the card may hold only
        // its heading.
        if (!meaning.isEmpty()) {
            TextView m = Ui.text(this, meaning, 17, 0xFF17211C, Ui.serifSemi());
            LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(this,10); card.addView(m, plp);
        }
        if (!example.isEmpty()) {
            TextView ex = Ui.text(this, "উদাহরণ: " + example, 14, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams elp = Ui.lpMatchWrap(); elp.topMargin = Ui.dp(this,8); card.addView(ex, elp);
        }
        return card;
    }
}
