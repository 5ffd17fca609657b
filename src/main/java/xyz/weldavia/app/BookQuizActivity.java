/*
 * Runs one book's quiz from start to finish: it fetches the quiz for the book id passed in the
 * intent, builds a card for each question with tappable options, posts the chosen option indices
 * with the quiz token, and then replaces the screen with the score and an answer review.
 * renderQuiz sets the token, question array, answers array and points value, and the option
 * listeners and submit read them later. So renderQuiz must run before either of those can act. The
 * answers array is the only record of the user's choices, and nothing is sent until every entry is
 * filled.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Book quiz — loads questions, shows options, submits, shows result.
 */
public class BookQuizActivity extends Activity {

    /**
     * Read from the "book_id" extra, which gives 0 when the extra is missing, and used as-is in
     * both the fetch path and the submit path.
     */
    private int bookId;
    private LinearLayout body;
    /**
     * Value from the quiz response that is sent back unchanged on submit; it stays an empty string
     * when the response has none.
     */
    private String token = "";
    private JSONArray questions;
    /**
     * Holds one slot per question in response order, each the chosen option index or -1. It is
     * allocated in renderQuiz, so it stays null when the quiz came back empty.
     */
    private int[] answers;
    private int pointsPer = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        bookId = getIntent().getIntExtra("book_id", 0);
        body = Common.scaffold(this, "বইয়ের কুইজ");
        load();
    }

    private void load() {
        // The reload callback runs this same method again, so a retry fetches the quiz again and
        // renders it again.
        Common.fetch(this, body, "/book/" + bookId + "/quiz", new Common.Reload() { public void load() { BookQuizActivity.this.load(); } },
                new Common.BodyCb() { public void render(JSONObject d) { renderQuiz(d); } });
    }

    private void renderQuiz(JSONObject d) {
        token = d.optString("token", "");
        questions = d.optJSONArray("questions");
        pointsPer = d.optInt("points_per_correct");
        // A missing or empty question list stops here, before answers is allocated and before the
        // submit button exists, so submit can never run with a null array.
        if (questions == null || questions.length() == 0) {
            body.addView(Ui.emptyText(this, "এই বইয়ের কুইজ এখন পাওয়া যাচ্ছে না।\nবইটি পুরো পড়া শেষ হলে কুইজ খুলবে।"));
            return;
        }
        answers = new int[questions.length()];
        // -1 marks an unanswered question
        for (int i = 0; i < answers.length; i++) answers[i] = -1;

        // The points clause shows only when points_per_correct is positive. For example, 5
        // questions at 10 points gives the count plus a per-correct note, while 0 points gives the
        // count alone.
        Common.add(body, Common.infoCard(this, "বইটি কতটা মনে আছে?",
                Ui.bn(Integer.valueOf(questions.length())) + "টি প্রশ্ন" + (pointsPer > 0 ? " · প্রতি সঠিকে " + Ui.bn(Integer.valueOf(pointsPer)) + " পয়েন্ট" : "")
                        + "। সব প্রশ্নের উত্তর দিয়ে জমা দিন।"), 6);

        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.optJSONObject(i);
            if (q == null) continue;
            // The array position i is passed through, so each card's listeners write to
            // answers[i].
            Common.add(body, questionCard(q, i), 14);
        }
        TextView sub = Ui.primaryBtn(this, "উত্তর জমা দিন");
        Common.add(body, sub, 20);
        sub.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit(); } });
    }

    /**
     * qi is the question's position in the array. It is both the displayed number (qi + 1) and the
     * answers slot that the option listeners write to.
     */
    private View questionCard(JSONObject q, final int qi) {
        LinearLayout box = Ui.card(this);
        int pad = Ui.dp(this, 16);
        box.setPadding(pad, Ui.dp(this, 15), pad, Ui.dp(this, 15));
        box.addView(Ui.text(this, Ui.bn(Integer.valueOf(qi + 1)) + ". " + q.optString("q"), 15.5f, -15261412, Ui.sansBold()),
                Ui.lpMatchWrap());
        JSONArray opts = q.optJSONArray("options");
        final LinearLayout optBox = Ui.col(this);
        LinearLayout.LayoutParams op = Ui.lpMatchWrap();
        op.topMargin = Ui.dp(this, 10);
        box.addView(optBox, op);
        if (opts != null) {
            for (int j = 0; j < opts.length(); j++) {
                final int choice = j;
                final TextView optBtn = Ui.text(this, opts.optString(j), 14.5f, -15261412, Ui.sansSemi());
                optBtn.setBackground(Ui.roundStroke(this, -527382, 12, -1910074, 1));
                optBtn.setPadding(Ui.dp(this, 14), Ui.dp(this, 11), Ui.dp(this, 14), Ui.dp(this, 11));
                LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
                if (j > 0) lp.topMargin = Ui.dp(this, 8);
                optBox.addView(optBtn, lp);
                optBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The option index is what gets submitted, not the option text; for example,
                    // tapping the third option stores 2.
                    answers[qi] = choice;
                    // highlight the chosen option, reset the others
                    for (int k = 0; k < optBox.getChildCount(); k++) {
                        // The cast holds because optBox only ever holds the option TextViews added
                        // in the loop above.
                        TextView t = (TextView) optBox.getChildAt(k);
                        boolean sel = (k == choice);
                        t.setBackground(sel ? Ui.round(BookQuizActivity.this, -16028081, 12)
                                            : Ui.roundStroke(BookQuizActivity.this, -527382, 12, -1910074, 1));
                        t.setTextColor(sel ? 0xFFFFFFFF : -15261412);
                    }
                } });
            }
        }
        return box;
    }

    /**
     * Blocks submission at the first unanswered question, which it reports with a 1-based number,
     * so a partial answer set is never posted.
     */
    private void submit() {
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] < 0) { Common.toast(this, Ui.bn(i + 1) + " নম্বর প্রশ্নের উত্তর বাকি আছে"); return; }
        }
        JSONArray arr = new JSONArray();
        // Answers go out in question order; for example, choices 2, 0 and 1 for three questions
        // become [2,0,1].
        for (int a : answers) arr.put(a);
        JSONObject body2 = new JSONObject();
        // JSONObject.put declares a checked exception, so both puts are wrapped and any failure is
        // ignored.
        try { body2.put("token", token); body2.put("answers", arr); } catch (Exception ignored) {}
        Common.post(this, "/book/" + bookId + "/quiz/submit", body2, new Common.BodyCb() {
            public void render(JSONObject d) { renderResult(d); }
        });
    }

    private void renderResult(JSONObject d) {
        // Clears the whole quiz so the result screen replaces the question cards rather than
        // following them.
        body.removeAllViews();
        // Missing fields read as 0, which gives a "0 / 0" score line and no points line.
        int correct = d.optInt("correct");
        int total = d.optInt("total");
        int points = d.optInt("points");

        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(-16028081, -16368854, Ui.dp(this, 18)));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(this, 18);
        hero.setPadding(pad, Ui.dp(this, 24), pad, Ui.dp(this, 22));
        hero.addView(Ui.icon(this, R.drawable.ic_emoji_events, 40, -594997));
        TextView scoreTxt = Ui.text(this, Ui.bn(correct) + " / " + Ui.bn(total) + " সঠিক", 24f, 0xFFFFFFFF, Ui.serifBold());
        scoreTxt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(this, 10);
        hero.addView(scoreTxt, sp);
        // The points line appears only for a positive award.
        if (points > 0) {
            TextView ptxt = Ui.text(this, "+" + Ui.bn(points) + " পয়েন্ট পেয়েছেন", 15f, -594997, Ui.sansBold());
            ptxt.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams pp = Ui.lpMatchWrap();
            pp.topMargin = Ui.dp(this, 6);
            hero.addView(ptxt, pp);
        }
        Common.add(body, hero, 6);

        JSONArray review = d.optJSONArray("review");
        if (review != null && review.length() > 0) {
            body.addView(Ui.sectionHeader(this, "উত্তর মিলিয়ে নিন", R.drawable.ic_check), Ui.lpMatchWrap());
            for (int i = 0; i < review.length(); i++) {
                JSONObject r = review.optJSONObject(i);
                if (r == null) continue;
                // A missing was_correct counts as wrong and gets the close icon.
                boolean ok = r.optBoolean("was_correct", false);
                LinearLayout rc = Ui.card(this);
                rc.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
                LinearLayout head = Ui.row(this);
                head.addView(Ui.icon(this, ok ? R.drawable.ic_check : R.drawable.ic_close, 20, ok ? -16028081 : -3589594));
                TextView qq = Ui.text(this, r.optString("q"), 14.5f, -15261412, Ui.sansBold());
                LinearLayout.LayoutParams qlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                qlp.weight = 1; qlp.leftMargin = Ui.dp(this, 9);
                head.addView(qq, qlp);
                rc.addView(head, Ui.lpMatchWrap());
                TextView cor = Ui.text(this, "সঠিক উত্তর: " + r.optString("correct_answer"), 13.5f, -16232390, Ui.sansSemi());
                LinearLayout.LayoutParams cp = Ui.lpMatchWrap();
                cp.topMargin = Ui.dp(this, 7);
                // 29dp is the 20dp status icon plus the 9dp gap before the question text, so the
                // correct answer lines up under the question.
                cp.leftMargin = Ui.dp(this, 29);
                rc.addView(cor, cp);
                Common.add(body, rc, 12);
            }
        }
        TextView done = Ui.ghostBtn(this, "বইয়ে ফিরে যান");
        Common.add(body, done, 20);
        // Finishing the activity leaves the result screen and returns to the screen that started
        // the quiz.
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
    }
}
