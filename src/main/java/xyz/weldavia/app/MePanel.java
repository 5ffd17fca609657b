/*
 * Builds the profile tab entirely in code: a ScrollView holding one vertical column that
 * renderUser clears and refills from the shared AppData.user JSON each time it runs. The
 * constructor renders once, so the tab shows only a loading line until user data exists, and later
 * calls rebuild every section from scratch. Sections are added in display order through small view
 * factories (statBox, menuRow, menuDivider, adFreeCard), and most taps start another activity
 * through an Intent. The host MainActivity is called back for refreshing, for updating the banner
 * after a rewarded video, and for forcing logout.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** "আমার" tab:
 *  profile hero, stats row, next-level card, points balance, certificates, menu, logout. */
public class MePanel {

    /**
     * Used both to build every view and to start activities from the click listeners, so it must
     * stay a live Activity for as long as the panel is shown.
     */
    private final Activity act;
    /**
     * Host callbacks: refreshMe, refreshBanner and forceLogout are the only calls made on it here.
     */
    private final MainActivity main;
    /**
     * Stable root handed out by root(); it is never replaced, so hosts can keep the reference
     * across re-renders.
     */
    private final ScrollView scroll;
    /**
     * The only child of scroll and the only container cleared on re-render; every section is
     * appended here in visual order.
     */
    private final LinearLayout body;

