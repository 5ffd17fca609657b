/*
 * The achievement jobs through their screens against the stub server: the leaderboard per period, badges
 * (own, with the bonus paid once, and another user's), a certificate from the profile shared through the
 * FileProvider, the stats card, the yearly summary and the week's spotlight.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import xyz.weldavia.server.StubServer;

/**
 * Drives the achievement screens with Robolectric against the stub server and checks both what
 * each screen shows and what it writes back to the server's rows. Each test signs in a user, seeds
 * rows straight into the server, starts one activity and waits for its text. The sharing tests
 * then read back the chooser intent the screen started, through shared. Users are JSONObject rows
 * that the tests read again after the screens act, so point totals are checked on those same
 * objects.
 */
public class AchievementsTest extends AppTestBase {

    /** The text the chooser that `a` started hands on, after asserting its image Uri (if any) reads back. */
    private static String shared(Activity a) throws Exception {
        // The started activity is a chooser, and the send intent it wraps sits in its
        // EXTRA_INTENT, so the text and stream are read from that inner intent.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading at least one byte through the content resolver shows the Uri opens to real data;
        // a text-only share has no stream and skips this check.
        if (uri != null) try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertTrue(in.read(new byte[64]) > 0);
        }
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static JSONObject story(JSONObject author, String title, int loves) throws Exception {
        JSONArray l = new JSONArray();
        // Each love is a distinct id counting up from 100000, so three loves give 100000, 100001
        // and 100002.
        for (int i = 0; i < loves; i++) l.put(100000 + i);
        return server.insert("stories", StubServer.obj("author_id", author.getInt("id"), "title", title, "content", "<p>গল্প</p>",
                "category", "", "status", "publish", "loves", l, "views", 40));
    }

    @Test public void leaderboardRanksPointsEarnedInEachPeriod() throws Exception {
        JSONObject old = signIn("পুরোনো খেলোয়াড়");
        // These 7000 points are logged 10 * 86400 = 864000 seconds, ten days, before now, so the
        // weekly view shown first leaves them out and only all time counts them.
        server.insert("points_log", StubServer.obj("user_id", old.getInt("id"), "points", 7000, "reason", "test", "time", server.now() - 10 * 86400));
        JSONObject u = signIn("সাপ্তাহিক খেলোয়াড়");
        server.points(u, 4000, "test");
        Activity a = start(LeaderboardActivity.class, null);
        waitText(a, "আপনার অবস্থান");
        waitText(a, "সাপ্তাহিক খেলোয়াড়");
        // A null from find shows the older player is absent from the weekly list until the
        // all-time tab is picked.
        assertNull(find(a.getWindow().getDecorView(), "পুরোনো খেলোয়াড়"));
        click(a, "সর্বকাল");
        waitText(a, "পুরোনো খেলোয়াড়");
    }

    @Test public void badgesShowOwnWithTheBonusPaidOnceAndAnotherUsers() throws Exception {
        JSONObject u = signIn("ব্যাজধারী");
        server.insert("quiz_attempts", StubServer.obj("quiz_id", 1, "user_id", u.getInt("id"), "submitted", true));
        // The screen is opened twice; the second visit must still count one of eight badges, and
        // the points below stay at 5, so the badge bonus is paid on the first award only.
        waitText(start(BadgesActivity.class, null), "অর্জিত ১ / ৮");
        waitText(start(BadgesActivity.class, null), "প্রথম কুইজ");
        assertEquals(5, u.getInt("points"));
        JSONObject other = signIn("দর্শক");
        // Another user opens the owner's badges through user_id and sees the owner's count, while
        // the owner's 5 points and the viewer's 0 stay as they were.
        waitText(start(BadgesActivity.class, new Intent().putExtra("user_id", u.getInt("id"))), "অর্জিত ১ / ৮");
        assertEquals(5, u.getInt("points"));
        assertEquals(0, other.getInt("points"));
    }

    @Test public void certificateOnTheProfileOpensAndSharesThroughTheFileProvider() throws Exception {
        JSONObject u = signIn("সনদপ্রাপ্ত");
        server.insert("certificates", StubServer.obj("user_id", u.getInt("id"), "title", "মাসের সেরা লেখক", "desc", "চমৎকার লেখার জন্য", "points", 50));
        MainActivity main = start(MainActivity.class, null);
        // Tab index 4 is the profile, where the certificate is listed.
        main.switchTab(4);
        click(main, "মাসের সেরা লেখক");
        Activity cert = next(main);
        // The certificate's 50 points are shown in Bengali digits.
        waitText(cert, "+৫০ পয়েন্ট");
        tap(cert, "শেয়ার করুন");
        assertTrue(shared(cert).contains("মাসের সেরা লেখক"));
    }

    @Test public void statsCardSharesThroughTheFileProvider() throws Exception {
        signIn("কার্ডধারী");
        Activity a = start(StatsCardActivity.class, null);
        tap(a, "শেয়ার করুন");
        shared(a);
        // The signed-in user's name is unchanged after the card is made and shared.
        assertEquals("কার্ডধারী", AppData.user.getString("name"));
    }

    @Test public void wrappedSummarisesTheYearAndShares() throws Exception {
        JSONObject u = signIn("বছরের লেখক");
        story(u, "বছরের সেরা গল্প", 3);
        Activity a = start(WrappedActivity.class, null);
        waitText(a, "বছরের সেরা গল্প");
        click(a, "সারসংক্ষেপ শেয়ার করুন");
        assertTrue(shared(a).contains("সেরা লেখা: বছরের সেরা গল্প"));
    }

    @Test public void spotlightShowsTheWeeksMostLovedWriter() throws Exception {
        // 5000 loves on one story let this writer lead the week.
        story(signIn("সপ্তাহের তারকা"), "তারকার গল্প", 5000);
        Activity a = start(SpotlightActivity.class, null);
        waitText(a, "সপ্তাহের তারকা");
        waitText(a, "তারকার গল্প");
    }
}
