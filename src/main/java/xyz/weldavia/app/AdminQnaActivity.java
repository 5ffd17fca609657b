/*
 * Builds an admin screen that fetches "/admin/qna" on create and on every refresh, then renders
 * two queues from the response: "pending" items with approve/reject buttons and "reported" items
 * with dismiss/delete buttons. Both card builders share fillHead for the type chip, title, body
 * excerpt and author line. Every button goes through act, which posts the item's id and an action
 * word to "/admin/qna/act". Only a successful response removes the card from its list. Reject and
 * delete first need a confirmation dialog; approve and dismiss do not.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin review of pending questions (approve/reject) and of reported
 * questions and answers (dismiss/delete).
 */
public class AdminQnaActivity extends Activity {
    /**
     * Root container returned by Common.scaffold; every section and card is added to it, so it
     * must be set in onCreate before load runs.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "প্রশ্ন অনুমোদন");
        load();
    }

    private void load() {
        // Passes load itself as the reload callback so the fetch helper can repeat this same
        // request; the render callback hands the parsed response to renderAll.
        Common.fetch(this, body, "/admin/qna", new Common.Reload() { @Override public void load() { AdminQnaActivity.this.load(); } }, new Common.BodyCb() { @Override public void render(JSONObject d) { renderAll(d); } });
    }

    private void renderAll(JSONObject d) {
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() { @Override public void onClick(View v) { load(); } }), 6);

        // Pending queue
        body.addView(Ui.sectionHeader(this, "অপেক্ষমাণ প্রশ্ন", R.drawable.ic_question_answer), Ui.lpMatchWrap());
        final LinearLayout pList = Ui.col(this); body.addView(pList, Ui.lpMatchWrap());
        // optJSONArray yields null when the key is absent or not an array, so a missing "pending"
        // field shows the same empty view as an empty list.
        JSONArray pending = d.optJSONArray("pending");
        if (pending == null || pending.length() == 0) pList.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ প্রশ্ন নেই 🎉"));
        else for (int i = 0; i < pending.length(); i++) {
            final JSONObject it = pending.optJSONObject(i);
            // optJSONObject returns null for non-object entries, which are skipped instead of
            // failing the whole render; the list is passed along so act can later remove this card
            // from it.
            if (it != null) Common.add(pList, pendingCard(it, pList), 14);
        }

        // Reported queue
        body.addView(Ui.sectionHeader(this, "রিপোর্ট করা প্রশ্ন-উত্তর", R.drawable.ic_flag), Ui.lpMatchWrap());
        final LinearLayout rList = Ui.col(this); body.addView(rList, Ui.lpMatchWrap());
        JSONArray reported = d.optJSONArray("reported");
        if (reported == null || reported.length() == 0) Common.add(rList, Ui.text(this, "রিপোর্ট করা কোনো প্রশ্ন-উত্তর নেই।", 13.5f, -10194070, Ui.sans()), 10);
        else for (int i = 0; i < reported.length(); i++) {
            final JSONObject it = reported.optJSONObject(i);
            if (it != null) Common.add(rList, reportedCard(it, rList), 14);
        }
    }

    private void fillHead(LinearLayout col, JSONObject it, boolean withReports) {
        // Any "type" other than "answer", including a missing one, is treated as a question.
        boolean isAns = "answer".equals(it.optString("type"));
        // The second chip gets an empty label unless withReports is true and "reports" is
        // positive; for example, 3 reports on a reported card gives the count formatted by Ui.bn
        // plus the suffix, while pending cards always pass an empty label.
        col.addView(Admin.chipRow(this, new String[][] {
                { isAns ? "উত্তর" : "প্রশ্ন", isAns ? "gold" : "green", "x" },
                { withReports && it.optInt("reports") > 0 ? Ui.bn(Integer.valueOf(it.optInt("reports"))) + "টি রিপোর্ট" : "", "red", "x" }
        }), Ui.lpMatchWrap());
        // Title is capped at three lines and body at five, both ellipsized at the end; a string
        // that is empty after stripping adds no view.
        String title = Ui.stripHtml(it.optString("title", ""));
        if (!title.isEmpty()) { TextView tv = Ui.text(this, title, 16.5f, -15261412, Ui.sansBold()); tv.setMaxLines(3); tv.setEllipsize(TextUtils.TruncateAt.END); Admin.addTop(col, tv, 10); }
        // This local body shadows the container field, so inside this method body means the text,
        // not the layout.
        String body = Ui.stripHtml(it.optString("body", ""));
        if (!body.isEmpty()) { TextView tv = Ui.text(this, body, 14f, -10194070, Ui.sans()); tv.setMaxLines(5); tv.setEllipsize(TextUtils.TruncateAt.END); tv.setLineSpacing(0, 1.4f); Admin.addTop(col, tv, 6); }
        // optLong gives 0 when "time" is missing.
        Admin.addTop(col, Admin.authorLine(this, it.optJSONObject("author"), it.optLong("time")), 12);
    }

    private View pendingCard(final JSONObject it, final LinearLayout list) {
        final LinearLayout c = Admin.card(this);
        fillHead(c, it, false);
        // Approve calls act at once, while reject waits for the confirm Runnable; both pass the
        // pending-queue empty message so removing the last card can leave an empty state in that
        // list.
        Admin.addTop(c, Admin.actionPair(this, "অনুমোদন করুন", "বাতিল করুন",
                new View.OnClickListener() { @Override public void onClick(View v) { act(it, c, list, "approve", "কোনো অপেক্ষমাণ প্রশ্ন নেই 🎉"); } },
                new View.OnClickListener() { @Override public void onClick(View v) {
                    final JSONObject item = it; final View cardRef = c; final LinearLayout listRef = list;
                    Ui.confirm(AdminQnaActivity.this, "প্রশ্ন বাতিল করবেন?", "প্রশ্নটি প্রকাশিত হবে না এবং প্রশ্নকর্তাকে জানানো হবে।", "বাতিল করুন", new Runnable() { @Override public void run() { act(item, cardRef, listRef, "reject", "কোনো অপেক্ষমাণ প্রশ্ন নেই 🎉"); } }); } }), 14);
        return c;
    }

    private View reportedCard(final JSONObject it, final LinearLayout list) {
        final LinearLayout c = Admin.card(this);
        fillHead(c, it, true);
        // isAns only picks the confirmation text: deleting a single answer versus a question
        // together with all its answers.
        final boolean isAns = "answer".equals(it.optString("type"));
        // Dismiss and delete pass null as the empty message, unlike the pending queue.
        Admin.addTop(c, Admin.actionPair(this, "খারিজ করুন (ঠিক আছে)", "মুছে ফেলুন",
                new View.OnClickListener() { @Override public void onClick(View v) { act(it, c, list, "dismiss", null); } },
                new View.OnClickListener() { @Override public void onClick(View v) {
                    final JSONObject item = it; final View cardRef = c; final LinearLayout listRef = list;
                    Ui.confirm(AdminQnaActivity.this, "মুছে ফেলবেন?", isAns ? "উত্তরটি স্থায়ীভাবে মুছে যাবে।" : "প্রশ্নটি ও তার সব উত্তর স্থায়ীভাবে মুছে যাবে।", "মুছে ফেলুন", new Runnable() { @Override public void run() { act(item, cardRef, listRef, "delete", null); } }); } }), 14);
        return c;
    }

    /** Approve / reject / dismiss / delete. On success, drop the card (or show an empty state). */
    private void act(final JSONObject it, final View card, final LinearLayout list, String act, final String emptyMsg) {
        // optInt yields 0 when "id" is missing or not numeric, and that 0 is still sent; the card
        // is removed only in the success callback, so on failure it stays on screen.
        Admin.act(this, "/admin/qna/act", Common.obj("id", it.optInt("id"), "act", act), new Common.BodyCb() {
            @Override public void render(JSONObject d) { Admin.removeCard(list, card, emptyMsg); }
        });
    }
}
