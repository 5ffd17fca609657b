/*
 * Tests of the stories area (area B): the stories tab, a category's pages, popular stories, the reader
 * with each of its features, bookmarks, highlights, offline reading, audio and web stories, the content
 * pages and the placeholder screen, each started as the app starts it, against the stub server; then the
 * rules they rest on: the premium lock and unlock, the tip's balance checks and offline reading with the
 * story gone from the server.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import xyz.weldavia.server.StubServer;

/**
 * Opens the story screens with the extras the app sends and checks both what they show and the
 * rows the shared stub server stores. story() seeds stories whose bodies carry known paragraph
 * texts. reader() opens one and waits until it is loaded, field() finds the first text field in a
 * screen or dialog, and rows() picks one member's rows for one target. Balances, loves and other
 * state are read straight from the signed-in user's and story's row objects after the screens act.
 */
public class StoriesTest extends AppTestBase {
    /**
     * Starts the reader with story_id and title extras and returns only once the first-paragraph
     * text is on screen, so callers act on a loaded reader.
     */
    static Activity reader(JSONObject st) throws Exception {
        Intent i = new Intent();
        i.putExtra("story_id", st.getInt("id"));
        i.putExtra("title", st.getString("title"));
        Activity a = start(ReaderActivity.class, i);
        waitText(a, "প্রথম অনুচ্ছেদ");
        return a;
    }

