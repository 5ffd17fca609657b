/*
 * Builds a writer's management page for one of their own books. onCreate reads the book id, title
 * and an optional book JSON snapshot from the intent. load then asks Common.fetch for
 * /writer/book/{id}/chapters and hands the response to renderManage, which appends every section
 * into the shared body layout. The cover, status and stats come from the intent snapshot, while
 * the title, next chapter number and chapter list come from the fetched data. Editors open as
 * separate activities and onResume reloads on return; deleting a chapter reloads the page, and
 * deleting the book closes it.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writer's own book page — its chapters (with per-chapter Delete),
 *  edit the book, delete the book, or post a new chapter. */
public class BookManageActivity extends Activity {
    /**
     * Container returned by Common.scaffold; renderManage and the empty or chapter cards are all
     * added into it.
     */
    private LinearLayout body;
    /**
     * Taken from the "book_id" extra and 0 when absent; used in every request path and passed to
     * each editor and viewer this page opens.
     */
    private int bookId;
    /**
     * Starts from the intent's title and is replaced in renderManage by the server's title when
     * that is non-empty, so later clicks and the delete dialog use the fetched value.
     */
    private String bookTitle = "";
    /** Raw book JSON passed in the intent — reused for cover/status/stats. */
    private String bookJsonRaw = null;
    /**
     * Lets onResume tell its first call, which comes right after onCreate, from later returns to
     * this page.
     */
    private boolean resumedOnce = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getIntExtra("book_id", 0);
        bookTitle = getIntent().getStringExtra("title");
        // The null guard keeps the isEmpty check below and the string joins in the confirm dialogs
        // from failing when no title was passed.
        if (bookTitle == null) bookTitle = "";
        bookJsonRaw = getIntent().getStringExtra("book_json");
        // Falls back to a generic header label when the intent carried no title.
        body = Common.scaffold(this, bookTitle.isEmpty() ? "বই পরিচালনা" : bookTitle);
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        // The first resume follows onCreate, which already loaded; later resumes
        // (e.g. back from an editor) fetch fresh data from the server.
        if (resumedOnce) load();
        resumedOnce = true;
    }

    /**
     * Hands Common.fetch a Reload that calls this same method and a BodyCb that passes the fetched
     * JSON to renderManage.
     */
    private void load() {
        Common.fetch(this, body, "/writer/book/" + bookId + "/chapters",
                new Common.Reload() { public void load() { BookManageActivity.this.load(); } },
                new Common.BodyCb() {
                    public void render(JSONObject data) { renderManage(data); }
                });
    }

    /** Book object parsed from the passed-in snapshot, or null. */
    private JSONObject bookObj() {
        // No snapshot means no cover, status chip or stats in the info card.
        if (bookJsonRaw == null) return null;
        // Reparses the string on every call; any parse failure is treated exactly like a missing
        // snapshot.
        try { return new JSONObject(bookJsonRaw); } catch (Exception e) { return null; }
    }

    /**
     * Builds the page top to bottom: info card, post and view buttons, promotion badge and panel,
     * edit and delete row, section header, then the chapter cards or an empty-state card.
     */
    private void renderManage(JSONObject data) {
        JSONObject book = data.optJSONObject("book");
        // The server title wins only when present and non-empty; otherwise the intent title stays.
        if (book != null && !book.optString("title").isEmpty()) bookTitle = book.optString("title");
        // Defaults to 1 when the response has no next_chapter_no, e.g. for a book with no chapters
        // yet; it is final so the post button's listener can capture it.
        final int nextChapterNo = data.optInt("next_chapter_no", 1);
        // This is the intent snapshot, not the fetched book, so the cover, status and stats
        // reflect what the caller passed in.
        final JSONObject bk = bookObj();

        // ── Book info card (cover, title, stats) ──────────────────────────────
        LinearLayout heroCard = Ui.row(this);
        heroCard.setBackground(Ui.cardBg(this));
        heroCard.setElevation(Ui.dp(this, 2));
        heroCard.setPadding(Ui.dp(this, 14), Ui.dp(this, 14),
                Ui.dp(this, 14), Ui.dp(this, 14));

        ImageView cov = new ImageView(this);
        cov.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The gradient stays visible when there is no cover or it has not loaded.
        cov.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this, 12)));
        heroCard.addView(cov, Ui.lp(Ui.dp(this, 72), Ui.dp(this, 98)));
        String coverUrl = bk != null ? bk.optString("cover", "") : "";
        // Skips both the empty string and the literal "null" that optString returns for a JSON
        // null value.
        if (!coverUrl.isEmpty() && !"null".equals(coverUrl)) Img.load(coverUrl, cov, false);

        LinearLayout ml = Ui.col(this);
        // Width 0 with weight 1 makes the column fill whatever width the 72dp cover leaves; -2 is
        // wrap content.
        LinearLayout.LayoutParams mLp = Ui.lp(0, -2);
        mLp.weight = 1; mLp.leftMargin = Ui.dp(this, 14);
        heroCard.addView(ml, mLp);

        if (bk != null)
            ml.addView(Writer.bookStatusChip(this, bk.optString("status", "")), Ui.lp(-2, -2));

        TextView titleTv = Ui.text(this, bookTitle, 18, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams tLp = Ui.lpMatchWrap();
        tLp.topMargin = Ui.dp(this, 6);
        ml.addView(titleTv, tLp);

        if (bk != null) {
            LinearLayout st = Ui.row(this);
            LinearLayout.LayoutParams stLp = Ui.lpMatchWrap();
            stLp.topMargin = Ui.dp(this, 8);
            // optInt yields 0 for any missing count, so absent stats show as zero rather than
            // being hidden.
            st.addView(Cards.stat(this, R.drawable.ic_menu_book,
                    Ui.bn(Integer.valueOf(bk.optInt("chapters"))) + " পর্ব", 0xFF0B6E4F));
            st.addView(Cards.stat(this, R.drawable.ic_visibility,
                    Ui.bn(Integer.valueOf(bk.optInt("views"))), 0xFF64736A));
            st.addView(Cards.stat(this, R.drawable.ic_favorite,
                    Ui.bn(Integer.valueOf(bk.optInt("loves"))), 0xFFC93A26));
            st.addView(Cards.stat(this, R.drawable.ic_people,
                    Ui.bn(Integer.valueOf(bk.optInt("followers"))), 0xFF64736A));
            ml.addView(st, stLp);
        }
        Common.add(body, heroCard, 6);

        // ── Action buttons: post chapter + view book ───────────────────────────
        LinearLayout primRow = Ui.row(this);
        TextView postBtn = Ui.primaryBtn(this, "＋ নতুন পর্ব যোগ করুন");
        LinearLayout.LayoutParams pbLp = Ui.lp(0, -2);
        pbLp.weight = 1;
        primRow.addView(postBtn, pbLp);
        postBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new chapter is identified by book and chapter number only; the edit button in
                // each chapter card sends a post_id instead.
                Intent pi = new Intent(BookManageActivity.this, PostEditorActivity.class);
                pi.putExtra("book_id", bookId);
                pi.putExtra("book_title", bookTitle);
                pi.putExtra("chapter_no", nextChapterNo);
                startActivity(pi);
            }
        });
        TextView viewBtn = Common.smallBtn(this, "বইটি দেখুন", false);
        LinearLayout.LayoutParams vbLp = Ui.lp(-2, -2);
        vbLp.leftMargin = Ui.dp(this, 10);
        primRow.addView(viewBtn, vbLp);
        viewBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { Cards.openBook(BookManageActivity.this, bookId, bookTitle); }
        });
        Common.add(body, primRow, 16);

        // ── Book promotion panel ──────────────────────────────────────────────
        JSONObject promoBook = book != null ? book : bk;
        View promoBadge = Promote.badge(this, promoBook);
        if (promoBadge != null) {
            LinearLayout badgeRow = Ui.row(this);
            badgeRow.setGravity(Gravity.CENTER_HORIZONTAL);
            badgeRow.addView(promoBadge);
            Common.add(body, badgeRow, 14);
        }
        // After a promotion change the whole page is fetched and rebuilt through load.
        View promoPanel = Promote.bookButton(this, bookId, promoBook,
                new Runnable() { public void run() { load(); } });
        Common.add(body, promoPanel, 12);

        // ── Edit / Delete book ────────────────────────────────────────────────
        LinearLayout editRow = Ui.row(this);
        TextView editBtn = Common.smallBtn(this, "বই এডিট করুন", false);
        editRow.addView(editBtn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent ei = new Intent(BookManageActivity.this, BookEditorActivity.class);
                ei.putExtra("book_id", bookId);
                // The snapshot is forwarded only when the caller supplied one.
                if (bookJsonRaw != null) ei.putExtra("book_json", bookJsonRaw);
                startActivity(ei);
            }
        });
        TextView daBtn = Ui.text(this, "বই ডিলিট করুন", 13.5f, 0xFFC93A26, Ui.sansBold());
        daBtn.setGravity(Gravity.CENTER);
        // Same outline style as the per-chapter delete button.
        daBtn.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFF3C6BE, 1));
        daBtn.setPadding(Ui.dp(this, 16), Ui.dp(this, 9),
                Ui.dp(this, 16), Ui.dp(this, 9));
        LinearLayout.LayoutParams daLp = Ui.lp(-2, -2);
        daLp.leftMargin = Ui.dp(this, 10);
        editRow.addView(daBtn, daLp);
        daBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The book is deleted only if the user confirms this dialog; cancelling does
                // nothing.
                Ui.confirm(BookManageActivity.this, "বই ডিলিট করবেন?",
                        "“" + bookTitle + "” বইটি ডিলিট হয়ে যাবে। এই কাজ ফেরানো যাবে না।",
                        "ডিলিট করুন", new Runnable() {
                            public void run() { deleteBook(); }
                        });
            }
        });
        Common.add(body, editRow, 12);

        // ── Section title: chapters ───────────────────────────────────────────
        View cSecHdr = Ui.sectionHeader(this, "পর্বসমূহ", R.drawable.ic_auto_stories);
        body.addView(cSecHdr, Ui.lpMatchWrap());

        // ── Chapter list ──────────────────────────────────────────────────────
        JSONArray items = data.optJSONArray("items");
        // Both a missing and an empty "items" array show the empty-state card.
        if (items == null || items.length() == 0) {
            Common.add(body, Common.infoCard(this, "এখনো কোনো পর্ব নেই",
                    "“নতুন পর্ব যোগ করুন” বাটনে প্রথম পর্বটি লিখুন। ড্রাফট সেভ করে পরে শেষ করতে পারবেন, রিভিউতে জমা দিলে অনুমোদনের পর প্রকাশিত হবে।"), 14);
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject ch = items.optJSONObject(i);
                // Non-object entries in the array are skipped rather than failing the render.
                if (ch != null) Common.add(body, chapterRow(ch), 12);
            }
        }
    }

    /** Chapter row card — title, stats, edit/delete buttons. */
    private View chapterRow(final JSONObject ch) {
        // Builds one chapter card: a number badge, then status and premium chips, title and stats,
        // then an action row of edit, read when published, and delete.
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.cardBg(this));
        c.setElevation(Ui.dp(this, 2));
        c.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                Ui.dp(this, 14), Ui.dp(this, 13));

        // Top row: number + info column
        LinearLayout topRow = Ui.row(this);

        // Chapter number badge
        LinearLayout numBadge = Ui.col(this);
        numBadge.setGravity(Gravity.CENTER);
        numBadge.setBackground(Ui.round(this, 0xFFDFEEE5, 12));
        numBadge.addView(Ui.text(this,
                Ui.bn(Integer.valueOf(ch.optInt("chapter_no"))), 16, 0xFF08503A, Ui.sansBold()));
        topRow.addView(numBadge, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)));

        LinearLayout infoCol = Ui.col(this);
        LinearLayout.LayoutParams icLp = Ui.lp(0, -2);
        icLp.weight = 1; icLp.leftMargin = Ui.dp(this, 12);
        topRow.addView(infoCol, icLp);

        // Status + premium chips row
        LinearLayout chipRow = Ui.row(this);
        chipRow.addView(Writer.postStatusChip(this, ch.optString("status", "")));
        // The premium chip appears only when is_premium is true; its price is 0 when premium_price
        // is missing.
        if (ch.optBoolean("is_premium", false)) {
            TextView prem = Cards.chip(this,
                    "প্রিমিয়াম · " + Ui.bn(ch.optInt("premium_price")) + " পয়েন্ট",
                    0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams premLp = Ui.lp(-2, -2);
            premLp.leftMargin = Ui.dp(this, 6);
            chipRow.addView(prem, premLp);
        }
        infoCol.addView(chipRow, Ui.lpMatchWrap());

        TextView chTitle = Ui.text(this, ch.optString("title"), 15.5f,
                0xFF17211C, Ui.serifBold());
        // Long titles are clipped at two lines with an ellipsis.
        chTitle.setMaxLines(2);
        chTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tLp = Ui.lpMatchWrap();
        tLp.topMargin = Ui.dp(this, 5);
        infoCol.addView(chTitle, tLp);

        LinearLayout stats = Ui.row(this);
        LinearLayout.LayoutParams stLp = Ui.lpMatchWrap();
        stLp.topMargin = Ui.dp(this, 6);
        stats.addView(Cards.stat(this, R.drawable.ic_visibility,
                Ui.bn(Integer.valueOf(ch.optInt("views"))), 0xFF64736A));
        stats.addView(Cards.stat(this, R.drawable.ic_favorite,
                Ui.bn(Integer.valueOf(ch.optInt("loves"))), 0xFFC93A26));
        stats.addView(Cards.stat(this, R.drawable.ic_text_fields,
                Ui.bn(Integer.valueOf(ch.optInt("words"))) + " শব্দ", 0xFF64736A));
        infoCol.addView(stats, stLp);

        c.addView(topRow, Ui.lpMatchWrap());

        // ── Action row ────────────────────────────────────────────────────────
        LinearLayout actRow = Ui.row(this);
        LinearLayout.LayoutParams arLp = Ui.lpMatchWrap();
        arLp.topMargin = Ui.dp(this, 12);

        TextView edBtn = Common.smallBtn(this, "এডিট করুন", true);
        actRow.addView(edBtn);
        edBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent ei = new Intent(BookManageActivity.this, PostEditorActivity.class);
                // Editing uses the same editor as a new chapter, identified by post_id instead of
                // chapter_no.
                ei.putExtra("post_id", ch.optInt("id"));
                ei.putExtra("book_id", bookId);
                ei.putExtra("book_title", bookTitle);
                startActivity(ei);
            }
        });

        // Only chapters whose status is exactly "publish" get a read button.
        if ("publish".equals(ch.optString("status"))) {
            TextView rdBtn = Common.smallBtn(this, "পড়ুন", false);
            LinearLayout.LayoutParams rLp = Ui.lp(-2, -2);
            rLp.leftMargin = Ui.dp(this, 10);
            actRow.addView(rdBtn, rLp);
            rdBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Cards.openStoryById(BookManageActivity.this,
                            ch.optInt("id"), ch.optString("title"));
                }
            });
        }

        // The weighted spacer pushes the delete button to the right edge of the row.
        View aSpacer = new View(this);
        LinearLayout.LayoutParams aSpacerLp = Ui.lp(0, 1);
        aSpacerLp.weight = 1;
        actRow.addView(aSpacer, aSpacerLp);
        TextView deBtn = Ui.text(this, "ডিলিট", 13.5f, 0xFFC93A26, Ui.sansBold());
        deBtn.setGravity(Gravity.CENTER);
        deBtn.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFF3C6BE, 1));
        deBtn.setPadding(Ui.dp(this, 16), Ui.dp(this, 9),
                Ui.dp(this, 16), Ui.dp(this, 9));
        actRow.addView(deBtn);
        deBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.confirm(BookManageActivity.this, "পর্ব ডিলিট করবেন?",
                        "“" + ch.optString("title") + "” পর্বটি ডিলিট হয়ে যাবে। এই কাজ ফেরানো যাবে না।",
                        "ডিলিট করুন", new Runnable() {
                            // The id comes from the chapter JSON captured when this card was
                            // built.
                            public void run() { deleteChapter(ch.optInt("id")); }
                        });
            }
        });
        c.addView(actRow, arLp);
        return c;
    }

    /**
     * Posts the chapter id and, on success, shows the server's message or a fallback, then reloads
     * so the deleted card disappears.
     */
    private void deleteChapter(int id) {
        JSONObject p = Common.obj("id", id);
        Common.post(this, "/writer/post/delete", p, new Common.BodyCb() {
            public void render(JSONObject d) {
                String m = d.optString("message", "");
                Common.toast(BookManageActivity.this,
                        m.isEmpty() ? "পর্ব ডিলিট হয়েছে" : m);
                BookManageActivity.this.load();
            }
        });
    }

    /**
     * On success the page is closed with finish, since there is no book left to manage.
     */
    private void deleteBook() {
        JSONObject p = Common.obj("id", bookId);
        Common.post(this, "/writer/book/delete", p, new Common.BodyCb() {
            public void render(JSONObject d) {
                String m = d.optString("message", "");
                Common.toastLong(BookManageActivity.this,
                        m.isEmpty() ? "বই ডিলিট হয়েছে" : m);
                finish();
            }
        });
    }
}
