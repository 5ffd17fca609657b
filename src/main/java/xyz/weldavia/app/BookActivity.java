/*
 * Shows one book's detail screen. onCreate builds a fixed frame with a top bar and a scrolling
 * column, then load fetches /book/{id}, keeps the payload in book, and render rebuilds the whole
 * column from it. After each successful render, loadReviews fetches the reviews on their own and
 * paints them into reviewsBox, which render creates last, so reviews always follow a render. The
 * rate card, follow button and offline download each send their own requests and then refresh
 * through render, setText or loadReviews. The fields book, myStars, following and downloading are
 * the state these callbacks share, and a non-null book marks that a first load has succeeded.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Book detail screen: hero (cover/chips/stats), one-tap "Continue" resume,
 * the ordered chapter list with lock/unlock state, follow, offline download,
 * and a rate-and-review card for the user's own rating. The main content comes
 * from the /book/{id} payload; reviews are fetched separately.
 */
public class BookActivity extends Activity {
    /**
     * Book to show, read from the "book_id" intent extra; it is 0 when the extra is absent, and
     * every request path below is built from it.
     */
    private int bookId;
    /**
     * Scrolling content column. render clears and refills it on every pass, and load puts a
     * spinner or an error box in it while nothing has loaded yet.
     */
    private LinearLayout body;
    /**
     * Last successful /book/{id} payload. It stays null until the first load succeeds, and load,
     * onResume and the error callback use that null to tell a first load from a background
     * refresh. The rating callbacks write fresh "rating" objects into it.
     */
    private JSONObject book;
    /**
     * Mirrors the payload's "following" flag and is overwritten by each follow response;
     * followLabel reads it to pick the button text.
     */
    private boolean following = false;
    /**
     * Rebuilt by every render; toggleFollow disables and relabels whichever button this field
     * holds when its callback runs.
     */
    private TextView followBtn;
    /**
     * Zero means no stars chosen, and submit refuses to post while it is zero. It is reloaded from
     * rating.mine on each load and after each rate response, and star taps change it before
     * anything is sent.
     */
    private int myStars = 0;          // user's pending / existing star choice
    /**
     * Created at the end of render, so a reviews response that arrives while it is still null is
     * dropped.
     */
    private LinearLayout reviewsBox;  // container for the reviews list
    /**
     * Null until the first render; the download code checks it before relabelling.
     */
    private TextView downloadBtn;
    /**
     * True while a chapter-by-chapter download runs; it blocks a second start and makes
     * downloadLabel show the in-progress text.
     */
    private boolean downloading = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Fonts and the saved session are set up before any view is built or any request is sent
        // below.
        Ui.initFonts(this);
        Session.restore(this);
        bookId = getIntent().getIntExtra("book_id", 0);

        LinearLayout root = Ui.col(this); root.setBackgroundColor(-527382);
        Ui.applyInsets(root, true, false);
        // The top bar takes its title from the "title" extra, so it shows before the payload
        // arrives.
        root.addView(Ui.topBar(this, getIntent().getStringExtra("title")), Ui.lpMatchWrap());

