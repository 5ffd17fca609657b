/*
 * Tests of Q&A, polls and quotes (area D): the Q&A tab, asking, one question with its answers, polls and
 * poll creation, and quotes, each started as the app starts it, against the stub server; then the rules
 * they rest on: the bounty held on asking and paid once for the best answer, one vote a poll, and the
 * review that a first question and a member's quote wait for.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import xyz.weldavia.server.Questions;
import xyz.weldavia.server.StubServer;

/**
 * Drives the question, poll and quote screens and routes against the stub server shared through
 * AppTestBase. Tests sign in a member and seed rows with question() and answer(), which write
 * straight into the stub's tables. They then act through the screens or call() and assert on the
 * same row objects the server keeps changing, such as the points in the signed-in user's JSON.
 * tab() picks a bottom-bar entry of the main screen, and dialogs are driven through dialog() and
 * Robolectric's shadows.
 */
public class QaTest extends AppTestBase {

    /** A question as the ask route stores it, published. */
    static JSONObject question(JSONObject asker, String title, int cat, int bounty) throws Exception {
        // Writes the row directly, so nothing is taken from the asker's balance here.
        // bounty_status is open only for a positive bounty and none otherwise, and no best answer
        // is set (0).
        return server.insert("questions", StubServer.obj("user_id", asker.getInt("id"), "title", title,
                "body", "প্রশ্নের বিস্তারিত কথা এখানে লেখা আছে।", "cat", cat, "bounty", bounty, "bounty_status", bounty > 0 ? "open" : "none",
                "status", "publish", "best_answer", 0, "followers", new JSONArray(), "views", 0));
    }

    /**
     * Inserts an answer to q by the given member with an empty upvotes array. Tests keep the
     * returned row and later watch that array change on it.
     */
    static JSONObject answer(JSONObject q, JSONObject by, String body) throws Exception {
        return server.insert("answers", StubServer.obj("question_id", q.getInt("id"), "user_id", by.getInt("id"), "body", body, "upvotes", new JSONArray()));
    }

    /** Taps the tab of the main screen's bottom bar with this label (the last such text on the screen). */
    static void tab(Activity m, String label) {
        exact(m, label);
        // Every TextView with the label is collected, and the last one in tree order is taken as
        // the bar's tab because the same word can also appear higher up. With an empty list,
        // get(size() - 1) would throw.
        java.util.List<TextView> all = all(m.getWindow().getDecorView(), label, new java.util.ArrayList<>());
        press(all.get(all.size() - 1));
    }

    // ---- jobs ----

    @Test public void qaTabFiltersSearchesAndOpensAQuestion() throws Exception {
        JSONObject me = signIn("প্রশ্নপ্রেমী");
        String grammar = unique("ণত্ব বিধান কখন খাটে"), writing = unique("সংলাপ কীভাবে লিখব");
        question(me, grammar, 3, 0);
        // This question is in category 1 with a 40-point bounty, so the list must show its bounty
        // badge. The grammar question in category 3 has none.
        question(me, writing, 1, 40);
        MainActivity m = start(MainActivity.class, null);
        tab(m, "প্রশ্ন-উত্তর");
        waitText(m, writing);
        waitText(m, "বাউন্টি ৪০");
        // The filter chip keeps only category 3: the writing question leaves the list and the
        // grammar one stays.
        press(exact(m, "ভাষা ও ব্যাকরণ"));
        idleUntil(() -> find(m.getWindow().getDecorView(), writing) == null);
        waitText(m, grammar);
        EditText search = (EditText) exact(m, "প্রশ্ন খুঁজুন…");
        // A query that matches nothing must bring the empty-list message. The next query, a word
        // from the grammar title, brings that question back so it can be opened.
        search.setText("কোনো মিল নেই এমন কথা");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitText(m, "কোনো প্রশ্ন পাওয়া যায়নি");
        search.setText("ণত্ব");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(m, grammar);
        waitText(next(m), grammar);
    }

