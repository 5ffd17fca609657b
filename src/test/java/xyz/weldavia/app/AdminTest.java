/*
 * The admin moderation jobs through their screens, each opened from the dashboard's tile while signed in as
 * the data file's admin: the entry shown to admins only, the queue counts, posts and quotes approved or
 * rejected, appeals, held messages, reports, Q&A, referral bonuses, withdrawals, support tickets and the user
 * manager; then the access rule (403 for non-admins) and each action's effect on the user's side.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import xyz.weldavia.server.StubServer;

/**
 * Signs in as the admin, opens each moderation tool from its dashboard tile, acts on a row the
 * test inserted straight into the stub server, and waits for that row's status to change. The rows
 * are live JSONObjects, so status, points, xp and balance are read from them directly. lastNote
 * gives the user's newest notification, which shows what the author or sender was told. Titles and
 * names carry the user's id or a clock suffix, so the row clicked is the one this test inserted.
 */
public class AdminTest extends AppTestBase {

    @Test public void adminEntryShownToAdminsOnly() throws Exception {
        // Clearing the cached user first makes the profile show the plain reader signed in below.
        AppData.user = null;
        signIn("সাধারণ পাঠক");
        MainActivity plain = start(MainActivity.class, null);
        plain.switchTab(4);
        waitText(plain, "সাধারণ পাঠক");
        assertNull(find(plain.getWindow().getDecorView(), "অ্যাডমিন প্যানেল"));

        Activity login = start(LoginActivity.class, null);
        // The admin signs in through the login form rather than signIn, so the real login path
        // must lead to a main screen that has the admin entry.
        fill(login, "admin", "admin12345");
        tap(login, "লগইন করুন");
        MainActivity main = (MainActivity) after(login);
        main.switchTab(4);
        click(main, "অ্যাডমিন প্যানেল");
        Activity dash = next(main);
        assertEquals(AdminActivity.class, dash.getClass());
        waitText(dash, "অপেক্ষমাণ কাজ");
        // The dashboard's post count must equal the pending stories whose type is not quotes;
        // pending quotes are left out of this count.
        assertEquals(server.where("stories", o -> "pending".equals(o.optString("status")) && !"quotes".equals(o.optString("type"))).size(), Admin.count("posts"));
    }

    @Test public void nonAdminGets403() throws Exception {
        signIn("কৌতূহলী");
        waitText(start(AdminActivity.class, null), "এই কাজের অনুমতি আপনার নেই।");
        // The same denial text comes back from an admin API call, so access is refused by the
        // server as well as by the screen.
        assertEquals("এই কাজের অনুমতি আপনার নেই।", call("/admin/user/points", Common.obj("user_id", 1, "delta", 100)).getString("error"));
    }

    @Test public void approvedPostIsPublishedAndPaysItsAuthor() throws Exception {
        JSONObject author = user("গল্পকার");
        // story takes extra key-value pairs; here they start the post as pending so it is in the
        // review queue.
        JSONObject st = story(author, "নদীর গান " + author.getInt("id"), "status", "pending");
        Activity posts = tile("লেখা রিভিউ");
        clickIn(posts, st.getString("title"), "অনুমোদন করুন");
        dialogOk();
        await(() -> "publish".equals(st.optString("status")));
        // Approval pays the author 10 points and sends a note.
        assertEquals(10, author.getInt("points"));
        assertTrue(lastNote(author).contains("অনুমোদিত হয়েছে"));
    }

    @Test public void approvedPromptStoriesPayThePromptBonusOnce() throws Exception {
        JSONObject author = user("প্রম্পটের লেখক");
        JSONObject p = server.insert("prompts", StubServer.obj("type", "story", "title", "হারানো চিঠি", "bonus", 20, "start_ts", 0, "end_ts", 0));
        // Two stories are approved under the same prompt: the first earns 10 plus the prompt's
        // bonus of 20, the second only 10, so the total is 10 + 20 + 10 = 40.
        for (int i = 1; i <= 2; i++) {
            // prompt_id is stored as a string, while the prompt's own id is an int.
            JSONObject st = story(author, "চিঠি " + i + " " + author.getInt("id"), "status", "pending", "prompt_id", String.valueOf(p.getInt("id")));
            Activity posts = tile("লেখা রিভিউ");
            clickIn(posts, st.getString("title"), "অনুমোদন করুন");
            dialogOk();
            await(() -> "publish".equals(st.optString("status")));
        }
        assertEquals(10 + 20 + 10, author.getInt("points"));
    }

