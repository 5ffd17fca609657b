/*
 * Shows one pending submission in full for an admin to check, then approve or reject it. The item
 * is read from the shared static AppData.adminItem, so the caller must set it before starting this
 * screen; if it is null, only an empty view is shown. render lays out chips, the title, the author
 * line, an optional image and the content, then adds approve and reject buttons. Each action posts
 * to its admin endpoint through Admin.act and closes the screen in the success callback.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Read-only verification of ONE pending piece: full text, image, type, author. Approve/Reject from here
 *  too so the admin can act right after reading. */
public class AdminPostViewActivity extends Activity {
    private LinearLayout body;
    private JSONObject item;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Taken once here, so later changes to AppData.adminItem do not affect this screen.
        item = AppData.adminItem;
        body = Common.scaffold(this, "লেখা রিভিউ");
        if (item == null) { body.addView(Admin.emptyView(this, "লেখাটি পাওয়া যাচ্ছে না।")); return; }
        render();
    }

    private void render() {
        boolean isQuotes = "quotes".equals(item.optString("type"));
        String book = item.optString("book_title", "");
        boolean premium = item.optBoolean("is_premium", false);
        long ts = item.optLong("scheduled_ts");

        // A fact that does not apply gets an empty label, for example no word chip when "words" is
        // 0, and no chapter suffix on the book chip when "chapter_no" is 0.
        LinearLayout chips = Admin.chipRow(this, new String[][]{
            {isQuotes ? "উক্তি" : "গল্প", isQuotes ? "gold" : "green", "x"},
            {item.optInt("words") > 0 ? Ui.bn(Integer.valueOf(item.optInt("words"))) + " শব্দ" : "", "green", "x"},
            {book.isEmpty() ? "" : "বই: " + book + (item.optInt("chapter_no") > 0 ? " · পর্ব " + Ui.bn(Integer.valueOf(item.optInt("chapter_no"))) : ""), "gold", "x"},
            {premium ? "প্রিমিয়াম · " + Ui.bn(Integer.valueOf(item.optInt("premium_price"))) + " পয়েন্ট" : "", "gold", "x"},
            {ts > 0 ? "শিডিউল: " + Common.dateTs(ts) : "", "green", "x"}});
        // The chip row is added only if it ended up with at least one child.
        if (chips.getChildCount() > 0) Common.add(body, chips, 6);

        String title = Ui.stripHtml(item.optString("title", ""));
        if (!title.isEmpty()) {
            TextView th = Ui.text(this, title, 24, 0xFF08503A, Ui.serifBold());
            th.setLineSpacing(0, 1.3f); Common.add(body, th, 12);
        }
        Common.add(body, Admin.authorLine(this, item.optJSONObject("author"), item.optLong("time")), 14);

        String img = item.optString("image", "");
        // The literal text "null" is treated like no image, the same as an empty string.
        if (!img.isEmpty() && !"null".equals(img)) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this, 16)));
            LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 200));
            lp.topMargin = Ui.dp(this, 16); body.addView(iv, lp);
            Img.load(img, iv, false);
        }

        String content = item.optString("content", "");
        // Falls back to the excerpt when the full content is empty.
        if (content.isEmpty()) content = item.optString("excerpt", "");
        TextView c = Ui.text(this, "", isQuotes ? 19 : 17.5f, 0xFF17211C, isQuotes ? Ui.serifSemi() : Ui.serif());
        c.setLineSpacing(0, 1.55f); c.setTextIsSelectable(true);
        // Any "<" counts as HTML and is parsed with legacy mode; other text is shown as it is. The
        // text is selectable so the admin can copy parts of it.
        if (content.contains("<")) c.setText(android.text.Html.fromHtml(content, android.text.Html.FROM_HTML_MODE_LEGACY));
        else c.setText(content);
        LinearLayout cc = Admin.card(this);
        cc.addView(c, Ui.lpMatchWrap());
        Common.add(body, cc, 18);

        Common.add(body, Admin.actionPair(this, "অনুমোদন করুন", "রিজেক্ট করুন",
                new View.OnClickListener() { public void onClick(View v) { approve(); } },
                new View.OnClickListener() { public void onClick(View v) { reject(); } }), 20);
    }

    private void approve() {
        String t = Ui.stripHtml(item.optString("title", ""));
        Ui.confirm(this, "অনুমোদন করবেন?",
            (t.isEmpty() ? "এই লেখাটি" : "“" + t + "”") + " প্রকাশিত হয়ে যাবে এবং লেখক পয়েন্ট পাবেন।",
            "অনুমোদন করুন", new Runnable() { public void run() {
                // finish runs only in the success callback, so the screen stays open if the call
                // does not succeed.
                Admin.act(AdminPostViewActivity.this, "/admin/post/approve", Common.obj("id", item.optInt("id")),
                    new Common.BodyCb() { public void render(JSONObject b) { finish(); } });
            }});
    }

    private void reject() {
        // The text from the reason dialog is sent as "reason" with the item id, and the screen
        // closes only after the post succeeds.
        Admin.reasonDialog(this, "রিজেক্টের কারণ", "লেখককে জানানো হবে — কারণটি লিখুন…", "রিজেক্ট করুন", true,
            new Admin.TextCb() { public void onText(String text) {
                Admin.act(AdminPostViewActivity.this, "/admin/post/reject",
                    Common.obj("id", item.optInt("id"), "reason", text), new Common.BodyCb() {
                        public void render(JSONObject b) { finish(); }});
            }});
    }
}
