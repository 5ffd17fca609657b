/*
 * Hosts the main screen: a content frame filling the space above a banner-ad slot and a five-tab
 * bottom bar, with a write button set in the middle of the bar. Tab panels are created lazily on
 * their first switchTab and kept in the content frame, and only the selected one is visible.
 * onCreate initialises fonts, the session and ads, builds the layout, opens tab 0, fetches /me and
 * runs startup hooks. onResume refreshes the banner, the user data and the visible list tab.
 * refreshMe stores the user and unread counts in AppData and pushes them to whichever panels
 * exist; a 401 response leads to forceLogout.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 5-tab shell with a banner slot above the tab bar. */
public class MainActivity extends Activity {

    /**
     * TAB_ICONS and TAB_LABELS are index-aligned with tab numbers 0–4 and with the cases in
     * switchTab.
     */
    private static final int[] TAB_ICONS = {
            R.drawable.ic_home, R.drawable.ic_menu_book, R.drawable.ic_quiz,
            R.drawable.ic_question_answer, R.drawable.ic_person };
    private static final String[] TAB_LABELS = {"হোম", "গল্প", "কুইজ", "প্রশ্ন-উত্তর", "আমি"};

    private FrameLayout content;
    private LinearLayout tabBar;
    private FrameLayout bannerBox;
    private View bannerAd;

    /**
     * All four arrays are indexed by tab number. A panels entry stays null until that tab is first
     * opened.
     */
    private View[] panels = new View[5];
    private LinearLayout[] tabItems = new LinearLayout[5];
    private ImageView[] tabIcons = new ImageView[5];
    private TextView[] tabLabels = new TextView[5];
    /**
     * Starts at -1 so the first switchTab(0) is not skipped by its same-tab check.
     */
    private int currentTab = -1;

    /**
     * These panel references are set only in switchTab, which is why every other use checks them
     * for null first.
     */
    private HomePanel homePanel;
    private QuizPanel quizPanel;
    private QaPanel qaPanel;
    private StoriesPanel storiesPanel;
    private MePanel mePanel;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.initFonts(this);
        Session.restore(this);
        Ads.init(this);
        // When AppData has no user yet, the user saved by Session is used.
        if (AppData.user == null) AppData.user = Session.user(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);

        content = new FrameLayout(this);
        // Height 0 with weight 1 lets the content take all the height that the banner and tab bar
        // leave over.
        LinearLayout.LayoutParams cp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        cp.weight = 1;
        root.addView(content, cp);

        bannerBox = new FrameLayout(this);
        bannerBox.setBackgroundColor(0xFFFFFFFF);
        bannerBox.setVisibility(View.GONE);
        root.addView(bannerBox, Ui.lpMatchWrap());
        bannerAd = Ads.attachBanner(this, bannerBox);
        // Once the ad settings arrive, rebuild the banner with them.
        AdsSettings.fetch(this, new AdsSettings.Cb() {
            public void onReady() {
                Ads.initStartio(MainActivity.this);
                // The old banner is destroyed before a new one is attached, so the box never holds
                // two banners once the settings arrive.
                Ads.destroyBanner(bannerAd);
                bannerAd = Ads.attachBanner(MainActivity.this, bannerBox);
                Ads.refreshBanner(MainActivity.this, bannerBox, bannerAd);
            }
        });

