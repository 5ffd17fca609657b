/*
 * Builds a scrolling grid of feature tiles, each opening another screen. The grid is built once in
 * onCreate, and no tile text changes until the activity is recreated. Each tile comes from tile().
 * row() pairs two tiles into equal-width columns, and section() adds a heading. pageTile() and
 * adFreeTile() build a normal tile and then replace its click listener with their own. Some
 * subtitles and the admin block depend on AppData and Ads values at the moment the layout is
 * built.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Unified "সব" hub — every feature reachable from one grid. */
public class HubActivity extends Activity {

    /**
     * All layout work happens here, and the view tree is attached only at the end, so the whole
     * grid is assembled off-screen first.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fonts are set up before any Ui.text call below, because those calls pass Ui.sans() and
        // Ui.serifBold() typefaces.
        Ui.initFonts(this);
        // Session.restore runs before the grid is built. The grid reads AppData.unread,
        // AppData.unreadMessages and AppData.user while choosing subtitles and deciding whether to
        // show the admin section.
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        // Insets are applied to the outer column, so the top bar and the scroll area sit inside
        // them together.
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "সব আয়োজন"), Ui.lpMatchWrap());

        // setFillViewport(true) stretches the inner column to at least the viewport height when
        // the content is shorter than the screen.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout wrap = Ui.col(this);
        // The bottom padding (28) is larger than the top (8), so the last row is not flush against
        // the screen edge when scrolled to the end.
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 28));
        sv.addView(wrap, Ui.lpMatchWrap());
        // A height of 0 with weight 1 makes the scroll view take all height left below the top
        // bar, rather than wrapping its content. Here -1 is MATCH_PARENT for the width.
        LinearLayout.LayoutParams slp = Ui.lp(-1, 0);
        slp.weight = 1;
        root.addView(sv, slp);

        // The tagline has no top margin, but every row added after it gets a 14dp top margin from
        // row().
        wrap.addView(Ui.text(this, "গল্পবাড়ির সব সুবিধা এক জায়গায়", 14,
                0xFF64736A, Ui.sans()), Ui.lpMatchWrap());

        // ----- বই ও পড়া -----
        wrap.addView(row(
                tile(R.drawable.ic_library_books, "বইয়ের লাইব্রেরি", "ধারাবাহিক বই পড়ুন",
                        BooksActivity.class, false),
                tile(R.drawable.ic_bookmark, "আমার বইয়ের তাক", "অনুসরণ করা বই",
                        BooksActivity.class, true)));

        // ----- লেখা ও প্রকাশ -----
        wrap.addView(row(
                tile(R.drawable.ic_edit, "রাইটার স্টুডিও", "বই লিখুন ও পরিচালনা করুন",
                        WriterStudioActivity.class, false),
                tile(R.drawable.ic_article, "নতুন গল্প লিখুন", "গল্প/কবিতা লিখে জমা দিন",
                        PostEditorActivity.class, false)));

        // ----- সামাজিক ও প্রতিযোগিতা -----
        wrap.addView(row(
                tile(R.drawable.ic_leaderboard, "লিডারবোর্ড", "সেরা সদস্যদের তালিকা",
                        LeaderboardActivity.class, false),
                tile(R.drawable.ic_flag, "চ্যালেঞ্জ", "লক্ষ্য পূরণে বোনাস পয়েন্ট",
                        ChallengesActivity.class, false)));

        // The earlier rows under comment headings get no section() header; only the groups further
        // down add a visible heading view.
        wrap.addView(row(
                tile(R.drawable.ic_rss_feed, "ফিড", "সদস্যদের ছোট পোস্ট ও আড্ডা",
                        FeedActivity.class, false),
                tile(R.drawable.ic_trending, "জনপ্রিয় গল্প", "ভিউ ও ভালোবাসায় সেরা লেখা",
                        PopularActivity.class, false)));

        // ----- শব্দবোনাস, পোল, উক্তি -----
        wrap.addView(row(
                tile(R.drawable.ic_text_fields, "শব্দের খেলা", "প্রতিদিনের শব্দ, +৫ পয়েন্ট",
                        WordGameActivity.class, false),
                tile(R.drawable.ic_poll, "পোল", "মতামত দিন ও নিন",
                        PollsActivity.class, false)));

        // The notification subtitle is chosen once, at build time. For example, with
        // AppData.unread = 3, Ui.bn(3) plus the suffix is shown; at 0 or below, the fixed text is
        // used instead. The count only changes when onCreate runs again.
        wrap.addView(row(
                tile(R.drawable.ic_format_quote, "উক্তি", "প্রিয় উক্তি পড়ুন ও পাঠান",
                        QuotesActivity.class, false),
                tile(R.drawable.ic_notifications, "নোটিফিকেশন",
                        AppData.unread > 0
                                ? Ui.bn(AppData.unread) + "টি না-পড়া আছে"
                                : "সব খবর এক নজরে",
                        NotificationsActivity.class, false)));

        // ----- ইনবক্স ও লেখালেখি -----
        wrap.addView(row(
                tile(R.drawable.ic_mail, "ইনবক্স",
                        AppData.unreadMessages > 0
                                ? Ui.bn(AppData.unreadMessages) + "টি না-পড়া মেসেজ"
                                : "সদস্যদের সঙ্গে মেসেজ",
                        InboxActivity.class, false),
                tile(R.drawable.ic_article, "আমার লেখা", "প্রকাশিত ও অপেক্ষমাণ লেখা",
                        MyPostsActivity.class, false)));

        // ----- অর্জন ও কেনাকাটা -----
        wrap.addView(row(
                tile(R.drawable.ic_workspace_premium, "ব্যাজ", "অর্জিত ব্যাজের সংগ্রহ",
                        BadgesActivity.class, false),
                tile(R.drawable.ic_storefront, "পয়েন্ট শপ", "ফ্রেম, রং ও কভার কিনুন",
                        ShopActivity.class, false)));

        // Each row() call takes exactly two tiles, so every group here is laid out in pairs; a
        // lone tile would need its own row handling.
        wrap.addView(row(
                tile(R.drawable.ic_group_add, "রেফার করুন", "বন্ধু আনুন, বোনাস পান",
                        ReferralActivity.class, false),
                tile(R.drawable.ic_emoji_events, "প্রতিযোগিতা", "চলমান প্রতিযোগিতা ও র\u200c্যাঙ্কিং",
                        ContestsActivity.class, false)));

        // ----- ওয়ালেট ও মেম্বারশিপ -----
        wrap.addView(row(
                tile(R.drawable.ic_wallet, "ওয়ালেট ও উইথড্র", "পয়েন্ট থেকে টাকা তুলুন",
                        WalletActivity.class, false),
                tile(R.drawable.ic_card_membership, "মেম্বারশিপ", "সব প্রিমিয়াম পর্ব ফ্রি পড়ুন",
                        MembershipActivity.class, false)));

        // ----- প্রতিযোগিতা ও পুরস্কার -----
        wrap.addView(section("প্রতিযোগিতা ও পুরস্কার"));
        // Rows after a section() call appear under that heading. Order of addView calls is the
        // visual order from top to bottom.
        wrap.addView(row(
                tile(R.drawable.ic_calendar, "সিজন পাস", "মাসের লক্ষ্য পূরণে বোনাস",
                        SeasonPassActivity.class, false),
                tile(R.drawable.ic_star, "সপ্তাহের সেরা", "সেরা লেখায় ভোট দিন",
                        BestWeekActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_article, "থিম প্রতিযোগিতা", "থিমে লেখা জমা ও ভোট",
                        ThemeContestActivity.class, false),
                tile(R.drawable.ic_groups, "টিম চ্যালেঞ্জ", "দল নিয়ে সাপ্তাহিক জয়",
                        TeamsActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_lightbulb, "লেখার প্রম্পট", "গল্প ও বইয়ের প্রম্পট, বোনাসসহ",
                        PromptsActivity.class, false),
                tile(R.drawable.ic_celebration, "বছরের সারসংক্ষেপ", "আপনার বছরটা এক নজরে",
                        WrappedActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_bolt, "কুইজ ব্যাটল", "লাইভ কুইজের লড়াই",
                        BattleActivity.class, false),
                tile(R.drawable.ic_workspace_premium, "স্পটলাইট", "সপ্তাহের সেরা সদস্য",
                        SpotlightActivity.class, false)));

        // ----- সম্প্রদায় -----
        wrap.addView(section("সম্প্রদায়"));
        wrap.addView(row(
                tile(R.drawable.ic_groups, "ধারার ক্লাব", "পছন্দের ধারার পাঠকদল",
                        ClubsActivity.class, false),
                tile(R.drawable.ic_school, "মেন্টর", "অভিজ্ঞ লেখকের গাইড",
                        MentorsActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_forum, "লাইভ আড্ডা", "সবার সঙ্গে লাইভ কথা",
                        AddaActivity.class, false),
                tile(R.drawable.ic_groups, "রিডিং বাডি", "একসঙ্গে পড়ার সঙ্গী",
                        ReadingBuddyActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_gift, "পয়েন্ট গিফট", "প্রিয়জনকে পয়েন্ট উপহার",
                        GiftActivity.class, false),
                tile(R.drawable.ic_card_membership, "সাবস্ক্রিপশন", "প্রিয় লেখককে সাপোর্ট",
                        SubscriptionsActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_work, "কমিশন", "লেখককে দিয়ে গল্প লেখান",
                        CommissionsActivity.class, false),
                tile(R.drawable.ic_headset, "অডিও গল্প", "গল্প শুনুন অডিওতে",
                        AudioActivity.class, false)));

        // ----- আবিষ্কার -----
        wrap.addView(row(
                tile(R.drawable.ic_stories, "ওয়েব স্টোরিজ", "ঝটপট গল্পের ঝলক",
                        WebStoriesActivity.class, false),
                tile(R.drawable.ic_bookmark, "বুকমার্ক", "সংরক্ষিত গল্প",
                        BookmarksActivity.class, false)));
        // adFreeTile() is placed like any other tile. Its subtitle depends on the member and
        // ad-free state at build time.
        wrap.addView(row(
                adFreeTile(),
                tile(R.drawable.ic_card_membership, "মেম্বারশিপ নিন", "প্রিমিয়াম পর্ব ফ্রি + বিজ্ঞাপনমুক্ত",
                        MembershipActivity.class, false)));

        // ----- আমার অ্যাকাউন্ট -----
        wrap.addView(section("আমার অ্যাকাউন্ট"));
        wrap.addView(row(
                tile(R.drawable.ic_local_fire_department, "লগইন স্ট্রিক", "টানা হাজিরার হিসাব",
                        StreakActivity.class, false),
                tile(R.drawable.ic_history, "আমার অ্যাক্টিভিটি", "আপনার সব কাজের টাইমলাইন",
                        ActivityFeedActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_download, "ডাউনলোড করা গল্প", "ইন্টারনেট ছাড়াই পড়ুন",
                        OfflineActivity.class, false),
                tile(R.drawable.ic_target, "মাসিক লক্ষ্য", "লেখার লক্ষ্য ও অগ্রগতি",
                        MonthlyGoalActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_highlight, "আমার হাইলাইট", "পছন্দের লাইনের সংগ্রহ",
                        HighlightsActivity.class, false),
                tile(R.drawable.ic_target, "পড়ার লক্ষ্য", "প্রতিদিনের পড়া ও রিমাইন্ডার",
                        ReadingGoalActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_bar_chart, "লেখক অ্যানালিটিক্স", "ভিউ, আয় ও সেরা লেখা",
                        WriterAnalyticsActivity.class, false),
                tile(R.drawable.ic_chat_bubble_outline, "মন্তব্যের ইনবক্স", "আপনার লেখায় আসা মন্তব্য",
                        CommentsInboxActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_gavel, "আপিল", "আটকে যাওয়া লেখার আপিল",
                        AppealsActivity.class, false),
                tile(R.drawable.ic_settings, "প্রোফাইল সেটিংস", "তথ্য ও পাসওয়ার্ড বদলান",
                        SettingsActivity.class, false)));
        // pageTile() opens PageActivity with a slug extra ("faq" here) and a separate title extra,
        // rather than a dedicated activity class.
        wrap.addView(row(
                tile(R.drawable.ic_mail, "নিউজলেটার", "সাপ্তাহিক সেরা লেখা ইমেইলে",
                        NewsletterActivity.class, false),
                pageTile(R.drawable.ic_help, "সাধারণ প্রশ্ন (FAQ)",
                        "প্রশ্নের উত্তর এক জায়গায়", "faq",
                        "সাধারণ প্রশ্ন (FAQ)")));
        wrap.addView(row(
                pageTile(R.drawable.ic_apps, "সব ফিচার গাইড",
                        "প্রতিটি সুবিধা কীভাবে কাজ করে", "features",
                        "সব ফিচার গাইড"),
                tile(R.drawable.ic_person_add, "বন্ধুকে আমন্ত্রণ", "রেফার করে বোনাস পান",
                        ReferralActivity.class, false)));

        // ----- বন্ধু ও আড্ডা -----
        wrap.addView(section("বন্ধু ও আড্ডা"));
        wrap.addView(row(
                tile(R.drawable.ic_people, "বন্ধুরা", "অনলাইন বন্ধুদের দেখুন",
                        FriendsActivity.class, false),
                tile(R.drawable.ic_forum, "গ্রুপ চ্যাট", "ক্লাব ও টিমের আড্ডা",
                        GroupRoomsActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_groups, "আমার গ্রুপ", "নিজের গ্রুপ বানান, প্রাইভেটও",
                        GroupsActivity.class, false),
                tile(R.drawable.ic_workspace_premium, "প্রিমিয়াম কার্ড",
                        "পরিসংখ্যান কার্ড ডাউনলোড করুন", StatsCardActivity.class, false)));

        // ----- ইভেন্ট ও সহায়তা -----
        wrap.addView(row(
                tile(R.drawable.ic_calendar, "আড্ডা ও ইভেন্ট", "লাইভ আড্ডা ও বুক-ক্লাব ইভেন্ট",
                        EventsActivity.class, false),
                tile(R.drawable.ic_support, "সাপোর্ট", "টিকিট খুলুন, উত্তর পান",
                        SupportActivity.class, false)));

        // ----- পুরস্কার ও মজা -----
        wrap.addView(section("পুরস্কার ও মজা"));
        wrap.addView(row(
                tile(R.drawable.ic_casino, "স্পিন হুইল", "প্রতিদিন ঘুরিয়ে পুরস্কার",
                        SpinActivity.class, false),
                tile(R.drawable.ic_target, "দৈনিক মিশন", "মিশন শেষে বোনাস পয়েন্ট",
                        MissionsActivity.class, false)));
        wrap.addView(row(
                tile(R.drawable.ic_ticket, "লাকি ড্র", "সাপ্তাহিক পুরস্কারের টিকিট",
                        LuckyDrawActivity.class, false),
                tile(R.drawable.ic_gift, "গিফট কার্ড", "কুপন কোডে পয়েন্ট নিন",
                        GiftCardsActivity.class, false)));

        // ----- অ্যাডমিন (শুধু is_admin সদস্যের জন্য) -----
        if (AppData.user != null && AppData.user.optBoolean("is_admin", false)) {
            // This block is reached only when AppData.user is non-null and its is_admin flag is
            // true. A missing flag counts as false through the default passed to optBoolean, so
            // ordinary users never get these two tiles.
            wrap.addView(section("অ্যাডমিন"));
            wrap.addView(row(
                    tile(R.drawable.ic_shield, "অ্যাডমিন প্যানেল",
                            "রিভিউ, উইথড্র, রিপোর্ট ও আরও",
                            AdminActivity.class, false),
                    tile(R.drawable.ic_campaign, "ব্রডকাস্ট মেসেজ",
                            "সবাইকে বা নির্দিষ্ট সদস্যকে",
                            AdminBroadcastActivity.class, false)));
        }

        // The finished tree is attached once. Nothing in this class rebuilds it, except
        // adFreeTile's recreate() call.
        setContentView(root);
    }

    /**
     * Builds a green serif heading. The 26dp top margin is larger than the 14dp row gap, which
     * separates groups visually.
     */
    private View section(String t) {
        TextView v = Ui.text(this, t, 17, 0xFF08503A, Ui.serifBold());
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 26);
        v.setLayoutParams(lp);
        return v;
    }

    /** A grid tile that opens a content page (PageActivity) by slug. */
    private View pageTile(int icon, String title, String sub,
                          final String slug, final String pageTitle) {
        // tile() supplies the card's look and a listener that would start PageActivity with no
        // extras. The setOnClickListener call below replaces that listener, because a view keeps
        // only one.
        View tile = tile(icon, title, sub, PageActivity.class, false);
        tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent in = new Intent(HubActivity.this, PageActivity.class);
            // PageActivity receives both extras on every tap. The slug picks the content, and
            // pageTitle is passed separately so the title need not match the tile's own title
            // text.
            in.putExtra("slug", slug);
            in.putExtra("title", pageTitle);
            startActivity(in);
        }});
        return tile;
    }

    /**
     * Places two views side by side with equal width. Each gets width 0 and weight 1, so the row's
     * width minus the 14dp gap on b is split evenly. For example, a 328dp-wide row gives each tile
     * 157dp.
     */
    private View row(View a, View b) {
        LinearLayout r = Ui.row(this);
        // Gravity.TOP keeps tiles of different heights (for example a longer subtitle that wraps)
        // aligned at their top edges.
        r.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 14);
        r.setLayoutParams(lp);
        // Ui.lp(0, -2) means zero width and WRAP_CONTENT height, so weight alone decides the
        // width.
        LinearLayout.LayoutParams p1 = Ui.lp(0, -2);
        p1.weight = 1;
        r.addView(a, p1);
        LinearLayout.LayoutParams p2 = Ui.lp(0, -2);
        p2.weight = 1;
        // Only the second view gets a left margin, so the outer edges line up with the padding of
        // the column holding the row.
        p2.leftMargin = Ui.dp(this, 14);
        r.addView(b, p2);
        return r;
    }

    /** A card tile with an icon, title and subtitle that opens {@code target}. */
    private View tile(int icon, String title, String sub, final Class<?> target,
                      final boolean shelf) {
        // Builds a vertical card: a 50dp icon square, a title with a 12dp gap above it, and a
        // subtitle with a 3dp gap above it.
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 18),
                Ui.dp(this, 16), Ui.dp(this, 16));

        LinearLayout iconBox = Ui.col(this);
        iconBox.setGravity(Gravity.CENTER);
        // The icon sits centered in a rounded tinted box, and the box is fixed at 50x50 dp,
        // whatever size the icon itself is drawn at.
        iconBox.setBackground(Ui.round(this, 0xFFDFEEE5, 14));
        iconBox.addView(Ui.icon(this, icon, 26, 0xFF0B6E4F));
        c.addView(iconBox, Ui.lp(Ui.dp(this, 50), Ui.dp(this, 50)));

        TextView t = Ui.text(this, title, 16.5f, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(this, 12);
        c.addView(t, tp);

        TextView s = Ui.text(this, sub, 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(this, 3);
        c.addView(s, sp);

        // Tapping starts target directly. The "shelf" extra is added only when shelf is true. In
        // this class, only the "আমার বইয়ের তাক" tile passes true, so it and the library tile both
        // open BooksActivity, but only it sends shelf=true.
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent in = new Intent(HubActivity.this, target);
            if (shelf) in.putExtra("shelf", true);
            startActivity(in);
        }});
        return c;
    }

    // Reward-driven "বিজ্ঞাপনমুক্ত" tile — members are always ad-free.
    private View adFreeTile() {
        // The subtitle has three states. A member sees the membership message and nothing else is
        // checked. A non-member with an active ad-free period sees Ads.adFreeRemainingText plus a
        // suffix. Everyone else sees the offer to watch a video.
        View tile = tile(R.drawable.ic_block, "বিজ্ঞাপনমুক্ত থাকুন",
                Ads.isMember() ? "মেম্বারশিপে বিজ্ঞাপন বন্ধ আছে"
                        : (Ads.isAdFree(this) ? Ads.adFreeRemainingText(this) + " বিজ্ঞাপনমুক্ত"
                        : "ভিডিও দেখুন, ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত"),
                HubActivity.class, false);
        // This listener replaces the one from tile(), so HubActivity.class passed above is never
        // started by a tap. Every tap, even for members, goes to Ads.showRewarded.
        tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ads.showRewarded(HubActivity.this, new Ads.RewardCb() {
                // After a reward, recreate() rebuilds the activity so onCreate runs again and the
                // subtitle reflects the new ad-free state. onClosed leaves the screen as it is.
                public void onRewarded() { recreate(); }
                public void onClosed() { }
            });
        }});
        return tile;
    }
}
