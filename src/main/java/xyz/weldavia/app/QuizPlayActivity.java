/*
 * Runs one quiz attempt from a payload already placed in AppData. It keeps one chosen option index
 * per question, shows a single question at a time, and posts all answers together on submit.
 * onCreate checks the payload, sizes the answer array and builds the fixed layout: a top bar with
 * a hidden timer, a progress row, a scrolling body and a back/next footer. Every navigation or
 * option tap changes index or answers and then rebuilds the body. Submission comes from the
 * confirm dialog or from the countdown running out, and the submitting flag blocks repeats and
 * back navigation while a request is pending.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

// QuizPlayActivity — one question at a time, optional countdown timer.
public class QuizPlayActivity extends Activity {
    private JSONObject card;            // quiz meta (title / time_min / id)
    private JSONArray questions;
    private String attemptToken;
    /**
     * One slot per question holding the chosen option position, or -1 when unanswered; it is
     * posted unchanged, so its order must match the questions array.
     */
    private int[] answers;
    /**
     * Position of the question on screen; the back and next handlers keep it between 0 and
     * questions.length() - 1.
     */
    private int index = 0;
    /**
     * Set when a submission starts and cleared only on failure, so until then submit,
     * confirmSubmit and back presses do nothing.
     */
    private boolean submitting = false;
    private long startedAt;

    private LinearLayout body;
    private ProgressBar progressBar;
    private TextView progressLabel, timerLabel;
    /**
     * Only created when time_min is positive, which is why every use is null-checked.
     */
    private CountDownTimer timer;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        Session.restore(this);
        JSONObject payload = AppData.quizSession;
        // An empty fallback object lets later optString and optInt calls return their defaults
        // instead of needing null checks.
        card = AppData.quizCard != null ? AppData.quizCard : new JSONObject();
        // Returning right after finish stops the rest of onCreate from building a layout around a
        // null payload.
        if (payload == null) { Toast.makeText(this, "কুইজের তথ্য পাওয়া যায়নি। আবার চেষ্টা করুন।", Toast.LENGTH_LONG).show(); finish(); return; }

        questions = payload.optJSONArray("questions");
        attemptToken = payload.optString("attempt_token", "");
        if (questions == null || questions.length() == 0) { Toast.makeText(this, "এই কুইজে কোনো প্রশ্ন নেই।", Toast.LENGTH_LONG).show(); finish(); return; }
        answers = new int[questions.length()];
        // Every slot starts at -1, so a fresh attempt counts zero answered and an untouched
        // question is sent as -1.
        for (int i = 0; i < answers.length; i++) answers[i] = -1;
        startedAt = System.currentTimeMillis();

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);

        LinearLayout top = Ui.topBar(this, card.optString("title", "কুইজ"));
        timerLabel = Ui.text(this, "", 15f, 0xFF08503A, Ui.sansBold());
        timerLabel.setBackground(Ui.round(this, 0xFFF6EBCB, 999));
        timerLabel.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 12), Ui.dp(this, 5));
        timerLabel.setVisibility(View.GONE);
        top.addView(timerLabel);
        root.addView(top, Ui.lpMatchWrap());

        // progress row: counter + bar
        LinearLayout prog = Ui.row(this);
        prog.setPadding(dp(18), dp(6), dp(18), 0);
        progressLabel = Ui.text(this, "", 13.5f, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams plLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        plLp.weight = 1f;
        prog.addView(progressLabel, plLp);
        root.addView(prog, Ui.lpMatchWrap());
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum equals the question count and progress starts at 1 because the first
        // question is shown at once; renderQuestion later sets it to index + 1.
        progressBar.setMax(questions.length()); progressBar.setProgress(1);
        LinearLayout.LayoutParams pbLp = Ui.lpMatchWrap();
        pbLp.leftMargin = dp(18); pbLp.rightMargin = dp(18); pbLp.topMargin = dp(6);
        root.addView(progressBar, pbLp);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(dp(18), dp(16), dp(18), dp(24));
        scroll.addView(body, Ui.lpMatchWrap());
        LinearLayout.LayoutParams sLp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        sLp.weight = 1f;
        // Zero height with weight 1 gives the scroll area all the space between the progress bar
        // and the footer, which keeps the footer pinned to the bottom.
        root.addView(scroll, sLp);

        // footer actions — back / next or submit
        LinearLayout foot = Ui.row(this);
        foot.setBackgroundColor(0xFFFFFFFF);
        foot.setElevation(dp(8));
        foot.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView prev = Ui.ghostBtn(this, "আগের");
        LinearLayout.LayoutParams plp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.weight = 1f; foot.addView(prev, plp);
        TextView next = Ui.primaryBtn(this, "পরের");
        LinearLayout.LayoutParams nlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.weight = 1f; nlp.leftMargin = dp(12); foot.addView(next, nlp);
        // prev and next are handed to renderQuestion so it can hide prev on the first question and
        // relabel next on the last.
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { if (index > 0) { index--; renderQuestion(prev, next); } } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            // On the last question the same button opens the submit confirmation instead of
            // advancing; with 5 questions, index 4 leads to confirmSubmit.
            if (index < questions.length() - 1) { index++; renderQuestion(prev, next); } else confirmSubmit();
        }});
        Ui.applyInsets(foot, false, true);
        root.addView(foot, Ui.lpMatchWrap());

        setContentView(root);
        renderQuestion(prev, next);
        // Starts after the layout exists because startTimer shows and writes timerLabel.
        startTimer();
    }

    private int dp(float v) { return Ui.dp(this, v); }
    /**
     * Cancelling here stops a later onFinish from calling submit after the screen is gone.
     */
    @Override protected void onDestroy() { if (timer != null) timer.cancel(); super.onDestroy(); }

    @Override public void onBackPressed() {
        if (submitting) return;
        new AlertDialog.Builder(this).setTitle("কুইজ ছেড়ে যাবেন?")
            .setMessage("মাঝপথে বেরিয়ে গেলে আপনার উত্তরগুলো জমা হবে না।")
            .setPositiveButton("বেরিয়ে যাই", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { finish(); } })
            .setNegativeButton("খেলতে থাকি", null).show();
    }

    private void startTimer() {
        int min = card.optInt("time_min");
        // optInt returns 0 when time_min is absent, so quizzes without it have no timer and can
        // only be submitted by hand.
        if (min <= 0) return;                       // no global countdown
        timerLabel.setVisibility(View.VISIBLE);
        // The long literals keep the multiplication in long; for example, 10 minutes gives 600000
        // ms with a tick every 1000 ms.
        long total = min * 60L * 1000L;
        // Filled once before start so the label is not blank until the first tick.
        updateTimerLabel(total);
        timer = new CountDownTimer(total, 1000) {
            public void onTick(long ms) { updateTimerLabel(ms); }
            // Expiry submits at once without the confirm dialog, sending -1 for every question
            // still unanswered.
            public void onFinish() { updateTimerLabel(0); Toast.makeText(QuizPlayActivity.this, "সময় শেষ! উত্তর জমা দেওয়া হচ্ছে…", Toast.LENGTH_LONG).show(); submit(); }
        }.start();
    }
    private void updateTimerLabel(long ms) {
        // Whole seconds are split into minutes and seconds; for example, 125000 ms gives 125 s and
        // then "02:05".
        long s = ms / 1000; String t = String.format("%02d:%02d", s / 60, s % 60);
        timerLabel.setText(Ui.bn(t));
        // Below 60 seconds the label switches to the warning colours, and nothing switches it
        // back.
        if (s < 60) { timerLabel.setTextColor(0xFFC93A26); timerLabel.setBackground(Ui.round(this, 0xFFF9E2DE, 999)); }
    }

    private void renderQuestion(final TextView prev, final TextView next) {
        final JSONObject q = questions.optJSONObject(index);
        // A non-object entry leaves the previous screen as it was.
        if (q == null) return;
        // Rebuilt on every render so the answered count follows each tap immediately.
        progressLabel.setText("প্রশ্ন " + Ui.bn(index + 1) + "/" + Ui.bn(questions.length()) + "  ·  উত্তর দিয়েছেন " + Ui.bn(answeredCount()) + "টি");
        progressBar.setProgress(index + 1);
        prev.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        next.setText(index == questions.length() - 1 ? "জমা দিন" : "পরের");

        // The whole body is rebuilt each time; no option view survives between questions or taps.
        body.removeAllViews();
        // question card
        LinearLayout qCard = Ui.card(this);
        qCard.setPadding(dp(18), dp(18), dp(18), dp(18));
        body.addView(qCard, Ui.lpMatchWrap());
        qCard.addView(Ui.text(this, "প্রশ্ন " + Ui.bn(index + 1), 13f, 0xFFB07D10, Ui.sansBold()), Ui.lpMatchWrap());
        TextView qt = Ui.text(this, q.optString("q"), 19f, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams qlp = Ui.lpMatchWrap(); qlp.topMargin = dp(8);
        qCard.addView(qt, qlp);

        JSONArray opts = q.optJSONArray("options");
        // A question without an options array shows only its text and stays at -1.
        if (opts == null) return;
        // Letter chips cover the first six options; from the seventh on, the chip text is built
        // from i + 1.
        final String[] labels = {"ক", "খ", "গ", "ঘ", "ঙ", "চ"};
        for (int i = 0; i < opts.length(); i++) {
            final int oi = i; final boolean sel = answers[index] == oi;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(sel ? Ui.roundStroke(this, 0xFFDFEEE5, 14, 0xFF0B6E4F, 2) : Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
            row.setElevation(dp(1));
            row.setPadding(dp(14), dp(14), dp(14), dp(14));
            LinearLayout.LayoutParams rlp = Ui.lpMatchWrap(); rlp.topMargin = dp(12);
            body.addView(row, rlp);

            TextView chip = Ui.text(this, i < 6 ? labels[i] : Ui.bn(i + 1), 14f, sel ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(Ui.round(this, sel ? 0xFF0B6E4F : 0xFFDFEEE5, 999));
            row.addView(chip, Ui.lp(dp(32), dp(32)));
            TextView ot = Ui.text(this, opts.optString(i), 16f, 0xFF17211C, sel ? Ui.sansBold() : Ui.sans());
            LinearLayout.LayoutParams tlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.weight = 1f; tlp.leftMargin = dp(12);
            row.addView(ot, tlp);
            if (sel) row.addView(Ui.icon(this, R.drawable.ic_check, 22, 0xFF0B6E4F));

            row.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                // Tapping the selected option clears it and tapping another replaces it; with
                // answers[index] == 2, a tap on 2 gives -1 and a tap on 0 gives 0. The body is
                // then redrawn.
                answers[index] = (answers[index] == oi) ? -1 : oi;    // tap again to deselect
                renderQuestion(prev, next);
            }});
        }

        // The deselect hint is only shown once the current question has an answer.
        if (answers[index] >= 0) {
            TextView hint = Ui.text(this, "আবার চাপ দিলে উত্তরটি বাতিল হবে (ছেড়ে দেওয়া যাবে)।", 12.5f, 0xFF64736A, Ui.sans());
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hlp = Ui.lpMatchWrap(); hlp.topMargin = dp(14);
            body.addView(hint, hlp);
        }
    }

    /**
     * Counts non-negative slots; -1 marks a skipped question.
     */
    private int answeredCount() { int c = 0; for (int a : answers) if (a >= 0) c++; return c; }

    private void confirmSubmit() {
        if (submitting) return;
        // With 10 questions and 7 answered, left is 3, and the skipped clause is added only when
        // left is above zero.
        int done = answeredCount(), left = questions.length() - done;
        String msg = "আপনি " + Ui.bn(questions.length()) + "টি প্রশ্নের মধ্যে " + Ui.bn(done) + "টির উত্তর দিয়েছেন";
        if (left > 0) msg += ", " + Ui.bn(left) + "টি ছেড়ে দিয়েছেন";
        msg += "।\n\nজমা দিলে আর বদলানো যাবে না।";
        // Only the positive button submits; the negative one leaves all state untouched.
        new AlertDialog.Builder(this).setTitle("উত্তর জমা দেবেন?").setMessage(msg)
            .setPositiveButton("জমা দিন", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { submit(); } })
            .setNegativeButton("আরেকবার দেখি", null).show();
    }

    private void submit() {
        if (submitting) return;
        submitting = true;
        // Stopping the countdown keeps onFinish from starting a second submission while the
        // request is in flight.
        if (timer != null) timer.cancel();
        try {
            JSONObject body = new JSONObject();
            body.put("attempt_token", attemptToken);
            JSONArray ans = new JSONArray();
            // Answers go in question order, with -1 for each skipped question.
            for (int a : answers) ans.put(a);
            body.put("answers", ans);
            Toast.makeText(this, "জমা দেওয়া হচ্ছে…", Toast.LENGTH_SHORT).show();
            // The quiz id comes from card; if it is missing, optInt puts 0 in the path.
            Api.post("/quiz/" + card.optInt("id") + "/submit", body, new Api.Cb() {
                public void ok(JSONObject j) {
                    // The result is handed to the next screen through AppData, and the session is
                    // cleared so it is not played again.
                    AppData.quizResult = j; AppData.quizSession = null;
                    if (j.has("points")) AppData.setPoints(j.optInt("points"));
                    startActivity(new Intent(QuizPlayActivity.this, QuizResultActivity.class));
                    finish();
                }
                public void err(String msg, int code) {
                    // Clearing the flag lets the user retry through the submit button; the
                    // countdown is not restarted.
                    submitting = false;
                    Toast.makeText(QuizPlayActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) { submitting = false; Toast.makeText(this, "কিছু একটা সমস্যা হয়েছে। আবার চেষ্টা করুন।", Toast.LENGTH_LONG).show(); }
    }
}