        tabBar = Ui.row(this);
        tabBar.setBackgroundColor(0xFFFFFFFF);
        tabBar.setElevation(Ui.dp(this, 10));
        tabBar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6),
                Ui.dp(this, 6), Ui.dp(this, 6));

        // The write button is added before tab 2, so two tabs sit on its left and three on its
        // right. It is not stored in tabItems, so the tab arrays stay indexed 0–4.
        for (int i = 0; i < 5; i++) {
            if (i == 2) tabBar.addView(writeButton());

            LinearLayout item = Ui.col(this);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
            Ui.pressable(item);

            ImageView icon = Ui.icon(this, TAB_ICONS[i], 24, 0xFF647369);
            item.addView(icon);
            TextView label = Ui.text(this, TAB_LABELS[i], 11.5f, 0xFF647369, Ui.sansSemi());
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llp = Ui.lpMatchWrap();
            llp.topMargin = Ui.dp(this, 2);
            item.addView(label, llp);

            LinearLayout.LayoutParams ip = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            ip.weight = 1;
            tabBar.addView(item, ip);

            tabItems[i] = item;
            tabIcons[i] = icon;
            tabLabels[i] = label;
            // The loop index is copied into a final local so each click listener switches to its
            // own tab.
            final int idx = i;
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { switchTab(idx); }
            });
        }
        root.addView(tabBar, Ui.lpMatchWrap());
        Ui.applyInsets(tabBar, false, true);    // bottom inset for the tab bar
        Ui.applyInsets(content, true, false);   // top inset for the content
        setContentView(root);

        // Tab 0 is opened only after setContentView. handleShortcut runs after it, so a quiz
        // shortcut overrides this default tab.
        switchTab(0);
        refreshMe();
        UpdateCheck.checkOnStart(this);
        WidgetProvider.refresh(this);
        handleShortcut(getIntent());
        AppLock.hookLifecycle(this);
        AppLock.lockOnStart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest launch intent,
        // not the first one.
        setIntent(intent);
        handleShortcut(intent);
    }

    /** Launcher shortcuts land here to jump straight to a feature tab. */
    private void handleShortcut(Intent intent) {
        if (intent == null) return;
        String s = intent.getStringExtra("shortcut");
        // Only the "quiz" shortcut is handled; any other value, or no extra at all, leaves the
        // current tab unchanged.
        if ("quiz".equals(s)) switchTab(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ads.resumeBanner(bannerAd);
        Ads.refreshBanner(this, bannerBox, bannerAd);
        refreshMe();
        // The home panel is refreshed on every resume whichever tab is showing, while quiz and Q&A
        // refresh only when they are the current tab.
        if (homePanel != null) { homePanel.updateHeader(); homePanel.silentRefresh(); }
        if (currentTab == 2 && quizPanel != null) quizPanel.refresh();
        if (currentTab == 3 && qaPanel != null) qaPanel.refresh();
    }

    /** Pull fresh user info; a 401 forces a logout. */
    public void refreshMe() {
        Api.get("/me", new Api.Cb() {
            public void ok(JSONObject d) {
                JSONObject u = d.optJSONObject("user");
                if (u != null) {
                    AppData.user = u;
                    // Each count is taken from the top-level field when present, otherwise from
                    // the user object, and otherwise keeps its previous value.
                    AppData.unread = d.has("unread_notifications")
                            ? d.optInt("unread_notifications") : u.optInt("unread_notifications", AppData.unread);
                    AppData.unreadMessages = d.has("unread_messages")
                            ? d.optInt("unread_messages") : u.optInt("unread_messages", AppData.unreadMessages);
                    Session.saveUser(MainActivity.this, u);
                    Ads.refreshBanner(MainActivity.this, bannerBox, bannerAd);
                    if (homePanel != null) { homePanel.updateHeader(); homePanel.silentRefresh(); }
                    if (mePanel != null) mePanel.renderUser();
                }
            }
            public void err(String m, int code) {
                // Every error other than 401 is ignored; the cached user stays as it was.
                if (code == 401) forceLogout();
            }
        });
    }

    public void forceLogout() {
        Session.clear(this);
        AppData.user = null;
        AppData.home = null;
        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity's task, so Back from the login
        // screen cannot return here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    public void switchTab(int idx) {
        // Tapping the tab that is already selected does nothing, not even a refresh.
        if (idx == currentTab) return;
        currentTab = idx;
        // A panel is built on its first visit, and its root is added once to the content frame
        // with match_parent in both directions.
        if (panels[idx] == null) {
            switch (idx) {
                case 0: homePanel = new HomePanel(this, this); panels[idx] = homePanel.root(); break;
                case 1: storiesPanel = new StoriesPanel(this, this); panels[idx] = storiesPanel.root(); break;
                case 2: quizPanel = new QuizPanel(this, this); panels[idx] = quizPanel.root(); break;
                case 3: qaPanel = new QaPanel(this, this); panels[idx] = qaPanel.root(); break;
                case 4: mePanel = new MePanel(this, this); panels[idx] = mePanel.root(); break;
            }
            content.addView(panels[idx], new FrameLayout.LayoutParams(-1, -1));
        }
        // Every tab item is restyled on each switch. Panels not yet created are skipped, but the
        // tab views always exist because onCreate filled those arrays.
        for (int i = 0; i < 5; i++) {
            if (panels[i] != null) panels[i].setVisibility(i == idx ? View.VISIBLE : View.GONE);
            boolean sel = i == idx;
            tabItems[i].setBackground(sel ? Ui.round(this, 0xFFDFEEE5, 16) : null);
            tabIcons[i].setColorFilter(sel ? 0xFF0B6E4F : 0xFF647369);
            tabLabels[i].setTextColor(sel ? 0xFF0B6E4F : 0xFF647369);
            tabLabels[i].setTypeface(sel ? Ui.sansBold() : Ui.sansSemi());
        }
        if (panels[idx] != null) Ui.fadeIn(panels[idx]);
        // Quiz, Q&A and the profile tab reload each time they are selected; home and stories keep
        // their state.
        if (idx == 2 && quizPanel != null) quizPanel.refresh();
        if (idx == 3 && qaPanel != null) qaPanel.refresh();
        if (idx == 4 && mePanel != null) mePanel.refresh();
    }

    /**
     * Builds the round write button with weight 1 like the tab items, so the bar is split into six
     * equal slots.
     */
    private LinearLayout writeButton() {
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER);
        LinearLayout circle = Ui.col(this);
        circle.setGravity(Gravity.CENTER);
        circle.setBackground(Ui.brandBg(this, 999));
        circle.setElevation(Ui.dp(this, 4));
        circle.addView(Ui.icon(this, R.drawable.ic_edit, 24, 0xFFFFFFFF));
        col.addView(circle, Ui.lp(Ui.dp(this, 50), Ui.dp(this, 50)));
        TextView label = Ui.text(this, "লিখুন", 11.5f, 0xFF0B6E4F, Ui.sansBold());
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llp = Ui.lpMatchWrap();
        llp.topMargin = Ui.dp(this, 2);
        col.addView(label, llp);
        LinearLayout.LayoutParams ip = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        ip.weight = 1;
        // The layout params are set on the view itself because tabBar.addView(writeButton())
        // passes none.
        col.setLayoutParams(ip);
        Ui.pressable(col);
        col.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WriterStudioActivity.class));
            }
        });
        return col;
    }

    /** Jump to the stories tab and apply a category filter. */
    public void openStoriesCategory(String slug, String name) {
        switchTab(1);
        // switchTab(1) has already created the stories panel if needed, so the category filter is
        // applied to the panel that is now visible.
        if (storiesPanel != null) storiesPanel.setCategory(slug, name);
    }

    /** Reload the banner ad. */
    public void refreshBanner() { Ads.refreshBanner(this, bannerBox, bannerAd); }

    /**
     * The banner is paused while the activity is not visible and destroyed together with the
     * activity.
     */
    @Override protected void onPause() { Ads.pauseBanner(bannerAd); super.onPause(); }
    @Override protected void onDestroy() { Ads.destroyBanner(bannerAd); super.onDestroy(); }
}
