/*
 * The admin tools and settings through their screens, each opened from the dashboard's tile while signed in
 * as the data file's admin, and what each changes on the user's side: a broadcast to one member, a
 * certificate with points, a gift card redeemed once, clubs made and edited, a home notice shown and deleted,
 * a writing prompt, membership (grant, plans, the purchase switch), the lucky draw, promote and ad settings.
 * Tests that change a shared setting put it back.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Opens each admin tool from its dashboard tile and changes something through the tool's form or
 * dialogs. It waits for the change to reach the stub server's rows or settings, then signs in as
 * an ordinary user and reads the result back through the API or a screen. Names and texts carry a
 * suffix from n so repeated runs against the same server data don't clash with rows made earlier.
 * Settings in server.data are changed in place, so the tests for the membership switch, lucky draw
 * prize, promote price and ad id write a value back at the end.
 */
public class AdminSettingsTest extends AppTestBase {

    /**
     * The suffix is the nanosecond clock modulo 100000, so it has at most five digits and changes
     * from run to run.
     */
    private static int n() { return (int) (System.nanoTime() % 100000); }

    private static JSONObject call(String path) throws Exception { return call(path, null); }

    /**
     * Linear scan that returns true at the first item whose key string equals value; a missing key
     * reads as the empty string, and an empty array gives false.
     */
    private static boolean has(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) if (value.equals(items.optJSONObject(i).optString(key))) return true;
        return false;
    }

    /** Picks `u` in a screen's user search, typed into its first text field. */
    private static void pick(Activity a, JSONObject u) throws Exception {
        // The user search is the first text field, so the username is typed there before the row
        // carrying the user's name is chosen.
        fill(a, u.getString("username"));
        clickIn(a, u.getString("name"), "বেছে নিন");
    }

    @Test public void broadcastReachesTheChosenMember() throws Exception {
        JSONObject u = user("বার্তাপ্রাপক " + n());
        Activity b = tile("ব্রডকাস্ট মেসেজ");
        tap(b, "নির্দিষ্ট সদস্য", true);
        pick(b, u);
        // The null passes over the first field, which pick already filled, and the message goes
        // into the next one.
        fill(b, null, "আজ রাত ৯টায় লাইভ আড্ডা");
        tap(b, "বার্তা পাঠান", true);
        dialogOk();
        // The note is checked before switching users, so the inbox is opened only after the server
        // has stored the message.
        await(() -> lastNote(u).equals("আজ রাত ৯টায় লাইভ আড্ডা"));
        signIn(u);
        InboxActivity in = start(InboxActivity.class, null);
        // The thread is found by the admin's display name, looked up from the server's login.
        click(in, server.userByLogin("admin").getString("name"));
        waitText(next(in), "আজ রাত ৯টায় লাইভ আড্ডা");
    }

    @Test public void certificateIsListedWithItsPoints() throws Exception {
        JSONObject u = user("সম্মানিত " + n());
        Activity c = tile("সার্টিফিকেট দেওয়া");
        pick(c, u);
        // Title, description and 40 points follow the search field; the await below checks that
        // exactly those 40 points reach the user.
        fill(c, null, "সেরা গল্পকার", "ডিসেম্বরের সেরা লেখা", "40");
        tap(c, "সার্টিফিকেট পাঠান", true);
        dialogOk();
        await(() -> u.optInt("points") == 40);
        signIn(u);
        assertTrue(has(call("/certificates?user=" + u.getInt("id")).getJSONArray("items"), "title", "সেরা গল্পকার"));
    }

    @Test public void giftCardCodeIsRedeemedOnce() throws Exception {
        JSONObject u = user("উপহারপ্রাপক " + n());
        Activity g = tile("গিফট কার্ড দেওয়া");
        pick(g, u);
        fill(g, null, "120");
        tap(g, "গিফট কার্ড তৈরি করুন", true);
        dialogOk();
        // The server makes the code, so the test waits for the user's gift card row and reads the
        // code from it, then checks that the screen and the user's note show the same code.
        await(() -> !server.where("gift_cards", x -> x.optInt("user_id") == u.optInt("id")).isEmpty());
        String code = server.where("gift_cards", x -> x.optInt("user_id") == u.optInt("id")).get(0).getString("code");
        waitText(g, code);
        assertTrue(lastNote(u).contains(code));

        signIn(u);
        Activity cards = start(GiftCardsActivity.class, null);
        // The same code is redeemed twice and the points must end at 120, not 240: the first pass
        // adds them and the second must add nothing.
        for (int i = 0; i < 2; i++) {
            fill(cards, code);
            tap(cards, "রিডিম করুন", true);
            await(() -> u.optInt("points") == 120);
        }
        assertEquals(120, u.getInt("points"));
    }

    @Test public void clubCreatedAndEditedShowsToMembers() throws Exception {
        String name = "গোয়েন্দা ক্লাব " + n();
        Activity c = tile("ক্লাব ম্যানেজার");
        tap(c, "＋ নতুন ক্লাব তৈরি করুন", true);
        dialogOk(name, "রহস্য পাঠকদের আড্ডা");
        clickIn(c, name, "এডিট করুন");
        dialogOk("রহস্য " + name);
        waitText(c, "রহস্য " + name);
        signIn("ক্লাবপ্রেমী");
        assertTrue(has(call("/clubs").getJSONArray("items"), "name", "রহস্য " + name));
    }

    @Test public void noticeShowsOnHomeUntilDeleted() throws Exception {
        String text = "আজ সব প্রিমিয়াম পর্ব ফ্রি " + n();
        Activity list = tile("নোটিশ বার");
        tap(list, "＋ নতুন নোটিশ যোগ করুন", true);
        Activity editor = next(list);
        fill(editor, text);
        tap(editor, "নোটিশ প্রকাশ করুন", true);
        await(editor::isFinishing);
        signIn("নোটিশ পাঠক");
        // AppData.home is cleared before the main screen starts, so the notice is looked for in
        // home data loaded after it was published.
        AppData.home = null;
        waitText(start(MainActivity.class, null), text);

        Activity again = tile("নোটিশ বার");
        clickIn(again, text, "ডিলিট");
        dialogOk();
        // Deletion is checked first on the server rows and then in the /home response that users
        // get.
        await(() -> server.where("notices", x -> text.equals(x.optString("text"))).isEmpty());
        assertFalse(has(call("/home").getJSONArray("notices"), "text", text));
    }

    @Test public void promptSavedIsListedForWriters() throws Exception {
        String title = "বর্ষার রাত " + n();
        Activity p = tile("প্রম্পট ম্যানেজার");
        tap(p, "＋ নতুন প্রম্পট যোগ করুন", true);
        dialogOk(title, "বৃষ্টির রাতের একটি গল্প লিখুন", "30");
        waitText(p, title);
        signIn("লেখক");
        assertTrue(has(call("/prompts").getJSONArray("items"), "title", title));
    }

    @Test public void membershipGrantPlansAndSwitch() throws Exception {
        JSONObject u = user("নতুন সদস্য " + n());
        // m is the live membership settings object, so the awaits below see changes as the server
        // makes them.
        JSONObject m = server.data.getJSONObject("membership");
        Activity a = tile("মেম্বারশিপ প্ল্যান");
        pick(a, u);
        fill(a, null, "30");
        tap(a, "মেম্বারশিপ দিন", true);
        dialogOk();
        await(() -> server.isMember(u));
        String plan = "ত্রৈমাসিক " + n();
        tap(a, "নতুন প্ল্যান যোগ করুন", true);
        // Six values fill the plan dialog, among them the price 2500 and the length 90, with one
        // field left blank.
        dialogOk(plan, "2500", "90", "", "বিজ্ঞাপন ছাড়া পড়া", "3");
        await(() -> has(m.optJSONArray("plans"), "name", plan));
        waitText(a, plan);
        // The first Switch in the view turns purchases off; optBoolean defaults to true, so a
        // missing key would still count as on.
        all(a.getWindow().getDecorView(), Switch.class, new ArrayList<>()).get(0).performClick();
        await(() -> !m.optBoolean("enabled", true));
        // Purchases are turned back on directly in the settings so later tests find them enabled.
        m.put("enabled", true);
        signIn(u);
        // The membership granted at the start still holds after the plan and switch changes.
        assertTrue(call("/me").getJSONObject("user").getBoolean("is_member"));
    }

    @Test public void luckyDrawSettingsReachThePlayers() throws Exception {
        JSONObject lucky = server.data.getJSONObject("lucky_draw");
        Activity g = tile("গেম সেটিংস");
        fill(g, "700");
        tap(g, "সেটিংস সেভ করুন", true);
        await(() -> lucky.optInt("prize") == 700);
        signIn("ভাগ্যবান খেলোয়াড়");
        assertEquals(700, call("/lucky-draw").getInt("prize"));
        lucky.put("prize", 500);
    }

    @Test public void promoteSettingsServedToUsers() throws Exception {
        JSONObject p = server.data.getJSONObject("promote_settings");
        // The old price is kept so it can be written back after the check.
        int old = p.getInt("post_price");
        Activity a = tile("প্রমোট সেটিংস");
        fill(a, "75");
        tap(a, "সেটিংস সেভ করুন", true);
        await(() -> p.optInt("post_price") == 75);
        signIn("প্রচারক");
        assertEquals(75, call("/promote-settings").getInt("post_price"));
        p.put("post_price", old);
    }

    @Test public void adSettingsReadBackByTheApp() throws Exception {
        JSONObject row = server.find("ads_settings", 1);
        String old = row.getString("startio_app_id");
        Activity a = tile("বিজ্ঞাপন সেটিংস");
        fill(a, "studio-app-77");
        tap(a, "সেটিংস সেভ করুন", true);
        await(() -> "studio-app-77".equals(row.optString("startio_app_id")));
        // Emptying the cached id first means the next await can only pass once fetch has read the
        // new value from the server.
        AdsSettings.startioAppId = "";
        AdsSettings.fetch(RuntimeEnvironment.getApplication(), null);
        await(() -> "studio-app-77".equals(AdsSettings.startioAppId));
        row.put("startio_app_id", old);
    }
}