    @Test public void quoteRejectedFromFullViewCarriesTheReason() throws Exception {
        JSONObject author = user("উক্তিকার");
        // The type is set to quotes on the live row after the insert, so the server handles it as
        // a quote.
        JSONObject q = story(author, "আলো আসবেই " + author.getInt("id"), "status", "pending").put("type", "quotes");
        Activity posts = tile("লেখা রিভিউ");
        clickIn(posts, q.getString("title"), "পুরো লেখা পড়ুন ›");
        Activity view = next(posts);
        click(view, "রিজেক্ট করুন");
        dialogOk("উৎস উল্লেখ নেই");
        await(() -> "rejected".equals(q.optString("status")));
        assertTrue(lastNote(author).contains("উৎস উল্লেখ নেই"));
        // The full view closes itself once the rejection is done.
        await(view::isFinishing);
    }

    @Test public void acceptedAppealRepublishes() throws Exception {
        JSONObject author = user("আপিলকারী");
        JSONObject st = story(author, "ফেরত চাই " + author.getInt("id"), "status", "rejected");
        JSONObject ap = server.insert("appeals", StubServer.obj("user_id", author.getInt("id"), "type", "post", "oid", st.getInt("id"),
                "msg", "লেখাটি আমার নিজের।", "status", "pending"));
        Activity appeals = tile("আপিল");
        clickIn(appeals, st.getString("title"), "আপিল গ্রহণ করুন");
        dialogOk();
        await(() -> "approved".equals(ap.optString("status")));
        // Accepting the appeal also turns the rejected story back to published.
        assertEquals("publish", st.getString("status"));
        assertTrue(lastNote(author).contains("আপিল গ্রহণ"));
    }

    @Test public void heldMessagesAreDeliveredOrDropped() throws Exception {
        JSONObject from = user("প্রেরক"), to = user("প্রাপক");
        // Each body carries the sender's id, so clickIn finds this test's message among rows left
        // by other runs.
        JSONObject good = server.insert("messages", StubServer.obj("from_id", from.getInt("id"), "to_id", to.getInt("id"),
                "body", "দেখুন https://a.test/" + from.getInt("id"), "read", false, "status", "pending"));
        JSONObject bad = server.insert("messages", StubServer.obj("from_id", from.getInt("id"), "to_id", to.getInt("id"),
                "body", "কিনুন https://b.test/" + from.getInt("id"), "read", false, "status", "pending"));
        Activity held = tile("মেসেজ অনুমোদন");
        // Approving needs no confirmation, while dropping opens a dialog.
        clickIn(held, good.getString("body"), "অনুমোদন করুন");
        await(() -> "sent".equals(good.optString("status")));
        clickIn(held, bad.getString("body"), "বাতিল করুন");
        dialogOk();
        await(() -> "rejected".equals(bad.optString("status")));
        assertTrue(lastNote(from).contains("অনুমোদিত হয়নি"));
    }

    @Test public void reportedPostDeletedIsHiddenAndWarnTellsTheAuthor() throws Exception {
        JSONObject author = user("বিতর্কিত"), reporter = user("পাঠক");
        JSONObject st = story(author, "বিতর্কিত লেখা " + author.getInt("id"), "status", "publish");
        JSONObject other = story(author, "আরেক লেখা " + author.getInt("id"), "status", "publish");
        // Each post gets one open report from the same reader.
        for (JSONObject t : new JSONObject[] {st, other})
            server.insert("reports", StubServer.obj("kind", "post", "target_id", t.getInt("id"), "user_id", reporter.getInt("id"), "reason", "spam", "details", "", "status", "open"));
        Activity reports = tile("রিপোর্ট");
        clickIn(reports, st.getString("title"), "মুছে ফেলুন");
        dialogOk();
        // Deleting hides the post; its row stays with status hidden.
        await(() -> "hidden".equals(st.optString("status")));
        clickIn(reports, other.getString("title"), "সতর্ক করুন");
        dialogOk();
        await(() -> lastNote(author).startsWith("সতর্কতা"));
        // A warning leaves the post published.
        assertEquals("publish", other.getString("status"));
        // No report from this reader is still open, so the delete and the warning each closed
        // their report.
        assertTrue(server.where("reports", r -> r.optInt("user_id") == reporter.optInt("id") && "open".equals(r.optString("status"))).isEmpty());
    }

