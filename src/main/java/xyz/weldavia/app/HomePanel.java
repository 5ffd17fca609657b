/*
 * Builds and maintains the home dashboard: a vertical scroll whose sections are all generated from
 * one JSON payload fetched from /home and cached in AppData.home. The constructor shows the cached
 * payload or calls load, which puts up a skeleton and then calls render or renderError. A
 * self-rescheduling tick calls silentRefresh every minute; it re-renders only when the payload
 * text changed, and it restores the scroll offset afterwards. render empties the body and rebuilds
 * everything, including a fresh header whose pill and badge views are kept in fields so
 * updateHeader can repaint them later. Some sections start their own requests and fill their
 * placeholders when the responses arrive.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home dashboard: a single scroll of sections built from one /home call.
 */
public class HomePanel {
    /**
     * Serves as the Context for every view and Intent built here, and launches the other screens.
     */
    private final Activity act;
    /**
     * Used only for tab switches (switchTab) and category navigation (openStoriesCategory).
     */
    private final MainActivity main;
    /**
     * The view handed to the shell; its scroll offset is read and restored around silent
     * re-renders.
     */
    private final ScrollView scroll;
    /**
     * Single vertical column that holds every section. Each full render empties it and rebuilds
     * it, so no section view survives a refresh.
     */
    private final LinearLayout body;
    /**
     * Reassigned each time topBar runs, so it always points at the pill in the newest header. It
     * is null until the first header is built, which updateHeader checks.
     */
    private TextView pointsPill;   // header pill -> tap opens Rewards
    /**
     * These start with empty text. updateHeader sets their text and hides a badge whose count is
     * zero or less.
     */
    private TextView bellBadge, mailBadge;   // inbox + notification unread-count badges
    /** The status row of the newest render; silentRefresh reloads it when /home is unchanged. */
    private LinearLayout statusHost;
    /**
     * True while a visible load (with the skeleton shown) is in flight. It blocks a second load
     * and any silent refresh until the callback clears it.
     */
    private boolean loading = false;
    /**
     * True while a background /home poll is in flight, so overlapping ticks or direct
     * silentRefresh calls do not stack requests. It is cleared on both success and error.
     */
    private boolean silentLoading = false;

