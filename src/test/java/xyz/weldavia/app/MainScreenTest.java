/*
 * The main screen against the stub server: each of the five tabs shows its content (home with the notices
 * for the viewer's audience), the hub's tiles each open a declared screen, a status is posted and viewed
 * from the home screen, a newer version in the data file brings the update dialog, and the banner slot
 * holds an ad for non-members only.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import xyz.weldavia.server.StubServer;

public class MainScreenTest extends AppTestBase {
    @Test public void eachTabShowsItsContent() throws Exception {
        JSONObject u = signIn("তানিয়া");
        server.insert("stories", StubServer.obj("author_id", u.optInt("id"), "title", "নদীর ধারে", "content", "<p>একদিন সন্ধ্যায়…</p>",
                "category", "golpo", "status", "publish", "book_id", 0, "loves", new JSONArray(), "views", 0));
        server.insert("questions", StubServer.obj("user_id", u.optInt("id"), "title", "ছন্দ কীভাবে শিখব?", "body", "", "cat", 0,
                "bounty", 0, "bounty_status", "none", "status", "publish", "best_answer", 0, "followers", new JSONArray(), "views", 0));
        // Two notices with no time window (0 and 0), one for signed-in members and one for guests;
        // only the first should show to this signed-in viewer.
        server.insert("notices", StubServer.obj("text", "আজ রাতে কবিতার আসর", "audience", "loggedin", "active", true, "start_ts", 0, "end_ts", 0));
        server.insert("notices", StubServer.obj("text", "অতিথিদের জন্য নোটিশ", "audience", "guests", "active", true, "start_ts", 0, "end_ts", 0));
        String quiz = server.data.getJSONArray("quizzes").getJSONObject(0).getString("title");
        MainActivity main = start(MainActivity.class, null);
        waitText(main, "আজ রাতে কবিতার আসর");
        assertNull(find(main.getWindow().getDecorView(), "অতিথিদের জন্য নোটিশ"));
        // The text each tab must show: the story on both the home tab and tab 1, the first quiz's
        // title on tab 2, the question on tab 3 and the member's handle on tab 4.
        String[] shown = {"নদীর ধারে", "নদীর ধারে", quiz, "ছন্দ কীভাবে শিখব?", "@" + u.getString("username")};
        for (int tab = 0; tab < 5; tab++) {
            main.switchTab(tab);
            waitText(main, shown[tab]);
        }
    }

    @Test public void everyHubTileOpensADeclaredScreen() throws Exception {
        signIn("হাবিব");
        Activity hub = start(HubActivity.class, null);
        int tiles = 0;
        // Tiles are taken to be the clickable LinearLayouts; the one with the ad-free offer is
        // skipped and is not counted.
        for (View v : all(hub.getWindow().getDecorView(), View.class, new ArrayList<>())) {
            if (!(v instanceof LinearLayout) || !v.hasOnClickListeners() || find(v, "বিজ্ঞাপনমুক্ত থাকুন") != null) continue;
            v.performClick();
            // Reading the next started intent removes it, so each check sees only the launch from
            // this tile.
            Intent i = shadowOf(hub).getNextStartedActivity();
            assertNotNull("tile opens nothing: " + all(v, TextView.class, new ArrayList<>()).get(0).getText(), i);
            // The intent must resolve through the package manager, which means its activity is
            // declared in the manifest.
            assertNotNull("not in the manifest: " + i.getComponent(), hub.getPackageManager().resolveActivity(i, 0));
            assertTrue(Activity.class.isAssignableFrom(Class.forName(i.getComponent().getClassName())));
            tiles++;
        }
        // The hub must have exactly 63 such tiles; adding or removing a tile changes this count.
        assertEquals(63, tiles);
    }

    @Test public void statusPostedShowsOnHomeAndOpensInViewer() throws Exception {
        signIn("শিলা");
        // A controller is kept so that the home screen can be stopped and restarted after the
        // status is posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = c.get();
        click(main, "আমার স্ট্যাটাস");
        Activity create = next(main);
        fill(create, "আজ বৃষ্টি হলো");
        tap(create, "স্ট্যাটাস প্রকাশ করুন");
        // The status screen finishes itself once the status is posted.
        idleUntil(create::isFinishing);
        // Cycling the home screen through stop, restart and resume reloads it, so the new status
        // appears.
        c.pause().stop().restart().start().resume();
        click(main, "আমারটি");
        waitText(next(main), "আজ বৃষ্টি হলো");
    }

    @Test public void newerVersionInDataFileShowsUpdateDialog() throws Exception {
        signIn("রবি");
        JSONObject v = server.data.getJSONObject("app_version");
        // The original JSON text is kept so that the finally block can restore the shared data
        // file even if the wait fails.
        String was = v.toString();
        // Version 17 is taken to be newer than the app's own version, which is what brings up the
        // update dialog.
        v.put("latest_version_code", 17).put("latest_version_name", "17.0").put("download_url", "https://example.org/app.apk");
        try {
            start(MainActivity.class, null);
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            server.data.put("app_version", new JSONObject(was));
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        // The dialog shows the version name in Bengali digits.
        assertTrue(shadowOf(d).getMessage().toString().contains("১৭.০"));
    }

    @Test public void bannerSlotHoldsAnAdForNonMembersOnly() throws Exception {
        signIn("পাঠক");
        MainActivity plain = start(MainActivity.class, null);
        assertTrue(idleUntil(() -> !all(plain.getWindow().getDecorView(), AdView.class, new ArrayList<>()).isEmpty()));
        // A second member whose membership runs one more day.
        signIn("সদস্য").put("member_until", server.now() + 86400);
        // Clearing the cached user makes the next start fetch the member's record.
        AppData.user = null;
        MainActivity member = start(MainActivity.class, null);
        idleUntil(() -> AppData.user != null && AppData.user.optBoolean("is_member"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The setting for ads to premium members is off, so a member's banner slot stays empty.
        assertFalse(AdsSettings.showAdsToPremium);
        assertTrue(all(member.getWindow().getDecorView(), AdView.class, new ArrayList<>()).isEmpty());
    }
}