    @Test public void pendingQuestionApprovedIsPublished() throws Exception {
        JSONObject asker = user("প্রশ্নকর্তা");
        JSONObject q = server.insert("questions", StubServer.obj("user_id", asker.getInt("id"), "title", "ছন্দ কী? " + asker.getInt("id"), "body", "জানতে চাই।",
                "cat", 0, "bounty", 0, "bounty_status", "none", "status", "pending", "best_answer", 0, "followers", new JSONArray(), "views", 0));
        Activity qna = tile("প্রশ্ন অনুমোদন");
        clickIn(qna, q.getString("title"), "অনুমোদন করুন");
        await(() -> "publish".equals(q.optString("status")));
        assertTrue(lastNote(asker).contains("প্রকাশিত"));
    }

    @Test public void releasedReferralPaysTheReferrer() throws Exception {
        // The referee's name gets a clock suffix of at most three digits, so its row can be told
        // apart in the list.
        JSONObject referrer = user("রেফারকারী"), referee = user("নবাগত " + System.nanoTime() % 1000);
        JSONObject f = server.insert("referrals", StubServer.obj("referrer_id", referrer.getInt("id"), "user_id", referee.getInt("id"),
                "points", 50, "xp", 20, "status", "pending"));
        Activity refs = tile("রেফার অডিট");
        clickIn(refs, referee.getString("name"), "বোনাস রিলিজ করুন");
        dialogOk();
        await(() -> "released".equals(f.optString("status")));
        // Releasing pays the referrer the row's 50 points and 20 xp.
        assertEquals(50, referrer.getInt("points"));
        assertEquals(20, referrer.getInt("xp"));
    }

    @Test public void rejectedWithdrawalIsRefunded() throws Exception {
        JSONObject u = user("উত্তোলক " + System.nanoTime() % 1000).put("balance", 50.0);
        JSONObject w = server.insert("withdrawals", StubServer.obj("user_id", u.getInt("id"), "method", "bkash", "account", "01700000000",
                "amount", 200.0, "fee", 4.0, "status", "pending"));
        Activity wd = tile("উইথড্র অনুরোধ");
        clickIn(wd, u.getString("name"), "বাতিল করুন");
        dialogOk();
        await(() -> "rejected".equals(w.optString("status")));
        // The refund adds the 200.0 amount to the 50.0 balance, giving 250.0; the 4.0 fee is not
        // added back.
        assertEquals(250.0, u.getDouble("balance"), 0.001);
    }

    @Test public void supportTicketAnsweredThenClosed() throws Exception {
        JSONObject u = user("সাহায্যপ্রার্থী");
        JSONObject t = server.insert("support_tickets", StubServer.obj("user_id", u.getInt("id"), "subject", "পয়েন্ট আসেনি " + u.getInt("id"), "status", "open",
                "messages", new JSONArray().put(StubServer.obj("from", "user", "body", "গতকালের কুইজের পয়েন্ট পাইনি।", "time", server.now()))));
        Activity sup = tile("সাপোর্ট টিকিট");
        clickIn(sup, t.getString("subject"), "উত্তর দিন");
        dialogOk("দেখে যোগ করে দিয়েছি।");
        await(() -> "answered".equals(t.optString("status")));
        // messages[0] is the user's own message, so the admin's reply is the second entry.
        assertEquals("admin", t.getJSONArray("messages").getJSONObject(1).getString("from"));
        clickIn(sup, t.getString("subject"), "টিকিট বন্ধ করুন");
        dialogOk();
        await(() -> "closed".equals(t.optString("status")));
    }

    @Test public void suspendedUserCannotLogInAndPointsMove() throws Exception {
        JSONObject u = user("নিয়মভঙ্গকারী");
        Activity users = tile("ইউজার ম্যানেজমেন্ট");
        fill(users, u.getString("username"));
        click(users, "@" + u.getString("username"));
        // Item 1 of the user's action list opens the points dialog; 75 is entered and then
        // confirmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        dialogOk("75");
        dialogOk();
        await(() -> u.optInt("points") == 75);
        click(users, "@" + u.getString("username"));
        // Item 2 opens the suspension, which is given a reason and confirmed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        dialogOk("স্প্যাম");
        dialogOk();
        await(() -> u.optBoolean("suspended"));

        // The admin session is cleared so the suspended user starts from the login form.
        Session.clear(users);
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "secret123");
        tap(login, "লগইন করুন");
        waitText(login, "আপনার অ্যাকাউন্ট স্থগিত আছে।");
        // The refused login leaves no session behind.
        assertFalse(Session.loggedIn(login));
    }
}