    // Auto-refresh: poll the backend so new content shows up here without restarting the app.
    private static final long POLL_MS = 60_000;          // every 60s
    /**
     * Bound to the main looper, so autoTick runs on the UI thread.
     */
    private final Handler autoHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, which gives a repeating 60-second cycle. A slow or failed
     * request never stops the cycle, because the next tick is queued whatever the outcome.
     */
    private final Runnable autoTick = new Runnable() {
        @Override public void run() {
            silentRefresh();
            // Queued right after the request is started, not when its response arrives. The
            // interval is therefore measured from one tick to the next.
            autoHandler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Builds the fixed scroll and body frame once. Everything inside body is replaced by later
     * renders.
     */
    public HomePanel(Activity act, MainActivity main) {
        this.act = act;
        this.main = main;
        scroll = new ScrollView(act);
        scroll.setBackgroundColor(0xFFF7F3EA);   // page background
        // Makes the single child column at least as tall as the visible area, even when its
        // content is short, as with the error card or skeleton.
        scroll.setFillViewport(true);
        body = Ui.col(act);
        // The 16dp side padding set here is what the horizontal rows cancel with their -16dp
        // margins so they can run edge to edge.
        body.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 24));
        scroll.addView(body, Ui.lpMatchWrap());
        // A payload already in AppData.home is shown at once, with no network wait, and stays
        // until the first poll tick replaces it. The skeleton load runs only when there is none.
        if (AppData.home != null) render(AppData.home); else load();
        // Start background polling for fresh content.
        autoHandler.postDelayed(autoTick, POLL_MS);
        // Polling runs only while the panel is in a window: it stops on detach and restarts on attach.
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                autoHandler.removeCallbacks(autoTick);
                autoHandler.postDelayed(autoTick, POLL_MS);
            }
            @Override public void onViewDetachedFromWindow(View v) { autoHandler.removeCallbacks(autoTick); }
        });
    }

    /** Re-fetch the home feed quietly (no skeleton/spinner) and re-render only if it changed. */
    public void silentRefresh() {
        // A visible load already brings fresh data, and a second request would only duplicate it,
        // so either flag turns this call into a no-op.
        if (loading || silentLoading) return;
        silentLoading = true;
        Api.get("/home", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // Cleared before the comparison, so the early return below still leaves the panel
                // ready for the next tick.
                silentLoading = false;
                // Compares the serialized text of the old and new payloads. Any textual difference
                // counts as a change and triggers a full rebuild. Identical text skips the rebuild
                // and the scroll jump it would cause, but reloads the status row, whose statuses
                // /home doesn't carry.
                if (AppData.home != null && AppData.home.toString().equals(d.toString())) { if (statusHost != null) Statuses.renderRow(act, statusHost); return; }
                AppData.home = d;
                // Read before render, because rebuilding the body replaces all content and the
                // offset would otherwise be lost.
                int y = scroll.getScrollY();          // keep the user's scroll position
                render(d);
                // Posted rather than called directly, so the scroll runs after the new children
                // have been laid out. Scrolling at once would be limited by the content height
                // from before the rebuild.
                scroll.post(new Runnable() { @Override public void run() { scroll.scrollTo(0, y); } });
            }
            // A failure leaves the current content in place, and the next tick simply tries again.
            @Override public void err(String m, int code) { silentLoading = false; }
        });
    }

    /** The container view to add into the shell. */
    public View root() { return scroll; }

    /**
     * Full, visible reload: clears the page, shows the header and a skeleton placeholder, then
     * replaces them through render on success or renderError on failure. The loading guard means
     * repeated retry taps while a request is pending do nothing.
     */
    public void load() {
        if (loading) return;
        loading = true;
        body.removeAllViews();
        body.addView(topBar());
        // The skeleton stands in for the sections until the response arrives.
        body.addView(Ui.skeleton(act, 3), Ui.lpMatchWrap());
        Api.get("/home", new Api.Cb() {
            // Stores the payload in AppData.home before rendering, so a later HomePanel can show
            // it instantly and silentRefresh has something to compare against.
            public void ok(JSONObject d) { loading = false; AppData.home = d; render(d); }
            // loading is cleared before the error card is shown, so the retry button's call to
            // load is not rejected by the guard.
            public void err(String m, int code) { loading = false; renderError(m); }
        });
    }

    /**
     * Replaces the whole page with the header plus a centred card holding the failure message and
     * a retry button.
     */
    private void renderError(String msg) {
        body.removeAllViews();
        body.addView(topBar());
        LinearLayout card = Ui.card(act);
        card.setPadding(Ui.dp(act, 20), Ui.dp(act, 24), Ui.dp(act, 20), Ui.dp(act, 24));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        // The 40dp top margin pushes the error card well below the header.
        lp.topMargin = Ui.dp(act, 40);
        body.addView(card, lp);
        card.addView(Ui.icon(act, R.drawable.ic_refresh, 40, 0xFFB07D10));
        TextView m = Ui.text(act, msg, 15f, 0xFF17211C, Ui.sans());
        m.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp2 = Ui.lpMatchWrap();
        lp2.topMargin = Ui.dp(act, 12);
        card.addView(m, lp2);
        TextView retry = Ui.text(act, "আবার চেষ্টা করুন", 15f, 0xFFFFFFFF, Ui.sansBold());
        retry.setGravity(Gravity.CENTER);
        retry.setBackground(Ui.round(act, 0xFF0B6E4F, 12));
        retry.setPadding(Ui.dp(act, 22), Ui.dp(act, 12), Ui.dp(act, 22), Ui.dp(act, 12));
        LinearLayout.LayoutParams rp = Ui.lp(-2, -2);
        rp.topMargin = Ui.dp(act, 16);
        card.addView(retry, rp);
        // Retry re-enters load, which first replaces this card with the skeleton.
        retry.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { load(); } });
    }

    /* ---------------- header bar ---------------- */

    /** Topbar: logo + "গল্পবাড়ি" serif wordmark + points pill + inbox, notifications and apps buttons. */
    private View topBar() {
        // Builds a new header row on every call; render, load and renderError all call it. It
        // rebinds pointsPill, mailBadge and bellBadge to the new views, so earlier headers are no
        // longer updated.
        LinearLayout bar = Ui.row(act);
        // Header: a gradient background, light type, rounded corners + soft drop shadow.
        bar.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(act, 22)));
        bar.setElevation(Ui.dp(act, 3));
        bar.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12));

        // App logo.
        ImageView mark = new ImageView(act);
        mark.setImageResource(R.drawable.logo);
        bar.addView(mark, Ui.lp(Ui.dp(act, 40), Ui.dp(act, 40)));

        // Forced onto one line so the wordmark does not wrap inside the header row.
        TextView wordmark = Ui.text(act, "গল্পবাড়ি", 21f, 0xFFFFFFFF, Ui.serifBold());
        wordmark.setSingleLine(true);
        LinearLayout.LayoutParams wlp = Ui.lp(-2, -2);
        wlp.leftMargin = Ui.dp(act, 10);
        bar.addView(wordmark, wlp);

        // Points pill (accent on the dark header).
        LinearLayout pill = Ui.row(act);
        pill.setBackground(Ui.round(act, 0xFFF7F3EA, 999));
        pill.setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6));
        pill.addView(Ui.icon(act, R.drawable.ic_star, 16, 0xFFB07D10));
        // Filled from pointsText, so the first value matches what updateHeader writes later.
        pointsPill = Ui.text(act, pointsText(), 12.5f, 0xFFB07D10, Ui.sansBold());
        pointsPill.setSingleLine(true);
        LinearLayout.LayoutParams ppl = Ui.lp(-2, -2);
        ppl.leftMargin = Ui.dp(act, 5);
        pill.addView(pointsPill, ppl);
        pill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { main.switchTab(4); }   // points -> Rewards tab
        });
        // a flexible spacer pushes the pill and icon buttons to the right edge
        View gap = new View(act);
        // The 1-pixel height keeps the invisible spacer from affecting the row's height. The zero
        // width plus weight 1 is what lets it take the leftover space.
        LinearLayout.LayoutParams gp = Ui.lp(0, 1);
        gp.weight = 1;
        bar.addView(gap, gp);

        // Added after the spacer, so the pill sits right-aligned just before the three buttons.
        bar.addView(pill);

        // Inbox (messages) button with an unread-count badge.
        FrameLayout mailWrap = new FrameLayout(act);
        LinearLayout.LayoutParams mwl = Ui.lp(Ui.dp(act, 42), Ui.dp(act, 42));
        mwl.leftMargin = Ui.dp(act, 4);
        mailWrap.setLayoutParams(mwl);
        mailWrap.setBackground(Ui.round(act, 0xFFF7F3EA, 12));
        ImageView mailIcon = Ui.icon(act, R.drawable.ic_mail, 25, 0xFF08503A);
        mailIcon.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
        mailIcon.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        mailWrap.addView(mailIcon);
        // Created empty. Its text and visibility are set only in updateHeader, which runs at the
        // end of this method.
        mailBadge = Ui.text(act, "", 10.5f, 0xFFFFFFFF, Ui.sansBold());
        mailBadge.setGravity(Gravity.CENTER);
        mailBadge.setBackground(Ui.round(act, 0xFFC93A26, 999));
        mailBadge.setPadding(Ui.dp(act, 5), Ui.dp(act, 1), Ui.dp(act, 5), Ui.dp(act, 1));
        FrameLayout.LayoutParams mbl = new FrameLayout.LayoutParams(-2, -2);
        // END rather than RIGHT keeps the count on the trailing corner in right-to-left layouts as
        // well.
        mbl.gravity = Gravity.END | Gravity.TOP;
        mailBadge.setLayoutParams(mbl);
        mailWrap.addView(mailBadge);
        mailWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, InboxActivity.class)); }
        });
        bar.addView(mailWrap);

        // app-wide notifications button with an unread-count badge
        FrameLayout bellWrap = new FrameLayout(act);
        // Built the same way as the inbox button, but its badge is driven by AppData.unread
        // instead of AppData.unreadMessages.
        LinearLayout.LayoutParams bwl = Ui.lp(Ui.dp(act, 42), Ui.dp(act, 42));
        bwl.leftMargin = Ui.dp(act, 4);
        bellWrap.setLayoutParams(bwl);
        bellWrap.setBackground(Ui.round(act, 0xFFF7F3EA, 12));
        ImageView bell = Ui.icon(act, R.drawable.ic_notifications, 25, 0xFF08503A);
        bell.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
        bell.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        bellWrap.addView(bell);
        bellBadge = Ui.text(act, "", 10.5f, 0xFFFFFFFF, Ui.sansBold());
        bellBadge.setGravity(Gravity.CENTER);
        bellBadge.setBackground(Ui.round(act, 0xFFC93A26, 999));
        bellBadge.setPadding(Ui.dp(act, 5), Ui.dp(act, 1), Ui.dp(act, 5), Ui.dp(act, 1));
        FrameLayout.LayoutParams bbl = new FrameLayout.LayoutParams(-2, -2);
        bbl.gravity = Gravity.END | Gravity.TOP;
        bellBadge.setLayoutParams(bbl);
        bellWrap.addView(bellBadge);
        bellWrap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, NotificationsActivity.class)); }
        });
        bar.addView(bellWrap);

        // "Apps" hub — entry point to the secondary modules.
        ImageView hubBtn = Ui.icon(act, R.drawable.ic_apps, 25, 0xFF08503A);
        // This button has no badge, so the ImageView goes into the bar directly without a
        // FrameLayout wrapper. Unlike the other two, it has no left margin.
        hubBtn.setPadding(Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8), Ui.dp(act, 8));
        LinearLayout.LayoutParams hbp = Ui.lp(Ui.dp(act, 42), Ui.dp(act, 42));
        hubBtn.setLayoutParams(hbp);
        hubBtn.setBackground(Ui.round(act, 0xFFF7F3EA, 12));
        hubBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, HubActivity.class)); }
        });
        bar.addView(hubBtn);

        // Paints points and badges right away, so a newly built header never shows the empty badge
        // text or a stale count.
        updateHeader();
        return bar;
    }

    /** Horizontally-scrolling category chips. A "সব" lead chip opens the full
     *  stories tab; each category chip opens the stories filtered to that category. */
    private View categoryChips(JSONArray categories) {
        // Returns the chip strip at once, even when categories must still be fetched. The row is
        // captured by the callback and filled in later.
        HorizontalScrollView hsv = new HorizontalScrollView(act);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
        hp.topMargin = Ui.dp(act, 14);
        hp.leftMargin = -Ui.dp(act, 16);   // bleed to the scroll edges
        hp.rightMargin = -Ui.dp(act, 16);
        hsv.setLayoutParams(hp);
        final LinearLayout row = Ui.row(act);
        // Restores the 16dp inset inside the scrolling area. The first chip lines up with the
        // content column, while later chips can scroll under the screen edge.
        row.setPadding(Ui.dp(act, 16), Ui.dp(act, 2), Ui.dp(act, 16), Ui.dp(act, 2));
        hsv.addView(row);

        // Use the given categories, else the cached ones, else fetch them.
        if (categories != null && categories.length() > 0) { cachedCategories = categories; fillChips(row, categories); }
        else if (cachedCategories != null) fillChips(row, cachedCategories);
        else {
            // Reached only when the payload had no categories and nothing is cached yet. On
            // failure the row stays with no chips, and because the cache is still null, the next
            // render asks again.
            Api.get("/categories", new Api.Cb() {
                public void ok(JSONObject d) {
                    // Stored in the static cache, so the array is shared by every HomePanel for
                    // the rest of the process.
                    cachedCategories = d.optJSONArray("categories");
                    if (cachedCategories != null) fillChips(row, cachedCategories);
                }
                public void err(String m, int c) {}
            });
        }
        return hsv;
    }

    /**
     * Fills one chip row: a lead chip that switches to the stories tab, then the category chips.
     * Because it empties the row first, the cached path and the fetch callback can each call it.
     */
    private void fillChips(LinearLayout row, JSONArray categories) {
        row.removeAllViews();   // idempotent — safe if called twice
        // "সব" lead chip (filled, active) — opens the full stories tab
        TextView all = Ui.text(act, "সব", 13.5f, 0xFFFFFFFF, Ui.sansSemi());
        all.setBackground(Ui.brandBg(act, 999));
        all.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), Ui.dp(act, 8));
        Ui.pressable(all);
        row.addView(all);
        all.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { main.switchTab(1); }   // গল্প (full)
        });
        // Only the first 12 array positions are examined. For example, 20 categories give the lead
        // chip plus 12 category chips, and 5 categories give the lead chip plus 5.
        int shown = Math.min(categories.length(), 12);
        for (int i = 0; i < shown; i++) {
            final JSONObject c = categories.optJSONObject(i);
            if (c == null) continue;
            final String slug = c.optString("slug"), cname = c.optString("name");
            // A category without a slug cannot be opened, and one without a name has no label, so
            // either case skips it. Skipped entries still use up one of the 12 positions, so fewer
            // chips may appear.
            if (slug.isEmpty() || cname.isEmpty()) continue;
            TextView chip = Ui.text(act, cname, 13.5f, 0xFF08503A, Ui.sansSemi());
            chip.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
            chip.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), Ui.dp(act, 8));
            Ui.pressable(chip);
            LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
            lp.leftMargin = Ui.dp(act, 8);
            row.addView(chip, lp);
            chip.setOnClickListener(new android.view.View.OnClickListener() {
                // slug and cname are final locals captured per chip, so each chip opens its own
                // category.
                @Override public void onClick(android.view.View v) { main.openStoriesCategory(slug, cname); }
            });
        }
    }

    /**
     * Static, so it outlives the panel and is shared by all instances. Each render with a
     * non-empty categories array overwrites it; otherwise the last stored array is reused.
     */
    private static JSONArray cachedCategories = null;   // fetched once per app run

    /** Tap-only search bar; tapping it opens the stories tab. */
    private View searchBar() {
        // Not an input field: a pressable row styled as a search box whose only action is
        // switching to tab 1.
        LinearLayout bar = Ui.row(act);
        bar.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 16, 0xFFE2DAC6, 1));
        bar.setPadding(Ui.dp(act, 16), Ui.dp(act, 13), Ui.dp(act, 16), Ui.dp(act, 13));
        bar.addView(Ui.icon(act, R.drawable.ic_search, 20, 0xFF64736A));
        TextView hint = Ui.text(act, "গল্প, লেখক, বিষয়বস্তু খুঁজুন…", 14.5f, 0xFF64736A, Ui.sans());
        // Zero width with weight 1 lets the hint take all the space after the icon.
        LinearLayout.LayoutParams ht = Ui.lp(0, -2); ht.weight = 1; ht.leftMargin = Ui.dp(act, 10);
        bar.addView(hint, ht);
        Ui.pressable(bar);
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap();
        bp.topMargin = Ui.dp(act, 14);
        bar.setLayoutParams(bp);
        bar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { main.switchTab(1); }
        });
        return bar;
    }

    /** The full-width "আজকের সেরা" featured story.
     *  Shows popular[0] if present else latest[0]; a "আজকের সেরা" badge overlays the
     *  card. Renders nothing if there's no story to feature. */
    private void featuredSection(JSONObject home) {
        // Picks one story to feature: the first popular item when popular has entries, otherwise
        // the first latest item.
        JSONArray popular = home.optJSONArray("popular");
        JSONArray latest = home.optJSONArray("latest");
        JSONObject feat = null;
        if (popular != null && popular.length() > 0) feat = popular.optJSONObject(0);
        else if (latest != null && latest.length() > 0) feat = latest.optJSONObject(0);
        // latest is consulted only when popular is missing or empty, so a non-object first entry
        // in popular leaves feat null. Returning before the header is added means no empty heading
        // appears.
        if (feat == null) return;
        body.addView(sectionHeader("আজকের সেরা", R.drawable.ic_star, null));
        // FrameLayout lets the badge overlay the big card. The card is added first, so the badge,
        // added second, draws on top, 12dp in from the top-start corner.
        FrameLayout wrap = new FrameLayout(act);
        wrap.addView(Cards.storyCardBig(act, feat), new FrameLayout.LayoutParams(-1, -2));
        TextView badge = Ui.text(act, "★ আজকের সেরা", 12.5f, 0xFFFFFFFF, Ui.sansBold());
        badge.setBackground(Ui.brandBg(act, 999));
        badge.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2);
        blp.gravity = Gravity.START | Gravity.TOP;
        blp.leftMargin = Ui.dp(act, 12); blp.topMargin = Ui.dp(act, 12);
        wrap.addView(badge, blp);
        LinearLayout.LayoutParams wp = Ui.lpMatchWrap();
        wp.topMargin = Ui.dp(act, 12);
        body.addView(wrap, wp);
    }

    /** The daily writing prompt card. The sub-line shows the first live prompt
     *  once it has been fetched. Tapping opens PromptsActivity. */
    private void promptCard() {
        // The card is added to body right away with a default sub-line. The live-prompt request
        // only changes that text later, so the section's position does not depend on the request.
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.roundStroke(act, 0xFFF6EBCB, 20,
                Ui.alpha(0xFFB07D10, 90), 1));
        card.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14));
        card.addView(Ui.icon(act, R.drawable.ic_edit, 26, 0xFFB07D10));
        LinearLayout txt = Ui.col(act);
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; tp.leftMargin = Ui.dp(act, 12);
        card.addView(txt, tp);
        txt.addView(Ui.text(act, "আজকের লেখার প্রম্পট", 15.5f, 0xFF063B2A, Ui.serifBold()));
        final TextView sub = Ui.text(act, "প্রম্পট দেখে গল্প লিখুন, বোনাস পয়েন্ট জিতুন", 13f,
                0xFF64736A, Ui.sans());
        txt.addView(sub);
        // write button
        TextView bonus = Ui.text(act, "লিখুন", 14f, 0xFFFFFFFF, Ui.sansBold());
        bonus.setBackground(Ui.brandBg(act, 999));
        bonus.setPadding(Ui.dp(act, 18), Ui.dp(act, 9), Ui.dp(act, 18), Ui.dp(act, 9));
        card.addView(bonus);
        Ui.pressable(card);
        LinearLayout.LayoutParams cp = Ui.lpMatchWrap();
        cp.topMargin = Ui.dp(act, 16);
        body.addView(card, cp);
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, PromptsActivity.class)); }
        });
        // Resolve the first live prompt in the background; swap the subline on arrival.
        Prompts.fetchLive(null, new Prompts.ListCb() {
            public void got(JSONArray items) {
                if (items == null || items.length() == 0) return;
                JSONObject p = items.optJSONObject(0);
                if (p == null) return;
                String head = p.optString("title"); int bp2 = p.optInt("bonus");
                if (head.isEmpty()) return;
                // The bonus suffix is added only for a positive bonus. For example, title "X" with
                // bonus 20 shows "X", the separator and the bonus text around 20 formatted by
                // Ui.bn; with bonus 0 only "X" is shown.
                sub.setText(head + (bp2 > 0 ? "  ·  বোনাস " + Ui.bn(bp2) + " পয়েন্ট" : ""));
            }
        });
    }

    /** "সেরা লেখক" weekly leaderboard preview (top 3 rows) plus the
     *  weekly challenge card. The leaderboard rows are filled in when they arrive. */
    private void leaderboardAndChallenge() {
        // ── Leaderboard ──
        body.addView(sectionHeader("সেরা লেখক", R.drawable.ic_emoji_events, new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, LeaderboardActivity.class)); }
        }));
        // The card is added at once with a loading text so the section keeps its place. The
        // leaderboard response empties it and refills it.
        final LinearLayout box = Ui.card(act);
        box.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), Ui.dp(act, 8));
        LinearLayout.LayoutParams bxp = Ui.lpMatchWrap(); bxp.topMargin = Ui.dp(act, 12);
        body.addView(box, bxp);
        box.addView(Ui.text(act, "লোড হচ্ছে…", 14f, 0xFF64736A, Ui.sans()));
        // Requested on every render, separately from the /home payload, so each rebuild sends a
        // new weekly request.
        Api.get("/leaderboard?period=week", new Api.Cb() {
            public void ok(JSONObject d) {
                // Clears the loading text first, so it never stays next to the real rows or the
                // empty-state message.
                box.removeAllViews();
                JSONArray items = d.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    box.addView(Ui.text(act, "এই সপ্তাহে এখনো স্কোর জমা হয়নি", 14f, 0xFF64736A, Ui.sans()));
                    return;
                }
                // At most three rows are shown. The rank comes from the item's rank field and
                // falls back to position plus one, so without ranks the rows read 1, 2, 3.
                int n = Math.min(items.length(), 3);
                for (int i = 0; i < n; i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    LinearLayout row = Ui.row(act);
                    row.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 8));
                    row.addView(Ui.text(act, Ui.bn(it.optInt("rank", i + 1)), 16f, 0xFFB07D10, Ui.sansBold()),
                            Ui.lp(Ui.dp(act, 30), -2));
                    row.addView(Cards.avatarView(act, it.optString("avatar"), 36));
                    TextView nm = Ui.text(act, it.optString("name"), 15f, 0xFF17211C, Ui.sansSemi());
                    nm.setMaxLines(1); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    // Zero width with weight 1 lets the name fill the middle and ellipsize at one
                    // line, which keeps the score pill at the right edge.
                    LinearLayout.LayoutParams nmp = Ui.lp(0, -2); nmp.weight = 1; nmp.leftMargin = Ui.dp(act, 10);
                    row.addView(nm, nmp);
                    TextView pill = Ui.text(act, Ui.bn(it.optInt("score")) + " পয়েন্ট", 13f, 0xFFFFFFFF, Ui.sansBold());
                    pill.setBackground(Ui.brandBg(act, 999));
                    pill.setPadding(Ui.dp(act, 10), Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4));
                    row.addView(pill);
                    box.addView(row);
                    // Dividers go only between rows: with n = 3, dividers follow rows 0 and 1 but
                    // not row 2. A skipped null item also skips its divider.
                    if (i < n - 1) box.addView(Ui.divider(act));
                }
            }
            public void err(String m2, int c) {
                // On failure the loading text is swapped for an error line. Nothing here retries
                // until the next render.
                box.removeAllViews();
                box.addView(Ui.text(act, "লিডারবোর্ড লোড করা যায়নি", 14f, 0xFF64736A, Ui.sans()));
            }
        });

        // ── Weekly challenge ──
        LinearLayout ch = Ui.row(act);
        ch.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(act, 20)));
        ch.setElevation(Ui.dp(act, 2));
        ch.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 16), Ui.dp(act, 16));
        ch.addView(Ui.icon(act, R.drawable.ic_target, 30, 0xFFF6EBCB));
        LinearLayout chTxt = Ui.col(act);
        LinearLayout.LayoutParams ctp = Ui.lp(0, -2); ctp.weight = 1; ctp.leftMargin = Ui.dp(act, 12);
        chTxt.addView(Ui.text(act, "সাপ্তাহিক চ্যালেঞ্জ", 16.5f, 0xFFFFFFFF, Ui.serifBold()));
        chTxt.addView(Ui.text(act, "চ্যালেঞ্জে অংশ নিন, ব্যাজ ও বোনাস পয়েন্ট জিতুন", 13f,
                Ui.alpha(0xFFFFFFFF, 210), Ui.sans()));
        ch.addView(chTxt, ctp);
        TextView join = Ui.text(act, "অংশ নিন", 14f, 0xFF063B2A, Ui.sansBold());
        join.setBackground(Ui.round(act, 0xFFF7F3EA, 999));
        join.setPadding(Ui.dp(act, 16), Ui.dp(act, 9), Ui.dp(act, 16), Ui.dp(act, 9));
        ch.addView(join);
        Ui.pressable(ch);
        LinearLayout.LayoutParams chp = Ui.lpMatchWrap();
        chp.topMargin = Ui.dp(act, 20);
        body.addView(ch, chp);
        ch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, ChallengesActivity.class)); }
        });
    }

    /**
     * Reads the points from AppData.user at call time and uses 0 when AppData.user is null.
     */
    private String pointsText() {
        int p = AppData.user != null ? AppData.user.optInt("points") : 0;
        return Ui.bn(p) + " পয়েন্ট";
    }

    /** Refresh the points pill + inbox & notifications unread badges. */
    public void updatePoints() {
        // A separate public entry point that repaints the whole header, badges included.
        updateHeader();
    }

    /** Paint the header: points, the notifications bell badge (`AppData.unread`)
     *  and the inbox mail badge (`AppData.unreadMessages`). */
    public void updateHeader() {
        // Each field is null-checked because this public method may run before any header has been
        // built.
        if (pointsPill != null) pointsPill.setText(pointsText());
        if (bellBadge != null) {
            int u = AppData.unread;
            // A count of zero or less hides the badge completely.
            bellBadge.setVisibility(u > 0 ? View.VISIBLE : View.GONE);
            // Counts above 99 show a fixed capped label, so the small badge never grows past three
            // characters. For example, 5 shows as Ui.bn(5), while 150 shows the capped label.
            bellBadge.setText(u > 99 ? "৯৯+" : Ui.bn(u));
        }
        if (mailBadge != null) {
            // Same rules as the bell badge, driven by AppData.unreadMessages.
            int m = AppData.unreadMessages;
            mailBadge.setVisibility(m > 0 ? View.VISIBLE : View.GONE);
            mailBadge.setText(m > 99 ? "৯৯+" : Ui.bn(m));
        }
    }

    /* ---------------- render ---------------- */

    private void render(JSONObject d) {
        // Rebuilds the whole page from the payload in a fixed section order, and every view is
        // new. Sections whose arrays are missing or empty are left out. The search bar, chips,
        // prompt, leaderboard, challenge, feed and status areas always appear.
        body.removeAllViews();
        body.addView(topBar());

        // Admin notices / announcements near the top.
        LinearLayout noticeHost = Ui.col(act);
        // The host is attached before Notices.renderInto fills it, so notices keep their place
        // near the top whenever that call fills it.
        body.addView(noticeHost, Ui.lpMatchWrap());
        Notices.renderInto(act, noticeHost, d.optJSONArray("notices"));

        // search entry
        body.addView(searchBar());
        // category chips right under the header
        body.addView(categoryChips(d.optJSONArray("categories")));
        // "আজকের সেরা" full-width featured story.
        featuredSection(d);
        // "আজকের প্রম্পট" daily writing prompt.
        promptCard();
        // Promoted items (up to 5).
        JSONArray promoted = d.optJSONArray("promoted");
        // At most five promoted entries are shown. Non-object entries are skipped but still count
        // toward the five.
        if (promoted != null && promoted.length() > 0) {
            body.addView(sectionHeader("প্রমোট করা লেখা", R.drawable.ic_campaign, null));
            int np = Math.min(promoted.length(), 5);
            for (int i = 0; i < np; i++) {
                JSONObject pr = promoted.optJSONObject(i);
                if (pr == null) continue;
                View pc = promotedCard(pr);
                LinearLayout.LayoutParams pcp = Ui.lpMatchWrap();
                pcp.topMargin = Ui.dp(act, 12);
                body.addView(pc, pcp);
            }
        }
        // Books row directly under the promoted items.
        JSONArray books = d.optJSONArray("books");
        if (books != null && books.length() > 0) {
            body.addView(sectionHeader("বইয়ের লাইব্রেরি", R.drawable.ic_library_books, new View.OnClickListener() {
                public void onClick(View x) { act.startActivity(new Intent(act, BooksActivity.class)); }
            }));
            // false selects the 128dp cover-art cards.
            body.addView(bookRow(books, false));
        }

        // Latest story -> home-screen widget (refreshed on every fetch).
        JSONArray latest = d.optJSONArray("latest");
        // Only a first entry that is an object updates the widget: its title is saved and the
        // widget is asked to redraw. Because render runs on every poll that brings a change, the
        // widget follows the newest story.
        if (latest != null && latest.length() > 0 && latest.optJSONObject(0) != null) {
            Prefs.saveWidgetData(act, -1, latest.optJSONObject(0).optString("title", ""));
            WidgetProvider.refresh(act);
        }
        // Latest stories — hero + list
        if (latest != null && latest.length() > 0) {
            body.addView(sectionHeader("সর্বশেষ গল্প", R.drawable.ic_auto_stories, new View.OnClickListener() {
                public void onClick(View x) { main.switchTab(1); }
            }));
            View hero = Cards.storyCardBig(act, latest.optJSONObject(0));
            LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
            hp.topMargin = Ui.dp(act, 12);
            body.addView(hero, hp);
            // Starts at 1 because entry 0 is the hero card above, and the bound min(length, 6)
            // gives at most five list cards. For example, 4 latest entries give the hero plus
            // entries 1 to 3.
            for (int i = 1; i < Math.min(latest.length(), 6); i++) {
                View c = Cards.storyCard(act, latest.optJSONObject(i));
                LinearLayout.LayoutParams cp = Ui.lpMatchWrap();
                cp.topMargin = Ui.dp(act, 12);
                body.addView(c, cp);
            }
        }

        // Weekly leaderboard preview + weekly challenge card.
        leaderboardAndChallenge();

        // Popular stories
        JSONArray popular = d.optJSONArray("popular");
        if (popular != null && popular.length() > 0) {
            body.addView(sectionHeader("জনপ্রিয় লেখনি", R.drawable.ic_emoji_events, new View.OnClickListener() {
                public void onClick(View x) { act.startActivity(new Intent(act, PopularActivity.class)); }
            }));
            // Up to five cards starting at index 0, so popular[0] can also appear in the featured
            // section above.
            for (int i = 0; i < Math.min(popular.length(), 5); i++) {
                View c = Cards.storyCard(act, popular.optJSONObject(i));
                LinearLayout.LayoutParams cp = Ui.lpMatchWrap();
                cp.topMargin = Ui.dp(act, 12);
                body.addView(c, cp);
            }
        }

        // Quizzes carousel
        JSONArray quizzes = d.optJSONArray("quizzes");
        if (quizzes != null && quizzes.length() > 0) {
            body.addView(sectionHeader("কুইজ খেলুন", R.drawable.ic_quiz, new View.OnClickListener() {
                public void onClick(View x) { main.switchTab(2); }
            }));
            HorizontalScrollView hsv = new HorizontalScrollView(act);
            hsv.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.row(act);
            row.setGravity(Gravity.TOP);
            // Every quiz is shown, with no cap. Each card is 210dp wide, and all but the first get
            // a 12dp left gap.
            for (int i = 0; i < quizzes.length(); i++) {
                View c = Cards.quizCard(act, quizzes.optJSONObject(i), false);
                LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(act, 210), -2);
                lp.topMargin = Ui.dp(act, 12);
                lp.bottomMargin = Ui.dp(act, 4);
                if (i > 0) lp.leftMargin = Ui.dp(act, 12);
                row.addView(c, lp);
            }
            hsv.addView(row);
            LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
            // Same edge-to-edge bleed as the category chips: negative margins cancel the body
            // padding, and the row padding below restores the inset.
            hp.leftMargin = -Ui.dp(act, 16);
            hp.rightMargin = -Ui.dp(act, 16);
            row.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), 0);
            body.addView(hsv, hp);
        }

        // Feed (সদস্যদের ফিড) — preview from /home, else an entry card; both open the full feed.
        body.addView(sectionHeader("সদস্যদের ফিড", R.drawable.ic_rss_feed, new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, FeedActivity.class)); }
        }));
        // The section header is always added. Up to three preview posts are shown when the payload
        // has them; otherwise a single entry card takes their place.
        JSONArray feedPrev = d.optJSONArray("feed_preview");
        if (feedPrev != null && feedPrev.length() > 0) {
            for (int i = 0; i < Math.min(feedPrev.length(), 3); i++) {
                JSONObject fi = feedPrev.optJSONObject(i);
                if (fi == null) continue;
                View fc = feedPreviewCard(fi);
                LinearLayout.LayoutParams fp = Ui.lpMatchWrap();
                fp.topMargin = Ui.dp(act, 12);
                body.addView(fc, fp);
            }
        } else {
            View fc = feedEntryCard();
            LinearLayout.LayoutParams fp = Ui.lpMatchWrap();
            fp.topMargin = Ui.dp(act, 12);
            body.addView(fc, fp);
        }

        // Questions feed
        JSONArray questions = d.optJSONArray("questions");
        if (questions != null && questions.length() > 0) {
            body.addView(sectionHeader("প্রশ্ন-উত্তর", R.drawable.ic_question_answer, new View.OnClickListener() {
                public void onClick(View x) { main.switchTab(3); }
            }));
            for (int i = 0; i < Math.min(questions.length(), 5); i++) {
                View qv = Cards.questionRow(act, questions.optJSONObject(i));
                LinearLayout.LayoutParams qp = Ui.lpMatchWrap();
                qp.topMargin = Ui.dp(act, 12);
                body.addView(qv, qp);
            }
        }

        // Category chips with story counts
        JSONArray cats = d.optJSONArray("categories");
        // A second chip strip built from the same categories, with each category's count added.
        // Slug and name are read from the captured object at tap time.
        if (cats != null && cats.length() > 0) {
            body.addView(sectionHeader("ধারা অনুযায়ী পড়ুন", R.drawable.ic_menu_book, null));
            HorizontalScrollView hsv = new HorizontalScrollView(act);
            hsv.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.row(act);
            for (int i = 0; i < cats.length(); i++) {
                final JSONObject c = cats.optJSONObject(i);
                if (c == null) continue;
                TextView chip = Ui.text(act, c.optString("name") + "  ·  " + Ui.bn(c.optInt("count")),
                        14f, 0xFF08503A, Ui.sansSemi());
                chip.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
                chip.setPadding(Ui.dp(act, 16), Ui.dp(act, 9), Ui.dp(act, 16), Ui.dp(act, 9));
                LinearLayout.LayoutParams lp = Ui.lp(-2, -2);
                lp.topMargin = Ui.dp(act, 12);
                lp.bottomMargin = Ui.dp(act, 4);
                // The gap depends on i > 0, so spacing follows array position rather than the
                // number of chips added.
                if (i > 0) lp.leftMargin = Ui.dp(act, 10);
                row.addView(chip, lp);
                chip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { main.openStoriesCategory(c.optString("slug"), c.optString("name")); }
                });
            }
            hsv.addView(row);
            body.addView(hsv, Ui.lpMatchWrap());
        }

        // Continue reading — in-progress books, when the payload has them.
        JSONArray cont = d.optJSONArray("continue_reading");
        // true selects the wide 240dp continue-reading cards.
        if (cont != null && cont.length() > 0) {
            body.addView(sectionHeader("পড়া চালিয়ে যান", R.drawable.ic_menu_book, null));
            body.addView(bookRow(cont, true));
        }

        // Status row
        body.addView(sectionHeader("স্ট্যাটাস", R.drawable.ic_stories, null));
        // An empty host is added first and Statuses.renderRow fills it. Being added last, it forms
        // the bottom of the page.
        statusHost = Ui.col(act);
        LinearLayout.LayoutParams shp = Ui.lpMatchWrap(); shp.topMargin = Ui.dp(act, 10);
        body.addView(statusHost, shp);
        Statuses.renderRow(act, statusHost);
    }

    /** A promoted story or book card: tinted premium background, "★ প্রমোটেড"
     *  badge, cropped cover, title and meta line, plus the shine accent. */
    private View promotedCard(final JSONObject s) {
        // A kind of "book" drives everything book-specific in this card: cover proportions, the
        // chapter-count meta, the kind chip label and the openBook tap target. Any other kind is
        // treated as a story.
        final boolean isBook = "book".equals(s.optString("kind"));
        FrameLayout card = new FrameLayout(act);
        card.setBackground(Premium.tintedPremium(act, 0xFF08503A, 0xFF0B6E4F, 0xFF8A6508, 18));
        card.setElevation(Ui.dp(act, 3));
        LinearLayout content = Ui.row(act);
        content.setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14));
        // Cover on the LEFT — books get a taller book-shaped cover.
        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(act, 12)));
        // Books get 72×98dp, stories 84×104dp.
        content.addView(cover, Ui.lp(Ui.dp(act, isBook ? 72 : 84), Ui.dp(act, isBook ? 98 : 104)));
        String co = s.optString("cover", "");
        // No image load starts when the cover is empty or the literal text "null", which optString
        // returns for a JSON null. The gradient background then stays visible.
        if (!co.isEmpty() && !"null".equals(co)) Img.load(co, cover, false);
        // Text column on the RIGHT.
        LinearLayout txt = Ui.col(act);
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; tp.leftMargin = Ui.dp(act, 14);
        content.addView(txt, tp);
        // badge row: promoted chip, then a small kind chip
        LinearLayout badges = Ui.row(act);
        TextView promo = Ui.text(act, "★ প্রমোটেড", 11.5f, 0xFF0B3D24, Ui.sansBold());
        promo.setBackground(Premium.goldSurface(act, 999));
        promo.setPadding(Ui.dp(act, 10), Ui.dp(act, 3), Ui.dp(act, 10), Ui.dp(act, 3));
        badges.addView(promo);
        TextView kind = Ui.text(act, isBook ? "বই" : "গল্প", 11.5f, 0xFFF6D97B, Ui.sansBold());
        LinearLayout.LayoutParams klp = Ui.lp(-2, -2); klp.leftMargin = Ui.dp(act, 8);
        badges.addView(kind, klp);
        txt.addView(badges, Ui.lpMatchWrap());
        // big title (source field is `title`)
        TextView title = Ui.text(act, s.optString("title"), 17f, 0xFFFFFFFF, Ui.serifBold());
        title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ttp = Ui.lpMatchWrap(); ttp.topMargin = Ui.dp(act, 7);
        txt.addView(title, ttp);
        // author · books: chapter count, stories: read time (from the home payload)
        String meta = Cards.authorName(s);
        // The separator is added only when an author name comes before it. For example, author "A"
        // with 12 chapters gives "A", the separator, then the count; no author gives just the
        // count; a book with 0 chapters keeps only the author.
        if (isBook && s.optInt("chapters") > 0) meta += (meta.isEmpty() ? "" : "  ·  ")
                + Ui.bn(s.optInt("chapters")) + " অধ্যায়";
        else if (!isBook && s.optInt("minutes") > 0) meta += (meta.isEmpty() ? "" : "  ·  ")
                + Ui.bn(s.optInt("minutes")) + " মিনিটে পড়া যাবে";
        // With neither an author nor a count, the meta line is left out.
        if (!meta.isEmpty()) {
            TextView authorTv = Ui.text(act, meta, 12.5f, Ui.alpha(0xFFFFFFFF, 215), Ui.sans());
            authorTv.setMaxLines(1); authorTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams apl = Ui.lpMatchWrap(); apl.topMargin = Ui.dp(act, 4);
            txt.addView(authorTv, apl);
        }
        card.addView(content, new FrameLayout.LayoutParams(-1, -2));

        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                // Books are opened by id and title, stories by passing the whole object.
                if (isBook) Cards.openBook(act, s.optInt("id"), s.optString("title"));
                else Cards.openStory(act, s);
            }
        });
        Premium.shine(card);
        return card;
    }

    /** Feed post preview card for the home feed section — opens the full feed. */
    private View feedPreviewCard(final JSONObject f) {
        LinearLayout card = Ui.card(act);
        card.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12));
        LinearLayout head = Ui.row(act);
        // author can be a string or a nested object {name, avatar}
        String an = f.optString("author", "");
        JSONObject ao = f.optJSONObject("author");
        if (ao != null) an = ao.optString("name", "");
        // A top-level avatar wins; the nested author avatar is only a fallback.
        String av = f.optString("avatar", "");
        if (av.isEmpty() && ao != null) av = ao.optString("avatar", "");
        head.addView(Cards.avatarView(act, av, 40));
        LinearLayout who = Ui.col(act);
        LinearLayout.LayoutParams wlp = Ui.lp(0, -2); wlp.weight = 1; wlp.leftMargin = Ui.dp(act, 11);
        head.addView(who, wlp);
        who.addView(Ui.text(act, an, 14.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        // A zero or missing time hides the relative-time line instead of showing an age counted
        // from zero.
        long t = f.optLong("time");
        if (t > 0) who.addView(Ui.text(act, Ui.relTime(t), 12f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        card.addView(head, Ui.lpMatchWrap());
        // The stripped text may be empty; then no body line is added and the card shows only the
        // author row.
        String txt = Ui.stripHtml(f.optString("text", ""));
        if (!txt.isEmpty()) {
            TextView tv = Ui.text(act, txt, 14.5f, 0xFF17211C, Ui.sans());
            tv.setMaxLines(3); tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(act, 8);
            card.addView(tv, tp);
        }
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { act.startActivity(new Intent(act, FeedActivity.class)); }
        });
        return card;
    }

    /** Fallback feed entry card when there is no preview — tapping opens the full feed. */
    private View feedEntryCard() {
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.cardBg(act));
        card.setElevation(Ui.dp(act, 2));
        card.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 16), Ui.dp(act, 14));
        // rounded tile with the RSS feed icon
        LinearLayout tile = Ui.col(act);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(Ui.round(act, 0xFFDFEEE5, 14));
        tile.addView(Ui.icon(act, R.drawable.ic_rss_feed, 26, 0xFF0B6E4F));
        card.addView(tile, Ui.lp(Ui.dp(act, 48), Ui.dp(act, 48)));
        LinearLayout txt = Ui.col(act);
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; tp.leftMargin = Ui.dp(act, 12);
        card.addView(txt, tp);
        txt.addView(Ui.text(act, "সদস্যদের ফিড", 16f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        txt.addView(Ui.text(act, "ছোট পোস্ট, লাইক আর মন্তব্যে আড্ডা দিন", 12.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        card.addView(Ui.icon(act, R.drawable.ic_chevron_right, 22, 0xFF64736A));
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { act.startActivity(new Intent(act, FeedActivity.class)); }
        });
        return card;
    }

    /** A horizontal book row: cover-art cards, or wide continue-reading cards when cont is set. */
    private View bookRow(JSONArray books, boolean cont) {
        // Shared by the library row and the continue-reading row. shown counts only the cards
        // actually added, so the first real card gets no left gap even after skipped non-object
        // entries.
        HorizontalScrollView hsv = new HorizontalScrollView(act);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.TOP);
        int shown = 0;
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.optJSONObject(i);
            if (b == null) continue;
            View book = cont ? continueCard(b) : bookCoverCard(b);
            // continue cards are 240dp wide, cover cards 128dp
            int cardDp = cont ? 240 : 128;
            LinearLayout.LayoutParams cp = Ui.lp(Ui.dp(act, cardDp), -2);
            cp.topMargin = Ui.dp(act, 12);
            cp.bottomMargin = Ui.dp(act, 4);
            if (shown > 0) cp.leftMargin = Ui.dp(act, 12);
            row.addView(book, cp);
            shown++;
        }
        hsv.addView(row);
        // Here the bleed margins are set on the scroll view itself, so callers add it without
        // layout params.
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
        hp.leftMargin = -Ui.dp(act, 16);
        hp.rightMargin = -Ui.dp(act, 16);
        row.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), 0);
        hsv.setLayoutParams(hp);
        return hsv;
    }

    /** Cover-art card (~128dp wide): cover, title, author, chapter count. Tapping
     *  opens the book via Cards.openBook. */
    private View bookCoverCard(final JSONObject b) {
        // The cover is fixed at 128×176dp, matching the 128dp card width that bookRow assigns.
        LinearLayout card = Ui.col(act);
        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(act, 14)));
        card.addView(cover, Ui.lp(Ui.dp(act, 128), Ui.dp(act, 176)));
        String co = b.optString("cover", "");
        if (!co.isEmpty() && !"null".equals(co)) Img.load(co, cover, false);

        TextView title = Ui.text(act, b.optString("title"), 14.5f, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ttp = Ui.lpMatchWrap(); ttp.topMargin = Ui.dp(act, 8);
        card.addView(title, ttp);
        String a = Cards.authorName(b);
        if (!a.isEmpty()) {
            TextView auth = Ui.text(act, a, 12f, 0xFF64736A, Ui.sans());
            auth.setMaxLines(1); auth.setEllipsize(android.text.TextUtils.TruncateAt.END);
            card.addView(auth, Ui.lpMatchWrap());
        }
        // Zero or missing chapters leave out the count line.
        int ch = b.optInt("chapters");
        if (ch > 0) {
            TextView cl = Ui.text(act, Ui.bn(ch) + " অধ্যায়", 12f, 0xFF08503A, Ui.sansSemi());
            LinearLayout.LayoutParams clp = Ui.lpMatchWrap(); clp.topMargin = Ui.dp(act, 2);
            card.addView(cl, clp);
        }
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) { Cards.openBook(act, b.optInt("id"), b.optString("title")); }
        });
        return card;
    }

    /** Wide "continue reading" card: mini cover + title + chapter progress bar. */
    private View continueCard(final JSONObject b) {
        LinearLayout card = Ui.row(act);
        card.setBackground(Ui.cardBg(act));
        card.setElevation(Ui.dp(act, 2));
        card.setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12));

        ImageView cover = new ImageView(act);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(act, 10)));
        card.addView(cover, Ui.lp(Ui.dp(act, 54), Ui.dp(act, 74)));
        String co = b.optString("cover", "");
        if (!co.isEmpty() && !"null".equals(co)) Img.load(co, cover, false);

        LinearLayout txt = Ui.col(act);
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; tp.leftMargin = Ui.dp(act, 12);
        card.addView(txt, tp);
        TextView title = Ui.text(act, b.optString("title"), 15f, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(title, Ui.lpMatchWrap());

        // read_chapter_no is the chapter to resume and chapters the total. For example, ch 3 and
        // tot 10 give the resume text plus 3/10 and a bar at 0.3; ch 0 gives the start-reading
        // text with no fraction and no bar.
        int ch = b.optInt("read_chapter_no"), tot = b.optInt("chapters");
        String prog = (ch > 0 ? "অধ্যায় " + Ui.bn(ch) + " থেকে পড়ুন" : "পড়া শুরু করুন");
        if (tot > 0 && ch > 0) prog += "  ·  " + Ui.bn(ch) + "/" + Ui.bn(tot);
        TextView pl = Ui.text(act, prog, 12.5f, 0xFF08503A, Ui.sansSemi());
        LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(act, 4);
        txt.addView(pl, plp);
        // Requiring tot > 0 avoids dividing by zero. Math.min caps the fraction at 1 when the
        // resume chapter exceeds the total, so ch 12 of 10 gives a full bar.
        if (tot > 0 && ch > 0) {
            LinearLayout bar = Ui.progressBar(act, Math.min(1f, (float) ch / tot), 6);
            LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(act, 8);
            txt.addView(bar, bp);
        }
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                // open the chapter last read, else the book
                int rid = b.optInt("read_chapter_id");
                if (rid > 0) Cards.openStoryById(act, rid, b.optString("title"));
                else Cards.openBook(act, b.optInt("id"), b.optString("title"));
            }
        });
        return card;
    }

    /** Section header: icon chip + serif title + optional "all" link. */
    private View sectionHeader(String title, int accent) { return sectionHeader(title, accent, null); }

    /**
     * Builds a section heading row with 26dp of space above it. With a click handler, a trailing
     * see-all link is shown and wired to it; with null, a short decorative dash takes its place,
     * so every header ends with something.
     */
    private View sectionHeader(String title, int iconRes, View.OnClickListener onAll) {
        LinearLayout row = Ui.row(act);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap();
        rp.topMargin = Ui.dp(act, 26);
        row.setLayoutParams(rp);
        // section icon on a soft chip
        LinearLayout chip = Ui.col(act);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(Ui.round(act, 0xFFDFEEE5, 10));
        chip.addView(Ui.icon(act, iconRes, 20, 0xFF0B6E4F));
        row.addView(chip, Ui.lp(Ui.dp(act, 36), Ui.dp(act, 36)));
        TextView t = Ui.text(act, title, 19f, 0xFF08503A, Ui.serifBold());
        // The title takes all leftover width, which pushes the link or dash to the right edge.
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; tp.leftMargin = Ui.dp(act, 10);
        row.addView(t, tp);
        if (onAll != null) {
            LinearLayout all = Ui.row(act);
            all.setPadding(Ui.dp(act, 10), Ui.dp(act, 6), Ui.dp(act, 4), Ui.dp(act, 6));
            all.addView(Ui.text(act, "সব দেখুন", 13.5f, 0xFF0B6E4F, Ui.sansBold()));
            all.addView(Ui.icon(act, R.drawable.ic_chevron_right, 18, 0xFF0B6E4F));
            all.setOnClickListener(onAll);
            row.addView(all);
        } else {
            // decorative dash accent
            View line = new View(act);
            line.setBackgroundColor(0xFFB07D10);
            row.addView(line, Ui.lp(Ui.dp(act, 34), Ui.dp(act, 3)));
        }
        return row;
    }
}
