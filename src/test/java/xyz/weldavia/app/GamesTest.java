/*
 * The game jobs through their screens against the stub server: the word game and the spin (once a day),
 * the lucky draw (tickets for points, the draw when the week ends), missions and the season pass (claimed
 * once), the login streak with its freezes and the widget cache, and this week's challenges.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;

import xyz.weldavia.server.Games;
import xyz.weldavia.server.StubServer;

public class GamesTest extends AppTestBase {

    private static void quizPlayed(JSONObject u) throws Exception {
        // Records a submitted attempt at quiz 1, which the mission and season pass checks below
        // count as a quiz played.
        server.insert("quiz_attempts", StubServer.obj("quiz_id", 1, "user_id", u.getInt("id"), "submitted", true));
    }

    @Test public void wordGameTakesOneAnswerADay() throws Exception {
        JSONObject u = signIn("শব্দপ্রেমী");
        JSONArray words = server.data.getJSONArray("words");
        // Today's word is the entry at floorMod(day, count); for example, day 19000 with 7 words
        // picks index 2. floorMod keeps the index at zero or above.
        JSONObject w = words.getJSONObject((int) Math.floorMod(Games.day(server.now()), (long) words.length()));
        Activity a = start(WordGameActivity.class, null);
        waitText(a, w.getString("word"));
        // Clicking the right meaning answers today's word.
        click(a, w.getString("meaning"));
        waitText(a, "সঠিক উত্তর · +৫ পয়েন্ট");
        assertEquals(5, u.getInt("points"));
        waitText(start(WordGameActivity.class, null), "আজকের খেলা শেষ — আপনার উত্তর সঠিক ছিল");
        // A direct answer with today's token is refused once the day's answer is in.
        assertEquals("আজকের শব্দের উত্তর দেওয়া হয়ে গেছে — কাল আবার আসুন।",
                call("/word-game/answer", new JSONObject().put("token", String.valueOf(Games.day(server.now()))).put("pick", 0)).getString("error"));
    }

    @Test public void spinTurnsOnceADayForAWeightedPrize() throws Exception {
        JSONObject u = signIn("ঘূর্ণি");
        Activity a = start(SpinActivity.class, null);
        tap(a, "চাকা ঘোরান");
        // Waits for the server to store the spin before running the wheel's animation.
        idleUntil(() -> !server.where("spins", x -> x.optInt("user_id") == u.optInt("id")).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The prize is the entry at the index stored on the spin; the balance and the streak
        // freezes must match its points and freeze count.
        JSONObject prize = server.data.getJSONArray("spin_prizes").getJSONObject(server.where("spins", x -> x.optInt("user_id") == u.optInt("id")).get(0).getInt("index"));
        assertEquals(prize.optInt("points"), u.getInt("points"));
        assertEquals(prize.optInt("freeze"), u.optInt("streak_freezes"));
        assertTrue(!waitText(start(SpinActivity.class, null), "আজকের স্পিন শেষ — আগামীকাল আবার").isEnabled());
        assertEquals("আজকের স্পিন হয়ে গেছে — আগামীকাল আবার ঘোরান।", call("/spin/turn", new JSONObject()).getString("error"));
        // One day on, a spin is allowed again.
        server.clockOffset += 86400;
        assertTrue(call("/spin", null).getBoolean("can_spin"));
        // The dialog from the first spin is the latest one shown.
        AlertDialog won = dialog();
        assertNotNull(won);
        Activity left = start(SpinActivity.class, null);
        tap(left, "চাকা ঘোরান");
        left.finish();                                      // left while the spin request and the wheel run
        await(() -> server.where("spins", x -> x.optInt("user_id") == u.optInt("id")).size() == 2);
        settleRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The screen was finished before its spin came back, so no new prize dialog appears and
        // the latest dialog is still the first one.
        assertSame(won, dialog());
    }

    @Test public void luckyDrawSellsTicketsForPointsAndDrawsWhenTheWeekEnds() throws Exception {
        // Noon today, the overload that takes a date and an hour.
        at(today(), 12);
        JSONObject u = signIn("ভাগ্যবান");
        server.points(u, 50, "test");
        Activity a = start(LuckyDrawActivity.class, null);
        click(a, "টিকিট কিনুন · ২০ পয়েন্ট");
        dialogOk();
        // 50 points less the 20-point ticket leaves 30.
        idleUntil(() -> u.optInt("points") == 30);
        assertEquals(1, call("/lucky-draw", null).getInt("my_tickets"));
        // Eight days on is past the draw week's end, whatever day the test began on.
        server.clockOffset += 8 * 86400;
        waitText(start(LuckyDrawActivity.class, null), "ভাগ্যবান — ৫০০ পয়েন্ট");
        // 530 is the 30 left after the ticket plus the 500-point prize of the draw.
        assertEquals(530, u.getInt("points"));
    }

    @Test public void missionRewardIsClaimedOnceWhenComplete() throws Exception {
        JSONObject u = signIn("মিশনার");
        call("/me", null);                        // the app's start marks today's login
        Activity a = start(MissionsActivity.class, null);
        // The login mission is complete, because the /me call above marked today's login, so its
        // reward can be claimed.
        click(a, "পুরস্কার নিন");
        waitText(a, "পুরস্কার নেওয়া হয়েছে ✓");
        assertEquals(5, u.getInt("points"));
        // A second claim on the same day is refused.
        assertEquals("এই মিশনের পুরস্কার আজ নেওয়া হয়ে গেছে।", call("/missions/claim", new JSONObject().put("id", "login")).getString("error"));
        // The quiz mission cannot be claimed before a quiz is played.
        assertEquals("মিশনটি এখনো শেষ হয়নি।", call("/missions/claim", new JSONObject().put("id", "quiz")).getString("error"));
        quizPlayed(u);
        // Once a quiz is played the claim succeeds, and the balance of 15 shows the quiz mission
        // paid 10 on top of the login's 5.
        assertEquals(15, call("/missions/claim", new JSONObject().put("id", "quiz")).getInt("balance"));
    }

    @Test public void streakBridgesMissedDaysWithFreezesAndFeedsTheWidget() throws Exception {
        JSONObject u = signIn("স্ট্রিকার");
        // The last login was three days ago and two freezes are held.
        u.put("login_days", new JSONArray().put(today().minusDays(3).toString())).put("streak_freezes", 2);
        // Marking today's login uses both freezes to cover the two missed days, so the streak is 4
        // (the last login, two frozen days and today) and no freezes remain.
        call("/me", null);
        Activity a = start(StreakActivity.class, null);
        waitText(a, "৪ দিন");
        waitText(a, "স্ট্রিক ফ্রিজ: ০টি");
        // The streak is also cached for the widget.
        assertEquals(4, Prefs.widgetStreak(RuntimeEnvironment.getApplication()));
    }

    @Test public void completedChallengePaysOnceAndMembersOnlyOnesAreLocked() throws Exception {
        JSONObject u = signIn("চ্যালেঞ্জার");
        for (JSONObject q : server.table("quizzes")) {      // each quiz of the data file, played once with no answer
            JSONObject s = call("/quiz/" + q.getInt("id"), null);
            call("/quiz/" + q.getInt("id") + "/submit", new JSONObject().put("attempt_token", s.getString("attempt_token")));
        }
        Activity a = start(ChallengesActivity.class, null);
        // Playing every quiz completes one challenge, while another is locked for members only.
        waitText(a, "সম্পন্ন হয়েছে");
        waitText(a, "শুধু সদস্যদের জন্য");
        waitText(start(ChallengesActivity.class, null), "সপ্তাহের কুইজ মাস্টার");
        // Opening the screen twice pays 30 points and 50 XP once, not twice.
        assertEquals(30, u.getInt("points"));
        assertEquals(50, u.getInt("xp"));
    }

    @Test public void seasonTierIsClaimedOnceWhenItsTargetsAreMet() throws Exception {
        // The 15th is chosen so that the login dates two days back stay within the same month.
        LocalDate mid = today().withDayOfMonth(15);
        at(mid, 12);
        JSONObject u = signIn("সিজন খেলোয়াড়");
        // Logins on the 13th and 14th, with /me marking the 15th, give three days in a row.
        u.put("login_days", new JSONArray().put(mid.minusDays(2).toString()).put(mid.minusDays(1).toString()));
        quizPlayed(u);
        call("/me", null);
        Activity a = start(SeasonPassActivity.class, null);
        click(a, "বোনাস দাবি করুন · +২০ পয়েন্ট");
        waitText(a, "বোনাস নেওয়া হয়েছে ✓");
        assertEquals(20, u.getInt("points"));
        // Tier 0 cannot be claimed twice, and tier 1's targets are not yet met.
        assertEquals("এই ধাপের বোনাস আগেই নেওয়া হয়েছে।", call("/season-pass/claim", new JSONObject().put("tier", 0)).getString("error"));
        assertEquals("এই ধাপের লক্ষ্য এখনো পূরণ হয়নি।", call("/season-pass/claim", new JSONObject().put("tier", 1)).getString("error"));
    }
}
