/*
 * Shows one question with its answers, fetched as a single JSON object from the question endpoint,
 * and lets the user follow it, report it, upvote answers, choose a best answer and post an answer.
 * onCreate builds a fixed frame of top bar, scrolling body and bottom bar, then load fetches the
 * question into the question field and render rebuilds body and bottom bar from it. Every action
 * posts to the server and then either patches question in place and calls render, or calls load to
 * fetch it again. qid, read once from the intent, forms every request path, and posting blocks a
 * second answer upload while one is running.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionActivity extends Activity {
    /**
     * Read from the "question_id" extra; a missing extra leaves 0, which is still used in every
     * request path.
     */
    private int qid;
    /**
     * Last server response for this question, null until the first load succeeds. render reads it,
     * and toggleFollow and toggleUpvote write into it (an upvoted answer is changed inside
     * answers_list) before calling render again.
     */
    private JSONObject question;
    private LinearLayout body, bottomBar;
    /**
     * Rebuilt on every renderBottomBar call except for the question owner, for whom it stays null,
     * and postAnswer then returns early.
     */
    private EditText answerField;
    /**
     * Set when an answer upload starts and cleared by either callback or by a thrown exception, so
     * repeated taps on send do nothing in between.
     */
    private boolean posting = false;

    @Override protected void onCreate(Bundle b) {
        // Done first so fonts and session are in place before any view is built and before load
        // sends its request at the end of this method.
        super.onCreate(b); Ui.initFonts(this); Session.restore(this);
        qid = getIntent().getIntExtra("question_id", 0);

        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "প্রশ্ন-উত্তর"), Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this,18), Ui.dp(this,8), Ui.dp(this,18), Ui.dp(this,30));
        sv.addView(body, Ui.lpMatchWrap());
        // A zero size with weight 1 lets the scroll view take the space left over between the top
        // bar and bottomBar.
        LinearLayout.LayoutParams svLp = Ui.lp(-1, 0); svLp.weight = 1; root.addView(sv, svLp);

        // Kept as a field so renderBottomBar can empty and refill it after every load.
        bottomBar = Ui.col(this);
        Ui.applyInsets(bottomBar, false, true);
        root.addView(bottomBar, Ui.lpMatchWrap());
        setContentView(root);
        load();
    }

    // ---------------- Load ----------------
    private void load() {
        // The spinner shows until the reply arrives; render clears it on success, and on failure
        // it is swapped for an error box whose retry action calls load again.
        body.removeAllViews(); body.addView(Ui.spinner(this));
        Api.get("/question/" + qid, new Api.Cb() {
            public void ok(JSONObject resp) { question = resp; render(); }
            public void err(String m, int s) {
                body.removeAllViews();
                body.addView(Ui.errorBox(QuestionActivity.this, m, v -> load()));
            }
        });
    }

    /**
     * Throws away everything in body and rebuilds it from question, so callers can change question
     * and just call this again; it also rebuilds the bottom bar at the end.
     */
    private void render() {
        if (question == null) return;
        body.removeAllViews();

        // ---- Question card ----
        LinearLayout qCard = Ui.card(this);
        qCard.setPadding(Ui.dp(this,18), Ui.dp(this,16), Ui.dp(this,18), Ui.dp(this,16));
        body.addView(qCard, Ui.lpMatchWrap());

        // chips (category + bounty)
        LinearLayout chips = Ui.row(this);
        String cat = question.optString("category", "");
        if (!cat.isEmpty()) chips.addView(Cards.chip(this, cat, 0xFFDFEEE5, 0xFF08503A));
        // The bounty chip needs a positive bounty and a bounty_status of exactly "open"; bounty 50
        // with status "closed" shows no chip.
        if (question.optInt("bounty") > 0 && "open".equals(question.optString("bounty_status"))) {
            TextView cb = Cards.chip(this, "বাউন্টি " + Ui.bn(question.optInt("bounty")) + " পয়েন্ট", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams cp = Ui.lp(-2, -2); cp.leftMargin = Ui.dp(this,6);
            chips.addView(cb, cp);
        }
        // The chips row is added only when it holds at least one chip, so no empty row sits above
        // the title.
        if (chips.getChildCount() > 0) qCard.addView(chips, Ui.lpMatchWrap());

        TextView title = Ui.text(this, question.optString("title"), 21, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this,10);
        qCard.addView(title, tlp);

        // author meta
        JSONObject author = question.optJSONObject("author");
        LinearLayout meta = Ui.row(this);
        LinearLayout.LayoutParams mlp = Ui.lpMatchWrap(); mlp.topMargin = Ui.dp(this,14);
        qCard.addView(meta, mlp);
        ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        meta.addView(av, Ui.lp(Ui.dp(this,40), Ui.dp(this,40)));
        // optString gives the text "null" for a JSON null, so both that and an empty string skip
        // the image load and keep the plain round background.
        if (author != null) { String ai = author.optString("avatar",""); if (!ai.isEmpty() && !"null".equals(ai)) Img.load(ai, av, true); }
        LinearLayout nameCol = Ui.col(this);
        LinearLayout.LayoutParams nlp = Ui.lp(0, -2); nlp.weight = 1; nlp.leftMargin = Ui.dp(this,10);
        meta.addView(nameCol, nlp);
        // A missing author object gives an empty name, and authorTap then receives null.
        nameCol.addView(Ui.text(this, author != null ? author.optString("name") : "", 14.5f, 0xFF17211C, Ui.sansBold()));
        nameCol.addView(Ui.text(this, Ui.bnDate(question.optString("date","")) + "  ·  " + Ui.bn(Integer.valueOf(question.optInt("views"))) + " বার দেখা হয়েছে", 12.5f, 0xFF64736A, Ui.sans()));
        Cards.authorTap(this, meta, author);

        // body html
        String html = question.optString("body_html","");
        // The body is parsed as HTML so the server's markup shows as styled text; an empty body
        // adds no view at all.
        if (!html.isEmpty()) {
            TextView hv = Ui.text(this, "", 16f, 0xFF17211C, Ui.sans());
            hv.setText(Html.fromHtml(html)); hv.setLineSpacing(0, 1.35f);
            LinearLayout.LayoutParams hlp = Ui.lpMatchWrap(); hlp.topMargin = Ui.dp(this,14);
            qCard.addView(hv, hlp);
        }

        // ---- Follow button ----
        boolean following = question.optBoolean("following", false);
        // Button colours and label come from the cached following flag and followers count;
        // toggleFollow overwrites both from the server reply and re-renders.
        int fcount = question.optInt("followers");
        LinearLayout followBtn = Ui.row(this);
        followBtn.setGravity(Gravity.CENTER);
        followBtn.setBackground(following ? Ui.round(this, 0xFF0B6E4F, 12)
                : Ui.roundStroke(this, 0xFFFFFFFF, 12, 0xFF0B6E4F, 1));
        followBtn.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,10));
        followBtn.addView(Ui.icon(this, R.drawable.ic_notifications, 18, following ? 0xFFFFFFFF : 0xFF0B6E4F));
        TextView fbt = Ui.text(this, (following ? "ফলো করছেন" : "প্রশ্নটি ফলো করুন") + "  ·  " + Ui.bn(Integer.valueOf(fcount)) + " জন",
                14f, following ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
        LinearLayout.LayoutParams flab = Ui.lp(-2, -2); flab.leftMargin = Ui.dp(this,8);
        followBtn.addView(fbt, flab);
        LinearLayout.LayoutParams fbp = Ui.lpMatchWrap(); fbp.topMargin = Ui.dp(this,16);
        qCard.addView(followBtn, fbp);
        followBtn.setOnClickListener(v -> toggleFollow());

        // report question
        TextView rptQ = Ui.text(this, "রিপোর্ট করুন", 13f, 0xFF64736A, Ui.sansSemi());
        rptQ.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rqp = Ui.lpMatchWrap(); rqp.topMargin = Ui.dp(this,12);
        qCard.addView(rptQ, rqp);
        // Reports use the type "question" with this qid; answers have no report link on this
        // screen.
        rptQ.setOnClickListener(v -> Common.reportDialog(this, "question", qid));

        // ---- Answers ----
        JSONArray answers = question.optJSONArray("answers_list");
        // A missing answers_list counts as zero answers and shows the empty message instead of
        // cards.
        int acount = answers != null ? answers.length() : 0;
        TextView ath = Ui.text(this, "উত্তর (" + Ui.bn(acount) + "টি)", 18, 0xFF08503A, Ui.serifBold());
        LinearLayout.LayoutParams athp = Ui.lpMatchWrap(); athp.topMargin = Ui.dp(this,24);
        body.addView(ath, athp);

        if (acount == 0) {
            body.addView(Ui.emptyText(this, "এখনো কেউ উত্তর দেননি। প্রথম উত্তরটি আপনিই দিন!"));
        } else {
            // best answer first
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < acount; i++) {
                    JSONObject a = answers.optJSONObject(i);
                    // Null entries are skipped in both passes, so they never count toward a card.
                    if (a == null) continue;
                    boolean isBest = a.optBoolean("is_best", false);
                    if ((pass == 0) != isBest) continue;
                    View acard = answerCard(a);
                    LinearLayout.LayoutParams alp = Ui.lpMatchWrap(); alp.topMargin = Ui.dp(this,12);
                    body.addView(acard, alp);
                }
            }
        }
        renderBottomBar();
    }

    /**
     * Builds one answer card. The listeners hold the JSON object a itself, which is the same
     * object stored in question, so changes made to it by toggleUpvote show on the next render.
     */
    private View answerCard(JSONObject a) {
        boolean isBest = a.optBoolean("is_best", false);
        LinearLayout card = Ui.col(this);
        // A best answer gets its own outlined background and, below, a ribbon row; other answers
        // use the shared card background.
        card.setBackground(isBest ? Ui.roundStroke(this, 0xFFFFFBEB, 16, 0xFFB07D10, 1.5f) : Ui.cardBg(this));
        card.setElevation(Ui.dp(this,2));
        card.setPadding(Ui.dp(this,16), Ui.dp(this,14), Ui.dp(this,16), Ui.dp(this,14));

        if (isBest) {
            LinearLayout rib = Ui.row(this);
            rib.setBackground(Ui.round(this, 0xFFB07D10, 999));
            rib.setPadding(Ui.dp(this,12), Ui.dp(this,5), Ui.dp(this,14), Ui.dp(this,5));
            rib.addView(Ui.icon(this, R.drawable.ic_emoji_events, 16, 0xFFFFFFFF));
            TextView rl = Ui.text(this, "সেরা উত্তর", 13f, 0xFFFFFFFF, Ui.sansBold());
            LinearLayout.LayoutParams rlp = Ui.lp(-2,-2); rlp.leftMargin = Ui.dp(this,6);
            rib.addView(rl, rlp);
            LinearLayout.LayoutParams rplp = Ui.lp(-2,-2); rplp.bottomMargin = Ui.dp(this,12);
            card.addView(rib, rplp);
        }

        JSONObject author = a.optJSONObject("author");
        LinearLayout top = Ui.row(this);
        card.addView(top, Ui.lpMatchWrap());
        ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        top.addView(av, Ui.lp(Ui.dp(this,36), Ui.dp(this,36)));
        if (author != null) { String ai = author.optString("avatar",""); if (!ai.isEmpty() && !"null".equals(ai)) Img.load(ai, av, true); }
        LinearLayout nb = Ui.col(this);
        LinearLayout.LayoutParams nlp = Ui.lp(0, -2); nlp.weight = 1; nlp.leftMargin = Ui.dp(this,10);
        top.addView(nb, nlp);
        nb.addView(Ui.text(this, author != null ? author.optString("name") : "", 14f, 0xFF17211C, Ui.sansBold()));
        nb.addView(Ui.text(this, Ui.bnDate(a.optString("date","")), 12f, 0xFF64736A, Ui.sans()));
        Cards.authorTap(this, top, author);

        TextView ab = Ui.text(this, "", 15.5f, 0xFF17211C, Ui.sans());
        ab.setText(Html.fromHtml(a.optString("body_html",""))); ab.setLineSpacing(0, 1.35f);
        LinearLayout.LayoutParams albp = Ui.lpMatchWrap(); albp.topMargin = Ui.dp(this,12);
        card.addView(ab, albp);

        // actions
        LinearLayout actions = Ui.row(this);
        LinearLayout.LayoutParams aclp = Ui.lpMatchWrap(); aclp.topMargin = Ui.dp(this,14);
        card.addView(actions, aclp);

        // upvote
        boolean upd = a.optBoolean("upvoted_by_me", false);
        LinearLayout upBtn = Ui.row(this);
        upBtn.setBackground(upd ? Ui.round(this, 0xFF0B6E4F, 999)
                : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
        upBtn.setPadding(Ui.dp(this,14), Ui.dp(this,8), Ui.dp(this,16), Ui.dp(this,8));
        upBtn.addView(Ui.icon(this, R.drawable.ic_thumb_up, 17, upd ? 0xFFFFFFFF : 0xFF0B6E4F));
        TextView uc = Ui.text(this, Ui.bn(a.optInt("upvotes")), 14f, upd ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
        LinearLayout.LayoutParams uclp = Ui.lp(-2,-2); uclp.leftMargin = Ui.dp(this,7);
        upBtn.addView(uc, uclp);
        actions.addView(upBtn);
        // Answers marked is_mine get no listener and are only dimmed, so the user cannot upvote
        // their own answer here.
        if (!a.optBoolean("is_mine", false)) upBtn.setOnClickListener(v -> toggleUpvote(a, upBtn, uc));
        else upBtn.setAlpha(0.55f);

        // mark best (question owner only)
        if (question.optBoolean("is_mine", false)) {
            View sp = new View(this);
            // The spacer with weight 1 takes the free space between the upvote button and the best
            // button.
            LinearLayout.LayoutParams splp = Ui.lp(0,1); splp.weight = 1;
            actions.addView(sp, splp);

            TextView best = Ui.text(this, isBest ? "সেরা উত্তর বাতিল করুন" : "সেরা উত্তর করুন", 13.5f,
                    isBest ? 0xFFFFFFFF : 0xFFB07D10, Ui.sansBold());
            best.setBackground(isBest ? Ui.round(this, 0xFFB07D10, 999)
                    : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFB07D10, 1));
            best.setPadding(Ui.dp(this,14), Ui.dp(this,8), Ui.dp(this,14), Ui.dp(this,8));
            actions.addView(best);
            // toggleBest gets only the answer id and reloads the whole question afterwards instead
            // of patching the JSON.
            best.setOnClickListener(v -> toggleBest(a.optInt("id")));
        }
        return card;
    }

    // ---------------- Bottom bar (answer input) ----------------
    private void renderBottomBar() {
        bottomBar.removeAllViews();
        // The owner sees a note in place of the input, so answerField is never created for them.
        if (question != null && question.optBoolean("is_mine", false)) {
            TextView note = Ui.text(this, "এটি আপনার নিজের প্রশ্ন — অন্যরা উত্তর দেবেন। পছন্দের উত্তরটিকে সেরা উত্তর হিসেবে বেছে নিতে পারবেন।",
                    13f, 0xFF64736A, Ui.sans());
            note.setGravity(Gravity.CENTER); note.setBackgroundColor(0xFFFFFFFF);
            note.setPadding(Ui.dp(this,18), Ui.dp(this,14), Ui.dp(this,18), Ui.dp(this,14));
            bottomBar.addView(note, Ui.lpMatchWrap());
            return;
        }
        LinearLayout row = Ui.row(this);
        row.setBackgroundColor(0xFFFFFFFF); row.setElevation(Ui.dp(this,8));
        row.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8));

        // A new field is made on every call, so text typed before a re-render (for example after a
        // follow toggle) is not carried over.
        answerField = new EditText(this);
        answerField.setHint("আপনার উত্তর লিখুন… (উত্তরে পয়েন্ট পাবেন)");
        answerField.setTypeface(Ui.sans()); answerField.setTextSize(15);
        answerField.setTextColor(0xFF17211C); answerField.setHintTextColor(Ui.alpha(0xFF64736A, 160));
        answerField.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 22, 0xFFE2DAC6, 1));
        answerField.setPadding(Ui.dp(this,16), Ui.dp(this,11), Ui.dp(this,16), Ui.dp(this,11));
        answerField.setSingleLine(false); answerField.setMaxLines(4);
        // Multi-line flag with setMaxLines(4) lets the field grow to four lines and then scroll
        // inside itself.
        answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout.LayoutParams alp = Ui.lp(0, -2); alp.weight = 1;
        row.addView(answerField, alp);

        ImageView send = Ui.icon(this, R.drawable.ic_send, 24, 0xFFFFFFFF);
        send.setBackground(Ui.round(this, 0xFF0B6E4F, 999));
        send.setPadding(Ui.dp(this,11), Ui.dp(this,11), Ui.dp(this,11), Ui.dp(this,11));
        LinearLayout.LayoutParams slp = Ui.lp(Ui.dp(this,46), Ui.dp(this,46)); slp.leftMargin = Ui.dp(this,10);
        row.addView(send, slp);
        send.setOnClickListener(v -> postAnswer());

        bottomBar.addView(row, Ui.lpMatchWrap());
    }

    // ---------------- Actions ----------------
    private void toggleFollow() {
        Api.post("/question/" + qid + "/follow", new JSONObject(), new Api.Cb() {
            public void ok(JSONObject r) {
                // The reply's on flag becomes following and count becomes followers, falling back
                // to false and 0 when missing; render then redraws from the patched JSON without
                // another fetch.
                try { question.put("following", r.optBoolean("on", false)); question.put("followers", r.optInt("count")); } catch (Exception e) {}
                render();
            }
            public void err(String m, int s) { Toast.makeText(QuestionActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private void toggleUpvote(final JSONObject a, final LinearLayout btn, TextView c) {
        Api.post("/answer/" + a.optInt("id") + "/upvote", new JSONObject(), new Api.Cb() {
            // Same pattern as toggleFollow, but the count and on flag are written into the answer
            // object, which render reads again from answers_list.
            public void ok(JSONObject r) { try { a.put("upvotes", r.optInt("count")); a.put("upvoted_by_me", r.optBoolean("on", false)); } catch (Exception e) {} render(); }
            public void err(String m, int s) { Toast.makeText(QuestionActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private void toggleBest(int answerId) {
        try {
            JSONObject p = new JSONObject(); p.put("answer_id", answerId);
            Api.post("/question/" + qid + "/best", p, new Api.Cb() {
                public void ok(JSONObject r) {
                    boolean best = r.optBoolean("best", false);
                    Toast.makeText(QuestionActivity.this, best ? "সেরা উত্তর নির্বাচিত হয়েছে।" : "সেরা উত্তর বাতিল করা হয়েছে।", Toast.LENGTH_SHORT).show();
                    // Reloading fetches is_best for every answer again, which decides both card
                    // styling and the best-first order in render.
                    load();
                }
                public void err(String m, int s) { Toast.makeText(QuestionActivity.this, m, Toast.LENGTH_LONG).show(); }
            });
        } catch (Exception e) {}
    }

    private void postAnswer() {
        // Returns while an upload is running, or when no input exists because the owner's note is
        // shown.
        if (posting || answerField == null) return;
        String text = answerField.getText().toString().trim();
        // Length is checked after trim, so "   hello   " counts as 5 characters and is rejected
        // with a toast.
        if (text.length() < 10) { Toast.makeText(this, "উত্তরটি আরেকটু বিস্তারিত লিখুন (কমপক্ষে ১০ অক্ষর)।", Toast.LENGTH_LONG).show(); return; }
        posting = true;
        // Points before posting, or -1 when no user is loaded, so the gain below can be computed
        // or skipped.
        final int before = AppData.user != null ? AppData.user.optInt("points") : -1;
        try {
            JSONObject p = new JSONObject(); p.put("body", text);
            Api.post("/question/" + qid + "/answer", p, new Api.Cb() {
                public void ok(JSONObject r) {
                    posting = false;
                    // Points and the toast are only handled when the reply contains points;
                    // without it the question reloads with no message.
                    if (r.has("points")) {
                        int after = r.optInt("points");
                        AppData.setPoints(after);
                        // A gain is shown only when before was known and points rose: before 40,
                        // after 50 shows +10; before -1 or after not above before gets the plain
                        // message.
                        if (before >= 0 && after > before) {
                            Toast.makeText(QuestionActivity.this, "উত্তর প্রকাশিত হয়েছে! +" + Ui.bn(Integer.valueOf(after - before)) + " পয়েন্ট পেয়েছেন।", Toast.LENGTH_LONG).show();
                        } else Toast.makeText(QuestionActivity.this, "উত্তর প্রকাশিত হয়েছে!", Toast.LENGTH_SHORT).show();
                    }
                    // Reloads in both cases so the new answer appears in the list fetched from the
                    // server.
                    load();
                }
                public void err(String m, int s) { posting = false; Toast.makeText(QuestionActivity.this, m, Toast.LENGTH_LONG).show(); }
            });
        } catch (Exception e) { posting = false; }
    }
}