    public MePanel(Activity act, MainActivity main) {
        this.act = act;
        this.main = main;
        scroll = new ScrollView(act);
        scroll.setBackgroundColor(0xFFF7F3EA);
        // Stretches body to the viewport height, so short content such as the loading state still
        // fills the screen.
        scroll.setFillViewport(true);
        body = Ui.col(act);
        body.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 24));
        // A ScrollView accepts a single direct child, which is why every section goes into body
        // rather than into scroll.
        scroll.addView(body, Ui.lpMatchWrap());
        // AppData.user may still be null at construction time, in which case this first pass shows
        // only the title and the loading text.
        renderUser();
    }

    public View root() { return scroll; }

    /**
     * Delegates entirely to the host; nothing in this method rebuilds the panel's views itself.
     */
    public void refresh() { main.refreshMe(); }

    /**
     * Reads AppData.user at call time and rebuilds the whole column, so it is safe to call
     * repeatedly, for example after a rewarded video closes.
     */
    public void renderUser() {
        JSONObject user = AppData.user;
        // Without this clear, each re-render would append a second copy of every section below the
        // first.
        body.removeAllViews();
        TextView title = Ui.text(act, "আমার প্রোফাইল", 23, 0xFF08503A, Ui.serifBold());
        body.addView(title);
        // With no user yet, only the title and a centered loading line are shown, and the early
        // return means no cards and no listeners are created.
        if (user == null) {
            TextView loading = Ui.text(act, "তথ্য লোড হচ্ছে…", 15, 0xFF64736A, Ui.sans());
            loading.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            lp.topMargin = Ui.dp(act, 50);
            body.addView(loading, lp);
            return;
        }

        // hero card (gradient)
        int emerald = 0xFF0B6E4F, emeraldDark = 0xFF063B2A;
        LinearLayout hero = Ui.col(act);
        hero.setBackground(Ui.gradient(emerald, emeraldDark, Ui.dp(act, 20)));
        hero.setElevation(Ui.dp(act, 3));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dp(act, 20), Ui.dp(act, 26), Ui.dp(act, 20), Ui.dp(act, 24));
        LinearLayout.LayoutParams hlp = Ui.lpMatchWrap();
        hlp.topMargin = Ui.dp(act, 16);
        body.addView(hero, hlp);

        // The 92dp avatar keeps its translucent white circular background as a placeholder
        // whenever no image is loaded.
        final ImageView avatar = new ImageView(act);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(Ui.round(act, Ui.alpha(0xFFFFFFFF, 60), 999));
        hero.addView(avatar, Ui.lp(Ui.dp(act, 92), Ui.dp(act, 92)));
        String avatarUrl = user.optString("avatar", "");
        // org.json's optString returns the text "null" for an explicit JSON null, so both that and
        // a missing key (empty default) skip the image load.
        if (!avatarUrl.isEmpty() && !"null".equals(avatarUrl)) {
            Img.load(avatarUrl, avatar, true);
        }
        TextView name = Ui.text(act, user.optString("name"), 22, 0xFFFFFFFF, Ui.serifBold());
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = Ui.lpMatchWrap();
        nlp.topMargin = Ui.dp(act, 12);
        hero.addView(name, nlp);
        // A missing username still renders, as a bare "@".
        TextView uname = Ui.text(act, "@" + user.optString("username"), 14, Ui.alpha(0xFFFFFFFF, 200), Ui.sans());
        uname.setGravity(Gravity.CENTER);
        hero.addView(uname, Ui.lpMatchWrap());

        String levelName = user.optString("level_name", "");
        int level = user.optInt("level");
        // The " · name" suffix is added only when level_name is non-empty; a missing level key
        // gives 0 through optInt.
        TextView badge = Ui.text(act, "লেভেল " + Ui.bn(Integer.valueOf(level)) + (levelName.isEmpty() ? "" : " · " + levelName),
                13, 0xFF063B2A, Ui.sansBold());
        badge.setBackground(Ui.round(act, 0xFFF6EBCB, 999));
        badge.setPadding(Ui.dp(act, 14), Ui.dp(act, 5), Ui.dp(act, 14), Ui.dp(act, 5));
        LinearLayout.LayoutParams blp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = Ui.dp(act, 12);
        hero.addView(badge, blp);

        // stats row 4 cards
        LinearLayout stats = Ui.row(act);
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap();
        slp.topMargin = Ui.dp(act, 16);
        body.addView(stats, slp);
        // Four equal-width boxes; only the first passes true, so it alone gets no left margin and
        // the row lines up with the body padding. Missing counters show as 0.
        stats.addView(statBox(R.drawable.ic_star, Ui.bn(Integer.valueOf(user.optInt("points"))), "পয়েন্ট", true));
        stats.addView(statBox(R.drawable.ic_bolt, Ui.bn(Integer.valueOf(user.optInt("xp"))), "XP", false));
        stats.addView(statBox(R.drawable.ic_workspace_premium, Ui.bn(Integer.valueOf(user.optInt("badges"))), "ব্যাজ", false));
        stats.addView(statBox(R.drawable.ic_menu_book, Ui.bn(Integer.valueOf(user.optInt("posts"))), "লেখা", false));

        // next-level card
        JSONObject next = user.optJSONObject("next_level");
        LinearLayout nextCard = Ui.card(act);
        nextCard.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 18), Ui.dp(act, 16));
        LinearLayout.LayoutParams ncp = Ui.lpMatchWrap();
        ncp.topMargin = Ui.dp(act, 16);
        body.addView(nextCard, ncp);
        if (next != null) {
            // Only XP drives the progress bar; the points pair appears in the text line alone.
            int xp = user.optInt("xp"), nxp = next.optInt("xp"), pts = user.optInt("points"), np = next.optInt("points");
            nextCard.addView(Ui.text(act, "পরের লেভেল: " + next.optString("name"), 15.5f, 0xFF17211C, Ui.sansBold()));
            TextView prog = Ui.text(act, "XP " + Ui.bn(xp) + " / " + Ui.bn(nxp) + "   ·   পয়েন্ট "
                    + Ui.bn(pts) + " / " + Ui.bn(np), 13, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams plp = Ui.lpMatchWrap();
            plp.topMargin = Ui.dp(act, 4);
            nextCard.addView(prog, plp);
            // Fraction of the way to the next level, capped at 1; a target of 0 or less counts as
            // complete. Example: xp=150, nxp=600 gives f=0.25.
            float f = nxp > 0 ? Math.min(1f, xp / (float) nxp) : 1f;
            // The track is a horizontal row whose two children split its width by weight: fill
            // takes f, rest takes 1-f, so f=0.25 colours a quarter of the bar.
            LinearLayout track = Ui.row(act);
            track.setBackground(Ui.round(act, 0xFFDFEEE5, 999));
            LinearLayout.LayoutParams tlp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 10));
            tlp.topMargin = Ui.dp(act, 12);
            nextCard.addView(track, tlp);
            View fill = new View(act);
            fill.setBackground(Ui.round(act, 0xFF0B6E4F, 999));
            LinearLayout.LayoutParams fl = Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT);
            // The floor of 0.02 keeps a visible sliver at zero XP: with f=0 the weights are 0.02
            // and 1, so about 2% is filled.
            fl.weight = Math.max(0.02f, f);
            track.addView(fill, fl);
            View rest = new View(act);
            LinearLayout.LayoutParams rl = Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT);
            // The 0.001 floor keeps rest from reaching weight 0 when f=1, leaving fill at roughly
            // 99.9% of the track.
            rl.weight = Math.max(0.001f, 1f - f);
            track.addView(rest, rl);
        } else {
            nextCard.addView(Ui.text(act, "আপনি সর্বোচ্চ লেভেলে আছেন। অভিনন্দন!", 15.5f, 0xFF17211C, Ui.sansBold()));
        }

        // wallet balance line
        double balance = user.optDouble("balance", -1);
        TextView balCard = Ui.text(act, balance >= 0
                ? "ওয়ালেট ব্যালান্স: " + Ui.bnMoney(balance) + " টাকা" + (user.optBoolean("is_member", false) ? "  ·  মেম্বারশিপ সক্রিয়" : "")
                : "পয়েন্ট ওয়ালেটে নিয়ে টাকা তুলতে ওয়ালেট দেখুন", 13.5f, 0xFF64736A, Ui.sans());
        balCard.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams balp = Ui.lpMatchWrap();
        balp.topMargin = Ui.dp(act, 16);
        body.addView(balCard, balp);

        // Tapping the points card opens ShopActivity, the same destination as the shop row in the
        // menu below.
        View ptsCard = Premium.pointsCard(act, user.optInt("points"), "আমার পয়েন্ট ব্যালান্স",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        act.startActivity(new android.content.Intent(act, ShopActivity.class));
                    }
                });
        LinearLayout.LayoutParams pclp = Ui.lpMatchWrap();
        pclp.topMargin = Ui.dp(act, 16);
        body.addView(ptsCard, pclp);

        // An empty column handed to Premium.renderCertificates, which fills it; it holds the
        // certificates' place between the points card and the ad-free card.
        LinearLayout certSlot = Ui.col(act);
        body.addView(certSlot, Ui.lpMatchWrap());
        Premium.renderCertificates(act, certSlot, user.optInt("id"), user.optString("name", ""));

        // ad-free reward card
        body.addView(adFreeCard(user));

        // navigation menu
        LinearLayout menu = Ui.card(act);
        menu.setPadding(Ui.dp(act, 6), Ui.dp(act, 6), Ui.dp(act, 6), Ui.dp(act, 6));
        LinearLayout.LayoutParams mlp = Ui.lpMatchWrap();
        mlp.topMargin = Ui.dp(act, 20);
        body.addView(menu, mlp);

        // Rows are separated by a divider added before every row except this first one; new rows
        // need the same divider to keep that pattern.
        menu.addView(menuRow(R.drawable.ic_apps, "সব আয়োজন", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, HubActivity.class));
            }
        }));
        menu.addView(menuDivider());
        // The unread count is taken at render time; a count of 0 gives an empty badge, and menuRow
        // then adds no chip.
        menu.addView(menuRow(R.drawable.ic_notifications, "নোটিফিকেশন",
                AppData.unread > 0 ? Ui.bn(Integer.valueOf(AppData.unread)) + "টি নতুন" : "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, NotificationsActivity.class));
            }
        }));

        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_bookmark, "আমার বইয়ের তাক", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, BooksActivity.class);
                // BooksActivity receives the "shelf" flag; this row differs from a plain launch
                // only by that extra.
                intent.putExtra("shelf", true);
                act.startActivity(intent);
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_mail, "ইনবক্স",
                AppData.unreadMessages > 0 ? Ui.bn(Integer.valueOf(AppData.unreadMessages)) + "টি নতুন" : "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, InboxActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_article, "আমার লেখা", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, MyPostsActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_edit, "রাইটার স্টুডিও", "বই ও গল্প লিখুন", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, WriterStudioActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_workspace_premium, "ব্যাজ", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, BadgesActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_storefront, "পয়েন্ট শপ", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, ShopActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_group_add, "রেফার করুন", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, ReferralActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_emoji_events, "প্রতিযোগিতা", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, ContestsActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_wallet, "ওয়ালেট ও উইথড্র", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, WalletActivity.class));
            }
        }));
        menu.addView(menuDivider());
        // The "active" chip follows is_member, the same flag used by the balance line and the
        // ad-free card.
        menu.addView(menuRow(R.drawable.ic_card_membership, "মেম্বারশিপ",
                user.optBoolean("is_member", false) ? "সক্রিয়" : "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, MembershipActivity.class));
            }
        }));

        // The admin row appears only when is_admin is true; a missing key counts as false.
        if (user.optBoolean("is_admin", false)) {
            addMenuRow(menu, R.drawable.ic_shield, "অ্যাডমিন প্যানেল", AdminActivity.class);
        }
        // addMenuRow inserts its own divider first, so these rows continue the
        // divider-between-rows pattern without extra calls.
        addMenuRow(menu, R.drawable.ic_bookmark, "বুকমার্ক", BookmarksActivity.class);
        addMenuRow(menu, R.drawable.ic_highlight, "আমার হাইলাইট", HighlightsActivity.class);
        addMenuRow(menu, R.drawable.ic_target, "পড়ার লক্ষ্য", ReadingGoalActivity.class);
        addMenuRow(menu, R.drawable.ic_bar_chart, "লেখক অ্যানালিটিক্স", WriterAnalyticsActivity.class);
        addMenuRow(menu, R.drawable.ic_chat_bubble_outline, "মন্তব্যের ইনবক্স", CommentsInboxActivity.class);
        addMenuRow(menu, R.drawable.ic_rss_feed, "ফিড", FeedActivity.class);
        addMenuRow(menu, R.drawable.ic_local_fire_department, "লগইন স্ট্রিক", StreakActivity.class);
        addMenuRow(menu, R.drawable.ic_celebration, "বছরের সারসংক্ষেপ", WrappedActivity.class);
        addMenuRow(menu, R.drawable.ic_history, "আমার অ্যাক্টিভিটি", ActivityFeedActivity.class);
        addMenuRow(menu, R.drawable.ic_download, "ডাউনলোড করা গল্প", OfflineActivity.class);
        addMenuRow(menu, R.drawable.ic_target, "মাসিক লক্ষ্য", MonthlyGoalActivity.class);
        addMenuRow(menu, R.drawable.ic_calendar, "সিজন পাস", SeasonPassActivity.class);
        addMenuRow(menu, R.drawable.ic_forum, "লাইভ আড্ডা", AddaActivity.class);
        addMenuRow(menu, R.drawable.ic_bolt, "কুইজ ব্যাটল", BattleActivity.class);
        addMenuRow(menu, R.drawable.ic_people, "বন্ধুরা", FriendsActivity.class);
        addMenuRow(menu, R.drawable.ic_forum, "গ্রুপ চ্যাট", GroupRoomsActivity.class);
        addMenuRow(menu, R.drawable.ic_calendar, "আড্ডা ও ইভেন্ট", EventsActivity.class);
        addMenuRow(menu, R.drawable.ic_casino, "স্পিন হুইল", SpinActivity.class);
        addMenuRow(menu, R.drawable.ic_target, "দৈনিক মিশন", MissionsActivity.class);
        addMenuRow(menu, R.drawable.ic_ticket, "লাকি ড্র", LuckyDrawActivity.class);
        addMenuRow(menu, R.drawable.ic_gift, "গিফট কার্ড", GiftCardsActivity.class);
        addMenuRow(menu, R.drawable.ic_support, "সাপোর্ট", SupportActivity.class);
        addMenuRow(menu, R.drawable.ic_workspace_premium, "প্রিমিয়াম কার্ড", StatsCardActivity.class);
        addMenuRow(menu, R.drawable.ic_lightbulb, "লেখার প্রম্পট", PromptsActivity.class);
        addMenuRow(menu, R.drawable.ic_groups, "আমার গ্রুপ", GroupsActivity.class);
        addMenuRow(menu, R.drawable.ic_settings, "প্রোফাইল সেটিংস", SettingsActivity.class);
        // The rows that follow need extras or custom actions, so they are built with menuRow
        // directly and add their dividers by hand.
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_help, "সাধারণ প্রশ্ন (FAQ)", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One PageActivity serves both the FAQ row and the features row; only the slug and
                // title extras differ.
                Intent intent = new Intent(act, PageActivity.class);
                intent.putExtra("slug", "faq");
                intent.putExtra("title", "সাধারণ প্রশ্ন (FAQ)");
                act.startActivity(intent);
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_apps, "সব ফিচার গাইড", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, PageActivity.class);
                intent.putExtra("slug", "features");
                intent.putExtra("title", "সব ফিচার গাইড");
                act.startActivity(intent);
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_mail, "নিউজলেটার", "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, NewsletterActivity.class));
            }
        }));
        menu.addView(menuDivider());
        menu.addView(menuRow(R.drawable.ic_update, "আপডেট চেক করুন",
                "সংস্করণ " + Ui.bn(UpdateCheck.versionName(act)), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateCheck.checkNow(act);
            }
        }));

        // logout
        LinearLayout logout = Ui.row(act);
        logout.setGravity(Gravity.CENTER);
        // Outlined white button; red icon and text set it apart from the menu card above.
        logout.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        logout.setPadding(0, Ui.dp(act, 14), 0, Ui.dp(act, 14));
        logout.addView(Ui.icon(act, R.drawable.ic_logout, 20, 0xFFC93A26));
        TextView logoutText = Ui.text(act, "লগআউট করুন", 15.5f, 0xFFC93A26, Ui.sansBold());
        // -2 is the raw value of WRAP_CONTENT, and -1 elsewhere is MATCH_PARENT.
        LinearLayout.LayoutParams llp = Ui.lp(-2, -2);
        llp.leftMargin = Ui.dp(act, 8);
        logout.addView(logoutText, llp);
        LinearLayout.LayoutParams outlp = Ui.lpMatchWrap();
        outlp.topMargin = Ui.dp(act, 22);
        body.addView(logout, outlp);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogout();
            }
        });
    }

    /**
     * Shorthand for a plain navigation row: a divider, then a row with no badge whose tap launches
     * target; target is final so the anonymous listener can capture it.
     */
    private void addMenuRow(LinearLayout shell, int icon, String label, final Class<?> target) {
        shell.addView(menuDivider());
        shell.addView(menuRow(icon, label, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.startActivity(new android.content.Intent(act, target));
            }
        }));
    }

    /**
     * Layout: a 38dp icon square, a label with weight 1 that takes the leftover width and pushes
     * the optional chip and the chevron to the right edge, then the chevron. A null or empty badge
     * adds no chip.
     */
    private View menuRow(int icon, String title, String badge, View.OnClickListener onClick) {
        LinearLayout row = Ui.row(act);
        row.setPadding(Ui.dp(act, 12), Ui.dp(act, 13), Ui.dp(act, 12), Ui.dp(act, 13));
        LinearLayout square = Ui.col(act);
        square.setGravity(Gravity.CENTER);
        square.setBackground(Ui.round(act, 0xFFDFEEE5, 10));
        square.addView(Ui.icon(act, icon, 20, 0xFF0B6E4F));
        row.addView(square, Ui.lp(Ui.dp(act, 38), Ui.dp(act, 38)));
        TextView label = Ui.text(act, title, 15.5f, 0xFF17211C, Ui.sansSemi());
        LinearLayout.LayoutParams llp = Ui.lp(0, -2);
        llp.weight = 1;
        llp.leftMargin = Ui.dp(act, 12);
        row.addView(label, llp);
        if (badge != null && !badge.isEmpty()) {
            row.addView(Cards.chip(act, badge, 0xFFF6EBCB, 0xFFB07D10));
        }
        ImageView chev = Ui.icon(act, R.drawable.ic_chevron_right, 20, 0xFF64736A);
        LinearLayout.LayoutParams cl = Ui.lp(-2, -2);
        cl.leftMargin = Ui.dp(act, 6);
        row.addView(chev, cl);
        row.setOnClickListener(onClick);
        return row;
    }

    /**
     * The 62dp left margin starts the line where the label begins: 12dp row padding + 38dp icon
     * square + 12dp label margin = 62dp, so dividers never cross the icon column.
     */
    private View menuDivider() {
        View div = new View(act);
        div.setBackgroundColor(0xFFE2DAC6);
        LinearLayout.LayoutParams lp = Ui.lp(-1, Ui.dp(act, 1));
        lp.leftMargin = Ui.dp(act, 62);
        div.setLayoutParams(lp);
        return div;
    }

    /**
     * Width 0 with weight 1 splits the stats row equally among the boxes after the three 10dp gaps
     * that the non-first boxes add.
     */
    private View statBox(int icon, String value, String label, boolean first) {
        LinearLayout card = Ui.card(act);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 12));
        LinearLayout.LayoutParams lp = Ui.lp(0, -2);
        lp.weight = 1;
        if (!first) lp.leftMargin = Ui.dp(act, 10);
        card.setLayoutParams(lp);
        card.addView(Ui.icon(act, icon, 22, 0xFFB07D10));
        TextView v = Ui.text(act, value, 17, 0xFF17211C, Ui.sansBold());
        v.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vl = Ui.lpMatchWrap();
        vl.topMargin = Ui.dp(act, 6);
        card.addView(v, vl);
        TextView l = Ui.text(act, label, 12, 0xFF64736A, Ui.sans());
        l.setGravity(Gravity.CENTER);
        card.addView(l, Ui.lpMatchWrap());
        return card;
    }

    /**
     * Both the success and the error callback force logout, so the local session ends even when
     * the server call fails.
     */
    private void doLogout() {
        Api.post("/logout", new JSONObject(), new Api.Cb() {
            @Override
            public void ok(JSONObject response) {
                main.forceLogout();
            }

            @Override
            public void err(String message, int code) {
                main.forceLogout();
            }
        });
        // Shown once Api.post returns, whichever callback runs and whenever it runs.
        Toast.makeText(act, "লগআউট করা হয়েছে", Toast.LENGTH_SHORT).show();
    }

    /** "বিজ্ঞাপনমুক্ত থাকুন" — be a member, or watch a rewarded video to get 24h ad-free. */
    private View adFreeCard(JSONObject user) {
        // Sets its own layout params, including the top margin, so the caller can add the card
        // without passing any.
        LinearLayout card = Ui.card(act);
        card.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 18), Ui.dp(act, 16));
        LinearLayout.LayoutParams clp = Ui.lpMatchWrap();
        clp.topMargin = Ui.dp(act, 16);
        card.setLayoutParams(clp);

        LinearLayout head = Ui.row(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout icon = Ui.col(act);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.round(act, 0xFFF6EBCB, 12));
        icon.addView(Ui.icon(act, R.drawable.ic_block, 22, 0xFFB07D10));
        head.addView(icon, Ui.lp(Ui.dp(act, 42), Ui.dp(act, 42)));
        TextView title = Ui.text(act, "বিজ্ঞাপনমুক্ত থাকুন", 16.5f, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lp(0, -2);
        tlp.weight = 1;
        tlp.leftMargin = Ui.dp(act, 12);
        head.addView(title, tlp);
        card.addView(head, Ui.lpMatchWrap());

        // Three states: member, non-member inside an ad-free window, and neither. Membership wins
        // even if Ads.isAdFree is also true.
        boolean member = user.optBoolean("is_member", false);
        final boolean adFree = Ads.isAdFree(act);
        String sub;
        if (member) {
            sub = "মেম্বারশিপ সক্রিয় থাকায় আপনার জন্য বিজ্ঞাপন বন্ধ আছে।";
        } else if (adFree) {
            sub = "আপনি এখন বিজ্ঞাপনমুক্ত আছেন — " + Ads.adFreeRemainingText(act) + " বাকি। চাইলে আরেকটি ভিডিও দেখে সময় বাড়িয়ে নিন।";
        } else {
            sub = "ভিডিও দেখুন, ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত থাকুন।";
        }
        TextView subText = Ui.text(act, sub, 14, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap();
        slp.topMargin = Ui.dp(act, 10);
        card.addView(subText, slp);

        // Members get no watch button at all; otherwise the label depends on whether an ad-free
        // window is already running.
        if (!member) {
            TextView watch = Ui.primaryBtn(act, adFree
                    ? "ভিডিও দেখে আরও ২৪ ঘণ্টা বাড়ান" : "ভিডিও দেখুন — ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত");
            LinearLayout.LayoutParams wlp = Ui.lpMatchWrap();
            wlp.topMargin = Ui.dp(act, 14);
            card.addView(watch, wlp);
            watch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both callbacks re-render, so the subtitle and the remaining time update
                    // after the video. If both fire, renderUser runs twice, and its clear step
                    // keeps the column from duplicating.
                    Ads.showRewarded(act, new Ads.RewardCb() {
                        @Override
                        public void onRewarded() {
                            // The banner is refreshed only when a reward is granted, so the host
                            // can hide ads for the new ad-free window.
                            main.refreshBanner();
                            renderUser();
                        }

                        @Override
                        public void onClosed() {
                            renderUser();
                        }
                    });
                }
            });
        }

        // The closing note is added for members and non-members alike.
        TextView note = Ui.text(act,
                "বিজ্ঞাপন Google AdMob থেকে আসে। ভিডিও দেখলে পয়েন্ট পাওয়া যাবে না — শুধু বিজ্ঞাপন বন্ধ থাকবে।",
                12, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams nlp = Ui.lpMatchWrap();
        nlp.topMargin = Ui.dp(act, 10);
        card.addView(note, nlp);
        return card;
    }
}
