/*
 * Shows one user's public profile. onCreate builds a fixed top bar and a scrolling body, then load
 * fetches /author/{userId} and render rebuilds the whole body from the returned JSON. The fields
 * userId, author, following and followers are shared with the callbacks: load sets following and
 * followers from the response, and toggleFollow then changes them before the server answers,
 * keeping the follow button and the followers stat in step through updateFollowBtn and the
 * followersStat view. render starts a separate badge request that fills its own card when it
 * answers, so the badges may appear after the rest of the page. A successful subscribe calls load
 * again, so the page is rebuilt from fresh data.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public author profile. Premium hero card with gradient name, bio, stat boxes,
 * follow + message, subscription/commission actions, badges and published
 * stories/books.
 */
public class AuthorActivity extends Activity {
    /**
     * Taken from the "user_id" extra, or 0 when the extra is absent; every request path on this
     * screen is built from it.
     */
    private int userId;
    /**
     * Scrolling content column that load and render clear and refill on every fetch.
     */
    private LinearLayout body;
    /**
     * followBtn is only created on another user's profile, so it can stay null and updateFollowBtn
     * checks for that; followersStat is replaced by each render so toggleFollow always updates the
     * visible number.
     */
    private TextView followBtn, followersStat;
    /**
     * Local follow state, first set from the author response and then flipped by toggleFollow
     * before the server confirms it.
     */
    private boolean following;
    /**
     * Follower count shown in the stat box; local changes are clamped so it never goes below zero.
     */
    private int followers;
    /**
     * Last successful author response, kept so the all-badges button can read the name later; null
     * until the first load succeeds.
     */
    private JSONObject author;

    /**
     * Fonts and the stored session are set up before any view is built or request sent. The title
     * falls back to a fixed label when the "name" extra is missing or empty. load runs last, after
     * setContentView, so the spinner goes into a body that is already on screen.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        Session.restore(this);
        userId = getIntent().getIntExtra("user_id", 0);
        String passedName = getIntent().getStringExtra("name");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, (passedName == null || passedName.isEmpty()) ? "লেখকের প্রোফাইল" : passedName),
                Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        // Zero height with weight 1 lets the scroll view take all the height left below the top
        // bar.
        LinearLayout.LayoutParams slp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        slp.weight = 1;
        root.addView(sv, slp);
        setContentView(root);
        load();
    }

    /**
     * Replaces the body with a spinner, then fetches the author. On success it stores the response
     * and seeds following (default false) and followers (0 when missing) before calling render,
     * because render reads both values for the button and the stat box. On failure the body shows
     * an error box whose retry click calls load again, which repeats the whole cycle.
     */
    private void load() {
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/author/" + userId, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                author = data;
                following = data.optBoolean("is_following", false);
                followers = data.optInt("followers");
                render(data);
            }