    @Test public void askQuestionHoldsTheBountyAndWaitsForReviewFirst() throws Exception {
        JSONObject me = signIn("নতুন প্রশ্নকারী");
        me.put("points", 100);
        MainActivity m = start(MainActivity.class, null);
        // Waits until the app's cached user carries the 100 points set above before the ask form
        // is opened.
        idleUntil(() -> AppData.user != null && AppData.user.optInt("points") == 100);
        tab(m, "প্রশ্ন-উত্তর");
        click(m, "প্রশ্ন করুন");
        Activity a = next(m);
        String title = unique("কবিতায় ছন্দ কীভাবে মেলাব");
        exact(a, "যেমন: গল্পের প্রথম প্যারাটা কীভাবে লিখব?").setText(title);
        exact(a, "আপনার প্রশ্নটি বিস্তারিত বুঝিয়ে লিখুন…").setText("মাত্রাবৃত্ত ছন্দে লিখতে গিয়ে মাত্রা গুনতে ভুল হয়।");
        // This lookup only checks that the bounty field is present before the category dialog
        // covers the form.
        exact(a, "০ = বাউন্টি নেই");
        click(a, "ক্যাটাগরি বেছে নিন");
        // Item 1 of the category list is stored as cat 1, as asserted below.
        shadowOf(dialog()).clickOnItem(1);
        exact(a, "০ = বাউন্টি নেই").setText("50");
        click(a, "প্রশ্ন প্রকাশ করুন");
        // A first question goes to review, so the app replies with a dialog whose message speaks
        // of awaiting approval.
        idleUntil(() -> dialog().isShowing() && shadowOf(dialog()).getMessage().toString().contains("অনুমোদনের অপেক্ষায়"));
        JSONObject q = server.where("questions", o -> title.equals(o.optString("title"))).get(0);
        assertEquals("pending", q.getString("status"));
        assertEquals(1, q.getInt("cat"));
        assertEquals("open", q.getString("bounty_status"));
        // The balance is 100 - 50: the bounty is taken at asking, while bounty_status stays open.
        assertEquals(50, me.getInt("points"));
        // A pending question is left out of search results. The title is URL-encoded because it is
        // Bengali text inside a query string.
        assertTrue(call("/questions?s=" + java.net.URLEncoder.encode(title, "UTF-8"), null).getJSONArray("items").length() == 0);
    }

    @Test public void questionTakesAnswersUpvotesFollowsAndReports() throws Exception {
        JSONObject asker = user("প্রশ্নকর্তা"), other = user("আগের উত্তরদাতা");
        String title = unique("বইয়ের নাম কীভাবে ঠিক করব");
        JSONObject q = question(asker, title, 0, 0);
        JSONObject first = answer(q, other, "বিষয়ের সাথে মিল রেখে ছোট নাম দিন।");
        JSONObject me = signIn("উত্তরদাতা");
        // The question is opened with the question_id extra the app passes, by a member who has
        // not answered it yet.
        Activity a = start(QuestionActivity.class, new Intent().putExtra("question_id", q.getInt("id")));
        waitText(a, title);
        click(a, "প্রশ্নটি ফলো করুন");
        waitText(a, "ফলো করছেন  ·  ১ জন");
        // The first answer's upvote count reads ০ before the tap and ১ after, and its upvotes
        // array then holds this member's id.
        press(exact(a, "০"));
        idleUntil(() -> first.optJSONArray("upvotes").length() == 1);
        exact(a, "১");
        assertEquals(me.getInt("id"), first.getJSONArray("upvotes").getInt(0));
        EditText field = (EditText) exact(a, "আপনার উত্তর লিখুন… (উত্তরে পয়েন্ট পাবেন)");
        // The send control is the second child of the field's parent row. Pressing it posts the
        // answer, which raises the count to two.
        field.setText("প্রথম অধ্যায় শেষ করে তারপর নাম ভাবুন।");
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        waitText(a, "উত্তর (২টি)");
        // The answer earns the 5 points asserted here.
        assertEquals(5, me.getInt("points"));
        click(a, "রিপোর্ট করুন");
        // Reason item 0 is stored as spam, and the report has kind question with the question's id
        // as target_id.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !server.where("reports", o -> o.optInt("target_id") == q.optInt("id") && "question".equals(o.optString("kind"))).isEmpty());
        assertEquals("spam", server.where("reports", o -> o.optInt("target_id") == q.optInt("id")).get(0).getString("reason"));
    }