        // setFillViewport stretches the body to at least the visible height, so a short spinner or
        // error box still fills the scroll area.
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        // Zero height with weight 1 lets the scroll view take all the height left under the top
        // bar.
        LinearLayout.LayoutParams svp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        svp.weight = 1; root.addView(sv, svp);
        setContentView(root);
        // book is still null here, so this first load shows the spinner.
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh when coming back to an already loaded book.
        if (book != null) load();
    }

    private void load() {
        // Only a first load shows the spinner; a refresh leaves the current content on screen
        // until the new payload replaces it.
        if (book == null) {
            body.removeAllViews();
            body.addView(Ui.spinner(this));
        }
        Api.get("/book/" + bookId, new Api.Cb() {
            public void ok(JSONObject d) {
                book = d;
                // A missing flag means not following, and a missing "mine" gives 0, meaning no own
                // rating yet.
                following = d.optBoolean("following", false);
                JSONObject rt = d.optJSONObject("rating");
                if (rt != null) myStars = rt.optInt("mine");
                // render must come before loadReviews because it creates the reviewsBox that the
                // reviews callback paints into.
                render();
                loadReviews();
            }
            public void err(String msg, int status) {
                if (book != null) return; // keep what we have on a background refresh
                body.removeAllViews();
                // The retry button calls load again, which still finds book null and so shows the
                // spinner before the next request.
                body.addView(Ui.errorBox(BookActivity.this, msg, new View.OnClickListener() {
                    public void onClick(View v) { load(); }
                }));
            }
        });
    }

    // ---------- render ----------

    private void render() {
        // Every view is rebuilt from book on each call, so anything held only in views, such as
        // text typed into the review field, is lost whenever render runs again.
        body.removeAllViews();
        JSONObject b = book;

        // Hero card: cover + chips + big title + author + rating + stats.
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 18));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        body.addView(card, Ui.lpMatchWrap());

        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient shows behind the cover until an image is loaded, and stays when the book
        // has no cover.
        cover.setBackground(Ui.gradient(-16028081, -16368854, Ui.dp(this, 14)));
        // Round the cover's corners.
        cover.setClipToOutline(true);
        // The outline uses the same 14 dp radius as the gradient, and setClipToOutline above makes
        // the loaded image follow it.
        cover.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline out) {
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Ui.dp(BookActivity.this, 14));
            }
        });
        card.addView(cover, Ui.lp(Ui.dp(this, 130), Ui.dp(this, 176)));
        String cov = b.optString("cover", "");
        // Both an empty string and the literal text "null", which optString returns for a JSON
        // null, mean there is no cover to load.
        if (!cov.isEmpty() && !"null".equals(cov)) Img.load(cov, cover, false);

        String sLabel = b.optString("status_label", "");
        // Without a status_label, the raw status picks one of two labels: "completed" or the
        // already localized completed word give the completed label, and anything else, including
        // an empty status, gives the ongoing one.
        if (sLabel.isEmpty()) {
            String s = b.optString("status", "");
            sLabel = "completed".equals(s) || "সমাপ্ত".equals(s) ? "সমাপ্ত" : "চলমান";
        }
        // done compares against the same label, so a label sent by the server also chooses the
        // chip colors.
        boolean done = "সমাপ্ত".equals(sLabel);
        LinearLayout chips = Ui.row(this);
        chips.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams chipP = Ui.lpMatchWrap();
        chipP.topMargin = Ui.dp(this, 14);
        card.addView(chips, chipP);
        chips.addView(Cards.chip(this, sLabel, done ? -594997 : -2101531,
                done ? -5210864 : -16232390));
        String cat = b.optString("category", "");
        if (!cat.isEmpty()) {
            TextView cc = Cards.chip(this, cat, -2101531, -16232390);
            LinearLayout.LayoutParams cp2 = Ui.lp(-2, -2);
            cp2.leftMargin = Ui.dp(this, 6);
            chips.addView(cc, cp2);
        }

        TextView title = Ui.text(this, b.optString("title"), 24, -15261412, Ui.serifBold());
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(this, 10); card.addView(title, tp);

        TextView auth = Ui.text(this, Cards.authorName(b), 14.5f, -10194070, Ui.sansSemi());
        auth.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap();
        ap.topMargin = Ui.dp(this, 4); card.addView(auth, ap);

        // Rating row under the hero meta, only when there are ratings.
        JSONObject rating = b.optJSONObject("rating");
        // A missing rating object or a count of 0 hides the whole rating row.
        if (rating != null && rating.optInt("count") > 0) {
            LinearLayout rr = Ui.row(this);
            rr.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rrp = Ui.lpMatchWrap();
            rrp.topMargin = Ui.dp(this, 8); card.addView(rr, rrp);
            // Passing null for tappable builds display-only stars.
            rr.addView(starsRow(rating.optDouble("avg"), 18, null));
            // The average is printed through String.valueOf, so a value of 4.0 shows as "4.0", not
            // "4".
            TextView rn = Ui.text(this, Ui.bn(String.valueOf(rating.optDouble("avg")))
                    + " (" + Ui.bn(rating.optInt("count")) + "টি রেটিং)", 13.5f, -10194070, Ui.sansSemi());
            LinearLayout.LayoutParams rnp = Ui.lp(-2, -2);
            rnp.leftMargin = Ui.dp(this, 8); rr.addView(rn, rnp);
        }

        // Engagement stats — chapters / loves / views / followers.
        LinearLayout stats = Ui.row(this);
        stats.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(this, 14); card.addView(stats, sp);
        // optInt gives 0 for any missing count, so each stat always shows a number.
        stats.addView(Cards.stat(this, R.drawable.ic_menu_book, Ui.bn(Integer.valueOf(b.optInt("chapters"))) + " অধ্যায়", -16028081));
        stats.addView(Cards.stat(this, R.drawable.ic_favorite, Ui.bn(Integer.valueOf(b.optInt("loves"))), -3589594));
        stats.addView(Cards.stat(this, R.drawable.ic_visibility, Ui.bn(Integer.valueOf(b.optInt("views"))), -10194070));
        stats.addView(Cards.stat(this, R.drawable.ic_bookmark, Ui.bn(Integer.valueOf(b.optInt("followers"))) + " তাকে রেখেছেন", -5210864));

        // "Continue / Start reading" — the one-tap resume button.
        JSONArray chapters = b.optJSONArray("chapters_list");
        JSONObject progress = b.optJSONObject("progress");
        // target is null only when the chapter list is missing or empty, and then no resume button
        // is added.
        final JSONObject target = pickChapter(chapters, progress);
        if (target != null) {
            // With progress the label says continue and shows target's chapter_no; without it the
            // label says start. When progress names a chapter id not in the list, pickChapter
            // falls back to the first chapter, and the continue label then shows that chapter's
            // number.
            TextView cont = Ui.primaryBtn(this, progress != null
                    ? "পড়া চালিয়ে যান · অধ্যায় " + Ui.bn(Integer.valueOf(target.optInt("chapter_no")))
                    : "পড়া শুরু করুন");
            LinearLayout.LayoutParams cop = Ui.lpMatchWrap();
            cop.topMargin = Ui.dp(this, 18); card.addView(cont, cop);
            // target is final so the listener opens the chapter chosen at render time.
            cont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Cards.openStoryById(BookActivity.this, target.optInt("id"), target.optString("title"));
                }
            });
        }

        // Optional badge; skipped when there is none.
        TextView badge = Promote.badge(this, b);
        if (badge != null) {
            LinearLayout.LayoutParams bp = Ui.lp(-2, -2);
            bp.topMargin = Ui.dp(this, 14);
            bp.gravity = Gravity.CENTER_HORIZONTAL;
            card.addView(badge, bp);
        }
        // Promote button; reloads the book when done.
        TextView promos = Promote.bookButton(this, bookId, b, new Runnable() {
            public void run() { load(); }
        });
        LinearLayout.LayoutParams spp = Ui.lpMatchWrap();
        spp.topMargin = Ui.dp(this, 12);
        card.addView(promos, spp);

        // The label is computed from following at render time; toggleFollow updates it afterwards.
        followBtn = Ui.ghostBtn(this, followLabel());
        LinearLayout.LayoutParams fp = Ui.lpMatchWrap();
        fp.topMargin = Ui.dp(this, 10); card.addView(followBtn, fp);
        followBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { toggleFollow(); }
        });

        // Offline download — save the whole book for reading with no internet.
        downloadBtn = Ui.ghostBtn(this, downloadLabel());
        LinearLayout.LayoutParams dbp = Ui.lpMatchWrap();
        dbp.topMargin = Ui.dp(this, 10); card.addView(downloadBtn, dbp);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onDownloadTap(); }
        });

        // E-book link (shown only when the book has an ebook_url).
        final String ebook = b.optString("ebook_url", "");
        if (!ebook.isEmpty() && !"null".equals(ebook)) {
            TextView eb = Ui.ghostBtn(this, "eBook ডাউনলোড করুন");
            LinearLayout.LayoutParams ebp = Ui.lpMatchWrap();
            ebp.topMargin = Ui.dp(this, 10); card.addView(eb, ebp);
            eb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { Common.openUrl(BookActivity.this, ebook); }
            });
        }

        // Book quiz + report.
        if (b.optBoolean("book_quiz_available", false)) {
            TextView quiz = Ui.text(this, "বইয়ের কুইজ খেলুন", 15.5f, 0xFFFFFFFF, Ui.sansBold());
            quiz.setGravity(Gravity.CENTER);
            quiz.setBackground(Ui.round(this, -5210864, 14));
            quiz.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 14));
            LinearLayout.LayoutParams qp2 = Ui.lpMatchWrap();
            qp2.topMargin = Ui.dp(this, 10); card.addView(quiz, qp2);
            quiz.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent qi = new Intent(BookActivity.this, BookQuizActivity.class);
                    qi.putExtra("book_id", bookId);
                    startActivity(qi);
                }
            });
        }
        TextView report = Ui.text(this, "রিপোর্ট করুন", 13, -10194070, Ui.sansSemi());
        report.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams replp = Ui.lpMatchWrap();
        replp.topMargin = Ui.dp(this, 12); card.addView(report, replp);
        report.setOnClickListener(new View.OnClickListener() {
            // The report dialog is opened for the "books" kind with this book's id.
            public void onClick(View v) { Common.reportDialog(BookActivity.this, "books", bookId); }
        });

        // The HTML description wins; the plain excerpt is the fallback, and it is also run through
        // Html.fromHtml below.
        String descHtml = b.optString("description_html", "");
        if (descHtml.isEmpty()) descHtml = b.optString("excerpt", "");
        if (!descHtml.isEmpty() && !"null".equals(descHtml)) {
            body.addView(sectionTitle("বই সম্পর্কে"));
            LinearLayout aboutCard = Ui.card(this);
            aboutCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
            LinearLayout.LayoutParams acp = Ui.lpMatchWrap();
            acp.topMargin = Ui.dp(this, 10); body.addView(aboutCard, acp);
            TextView about = Ui.text(this, "", 15, -15261412, Ui.serif());
            about.setLineSpacing(0, 1.55f);
            // FROM_HTML_MODE_LEGACY puts block elements such as paragraphs on separate lines with
            // blank space between them.
            about.setText(Html.fromHtml(descHtml, Html.FROM_HTML_MODE_LEGACY));
            aboutCard.addView(about, Ui.lpMatchWrap());
        }

        JSONArray characters = b.optJSONArray("characters");
        if (characters != null && characters.length() > 0) {
            body.addView(sectionTitle("চরিত্রসমূহ"));
            // Non-object entries are skipped; a character's role, when present, is joined to the
            // name on the same line.
            for (int i = 0; i < characters.length(); i++) {
                JSONObject ch = characters.optJSONObject(i);
                if (ch == null) continue;
                LinearLayout cc = Ui.card(this);
                cc.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
                LinearLayout.LayoutParams cp3 = Ui.lpMatchWrap();
                cp3.topMargin = Ui.dp(this, 10); body.addView(cc, cp3);
                String nm = ch.optString("name");
                String role = ch.optString("role", "");
                if (!role.isEmpty()) nm += "  ·  " + role;
                cc.addView(Ui.text(this, nm, 15.5f, -16232390, Ui.sansBold()), Ui.lpMatchWrap());
                String desc = ch.optString("desc", "");
                if (!desc.isEmpty()) {
                    TextView cd = Ui.text(this, desc, 14, -10194070, Ui.sans());
                    LinearLayout.LayoutParams cdp = Ui.lpMatchWrap();
                    cdp.topMargin = Ui.dp(this, 3); cc.addView(cd, cdp);
                }
            }
        }

        // The count is added to the heading only when the list exists, e.g. a list of 12 chapters
        // shows "(12)" after the heading.
        body.addView(sectionTitle("অধ্যায়সমূহ"
                + (chapters != null ? " (" + Ui.bn(Integer.valueOf(chapters.length())) + ")" : "")));
        if (chapters == null || chapters.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো অধ্যায় প্রকাশিত হয়নি।"));
        } else {
            // 0 when there is no progress, which chapterRow treats as nothing read and no current
            // chapter.
            int curChapter = progress != null ? progress.optInt("chapter_no") : 0;
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject ch = chapters.optJSONObject(i);
                // Entries that are not objects are skipped, so the rows may be fewer than the
                // count in the heading.
                if (ch == null) continue;
                View row = chapterRow(ch, curChapter);
                LinearLayout.LayoutParams rp = Ui.lpMatchWrap();
                rp.topMargin = Ui.dp(this, 10);
                body.addView(row, rp);
            }
        }

        // Rate & review — card for the user's own (pending) rating,
        // posted to /book/{id}/rate.
        body.addView(sectionTitle("রেটিং ও রিভিউ"));
        body.addView(rateCard(), Ui.lpMatchWrap());
        // Added last and left empty; loadReviews or a rate response fills it.
        reviewsBox = Ui.col(this);
        body.addView(reviewsBox, Ui.lpMatchWrap());
    }

    /** Render 5 star glyphs reflecting a numeric rating (interactive
     *  mode keeps references to tappable stars in {@code tappable}). */
    private LinearLayout starsRow(double avg, int px, List<ImageView> tappable) {
        // A star counts as full once avg reaches i minus 0.25, with no half stars. For avg 3.8,
        // star 4 needs 3.75 and is full, while star 5 needs 4.75 and stays empty, so four stars
        // are full; avg 3.7 gives three.
        LinearLayout r = Ui.row(this);
        for (int i = 1; i <= 5; i++) {
            boolean full = avg >= i - 0.25;
            ImageView star = Ui.icon(this, full ? R.drawable.ic_star : R.drawable.ic_star_border,
                    px, full ? -5210864 : -10194070);
            // Stars 2 to 5 get an explicit px by px dp size and a 2 dp gap; the first star keeps
            // whatever layout Ui.icon gave it.
            if (i > 1) {
                LinearLayout.LayoutParams sp = Ui.lp(Ui.dp(this, px), Ui.dp(this, px));
                sp.leftMargin = Ui.dp(this, 2);
                star.setLayoutParams(sp);
            }
            r.addView(star);
            // Stars are added in order 1 to 5, so index j in tappable is star j + 1.
            if (tappable != null) tappable.add(star);
        }
        return r;
    }

    private View rateCard() {
        LinearLayout rc = Ui.card(this);
        rc.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams rcp = Ui.lpMatchWrap();
        rcp.topMargin = Ui.dp(this, 10); rc.setLayoutParams(rcp);

        // The average line uses the same count rule as the hero row: with no ratings it asks the
        // user to give the first one.
        JSONObject rating = book.optJSONObject("rating");
        String avgTxt = rating != null && rating.optInt("count") > 0
                ? "গড় রেটিং " + Ui.bn(String.valueOf(rating.optDouble("avg")))
                        + " · " + Ui.bn(Integer.valueOf(rating.optInt("count"))) + " জন রেটিং দিয়েছেন"
                : "এখনো কেউ রেটিং দেয়নি। প্রথম রেটিংটি আপনিই দিন!";
        rc.addView(Ui.text(this, avgTxt, 14, -10194070, Ui.sans()), Ui.lpMatchWrap());
        // The heading switches to "your rating" once any star is chosen, whether from the server
        // or from a tap before a render.
        rc.addView(Ui.text(this, myStars > 0 ? "আপনার রেটিং" : "বইটি কেমন লাগল?",
                15, -15261412, Ui.sansBold()), Ui.lpMatchWrap());

        final List<ImageView> stars = new ArrayList<ImageView>();
        // myStars is a whole number, so the 0.25 rule in starsRow fills exactly myStars stars.
        LinearLayout sr = starsRow(myStars, 36, stars);
        LinearLayout.LayoutParams srp = Ui.lpMatchWrap();
        srp.topMargin = Ui.dp(this, 8); rc.addView(sr, srp);
        for (int i = 0; i < stars.size(); i++) {
            // star is 1 to 5 and is captured per listener.
            final int star = i + 1;
            stars.get(i).setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                    Ui.dp(this, 4), Ui.dp(this, 4));
            stars.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap only changes the local choice; nothing is sent until the submit button
                    // is pressed.
                    myStars = star;
                    for (int j = 0; j < stars.size(); j++) {
                        // Stars below the chosen index are filled, e.g. tapping the third star
                        // fills indices 0 to 2 and empties 3 and 4.
                        boolean full = j < myStars;
                        stars.get(j).setImageResource(full ? R.drawable.ic_star : R.drawable.ic_star_border);
                        stars.get(j).setColorFilter(full ? -5210864 : -10194070);
                    }
                }
            });
        }

        final EditText reviewIn = Ui.field(this, "রিভিউ লিখুন (ঐচ্ছিক)…", true, false);
        reviewIn.setMinLines(2);
        LinearLayout.LayoutParams ri = Ui.lpMatchWrap();
        ri.topMargin = Ui.dp(this, 12); rc.addView(reviewIn, ri);

        TextView submit = Ui.primaryBtn(this, "রেটিং জমা দিন");
        LinearLayout.LayoutParams sbp = Ui.lpMatchWrap();
        sbp.topMargin = Ui.dp(this, 12); rc.addView(submit, sbp);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posting without a star choice is refused with a toast.
                if (myStars <= 0) {
                    Common.toast(BookActivity.this, "\u0986\u0997\u09c7 \u09a4\u09be\u09b0\u09be \u09ac\u09c7\u099b\u09c7 \u09b0\u09c7\u099f\u09bf\u0982 \u09a6\u09bf\u09a8");
                    return;
                }
                // Inside this listener the local JSON object named body hides the layout field of
                // the same name.
                JSONObject body = Common.obj("stars", myStars);
                // The text is trimmed, so a review of only spaces is sent as no review at all.
                String txt = reviewIn.getText().toString().trim();
                if (!txt.isEmpty()) {
                    // Only a non-empty review adds the "review" key; a failure to add it is
                    // ignored and the stars are still posted.
                    try { body.put("review", txt); } catch (Exception ignore) {}
                }
                Common.post(BookActivity.this, "/book/" + bookId + "/rate", body,
                        new Common.BodyCb() {
                    public void render(JSONObject b) {
                        // Take the aggregate and the user's own rating from the response.
                        JSONObject rt = b.optJSONObject("rating");
                        if (rt != null) {
                            try { book.put("rating", rt); } catch (Exception ignore) {}
                            // The server's "mine" wins when present; otherwise the choice just
                            // posted is kept.
                            myStars = rt.optInt("mine", myStars);
                        }
                        String m = b.optString("message", "");
                        Common.toastLong(BookActivity.this, m.isEmpty() ? "ধন্যবাদ! আপনার রেটিং সেভ হয়েছে" : m);
                        BookActivity.this.render();   // re-paint hero rating + the rate card itself
                        loadReviews();                // and the reviews list, in case a written review went in
                    }
                });
            }
        });
        return rc;
    }

    /** Fetch + paint the reviews list (GET /book/{id}/reviews). */
    private void loadReviews() {
        Api.get("/book/" + bookId + "/reviews", new Api.Cb() {
            public void ok(JSONObject d) {
                // The response is dropped once the activity is finishing or before any render has
                // made the box.
                if (isFinishing() || reviewsBox == null) return;
                // keep the stored aggregate in sync with the reviews response
                JSONObject rt = d.optJSONObject("rating");
                // Only the stored rating changes here; the hero row and the rate card show the new
                // numbers at the next render.
                if (rt != null && book != null) {
                    try { book.put("rating", rt); } catch (Exception ignore) {}
                }
                // A missing "items" array gives null, which renderReviews shows as the empty
                // message.
                renderReviews(d.optJSONArray("items"));
            }
            public void err(String msg, int status) {
                if (reviewsBox == null) return;
                // The failure message replaces anything already in the box, including older
                // reviews.
                reviewsBox.removeAllViews();
                TextView t = Ui.text(BookActivity.this, "রিভিউ লোড করা যায়নি।", 14, -10194070, Ui.sans());
                LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
                tp.topMargin = Ui.dp(BookActivity.this, 12);
                reviewsBox.addView(t, tp);
            }
        });
    }

    private void renderReviews(JSONArray items) {
        if (reviewsBox == null) return;
        // The box is cleared first, so repeated loads never stack duplicate cards.
        reviewsBox.removeAllViews();
        if (items == null || items.length() == 0) {
            TextView none = Ui.text(this, "এখনো কোনো রিভিউ নেই।", 14, -10194070, Ui.sans());
            LinearLayout.LayoutParams np = Ui.lpMatchWrap();
            np.topMargin = Ui.dp(this, 14);
            reviewsBox.addView(none, np);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject rv = items.optJSONObject(i);
            if (rv == null) continue;
            LinearLayout rc = Ui.card(this);
            rc.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
            LinearLayout.LayoutParams rcp = Ui.lpMatchWrap();
            rcp.topMargin = Ui.dp(this, 10);
            reviewsBox.addView(rc, rcp);

            LinearLayout head = Ui.row(this);
            head.addView(Cards.avatarView(this, rv.optString("avatar", ""), 38));
            LinearLayout userCol = Ui.col(this);
            LinearLayout.LayoutParams ucp = Ui.lp(0, -2); ucp.weight = 1;
            ucp.leftMargin = Ui.dp(this, 10); head.addView(userCol, ucp);
            // Reviews flagged "mine" get a "(you)" marker after the user's name.
            String uname = rv.optString("user") + (rv.optBoolean("mine", false) ? "  (আপনি)" : "");
            userCol.addView(Ui.text(this, uname, 14.5f, -15261412, Ui.sansBold()), Ui.lpMatchWrap());
            // stars is read as a whole number, so each review shows exactly that many full stars.
            userCol.addView(starsRow(rv.optInt("stars"), 15, null), Ui.lpMatchWrap());
            long when = rv.optLong("time");
            // The time is shown only when positive, so a missing or zero time leaves the header
            // without it.
            if (when > 0) {
                head.addView(Ui.text(this, Ui.relTime(when), 12, -10194070, Ui.sans()));
            }
            rc.addView(head, Ui.lpMatchWrap());

            // Reviews without text show only the header row.
            String txt = rv.optString("text", "");
            if (!txt.isEmpty()) {
                TextView rt = Ui.text(this, txt, 14.5f, -15261412, Ui.sans());
                rt.setLineSpacing(0, 1.45f);
                LinearLayout.LayoutParams rtp = Ui.lpMatchWrap();
                rtp.topMargin = Ui.dp(this, 9);
                rc.addView(rt, rtp);
            }
        }
    }

    // ---------- offline download ----------

    private String downloadLabel() {
        // Three states: downloading, already stored offline (a tap deletes it), or not stored.
        if (downloading) return "ডাউনলোড হচ্ছে…";
        return BookOffline.isDownloaded(this, bookId)
                ? "অফলাইনে ডাউনলোড করা আছে · মুছতে চাপ দিন" : "পুরো বই অফলাইনে ডাউনলোড করুন";
    }

    private void onDownloadTap() {
        // Taps during a running download are ignored.
        if (downloading) return;
        // An already downloaded book is deleted only after the confirm dialog, and the label is
        // refreshed once it is gone.
        if (BookOffline.isDownloaded(this, bookId)) {
            Ui.confirm(this, "ডাউনলোড মুছবেন?", "বইয়ের সব অধ্যায় অফলাইন থেকে মুছে যাবে।",
                    "মুছে ফেলুন", new Runnable() { public void run() {
                BookOffline.remove(BookActivity.this, bookId);
                Common.toast(BookActivity.this, "ডাউনলোড মুছে ফেলা হয়েছে");
                if (downloadBtn != null) downloadBtn.setText(downloadLabel());
            }});
            return;
        }
        // Uses the chapter list from the last payload; with no payload or no chapters nothing
        // starts.
        final JSONArray chs = book != null ? book.optJSONArray("chapters_list") : null;
        if (chs == null || chs.length() == 0) {
            Common.toastLong(this, "ডাউনলোড করার মতো অধ্যায় নেই।");
            return;
        }
        // The flag is set before the first request so the guard and label switch at once.
        downloading = true;
        if (downloadBtn != null) downloadBtn.setText(downloadLabel());
        // Starts at index 0 with an empty metadata array and a locked count of 0.
        downloadChapter(chs, 0, new JSONArray(), 0);
    }

    /** Fetch chapters one by one, save each into the offline store,
     *  then write the book manifest. */
    private void downloadChapter(final JSONArray chs, final int i, final JSONArray meta, final int locked) {
        // Past the last index the run is done: downloading clears and the manifest listing the
        // collected chapter metadata is saved.
        if (i >= chs.length()) {
            downloading = false;
            try {
                JSONObject rec = new JSONObject();
                rec.put("book_id", bookId);
                rec.put("title", book.optString("title"));
                rec.put("cover", book.optString("cover", ""));
                rec.put("author", Cards.authorName(book));
                rec.put("chapters", meta);
                // Stored in seconds since the epoch, not milliseconds.
                rec.put("downloaded_at", System.currentTimeMillis() / 1000);
                BookOffline.save(this, rec);
            } catch (Exception ignore) {}
            if (downloadBtn != null) downloadBtn.setText(downloadLabel());
            // With any locked chapters the toast names how many of them were saved as a preview
            // only; otherwise it says the whole book is offline.
            Common.toastLong(this, locked > 0
                    ? "বই ডাউনলোড হয়েছে। " + Ui.bn(Integer.valueOf(locked))
                        + "টি প্রিমিয়াম অধ্যায়ের শুধু ঝলক সেভ হয়েছে — পুরোটা পড়তে আনলক করুন।"
                    : "পুরো বই অফলাইনে ডাউনলোড হয়েছে। ইন্টারনেট ছাড়াই পড়তে পারবেন!");
            return;
        }
        final JSONObject ch = chs.optJSONObject(i);
        // Non-object entries are skipped with no metadata, so the manifest may list fewer chapters
        // than the book has.
        if (ch == null) { downloadChapter(chs, i + 1, meta, locked); return; }
        // Progress is shown as position over total, e.g. index 2 of a 10-chapter list shows
        // chapter 3 / 10.
        if (downloadBtn != null) downloadBtn.setText("ডাউনলোড হচ্ছে… অধ্যায় "
                + Ui.bn(Integer.valueOf(i + 1)) + " / " + Ui.bn(Integer.valueOf(chs.length())));
        // The next chapter is requested only from this callback, so at most one request runs at a
        // time and chapters are saved in list order.
        Api.get("/story/" + ch.optInt("id"), new Api.Cb() {
            public void ok(JSONObject story) {
                boolean isLocked = story.optBoolean("locked", false);
                // The story is saved whether or not the response marks it locked.
                OfflineStore.save(BookActivity.this, story);
                try {
                    JSONObject m = new JSONObject();
                    m.put("id", ch.optInt("id"));
                    m.put("chapter_no", ch.optInt("chapter_no"));
                    m.put("title", ch.optString("title"));
                    m.put("locked", isLocked);
                    meta.put(m);
                } catch (Exception ignore) {}
                // The locked count grows by one for each story whose response sets "locked".
                downloadChapter(chs, i + 1, meta, locked + (isLocked ? 1 : 0));
            }
            public void err(String msg, int status) {
                // Stop the download on the first failure.
                downloading = false;
                if (downloadBtn != null) downloadBtn.setText(downloadLabel());
                Common.toastLong(BookActivity.this, "ডাউনলোড থেমে গেছে: " + msg);
            }
        });
    }

    /** Continue target: the chapter matching the reading progress if found,
     *  else the first chapter. */
    private JSONObject pickChapter(JSONArray chapters, JSONObject progress) {
        // No list or an empty list gives null, and render then adds no resume button.
        if (chapters == null || chapters.length() == 0) return null;
        if (progress != null) {
            // The match is by chapter id, while chapterRow marks the current row by chapter
            // number.
            int tid = progress.optInt("chapter_id");
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject ch = chapters.optJSONObject(i);
                if (ch != null && ch.optInt("id") == tid) return ch;
            }
        }
        // Used when there is no progress or no id matched.
        return chapters.optJSONObject(0);
    }

    private View chapterRow(final JSONObject ch, int curChapterNo) {
        int no = ch.optInt("chapter_no");
        // With curChapterNo 3, chapters 1 and 2 are done and show a check, chapter 3 is current
        // and highlighted, and later ones show their number; with 0 nothing is marked.
        boolean isDone = curChapterNo > 0 && no < curChapterNo;
        boolean isCurrent = curChapterNo > 0 && no == curChapterNo;
        boolean isPaid = ch.optBoolean("is_premium", false);
        boolean isUnlocked = ch.optBoolean("unlocked", false);

        LinearLayout row = Ui.row(this);
        // Only the current chapter gets the tinted background; all other rows are white.
        row.setBackground(Ui.round(this, isCurrent ? -2101531 : 0xFFFFFFFF, 14));
        row.setElevation(Ui.dp(this, 1));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        // Number badge (check mark for read, number otherwise).
        LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.round(this, isDone ? -16028081 : -2101531, 12));
        // Read chapters show a check mark instead of their number.
        if (isDone) {
            badge.addView(Ui.icon(this, R.drawable.ic_check, 20, 0xFFFFFFFF));
        } else {
            TextView num = Ui.text(this, Ui.bn(no), 15, -16232390, Ui.sansBold());
            num.setGravity(Gravity.CENTER);
            badge.addView(num);
        }
        row.addView(badge, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)));

        LinearLayout mid = Ui.col(this);
        LinearLayout.LayoutParams mp = Ui.lp(0, -2);
        mp.weight = 1; mp.leftMargin = Ui.dp(this, 12);
        row.addView(mid, mp);
        TextView ct = Ui.text(this, ch.optString("title"), 15.5f, -15261412, Ui.sansSemi());
        ct.setMaxLines(2); ct.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(ct, Ui.lpMatchWrap());
        // The current chapter's subtitle also gets a "you are here" note.
        String sub = "অধ্যায় " + Ui.bn(no) + "  ·  " + Ui.bn(ch.optInt("views")) + " ভিউ  ·  "
                + Ui.bn(ch.optInt("loves")) + " ভালোবাসা";
        if (isCurrent) sub += "  ·  এখানে আছেন";
        TextView cs = Ui.text(this, sub, 12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams csp = Ui.lpMatchWrap();
        csp.topMargin = Ui.dp(this, 3); mid.addView(cs, csp);

        // Right side: a premium lock price tag, "আনলক করা" for unlocked paid
        // chapters, or a chevron for free ones.
        if (isPaid) {
            if (isUnlocked) {
                row.addView(Cards.chip(this, "আনলক করা", -2101531, -16232390));
            } else {
                LinearLayout lock = Ui.row(this);
                lock.setBackground(Ui.round(this, -594997, 999));
                lock.setPadding(Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9), Ui.dp(this, 4));
                lock.addView(Ui.icon(this, R.drawable.ic_lock, 13, -5210864));
                TextView lt = Ui.text(this, Ui.bn(ch.optInt("premium_price")) + " পয়েন্ট", 11.5f, -5210864, Ui.sansSemi());
                LinearLayout.LayoutParams ltp = Ui.lp(-2, -2); ltp.leftMargin = Ui.dp(this, 4);
                lock.addView(lt, ltp);
                row.addView(lock);
            }
        } else {
            row.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, -10194070));
        }

        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The offline reader opens only when the whole book is marked downloaded and this
                // chapter is in the store; otherwise the chapter opens through the normal path.
                if (BookOffline.isDownloaded(BookActivity.this, bookId)
                        && OfflineStore.isSaved(BookActivity.this, ch.optInt("id"))) {
                    Intent it = new Intent(BookActivity.this, ReaderActivity.class);
                    it.putExtra("story_id", ch.optInt("id"));
                    it.putExtra("title", ch.optString("title"));
                    it.putExtra("offline", true);
                    startActivity(it);
                } else {
                    Cards.openStoryById(BookActivity.this, ch.optInt("id"), ch.optString("title"));
                }
            }
        });
        return row;
    }

    private String followLabel() {
        return following ? "তাকে রাখা আছে ✓" : "বইয়ের তাকে রাখুন";
    }

    private void toggleFollow() {
        // The button is disabled until a response arrives, so repeated taps cannot send
        // overlapping follow requests.
        followBtn.setEnabled(false);
        Api.post("/book/" + bookId + "/follow", new JSONObject(), new Api.Cb() {
            public void ok(JSONObject d) {
                // The server's flag wins; if the response lacks it, the current state is simply
                // flipped.
                following = d.optBoolean("following", !following);
                followBtn.setEnabled(true);
                followBtn.setText(followLabel());
                Toast.makeText(BookActivity.this, following
                        ? "বইটি আপনার তাকে রাখা হয়েছে" : "বইটি তাক থেকে সরানো হয়েছে",
                        Toast.LENGTH_SHORT).show();
            }
            public void err(String msg, int status) {
                // On failure the button is re-enabled and keeps its old label, since following is
                // unchanged.
                followBtn.setEnabled(true);
                Toast.makeText(BookActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private View sectionTitle(String txt) {
        TextView t = Ui.text(this, txt, 19, -16232390, Ui.serifBold());
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 24);
        // The layout params are set on the view itself, so callers can add it to body without
        // params and keep the 24 dp top margin.
        t.setLayoutParams(lp);
        return t;
    }
}