    /**
     * Depth-first search, root included, for the first EditText. Returns null when there is none,
     * so a caller's setText would then throw.
     */
    static EditText field(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText e = field(((ViewGroup) root).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Returns the rows of the table whose key column equals id and whose user_id is the given
     * member's, such as that member's bookmarks of one story.
     */
    static List<JSONObject> rows(String table, String key, int id, JSONObject u) throws Exception {
        int uid = u.getInt("id");
        return server.where(table, o -> o.optInt(key) == id && o.optInt("user_id") == uid);
    }

    // ---- jobs ----

    @Test public void storiesTabListsSearchesFiltersAndFollows() throws Exception {
        JSONObject me = signIn("পাঠক"), au = user("লেখক");
        String mystery = unique("রহস্যের রাত"), plain = unique("সাধারণ দিন");
        // Only the mystery story is put in the rohosso category. The other is given no category.
        story(au, mystery, "category", "rohosso");
        story(au, plain);
        MainActivity m = start(MainActivity.class, null);
        tap(m, "গল্প", true);
        waitText(m, plain);
        EditText search = (EditText) byHint(m.getWindow().getDecorView(), "গল্প খুঁজুন…");
        search.setText(mystery.substring(0, mystery.length() - 1)); // the field must not match waitText(mystery)
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search must drop the plain story before the mystery one is checked for.
        idleUntil(() -> find(m.getWindow().getDecorView(), plain) == null);
        waitText(m, mystery);
        assertNull(find(m.getWindow().getDecorView(), plain));
        // An empty query brings back the full list.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitText(m, plain);
        // The category chip must filter the list just as the search did.
        tap(m, "রহস্য");
        idleUntil(() -> find(m.getWindow().getDecorView(), plain) == null);
        waitText(m, mystery);
        assertNull(find(m.getWindow().getDecorView(), plain));
        tap(m, "ফলো করুন");
        waitText(m, "ফলো করছেন");
        // Following stores one category_follows row, and category_id 3 is this category's id in
        // the stub.
        assertEquals(1, rows("category_follows", "category_id", 3, me).size());
        click(m, mystery);
        assertEquals(mystery, next(m).getIntent().getStringExtra("title"));
    }

    @Test public void categoryStoriesPageByPage() throws Exception {
        signIn("পাঠক");
        JSONObject au = user("প্রাবন্ধিক");
        String first = unique("প্রথম প্রবন্ধ"), last = null;
        story(au, first, "category", "probondho");
        // Ten more stories follow the first, making eleven in the category.
        for (int i = 0; i < 10; i++) story(au, last = unique("প্রবন্ধ"), "category", "probondho");
        Intent i = new Intent().putExtra("cat", "probondho").putExtra("title", "প্রবন্ধ");
        Activity a = start(CategoryStoriesActivity.class, i);
        // The first page shows the last inserted story but not the first, which appears only after
        // the load-more button.
        waitText(a, last);
        assertNull(find(a.getWindow().getDecorView(), first));
        click(a, "আরও গল্প দেখুন");
        waitText(a, first);
    }

    @Test public void popularRanksTheMostRead() throws Exception {
        JSONObject au = user("জনপ্রিয় লেখক");
        String top = unique("সবার প্রিয়");
        // A million views puts this story at the top of the popular list.
        story(au, top, "views", 1000000);
        Activity a = start(PopularActivity.class, null);
        waitText(a, top);
        click(a, top);
        assertEquals(top, next(a).getIntent().getStringExtra("title"));
    }

    @Test public void readerShowsChaptersRelatedAndReadsAloud() throws Exception {
        signIn("পাঠক");
        JSONObject au = user("ঔপন্যাসিক");
        // A book with two chapters, c1 being chapter 1. A third story in the same category but
        // outside the book is what the related list must show.
        JSONObject book = server.insert("books", StubServer.obj("author_id", au.getInt("id"), "title", unique("উপন্যাস"), "status", "ongoing", "category", "golpo"));
        JSONObject c1 = story(au, unique("শুরু"), "book_id", book.getInt("id"), "chapter_no", 1, "category", "bhoot");
        String second = unique("শেষ");
        story(au, second, "book_id", book.getInt("id"), "chapter_no", 2, "category", "bhoot");
        String rel = unique("আরেক ভূত");
        story(au, rel, "category", "bhoot");
        // Robolectric's TextToSpeech is told that Bengali (Bangladesh) is available, so the reader
        // can speak in that locale.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("bn", "BD"));
        Activity a = reader(c1);
        waitText(a, book.getString("title"));
        waitText(a, "অধ্যায় ১ / ২");
        waitText(a, rel);
        click(a, "শুনুন");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine's part
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().contains("প্রথম অনুচ্ছেদ"));
        // The chapter link opens chapter 2 in a new reader, whose paragraph text starts with that
        // chapter's title.
        click(a, "অধ্যায় ২ · " + second);
        Activity b = next(a);
        waitText(b, second + " — প্রথম অনুচ্ছেদ");
    }

    @Test public void readerLovesBookmarksAndComments() throws Exception {
        JSONObject me = signIn("মুগ্ধ পাঠক"), au = user("লেখক");
        JSONObject st = story(au, unique("ভালো গল্প"));
        Activity a = reader(st);
        click(a, "ভালোবাসুন");
        waitText(a, "ভালোবেসেছেন · ১");
        // The love reaches the story row, whose loves array then holds this member's id.
        idleUntil(() -> st.optJSONArray("loves") != null && st.optJSONArray("loves").length() == 1);
        assertEquals(me.getInt("id"), st.getJSONArray("loves").getInt(0));
        click(a, "বুকমার্ক");
        waitText(a, "বুকমার্ক করা");
        assertEquals(1, rows("bookmarks", "story_id", st.getInt("id"), me).size());
        EditText box = field(a.getWindow().getDecorView());
        // The post control is the second child of the comment box's parent.
        box.setText("চমৎকার লিখেছেন!");
        ((ViewGroup) box.getParent()).getChildAt(1).performClick();
        waitText(a, "মন্তব্য (১)");
        waitText(a, "চমৎকার লিখেছেন!");
        // After the love, the bookmark and the comment, the author has two notifications.
        assertEquals(2, server.where("notifications", o -> o.optInt("user_id") == au.optInt("id")).size());
        JSONObject c = server.where("comments", o -> o.optInt("story_id") == st.optInt("id")).get(0);
        // A reply from the author, linked through parent to the first comment. A new reader shows
        // it and counts two comments.
        server.insert("comments", StubServer.obj("story_id", st.getInt("id"), "user_id", au.getInt("id"), "parent", c.getInt("id"), "text", "ধন্যবাদ আপনাকে"));
        Activity b = reader(st);
        waitText(b, "ধন্যবাদ আপনাকে");
        waitText(b, "মন্তব্য (২)");
    }

    @Test public void readerTipMovesPointsToTheAuthor() throws Exception {
        JSONObject me = signIn("দাতা"), au = user("লেখক");
        // With 100 points, a 25-point tip leaves 75, and the author receives 25.
        server.points(me, 100, "test");
        Activity a = reader(story(au, unique("টিপের গল্প")));
        click(a, "টিপ দিন");
        field(dialog().getWindow().getDecorView()).setText("25");
        ok(dialog());
        waitToast("টিপ পাঠানো হয়েছে");
        assertEquals(75, me.getInt("points"));
        assertEquals(25, au.getInt("points"));
    }

    @Test public void readerSavesNotesAndHighlights() throws Exception {
        JSONObject me = signIn("নোটকারী");
        JSONObject st = story(user("লেখক"), unique("নোটের গল্প"));
        Activity a = reader(st);
        waitText(a, "প্রথম অনুচ্ছেদ").performLongClick();
        // Long-pressing a paragraph opens an actions list in which item 2 adds a note and, further
        // down, item 0 saves a highlight.
        shadowOf(dialog()).clickOnItem(2);
        field(dialog().getWindow().getDecorView()).setText("মনে রাখার মতো");
        ok(dialog());
        waitText(a, "মনে রাখার মতো");
        assertEquals("মনে রাখার মতো", rows("notes", "story_id", st.getInt("id"), me).get(0).getString("text"));
        waitText(a, "দ্বিতীয় অনুচ্ছেদ").performLongClick();
        shadowOf(dialog()).clickOnItem(0);
        waitToast("হাইলাইট সেভ হয়েছে");
        // The highlight stores the whole text of the pressed paragraph.
        assertEquals("দ্বিতীয় অনুচ্ছেদ, শেষ কথা।", rows("highlights", "story_id", st.getInt("id"), me).get(0).getString("text"));
        // A fresh reader shows the saved note again.
        Activity b = reader(st);
        waitText(b, "মনে রাখার মতো");
    }

    @Test public void readerPaysTheReadingRewardOncePerStory() throws Exception {
        JSONObject me = signIn("নিয়মিত পাঠক");
        JSONObject st = story(user("লেখক"), unique("পুরস্কারের গল্প"));
        reader(st);
        // Thirteen seconds on the looper let the reader pay the +3 reading reward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        waitToast("+৩ পয়েন্ট পেয়েছেন");
        reader(st);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // The sleep and idle give a second reward request time to return before the check: the
        // balance stays 3, with one reward row.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, me.getInt("points"));
        assertEquals(1, rows("reading_rewards", "story_id", st.getInt("id"), me).size());
    }

    @Test public void readerReportsAStory() throws Exception {
        JSONObject me = signIn("সতর্ক পাঠক");
        JSONObject st = story(user("লেখক"), unique("কপি করা গল্প"));
        Activity a = reader(st);
        click(a, "রিপোর্ট");
        // Reason item 3 is stored as copy, and a story is reported under kind post.
        shadowOf(dialog()).clickOnItem(3);
        ok(dialog());
        waitToast("রিপোর্ট");
        JSONObject r = rows("reports", "target_id", st.getInt("id"), me).get(0);
        assertEquals("post", r.getString("kind"));
        assertEquals("copy", r.getString("reason"));
    }

    @Test public void readerPromotesOwnStory() throws Exception {
        JSONObject me = signIn("লেখক নিজে");
        // The balance is the post price plus 30, so the 30 left afterwards shows exactly the post
        // price was charged.
        server.points(me, server.data.getJSONObject("promote_settings").getInt("post_price") + 30, "test");
        JSONObject st = story(me, unique("আমার গল্প"));
        Activity a = reader(st);
        click(a, "প্রমোট করুন");
        idleUntil(() -> dialog() != null && dialog().isShowing());
        ok(dialog());
        waitText(a, "প্রমোট চলছে");
        assertEquals(30, me.getInt("points"));
        assertEquals(1, server.where("promoted", o -> "post".equals(o.optString("kind")) && o.optInt("target_id") == st.optInt("id")).size());
    }

    @Test public void readerSavesForOfflineReadingWithoutTheServer() throws Exception {
        signIn("যাত্রী");
        JSONObject st = story(user("লেখক"), unique("পথের গল্প"));
        Activity a = reader(st);
        click(a, "অফলাইনে পড়ার জন্য সেভ করুন");
        waitText(a, "অফলাইনে সেভ করা আছে");
        // With the story removed from the stub's table, only the saved copy can show it.
        server.table("stories").remove(st);
        Activity off = start(OfflineActivity.class, null);
        click(off, st.getString("title"));
        Activity r = next(off);
        // The reader marks that it is reading offline and still shows the second paragraph.
        waitText(r, "অফলাইনে পড়ছেন");
        waitText(r, "দ্বিতীয় অনুচ্ছেদ");
    }

    @Test public void bookmarksListAndRemove() throws Exception {
        JSONObject me = signIn("সংগ্রাহক");
        JSONObject st = story(user("লেখক"), unique("রাখার মতো গল্প"));
        // The bookmark is seeded directly. Removing it from the list shows the empty message and
        // deletes the row.
        server.insert("bookmarks", StubServer.obj("user_id", me.getInt("id"), "story_id", st.getInt("id")));
        Activity a = start(BookmarksActivity.class, null);
        waitText(a, st.getString("title"));
        click(a, "বুকমার্ক সরান");
        waitText(a, "এখনো কোনো গল্প বুকমার্ক করেননি");
        assertTrue(rows("bookmarks", "story_id", st.getInt("id"), me).isEmpty());
    }

    @Test public void highlightsListAndDelete() throws Exception {
        JSONObject me = signIn("হাইলাইটার");
        JSONObject st = story(user("লেখক"), unique("সুন্দর লাইন"));
        server.insert("highlights", StubServer.obj("user_id", me.getInt("id"), "story_id", st.getInt("id"), "text", "আকাশ ভরা সূর্য তারা", "note", ""));
        Activity a = start(HighlightsActivity.class, null);
        waitText(a, "আকাশ ভরা সূর্য তারা");
        waitText(a, st.getString("title"));
        click(a, "মুছুন");
        // Deleting a highlight asks for confirmation first.
        ok(dialog());
        idleUntil(() -> find(a.getWindow().getDecorView(), "আকাশ ভরা") == null);
        assertTrue(rows("highlights", "story_id", st.getInt("id"), me).isEmpty());
    }

    @Test public void audioStoriesListPlayAndOpen() throws Exception {
        signIn("শ্রোতা");
        String title = server.data.getJSONArray("audio_stories").getJSONObject(0).getString("title");
        String url = server.url(server.data.getJSONArray("audio_stories").getJSONObject(0).getString("audio_url"));
        // The stub serves the audio file at this URL.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // Registers the URL with Robolectric's MediaPlayer as 65000 ms long with no preparation
        // delay, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Activity a = start(AudioActivity.class, null);
        TextView tv = waitText(a, title);
        // The row is the title's grandparent. Its first child is the play control, which switches
        // the state label to playing.
        View row = (View) tv.getParent().getParent();
        ((ViewGroup) row).getChildAt(0).performClick();
        waitText(a, "চলছে");
        // Tapping the title opens the story itself in the reader.
        tv.performClick();
        Activity r = next(a);
        waitText(r, "সন্ধ্যা নামছিল");
    }

    @Test public void webStoriesOpenTheViewerAndTheStory() throws Exception {
        signIn("দর্শক");
        String title = server.data.getJSONArray("web_stories").getJSONObject(0).getString("title");
        Activity a = start(WebStoriesActivity.class, null);
        click(a, title);
        click(a, "পুরো গল্প পড়ুন");
        Activity r = next(a);
        waitText(r, "ভোরের প্রথম চা");
    }

    @Test public void pagesShowFaqAndFeatures() throws Exception {
        // The page is chosen by its slug, and the title extra is what the app passes.
        Activity faq = start(PageActivity.class, new Intent().putExtra("slug", "faq").putExtra("title", "সাধারণ প্রশ্ন (FAQ)"));
        waitText(faq, "কীভাবে পয়েন্ট পাব?");
        Activity f = start(PageActivity.class, new Intent().putExtra("slug", "features").putExtra("title", "সব ফিচার গাইড"));
        waitText(f, "রাইটার স্টুডিও");
    }

    @Test public void placeholderShowsWhatCardsSend() throws Exception {
        Activity host = start(OfflineActivity.class, null);
        Cards.openPlaceholder(host, "শীঘ্রই আসছে", "এই অংশটি তৈরি হচ্ছে।");
        Activity p = next(host);
        waitText(p, "শীঘ্রই আসছে");
        waitText(p, "এই অংশটি তৈরি হচ্ছে।");
    }

    // ---- rules ----

    @Test public void premiumChapterLockedUntilUnlockedAndFreeForMembers() throws Exception {
        JSONObject me = signIn("কৌতূহলী"), au = user("লেখক");
        // A premium story priced at 40: the reader shows a locked notice instead of the second
        // paragraph.
        JSONObject st = story(au, unique("প্রিমিয়াম গল্প"), "premium", true, "premium_price", 40);
        Activity a = reader(st);
        waitText(a, "বাকি অংশ প্রিমিয়াম");
        assertNull(find(a.getWindow().getDecorView(), "দ্বিতীয় অনুচ্ছেদ"));
        click(a, "পয়েন্ট দিয়ে আনলক করুন");
        ok(dialog());
        // The member has too few points, so the unlock is refused.
        waitToast("যথেষ্ট পয়েন্ট নেই");
        server.points(me, 50, "test");
        click(a, "পয়েন্ট দিয়ে আনলক করুন");
        ok(dialog());
        waitText(a, "দ্বিতীয় অনুচ্ছেদ");
        // 50 - 40 leaves 10, and the author receives 28 of the 40 paid.
        assertEquals(10, me.getInt("points"));
        assertEquals(28, au.getInt("points"));
        JSONObject member = signIn("সদস্য");
        // Membership runs a day past the stub's now, so this member reads the whole story and pays
        // nothing.
        member.put("member_until", server.now() + 86400);
        waitText(reader(st), "দ্বিতীয় অনুচ্ছেদ");
        assertEquals(0, member.getInt("points"));
    }

    @Test public void tipNeedsAValidAmountAndEnoughPoints() throws Exception {
        JSONObject me = signIn("কম পয়েন্ট"), au = user("লেখক");
        server.points(me, 20, "test");
        Activity a = reader(story(au, unique("আরেকটি গল্প")));
        // 50 is over the 20-point balance, and 2 is below the allowed 5 to 500 range. Each fails
        // with its own toast.
        for (String amount : new String[] {"50", "2"}) {
            click(a, "টিপ দিন");
            field(dialog().getWindow().getDecorView()).setText(amount);
            ok(dialog());
            waitToast(amount.equals("50") ? "যথেষ্ট পয়েন্ট নেই" : "৫ থেকে ৫০০");
        }
        // Neither tip moved points: the balance is unchanged and the author has no points_log
        // entries.
        assertEquals(20, me.getInt("points"));
        assertEquals(0, au.getInt("points"));
        assertFalse(server.where("points_log", o -> o.optInt("user_id") == au.optInt("id")).size() > 0);
    }
}
