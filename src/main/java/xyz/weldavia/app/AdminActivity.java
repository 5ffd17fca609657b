/*
 * Shows the admin dashboard. It fetches a summary from the server and rebuilds the screen from it.
 * The response's counts go into the shared Admin state, and each tile then reads its queue's
 * pending total back from there. renderDash builds a header, a refresh row and sections of
 * two-tile rows. Each tile either opens another screen or, when it has no target screen, runs an
 * update check or opens the web admin page. The screen loads once when created and again on every
 * later return to the foreground.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Admin dashboard: pending-action tiles with live counts that drill into each review queue. */
public class AdminActivity extends Activity {
    private LinearLayout body;
    /**
     * Marks whether onResume has already run once, so the first resume, which directly follows
     * onCreate, does not start a second fetch.
     */
    private boolean resumedOnce = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "অ্যাডমিন প্যানেল");
        load();
    }

    /**
     * The flag is set after the check, so only the second and later resumes reload the data.
     */
    @Override protected void onResume() { super.onResume(); if (resumedOnce) load(); resumedOnce = true; }

    private void load() {
        // The Reload callback gives Common a way to repeat this same request. The BodyCb hands the
        // parsed JSON to renderDash.
        Common.fetch(this, body, "/admin/summary", new Common.Reload() { public void load() { AdminActivity.this.load(); } },
            new Common.BodyCb() { public void render(JSONObject j) { renderDash(j); } });
    }

    private void renderDash(JSONObject j) {
        // Admin.counts is replaced only when the response has a counts object, so a reply without
        // one keeps the previous values. This must happen before totalPending and the count calls
        // below, which read the shared state.
        JSONObject counts = j.optJSONObject("counts"); if (counts != null) Admin.counts = counts;
        int pending = Admin.totalPending();

        LinearLayout head = Ui.col(this);
        head.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        head.setElevation(Ui.dp(this, 3));
        head.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        LinearLayout hr = Ui.row(this);
        LinearLayout iconBadge = Ui.col(this);
        iconBadge.setGravity(Gravity.CENTER);
        iconBadge.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 45), 14));
        iconBadge.addView(Ui.icon(this, R.drawable.ic_shield, 26, 0xFFFFFFFF));
        hr.addView(iconBadge, Ui.lp(Ui.dp(this, 50), Ui.dp(this, 50)));
        LinearLayout hc = Ui.col(this);
        LinearLayout.LayoutParams hcP = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); hcP.weight = 1; hcP.leftMargin = Ui.dp(this, 14);
        hr.addView(hc, hcP);
        hc.addView(Ui.text(this, "অ্যাডমিন প্যানেল", 21, 0xFFFFFFFF, Ui.serifBold()), Ui.lpMatchWrap());
        // A missing user, or a user with no name, gives an empty string, and the subtitle then
        // drops the name and separator prefix.
        String my = AppData.user != null ? AppData.user.optString("name", "") : "";
        hc.addView(Ui.text(this, (my.isEmpty() ? "সাইট পরিচালনা করুন অ্যাপ থেকেই" : my + " · সাইট পরিচালনা করুন অ্যাপ থেকেই"),
            13, Ui.alpha(0xFFFFFFFF, 205), Ui.sans()), Ui.lpMatchWrap());
        head.addView(hr, Ui.lpMatchWrap());
        // A positive total shows the count message, while zero or less shows the all-done message.
        TextView summary = Ui.text(this, pending > 0 ? "মোট " + Ui.bn(Integer.valueOf(pending)) + "টি কাজ অপেক্ষমাণ" : "সব কাজ শেষ! কোনো অপেক্ষমাণ আইটেম নেই 🎉",
            17, 0xFFF6EBCB, Ui.sansBold());
        LinearLayout.LayoutParams sP = Ui.lpMatchWrap(); sP.topMargin = Ui.dp(this, 16); head.addView(summary, sP);
        Common.add(body, head, 6);

        // The refresh row's click runs the same load as onCreate and onResume, refetching the
        // summary.
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() { public void onClick(View v) { load(); } }), 14);

        body.addView(Ui.sectionHeader(this, "অপেক্ষমাণ কাজ", R.drawable.ic_gavel), Ui.lpMatchWrap());
        // One review tile covers both posts and quotes, so its badge shows their sum. For example,
        // 3 posts and 2 quotes show 5.
        int contentCount = Admin.count("posts") + Admin.count("quotes");
        body.addView(tileRow(
            tile(R.drawable.ic_article, "লেখা রিভিউ", "গল্প ও উক্তি অনুমোদন", contentCount, AdminPostsActivity.class),
            tile(R.drawable.ic_mail, "মেসেজ অনুমোদন", "লিংকযুক্ত মেসেজ", Admin.count("messages"), AdminMessagesActivity.class)));
        body.addView(tileRow(
            tile(R.drawable.ic_wallet, "উইথড্র অনুরোধ", "টাকা তোলার আবেদন", Admin.count("withdraw"), AdminWithdrawActivity.class),
            tile(R.drawable.ic_group_add, "রেফার অডিট", "রেফার বোনাস যাচাই", Admin.count("referrals"), AdminReferralsActivity.class)));
        body.addView(tileRow(
            tile(R.drawable.ic_question_answer, "প্রশ্ন অনুমোদন", "অপেক্ষমাণ ও রিপোর্ট করা", Admin.count("qna"), AdminQnaActivity.class),
            tile(R.drawable.ic_flag, "রিপোর্ট", "সদস্যদের অভিযোগ", Admin.count("reports"), AdminReportsActivity.class)));
        body.addView(tileRow(
            tile(R.drawable.ic_gavel, "আপিল", "লেখা ফেরতের আবেদন", Admin.count("appeals"), AdminAppealsActivity.class),
            tile(R.drawable.ic_people, "ইউজার ম্যানেজমেন্ট", "সদস্য খুঁজুন ও পরিচালনা", -1, AdminUsersActivity.class)));

        body.addView(Ui.sectionHeader(this, "সাপোর্ট", R.drawable.ic_support), Ui.lpMatchWrap());
        body.addView(tileRow(
            tile(R.drawable.ic_support, "সাপোর্ট টিকিট", "সদস্যদের সমস্যার উত্তর দিন", -1, AdminSupportActivity.class),
            tile(R.drawable.ic_help, "সাধারণ প্রশ্ন (FAQ)", "সদস্যরা যেভাবে দেখেন", -1, SupportActivity.class)));

        body.addView(Ui.sectionHeader(this, "মেম্বারশিপ", R.drawable.ic_card_membership), Ui.lpMatchWrap());
        body.addView(tileRow(
            tile(R.drawable.ic_card_membership, "মেম্বারশিপ প্ল্যান", "প্ল্যান যোগ/এডিট/ডিলিট, মেম্বার", -1, AdminMembershipActivity.class),
            tile(R.drawable.ic_workspace_premium, "মেম্বারশিপ স্ক্রিন", "সদস্যরা যেভাবে দেখেন", -1, MembershipActivity.class)));

        body.addView(Ui.sectionHeader(this, "গেম ও পুরস্কার", R.drawable.ic_casino), Ui.lpMatchWrap());
        body.addView(tileRow(
            tile(R.drawable.ic_casino, "গেম সেটিংস", "স্পিন পুরস্কার ও লাকি ড্র নিয়ন্ত্রণ", -1, AdminGameSettingsActivity.class),
            tile(R.drawable.ic_gift, "গিফট কার্ড দেওয়া", "সদস্যকে পয়েন্টের গিফট কার্ড", -1, AdminGiftCardActivity.class)));
        body.addView(tileRow(
            tile(R.drawable.ic_campaign, "প্রমোট সেটিংস", "গল্প ও বই প্রমোটের খরচ ও মেয়াদ", -1, AdminPromoteSettingsActivity.class),
            tile(R.drawable.ic_groups, "গ্রুপসমূহ", "সদস্যদের তৈরি গ্রুপ দেখুন", -1, GroupsActivity.class)));
        body.addView(tileRow(
            tile(R.drawable.ic_workspace_premium, "সার্টিফিকেট দেওয়া", "কাস্টম সার্টিফিকেট পয়েন্টসহ", -1, AdminCertificateActivity.class),
            tile(R.drawable.ic_groups, "ক্লাব ম্যানেজার", "ধারার ক্লাব চালু/বন্ধ ও তৈরি", -1, AdminClubsActivity.class)));
        body.addView(tileRow(
            tile(R.drawable.ic_lightbulb, "প্রম্পট ম্যানেজার", "গল্প ও বইয়ের প্রম্পট, বোনাসসহ", -1, AdminPromptsActivity.class),
            tile(R.drawable.ic_stories, "প্রম্পট স্ক্রিন", "সদস্যরা যেভাবে দেখেন", -1, PromptsActivity.class)));

        body.addView(Ui.sectionHeader(this, "বিজ্ঞাপন", R.drawable.ic_campaign), Ui.lpMatchWrap());
        body.addView(tileRow(
            tile(R.drawable.ic_campaign, "বিজ্ঞাপন সেটিংস", "Start.io App ID, ব্যানার ও ফুল-স্ক্রিন", -1, AdminAdsSettingsActivity.class),
            tile(R.drawable.ic_info, "বিজ্ঞাপনমুক্ত মেয়াদ",
                Ads.isAdFree(this) ? Ads.adFreeRemainingText(this) : "এখন বিজ্ঞাপন দেখা যাচ্ছে", -1, HubActivity.class)));

        body.addView(Ui.sectionHeader(this, "ঘোষণা", R.drawable.ic_campaign), Ui.lpMatchWrap());
        body.addView(tileRow(
            tile(R.drawable.ic_campaign, "ব্রডকাস্ট মেসেজ", "সবাইকে বা নির্দিষ্ট সদস্যকে", -1, AdminBroadcastActivity.class),
            tile(R.drawable.ic_info, "নোটিশ বার", "হোম পেজের হাইলাইট নোটিশ", -1, AdminNoticesActivity.class)));

        // Both tiles here pass a null target, so their clicks depend on the count. With -2 the
        // tile opens the web admin page, and with -1 it runs the update check. Because both values
        // are negative, neither tile shows a badge.
        body.addView(tileRow(
            tile(R.drawable.ic_verified_user, "ওয়েবসাইট অ্যাডমিন", "ব্রাউজারে পুরো প্যানেল", -2, null),
            tile(R.drawable.ic_update, "আপডেট চেক করুন", "সংস্করণ " + Ui.bn(UpdateCheck.versionName(this)), -1, null)));
    }

    /**
     * Lays out two tiles side by side, each with width 0 and equal weight, so they split the row
     * evenly whatever their content. The 14dp left margin on the right tile forms the gap between
     * them.
     */
    private View tileRow(View left, View right) {
        LinearLayout r = Ui.row(this);
        // Top gravity keeps the two cards aligned at their tops when their subtitles wrap to
        // different heights.
        r.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams p = Ui.lpMatchWrap(); p.topMargin = Ui.dp(this, 14); r.setLayoutParams(p);
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); lp.weight = 1; r.addView(left, lp);
        LinearLayout.LayoutParams rp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); rp.weight = 1; rp.leftMargin = Ui.dp(this, 14);
        r.addView(right, rp);
        return r;
    }

    /** A negative count hides the badge; with no target, -1 runs an update check and any other count opens the web admin. */
    private View tile(int iconRes, String title, String sub, int count, final Class<?> target) {
        LinearLayout t = Ui.card(this);
        t.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout top = Ui.row(this);
        LinearLayout iconBox = Ui.col(this);
        iconBox.setGravity(Gravity.CENTER);
        // Only a positive count gets the highlighted icon colours. Zero and negative counts share
        // the muted pair.
        iconBox.setBackground(Ui.round(this, count > 0 ? 0xFFF6EBCB : 0xFFDFEEE5, 14));
        iconBox.addView(Ui.icon(this, iconRes, 26, count > 0 ? 0xFFB07D10 : 0xFF0B6E4F));
        top.addView(iconBox, Ui.lp(Ui.dp(this, 50), Ui.dp(this, 50)));
        // A count of zero still shows a muted pill reading zero, while a negative count skips the
        // spacer and the pill entirely.
        if (count >= 0) {
            View sp = new View(this);
            // The weighted spacer, with width 0 and height 1, fills the free width between icon
            // and pill, pushing the pill to the far end of the row.
            LinearLayout.LayoutParams spP = Ui.lp(0, 1); spP.weight = 1; top.addView(sp, spP);
            TextView pill = Ui.text(this, Ui.bn(count), 15, count > 0 ? 0xFFFFFFFF : 0xFF64736A, Ui.sansBold());
            pill.setGravity(Gravity.CENTER);
            // The corner value of 999 is far larger than the pill's height, which gives the badge
            // fully rounded ends.
            pill.setBackground(Ui.round(this, count > 0 ? 0xFFB07D10 : 0xFFDFEEE5, 999));
            pill.setPadding(Ui.dp(this, 11), Ui.dp(this, 3), Ui.dp(this, 11), Ui.dp(this, 3));
            top.addView(pill);
        }
        t.addView(top, Ui.lpMatchWrap());
        TextView tt = Ui.text(this, title, 16, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams tP = Ui.lpMatchWrap(); tP.topMargin = Ui.dp(this, 12); t.addView(tt, tP);
        TextView s = Ui.text(this, sub, 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams sP = Ui.lpMatchWrap(); sP.topMargin = Ui.dp(this, 3); t.addView(s, sP);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The click reads count and target as captured when the tile was built, so a later
            // change to Admin.counts does not affect it until the next render.
            if (target != null) startActivity(new Intent(AdminActivity.this, target));
            else if (count == -1) UpdateCheck.checkNow(AdminActivity.this);
            else Common.openUrl(AdminActivity.this, "https://storysite.example/admin-review/");
        }});
        return t;
    }
}
