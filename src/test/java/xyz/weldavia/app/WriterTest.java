/*
 * Tests of the writer tools (area G) against the stub server, each screen started as the app starts it:
 * the write button to the studio and a story sent for review that readers see once approved, a gallery
 * cover and a co-author on a draft, a made cover on a new book, a book's chapters added, edited and
 * deleted and the book edited and deleted, my posts, the analytics, the monthly goal and the prompt
 * picker; then the rules: owner-only edits, draft versus submit, a paragraph after a heading kept on
 * saving, scheduled posts appear when due.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import xyz.weldavia.server.Studio;
import xyz.weldavia.server.StubServer;

public class WriterTest extends AppTestBase {
    /**
     * The body has 25 words, above the 20-word minimum that a submit checks. "গাইতে গাইতে" inside
     * it serves as the marker text that later tests wait for.
     */
    static final String BODY = "আকাশ ভরা মেঘ ছিল সেদিন সকালে আর গ্রামের পথে কাদা জমেছিল অনেক তবু আমরা হাঁটছিলাম নদীর দিকে গান গাইতে গাইতে মনের আনন্দে সারাটা পথ ধরে";
    static final String TITLE = "গল্পের নাম লিখুন", TEXT = "এখানে লেখা শুরু করুন", SUBMIT = "রিভিউতে জমা দিন", DRAFT = "ড্রাফট সেভ করুন";

    /** The last shown text field whose hint starts with `hint` (the price's "যেমন: ৫০" follows the word goal's "যেমন: ৫০০"). */
    static EditText field(Activity a, String hint) {
        EditText f = null;
        // Every match overwrites f, so the last one in view order wins. If nothing matches, null
        // comes back and type() then throws. A missing hint is compared as the string "null".
        for (EditText e : all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>())) if (String.valueOf(e.getHint()).startsWith(hint)) f = e;
        return f;
    }

    static void type(Activity a, String hint, String text) { field(a, hint).setText(text); }

    /**
     * Throws if the view holds no Switch.
     */
    static Switch firstSwitch(View v) { return all(v, Switch.class, new ArrayList<>()).get(0); }

    /** The stories row titled `title`. */
    static JSONObject row(String title) { return server.where("stories", o -> title.equals(o.optString("title"))).get(0); }

    /** Saves the open editor (draft or submit, which asks first) and waits for it to close. */
    static void save(Activity ed, String button) {
        tap(ed, button);
        // Only a submit asks for confirmation, so only a submit gets a dialog to accept; a draft
        // saves at once.
        if (button.equals(SUBMIT)) ok(dialog());
        assertTrue(idleUntil(ed::isFinishing));
    }

    /** Sends the screen back to the front, as returning from the screen it opened does. */
    static void back(ActivityController<?> c) { c.pause().stop().restart().start().resume(); }

    // ---- jobs ----

    @Test public void writeButtonStoryGoesToReviewAndReachesReadersOnceApproved() throws Exception {
        signIn("লেখিকা");
        Activity main = start(MainActivity.class, null);
        List<TextView> write = all(main.getWindow().getDecorView(), "লিখুন", new ArrayList<>());
        ((View) write.get(write.size() - 1).getParent()).performClick();   // the tab bar's, after the home's prompt card
        // next() takes the activity that main just started, which here is the studio.
        Activity studio = next(main);
        tap(studio, "নতুন গল্প লিখুন");
        Activity ed = next(studio);
        String title = unique("বৃষ্টির দিন");
        type(ed, TITLE, title);
        type(ed, TEXT, BODY);
        type(ed, "যেমন: রোমান্টিক", "বৃষ্টি, গ্রাম");
        type(ed, "পাঠককে টানতে", "মেঘলা দিনের গল্প");
        // Item 1 of the category dialog is the one stored as "golpo". The first switch, once
        // turned on, lets the price typed next be saved as premium_price 30.
        tap(ed, "বিভাগ বেছে নিন (ঐচ্ছিক)");
        idleUntil(() -> dialog() != null && dialog().isShowing());
        shadowOf(dialog()).clickOnItem(1);
        firstSwitch(ed.getWindow().getDecorView()).setChecked(true);
        type(ed, "যেমন: ৫০", "৩০");
        save(ed, SUBMIT);
        JSONObject st = row(title);
        assertEquals("pending", st.getString("status"));
        assertEquals("golpo", st.getString("category"));
        assertEquals(30, st.getInt("premium_price"));
        assertEquals("বৃষ্টি, গ্রাম", st.getString("tags"));
        assertEquals("মেঘলা দিনের গল্প", st.getString("excerpt"));
        // The story stays pending, and off the category page, until Studio.approve runs on the
        // server side.
        Studio.approve(server, st);
        waitText(start(CategoryStoriesActivity.class, new Intent().putExtra("cat", "golpo").putExtra("title", "ছোটগল্প")), title);
    }

    @Test public void galleryCoverAndCoAuthorGoWithTheDraft() throws Exception {
        String coName = unique("সহলেখক");
        JSONObject co = user(coName);
        signIn("লেখক");
        Activity ed = start(PostEditorActivity.class, null);
        String title = unique("খসড়া");
        type(ed, TITLE, title);
        type(ed, TEXT, "প্রথম খসড়া");
        tap(ed, "ছবি বেছে নিন");
        // The picker intent is answered by hand. A fake content URI serves a 40x60 PNG, and the
        // editor uploads it, so the saved cover is a URL on the local stub server.
        ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(ed.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitToast("কভার ছবি বেছে নেওয়া হয়েছে");
        type(ed, "সদস্যের নাম লিখে খুঁজুন", coName);
        tap(ed, "যোগ করুন");
        // The remove button appears only once the co-author has been added to the draft.
        waitText(ed, "সরান");
        save(ed, DRAFT);
        JSONObject st = row(title);
        assertEquals("draft", st.getString("status"));
        assertTrue(st.getString("cover").startsWith("http://127.0.0.1"));
        assertEquals(co.getInt("id"), st.getJSONArray("co_authors").getInt(0));
    }

    @Test public void madeCoverOnANewBookShowsInTheStudio() throws Exception {
        signIn("বইলেখক");
        // The studio is built through a controller so that back(c) can bring it to the front again
        // after the book editor finishes.
        ActivityController<WriterStudioActivity> c = Robolectric.buildActivity(WriterStudioActivity.class, new Intent()).setup();
        tap(c.get(), "＋ নতুন বই");
        Activity be = next(c.get());
        String title = unique("শেষ ট্রেন");
        type(be, "যেমন: শেষ ট্রেনের যাত্রী", title);
        type(be, "বইটি সম্পর্কে", "এক রাতের যাত্রা");
        // Item 1 of the status dialog is the one the studio later shows as "সমাপ্ত".
        tap(be, "চলমান");
        shadowOf(dialog()).clickOnItem(1);
        tap(be, "কভার বানান");
        ShadowActivity.IntentForResult req = shadowOf(be).getNextStartedActivityForResult();
        // The cover maker is started from the editor's own request intent, and its result code is
        // checked. The editor is then handed RESULT_OK with null data.
        Activity maker = Robolectric.buildActivity(CoverMakerActivity.class, req.intent).setup().get();
        tap(maker, "এই কভারটি ব্যবহার করুন");
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        shadowOf(be).receiveResult(req.intent, Activity.RESULT_OK, null);
        waitToast("বানানো কভার যোগ হয়েছে");
        tap(be, "বই তৈরি করুন");
        assertTrue(idleUntil(be::isFinishing));
        back(c);
        waitText(c.get(), title);
        waitText(c.get(), "সমাপ্ত");
        JSONObject b = server.where("books", o -> title.equals(o.optString("title"))).get(0);
        assertEquals("এক রাতের যাত্রা", b.getString("description"));
        assertTrue(b.getString("cover").startsWith("http://127.0.0.1"));
    }

    @Test public void bookChaptersAddedEditedDeletedThenBookEditedAndDeleted() throws Exception {
        JSONObject u = signIn("ধারাবাহিক");
        String bt = unique("নদীর গান");
        // The book is inserted directly, and the JSONObject returned is the live row. The later
        // title check reads the edit from it without a fresh lookup.
        JSONObject book = server.insert("books", StubServer.obj("author_id", u.getInt("id"), "title", bt, "description", "", "cover", "",
                "category", "golpo", "status", "ongoing"));
        Activity studio = start(WriterStudioActivity.class, null);
        click(studio, bt);
        // The manage screen is built from the intent the studio started, and kept as a controller
        // so back(m) can refresh its list.
        ActivityController<BookManageActivity> m = Robolectric.buildActivity(BookManageActivity.class, shadowOf(studio).getNextStartedActivity()).setup();
        Activity manage = m.get();
        tap(manage, "＋ নতুন পর্ব যোগ করুন");
        Activity ed = next(manage);
        // A new chapter's number field is filled with "1" already.
        assertEquals("1", field(ed, "যেমন: ১").getText().toString());
        type(ed, "যেমন: অধ্যায়", "প্রথম পর্ব");
        type(ed, TEXT, BODY);
        save(ed, SUBMIT);
        back(m);
        waitText(manage, "রিভিউতে");
        tap(manage, "এডিট করুন");
        ed = next(manage);
        waitText(ed, "গাইতে গাইতে");
        type(ed, "যেমন: অধ্যায়", "প্রথম পর্ব — নতুন নাম");
        save(ed, DRAFT);
        back(m);
        waitText(manage, "প্রথম পর্ব — নতুন নাম");
        // Chapters are rows in the stories table, so row() finds the renamed one. It keeps
        // chapter_no 1 after being saved back as a draft.
        JSONObject ch = row("প্রথম পর্ব — নতুন নাম");
        assertEquals("draft", ch.getString("status"));
        assertEquals(1, ch.getInt("chapter_no"));
        tap(manage, "ডিলিট");
        ok(dialog());
        waitText(manage, "এখনো কোনো পর্ব নেই");
        tap(manage, "বই এডিট করুন");
        Activity be = next(manage);
        type(be, "যেমন: শেষ ট্রেনের যাত্রী", bt + " (নতুন)");
        tap(be, "বই সেভ করুন");
        assertTrue(idleUntil(be::isFinishing));
        assertEquals(bt + " (নতুন)", book.getString("title"));
        tap(manage, "বই ডিলিট করুন");
        ok(dialog());
        assertTrue(idleUntil(manage::isFinishing));
        assertNull(server.find("books", book.getInt("id")));
    }

    @Test public void myPostsShowStatusAndOpenADraftToDelete() throws Exception {
        JSONObject u = signIn("নিজের লেখা");
        story(u, unique("প্রকাশিত"));
        String dt = unique("অসমাপ্ত");
        JSONObject draft = story(u, dt, "status", "draft");
        Activity my = start(MyPostsActivity.class, null);
        waitText(my, "মোট ২টি লেখা");
        waitText(my, "ড্রাফট");
        click(my, dt);
        Activity ed = next(my);
        tap(ed, "এই লেখাটি ডিলিট করুন");
        ok(dialog());
        assertTrue(idleUntil(ed::isFinishing));
        assertNull(server.find("stories", draft.getInt("id")));
    }

    @Test public void analyticsShowTotalsEarningsAndTopPosts() throws Exception {
        JSONObject u = signIn("হিসাবি");
        String title = unique("জনপ্রিয়");
        // Seven views, one love and one comment are set on the story, plus 12 tip points. The tips
        // appear as the 14-day earnings of 12 points.
        JSONObject st = story(u, title, "views", 7, "loves", new JSONArray().put(1));
        server.insert("comments", StubServer.obj("story_id", st.getInt("id"), "user_id", 1, "parent", 0, "text", "ভালো"));
        server.points(u, 12, "tip_received");
        Activity a = start(WriterAnalyticsActivity.class, null);
        waitText(a, "১৪ দিনে মোট আয়: ১২ পয়েন্ট");
        waitText(a, title);
        waitText(a, "৭ ভিউ");
    }

    @Test public void monthlyGoalSetShowsProgressFromThisMonthsPosts() throws Exception {
        JSONObject u = signIn("লক্ষ্যভেদী");
        story(u, unique("এ মাসের লেখা"));
        Activity g = start(MonthlyGoalActivity.class, null);
        waitText(g, "লক্ষ্য ঠিক করুন");
        // Choosing 4 counts this month's one story as progress "১ / ৪" and stores monthly_goal 4
        // on the user.
        tap(g, "৪টি");
        tap(g, "লক্ষ্য সেট করুন");
        waitText(g, "১ / ৪টি লেখা");
        assertEquals(4, u.getInt("monthly_goal"));
    }

    @Test public void promptPickedInTheEditorGoesWithThePost() throws Exception {
        String pt = unique("হারানো চিঠি");
        // The prompt started a minute ago, has end_ts 0 and is active, so the picker lists it.
        JSONObject p = server.insert("prompts", StubServer.obj("type", "story", "title", pt, "desc", "", "bonus", 20,
                "start_ts", server.now() - 60, "end_ts", 0, "active", true));
        signIn("প্রম্পটলেখক");
        Activity ed = start(PostEditorActivity.class, null);
        tap(ed, "গল্পের প্রম্পট বেছে নিন (ঐচ্ছিক)");
        idleUntil(() -> dialog() != null && dialog().isShowing());
        List<CharSequence> items = java.util.Arrays.asList(shadowOf(dialog()).getItems());
        // The list item starting with the prompt's unique title is located and clicked by its
        // index.
        shadowOf(dialog()).clickOnItem(items.indexOf(items.stream().filter(i -> i.toString().startsWith(pt)).findFirst().get()));
        // Picking a prompt turns on the second Switch in the editor. The saved post then has
        // for_prompt true and the prompt's id stored as a string.
        assertTrue(all(ed.getWindow().getDecorView(), Switch.class, new ArrayList<>()).get(1).isChecked());
        String title = unique("চিঠির গল্প");
        type(ed, TITLE, title);
        type(ed, TEXT, BODY);
        save(ed, DRAFT);
        assertEquals(String.valueOf(p.getInt("id")), row(title).getString("prompt_id"));
        assertTrue(row(title).getBoolean("for_prompt"));
    }

    // ---- rules ----

    @Test public void onlyTheOwnerMayOpenAPostOrABookForEditing() throws Exception {
        JSONObject other = user("অন্য লেখক");
        JSONObject st = story(other, unique("পরের লেখা"));
        JSONObject book = server.insert("books", StubServer.obj("author_id", other.getInt("id"), "title", unique("পরের বই"), "status", "ongoing"));
        signIn("অনধিকারী");
        // Both screens are opened by id for another user's post and book, and each must show the
        // owner-only message instead of an editor.
        waitText(start(PostEditorActivity.class, new Intent().putExtra("post_id", st.getInt("id"))), "শুধু নিজের লেখা বা বই বদলানো যায়।");
        waitText(start(BookManageActivity.class, new Intent().putExtra("book_id", book.getInt("id"))), "শুধু নিজের লেখা বা বই বদলানো যায়।");
    }

    @Test public void draftKeepsTheTextAwayFromReviewUntilSubmitted() throws Exception {
        signIn("খসড়াকার");
        Activity ed = start(PostEditorActivity.class, null);
        String title = unique("অর্ধেক গল্প");
        type(ed, TITLE, title);
        type(ed, TEXT, "মাত্র কয়েকটি শব্দ");
        // A submit with too few words is refused with the 20-word toast. The same text can still
        // be saved as a draft.
        tap(ed, SUBMIT);
        ok(dialog());
        waitToast("অন্তত ২০ শব্দ");
        save(ed, DRAFT);
        JSONObject st = row(title);
        assertEquals("draft", st.getString("status"));
        ed = start(PostEditorActivity.class, new Intent().putExtra("post_id", st.getInt("id")));
        waitText(ed, "মাত্র কয়েকটি শব্দ");
        type(ed, TEXT, BODY);
        save(ed, SUBMIT);
        // st is the live row, so the status change after the second submit shows in it without a
        // lookup.
        assertEquals("pending", st.getString("status"));
    }

    @Test public void headingFollowedByAParagraphKeepsItsParagraphWhenSaved() throws Exception {
        String content = "<h3>প্রথম ভাগ</h3><p>" + BODY + "</p><p>শেষ কথা।</p>";
        JSONObject st = story(signIn("শিরোনামপ্রিয়"), unique("ভাগের গল্প"), "content", content);
        Activity ed = start(PostEditorActivity.class, new Intent().putExtra("post_id", st.getInt("id")));
        waitText(ed, "শেষ কথা।");
        save(ed, DRAFT);
        // The saved HTML must match the loaded HTML exactly, including the paragraph right after
        // the heading.
        assertEquals(content, st.getString("content"));
    }

    @Test public void scheduledPostReachesReadersWhenItsTimeComes() throws Exception {
        signIn("সময়নিষ্ঠ");
        Activity ed = start(PostEditorActivity.class, null);
        String title = unique("ভোরের গল্প");
        type(ed, TITLE, title);
        type(ed, TEXT, BODY);
        tap(ed, "সময় বেছে নিন (না দিলে অনুমোদনের পরই প্রকাশ)");
        // The scheduling flow shows two dialogs, and each is accepted as shown. This leaves
        // publish_at more than 86000 seconds past the server's now.
        ok(dialog());
        ok(dialog());
        save(ed, SUBMIT);
        JSONObject st = row(title);
        assertEquals("pending", st.getString("status"));
        assertTrue(st.getLong("publish_at") > server.now() + 86000);
        Studio.approve(server, st);
        // An approved post whose time has not come is stored as "future" rather than published.
        assertEquals("future", st.getString("status"));
        signIn("পাঠক");
        Intent open = new Intent().putExtra("story_id", st.getInt("id")).putExtra("title", title);
        // A reader sees the not-found message before the publish time.
        waitText(start(ReaderActivity.class, open), "লেখাটি পাওয়া যায়নি।");
        // Moving the server clock two days ahead makes the post due. The finally block moves it
        // back so other tests see the normal clock even if this wait fails.
        server.clockOffset += 2 * 86400;
        try {
            waitText(start(ReaderActivity.class, open), "গাইতে গাইতে");
        } finally {
            server.clockOffset -= 2 * 86400;
        }
    }
}