    @Test public void pollsAreCreatedAndVotedOn() throws Exception {
        JSONObject me = signIn("জরিপকারী");
        Activity polls = start(PollsActivity.class, null);
        click(polls, "+ পোল তৈরি");
        Activity a = next(polls);
        String question = unique("কোন ঋতুর গল্প পড়তে ভালো লাগে");
        exact(a, "যেমন: কোন ধরনের গল্প আপনার সবচেয়ে প্রিয়?").setText(question);
        // This button adds the third option field that is filled below.
        click(a, "+ আরেকটি অপশন যোগ করুন");
        exact(a, "অপশন ১").setText("বর্ষা");
        exact(a, "অপশন ২").setText("শীত");
        exact(a, "অপশন ৩").setText("বসন্ত");
        click(a, "পোল প্রকাশ করুন");
        // Publishing closes the form, and the list is started anew so that it loads the created
        // poll.
        idleUntil(a::isFinishing);
        Activity list = start(PollsActivity.class, null);
        waitText(list, question);
        press(exact(list, "শীত"));
        // A vote pays 1 point. The test waits on the balance because the vote goes through the
        // server.
        idleUntil(() -> me.optInt("points") == 1);
        Activity again = start(PollsActivity.class, null);
        waitText(again, "আপনার ভোট দেওয়া হয়েছে");
        // On reopening, the poll shows as voted and the chosen option shows 100%, since it holds
        // the only vote. The balance stays at 1.
        waitText(again, "১০০%");
        assertEquals(1, me.getInt("points"));
    }

    @Test public void quotesAreSentForReviewThenLoved() throws Exception {
        JSONObject me = signIn("উক্তিপ্রেমী");
        Activity a = start(QuotesActivity.class, null);
        click(a, "+ উক্তি পাঠান");
        View form = dialog().getWindow().getDecorView();
        String by = unique("অজানা কবি");
        exact(form, "উক্তিটি লিখুন…").setText("বই পড়ার অভ্যাস মানুষকে বড় করে।");
        exact(form, "কার উক্তি? (ঐচ্ছিক)").setText(by);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("অনুমোদনের অপেক্ষায়");
        // Member quotes land in the stories table and are found here by their by field.
        JSONObject quote = server.where("stories", o -> by.equals(o.optString("by"))).get(0);
        assertEquals("pending", quote.getString("status"));
        quote.put("status", "publish");                 // as the admin posts queue approves it
        Activity feed = start(QuotesActivity.class, null);
        // The card is the parent of the author line. The card's last child is the footer, and the
        // footer's last child is the love control.
        ViewGroup card = (ViewGroup) waitText(feed, "— " + by).getParent();
        ViewGroup foot = (ViewGroup) card.getChildAt(card.getChildCount() - 1);
        press(foot.getChildAt(foot.getChildCount() - 1));
        idleUntil(() -> quote.optJSONArray("loves").length() == 1);
        assertEquals(me.getInt("id"), quote.getJSONArray("loves").getInt(0));
    }

    // ---- rules ----

