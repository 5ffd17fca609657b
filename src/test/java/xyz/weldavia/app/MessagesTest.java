/*
 * Tests of the messages and people part of area E: the inbox and private chat with voice messages,
 * notifications, the activity log, the comments inbox, friends with presence, an author's profile,
 * subscriptions, point gifts and commissions, each between two users made here and started as the app
 * starts each screen, against the stub server; then the rules: a message with a link waits for the admin,
 * gifts stay within their limits, and a subscription charges the reader and pays the author.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import xyz.weldavia.server.StubServer;

public class MessagesTest extends AppTestBase {

    static Activity chat(JSONObject with) {
        // Opens the chat with `with`, passing the same user_id and name extras the app passes.
        return start(ChatActivity.class, new Intent().putExtra("user_id", with.optInt("id")).putExtra("name", with.optString("name")));
    }

    static void send(Activity chat, String text) {
        // The message field is found by its hint, and the send icon is then pressed.
        type(root(chat), "মেসেজ লিখুন…", text);
        press(icon(root(chat), R.drawable.ic_send));
    }

    static Activity author(JSONObject u) { return start(AuthorActivity.class, new Intent().putExtra("user_id", u.optInt("id"))); }

    static List<JSONObject> messages(JSONObject from, JSONObject to) {
        // The stored messages from `from` to `to`, in one direction only.
        return server.where("messages", m -> m.optInt("from_id") == from.optInt("id") && m.optInt("to_id") == to.optInt("id"));
    }

    // ---- jobs ----

    @Test public void inboxFindsAMemberAndChats() throws Exception {
        // b gets a unique name so that the member search finds only b.
        JSONObject a = signIn("ইনবক্সের প্রেরক"), b = user(unique("প্রাপক"));
        InboxActivity in = start(InboxActivity.class, null);
        waitText(in, "এখনো কোনো মেসেজ নেই");
        type(root(in), "নতুন মেসেজ — সদস্যের নাম খুঁজুন…", b.getString("name"));
        click(in, "@" + b.getString("username"));
        Activity c = next(in);
        send(c, "নমস্কার, কেমন আছেন?");
        // Waits until the server holds the message before checking the chat shows it.
        idleUntil(() -> messages(a, b).size() == 1);
        waitText(c, "নমস্কার, কেমন আছেন?");
        signIn(b);
        InboxActivity bin = start(InboxActivity.class, null);
        waitText(bin, "নমস্কার, কেমন আছেন?");
        // The unread badge 1 is found within three levels above the sender's name in the list.
        assertTrue(find(up(waitText(bin, a.getString("name")), 3), "১") != null);
        click(bin, a.getString("name"));
        waitText(next(bin), "নমস্কার, কেমন আছেন?");
        // Opening the chat marks the message as read on the server.
        assertTrue(messages(a, b).get(0).getBoolean("read"));
    }

    @Test public void voiceMessageRecordedSentAndPlayed() throws Exception {
        signIn("কণ্ঠের প্রেরক");
        JSONObject b = user("শ্রোতা বন্ধু");
        // Granting RECORD_AUDIO lets the mic button start recording with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity c = chat(b);
        waitText(c, "এখনো কোনো মেসেজ নেই");
        press(icon(root(c), R.drawable.ic_mic));
        byte[] audio = new byte[2048];
        Arrays.fill(audio, (byte) 7);
        // While recording, voice.m4a in the cache is overwritten with 2048 known bytes; the upload
        // read back below must equal them byte for byte.
        try (FileOutputStream out = new FileOutputStream(new File(c.getCacheDir(), "voice.m4a"))) { out.write(audio); }
        // The second press stops the recording and sends it.
        press(icon(root(c), R.drawable.ic_mic));
        waitText(c, "ভয়েস মেসেজ · ১ সেকেন্ড");
        String url = server.where("messages", m -> m.optInt("to_id") == b.optInt("id")).get(0).getString("voice_url");
        try (InputStream in = new URL(url).openStream()) {
            byte[] got = new byte[4096];
            // The download is read into a 4096-byte buffer until the stream ends; the 2048 bytes
            // fit with room to spare.
            int n = 0, r;
            while ((r = in.read(got, n, got.length - n)) > 0) n += r;
            assertArrayEquals(audio, Arrays.copyOf(got, n));
        }
        // Gives the shadow media player a 3000 ms clip for the URL so that playback can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        click(c, "ভয়েস মেসেজ · ১ সেকেন্ড");
        // The pause icon appears once playback has started.
        idleUntil(() -> icon(root(c), R.drawable.ic_pause) != null);
        assertTrue(icon(root(c), R.drawable.ic_pause) != null);
    }

    @Test public void notificationsFromOthersAndMarkedRead() throws Exception {
        JSONObject a = signIn("জনপ্রিয় লেখিকা");
        // The second member signs in and follows the first from her profile, which sends her a
        // notification.
        JSONObject b = signIn(unique("নতুন ভক্ত"));
        tap(author(a), "ফলো করুন");
        idleUntil(() -> !server.where("notifications", n -> n.optInt("user_id") == a.optInt("id")).isEmpty());
        signIn(a);
        Activity n = start(NotificationsActivity.class, null);
        waitText(n, b.getString("name") + " আপনাকে ফলো করেছেন");
        // Opening the notifications screen marks every one of her notifications as read.
        assertTrue(idleUntil(() -> server.where("notifications", o -> o.optInt("user_id") == a.optInt("id") && !o.optBoolean("read")).isEmpty()));
    }

    @Test public void activityFeedListsOwnActions() throws Exception {
        JSONObject a = signIn("সক্রিয় পাঠক"), b = user(unique("প্রিয় কবি"));
        // The follow row and the points log entry are inserted directly, and the feed must list
        // both.
        server.insert("follows", StubServer.obj("follower_id", a.getInt("id"), "followee_id", b.getInt("id")));
        server.points(a, 25, "gift_received");
        Activity f = start(ActivityFeedActivity.class, null);
        waitText(f, b.getString("name") + "-কে ফলো করেছেন");
        waitText(f, "+২৫ পয়েন্ট · গিফট পাওয়া");
    }

    @Test public void commentsInboxRepliesToAComment() throws Exception {
        JSONObject a = signIn("গল্পকার"), b = user("মন্তব্যকারী");
        JSONObject st = story(a, unique("বর্ষার গল্প"));
        // A top-level comment (parent 0) by b on a's story.
        JSONObject c = server.insert("comments", StubServer.obj("story_id", st.getInt("id"), "user_id", b.getInt("id"), "parent", 0, "text", "দারুণ লিখেছেন!"));
        Activity in = start(CommentsInboxActivity.class, null);
        waitText(in, "দারুণ লিখেছেন!");
        waitText(in, st.getString("title"));
        tap(in, "উত্তর দিন");
        type(root(in), "মন্তব্যকারী-কে উত্তর লিখুন…", "অনেক ধন্যবাদ!");
        tap(in, "উত্তর পাঠান");
        waitToast("উত্তর প্রকাশিত হয়েছে");
        // The reply is stored with the comment's id as its parent.
        assertEquals(1, server.where("comments", o -> o.optInt("parent") == c.optInt("id") && o.optString("text").equals("অনেক ধন্যবাদ!")).size());
    }

    @Test public void friendsAreMutualFollowsWithPresence() throws Exception {
        JSONObject b = signIn(unique("অনলাইন বন্ধু")), c = user(unique("একতরফা"));
        // b opens the friends screen while signed in, so the server has seen b recently and can
        // later show b as online.
        start(FriendsActivity.class, null);
        JSONObject a = signIn("বন্ধুবৎসল");
        // a and b follow each other, while a follows c with no follow back, so only b counts as a
        // friend.
        for (int[] f : new int[][]{{a.getInt("id"), b.getInt("id")}, {b.getInt("id"), a.getInt("id")}, {a.getInt("id"), c.getInt("id")}})
            server.insert("follows", StubServer.obj("follower_id", f[0], "followee_id", f[1]));
        Activity fr = start(FriendsActivity.class, null);
        waitText(fr, "পরস্পর ফলো করা বন্ধু: ১ জন");
        waitText(fr, b.getString("name"));
        waitText(fr, "● অনলাইন");
        assertNull(find(root(fr), c.getString("name")));
        click(fr, "মেসেজ");
        // The message button opens a chat with b's id.
        assertEquals(b.getInt("id"), next(fr).getIntent().getIntExtra("user_id", 0));
    }

    @Test public void authorProfileFollowsMessagesAndOpensCommissions() throws Exception {
        JSONObject w = user(unique("পরিচিত লেখক"));
        // Commissions are open at 50 points, which the order button's label shows.
        w.put("commission_open", true).put("commission_price", 50);
        JSONObject st = story(w, unique("লেখকের গল্প"));
        server.insert("certificates", StubServer.obj("user_id", w.getInt("id"), "title", "সেরা গল্পকার সনদ", "desc", "", "points", 0));
        JSONObject me = signIn("প্রোফাইলের দর্শক");
        Activity p = author(w);
        waitText(p, st.getString("title"));
        waitText(p, "সেরা গল্পকার সনদ");
        waitText(p, "অর্জিত");
        tap(p, "ফলো করুন");
        waitText(p, "ফলো করছেন");
        // The follow reaches the server as well as changing the button's label.
        idleUntil(() -> !server.where("follows", f -> f.optInt("follower_id") == me.optInt("id") && f.optInt("followee_id") == w.optInt("id")).isEmpty());
        click(p, "মেসেজ");
        assertEquals(w.getInt("id"), next(p).getIntent().getIntExtra("user_id", 0));
        click(p, "কমিশন অর্ডার করুন · ৫০ পয়েন্ট");
        assertEquals(CommissionsActivity.class.getName(), next(p).getClass().getName());
    }

    @Test public void subscriptionsPriceOfferingAndMine() throws Exception {
        JSONObject w = signIn(unique("সাবস্ক্রিপশনের লেখক"));
        Activity s = start(SubscriptionsActivity.class, null);
        // The author sets a monthly price of 120 points.
        type(root(s), "মাসিক দাম (পয়েন্ট)", "120");
        tap(s, "দাম সেট করুন");
        waitText(s, "আপনার মাসিক দাম: ১২০ পয়েন্ট");
        JSONObject r = signIn("নিয়মিত পাঠক");
        server.points(r, 200, "test");
        Activity m = start(SubscriptionsActivity.class, null);
        // The subscribe button is found within two levels above the author's name in the list.
        press(find(up(waitText(m, w.getString("name")), 2), "সাবস্ক্রাইব"));
        ok(dialog());
        waitText(m, "সাবস্ক্রাইব করা");
        waitText(m, "সক্রিয়");
        // The reader pays 120: 200 − 120 = 80.
        assertEquals(80, r.getInt("points"));
        // The author receives 84, which is 70% of 120.
        assertEquals(84, w.getInt("points"));
    }

    @Test public void giftSendsPointsToAMember() throws Exception {
        JSONObject a = signIn("দাতা"), b = user(unique("উপহার পাওয়া বন্ধু"));
        server.points(a, 100, "test");
        gift(b, "40");
        waitToast("গিফট পাঠানো হয়েছে!");
        assertEquals(60, a.getInt("points"));
        assertEquals(40, b.getInt("points"));
        // The recipient gets exactly one gift notification.
        assertEquals(1, server.where("notifications", n -> n.optInt("user_id") == b.optInt("id") && "gift".equals(n.optString("type"))).size());
    }

    @Test public void commissionsOrderedFromTheHubWithPoints() throws Exception {
        // A member from the data file; the balance is noted first because it may not start at
        // zero.
        JSONObject w = server.userByLogin("lekhika");
        int before = w.getInt("points");
        JSONObject me = signIn("অর্ডারদাতা");
        server.points(me, 100, "test");
        HubActivity hub = start(HubActivity.class, null);
        click(hub, "লেখককে দিয়ে গল্প লেখান");
        Activity c = next(hub);
        // The order button is found within two levels above that author's name in the list.
        press(find(up(waitText(c, w.getString("name")), 2), "অর্ডার করুন"));
        AlertDialog d = dialog();
        type(d.getWindow().getDecorView(), "কী নিয়ে গল্প চান? বিষয়, চরিত্র, দৈর্ঘ্য…", "পাহাড়ি গ্রামের ভূতের গল্প");
        ok(d);
        waitToast("অর্ডার পাঠানো হয়েছে!");
        waitText(c, "পাহাড়ি গ্রামের ভূতের গল্প");
        // The 60-point order leaves 100 − 60 = 40.
        assertEquals(40, me.getInt("points"));
        // The author receives 42, which is 70% of 60, the same share as for a subscription.
        assertEquals(before + 42, w.getInt("points"));
    }

    // ---- rules ----

    @Test public void messageWithALinkWaitsForTheAdmin() throws Exception {
        JSONObject a = signIn("লিংক প্রেরক"), b = user(unique("সাবধানী প্রাপক"));
        Activity c = chat(b);
        waitText(c, "এখনো কোনো মেসেজ নেই");
        send(c, "আমার ব্লগ দেখুন www.example.com");
        waitToast("অনুমোদনের অপেক্ষায়");
        waitText(c, "অনুমোদনের অপেক্ষায়");
        // A message with a link is held on the server as pending.
        assertEquals("pending", messages(a, b).get(0).getString("status"));
        signIn(b);
        Activity seen = chat(a);
        // Until it is approved, the recipient's chat stays empty.
        waitText(seen, "এখনো কোনো মেসেজ নেই");
        // Setting the row's status to sent approves it directly on the server.
        messages(a, b).get(0).put("status", "sent");
        Activity later = chat(a);
        waitText(later, "আমার ব্লগ দেখুন www.example.com");
    }

    @Test public void giftsStayWithinTheirLimits() throws Exception {
        JSONObject a = signIn("হিসাবি দাতা"), b = user(unique("গিফটের প্রাপক"));
        server.points(a, 2000, "test");
        // Five points is below the per-gift range of 10 to 500 shown in the toast.
        gift(b, "5");
        waitToast("প্রতিবার ১০–৫০০ পয়েন্ট");
        // A gift_sent log of −995 is inserted straight into points_log, counting toward today's
        // gifts while leaving a's balance at 2000. A further gift of 10 would bring the day's
        // total to 1005 and is refused by the daily limit.
        server.insert("points_log", StubServer.obj("user_id", a.getInt("id"), "points", -995, "reason", "gift_sent"));
        gift(b, "10");
        waitToast("আজকের গিফটের সীমা");
        assertEquals(0, b.getInt("points"));
        // Neither refused gift moves any points.
        assertEquals(2000, a.getInt("points"));
    }

    @Test public void subscriptionChargesTheReaderAndPaysTheAuthor() throws Exception {
        JSONObject w = user(unique("দামি লেখক"));
        w.put("sub_price", 100);
        JSONObject r = signIn("স্বল্প পুঁজির পাঠক");
        server.points(r, 60, "test");
        Activity p = author(w);
        tap(p, "সাবস্ক্রাইব করুন · ১০০ পয়েন্ট/মাস");
        ok(dialog());
        // 60 points is too few for a price of 100, so no subscription is made.
        waitToast("যথেষ্ট পয়েন্ট নেই");
        assertTrue(server.where("subscriptions", o -> o.optInt("user_id") == r.optInt("id")).isEmpty());
        // 60 + 190 = 250 points, enough for the second attempt.
        server.points(r, 190, "test");
        Activity again = author(w);
        tap(again, "সাবস্ক্রাইব করুন · ১০০ পয়েন্ট/মাস");
        ok(dialog());
        waitText(again, "সাবস্ক্রিপশন সক্রিয় আছে");
        // 250 − 100 = 150 points left.
        assertEquals(150, r.getInt("points"));
        // The author receives 70, which is 70% of 100.
        assertEquals(70, w.getInt("points"));
        long until = server.where("subscriptions", o -> o.optInt("user_id") == r.optInt("id")).get(0).getLong("until");
        // The subscription runs 30 days from now, give or take a minute.
        assertTrue(Math.abs(until - server.now() - 30 * 86400) < 60);
    }

    /** Opens the gift screen, picks `to` by name and sends `amount`, confirming. */
    static void gift(JSONObject to, String amount) throws Exception {
        Activity g = start(GiftActivity.class, null);
        waitText(g, "কাকে পাঠাবেন?");
        type(root(g), "সদস্যের নাম লিখুন…", to.getString("name"));
        // The member is picked from the search results before the amount is entered.
        click(g, "বেছে নিন");
        waitText(g, "পাঠাবেন: " + to.getString("name"));
        type(root(g), "যেমন: ১০", amount);
        tap(g, "গিফট পাঠান");
        // Confirms the gift in the dialog.
        ok(dialog());
    }
}
