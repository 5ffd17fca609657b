/*
 * Builds and runs one editor form for a written piece: editing an existing post, writing a new
 * story, or adding a chapter to a book, chosen from the intent extras. onCreate either fetches the
 * post from the server or starts empty, and renderForm builds every field, switch and button from
 * that data. While the form is open, a main-thread timer copies the title, content, summary and
 * tags into local preferences every ten seconds. save checks the fields, turns the plain text into
 * HTML with editToHtml and posts everything to the server. htmlToEdit does the reverse conversion
 * when a stored post is loaded.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// লেখা এডিটর — সম্পাদনা, নতুন গল্প ও বইয়ের পর্ব
public class PostEditorActivity extends Activity {

    /**
     * Root container from Common.scaffold; renderForm clears it and rebuilds every view, so all
     * the view fields below point at fresh views after each render.
     */
    private LinearLayout body;
    /**
     * postId 0 means a new piece and bookId above 0 switches the form to chapter mode; together
     * they also form the autosave key.
     */
    private int postId = 0, bookId = 0;
    private String bookTitle = "";
    /**
     * Used only to prefill the chapter number when there is no post data.
     */
    private int suggestedChapterNo = 0;
    private EditText titleF, chapterF, tagsF, summaryF, contentF;
    private TextView categoryBtn, wordCountText, wordGoalProgress, autosaveLabel;
    private EditText wordGoalF;
    private LinearLayout wordGoalBar;
    private Switch premiumSwitch, promptSwitch;
    private EditText priceF;
    /**
     * One-element holder so Prompts.pickerButton and the lambdas can replace the chosen prompt in
     * place; element 0 stays null until a prompt is chosen or passed in.
     */
    private final JSONObject[] selectedPrompt = new JSONObject[1];
    /**
     * 0 means no category; only the category picker callback changes it after render.
     */
    private int categoryId = 0;
    private LinearLayout priceRow;
    private TextView scheduleBtn;
    /**
     * Held in seconds, since save compares it with System.currentTimeMillis() / 1000.
     */
    private long scheduleTs = 0;   // ০ = কোনো সময়সূচি নেই
    /**
     * Sent as cover_base64 only when non-null, so an untouched cover is never re-uploaded.
     */
    private String coverBase64 = null;   // null = ছবি বদলাইনি
    private ImageView coverPreview;
    /**
     * Blocks a second save while a request is in flight; it is cleared in both the success and the
     * error callback.
     */
    private boolean saving = false;
    // অটোসেভ: লেখা প্রতি ১০ সেকেন্ডে ডিভাইসে সংরক্ষণ
    private final Handler autosaveHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run posts itself again after 10,000 ms, so once started the step repeats until
     * onDestroy removes all callbacks from the handler.
     */
    private final Runnable autosaveStep = new Runnable() {
        @Override public void run() { autosaveDraft(); autosaveHandler.postDelayed(this, 10_000); }
    };
    // সহ-লেখক ট্যাগিং — ≤৫ জন
    private LinearLayout coAuthorChips, coAuthorResults;
    /**
     * Chosen co-author user objects in the order they were added. The cap of five is checked only
     * when an add is clicked, and duplicates are kept out by comparing ids while search results
     * render.
     */
    private final List<JSONObject> coAuthors = new ArrayList<>();
    /**
     * Bumped on every co-author search call, so only the reply to the latest query is shown.
     */
    private int coSearchSeq = 0;
    /**
     * Stays false until renderForm has created every field, so autosaveDraft never reads fields
     * that do not exist yet.
     */
    private boolean formReady = false;

    /**
     * For a post_id above 0 the edit title wins even if book_id is also given. For example,
     * post_id 7 with book_id 3 still opens in edit mode.
     */
    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        postId = getIntent().getIntExtra("post_id", 0);
        bookId = getIntent().getIntExtra("book_id", 0);
        // getStringExtra returns null when the extra is absent, so null is replaced with "" and
        // later isEmpty() checks never see null.
        bookTitle = getIntent().getStringExtra("book_title");
        if (bookTitle == null) bookTitle = "";
        suggestedChapterNo = getIntent().getIntExtra("chapter_no", 0);
        String title = postId > 0 ? "লেখা এডিট করুন" : (bookId > 0 ? "নতুন পর্ব লিখুন" : "নতুন গল্প লিখুন");
        body = Common.scaffold(this, title);
        if (postId > 0) {
            // The form is only rendered once the post data arrives; recreate() is passed as the
            // no-argument callback.
            Common.fetch(this, body, "/writer/post/" + postId, () -> recreate(), data -> renderForm(data));
        } else {
            renderForm(null);
        }
    }

    private void renderForm(JSONObject p) {
        body.removeAllViews();
        // A book id from the intent wins. The post's own book_id is used only when the intent gave
        // 0, so opening an existing chapter by post_id alone still turns on chapter mode.
        if (p != null && bookId == 0) bookId = p.optInt("book_id");
        boolean isChapter = bookId > 0;

        // বইয়ের পর্ব যোগে এসেছে — কোন বইয়ে যাচ্ছে স্পষ্ট বলে দিই
        if (isChapter && !bookTitle.isEmpty()) {
            // Shown only when the caller passed book_title, so an edit opened with only post_id
            // shows no book card.
            Common.add(body, Common.infoCard(this, "বই: " + bookTitle,
                    "এই পর্বটি বইয়ের অংশ হিসেবে যুক্ত হবে।"), 6);
        }
        // প্রকাশিত লেখা এডিট হলে সতর্কবার্তা
        if (p != null && "publish".equals(p.optString("status"))) {
            // Only the exact status value "publish" triggers this warning.
            Common.add(body, Common.infoCard(this, "প্রকাশিত লেখা",
                    "এডিট করে সেভ করলে লেখাটি হালনাগাদ হবে।"), 10);
        }

        // কভার ছবি — বদলাতে না চাইলে ছেড়ে দিন
        LinearLayout cv = Ui.card(this);
        cv.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout rowCv = Ui.row(this);
        coverPreview = new ImageView(this);
        coverPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverPreview.setBackground(Ui.gradient(-16028081, -16232390, Ui.dp(this, 12)));
        rowCv.addView(coverPreview, Ui.lp(Ui.dp(this, 84), Ui.dp(this, 84)));
        // A JSON null comes back from optString as the text "null", so that text is skipped as
        // well as the empty string.
        String cover = (p != null) ? p.optString("image", "") : "";
        if (!cover.isEmpty() && !"null".equals(cover)) Img.load(cover, coverPreview, false);
        // ডান পাশে শিরোনাম, নির্দেশনা ও বাটনের কলাম
        LinearLayout rightCol = Ui.col(this);
        LinearLayout.LayoutParams rcp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); rcp.weight = 1;
        rcp.leftMargin = Ui.dp(this, 14);
        rowCv.addView(rightCol, rcp);
        rightCol.addView(Ui.text(this, "কভার ছবি", 15, -15261412, Ui.sansBold()), Ui.lpMatchWrap());
        rightCol.addView(Ui.text(this, "আকর্ষণীয় ছবি পাঠক টানে (ঐচ্ছিক)", 12.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());
        TextView coverPick = Common.smallBtn(this, "ছবি বেছে নিন", false);
        LinearLayout.LayoutParams cpp = Ui.lp(-2, -2); cpp.topMargin = Ui.dp(this, 8);
        rightCol.addView(coverPick, cpp);
        coverPick.setOnClickListener(v -> Writer.pickImage(this));
        TextView makeBtn = Common.smallBtn(this, "কভার বানান", false);
        LinearLayout.LayoutParams mbp = Ui.lp(-2, -2); mbp.topMargin = Ui.dp(this, 8);
        rightCol.addView(makeBtn, mbp);
        // The lambda reads titleF when it is clicked, by which time the title field below has been
        // built; the null checks only cover a click before that.
        makeBtn.setOnClickListener(v -> Writer.openCoverMaker(this,
            titleF != null ? titleF.getText().toString().trim() : "",
            AppData.user != null ? AppData.user.optString("name", "") : ""));
        cv.addView(rowCv, Ui.lpMatchWrap());
        Common.add(body, cv, 12);

        // শিরোনাম
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        titleF = Writer.labeledField(this, card, isChapter ? "পর্বের শিরোনাম *" : "গল্পের শিরোনাম *",
                p != null ? p.optString("title") : "", isChapter ? "যেমন: অধ্যায় ৩ — ফিরে আসা" : "গল্পের নাম লিখুন", false, false);

        if (isChapter) {
            // An existing post's chapter_no wins, and otherwise the intent's suggestion is used; 0
            // leaves the field empty. For example, a new chapter with chapter_no 4 starts with
            // "4".
            int nextNo = p != null ? p.optInt("chapter_no") : suggestedChapterNo;
            chapterF = Writer.labeledField(this, card, "পর্ব নম্বর",
                    nextNo > 0 ? String.valueOf(nextNo) : "", "যেমন: ১", false, true);
        }

        // বিভাগ
        Writer.label(this, card, "বিভাগ");
        // Missing or 0 means no category; the button text stays on its placeholder at render.
        categoryId = (p != null) ? p.optInt("category_id") : 0;
        categoryBtn = Writer.categoryBtn(this, "বিভাগ বেছে নিন (ঐচ্ছিক)");
        LinearLayout.LayoutParams cp = Ui.lpMatchWrap(); cp.topMargin = Ui.dp(this, 6);
        card.addView(categoryBtn, cp);
        // An id of 0 from the picker resets both the text and the colour back to the placeholder
        // look.
        categoryBtn.setOnClickListener(v -> Writer.pickCategory(this, categoryId, true, (id, nm) -> {
            categoryId = id;
            categoryBtn.setText(id == 0 ? "বিভাগ বেছে নিন (ঐচ্ছিক)" : nm);
            categoryBtn.setTextColor(id == 0 ? -10194070 : -15261412);
        }));

        tagsF       = Writer.labeledField(this, card, "ট্যাগ (কমা দিয়ে আলাদা করুন)", p != null ? p.optString("tags") : "", "যেমন: রোমান্টিক, গ্রাম, বৃষ্টি", false, false);
        summaryF    = Writer.labeledField(this, card, "সংক্ষিপ্ত বর্ণনা (ঐচ্ছিক)", p != null ? p.optString("summary") : "", "পাঠককে টানতে ২-৩ লাইনে গল্পের ঝলক", true, false);
        summaryF.setMinLines(2);
        Common.add(body, card, 14);

        // মূল লেখার কার্ড — শব্দ গণনা, ফরম্যাটিং বার ও লেখার জায়গা
        LinearLayout cc = Ui.card(this);
        cc.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        // লেবেল ও শব্দসংখ্যা এক সারিতে
        LinearLayout lr = Ui.row(this);
        TextView lab = Ui.text(this, isChapter ? "পর্বের লেখা *" : "গল্পের লেখা *", 13.5f, -16232390, Ui.sansBold());
        LinearLayout.LayoutParams labP = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); labP.weight = 1;
        lr.addView(lab, labP);
        wordCountText = Ui.text(this, "০ শব্দ", 12.5f, -10194070, Ui.sansSemi());
        lr.addView(wordCountText);
        cc.addView(lr, Ui.lpMatchWrap());

        // ফরম্যাটিং বার: বোল্ড / ইটালিক / শিরোনাম / উদ্ধৃতি — নির্বাচিত লেখার চারপাশে ট্যাগ বসায়
        LinearLayout fbar = Ui.row(this);
        LinearLayout.LayoutParams fp = Ui.lpMatchWrap(); fp.topMargin = Ui.dp(this, 10);
        // Each button wraps the current selection in contentF with its opening and closing tag
        // through Writer.wrapSelection; contentF is read at click time, after it has been created
        // below.
        fbar.addView(formatBtn(R.drawable.ic_format_bold, "বোল্ড", "<strong>", "</strong>", "গুরুত্বপূর্ণ লেখা"));
        fbar.addView(formatBtn(R.drawable.ic_format_italic, "ইটালিক", "<em>", "</em>", "ইটালিক লেখা"));
        fbar.addView(formatBtn(R.drawable.ic_title, "শিরোনাম", "<h3>", "</h3>", "উপ-শিরোনাম"));
        fbar.addView(formatBtn(R.drawable.ic_format_quote, "উদ্ধৃতি", "<blockquote>", "</blockquote>", "উদ্ধৃতি"));
        cc.addView(fbar, fp);

        contentF = Ui.field(this,
            "এখানে লেখা শুরু করুন…\n\nনতুন অনুচ্ছেদের জন্য ফাঁকা লাইন রাখুন।",
            true, false);
        contentF.setMinLines(12);
        contentF.setGravity(Gravity.TOP);
        // Stored HTML is turned back into blank-line paragraphs for editing; a new piece starts
        // empty.
        if (p != null) contentF.setText(htmlToEdit(p.optString("content", "")));
        LinearLayout.LayoutParams cflp = Ui.lpMatchWrap(); cflp.topMargin = Ui.dp(this, 10);
        cc.addView(contentF, cflp);
        contentF.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { updateWordCount(); }
        });
        // At this point the goal widgets do not exist yet, so updateWordCount only sets the count;
        // the call further down fills in the goal text and bar.
        updateWordCount();

        // শব্দের লক্ষ্য — ফোনে মনে রাখা হয়, অগ্রগতি বারে দেখানো হয়
        LinearLayout grow = Ui.row(this);
        LinearLayout.LayoutParams gp = Ui.lpMatchWrap(); gp.topMargin = Ui.dp(this, 12);
        cc.addView(grow, gp);
        TextView glab = Ui.text(this, "শব্দের লক্ষ্য", 13.5f, -16232390, Ui.sansBold());
        LinearLayout.LayoutParams glp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); glp.weight = 1;
        grow.addView(glab, glp);
        wordGoalF = Ui.field(this, "যেমন: ৫০০", false, true);
        // The goal lives under one key in the "editor" preferences, so it is shared by every post,
        // not kept per draft.
        int savedGoal = getSharedPreferences("editor", 0).getInt("word_goal", 0);
        if (savedGoal > 0) wordGoalF.setText(String.valueOf(savedGoal));
        grow.addView(wordGoalF, Ui.lp(Ui.dp(this, 120), -2));
        wordGoalF.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Every edit saves the parsed goal, with 0 as the fallback argument, so text that
                // is not a number stores 0 and the hint text comes back.
                getSharedPreferences("editor", 0).edit().putInt("word_goal", Writer.parseInt(s.toString(), 0)).apply();
                updateWordCount();
            }
        });
        wordGoalProgress = Ui.text(this, "", 12.5f, -10194070, Ui.sansSemi());
        LinearLayout.LayoutParams gpp = Ui.lpMatchWrap(); gpp.topMargin = Ui.dp(this, 8);
        cc.addView(wordGoalProgress, gpp);
        // Starts empty; updateWordCount swaps in a new bar with the real fraction.
        wordGoalBar = Ui.progressBar(this, 0f, 7);
        LinearLayout.LayoutParams gbp = Ui.lpMatchWrap(); gbp.topMargin = Ui.dp(this, 6);
        cc.addView(wordGoalBar, gbp);

        // অটোসেভ — লেখা ডিভাইসে সংরক্ষিত থাকে
        autosaveLabel = Ui.text(this, "লেখা প্রতি ১০ সেকেন্ডে এই ফোনে অটো-সেভ হয়।", 12, -10194070, Ui.sans());
        LinearLayout.LayoutParams alp = Ui.lpMatchWrap(); alp.topMargin = Ui.dp(this, 10);
        cc.addView(autosaveLabel, alp);

        updateWordCount();
        Common.add(body, cc, 14);

        // সেটিংস কার্ড
        LinearLayout mc = Ui.card(this);
        mc.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        premiumSwitch = new Switch(this);
        premiumSwitch.setChecked(p != null && p.optBoolean("is_premium", false));
        mc.addView(switchRowWithSub("প্রিমিয়াম পর্ব", "পাঠক পয়েন্ট দিয়ে আনলক করে পড়বেন", premiumSwitch), Ui.lpMatchWrap());

        priceRow = Ui.row(this);
        TextView pl = Ui.text(this, "দাম (পয়েন্ট)", 14, -15261412, Ui.sansSemi());
        LinearLayout.LayoutParams pl2 = Ui.lp(0, -2); pl2.weight = 1;
        priceRow.addView(pl, pl2);
        priceF = Ui.field(this, "যেমন: ৫০", false, true);
        int existingPrice = (p != null) ? p.optInt("premium_price") : 0;
        if (existingPrice > 0) priceF.setText(String.valueOf(existingPrice));
        priceRow.addView(priceF, Ui.lp(Ui.dp(this, 130), -2));
        LinearLayout.LayoutParams prp = Ui.lpMatchWrap(); prp.topMargin = Ui.dp(this, 10);
        mc.addView(priceRow, prp);
        // Hiding the price row keeps its text, but save sends a price of 0 whenever the switch is
        // off.
        priceRow.setVisibility(premiumSwitch.isChecked() ? View.VISIBLE : View.GONE);
        premiumSwitch.setOnCheckedChangeListener((b, on) -> priceRow.setVisibility(on ? View.VISIBLE : View.GONE));

        View divider = new View(this); divider.setBackgroundColor(-1910074);
        LinearLayout.LayoutParams dvp = Ui.lpMatchWrap(); dvp.topMargin = Ui.dp(this, 16); dvp.height = Ui.dp(this, 1);
        mc.addView(divider, dvp);

        // শিডিউল পাবলিশ
        Writer.label(this, mc, "প্রকাশের সময়সূচি (ঐচ্ছিক)");
        // A missing schedule_ts reads as 0, which means no schedule.
        scheduleTs = (p != null) ? p.optLong("schedule_ts") : 0;
        scheduleBtn = Writer.categoryBtn(this, scheduleText());
        if (scheduleTs > 0) scheduleBtn.setTextColor(-15261412);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 6);
        mc.addView(scheduleBtn, sp);
        scheduleBtn.setOnClickListener(v -> Writer.pickDateTime(this, scheduleTs, s -> {
            scheduleTs = s; scheduleBtn.setText(scheduleText()); scheduleBtn.setTextColor(-15261412);
        }));
        // The clear link is added only if a schedule already existed at render; picking a time on
        // a fresh form adds no clear link.
        if (scheduleTs > 0) {
            TextView clr = Ui.text(this, "সময়সূচি মুছে ফেলুন", 13, -3589594, Ui.sansSemi());
            LinearLayout.LayoutParams clp = Ui.lpMatchWrap(); clp.topMargin = Ui.dp(this, 8);
            mc.addView(clr, clp);
            // Clearing resets the timestamp and label and then hides the link itself.
            clr.setOnClickListener(v -> { scheduleTs = 0; scheduleBtn.setText(scheduleText()); scheduleBtn.setTextColor(-10194070); v.setVisibility(View.GONE); });
        }

        // সাপ্তাহিক প্রম্পটে জমা — টগল + প্রম্পট বাছাই
        promptSwitch = new Switch(this);
        // Starts on only when the caller asked for a prompt entry through for_prompt.
        promptSwitch.setChecked(getIntent().getBooleanExtra("for_prompt", false));
        LinearLayout.LayoutParams pjp = Ui.lpMatchWrap(); pjp.topMargin = Ui.dp(this, 16);
        mc.addView(switchRowWithSub("সাপ্তাহিক প্রম্পটের জন্য", "চলমান প্রম্পট প্রতিযোগিতায় এই লেখাটি জমা হবে", promptSwitch), pjp);
        String preSel = getIntent().getStringExtra("prompt_json");
        // Malformed prompt_json is ignored, which leaves no prompt selected.
        if (preSel != null) try { selectedPrompt[0] = new JSONObject(preSel); } catch (Exception ignored) {}
        Writer.label(this, mc, "গল্পের প্রম্পট");
        // The callback only ever turns the switch on when a prompt is chosen; it never turns it
        // off.
        TextView pickPrompt = Prompts.pickerButton(this, "story", selectedPrompt, () -> { if (selectedPrompt[0] != null) promptSwitch.setChecked(true); });
        LinearLayout.LayoutParams ppp = Ui.lpMatchWrap(); ppp.topMargin = Ui.dp(this, 6);
        mc.addView(pickPrompt, ppp);
        TextView pHint = Ui.text(this, "প্রম্পট বেছে নিলে বোনাস পয়েন্ট পাবেন (অনুমোদনের পর)।", 12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams php = Ui.lpMatchWrap(); php.topMargin = Ui.dp(this, 4);
        mc.addView(pHint, php);

        // সহ-লেখক ট্যাগিং
        View div2 = new View(this); div2.setBackgroundColor(-1910074);
        LinearLayout.LayoutParams d2 = Ui.lpMatchWrap(); d2.topMargin = Ui.dp(this, 16); d2.height = Ui.dp(this, 1);
        mc.addView(div2, d2);
        Writer.label(this, mc, "সহ-লেখক");
        TextView co = Ui.text(this, "সর্বোচ্চ ৫ জন সহ-লেখক বেছে রাখতে পারবেন — তাঁদের নাম লেখার সঙ্গে যুক্ত হবে।", 12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams cop = Ui.lpMatchWrap(); cop.topMargin = Ui.dp(this, 4);
        mc.addView(co, cop);
        coAuthorChips = Ui.col(this);
        mc.addView(coAuthorChips, Ui.lpMatchWrap());
        EditText coQ = Ui.field(this, "সদস্যের নাম লিখে খুঁজুন…", false, false);
        LinearLayout.LayoutParams coqp = Ui.lpMatchWrap(); coqp.topMargin = Ui.dp(this, 10);
        mc.addView(coQ, coqp);
        coAuthorResults = Ui.col(this);
        mc.addView(coAuthorResults, Ui.lpMatchWrap());
        // Every change in the search box starts a search with the trimmed text.
        coQ.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { searchCoAuthors(s.toString().trim(), coQ); }
        });
        Common.add(body, mc, 14);

        // অ্যাকশন বার
        LinearLayout bar = Ui.row(this);
        TextView draft = Ui.ghostBtn(this, "ড্রাফট সেভ করুন");
        LinearLayout.LayoutParams dlp = Ui.lp(0, -2); dlp.weight = 1;
        bar.addView(draft, dlp);
        // Drafts skip the confirmation and the 20-word minimum that submission has.
        draft.setOnClickListener(v -> save("draft"));

        TextView submit = Ui.primaryBtn(this, "রিভিউতে জমা দিন");
        LinearLayout.LayoutParams sbp = Ui.lp(0, -2); sbp.weight = 1; sbp.leftMargin = Ui.dp(this, 12);
        bar.addView(submit, sbp);
        submit.setOnClickListener(v -> Ui.confirm(this, "রিভিউতে জমা দেবেন?", "লেখাটি অ্যাডমিন রিভিউতে যাবে। অনুমোদন হলেই প্রকাশিত হবে এবং পয়েন্ট পাবেন।", "জমা দিন", () -> save("submit")));
        Common.add(body, bar, 18);

        // ডিলিট
        if (postId > 0) {
            TextView del = Ui.text(this, "এই লেখাটি ডিলিট করুন", 14.5f, -3589594, Ui.sansBold());
            del.setGravity(Gravity.CENTER);
            del.setBackground(Ui.roundStroke(this, -1, 14.0F, -801090, 1));
            del.setPadding(Ui.dp(this, 18), Ui.dp(this, 13), Ui.dp(this, 18), Ui.dp(this, 13));
            Common.add(body, del, 14);
            del.setOnClickListener(v -> Ui.confirm(this, "লেখা ডিলিট করবেন?", "এই কাজ ফেরানো যাবে না।", "ডিলিট করুন", () -> {
                // The activity closes only on success; the server's message is shown if it sent
                // one.
                Common.post(this, "/writer/post/delete", Common.obj("id", postId), d -> {
                    String msg = d.optString("message", "");
                    Common.toastLong(this, msg.isEmpty() ? "লেখা ডিলিট হয়েছে" : msg);
                    finish();
                });
            }));
        }
        // Set only after every field exists. startAutosave clears any pending step before
        // scheduling, so a second render never stacks two timers.
        formReady = true;
        maybeOfferRestore();  // আগের অটো-সেভ খসড়া থাকলে ফিরিয়ে আনতে জিজ্ঞেস করি
        startAutosave();
    }

    // === অটোসেভ: লেখা প্রতি ১০ সেকেন্ডে ডিভাইসে
    private String draftKey() { return "draft_" + postId + "_" + bookId; }

    /**
     * The first autosave runs 10 seconds after the form is ready, not right away.
     */
    private void startAutosave() {
        autosaveHandler.removeCallbacks(autosaveStep);
        autosaveHandler.postDelayed(autosaveStep, 10_000);
    }

    /**
     * Saves only the title, content, summary and tags, and each save overwrites the last under one
     * key. For example, every new story outside a book uses the key "draft_0_0", so they all share
     * one slot.
     */
    private void autosaveDraft() {
        if (!formReady || isFinishing()) return;
        String t = titleF.getText().toString();
        String c = contentF.getText().toString();
        // Skipping blank forms keeps an empty new form from overwriting an earlier saved draft.
        if (t.trim().isEmpty() && c.trim().isEmpty()) return;   // ফাঁকা লেখায় সেভ করার দরকার নেই
        try {
            JSONObject d = new JSONObject();
            d.put("title", t);
            d.put("content", c);
            d.put("summary", summaryF.getText().toString());
            d.put("tags", tagsF.getText().toString());
            // Milliseconds since the epoch; maybeOfferRestore formats it for the prompt.
            d.put("saved_at", System.currentTimeMillis());
            getSharedPreferences("editor_drafts", 0).edit().putString(draftKey(), d.toString()).apply();
            if (autosaveLabel != null) {
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
                autosaveLabel.setText("অটো-সেভ হয়েছে · " + Ui.bn(tf.format(new Date())));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Called only after a successful server save, so a failed save keeps the local copy.
     */
    private void clearAutosave() {
        getSharedPreferences("editor_drafts", 0).edit().remove(draftKey()).apply();
    }

    /**
     * Offers a restore only when the stored content is not blank and differs from the current
     * content after trimming. For example, server text "abc" and draft text "abc " do not trigger
     * the prompt.
     */
    private void maybeOfferRestore() {
        String raw = getSharedPreferences("editor_drafts", 0).getString(draftKey(), null);
        if (raw == null) return;
        JSONObject d;
        try { d = new JSONObject(raw); } catch (Exception e) { return; }
        String dc = d.optString("content", "");
        String cc = contentF.getText().toString();
        // The test looks at content alone, so a draft holding only a title is never offered.
        if (dc.trim().isEmpty() || dc.trim().equals(cc.trim())) return;   // উদ্ধারযোগ্য নতুন কিছু নেই
        long ts = d.optLong("saved_at");
        // A missing saved_at gives an empty time in the message.
        String when = ts > 0 ? new SimpleDateFormat("dd/MM HH:mm").format(new Date(ts)) : "";
        Ui.confirm(this, "অটো-সেভ করা খসড়া পাওয়া গেছে",
                "আগের লেখা (" + Ui.bn(when) + ") ফিরিয়ে আনবেন? বর্তমান লেখা বদলে যাবে।",
                "ফিরিয়ে আনুন", () -> {
                    // Empty title, summary or tags in the draft keep the current values, but the
                    // content is always replaced.
                    String dt = d.optString("title", "");
                    if (!dt.isEmpty()) titleF.setText(dt);
                    contentF.setText(d.optString("content", ""));
                    String ds = d.optString("summary", "");
                    if (!ds.isEmpty()) summaryF.setText(ds);
                    String dg = d.optString("tags", "");
                    if (!dg.isEmpty()) tagsF.setText(dg);
                    updateWordCount();
                    Common.toast(this, "খসড়া ফিরিয়ে আনা হয়েছে");
                });
    }

    // === সহ-লেখক খোঁজা
    private void searchCoAuthors(String q, EditText searchBox) {
        final int seq = ++coSearchSeq;
        // Under two characters clears the results and sends no request.
        if (q.length() < 2) { coAuthorResults.removeAllViews(); return; }
        String url;
        try {
            // The query is URL-encoded as UTF-8 so spaces and Bengali text survive in the query
            // string.
            url = "/users/search?q=" + URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) { return; }
        Api.get(url, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // A result that arrives after the activity starts finishing, or after a newer
                // search has started, is dropped.
                if (isFinishing() || seq != coSearchSeq) return;
                coAuthorResults.removeAllViews();
                JSONArray items = d.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    Common.add(coAuthorResults, Ui.text(PostEditorActivity.this, "কোনো সদস্য পাওয়া যায়নি।", 13.5f, -10194070, Ui.sans()), 10);
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject u = items.optJSONObject(i); if (u == null) continue;
                    boolean already = false;
                    // Users already chosen are matched by id and shown with a disabled-looking
                    // "added" button and no click handler.
                    for (JSONObject a : coAuthors) if (a.optInt("id") == u.optInt("id")) already = true;
                    TextView act = Common.smallBtn(PostEditorActivity.this, already ? "যোগ করা আছে" : "যোগ করুন", already);
                    View row = Common.userRow(PostEditorActivity.this, u, null, act);
                    Common.add(coAuthorResults, row, 10);
                    if (!already) {
                        // The limit of five is checked when clicked. Clearing the search box fires
                        // its watcher with an empty query, which clears the results again without
                        // a request.
                        View.OnClickListener add = x -> {
                            if (coAuthors.size() >= 5) { Common.toastLong(PostEditorActivity.this, "সর্বোচ্চ ৫ জন সহ-লেখক যোগ করা যাবে।"); return; }
                            coAuthors.add(u); renderCoAuthorChips(); coAuthorResults.removeAllViews(); searchBox.setText("");
                        };
                        act.setOnClickListener(add); row.setOnClickListener(add);
                    }
                }
            }
            @Override public void err(String m, int c) { if (!isFinishing()) Common.toastLong(PostEditorActivity.this, m); }
        });
    }

    /**
     * Rebuilds every chip from coAuthors. The remove click drops that exact object from the list
     * and redraws.
     */
    private void renderCoAuthorChips() {
        coAuthorChips.removeAllViews();
        for (JSONObject u : coAuthors) {
            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.round(this, -2101531, 12.0F));
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            TextView nm = Ui.text(this, u.optString("name"), 14, -16232390, Ui.sansBold());
            LinearLayout.LayoutParams np = Ui.lp(0, -2); np.weight = 1; row.addView(nm, np);
            TextView rm = Ui.text(this, "সরান", 13, -3589594, Ui.sansBold());
            row.addView(rm);
            LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 8);
            coAuthorChips.addView(row, rp);
            rm.setOnClickListener(x -> { coAuthors.remove(u); renderCoAuthorChips(); });
        }
    }

    /**
     * Removing every callback stops the self-reposting autosave step once the activity is gone.
     */
    @Override protected void onDestroy() { autosaveHandler.removeCallbacksAndMessages(null); super.onDestroy(); }

    /** শিরোনাম, ছোট বর্ণনা ও পাশে সুইচ নিয়ে একটি সারি। */
    private LinearLayout switchRowWithSub(String title, String sub, Switch sw) {
        LinearLayout r = Ui.row(this);
        LinearLayout col = Ui.col(this);
        // The text column gets weight 1 so the switch stays pinned to the right edge.
        LinearLayout.LayoutParams lp = Ui.lp(0, -2); lp.weight = 1;
        r.addView(col, lp);
        col.addView(Ui.text(this, title, 15, -15261412, Ui.sansSemi()), Ui.lpMatchWrap());
        col.addView(Ui.text(this, sub, 12.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());
        r.addView(sw);
        return r;
    }

    /** একটি HTML ফরম্যাটিং বাটন — ক্লিক করলে লেখার জায়গায় নির্বাচিত অংশ ট্যাগে মুড়ে দেয়। */
    private View formatBtn(int iconRes, String label, String open, String close, String placeholder) {
        LinearLayout btn = Ui.row(this);
        btn.setBackground(Ui.roundStroke(this, -527382, 10.0F, -1910074, 1));
        btn.setPadding(Ui.dp(this, 10), Ui.dp(this, 7), Ui.dp(this, 10), Ui.dp(this, 7));
        btn.addView(Ui.icon(this, iconRes, 18, -16232390));
        TextView t = Ui.text(this, label, 12.5f, -16232390, Ui.sansSemi());
        LinearLayout.LayoutParams tlp = Ui.lp(-2, -2); tlp.leftMargin = Ui.dp(this, 4); btn.addView(t, tlp);
        // The params are set on the button itself because fbar.addView is called without params,
        // so these margins are the ones used.
        LinearLayout.LayoutParams blp = Ui.lp(-2, -2); blp.rightMargin = Ui.dp(this, 8); btn.setLayoutParams(blp);
        btn.setOnClickListener(v -> Writer.wrapSelection(contentF, open, close, placeholder));
        return btn;
    }

    private String scheduleText() {
        // Shows the chosen date and time with a hint to change it, or a placeholder saying
        // publication follows approval.
        return scheduleTs > 0 ? Writer.dateTimeText(scheduleTs) + "  (বদলাতে ট্যাপ করুন)"
                : "সময় বেছে নিন (না দিলে অনুমোদনের পরই প্রকাশ)";
    }

    private void updateWordCount() {
        // Returns early while the count label or content field is not built yet, which happens
        // during the first part of renderForm.
        if (wordCountText == null || contentF == null) return;
        int words = Writer.wordCount(contentF.getText().toString());
        wordCountText.setText(Ui.bn(words) + " শব্দ");
        if (wordGoalProgress != null && wordGoalF != null) {
            int goal = Writer.parseInt(wordGoalF.getText().toString(), 0);
            if (goal > 0) {
                // For example, 350 words against a goal of 500 shows 350 / 500 with 150 left; at
                // 500 or more the goal-met text is shown.
                wordGoalProgress.setText(words >= goal
                    ? "শব্দের লক্ষ্য পূরণ হয়েছে! 🎉 (" + Ui.bn(words) + " / " + Ui.bn(goal) + ")"
                    : "লক্ষ্যের " + Ui.bn(words) + " / " + Ui.bn(goal) + " শব্দ · আর " + Ui.bn(goal - words) + " শব্দ বাকি");
                if (wordGoalBar != null) {
                    LinearLayout par = (LinearLayout) wordGoalBar.getParent();
                    // The bar is replaced rather than updated: the old view is removed and a new
                    // one is added at the same index with the same params. The fraction is capped
                    // at 1, so 600 of 500 gives a full bar. When the goal is 0, the bar keeps its
                    // last state.
                    if (par != null) { int idx = par.indexOfChild(wordGoalBar); LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wordGoalBar.getLayoutParams();
                        par.removeView(wordGoalBar); wordGoalBar = Ui.progressBar(this, Math.min(1f, (float) words / goal), 7); par.addView(wordGoalBar, idx, lp);
                    }
                }
            } else wordGoalProgress.setText("লক্ষ্য ঠিক করলে অগ্রগতি দেখতে পাবেন।");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image result is handed to Writer.handlePickedImage, which returns both the
        // bitmap for the preview and the Base64 text to upload.
        if (requestCode == Writer.REQ_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Writer.handlePickedImage(this, data, (bmp, b64) -> {
                coverPreview.setImageBitmap(bmp); coverBase64 = b64;
                Common.toast(this, "কভার ছবি বেছে নেওয়া হয়েছে");
            });
        }
        // ইন-অ্যাপ কভার মেকারের বানানো ছবি
        if (requestCode == Writer.REQ_COVER_MAKER && resultCode == Activity.RESULT_OK && Writer.pendingCoverBase64 != null) {
            coverPreview.setImageBitmap(Writer.pendingCoverBitmap);
            coverBase64 = Writer.pendingCoverBase64;
            Common.toast(this, "বানানো কভার যোগ হয়েছে");
        }
    }

    /**
     * Checks run in this order: title of at least 3 characters, at least 20 words for submit,
     * non-empty content (which only a draft can still fail), a price above 0 for premium, and a
     * schedule that is not in the past. For example, a draft titled "Rain" with empty content
     * passes the title check, skips the word check and stops at the empty-content check.
     */
    private void save(String action) {
        if (saving) return;
        String title = titleF.getText().toString().trim();
        String content = contentF.getText().toString().trim();
        if (title.length() < 3) { Common.toastLong(this, "শিরোনাম অন্তত ৩ অক্ষরের হতে হবে।"); titleF.requestFocus(); return; }
        // রিভিউতে জমা দেওয়ার আগে ন্যূনতম শব্দসংখ্যা
        if ("submit".equals(action) && Writer.wordCount(content) < 20) {
            Common.toastLong(this, "জমা দেওয়ার আগে অন্তত ২০ শব্দ লিখুন। ড্রাফট সেভ করে পরে শেষ করতে পারবেন।");
            contentF.requestFocus(); return;
        }
        if (content.isEmpty()) { Common.toastLong(this, "লেখা খালি রাখা যাবে না।"); contentF.requestFocus(); return; }
        boolean premium = premiumSwitch.isChecked();
        int price = premium ? Writer.parseInt(priceF.getText().toString(), 0) : 0;
        if (premium && price <= 0) {
            Common.toastLong(this, "প্রিমিয়াম পর্বের দাম পয়েন্টে লিখুন।");
            priceF.requestFocus(); return;
        }
        // Both sides are in seconds, so any time up to the current second is rejected.
        if (scheduleTs > 0 && scheduleTs < System.currentTimeMillis() / 1000) { Common.toastLong(this, "প্রকাশের সময় অতীতে রাখা যাবে না।"); return; }
        // Set only after every check passes, so a failed check never locks the buttons.
        saving = true;
        // The content is trimmed and then converted with editToHtml before sending.
        JSONObject data = Common.obj("id", postId, "title", title,
                "content", editToHtml(content),   // সাধারণ লেখা → HTML
                "summary", summaryF.getText().toString().trim(),
                "category_id", categoryId, "tags", tagsF.getText().toString().trim(), "book_id", bookId,
                "is_premium", premium, "premium_price", price, "schedule_ts", scheduleTs,
                "for_prompt", promptSwitch.isChecked(), "action", action);
        try {
            // chapterF exists only in chapter mode; text that is not a number is sent as 0.
            if (chapterF != null) data.put("chapter_no", Writer.parseInt(chapterF.getText().toString(), 0));
            if (coverBase64 != null) data.put("cover_base64", coverBase64);
            // বেছে নেওয়া প্রম্পট, নইলে ইনটেন্টে আসা prompt_id
            if (selectedPrompt[0] != null) data.put("prompt_id", selectedPrompt[0].optString("id"));
            else if (getIntent().getStringExtra("prompt_id") != null) data.put("prompt_id", getIntent().getStringExtra("prompt_id"));
            if (!coAuthors.isEmpty()) {   // সহ-লেখকের id-তালিকা
                JSONArray coIds = new JSONArray();
                for (JSONObject a : coAuthors) coIds.put(a.optInt("id"));
                data.put("co_author_ids", coIds);
            }
        } catch (Exception ignored) {}

        Api.post("/writer/post/save", data, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // saving is cleared before the isFinishing check, so the flag is reset even if the
                // result arrives while the activity is closing.
                saving = false;
                if (isFinishing()) return;
                String msg = d.optString("message", "");
                if (msg.isEmpty()) msg = "draft".equals(action) ? "ড্রাফট সেভ হয়েছে" : "রিভিউতে জমা হয়েছে। অনুমোদন হলেই প্রকাশিত হবে 🎉";
                Common.toastLong(PostEditorActivity.this, msg);
                clearAutosave();   // সার্ভারে সেভ হওয়া খসড়ার স্থানীয় কপি আর দরকার নেই
                finish();
            }
            @Override public void err(String message, int code) {
                saving = false;
                if (!isFinishing()) Common.toastLong(PostEditorActivity.this, message);
            }
        });
    }

    // === সাধারণ লেখা (ফাঁকা লাইন = নতুন অনুচ্ছেদ) ও HTML-এর মধ্যে রূপান্তর ===

    /** এডিট উপযোগী টেক্সট (<tags> + ফাঁকা লাইন) → সংরক্ষণের জন্য HTML। */
    static String editToHtml(String edit) {
        // Null becomes "". Paragraphs are split on blank lines, including lines holding only
        // whitespace, and single newlines become br tags. For example,
        // "Hi\nthere\n\n<h3>Part</h3>" becomes "<p>Hi<br>there</p><h3>Part</h3>".
        if (edit == null) return "";
        String s = edit.trim();
        // আগেই HTML হলে যেমন আছে তেমন রাখি।
        if (s.toLowerCase().contains("<p>") || s.toLowerCase().contains("<p ")) return s;
        StringBuilder out = new StringBuilder();
        for (String para : s.split("\n\\s*\n")) {
            String p = para.trim(); if (p.isEmpty()) continue;
            // <h3>/<blockquote> দিয়ে শুরু হলে তেমনই রাখি, নইলে <p> দিয়ে মুড়ে দিই।
            if (p.startsWith("<h3>") || p.startsWith("<blockquote>")) out.append(p.replace("\n", "<br>"));
            else out.append("<p>").append(p.replace("\n", "<br>")).append("</p>");
        }
        return out.toString();
    }

    /** সংরক্ষিত HTML → এডিটযোগ্য টেক্সট (ব্লক → ফাঁকা-লাইন-বিভাজিত অনুচ্ছেদ)। */
    static String htmlToEdit(String html) {
        // The order matters. First a closing h3 or blockquote directly followed by a p gets a blank
        // line after it. Then each closing-then-opening p pair is turned into one blank line,
        // so neighbouring paragraphs are not split by two; then the remaining opening p tags are
        // dropped, closing ones become blank lines and br becomes a newline. Other tags such as h3
        // and strong stay visible for editing. For example, "<p>A<br>B</p><p>C</p>" becomes
        // "A\nB\n\nC", which editToHtml turns back into the same HTML.
        if (html == null) return "";
        return html.replaceAll("(?is)(</h3>|</blockquote>)\\s*(?=<p[\\s>])", "$1\n\n")
                   .replaceAll("(?is)</p>\\s*<p[^>]*>", "\n\n")
                   .replaceAll("(?is)<p[^>]*>", "")
                   .replaceAll("(?is)</p>", "\n\n")
                   .replaceAll("(?is)<br\\s*/?>", "\n")
                   .trim();
    }
}