            @Override public void err(String msg, int code) {
                body.removeAllViews();
                body.addView(Ui.errorBox(AuthorActivity.this, msg, new View.OnClickListener() {
                    @Override public void onClick(View v) { load(); }
                }));
            }
        });
    }

    /**
     * Rebuilds the whole body from d in a fixed order: hero card, stat row, follow and message
     * actions, subscription and commission cards, shelf button, certificates, badges card, then
     * stories and books, with an empty note when neither list has entries. Visitor-only sections
     * are skipped when is_me is true. Click handlers capture d, so they use the values from this
     * render.
     */
    private void render(final JSONObject d) {
        body.removeAllViews();
        // Each equipped item is optional. Without an "equipped" object all three are null, which
        // gives the default hero fill, an avatar without a frame and a white name.
        JSONObject equipped = d.optJSONObject("equipped");
        JSONObject cover = equipped != null ? equipped.optJSONObject("cover") : null;
        JSONObject frame = equipped != null ? equipped.optJSONObject("frame") : null;
        JSONObject color = equipped != null ? equipped.optJSONObject("color") : null;

        // hero card with the equipped profile cover or the default premium fill
        LinearLayout hero = Ui.col(this);
        if (cover != null) {
            // Each of the three cover colours has its own default passed to Ui.parseColor, so the
            // three colours are parsed independently.
            hero.setBackground(Premium.tintedPremium(this, Ui.parseColor(cover.optString("c1"), 0xFF0B6E4F),
                    Ui.parseColor(cover.optString("c2"), 0xFF08503A),
                    Ui.parseColor(cover.optString("c3"), 0xFF063B2A), 20));
        } else {
            hero.setBackground(Premium.emeraldGold(this, 20));
        }
        hero.setElevation(Ui.dp(this, 3));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 22));
        LinearLayout.LayoutParams heroLp = Ui.lpMatchWrap();
        heroLp.topMargin = Ui.dp(this, 8);
        body.addView(hero, heroLp);

        hero.addView(framedAvatar(d.optString("avatar", ""), frame, 92));
        // The name colour comes from the equipped colour's c1. White is used when no colour is
        // equipped, and white is also the default passed to parseColor.
        int nameColor = color != null ? Ui.parseColor(color.optString("c1"), 0xFFFFFFFF) : 0xFFFFFFFF;
        // name + member badge, centred
        LinearLayout nameRow = Ui.row(this);
        nameRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nrLp = Ui.lpMatchWrap();
        nrLp.topMargin = Ui.dp(this, 12);
        hero.addView(nameRow, nrLp);
        TextView nameTv = Ui.text(this, d.optString("name"), 22, nameColor, Ui.serifBold());
        nameTv.setGravity(Gravity.CENTER);
        // The gradient runs from nameColor lightened by 0.5, through nameColor itself, to
        // nameColor shaded by 0.65. It is only applied when a colour is equipped, so the default
        // white name stays flat.
        if (color != null) { // recoloured name: gradient text
            Premium.gradientText(nameTv, Premium.lighten(nameColor, 0.5f), nameColor, Premium.shade(nameColor, 0.65f));
        }
        nameRow.addView(nameTv);
        // The crown icon is added after the name, in the same centred row, only for members.
        if (d.optBoolean("is_member", false)) {
            ImageView crown = Ui.icon(this, R.drawable.ic_workspace_premium, 20, 0xFFF6EBCB);
            LinearLayout.LayoutParams mc = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mc.leftMargin = Ui.dp(this, 6);
            nameRow.addView(crown, mc);
        }
        TextView handle = Ui.text(this, "@" + d.optString("username"), 14, Ui.alpha(0xFFFFFFFF, 210), Ui.sans());
        handle.setGravity(Gravity.CENTER);
        hero.addView(handle, Ui.lpMatchWrap());

        String lvlName = d.optString("level_name", "");
        // The level pill adds parts only when they are present. Level 3 with an empty level_name
        // and is_member false shows just the level word and number; a non-empty level_name adds a
        // dot separator and the name, and membership appends a third part.
        TextView lvl = Ui.text(this, "লেভেল " + Ui.bn(Integer.valueOf(d.optInt("level")))
                + (lvlName.isEmpty() ? "" : " · " + lvlName) + (d.optBoolean("is_member", false) ? "  ·  মেম্বার" : ""),
                13, 0xFF063B2A, Ui.sansBold());
        lvl.setBackground(Ui.round(this, 0xFFF6EBCB, 999));
        lvl.setPadding(Ui.dp(this, 14), Ui.dp(this, 5), Ui.dp(this, 14), Ui.dp(this, 5));
        LinearLayout.LayoutParams lvlLp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lvlLp.topMargin = Ui.dp(this, 12);
        hero.addView(lvl, lvlLp);

        // The bio is hidden when it is blank or is the literal text "null". Otherwise its HTML is
        // stripped before it is shown.
        String bio = d.optString("bio", "").trim();
        if (!bio.isEmpty() && !"null".equals(bio)) {
            TextView bioTv = Ui.text(this, Ui.stripHtml(bio), 14, Ui.alpha(0xFFFFFFFF, 235), Ui.sans());
            bioTv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bio2Lp = Ui.lpMatchWrap();
            bio2Lp.topMargin = Ui.dp(this, 12);
            hero.addView(bioTv, bio2Lp);
        }
        // A missing or non-positive joined value hides this line; otherwise Ui.relTime formats it.
        long joined = d.optLong("joined");
        if (joined > 0) {
            TextView j = Ui.text(this, "\u09af\u09cb\u0997 \u09a6\u09bf\u09af\u09bc\u09c7\u099b\u09c7\u09a8: " + Ui.relTime(joined),
                    12, Ui.alpha(0xFFFFFFFF, 190), Ui.sans());
            j.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams jLp = Ui.lpMatchWrap();
            jLp.topMargin = Ui.dp(this, 8);
            hero.addView(j, jLp);
        }

        // stat boxes, then follow + message
        LinearLayout counts = Ui.row(this);
        LinearLayout.LayoutParams cLp = Ui.lpMatchWrap();
        cLp.topMargin = Ui.dp(this, 16);
        body.addView(counts, cLp);
        // Five boxes share the row with equal weights; only the first has no left margin, so the
        // gaps between them are even.
        counts.addView(statBox(Ui.bn(Integer.valueOf(d.optInt("posts"))), "লেখা", true, null));
        // The followers number view is kept in a field so toggleFollow can change it without a
        // rebuild. Its box is built with a null num because statBox uses the view passed in.
        followersStat = statValue(Ui.bn(followers));
        counts.addView(statBox(null, "\u09ab\u09b2\u09cb\u09af\u09bc\u09be\u09b0", false, followersStat));
        counts.addView(statBox(Ui.bn(Integer.valueOf(d.optInt("following"))), "ফলোইং", false, null));
        counts.addView(statBox(Ui.bn(Integer.valueOf(d.optInt("badges"))), "ব্যাজ", false, null));
        counts.addView(statBox(Ui.bn(Integer.valueOf(d.optInt("love_received"))), "লাভ", false, null));

        // Follow and message buttons exist only on another user's profile; on the visitor's own
        // profile followBtn is never set here.
        if (!d.optBoolean("is_me", false)) {
            LinearLayout actions = Ui.row(this);
            LinearLayout.LayoutParams aLp = Ui.lpMatchWrap();
            aLp.topMargin = Ui.dp(this, 16);
            body.addView(actions, aLp);
            followBtn = Ui.text(this, "", 15.5f, 0xFFFFFFFF, Ui.sansBold());
            followBtn.setGravity(Gravity.CENTER);
            followBtn.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 14));
            LinearLayout.LayoutParams fl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            fl.weight = 1;
            actions.addView(followBtn, fl);
            // The button is created with empty text, and updateFollowBtn gives it its label,
            // colour and background from the current following value.
            updateFollowBtn();
            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { toggleFollow(); }
            });

            LinearLayout msgBtn = Ui.row(this);
            msgBtn.setGravity(Gravity.CENTER);
            msgBtn.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
            msgBtn.setPadding(Ui.dp(this, 18), Ui.dp(this, 13), Ui.dp(this, 18), Ui.dp(this, 13));
            msgBtn.addView(Ui.icon(this, R.drawable.ic_mail, 20, 0xFF08503A));
            TextView mt = Ui.text(this, "মেসেজ", 15.5f, 0xFF08503A, Ui.sansBold());
            LinearLayout.LayoutParams mtLp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mtLp.leftMargin = Ui.dp(this, 8);
            msgBtn.addView(mt, mtLp);
            LinearLayout.LayoutParams ml = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            ml.weight = 1;
            ml.leftMargin = Ui.dp(this, 12);
            actions.addView(msgBtn, ml);
            msgBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The chat opens with the name and avatar from this render's data.
                    Cards.openChat(AuthorActivity.this, userId, d.optString("name"), d.optString("avatar", ""));
                }
            });
        }

        // monthly author subscription; not shown on the visitor's own profile
        if (!d.optBoolean("is_me", false)) {
            int subPrice = d.optInt("sub_price");
            // The card appears only for a positive price; a missing sub_price reads as 0 and hides
            // it.
            if (subPrice > 0) {
                boolean subActive = d.optBoolean("sub_active", false);
                // When Common.dateTs returns an empty string, the active description leaves out
                // the date prefix.
                String subUntil = Common.dateTs(d.optLong("sub_until"));
                LinearLayout subCard = Ui.card(this);
                subCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                        Ui.dp(this, 16), Ui.dp(this, 14));
                subCard.addView(Ui.text(this, subActive
                                ? "\u09b8\u09be\u09ac\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u09b8\u0995\u09cd\u09b0\u09bf\u09af\u09bc \u0986\u099b\u09c7"
                                : "লেখককে সাবস্ক্রাইব করুন",
                        15.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
                TextView subDesc = Ui.text(this,
                        subActive
                                ? ((subUntil.isEmpty() ? "" : subUntil + " পর্যন্ত ")
                                        + "\u09a4\u09be\u09b0 \u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u09b2\u09c7\u0996\u09be \u09ab\u09cd\u09b0\u09bf \u09aa\u09a1\u09bc\u09a4\u09c7 \u09aa\u09be\u09b0\u099b\u09c7\u09a8\u0964")
                                : ("মাসে " + Ui.bn(Integer.valueOf(subPrice))
                                        + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f\u09c7 \u09a4\u09be\u09b0 \u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u09b2\u09c7\u0996\u09be \u09ab\u09cd\u09b0\u09bf \u09aa\u09a1\u09bc\u09c1\u09a8\u0964"),
                        13, 0xFF64736A, Ui.sans());
                LinearLayout.LayoutParams sdLp = Ui.lpMatchWrap();
                sdLp.topMargin = Ui.dp(this, 4);
                subCard.addView(subDesc, sdLp);
                // Only visitors without an active subscription get the button; an active
                // subscription shows text only.
                if (!subActive) {
                    TextView subBtn = Common.goldBtn(this, "সাবস্ক্রাইব করুন · " + Ui.bn(subPrice)
                            + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f/\u09ae\u09be\u09b8");
                    subBtn.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
                    LinearLayout.LayoutParams sbLp = Ui.lpMatchWrap();
                    sbLp.topMargin = Ui.dp(this, 12);
                    subCard.addView(subBtn, sbLp);
                    subBtn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The dialog reads sub_price again from d. This is the same number as
                            // subPrice, because both come from this render's data.
                            Ui.confirm(AuthorActivity.this,
                                    "সাবস্ক্রাইব করবেন?",
                                    d.optString("name") + "-এর মাসিক সাবস্ক্রিপশন " + Ui.bn(d.optInt("sub_price"))
                                            + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f\u0964",
                                    "সাবস্ক্রাইব করুন", new Runnable() {
                                        @Override public void run() {
                                            // Sends an empty JSON body. On success a returned
                                            // balance, if present, updates the stored points, a
                                            // toast is shown, and load refetches so the card
                                            // switches to its active state from server data.
                                            Common.post(AuthorActivity.this, "/author/" + userId + "/subscribe",
                                                    new JSONObject(), new Common.BodyCb() {
                                                @Override public void render(JSONObject r) {
                                                    if (r.has("balance")) {
                                                        AppData.setPoints(r.optInt("balance"));
                                                    }
                                                    Common.toast(AuthorActivity.this,
                                                            "\u09b8\u09be\u09ac\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u099a\u09be\u09b2\u09c1 \u09b9\u09af\u09bc\u09c7\u099b\u09c7!");
                                                    load();
                                                }
                                            });
                                        }
                                    });
                        }
                    });
                }
                Common.add(body, subCard, 16);
            }

            // commission order button, only when the author has commissions open
            JSONObject commOpen = d.optJSONObject("commission");
            // The button is hidden when the commission object is missing or open is false; the
            // price shows 0 when it is missing.
            if (commOpen != null && commOpen.optBoolean("open", false)) {
                TextView ordBtn = Ui.ghostBtn(this, "কমিশন অর্ডার করুন · " + Ui.bn(commOpen.optInt("price"))
                        + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f");
                Common.add(body, ordBtn, 12);
                ordBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Opens CommissionsActivity with no extras.
                        startActivity(new Intent(AuthorActivity.this, CommissionsActivity.class));
                    }
                });
            }
        }

        // author's bookshelf
        TextView shelfBtn = Ui.ghostBtn(this, "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09a4\u09be\u0995 \u09a6\u09c7\u0996\u09c1\u09a8");
        // The shelf button is shown on every profile, including the visitor's own, and passes the
        // user id and name to AuthorShelfActivity.
        Common.add(body, shelfBtn, 12);
        shelfBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent shelf = new Intent(AuthorActivity.this, AuthorShelfActivity.class);
                shelf.putExtra("user_id", userId);
                shelf.putExtra("name", d.optString("name", ""));
                startActivity(shelf);
            }
        });

        // Certificates are drawn by Premium into their own column. The column is added before the
        // badges header, so it keeps this position in the body whatever it ends up holding.
        LinearLayout certBox = Ui.col(this);
        body.addView(certBox, Ui.lpMatchWrap());
        Premium.renderCertificates(this, certBox, userId, d.optString("name", ""));

        body.addView(Ui.sectionHeader(this, "ব্যাজ", R.drawable.ic_workspace_premium));
        final LinearLayout badgeBox = Ui.card(this);
        badgeBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams bbLp = Ui.lpMatchWrap();
        bbLp.topMargin = Ui.dp(this, 12);
        body.addView(badgeBox, bbLp);
        badgeBox.addView(Ui.text(this, "ব্যাজ লোড হচ্ছে…", 13.5f, 0xFF64736A, Ui.sans()));
        // Badge data comes from a second request started after the profile has been drawn. The
        // card shows a loading line until ok or err replaces its contents, and the callback always
        // fills the badgeBox created in this render.
        Api.get("/badges?user=" + userId, new Api.Cb() {
            @Override public void ok(JSONObject r) { renderBadgePreview(badgeBox, r); }
            @Override public void err(String msg, int code) {
                badgeBox.removeAllViews();
                badgeBox.addView(Ui.text(AuthorActivity.this, "ব্যাজ দেখা যাচ্ছে না", 13.5f, 0xFF64736A, Ui.sans()));
            }
        });

        JSONArray stories = d.optJSONArray("stories");
        if (stories != null && stories.length() > 0) {
            body.addView(Ui.sectionHeader(this, "গল্প ও লেখা", R.drawable.ic_menu_book));
            // Null entries are skipped, and each card gets a 12dp gap above it; the book loop
            // below follows the same rule.
            for (int i = 0; i < stories.length(); i++) {
                JSONObject st = stories.optJSONObject(i);
                if (st == null) continue;
                View c = Cards.storyCard(this, st);
                LinearLayout.LayoutParams cl = Ui.lpMatchWrap();
                cl.topMargin = Ui.dp(this, 12);
                body.addView(c, cl);
            }
        }
        JSONArray books = d.optJSONArray("books");
        if (books != null && books.length() > 0) {
            body.addView(Ui.sectionHeader(this, "বই", R.drawable.ic_library_books));
            for (int i = 0; i < books.length(); i++) {
                JSONObject bk = books.optJSONObject(i);
                if (bk == null) continue;
                View c = Cards.bookCard(this, bk, false);
                LinearLayout.LayoutParams cl = Ui.lpMatchWrap();
                cl.topMargin = Ui.dp(this, 12);
                body.addView(c, cl);
            }
        }
        // The empty note appears only when both lists are missing or empty. For example, zero
        // stories and one book shows only the book section.
        if ((stories == null || stories.length() == 0) && (books == null || books.length() == 0)) {
            body.addView(Ui.emptyText(this, "এই লেখকের এখনো কোনো প্রকাশিত লেখা নেই।"));
        }
    }

    /**
     * Public static form so other screens can draw the same framed avatar. Both overloads pass
     * straight through to Premium.framedAvatar, and render uses size 92.
     */
    public static View framedAvatar(Activity a, String avatar, JSONObject frame, int size) {
        return Premium.framedAvatar(a, avatar, frame, size);
    }

    private View framedAvatar(String avatar, JSONObject frame, int size) {
        return framedAvatar(this, avatar, frame, size);
    }

    private TextView statValue(String num) {
        TextView tv = Ui.text(this, num, 16, 0xFF17211C, Ui.sansBold());
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * Builds one card with zero width and weight 1, so the boxes share the row equally. When tv is
     * non-null it is used in place of a new value view built from num; this is how the followers
     * box keeps a view that can be updated. first removes the left margin.
     */
    private View statBox(String num, String label, boolean first, TextView tv) {
        LinearLayout box = Ui.card(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        if (!first) lp.leftMargin = Ui.dp(this, 8);
        box.setLayoutParams(lp);
        box.addView(tv != null ? tv : statValue(num), Ui.lpMatchWrap());
        TextView l = Ui.text(this, label, 11.5f, 0xFF64736A, Ui.sans());
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ll = Ui.lpMatchWrap();
        ll.topMargin = Ui.dp(this, 2);
        box.addView(l, ll);
        return box;
    }

    /**
     * Returns early when followBtn was never created on this screen. Otherwise it sets the text,
     * text colour and background for the current state: outlined when following, filled when not.
     */
    private void updateFollowBtn() {
        if (followBtn == null) return;
        followBtn.setText(following ? "ফলো করছেন" : "ফলো করুন");
        followBtn.setTextColor(following ? 0xFF08503A : 0xFFFFFFFF);
        followBtn.setBackground(following
                ? Ui.roundStroke(this, 0xFFDFEEE5, 14, 0xFF0B6E4F, 1)
                : Ui.round(this, 0xFF0B6E4F, 14));
    }

    /**
     * Applies the change before the request: it flips following, moves followers by one (never
     * below 0) and refreshes the button and the stat. On success the server's following and
     * followers replace the local values, and the local ones are kept when a key is absent. On
     * error following returns to was and followers is moved back. Example: with 10 followers and
     * not following, a click shows 11, and an error brings it back to 10.
     */
    private void toggleFollow() {
        final boolean was = following;
        following = !was;
        followers = Math.max(0, followers + (was ? -1 : 1));
        updateFollowBtn();
        if (followersStat != null) followersStat.setText(Ui.bn(Integer.valueOf(followers)));
        Api.post("/author/" + userId + "/follow", new JSONObject(), new Api.Cb() {
            @Override public void ok(JSONObject r) {
                following = r.optBoolean("following", following);
                followers = r.optInt("followers", followers);
                // -1 stands for no points in the reply, so only a value of 0 or more updates the
                // stored balance.
                int bal = r.optInt("points", -1);
                if (bal >= 0) AppData.setPoints(bal);
                updateFollowBtn();
                if (followersStat != null) followersStat.setText(Ui.bn(Integer.valueOf(followers)));
            }

            @Override public void err(String msg, int code) {
                following = was;
                followers = Math.max(0, followers + (was ? 1 : -1));
                updateFollowBtn();
                if (followersStat != null) followersStat.setText(Ui.bn(Integer.valueOf(followers)));
                Toast.makeText(AuthorActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces the loading text with an earned/total heading, then lays out only earned badges, at
     * most 8 of them, four to a row. Items that are null or not earned are skipped and not
     * counted. When nothing is shown an empty note is added. The all-badges button is always
     * appended at the end.
     */
    private void renderBadgePreview(LinearLayout box, JSONObject r) {
        box.removeAllViews();
        JSONArray items = r.optJSONArray("items");
        int earned = r.optInt("earned_count");
        int total = r.optInt("total");
        box.addView(Ui.text(this, "অর্জিত " + Ui.bn(Integer.valueOf(earned)) + " / " + Ui.bn(Integer.valueOf(total)) + "টি ব্যাজ",
                14.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        LinearLayout currentRow = null;
        int shown = 0;
        if (items != null) {
            // The loop stops at 8 shown badges or at the end of items, whichever comes first. For
            // example, 10 items with 6 earned give rows of 4 and 2, and the two cells in the
            // second row each take half its width because every cell has weight 1.
            for (int i = 0; i < items.length() && shown < 8; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !item.optBoolean("earned", false)) continue;
                // A new row starts whenever shown is a multiple of 4, so the 1st and 5th earned
                // badges each open a row. Because shown starts at 0, currentRow is set before it
                // is first used.
                if (shown % 4 == 0) {
                    currentRow = Ui.row(this);
                    currentRow.setGravity(Gravity.TOP);
                    LinearLayout.LayoutParams rowLp = Ui.lpMatchWrap();
                    rowLp.topMargin = Ui.dp(this, 14);
                    box.addView(currentRow, rowLp);
                }
                View cell = BadgesActivity.medallion(this, item, true);
                LinearLayout.LayoutParams cellLp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                cellLp.weight = 1;
                currentRow.addView(cell, cellLp);
                shown++;
            }
        }
        if (shown == 0) {
            TextView empty = Ui.text(this,
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u09cd\u09af\u09be\u099c \u0985\u09b0\u09cd\u099c\u09bf\u09a4 \u09b9\u09af\u09bc\u09a8\u09bf\u0964",
                    13.5f, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams elp = Ui.lpMatchWrap();
            elp.topMargin = Ui.dp(this, 8);
            box.addView(empty, elp);
        }
        TextView all = Ui.ghostBtn(this, "সব ব্যাজ দেখুন");
        LinearLayout.LayoutParams allLp = Ui.lpMatchWrap();
        allLp.topMargin = Ui.dp(this, 16);
        box.addView(all, allLp);
        all.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(AuthorActivity.this, BadgesActivity.class);
                i.putExtra("user_id", userId);
                // The name comes from the stored author field rather than from this call's data,
                // and is empty if no profile has loaded.
                i.putExtra("name", author != null ? author.optString("name") : "");
                startActivity(i);
            }
        });
    }

}
