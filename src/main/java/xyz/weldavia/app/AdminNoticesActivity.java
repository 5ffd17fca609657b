/*
 * Lists the admin's home-page notice banners and lets the admin add, edit or delete them. onCreate
 * builds the page scaffold and calls load, which fetches "/admin/notices" and hands the response
 * body to renderList; renderList draws one card per notice with noticeCard. Adding and editing
 * both open AdminNoticeEditorActivity, and editing passes the notice as JSON text in the
 * "notice_json" extra. The resumedOnce flag makes a return to this screen fetch the list again,
 * and a successful delete also calls load.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notice board management. */
public class AdminNoticesActivity extends Activity {
    private LinearLayout body;
    /**
     * Set on the first onResume so that the resume right after onCreate does not fetch the list a
     * second time.
     */
    private boolean resumedOnce = false;

    /** Bengali label for a notice audience. */
    static String audienceBn(String a) {
        // Unknown or missing audience keys, including "all", fall through to the everyone label.
        if ("loggedin".equals(a)) return "লগইন করা সদস্য";
        if ("members".equals(a)) return "শুধু মেম্বার";
        if ("guests".equals(a)) return "শুধু অতিথি";
        return "সবাই";
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "নোটিশ বার");
        load();
    }

    /**
     * onCreate already called load, so the first resume only sets the flag; later resumes, such as
     * coming back from the editor, reload the list.
     */
    @Override protected void onResume() { super.onResume(); if (resumedOnce) load(); resumedOnce = true; }

    private void load() {
        // The Reload callback reruns this same load, and the BodyCb callback passes the response
        // body to renderList.
        Common.fetch(this, body, "/admin/notices",
                new Common.Reload() { public void load() { AdminNoticesActivity.this.load(); } },
                new Common.BodyCb() { public void render(JSONObject b) { renderList(b); } });
    }

    private void renderList(final JSONObject b) {
        Common.add(body, Common.infoCard(this, "হোম পেজের নোটিশ বার",
                "এই নোটিশগুলো অ্যাপের হোম পেজের একদম উপরে রঙিন বার আকারে দেখায়। লেখা, রঙ, আইকন, লিংক, কাদের দেখাবে আর কখন দেখাবে — সব এখান থেকে নিয়ন্ত্রণ করুন।"), 6);

        TextView add = Ui.primaryBtn(this, "＋ নতুন নোটিশ যোগ করুন");
        Common.add(body, add, 16);
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(AdminNoticesActivity.this, AdminNoticeEditorActivity.class));
        }});

        // A missing or empty "items" array shows an empty-state message and returns, so no cards
        // are built.
        JSONArray items = b.optJSONArray("items");
        if (items == null || items.length() == 0) {
            Common.add(body, Ui.emptyText(this, "এখনো কোনো নোটিশ নেই।\nপ্রথম নোটিশটি যোগ করুন।"), 10);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject n = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no card.
            if (n == null) continue;
            Common.add(body, noticeCard(n), 14);
        }
    }

    /** Notice card: live banner preview + chips + window + actions. */
    private View noticeCard(final JSONObject n) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));

        // Live preview of the banner.
        card.addView(Notices.previewBar(this, n), Ui.lpMatchWrap());

        LinearLayout meta = Ui.row(this);
        LinearLayout.LayoutParams mlp = Ui.lpMatchWrap();
        mlp.topMargin = Ui.dp(this, 12);
        // A notice with no "active" field counts as active.
        boolean active = n.optBoolean("active", true);
        meta.addView(Cards.chip(this, active ? "চালু আছে" : "বন্ধ আছে",
                active ? 0xFFDFEEE5 : 0xFFF1EDE2, active ? 0xFF08503A : 0xFF64736A));
        TextView ch = Cards.chip(this, audienceBn(n.optString("audience", "all")), 0xFFF6EBCB, 0xFFB07D10);
        LinearLayout.LayoutParams ch1 = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ch1.leftMargin = Ui.dp(this, 6); meta.addView(ch, ch1);
        TextView cs = Cards.chip(this, "ক্রম " + Ui.bn(n.optInt("sort")), 0xFFDFEEE5, 0xFF08503A);
        LinearLayout.LayoutParams cs1 = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cs1.leftMargin = Ui.dp(this, 6); meta.addView(cs, cs1);
        card.addView(meta, mlp);

        // Missing timestamps read as 0, and 0 means that end of the window is unset.
        long s = n.optLong("start_ts"), e = n.optLong("end_ts");
        // With start set and end 0 the line reads "<start> থেকে"; with only end it reads "<end>
        // পর্যন্ত"; with both, the two parts are joined by a dot separator.
        if (s > 0 || e > 0) {
            String win = s > 0 ? Writer.dateTimeText(s) + " থেকে" : "";
            if (e > 0) win += (win.isEmpty() ? "" : "  ·  ") + Writer.dateTimeText(e) + " পর্যন্ত";
            TextView wt = Ui.text(this, win, 12.5f, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams wlp = Ui.lpMatchWrap();
            wlp.topMargin = Ui.dp(this, 8); card.addView(wt, wlp);
        }
        String lnk = n.optString("link", "").trim();
        // Blank links are skipped, and so is the literal text "null" that a JSON null can yield
        // from optString.
        if (!lnk.isEmpty() && !"null".equals(lnk)) {
            TextView lt = Ui.text(this, "লিংক: " + lnk, 12.5f, 0xFF64736A, Ui.sans());
            // A long link is cut to a single line with an ellipsis at the end.
            lt.setMaxLines(1); lt.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams llp = Ui.lpMatchWrap();
            llp.topMargin = Ui.dp(this, 4); card.addView(lt, llp);
        }

        LinearLayout acts = Ui.row(this);
        LinearLayout.LayoutParams alp = Ui.lpMatchWrap();
        alp.topMargin = Ui.dp(this, 12);
        TextView edit = Common.smallBtn(this, "এডিট করুন", true);
        acts.addView(edit);
        edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent it = new Intent(AdminNoticesActivity.this, AdminNoticeEditorActivity.class);
            // The editor gets the whole notice as JSON text, so it opens pre-filled; the add
            // button sends no extra.
            it.putExtra("notice_json", n.toString());
            startActivity(it);
        }});
        View gap = new View(this);
        // A zero-width view with weight 1 takes the free space and pushes the delete button to the
        // right edge.
        LinearLayout.LayoutParams glp = Ui.lp(0, 1); glp.weight = 1; acts.addView(gap, glp);
        TextView del = Ui.text(this, "ডিলিট", 13.5f, 0xFFC93A26, Ui.sansBold());
        del.setGravity(android.view.Gravity.CENTER);
        del.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFF3C6BE, 1));
        del.setPadding(Ui.dp(this, 16), Ui.dp(this, 9), Ui.dp(this, 16), Ui.dp(this, 9));
        acts.addView(del);
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The post runs only after the admin confirms the dialog.
            Ui.confirm(AdminNoticesActivity.this, "নোটিশ ডিলিট করবেন?",
                "নোটিশটি হোম পেজ থেকে সরে যাবে।", "ডিলিট করুন", new Runnable() { public void run() {
                    Common.post(AdminNoticesActivity.this, "/admin/notice/delete", Common.obj("id", n.optInt("id")), new Common.BodyCb() {
                        public void render(JSONObject r) {
                            String msg = r.optString("message", "");
                            // The server's "message" is shown when present; otherwise a fixed
                            // success text appears.
                            Common.toast(AdminNoticesActivity.this, msg.isEmpty() ? "নোটিশ ডিলিট হয়েছে" : msg);
                            // Reloads so the deleted notice's card goes away.
                            load();
                        }});
                }});
        }});
        card.addView(acts, alp);
        return card;
    }
}
