/*
 * Tests of the community part of area E: the feed and its comments, groups and their chat rooms, clubs,
 * the adda schedule with its reminder alarm and notification, club events, the live adda chat, reading
 * buddies and mentors, each between two users made here and started as the app starts each screen,
 * against the stub server; then the rule that a private group's chat is closed to non-members.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import xyz.weldavia.server.StubServer;

/**
 * The tests sign in as one user to act, then sign in as another to see the result. Where the
 * screen cannot prove a change by itself, they check the stub server's tables. Screens are started
 * directly with the extras they need.
 */
public class CommunityTest extends AppTestBase {

    /** The view showing `text` inside the card `n` levels above the title `title`, or null (also while reloading). */
    static TextView in(Activity a, String title, int n, String text) {
        // Finds the title again on every call instead of keeping a view, because a reloading
        // screen replaces its cards. The null result lets idleUntil keep polling until the card
        // has been rebuilt.
        TextView t = find(root(a), title);
        return t == null ? null : find(up(t, n), text);
    }

    /** The saved intent of the scheduled alarm whose title is `title`, or null. */
    static Intent alarm(String title) {
        // Goes through every alarm that Robolectric's alarm manager holds and compares the "title"
        // extra of each saved pending intent. The first alarm with a match is returned.
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            if (title.equals(i.getStringExtra("title"))) return i;
        }
        return null;
    }

    /** Lets `seconds` pass on the main looper, then waits until `text` shows. */
    static void after(Activity a, int seconds, String text) {
        // idleFor moves the main looper's clock forward, so delayed tasks that fall due inside
        // that time run. The chat tests use this to let a periodic refresh pick up a message
        // inserted on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitText(a, text);
    }

    /** Picks the default date and time (tomorrow, now) in the pickers that `whenBtn` opens. */
    static void pickTomorrow(View whenBtn) {
        // Two dialogs open one after the other: the date picker and then the time picker. Each is
        // accepted with the value it already shows.
        whenBtn.performClick();
        ok(dialog());
        ok(dialog());
    }

    // ---- jobs ----

    @Test public void feedPostsLikesAndDeletesOwn() throws Exception {
        JSONObject a = signIn("ফিডের লেখিকা");
        String text = unique("আজ বৃষ্টি দেখে একটা কবিতা মনে পড়ল");
        FeedActivity fa = start(FeedActivity.class, null);
        waitText(fa, "পোস্ট করুন");
        type(root(fa), "আজ কী ভাবছেন? ছোট্ট করে লিখুন…", text);
        tap(fa, "পোস্ট করুন");
        // Waits for the server row first and for the screen second. A failure then tells apart a
        // post that was never sent from one that was never shown.
        idleUntil(() -> !server.where("feed_posts", p -> p.optString("text").equals(text)).isEmpty());
        waitText(fa, text);
        JSONObject b = signIn("ফিডের পাঠক");
        FeedActivity fb = start(FeedActivity.class, null);
        View card = up(waitText(fb, text), 1);
        // On another user's post there is no delete icon. The heart icon is there, and it sends
        // the like.
        assertNull(icon(card, R.drawable.ic_delete));
        press(icon(card, R.drawable.ic_favorite_border));
        JSONObject post = server.where("feed_posts", p -> p.optString("text").equals(text)).get(0);
        // Polls the server's own post object until one like arrives. That like must be the
        // reader's id, and the author must have exactly one notification of type "love".
        idleUntil(() -> post.optJSONArray("likes").length() == 1);
        assertEquals(b.getInt("id"), post.getJSONArray("likes").getInt(0));
        assertEquals(1, server.where("notifications", n -> n.optInt("user_id") == a.optInt("id") && "love".equals(n.optString("type"))).size());
        signIn(a);
        FeedActivity again = start(FeedActivity.class, null);
        View mine = up(waitText(again, text), 1);
        // Back as the author, the delete icon is there. After confirming, both the card and the
        // server row must be gone.
        press(icon(mine, R.drawable.ic_delete));
        ok(dialog());
        waitToast("পোস্ট মুছে ফেলা হয়েছে");
        idleUntil(() -> find(root(again), text) == null);
        assertTrue(server.where("feed_posts", p -> p.optString("text").equals(text)).isEmpty());
    }

    @Test public void feedCommentsShowAndAdd() throws Exception {
        signIn("ফিডের লেখক");
        String text = unique("নতুন বই শেষ করলাম");
        // The post is inserted as the admin user with an empty likes array, so its comment counter
        // starts at ০.
        JSONObject post = server.insert("feed_posts", StubServer.obj("user_id", server.userByLogin("admin").getInt("id"), "text", text, "likes", new JSONArray()));
        FeedActivity f = start(FeedActivity.class, null);
        press(find(up(waitText(f, text), 1), "মন্তব্য"));
        Activity c = next(f);
        waitText(c, "মন্তব্য (০)");
        type(root(c), "মন্তব্য লিখুন…", "কোন বই?");
        press(icon(root(c), R.drawable.ic_send));
        // Sending moves the counter from (০) to (১). Exactly one feed_comments row must then exist
        // for this post.
        waitText(c, "মন্তব্য (১)");
        waitText(c, "কোন বই?");
        assertEquals(1, server.where("feed_comments", o -> o.optInt("post_id") == post.optInt("id")).size());
    }

    @Test public void groupsCreateJoinLeaveAndOwnerStays() throws Exception {
        signIn("গ্রুপের মালিক");
        String name = unique("কবিতা আড্ডা");
        GroupsActivity g = start(GroupsActivity.class, null);
        tap(g, "＋ নতুন গ্রুপ তৈরি করুন");
        AlertDialog d = dialog();
        type(d.getWindow().getDecorView(), "যেমন: কবিতা আড্ডা", name);
        ok(d);
        // The creator's card carries the owner label and no leave button.
        View card = up(waitText(g, name), 3);
        assertNotNull(find(card, "আপনার গ্রুপ"));
        assertNull(find(card, "গ্রুপ ছাড়ুন"));
        signIn("সদস্য");
        GroupsActivity m = start(GroupsActivity.class, null);
        // After the second user joins, in() is polled because the list reloads its cards. The
        // group must then appear in that user's rooms.
        press(find(up(waitText(m, name), 3), "যোগ দিন"));
        idleUntil(() -> in(m, name, 3, "গ্রুপ ছাড়ুন") != null);
        waitText(start(GroupRoomsActivity.class, null), name);
        press(in(m, name, 3, "গ্রুপ ছাড়ুন"));
        ok(dialog());
        // After leaving, the join button comes back and the group is missing from "আমার গ্রুপ".
        // The server's members array has gone back to a single entry.
        idleUntil(() -> in(m, name, 3, "যোগ দিন") != null);
        GroupRoomsActivity rooms = start(GroupRoomsActivity.class, null);
        waitText(rooms, "আমার গ্রুপ");
        assertNull(find(root(rooms), name));
        JSONObject row = server.where("groups", o -> o.optString("name").equals(name)).get(0);
        assertEquals(1, row.getJSONArray("members").length());
    }

    @Test public void clubsJoinLeaveOpenAndChatInTheirRoom() throws Exception {
        JSONObject me = signIn("ক্লাবের সদস্য");
        ClubsActivity c = start(ClubsActivity.class, null);
        // The member-count text shows the club list has loaded. The club used is the first one
        // whose "enabled" flag is true or missing.
        waitText(c, "জন সদস্য");
        JSONObject club = server.where("clubs", o -> o.optBoolean("enabled", true)).get(0);
        View row = up(waitText(c, club.getString("name") + " ক্লাব"), 2);
        press(find(row, "যোগ দিন"));
        waitToast("ক্লাবে যোগ দিয়েছেন");
        idleUntil(() -> in(c, club.optString("name") + " ক্লাব", 2, "ছেড়ে যান") != null);
        // Joining must create exactly one club_members row for this user.
        assertEquals(1, server.where("club_members", o -> o.optInt("user_id") == me.optInt("id")).size());

        GroupRoomsActivity rooms = start(GroupRoomsActivity.class, null);
        click(rooms, club.getString("name") + " ক্লাব");
        Activity chat = next(rooms);
        type(root(chat), "সবাইকে মেসেজ লিখুন…", "সবাইকে শুভেচ্ছা");
        press(icon(root(chat), R.drawable.ic_send));
        waitText(chat, "সবাইকে শুভেচ্ছা");
        JSONObject other = user("আরেক সদস্য");
        // Club chat rooms are named "club" followed by the club id. A message inserted on the
        // server under that room must appear within 5 seconds of looper time.
        server.insert("group_messages", StubServer.obj("room", "club" + club.getInt("id"), "user_id", other.getInt("id"), "body", "আপনাকেও!"));
        after(chat, 5, "আপনাকেও!");

        ClubsActivity again = start(ClubsActivity.class, null);
        // Leaving removes the membership row. The club can still be opened afterwards, and its
        // screen gets the plain club name as its "title" extra, without the " ক্লাব" suffix.
        press(find(up(waitText(again, club.getString("name") + " ক্লাব"), 2), "ছেড়ে যান"));
        waitToast("ক্লাব ছেড়ে গেছেন");
        assertTrue(server.where("club_members", o -> o.optInt("user_id") == me.optInt("id")).isEmpty());
        click(again, club.getString("name") + " ক্লাব");
        assertEquals(club.getString("name"), next(again).getIntent().getStringExtra("title"));
    }

    @Test public void eventsHostRemindCreateJoinAndTheReminderNotifies() throws Exception {
        signIn("আড্ডার হোস্ট");
        String adda = unique("কবিতা নিয়ে আড্ডা"), event = unique("হুমায়ূন পাঠচক্র");
        EventsActivity e = start(EventsActivity.class, null);
        tap(e, "＋ লাইভ আড্ডা হোস্ট করুন");
        AlertDialog d = dialog();
        type(d.getWindow().getDecorView(), "আড্ডার বিষয় (যেমন: কবিতা নিয়ে আড্ডা)", adda);
        pickTomorrow(find(d.getWindow().getDecorView(), "তারিখ ও সময় বেছে নিন"));
        ok(d);
        // The host's own adda card already shows its reminder as set.
        assertNotNull(find(up(waitText(e, adda), 2), "রিমাইন্ডার সেট করা আছে ✓"));
        tap(e, "＋ নতুন ইভেন্ট তৈরি করুন");
        d = dialog();
        type(d.getWindow().getDecorView(), "ইভেন্টের নাম (যেমন: হুমায়ূন আহমেদ পাঠচক্র)", event);
        pickTomorrow(find(d.getWindow().getDecorView(), "তারিখ ও সময় বেছে নিন"));
        ok(d);
        // The event's card is labelled as the creator's own.
        assertNotNull(find(up(waitText(e, event), 2), "আমার ইভেন্ট"));

        signIn("আড্ডার শ্রোতা");
        EventsActivity b = start(EventsActivity.class, null);
        press(find(up(waitText(b, adda), 2), "মনে করিয়ে দিন"));
        // The listener's reminder must show on the card and also leave a scheduled alarm carrying
        // the adda's title.
        idleUntil(() -> in(b, adda, 2, "রিমাইন্ডার সেট করা আছে ✓") != null);
        assertNotNull(alarm(adda));
        press(find(up(waitText(b, event), 2), "যোগ দিন"));
        // Joining raises the count to ২: the host and the listener.
        idleUntil(() -> in(b, event, 2, "২ জন আসবেন") != null);
        assertNotNull(in(b, event, 2, "যোগ দিয়েছেন ✓"));

        // Calls the receiver directly with the intent saved for the event's alarm instead of
        // letting the alarm fire. The newest notification must carry the title "শুরু হচ্ছে: "
        // followed by the event name.
        new EventsActivity.EventReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm(event));
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("শুরু হচ্ছে: " + event, shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void liveAddaChat() throws Exception {
        JSONObject host = user("আড্ডার সঞ্চালক");
        String title = unique("আজকের লাইভ আড্ডা");
        // The session started 60 seconds ago and ends 3540 seconds from now, a full hour, so it is
        // live when the screen opens.
        JSONObject a = server.insert("addas", StubServer.obj("user_id", host.getInt("id"), "title", title, "start_ts", server.now() - 60,
                "end_ts", server.now() + 3540, "reminders", new JSONArray()));
        signIn("আড্ডাবাজ");
        AddaActivity s = start(AddaActivity.class, null);
        waitText(s, title);
        waitText(s, "● লাইভ চলছে");
        waitText(s, "প্রথম কথাটি আপনিই বলুন");
        type(root(s), "আড্ডায় কিছু লিখুন…", "সবাইকে নমস্কার");
        press(icon(root(s), R.drawable.ic_send));
        waitText(s, "সবাইকে নমস্কার");
        server.insert("adda_messages", StubServer.obj("session_id", a.getInt("id"), "user_id", host.getInt("id"), "text", "স্বাগতম সবাইকে"));
        // The host's message exists only on the server, so it can appear only through a refresh
        // within 4 seconds of looper time.
        after(s, 4, "স্বাগতম সবাইকে");

        s.finish();
        CountDownLatch busy = new CountDownLatch(1);              // holds every request thread, so /adda answers after the rotation
        // Fills every core thread of the request pool with a task waiting on the latch. The new
        // screen's /adda request then has to queue behind them.
        for (int i = 0; i < requests().getCorePoolSize(); i++) requests().execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        // The screen is created, paused, stopped and destroyed while its request is still queued.
        Robolectric.buildActivity(AddaActivity.class).setup().pause().stop().destroy();   // rotated while /adda loads
        // Opening the latch lets the queued request finish after the screen is already gone.
        busy.countDown();
        settleRequests();
        // The pool's task count is taken once requests have settled. Moving the clock on by 9
        // seconds must not add a single task, so the destroyed screen schedules no more requests.
        long sent = requests().getTaskCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(sent, requests().getTaskCount());
    }

    @Test public void readingBuddyOptInRequestDeclineAcceptAndEnd() throws Exception {
        JSONObject bee = signIn("বাডি খোঁজা পাঠিকা");
        ReadingBuddyActivity b = start(ReadingBuddyActivity.class, null);
        waitText(b, "বাডি খুঁজতে আমি উন্মুক্ত");
        // The switch is the second child of the row that holds the opt-in label. Pressing it must
        // set buddy_open on the user's server object.
        press(((ViewGroup) up(find(root(b), "বাডি খুঁজতে আমি উন্মুক্ত"), 1)).getChildAt(1));
        idleUntil(() -> bee.optBoolean("buddy_open"));

        JSONObject book = server.insert("books", StubServer.obj("author_id", bee.getInt("id"), "title", unique("দুজনের বই"), "status", "ongoing"));
        JSONObject ay = signIn("বাডি চাওয়া পাঠক");
        // Both users shelve the same book, and the buddy card shows its title once the request has
        // been accepted.
        for (JSONObject u : new JSONObject[]{bee, ay}) server.insert("shelf", StubServer.obj("user_id", u.getInt("id"), "book_id", book.getInt("id")));
        // In round 0 the request is declined and in round 1 it is sent again and accepted. A
        // declined request therefore must not block a new one.
        for (int round = 0; round < 2; round++) {
            signIn(ay);
            ReadingBuddyActivity a = start(ReadingBuddyActivity.class, null);
            press(find(up(waitText(a, "বাডি খোঁজা পাঠিকা"), 2), "অনুরোধ পাঠান"));
            waitToast("অনুরোধ পাঠানো হয়েছে");
            signIn(bee);
            ReadingBuddyActivity r = start(ReadingBuddyActivity.class, null);
            waitText(r, "আপনার বাডি হতে চান");
            tap(r, round == 0 ? "ফিরিয়ে দিন" : "গ্রহণ করুন");
            waitToast(round == 0 ? "অনুরোধ ফিরিয়ে দিয়েছেন" : "বাডি গ্রহণ করেছেন");
        }
        ReadingBuddyActivity r = start(ReadingBuddyActivity.class, null);
        waitText(r, "আপনার রিডিং বাডি");
        waitText(r, book.getString("title"));
        tap(r, "সম্পর্ক শেষ করুন");
        ok(dialog());
        waitText(r, "বাডি খুঁজছেন যারা");
        // Ending the buddy relationship must leave no buddies row addressed to the first user.
        assertTrue(server.where("buddies", o -> o.optInt("to_id") == bee.optInt("id")).isEmpty());
    }

    @Test public void mentorsAvailableRequestRespondAndEnd() throws Exception {
        // The name gets a suffix of nanoTime modulo 1000, a number from 0 to 999, and the mentee
        // later finds the mentor's card by that full name.
        JSONObject mentor = signIn("অভিজ্ঞ লেখক " + System.nanoTime() % 1000);
        story(mentor, unique("প্রথম গল্প"));
        MentorsActivity m = start(MentorsActivity.class, null);
        // As on the buddy screen, the switch is the second child of the label's row, and it must
        // set mentor_available on the server.
        press(((ViewGroup) up(waitText(m, "আমি মেন্টর হতে চাই"), 1)).getChildAt(1));
        idleUntil(() -> mentor.optBoolean("mentor_available"));
        JSONObject mentee = signIn("নতুন লেখক");
        // As with buddies, round 0 declines and round 1 accepts, each after a request the mentee
        // confirms in a dialog.
        for (int round = 0; round < 2; round++) {
            signIn(mentee);
            MentorsActivity a = start(MentorsActivity.class, null);
            press(find(up(waitText(a, mentor.getString("name")), 2), "অনুরোধ পাঠান"));
            ok(dialog());
            waitText(a, "মেন্টরের উত্তরের অপেক্ষায়");
            signIn(mentor);
            MentorsActivity r = start(MentorsActivity.class, null);
            waitText(r, "আপনার মেন্টি হতে চান");
            tap(r, round == 0 ? "ফিরিয়ে দিন" : "গ্রহণ করুন");
            waitToast(round == 0 ? "অনুরোধ ফিরিয়ে দিয়েছেন" : "মেন্টি গ্রহণ করেছেন");
        }
        signIn(mentee);
        MentorsActivity a = start(MentorsActivity.class, null);
        waitText(a, "আপনার মেন্টর");
        tap(a, "সম্পর্ক শেষ করুন");
        ok(dialog());
        waitToast("সম্পর্ক শেষ হয়েছে");
        // Ending from the mentee's side must delete every mentorship row for that mentee.
        assertTrue(server.where("mentorships", o -> o.optInt("mentee_id") == mentee.optInt("id")).isEmpty());
    }

    // ---- rules ----

    @Test public void privateGroupChatIsClosedUntilJoined() throws Exception {
        JSONObject owner = user("গোপন গ্রুপের মালিক");
        // A private group whose only member is the owner, with one message already in its room "g"
        // followed by the group id.
        JSONObject g = server.insert("groups", StubServer.obj("owner_id", owner.getInt("id"), "name", unique("গোপন পাঠচক্র"), "desc", "",
                "private", true, "members", new JSONArray().put(owner.getInt("id"))));
        server.insert("group_messages", StubServer.obj("room", "g" + g.getInt("id"), "user_id", owner.getInt("id"), "body", "শুধু সদস্যদের জন্য"));
        signIn("কৌতূহলী পাঠক");
        // The chat is opened directly with its room, its name and the group id as a string extra.
        // The viewer is not a member.
        Intent i = new Intent().putExtra("room", "g" + g.getInt("id")).putExtra("name", g.getString("name")).putExtra("group_id", "" + g.getInt("id"));
        GroupChatActivity c = start(GroupChatActivity.class, i);
        waitText(c, "প্রাইভেট গ্রুপ");
        waitText(c, "যোগ দিলে চ্যাট দেখা যাবে");
        // A non-member sees neither the stored message nor the message input.
        assertNull(find(root(c), "শুধু সদস্যদের জন্য"));
        assertFalse(byHint(root(c), "সবাইকে মেসেজ লিখুন…").isShown());
        // Joining from inside the chat must load the stored message and show the input.
        tap(c, "গ্রুপে যোগ দিন");
        waitText(c, "শুধু সদস্যদের জন্য");
        assertTrue(byHint(root(c), "সবাইকে মেসেজ লিখুন…").isShown());
    }
}
