/*
 * Tests of the prompts and contests (area D): the weekly prompt with its entries and past winners, the
 * prompt list, the theme contest, the best post of the week, the team challenge and the contests screen,
 * each started as the app starts it, against the stub server; then the rule of one best-of-week vote a
 * member a week. Each test sets the server's clock into a week of its own, so that its rounds start empty.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.time.DayOfWeek;

import xyz.weldavia.server.StubServer;

public class ContestsTest extends AppTestBase {

    /** Sets the server's clock one hour into day `day` (0 = Monday) of the week `weeks` after this one. */
    static void at(int weeks, int day) {
        // Zeroes any offset left by an earlier call before moving the clock, so the target week is
        // counted afresh each time and not on top of an earlier shift.
        server.clockOffset = 0;
        // with(MONDAY) snaps to this week's Monday whatever weekday the run falls on, so at(10, 5)
        // lands on the Saturday ten weeks on, and the trailing 1 is the hour. The tests here use
        // weeks 10–11, 20, 21–22, 30–31 and 40, and no two of them share a week.
        at(today().with(DayOfWeek.MONDAY).plusWeeks(weeks).plusDays(day), 1);
    }

    /**
     * Inserts an active story prompt. start and end are in the server's seconds (callers pass
     * server.now() plus or minus multiples of 86400), so the caller decides whether the prompt has
     * ended or is still running. The returned row's id is what stories link to.
     */
    static JSONObject prompt(String title, int bonus, long start, long end) throws Exception {
        return server.insert("prompts", StubServer.obj("type", "story", "title", title, "desc", "", "bonus", bonus,
                "start_ts", start, "end_ts", end, "active", true));
    }

    // ---- jobs ----

    @Test public void weeklyPromptShowsEntriesAndPaysThePastWinnerOnce() throws Exception {
        // Neither author is signed in; the screen is later viewed by a third member, so the points
        // checked are the winner's alone.
        JSONObject winner = user("বিজয়ী লেখক"), writer = user("প্রম্পট লেখক");
        long now = server.now();
        // The past prompt ran from ten days ago to one day ago with a bonus of 25, so it has ended
        // and can have a winner.
        JSONObject past = prompt(unique("পুরনো বাড়ির গল্প"), 25, now - 10 * 86400, now - 86400);
        String won = unique("ভাঙা জানালা");
        // The winning story links to the past prompt by its id as a string and is dated five days
        // back, which falls inside that prompt's window.
        story(winner, won, "prompt_id", String.valueOf(past.getInt("id")), "time", now - 5 * 86400);
        String current = unique("হারানো চাবির গল্প"), entry = unique("চাবির খোঁজে");
        // Started one second ago and ending three days on, this is the prompt the screen shows as
        // current.
        prompt(current, 20, now - 1, now + 3 * 86400);
        story(writer, entry, "for_prompt", true);
        signIn("প্রম্পট পাঠক");
        Activity a = start(PromptActivity.class, null);
        waitText(a, current);
        waitText(a, entry);
        waitText(a, "বিজয়ী: বিজয়ী লেখক");
        waitText(a, won);
        // 25 is the past prompt's bonus, paid to its winner when the screen loads.
        assertEquals(25, winner.getInt("points"));
        // Opening the screen a second time must not pay again, so the balance has to stay at 25.
        waitText(start(PromptActivity.class, null), won);
        assertEquals(25, winner.getInt("points"));
    }

    @Test public void promptListStartsWritingOnAPrompt() throws Exception {
        long now = server.now();
        String title = unique("নদীর ধারে এক সন্ধ্যা");
        // Runs from a minute ago to a day on, so it is listed as open for writing.
        JSONObject p = prompt(title, 15, now - 60, now + 86400);
        signIn("প্রম্পট লেখিকা");
        Activity a = start(PromptsActivity.class, null);
        waitText(a, title);
        click(a, "এই প্রম্পটে গল্প লিখুন");
        // Under Robolectric the tap only records the editor launch; the recorded intent carries
        // the prompt's id as a string extra.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PostEditorActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(String.valueOf(p.getInt("id")), i.getStringExtra("prompt_id"));
    }

    @Test public void themeContestTakesAnEntryThenVotesAndPaysTheWinner() throws Exception {
        at(10, 1);
        JSONObject author = signIn("থিমের লেখক");
        String title = unique("বৃষ্টিভেজা বিকেল");
        story(author, title);
        Activity a = start(ThemeContestActivity.class, null);
        waitText(a, "লেখা জমা চলছে");
        click(a, "আমার লেখা জমা দিন");
        // The submit button opens a list of the member's own posts; item 0 is the single story
        // made above.
        shadowOf(dialog()).clickOnItem(0);
        waitText(a, title);
        // Once the only story is entered, no publishable post remains, and the screen says so.
        waitText(a, "জমা দেওয়ার মতো আপনার প্রকাশিত লেখা পাওয়া যায়নি");
        // Saturday of the same week falls in the voting phase, and the vote is cast by a second
        // member.
        at(10, 5);
        signIn("থিমের ভোটার");
        Activity v = start(ThemeContestActivity.class, null);
        waitText(v, "ভোট চলছে");
        click(v, "ভোট দিন");
        waitText(v, "ভোট দেওয়া হয়েছে ✓");
        // Monday of week 11 opens a new round in the entry phase; closing the old round pays its
        // winner.
        at(11, 0);
        waitText(start(ThemeContestActivity.class, null), "লেখা জমা চলছে");
        // The author's one entry, with its one vote, won the round, for 200 points.
        assertEquals(200, author.getInt("points"));
    }

    @Test public void bestOfWeekTakesAVote() throws Exception {
        at(20, 2);
        String first = unique("সপ্তাহের প্রথম লেখা");
        JSONObject post = story(user("সাপ্তাহিক লেখক"), first);
        JSONObject me = signIn("সাপ্তাহিক পাঠক");
        Activity a = start(BestWeekActivity.class, null);
        waitText(a, first);
        press(exact(a, "ভোট দিন"));
        waitText(a, "ভোট দেওয়া হয়েছে ✓");
        // Exactly one vote row exists for this member and this post.
        assertEquals(1, server.where("votes", o -> o.optInt("user_id") == me.optInt("id") && o.optInt("post_id") == post.optInt("id")).size());
    }

    @Test public void teamsAreJoinedAndScoredByTheWeeksPoints() throws Exception {
        at(30, 1);
        JSONObject me = signIn("দলের সদস্য");
        Activity a = start(TeamsActivity.class, null);
        // The team list is shown; the join button clicked next belongs to the first team.
        waitText(a, "পদ্মা");
        click(a, "এই টিমে যোগ দিন");
        dialogOk();
        // me is the server's own user row and is read again on each check, so it picks up the team
        // set by the join.
        idleUntil(() -> me.optInt("team") == 1);
        // 15 challenge points earned this week count toward the team's score.
        server.points(me, 15, "challenge");
        waitText(start(TeamsActivity.class, null), "এই সপ্তাহের স্কোর ১৫");
        // Monday of week 31 closes week 30, and the team is named last week's winner.
        at(31, 0);
        waitText(start(TeamsActivity.class, null), "গত সপ্তাহের জয়ী: পদ্মা");
        // 45 is the 15 given above plus another 30 that arrives once the week closes with the team
        // as winner.
        assertEquals(45, me.getInt("points"));
    }

    @Test public void contestsScreenShowsRunningContestsAndMyRank() throws Exception {
        at(40, 1);
        JSONObject me = signIn("র\u200c্যাঙ্কিং দেখি");
        JSONObject post = story(me, unique("আমার প্রতিযোগিতার লেখা"));
        // The running contest's id is read from the API directly, and the post is entered through
        // the API on the next line, so the ranking holds exactly one entry.
        int contest = call("/theme-contest", null).getJSONObject("contest").getInt("id");
        call("/theme-contest/enter", StubServer.obj("contest", contest, "post", post.getInt("id")));
        Activity hub = start(HubActivity.class, null);
        click(hub, "চলমান প্রতিযোগিতা ও র\u200c্যাঙ্কিং");
        Activity a = next(hub);
        waitText(a, "থিম প্রতিযোগিতা: ");
        // The member's entry is the only one, so the rank shown is 1 of 1.
        waitText(a, "আপনার র\u200c্যাঙ্ক: ১ (১টির মধ্যে)");
        waitText(a, "টিম চ্যালেঞ্জ");
        waitText(a, "আপনি এখনো অংশ নেননি");
    }

    // ---- rules ----

    @Test public void oneBestOfWeekVoteAMemberAWeekAndTheTopPostIsPaidOnce() throws Exception {
        at(21, 1);
        JSONObject a1 = user("প্রথম লেখক"), a2 = user("দ্বিতীয় লেখক");
        JSONObject p1 = story(a1, unique("এক")), p2 = story(a2, unique("দুই"));
        JSONObject me = signIn("এক ভোটের পাঠক");
        assertTrue(call("/best-of-week/vote", StubServer.obj("post", p1.getInt("id"))).getBoolean("voted"));
        // A vote for a second post still reports voted, yet the count below stays at one, so the
        // member's vote moves to the new post.
        assertTrue(call("/best-of-week/vote", StubServer.obj("post", p2.getInt("id"))).getBoolean("voted"));
        assertEquals(1, server.where("votes", o -> o.optInt("user_id") == me.optInt("id")).size());
        // Voting again for the post that already holds the vote removes it: voted is false and the
        // member has no vote left.
        assertEquals(false, call("/best-of-week/vote", StubServer.obj("post", p2.getInt("id"))).getBoolean("voted"));
        assertEquals(0, server.where("votes", o -> o.optInt("user_id") == me.optInt("id")).size());
        // The vote is cast again for p1, so p1 leads when the week closes.
        call("/best-of-week/vote", StubServer.obj("post", p1.getInt("id")));
        signIn(a1);
        // p1's own author is refused a vote for p1.
        assertTrue(call("/best-of-week/vote", StubServer.obj("post", p1.getInt("id"))).has("error"));
        at(22, 0);
        // The standing is fetched twice after the week turns; the second fetch must not pay the
        // winner again.
        call("/best-of-week", null);
        call("/best-of-week", null);
        // p1 won and its author gets 100 once; p2's author gets nothing.
        assertEquals(100, a1.getInt("points"));
        assertEquals(0, a2.getInt("points"));
        // A vote for p1 is still refused after the week has turned.
        assertTrue(call("/best-of-week/vote", StubServer.obj("post", p1.getInt("id"))).has("error"));
    }
}
