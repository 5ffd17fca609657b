/*
 * Tests of the books part of the stories area: the library and a book's screen (shelf, rating and
 * review, report), the user's and another user's shelf, book promotion, the book quiz after the last
 * chapter, and a downloaded book read with its chapters gone from the server.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import xyz.weldavia.server.StubServer;

public class BooksTest extends AppTestBase {
    /** A book by `au` with one published chapter per title. */
    static JSONObject book(JSONObject au, String title, String... chapters) throws Exception {
        // The book row goes straight into the stub server, so it exists before any screen asks for
        // it. The fixed description is the text that open() waits for to know the book screen has
        // loaded.
        JSONObject b = server.insert("books", StubServer.obj("author_id", au.getInt("id"), "title", title,
                "description", "<p>পাহাড়ের গ্রামে এক পরিবারের গল্প।</p>", "category", "golpo", "status", "ongoing"));
        // Chapters get numbers from 1 in argument order. For book(au, t, "x", "y"), "x" becomes
        // chapter 1 and "y" chapter 2; the reader and quiz tests below depend on that order.
        for (int i = 0; i < chapters.length; i++) story(au, chapters[i], "book_id", b.getInt("id"), "chapter_no", i + 1);
        return b;
    }

    /**
     * Passes the book's id and title as extras and returns only once the description has appeared,
     * so callers can click the screen's buttons straight away.
     */
    static Activity open(JSONObject b) throws Exception {
        Activity a = start(BookActivity.class, new Intent().putExtra("book_id", b.getInt("id")).putExtra("title", b.getString("title")));
        waitText(a, "পাহাড়ের গ্রামে");
        return a;
    }

    @Test public void libraryBookShelfRatingReviewAndReport() throws Exception {
        JSONObject me = signIn("বইপ্রেমী"), au = user("ঔপন্যাসিক");
        JSONObject b = book(au, unique("নীল পাহাড়"), unique("আগমন"), unique("বিদায়"));
        Activity lib = start(BooksActivity.class, null);
        click(lib, b.getString("title"));
        Activity a = next(lib);
        waitText(a, "পাহাড়ের গ্রামে");
        click(a, "বইয়ের তাকে রাখুন");
        waitText(a, "তাকে রাখা আছে ✓");
        // The question label also finds the rating card. The stars are the view placed right after
        // the label in that card. The statement below clicks its child at index 3, and the
        // expected average of ৪.০ from a single rating shows that this is the fourth star.
        TextView ask = waitText(a, "বইটি কেমন লাগল?");
        LinearLayout card = (LinearLayout) ask.getParent();
        ((ViewGroup) card.getChildAt(card.indexOfChild(ask) + 1)).getChildAt(3).performClick();
        ((EditText) byHint(a.getWindow().getDecorView(), "রিভিউ লিখুন (ঐচ্ছিক)…")).setText("দারুণ বই, শেষটা মন ছুঁয়ে গেল");
        click(a, "রেটিং জমা দিন");
        // One rating of 4 gives an average of 4.0 from 1 rater, written in Bengali digits. The
        // review typed above must show as well.
        waitText(a, "গড় রেটিং ৪.০ · ১ জন রেটিং দিয়েছেন");
        waitText(a, "দারুণ বই, শেষটা মন ছুঁয়ে গেল");
        click(a, "রিপোর্ট করুন");
        // Picks the first reason in the report list, then confirms. Success is checked on the
        // server, by waiting for a reports row whose kind is "books" and whose target_id is this
        // book's id, not by any text on the screen.
        shadowOf(dialog()).clickOnItem(0);
        ok(dialog());
        idleUntil(() -> !server.where("reports", o -> "books".equals(o.optString("kind")) && o.optInt("target_id") == b.optInt("id")).isEmpty());
        // The same library screen with the "shelf" extra lists the signed-in user's shelf.
        // AuthorShelfActivity, opened with that user's own id and name, must list the shelved book
        // too.
        Activity shelf = start(BooksActivity.class, new Intent().putExtra("shelf", true));
        waitText(shelf, b.getString("title"));
        Activity other = start(AuthorShelfActivity.class, new Intent().putExtra("user_id", me.getInt("id")).putExtra("name", me.getString("name")));
        waitText(other, b.getString("title"));
    }

    @Test public void bookQuizOpensAfterTheLastChapterAndPays() throws Exception {
        JSONObject me = signIn("মনোযোগী পাঠক");
        String c1 = unique("ভোর"), c2 = unique("রাত");
        JSONObject b = book(user("লেখক"), unique("দুই প্রহর"), c1, c2);
        Activity a = open(b);
        click(a, "পড়া শুরু করুন");
        Activity r1 = next(a);
        // Jumps from the first chapter straight to chapter 2, the last one. Reaching it is what
        // the quiz button on the reopened book screen depends on.
        click(r1, "অধ্যায় ২ · " + c2);
        waitText(next(r1), c2 + " — প্রথম অনুচ্ছেদ");
        Activity again = open(b);
        click(again, "বইয়ের কুইজ খেলুন");
        Activity q = next(again);
        waitText(q, "অধ্যায় 1-এর নাম কী?");
        // The chapter titles are the quiz answers, so each list holds one option view per
        // question. first.get(0) picks c1 under question 1 and second.get(1) picks c2 under
        // question 2, which the expected "২ / ২" confirms as both correct.
        List<TextView> first = all(q.getWindow().getDecorView(), c1, new ArrayList<>()), second = all(q.getWindow().getDecorView(), c2, new ArrayList<>());
        first.get(0).performClick();
        second.get(1).performClick();
        click(q, "উত্তর জমা দিন");
        waitText(q, "২ / ২ সঠিক");
        waitText(q, "+১০ পয়েন্ট পেয়েছেন");
        // The user object belongs to the stub server, so the 10 points paid for the quiz can be
        // read from it directly.
        assertEquals(10, me.getInt("points"));
    }

    @Test public void authorPromotesOwnBook() throws Exception {
        JSONObject me = signIn("লেখিকা");
        // The author gets exactly the promotion price plus 50 points, so 50 must be left once the
        // promotion has been paid for.
        server.points(me, server.data.getJSONObject("promote_settings").getInt("book_price") + 50, "test");
        JSONObject b = book(me, unique("আমার বই"), unique("এক"));
        Activity a = open(b);
        click(a, "বই প্রমোট করুন");
        ok(dialog());
        waitText(a, "প্রমোট চলছে");
        assertEquals(50, me.getInt("points"));
    }

    @Test public void downloadedBookReadsWithoutTheServer() throws Exception {
        signIn("ভ্রমণকারী");
        String c2 = unique("শেষ স্টেশন");
        JSONObject b = book(user("লেখক"), unique("রেলগাড়ি"), unique("প্রথম স্টেশন"), c2);
        Activity a = open(b);
        click(a, "পুরো বই অফলাইনে ডাউনলোড করুন");
        waitText(a, "অফলাইনে ডাউনলোড করা আছে");
        // After the download has finished, every chapter row and the book row are removed from the
        // server, so whatever the reader shows can only come from the downloaded copy.
        server.table("stories").removeAll(server.where("stories", o -> o.optInt("book_id") == b.optInt("id")));
        server.table("books").remove(b);
        // Opens the second chapter from the offline list. The reader must show its offline banner
        // and that chapter's first paragraph.
        Activity off = start(OfflineActivity.class, null);
        click(off, c2);
        Activity r = next(off);
        waitText(r, "অফলাইনে পড়ছেন");
        waitText(r, c2 + " — প্রথম অনুচ্ছেদ");
    }
}
