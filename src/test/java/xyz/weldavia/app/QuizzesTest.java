/*
 * The quiz jobs through their screens against the stub server: the quiz tab, a quiz played from its intro
 * to its graded result (negative marking, skips, rank, review), the past result shown instead of a second
 * attempt, and the daily battle (join, speed scoring, live board, winners paid when it ends).
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/**
 * Plays seeded quizzes and the daily battle from a member's side against the shared stub server.
 * Screen tests step between activities with next() and after() and read outcomes off the screen.
 * Route tests fetch /quiz/{id} for an attempt_token, then post it with an answers array of option
 * indexes to /quiz/{id}/submit. Balances are read from the signed-in user's row, and battle timing
 * is moved with at() and the server's clockOffset.
 */
public class QuizzesTest extends AppTestBase {

    /**
     * Finds a seeded quiz by exact title. get(0) throws if no quiz has that title.
     */
    private static JSONObject quiz(String title) throws Exception {
        return server.where("quizzes", q -> q.optString("title").equals(title)).get(0);
    }

    @Test public void quizFromTheTabIsGradedWithNegativeMarking() throws Exception {
        JSONObject u = signIn("কুইজ খেলোয়াড়");
        // The player starts at 10, so the wrong-answer penalty comes out of a positive balance.
        server.points(u, 10, "test");
        MainActivity main = start(MainActivity.class, null);
        // Tab index 2 is the quiz tab, recognised by its stats heading.
        main.switchTab(2);
        waitText(main, "আমার কুইজ পরিসংখ্যান");
        click(main, "ব্যাকরণ ও শব্দভান্ডার");
        Activity intro = next(main);
        waitText(intro, "ভুল উত্তরে ২ পয়েন্ট কাটা যাবে");
        click(intro, "কুইজ শুরু করুন");
        Activity play = after(intro);
        click(play, "রবি");                       // right
        tap(play, "পরের");
        click(play, "অম্বর");                     // wrong
        tap(play, "পরের");
        tap(play, "পরের");                        // skipped
        click(play, "চোখ");                       // right
        tap(play, "জমা দিন");
        // Submitting asks for confirmation before the quiz is graded.
        dialogOk();
        Activity result = after(play);
        // The result is two right out of four, with the one wrong answer costing the 2 points the
        // intro warned of and the skip listed on its own.
        waitText(result, "২/৪");
        waitText(result, "ছেড়ে দিয়েছেন");
        waitText(result, "−২ পয়েন্ট");
        waitText(result, "উত্তর মিলিয়ে দেখুন");
        assertEquals(18, u.getInt("points"));     // 10 + 2*5 - 1*2
    }

    @Test public void aPlayedQuizShowsItsResultAndTakesNoSecondSubmission() throws Exception {
        JSONObject u = signIn("দ্বিতীয়বার");
        JSONObject q = quiz("বাংলা সাহিত্যের প্রথম পাঠ");
        JSONObject s = call("/quiz/" + q.getInt("id"), null);
        // Answers are option indexes in question order. The same body, token included, is sent
        // twice.
        JSONObject body = new JSONObject().put("attempt_token", s.getString("attempt_token")).put("answers", new JSONArray("[1,0,2,0,1]"));
        assertEquals(10, call("/quiz/" + q.getInt("id") + "/submit", body).getInt("earned"));
        // The repeat submission is refused, and the balance stays at the 10 earned by the first.
        assertEquals("আপনি এই কুইজটি আগেই খেলেছেন।", call("/quiz/" + q.getInt("id") + "/submit", body).getString("error"));
        assertEquals(10, u.getInt("points"));

        Intent i = new Intent().putExtra("quiz_id", q.getInt("id")).putExtra("quiz", s.getJSONObject("quiz").toString());
        Activity intro = start(QuizIntroActivity.class, i);
        click(intro, "কুইজ শুরু করুন");
        // For a quiz already played, the start button shows the earlier score and rank instead of
        // a new attempt.
        waitText(intro, "আপনি এই কুইজটি খেলেছেন");
        waitText(intro, "অর্জিত পয়েন্ট: ১০");
        waitText(intro, "অংশগ্রহণকারীদের মধ্যে আপনার অবস্থান");
    }

    @Test public void wrongAnswersNeverTakeTheBalanceBelowZero() throws Exception {
        JSONObject u = signIn("শূন্য ব্যালান্স");
        int id = quiz("বাংলা সাহিত্যের প্রথম পাঠ").getInt("id");
        JSONObject s = call("/quiz/" + id, null);
        JSONObject r = call("/quiz/" + id + "/submit", new JSONObject().put("attempt_token", s.getString("attempt_token"))
                .put("answers", new JSONArray("[0,1,0,1,-1]")));
        // Only four of the five answers count as wrong, so the trailing -1 is not graded as wrong.
        // With a zero balance, 4 points are reported lost, yet both the reply and the stored row
        // stay at 0.
        assertEquals(4, r.getInt("wrong"));
        assertEquals(4, r.getInt("lost"));
        assertEquals(0, r.getInt("points"));
        assertEquals(0, u.getInt("points"));
    }

    @Test public void battleScoresSpeedShowsTheBoardAndPaysTheWinners() throws Exception {
        // Sets the stub's clock with at() so the day's battle can be joined. The later at(today(),
        // 23) call brings the ended state with winners.
        at(today(), 10);
        JSONObject u = signIn("ব্যাটল খেলোয়াড়");
        Activity b = start(BattleActivity.class, null);
        click(b, "ব্যাটলে যোগ দিন");
        click(b, "১১টি");
        waitText(b, "সঠিক! +");
        // The score is read from this member's row in battle_runs after the first, immediate right
        // answer.
        JSONObject run = server.where("battle_runs", x -> x.optInt("user_id") == u.optInt("id")).get(0);
        int first = run.getInt("score");
        server.clockOffset += 8;                  // the second answer comes 8 s after its question
        click(b, "কাজী নজরুল ইসলাম");
        waitText(b, "নকশী কাঁথার মাঠ");
        // An immediate answer scores at least 15, while one given 8 s late adds at most 12, so a
        // slower answer earns less.
        assertTrue(first >= 15 && run.getInt("score") - first <= 12);
        click(b, "ফররুখ আহমদ");
        waitText(b, "ভুল হয়েছে");
        click(b, "শরৎচন্দ্র চট্টোপাধ্যায়");
        waitText(b, "চর্যাপদ");
        // Real time and looper time both move one second, so the question's clock label leaves 0.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("সময়: ০ সেকেন্ড", waitText(b, "সময়: ").getText().toString());   // the question's clock runs
        click(b, "চর্যাপদ");
        waitText(b, "আপনার খেলা শেষ!");
        waitText(b, "ব্যাটল খেলোয়াড়");

        // The balance is taken before the battle ends, so the prize can be checked as exactly
        // +100.
        int before = u.getInt("points");
        at(today(), 23);
        Activity end = start(BattleActivity.class, null);
        waitText(end, "বিজয়ী");
        waitText(end, "পুরস্কার ১০০ পয়েন্ট");
        assertEquals(before + 100, u.getInt("points"));
    }
}
