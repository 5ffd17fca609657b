/*
 * Shows a reading-buddy screen: load fetches the current state from "/reading-buddy", and
 * renderBuddy draws it into the shared body container. The screen has two branches. If a buddy is
 * matched, it shows that buddy and the books you both read. Otherwise it shows incoming requests
 * and candidates. Every button, including the open toggle, goes through act, which posts to
 * "/reading-buddy/act", shows a toast and then runs load again. Because body is created by
 * Common.scaffold, onCreate must set it before the first load.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadingBuddyActivity extends Activity {

    /**
     * Container returned by the scaffold; renderBuddy and the act-driven reloads all add their
     * views to it.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "রিডিং বাডি");
        load();
    }

    private void load() {
        // Passes this same load back as the Reload callback, so the fetch helper can run the
        // request again; a successful response goes to renderBuddy.
        Common.fetch(this, body, "/reading-buddy", new Common.Reload() {
            @Override public void load() { ReadingBuddyActivity.this.load(); } },
            new Common.BodyCb() { @Override public void render(JSONObject r) { renderBuddy(r); } });
    }

    /**
     * p always carries an "act" key plus any extra fields; msg is the fallback toast text, and
     * every action ends with a full reload so the screen shows the server's new state.
     */
    private void act(JSONObject p, String msg) {
        Common.post(this, "/reading-buddy/act", p, new Common.BodyCb() {
            @Override public void render(JSONObject m) {
                String s = m.optString("message", "");
                // Prefers the server's "message"; for a response with no "message" or
                // {"message":""}, the caller's msg is shown instead.
                Common.toast(ReadingBuddyActivity.this, s.isEmpty() ? msg : s);
                ReadingBuddyActivity.this.load(); } });
    }

    private void renderBuddy(JSONObject r) {
        // Opt-in summary + toggle
        Common.add(body, Common.infoCard(this, "একসঙ্গে পড়ার সঙ্গী",
            "বাডির সঙ্গে একই বই পড়ুন, কে কতদূর এগোলেন দেখুন, উৎসাহ দিন।"), 6);
        LinearLayout tg = Ui.card(this);
        tg.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        // The switch starts from "open", or false if the key is missing; each flip posts a toggle
        // with the new value and picks one of two toasts.
        tg.addView(Common.switchRow(this, "বাডি খুঁজতে আমি উন্মুক্ত", r.optBoolean("open", false),
            new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(android.widget.CompoundButton b, boolean on) {
                    act(Common.obj("act", "toggle", "open", on),
                        on ? "এখন অন্যরা আপনাকে অনুরোধ পাঠাতে পারবে" : "বাডি খোঁজা বন্ধ করেছেন"); } }),
            Ui.lpMatchWrap());
        Common.add(body, tg, 14);

        // A non-null "buddy" object means a match exists; requests and candidates are drawn only
        // when it is absent.
        JSONObject buddy = r.optJSONObject("buddy");
        if (buddy != null) {
            // ── Matched ──
            body.addView(Ui.sectionHeader(this, "আমার বাডি", R.drawable.ic_groups), Ui.lpMatchWrap());
            // The button is created first so it can sit inside the user row; its listener is
            // attached afterwards, and it is final so the inner class can use it.
            final TextView endBtn = Common.smallBtn(this, "সম্পর্ক শেষ করুন", false);
            Common.add(body, Common.userRow(this, buddy, "আপনার রিডিং বাডি", endBtn), 12);
            endBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Ending the match needs confirmation; only the confirm Runnable sends the
                    // "end" action.
                    Ui.confirm(ReadingBuddyActivity.this, "বাডি সম্পর্ক শেষ করবেন?",
                        "পরে আবার নতুন বাডি খুঁজতে পারবেন।", "শেষ করুন", new Runnable() {
                            @Override public void run() {
                                act(Common.obj("act", "end"), "সম্পর্ক শেষ হয়েছে"); } }); } });

            JSONArray shared = r.optJSONArray("shared_books");
            body.addView(Ui.sectionHeader(this, "একসঙ্গে পড়ছেন", R.drawable.ic_menu_book), Ui.lpMatchWrap());
            // A missing array and an empty array both show the same hint instead of book cards.
            if (shared == null || shared.length() == 0) {
                TextView none = Ui.text(this, "এখনো কোনো বই দুজনেই তাকে রাখেননি। পছন্দের বই তাকে রাখলেই এখানে আসবে।", 13.5f, -10194070, Ui.sans());
                Common.add(body, none, 10);
            } else {
                for (int i = 0; i < shared.length(); i++) {
                    // Entries that are not JSON objects are skipped, so the loop keeps going past
                    // them.
                    final JSONObject b = shared.optJSONObject(i); if (b == null) continue;
                    Common.add(body, sharedCard(b, buddy), 12);
                }
            }
        } else {
            // ── Requests received ──
            JSONArray reqs = r.optJSONArray("requests");
            if (reqs != null && reqs.length() > 0) {
                body.addView(Ui.sectionHeader(this, "আমার কাছে অনুরোধ", R.drawable.ic_mail), Ui.lpMatchWrap());
                for (int i = 0; i < reqs.length(); i++) {
                    final JSONObject u = reqs.optJSONObject(i); if (u == null) continue;
                    LinearLayout row = Ui.col(this);
                    row.addView(Common.userRow(this, u, "আপনার বাডি হতে চান", null), Ui.lpMatchWrap());
                    LinearLayout btns = Ui.row(this);
                    final TextView acc = Common.smallBtn(this, "গ্রহণ করুন", true);
                    final TextView dec = Common.smallBtn(this, "ফিরিয়ে দিন", false);
                    btns.addView(acc);
                    // -2 is wrap-content for both sizes; the decline button sits 8dp to the right
                    // of accept.
                    LinearLayout.LayoutParams blp = Ui.lp(-2, -2); blp.leftMargin = Ui.dp(this, 8);
                    btns.addView(dec, blp);
                    LinearLayout.LayoutParams br = Ui.lpMatchWrap(); br.topMargin = Ui.dp(this, 8);
                    br.leftMargin = Ui.dp(this, 55);
                    row.addView(btns, br);
                    Common.add(body, row, 12);
                    acc.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        // optInt gives 0 when "id" is missing, so such a request is still sent
                        // with user 0.
                        act(Common.obj("act", "accept", "user", u.optInt("id")), "বাডি গ্রহণ করেছেন। শুভ পাঠ!"); } });
                    dec.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        act(Common.obj("act", "decline", "user", u.optInt("id")), "অনুরোধ ফিরিয়ে দিয়েছেন"); } });
                }
            }
            // ── Candidates ──
            JSONArray cands = r.optJSONArray("candidates");
            // Unlike the requests header, which appears only when requests exist, this header is
            // always added, even when the candidate list is empty.
            body.addView(Ui.sectionHeader(this, "বাডি খুঁজছেন যারা", R.drawable.ic_search), Ui.lpMatchWrap());
            if (cands == null || cands.length() == 0) {
                body.addView(Ui.emptyText(this, "এখন কেউ বাডি খুঁজছেন না।\nআপনি উন্মুক্ত থাকলে অন্যরা অনুরোধ পাঠাতে পারবে।"));
            } else {
                for (int i = 0; i < cands.length(); i++) {
                    final JSONObject u = cands.optJSONObject(i); if (u == null) continue;
                    final TextView req = Common.smallBtn(this, "অনুরোধ পাঠান", true);
                    Common.add(body, Common.userRow(this, u, null, req), 12);
                    req.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        act(Common.obj("act", "request", "user", u.optInt("id")), "অনুরোধ পাঠানো হয়েছে"); } });
                }
            }
        }
    }

    /**
     * Builds one tappable row for a shared book: a cover, then the title, your chapter and the
     * buddy's chapter; buddy supplies only the name label.
     */
    private View sharedCard(final JSONObject b, JSONObject buddy) {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.cardBg(this));
        row.setElevation(Ui.dp(this, 2));
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient is the cover's background, so it fills the space when no image is loaded.
        cover.setBackground(Ui.gradient(-16028081, -16232390, Ui.dp(this, 10)));
        row.addView(cover, Ui.lp(Ui.dp(this, 56), Ui.dp(this, 76)));
        String cu = b.optString("cover", "");
        // The image load is skipped when the cover is empty or is the literal text "null".
        if (!cu.isEmpty() && !"null".equals(cu)) Img.load(cu, cover, false);
        LinearLayout meta = Ui.col(this);
        LinearLayout.LayoutParams mlp = Ui.lp(0, -2); mlp.weight = 1; mlp.leftMargin = Ui.dp(this, 12);
        row.addView(meta, mlp);
        meta.addView(Ui.text(this, b.optString("title"), 15.5f, -15261412, Ui.serifBold()), Ui.lpMatchWrap());
        TextView meP = Ui.text(this, "আপনি: অধ্যায় " + Ui.bn(b.optInt("my_chapter")), 13, -16232390, Ui.sansSemi());
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap(); mp.topMargin = Ui.dp(this, 6);
        meta.addView(meP, mp);
        TextView beP = Ui.text(this, buddy.optString("name") + ": অধ্যায় " + Ui.bn(b.optInt("buddy_chapter")), 13, -10194070, Ui.sansSemi());
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 2);
        meta.addView(beP, bp);
        // Tapping anywhere on the row opens the book, using its id and title.
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Cards.openBook(ReadingBuddyActivity.this, b.optInt("id"), b.optString("title")); } });
        return row;
    }
}