    @Test public void bountyIsPaidOnceToTheBestAnswerChosenByTheAsker() throws Exception {
        JSONObject helper = user("সহায়ক"), me = signIn("বাউন্টিদাতা");
        String title = unique("উপন্যাসের পরিকল্পনা কীভাবে করব");
        me.put("points", 80);
        // The question is asked through the route. This member's first question waits for review.
        call("/questions", StubServer.obj("title", title, "body", "প্রথম প্রশ্নটি অনুমোদনের পর বাকিগুলো সরাসরি প্রকাশ হয়।"));
        Questions.publish(server, server.where("questions", o -> title.equals(o.optString("title"))).get(0));   // the admin's approval
        // 80 + 2: approving the question pays the asker 2 points.
        assertEquals(82, me.getInt("points"));
        // Once a question has been approved, the next one is published at once. 82 + 2 - 30 = 54:
        // the asking reward is paid and the 30-point bounty is held.
        JSONObject r = call("/questions", StubServer.obj("title", title + " (দ্বিতীয়)", "body", "এবার বাউন্টিসহ প্রশ্ন, সরাসরি প্রকাশ হবে।", "bounty", 30));
        assertEquals("publish", r.getString("status"));
        assertEquals(54, r.getInt("points"));
        JSONObject q = server.find("questions", r.getInt("id"));
        answer(q, helper, "অধ্যায়ভিত্তিক খসড়া করুন।");
        signIn(helper);
        // The answerer's own request to pick a best answer, with answer_id 0, comes back with an
        // error.
        assertTrue(call("/question/" + q.getInt("id") + "/best", StubServer.obj("answer_id", 0)).has("error"));
        signIn(me);
        Activity a = start(QuestionActivity.class, new Intent().putExtra("question_id", q.getInt("id")));
        // When the asker marks the best answer on screen, the helper's balance becomes the
        // 30-point bounty.
        click(a, "সেরা উত্তর করুন");
        waitText(a, "সেরা উত্তর বাতিল করুন");
        assertEquals(30, helper.getInt("points"));
        // Unmarking and marking again leaves the helper at 30 and bounty_status at paid, so the
        // bounty is paid only once.
        click(a, "সেরা উত্তর বাতিল করুন");
        click(a, "সেরা উত্তর করুন");
        waitText(a, "সেরা উত্তর বাতিল করুন");
        assertEquals(30, helper.getInt("points"));
        assertEquals("paid", q.getString("bounty_status"));
        // A 400-point bounty is more than the 54-point balance, so asking fails and the balance is
        // untouched.
        assertTrue(call("/questions", StubServer.obj("title", unique("খুব বড় বাউন্টির প্রশ্ন"), "body", "ব্যালান্সের চেয়ে বড় বাউন্টি দেওয়া যায় না।", "bounty", 400)).has("error"));
        assertEquals(54, me.getInt("points"));
    }

    @Test public void aPollTakesOneVoteAMember() throws Exception {
        JSONObject me = signIn("একবার ভোটার");
        JSONObject p = call("/polls", StubServer.obj("question", unique("প্রিয় লেখার সময়"), "options", new JSONArray().put("সকাল").put("রাত")));
        // A poll with a single option is an error.
        assertTrue(call("/polls", StubServer.obj("question", unique("একটাই অপশন"), "options", new JSONArray().put("শুধু এটা"))).has("error"));
        // counts is indexed by option, so choice 1 raises counts[1] to 1.
        assertEquals(1, call("/poll/" + p.getInt("id") + "/vote", StubServer.obj("choice", 1)).getJSONArray("counts").getInt(1));
        // A second vote from the same member is refused, even with a different choice.
        assertTrue(call("/poll/" + p.getInt("id") + "/vote", StubServer.obj("choice", 0)).has("error"));
        signIn(user("দ্বিতীয় ভোটার"));
        // Another member's vote makes total 2, and my_vote reports that member's own choice, 0.
        JSONObject after = call("/poll/" + p.getInt("id") + "/vote", StubServer.obj("choice", 0));
        assertEquals(2, after.getInt("total"));
        assertEquals(0, after.getInt("my_vote"));
        // The first member holds only the 1 point of the accepted vote, so neither creating the
        // poll nor the refused vote added points.
        assertEquals(1, me.getInt("points"));
    }
}
