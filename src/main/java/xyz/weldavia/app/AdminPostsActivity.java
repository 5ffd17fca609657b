/*
 * Loads pending community posts from "/admin/pending-posts" and shows one moderation card per
 * item, each with type chips, an optional image, title, preview, author line and approve/reject
 * buttons. Tapping a card hands the item to AdminPostViewActivity through the shared static
 * AppData.adminItem. Approve asks for confirmation and reject asks for a reason. Each then posts
 * the item's id, and on success the card is removed from the shared list container. The list is
 * fetched again whenever the activity resumes after its first showing.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Admin moderation for community posts. */
public class AdminPostsActivity extends Activity {

    private LinearLayout body;
    private LinearLayout list;
    /**
     * Marks that the first onResume has passed, so it does not trigger a second fetch right after
     * the one onCreate already started.
     */
    private boolean resumedOnce = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "লেখা রিভিউ");
        load();
    }
    @Override protected void onResume() { super.onResume(); if (resumedOnce) load(); resumedOnce = true; }

    /**
     * Passes itself as the Reload callback so Common.fetch can run the same request again, and
     * hands the response body to renderList.
     */
    private void load() {
        Common.fetch(this, body, "/admin/pending-posts", new Common.Reload() { public void load() { AdminPostsActivity.this.load(); } },
            new Common.BodyCb() { public void render(JSONObject d) { renderList(d); } });
    }

    private void renderList(JSONObject data) {
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() { public void onClick(View v) { load(); } }), 6);
        // Kept in a field because the approve and reject callbacks remove cards from it; it is
        // replaced on every render.
        list = Ui.col(this); body.addView(list, Ui.lpMatchWrap());
        JSONArray items = data.optJSONArray("items");
        // A missing or empty "items" array shows only the empty-state view, with no count line.
        if (items == null || items.length() == 0) {
            list.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ লেখা নেই 🎉\nনতুন লেখা এলে এখানে দেখা যাবে।"));
            return;
        }
        // The count uses items.length(), so entries that are not objects (skipped below) are still
        // counted.
        TextView cnt = Ui.text(this, Ui.bn(items.length()) + "টি লেখা অনুমোদনের অপেক্ষায়", 14, 0xFF64736A, Ui.sansSemi());
        Common.add(list, cnt, 12);
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item != null) Common.add(list, postCard(item), 14);
        }
    }

    private View postCard(final JSONObject it) {
        final LinearLayout card = Admin.card(this);
        String type = it.optString("type");
        boolean isQuote = "quotes".equals(type);
        String bookTitle = it.optString("book_title", "");
        boolean isPremium = it.optBoolean("is_premium", false);
        long scheduled = it.optLong("scheduled_ts");
        // Left as an empty string when "words" is zero or absent.
        String words = it.optInt("words") > 0 ? Ui.bn(Integer.valueOf(it.optInt("words"))) + " শব্দ" : "";

        // Each row is {label, color, "x"}; optional chips pass an empty label rather than being
        // left out of the array.
        LinearLayout chipRow = Admin.chipRow(this, new String[][]{
            {isQuote ? "উক্তি" : "গল্প", isQuote ? "gold" : "green", "x"},
            {words, "green", "x"},
            {bookTitle.isEmpty() ? "" : ("বই: " + bookTitle + (it.optInt("chapter_no") > 0 ? " · পর্ব " + Ui.bn(Integer.valueOf(it.optInt("chapter_no"))) : "")), "gold", "x"},
            {isPremium ? ("প্রিমিয়াম · " + Ui.bn(Integer.valueOf(it.optInt("premium_price"))) + " পয়েন্ট") : "", "gold", "x"},
            {scheduled > 0 ? ("শিডিউল: " + Common.dateTs(scheduled)) : "", "green", "x"},
        });
        // The row is attached only if chipRow produced at least one child view.
        if (chipRow.getChildCount() > 0) card.addView(chipRow, Ui.lpMatchWrap());

        String img = it.optString("image", "");
        // Android's org.json optString returns the text "null" for a JSON null, so that literal is
        // rejected along with an empty value.
        if (!img.isEmpty() && !"null".equals(img)) {
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this, 12)));
            LinearLayout.LayoutParams ilp = Ui.lp(-1, Ui.dp(this, 150)); ilp.topMargin = Ui.dp(this, 12);
            card.addView(image, ilp); Img.load(img, image, false);
        }
        String title = it.optString("title", "");
        if (!title.isEmpty()) {
            TextView t = Ui.text(this, Ui.stripHtml(title), 18, 0xFF17211C, Ui.serifBold());
            t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
            Admin.addTop(card, t, 10);
        }
        String preview = Ui.stripHtml(it.optString("excerpt", ""));
        // Falls back to the HTML-stripped body when the excerpt is empty; if both are empty, no
        // preview line is added.
        if (preview.isEmpty()) preview = Ui.stripHtml(it.optString("content", ""));
        if (!preview.isEmpty()) { TextView p = Ui.text(this, preview, 14, 0xFF64736A, Ui.sans()); p.setMaxLines(3); p.setEllipsize(TextUtils.TruncateAt.END); Admin.addTop(card, p, 6); }
        Admin.addTop(card, Admin.authorLine(this, it.optJSONObject("author"), it.optLong("time")), 12);

        TextView open = Ui.text(this, "পুরো লেখা পড়ুন ›", 13.5f, 0xFF08503A, Ui.sansBold());
        Admin.addTop(card, open, 10);
        // The card and the "read full" link share this listener, which stores the item in
        // AppData.adminItem before starting the viewer, so the viewer reads the item from there
        // rather than from intent extras.
        View.OnClickListener openIt = new View.OnClickListener() { public void onClick(View v) {
            AppData.adminItem = it;
            startActivity(new Intent(AdminPostsActivity.this, AdminPostViewActivity.class)); } };
        card.setOnClickListener(openIt); open.setOnClickListener(openIt);

        Admin.addTop(card, Admin.actionPair(this, "অনুমোদন করুন", "রিজেক্ট করুন",
            new View.OnClickListener() { public void onClick(View v) { approve(it, card); } },
            new View.OnClickListener() { public void onClick(View v) { reject(it, card); } }), 14);
        return card;
    }

    private void approve(final JSONObject it, final View card) {
        String title = Ui.stripHtml(it.optString("title", ""));
        Ui.confirm(this, "অনুমোদন করবেন?",
            (title.isEmpty() ? "এই লেখাটি" : ("“" + title + "”")) + " প্রকাশিত হয়ে যাবে এবং লেখক পয়েন্ট পাবেন।",
            "অনুমোদন করুন", new Runnable() { public void run() {
                // optInt gives 0 if the item has no "id".
                Admin.act(AdminPostsActivity.this, "/admin/post/approve", Common.obj("id", it.optInt("id")),
                    new Common.BodyCb() { public void render(JSONObject d) {
                        // Runs only in the success callback, so a failed request leaves the card
                        // in place.
                        Admin.removeCard(list, card, "কোনো অপেক্ষমাণ লেখা নেই 🎉"); } });
            } });
    }

    private void reject(final JSONObject it, final View card) {
        Admin.reasonDialog(this, "রিজেক্টের কারণ", "লেখককে জানানো হবে — কারণটি লিখুন…", "রিজেক্ট করুন", true, new Admin.TextCb() {
            public void onText(String reason) {
                Admin.act(AdminPostsActivity.this, "/admin/post/reject",
                    Common.obj("id", it.optInt("id"), "reason", reason), new Common.BodyCb() { public void render(JSONObject d) {
                        Admin.removeCard(list, card, "কোনো অপেক্ষমাণ লেখা নেই 🎉"); } });
            } });
    }
}
