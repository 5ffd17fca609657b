/*
 * Shows one story in a scrolling reader and ties every reading feature to this one screen. The
 * story JSON comes from the server or from OfflineStore. renderStory turns it into views,
 * rebuilding the whole body, and it is run again after nearly every state change: theme, font,
 * bookmark, notes or offline save. Comments and notes come from separate requests and are drawn
 * into views that renderStory creates, so a render is usually followed by loadComments.
 * Auto-scroll steps, the delayed reading reward and text-to-speech callbacks all share one
 * main-looper handler, which onDestroy clears. Reader preferences live in the "reader" preferences
 * file and scroll offsets in "reader_pos".
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Story reader: paragraphs, comments, notes, offline copies, audio and text-to-speech.
 */
public class ReaderActivity extends Activity {

/**
 * Taken from the "story_id" intent extra, defaulting to 0. It builds every server path for this
 * story, the OfflineStore key and the "pos_" preference key. savePosition and addResumeBanner do
 * nothing while it is 0 or below.
 */
private int storyId;
/**
 * Set once from the "offline" intent extra. When true, the screen reads from OfflineStore instead
 * of the server. It then hides the comment composer, skips the reading reward and audio, and swaps
 * the love, bookmark and comment sections for the offline action row.
 */
private boolean offline = false;
/**
 * Stays null until loadStory's ok callback or loadOffline fills it. renderStory, applyTheme and
 * the font buttons check for null, so nothing is drawn before content exists.
 */
private JSONObject story;
/**
 * This single handler carries the auto-scroll steps, the 12 second reward call and every
 * text-to-speech progress callback. Because of that, the one removeCallbacksAndMessages(null) in
 * onDestroy cancels all of them together.
 */
private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView titleBar;
    /**
     * These bars and rows are built once in onCreate and recoloured by applyTheme. body is emptied
     * and refilled by every renderStory.
     */
    private LinearLayout topBar, root, body, toolsRow, commentBar;
    /**
     * commentsBox and commentsHeader are recreated by each online renderStory and are null
     * offline. loadComments and renderComments check commentsBox for null and drop their results
     * while it is unset.
     */
    private LinearLayout commentsBox;
    private TextView commentsHeader;
    private EditText commentField;
    /**
     * Only set on the fallback path that renders content_html as a single view; renderStory sets
     * it to null when the story has a paragraphs array.
     */
    private TextView contentView;
    private ScrollView scrollView;

    /**
     * Seeded from loved_by_me and loves in the story response. toggleLove changes them before the
     * server answers and then overwrites them with the server's values.
     */
    private boolean loved = false; private int loves = 0;
    /**
     * Read from is_bookmarked on load, replaced by the bookmark response, and written back into
     * story so later renders show the same state.
     */
    private boolean bookmarked = false;
    /**
     * Paragraph notes keyed by the paragraph's position in the JSON paragraphs array, which is the
     * same index sent to the server as "idx". Blank paragraphs still count in this index, even
     * though they get no view.
     */
    private final Map<Integer, String> notes = new HashMap<>();
    // one TextView per paragraph
    private final List<TextView> paragraphViews = new ArrayList<>();

    /**
     * audioPlayer is null when nothing is loaded. audioPreparing is true between prepareAsync and
     * onPrepared or onError, and toggleAudio ignores taps during that window.
     */
    private MediaPlayer audioPlayer; private boolean audioPreparing = false;
    private ImageView audioIcon; private TextView audioLabel;

    /**
     * Body text size, loaded from preferences and kept within 14 to 26 by changeFont.
     */
    private float fontSize = 18f;
    /**
     * theme indexes the colour tables in bg(), fg(), sub() and cardBg() and runs from 0 to 3. dark
     * is derived as theme >= 2 and picks the dark variants of colours written inline.
     */
    private boolean dark = false; private int theme = 0;
    private boolean fontSerif = true;      // user's body-font choice

    /**
     * autoSpeed is the number of pixels scrolled per 50 ms step, at least 1. setAutoScroll removes
     * any pending step before posting a new one, so only one chain of steps runs at a time.
     */
    private boolean autoScroll = false; private int autoSpeed = 2;
    /**
     * Each step checks the flag first, so a step that was already queued after
     * setAutoScroll(false) does nothing and stops the chain.
     */
    private final Runnable autoScrollStep = new Runnable() {
        @Override public void run() {
            if (!autoScroll || scrollView == null) return;
            int before = scrollView.getScrollY();
            scrollView.scrollBy(0, Math.max(1, autoSpeed));
            if (scrollView.getScrollY() == before) {
                // If scrollBy left the offset unchanged, the view has reached its end, so
                // auto-scroll turns itself off. Otherwise the step reposts itself after 50 ms. At
                // the default autoSpeed of 2 that is 20 steps of 2 px, about 40 px per second.
                setAutoScroll(false); Common.toast(ReaderActivity.this, "\u09aa\u09a1\u09bc\u09be \u09b6\u09c7\u09b7");
            } else handler.postDelayed(this, 50);
        }
    };

    /**
     * Created lazily on the first tap of the listen chip and shut down and nulled in onDestroy.
     * ttsReady only becomes true after onInit has set a Bengali voice.
     */
    private TextToSpeech tts;
    private boolean ttsReady = false, ttsSpeaking = false;
    /**
     * ttsIndex is a position in ttsParagraphs and survives stopTts, so listening again picks up
     * from the paragraph that was playing. ttsRate is one of the five preset rates chosen in the
     * settings dialog.
     */
    private int ttsIndex = 0; private float ttsRate = 1f;
    /**
     * Plain text of each spoken paragraph. On the paragraphs path it is filled in the same loop
     * iteration as paragraphViews, so both lists share positions.
     */
    private final List<String> ttsParagraphs = new ArrayList<>();

    /**
     * Once the resume banner is tapped or closed, this stays true for the life of the activity, so
     * later re-renders do not show the banner again.
     */
    private boolean resumeDismissed = false;
    /**
     * lastPosSave throttles scroll-position writes. rewardDone makes claimReadingReward post at
     * most once per activity.
     */
    private long lastPosSave = 0; private boolean rewardDone = false;

    /**
     * Order matters here. The fields are read from intent and preferences first, then the views
     * are built. applyTheme colours them, and only then is content loaded, because the load
     * callbacks render into body and use the colour helpers.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        Session.restore(this);
        storyId = getIntent().getIntExtra("story_id", 0);
        offline = getIntent().getBooleanExtra("offline", false);
        SharedPreferences sp = getSharedPreferences("reader", MODE_PRIVATE);
        fontSize    = sp.getFloat("font_size", 18f);
        // Reads "theme" when present. Otherwise it falls back to the older boolean "dark" key, so
        // a stored dark=true with no theme becomes theme 2 and dark=false becomes theme 0.
        theme       = sp.getInt("theme", sp.getBoolean("dark", false) ? 2 : 0);
        dark        = theme >= 2;
        fontSerif   = sp.getBoolean("font_serif", true);
        autoSpeed   = sp.getInt("auto_speed", 2);
        ttsRate     = sp.getFloat("tts_rate", 1f);

        root = Ui.col(this);
        Ui.applyInsets(root, true, false);

        // header
        topBar = Ui.row(this);
        topBar.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8));
        ImageView back = Ui.icon(this, R.drawable.ic_arrow_back, 26, -15261412);
        back.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
        back.setLayoutParams(Ui.lp(Ui.dp(this,42), Ui.dp(this,42)));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        topBar.addView(back);

        // title in serif
        titleBar = Ui.text(this, getIntent().getStringExtra("title"), 15f, -15261412, Ui.serifBold());
        titleBar.setMaxLines(1); titleBar.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tl.weight = 1; tl.leftMargin = Ui.dp(this,4); topBar.addView(titleBar, tl);

        // The two text buttons change the body size by 1.5 in each direction through changeFont.
        topBar.addView(toolBtn("\u0985\u2212", new View.OnClickListener() { @Override public void onClick(View v) { changeFont(-1.5f); } }));
        topBar.addView(toolBtn("\u0985+", new View.OnClickListener() { @Override public void onClick(View v) { changeFont(1.5f); } }));
        darkBtn = Ui.icon(this, R.drawable.ic_palette, 24, -15261412);
        darkBtn.setPadding(Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8), Ui.dp(this,8));
        darkBtn.setLayoutParams(Ui.lp(Ui.dp(this,42), Ui.dp(this,42)));
        // The palette icon opens the same reading settings dialog as the settings chip in the
        // tools row.
        darkBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { readingSettingsDialog(); } });
        topBar.addView(darkBtn);
        root.addView(topBar, Ui.lpMatchWrap());
        root.addView(buildToolsRow(), Ui.lpMatchWrap());

        // body
        scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        // Every scroll change arrives here, but the offset is written at most once per 1500 ms.
        // For example, a scroll at t=1000 ms saves, one at t=2000 ms is skipped, and one at t=2600
        // ms saves. onPause writes the exact final offset.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
                long now = System.currentTimeMillis();
                if (now - lastPosSave > 1500) { lastPosSave = now; savePosition(sy); }
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // A finger touching down stops auto-scroll. Returning false leaves the event to
                // the ScrollView, so the manual drag still scrolls.
                if (autoScroll && e.getAction() == MotionEvent.ACTION_DOWN) setAutoScroll(false);
                return false;
            }
        });
        body = Ui.col(this);
        body.setPadding(Ui.dp(this,18), Ui.dp(this,6), Ui.dp(this,18), Ui.dp(this,30));
        scrollView.addView(body, Ui.lpMatchWrap());
        LinearLayout.LayoutParams sl = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // Zero height with weight 1 lets the scroll area take all the height left between the top
        // bars and the comment bar.
        sl.weight = 1; root.addView(scrollView, sl);

        // composer
        commentBar = Ui.row(this);
        commentBar.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8));
        commentField = new EditText(this);
        commentField.setHint("\u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af \u09b2\u09bf\u0996\u09c1\u09a8\u2026");
        commentField.setTypeface(Ui.sans()); commentField.setTextSize(15f);
        commentField.setSingleLine(false); commentField.setMaxLines(3);
        commentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        LinearLayout.LayoutParams cf = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        cf.weight = 1; commentBar.addView(commentField, cf);
        ImageView send = Ui.icon(this, R.drawable.ic_send, 24, 0xFFFFFFFF);
        send.setBackground(Ui.round(this, ACCENT, 999)); send.setPadding(Ui.dp(this,11),Ui.dp(this,11),Ui.dp(this,11),Ui.dp(this,11));
        LinearLayout.LayoutParams sp2 = Ui.lp(Ui.dp(this,46), Ui.dp(this,46));
        sp2.leftMargin = Ui.dp(this,10); commentBar.addView(send, sp2);
        send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { postComment(); } });

        Ui.applyInsets(commentBar, false, true);
        root.addView(commentBar, Ui.lpMatchWrap());
        // In offline mode no comment can be posted, so the composer is hidden rather than left out
        // of the layout.
        if (offline) commentBar.setVisibility(View.GONE);

        setContentView(root); applyTheme();
        // applyTheme has just run with story still null, so it only coloured the frame. The
        // reading reward is scheduled 12 seconds after opening, online only. If the activity is
        // destroyed first, onDestroy removes the pending runnable.
        if (offline) loadOffline();
        else { loadStory(); handler.postDelayed(new Runnable() { @Override public void run() { claimReadingReward(); } }, 12000); }
}
/**
 * Assigned in onCreate and recoloured by applyTheme, which always resets its image to the palette
 * icon.
 */
private ImageView darkBtn;

// ---------- lifecycle ----------
@Override protected void onPause() { super.onPause(); if (scrollView != null) savePosition(scrollView.getScrollY()); setAutoScroll(false); stopTts(false); }
/**
 * Pending posts are cleared before the speech engine is shut down. tts is set to null so a late
 * onInit sees null and returns early.
 */
@Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); stopAudio(); if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } super.onDestroy(); }

// ============================================================
// WIDGETS / THEME
// ============================================================
private TextView toolBtn(String text, View.OnClickListener cb) {
    TextView t = Ui.text(this, text, 15f, -15261412, Ui.sansBold());
    t.setGravity(Gravity.CENTER); t.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8)); t.setOnClickListener(cb); return t;
}
/**
 * Clamps the new size into 14 to 26. For example, 25.5 + 1.5 = 27 becomes 26, and 18 - 1.5 = 16.5
 * is kept. Both render paths are updated: the single fallback view and every paragraph view.
 */
private void changeFont(float delta) {
    fontSize = Math.max(14f, Math.min(26f, fontSize + delta));
    getSharedPreferences("reader", MODE_PRIVATE).edit().putFloat("font_size", fontSize).apply();
    if (contentView != null) contentView.setTextSize(fontSize);
    for (TextView tv : paragraphViews) tv.setTextSize(fontSize);
}
/**
 * Background per theme index, with any value outside 1 to 3 falling to the default of white.
 * readingSettingsDialog repeats these four backgrounds and fg()'s four text colours in its swatch
 * arrays, so the two places must stay in step.
 */
private int bg(){ switch(theme){case 1:return -793137;case 2:return -15592942;case 3:return -15850473;default:return 0xFFFFFFFF;} }
private int fg(){ switch(theme){case 1:return -11913439;case 2:return -1514536;case 3:return -1838874;default:return -15261412;} }
private int sub(){ switch(theme){case 1:return -7703723;case 2:return -6511697;case 3:return -6438999;default:return -10194070;} }
private int cardBg(){ switch(theme){case 1:return -265505;case 2:return -14803426;case 3:return -15256798;default:return -527382;} }
/**
 * Applied when paragraph views are created, so a font change only shows after renderStory runs
 * again.
 */
private Typeface readingFont() { return fontSerif ? Ui.serif() : Ui.sans(); }
private static final int ACCENT = 0xFF0B6E4F;

/**
 * Only the bars, chips and composer are recoloured in place. The body's colours are fixed when its
 * views are built, so the whole story is rendered again when there is one, and comments are
 * fetched again because that render replaces commentsBox.
 */
private void applyTheme() {
    root.setBackgroundColor(bg()); topBar.setBackgroundColor(bg()); if (toolsRow != null) toolsRow.setBackgroundColor(bg());
    refreshToolsChips(); titleBar.setTextColor(fg());
    darkBtn.setImageResource(R.drawable.ic_palette); darkBtn.setColorFilter(fg());
    commentBar.setBackgroundColor(cardBg());
    commentField.setTextColor(fg());
    commentField.setHintTextColor(Ui.alpha(sub(), 170));
    commentField.setBackground(Ui.roundStroke(this, bg(), 22, dark ? 0xFF333333 : -1910074, 1));
    commentField.setPadding(Ui.dp(this,16),Ui.dp(this,11),Ui.dp(this,16),Ui.dp(this,11));
    if (story != null) { renderStory(); if (!offline) loadComments(); }
}

// ============================================================
// LOAD / RENDER
// ============================================================
private void loadStory() {
    // Clears any earlier content or error view and shows a centred spinner until the request
    // answers.
    body.removeAllViews(); ProgressBar pb = new ProgressBar(this);
    LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(this,36), Ui.dp(this,36)); lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this,70);
    body.addView(pb, lp);
    Api.get("/story/" + storyId, new Api.Cb() {
        // renderStory must run before loadComments, because it creates commentsBox, which
        // renderComments fills. loadNotes may later trigger a second render if the user has notes.
        @Override public void ok(JSONObject data) { story = data; loved = data.optBoolean("loved_by_me", false); loves = data.optInt("loves"); bookmarked = data.optBoolean("is_bookmarked", false); renderStory(); loadComments(); loadNotes(); }
        // On failure the body shows the server message and a retry button that calls loadStory
        // again from the start.
        @Override public void err(String message, int status) {
            body.removeAllViews(); TextView t = Ui.text(ReaderActivity.this, message, 15.5f, sub(), Ui.sans()); t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams l2 = Ui.lpMatchWrap(); l2.topMargin = Ui.dp(ReaderActivity.this,70); body.addView(t, l2);
            TextView retry = Ui.text(ReaderActivity.this, "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", 15f, 0xFFFFFFFF, Ui.sansBold());
            retry.setGravity(Gravity.CENTER); retry.setBackground(Ui.round(ReaderActivity.this, ACCENT, 12));
            retry.setPadding(Ui.dp(ReaderActivity.this,22), Ui.dp(ReaderActivity.this,12), Ui.dp(ReaderActivity.this,22), Ui.dp(ReaderActivity.this,12));
            LinearLayout.LayoutParams rl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rl.gravity = Gravity.CENTER_HORIZONTAL; rl.topMargin = Ui.dp(ReaderActivity.this,16); body.addView(retry, rl);
            retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { loadStory(); } });
        }
    });
}

/**
 * Builds the entire body from story in a fixed top-to-bottom order: resume banner, cover, chips,
 * title, author, series box, meta line, audio, text, lock box, actions, chapter navigation,
 * related stories and the comments section. It is safe to call repeatedly because it starts by
 * removing every child of body.
 */
private void renderStory() {
    if (story == null) return;
    body.removeAllViews(); titleBar.setText(story.optString("title"));
    addResumeBanner();

    // cover
    String cover = story.optString("cover", "");
    // The cover is skipped both for an empty string and for the literal text "null", which is what
    // optString returns for a JSON null value.
    if (!cover.isEmpty() && !"null".equals(cover)) {
        ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.gradient(ACCENT, -16368854, Ui.dp(this,16)));
        iv.setClipToOutline(true);
        iv.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View v, Outline o) { o.setRoundRect(0,0,v.getWidth(),v.getHeight(), Ui.dp(ReaderActivity.this,16)); } });
        body.addView(iv, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,210)));
        Img.load(cover, iv, false);
    }

    LinearLayout chipRow = Ui.row(this);
    LinearLayout.LayoutParams crl = Ui.lpMatchWrap(); crl.topMargin = Ui.dp(this,16); body.addView(chipRow, crl);
    String cat = story.optString("category", "");
    if (!cat.isEmpty()) chipRow.addView(Cards.chip(this, cat, -2101531, -16232390));
    // Either flag marks the story as premium, and the chip shows premium_price, or 0 when that
    // field is absent.
    if (story.optBoolean("premium", false) || story.optBoolean("is_premium", false)) {
        TextView pc = Cards.chip(this, "\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u00b7 " + Ui.bn(story.optInt("premium_price")) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", -594997, -5210864);
        LinearLayout.LayoutParams pl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pl.leftMargin = Ui.dp(this,6); chipRow.addView(pc, pl);
    }
    JSONArray moods = story.optJSONArray("moods");
    // One chip per mood, with colours chosen by the dark flag because they are not part of the
    // theme tables.
    if (moods != null) for (int i = 0; i < moods.length(); i++) {
        TextView ms = Cards.chip(this, moods.optString(i), dark ? -14273992 : -2101531, dark ? -4597566 : -16232390);
        LinearLayout.LayoutParams ml = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ml.leftMargin = Ui.dp(this,6); chipRow.addView(ms, ml);
    }

    // headline in serif
    TextView tt = Ui.text(this, story.optString("title"), 26f, fg(), Ui.serifBold());
    LinearLayout.LayoutParams tl = Ui.lpMatchWrap(); tl.topMargin = Ui.dp(this,12); body.addView(tt, tl);

    final JSONObject au = story.optJSONObject("author");
    LinearLayout arow = Ui.row(this); LinearLayout.LayoutParams arl = Ui.lpMatchWrap(); arl.topMargin = Ui.dp(this,14); body.addView(arow, arl);
    ImageView ava = new ImageView(this); ava.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ava.setBackground(Ui.round(this, -2101531, 999));
    arow.addView(ava, Ui.lp(Ui.dp(this,42), Ui.dp(this,42)));
    // The avatar loads only when an author object with a real avatar value exists. Otherwise the
    // round placeholder background stays.
    if (au != null) { String ai = au.optString("avatar",""); if (!ai.isEmpty() && !"null".equals(ai)) Img.load(ai, ava, true); }
    LinearLayout names = Ui.col(this); LinearLayout.LayoutParams nl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); nl.weight = 1; nl.leftMargin = Ui.dp(this,10); arow.addView(names, nl);
    names.addView(Ui.text(this, au != null ? au.optString("name") : "", 15f, fg(), Ui.sansBold()));
    names.addView(Ui.text(this, Ui.bnDate(story.optString("date","")), 12.5f, sub(), Ui.sans()));
    Cards.authorTap(this, arow, au);

    final JSONObject book = story.optJSONObject("book");
    // A series box appears only when the story belongs to a book. It shows chapter_no out of
    // total_chapters, and tapping it opens that book.
    if (book != null) {
        LinearLayout brow = Ui.row(this); brow.setBackground(Ui.round(this, dark ? -14996960 : -2101531, 14));
        brow.setPadding(Ui.dp(this,14), Ui.dp(this,11), Ui.dp(this,14), Ui.dp(this,11));
        LinearLayout.LayoutParams brl = Ui.lpMatchWrap(); brl.topMargin = Ui.dp(this,16); body.addView(brow, brl);
        brow.addView(Ui.icon(this, R.drawable.ic_menu_book, 22, dark?-4597566:-16232390));
        LinearLayout bcol = Ui.col(this); LinearLayout.LayoutParams bcl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); bcl.weight = 1; bcl.leftMargin = Ui.dp(this,10); brow.addView(bcol, bcl);
        TextView seriesTitle = Ui.text(this, book.optString("title"), 14.5f, fg(), Ui.sansBold());
        bcol.addView(seriesTitle, Ui.lpMatchWrap());
        bcol.addView(Ui.text(this, "\u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc " + Ui.bn(book.optInt("chapter_no")) + " / " + Ui.bn(book.optInt("total_chapters")), 12.5f, sub(), Ui.sans()), Ui.lpMatchWrap());
        brow.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, sub()));
        brow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Cards.openBook(ReaderActivity.this, book.optInt("id"), book.optString("title")); } });
    }

    LinearLayout meta = Ui.row(this); LinearLayout.LayoutParams ml2 = Ui.lpMatchWrap(); ml2.topMargin = Ui.dp(this,14); body.addView(meta, ml2);
    // Missing minutes, views or comments fields show as 0 because optInt is used.
    meta.addView(metaItem(R.drawable.ic_schedule, Ui.bn(story.optInt("minutes")) + " \u09ae\u09bf\u09a8\u09bf\u099f\u09c7 \u09aa\u09a1\u09bc\u09be \u09af\u09be\u09ac\u09c7"));
    meta.addView(metaItem(R.drawable.ic_visibility, Ui.bn(story.optInt("views")) + " \u09ad\u09bf\u0989"));
    meta.addView(metaItem(R.drawable.ic_chat_bubble_outline, Ui.bn(story.optInt("comments")) + " \u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af"));

    View divider = new View(this); divider.setBackgroundColor(dark ? -14013910 : -1910074);
    LinearLayout.LayoutParams dvl = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,1));
    dvl.topMargin = Ui.dp(this,16); dvl.bottomMargin = Ui.dp(this,16); body.addView(divider, dvl);

    // Audio is offered only online, because the player streams from audio_url.
    final String audioUrl = story.optString("audio_url",""); if (!offline && !audioUrl.isEmpty() && !"null".equals(audioUrl)) body.addView(audioBar(audioUrl), Ui.lpMatchWrap());

    // ---------- body, one view per paragraph ----------
    paragraphViews.clear(); ttsParagraphs.clear();

    JSONArray ph = story.optJSONArray("paragraphs");
    // The paragraphs array is the main format. Only when it is missing or empty does the
    // content_html fallback below run.
    if (ph != null && ph.length() > 0) {
        for (int i = 0; i < ph.length(); i++) {
            final String para = ph.optString(i, "");
            // Blank entries are skipped but keep their slot in i. For ["A", "", "B"], the views
            // and spoken texts sit at positions 0 and 1, while the tags, menu indexes and note
            // keys are 0 and 2.
            if (para.trim().isEmpty()) continue;
            TextView tv = new TextView(this); tv.setTypeface(readingFont());
            tv.setTextSize(fontSize); tv.setTextColor(fg()); tv.setLineSpacing(0, 1.65f);
            tv.setText(para);
            // The first JSON paragraph gets no top gap and later ones get 14. If index 0 is blank,
            // the first visible paragraph still gets the gap.
            LinearLayout.LayoutParams pl = Ui.lpMatchWrap(); pl.topMargin = Ui.dp(this, i==0?0:14); body.addView(tv, pl);
            // The tag keeps the JSON index. paragraphViews is what highlightTtsParagraph indexes
            // by speech position.
            paragraphViews.add(tv); tv.setTag(Integer.valueOf(i));
            ttsParagraphs.add(para);
            final int idx = i;
            // A long press opens the per-paragraph menu with the JSON index, so notes and
            // highlights refer to the server's numbering.
            tv.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) { paragraphMenu(idx, para); return true; } });

            // A saved note is drawn as an indented box under its paragraph. Tapping the box
            // reopens noteDialog for the same index.
            String noteText = notes.get(idx);
            if (noteText != null && !noteText.isEmpty()) {
                LinearLayout nr = Ui.row(this); nr.setGravity(Gravity.TOP); nr.setBackground(Ui.round(this, dark ? -14410224 : -594997, 12));
                nr.setPadding(Ui.dp(this,12), Ui.dp(this,9), Ui.dp(this,12), Ui.dp(this,9));
                nr.addView(Ui.icon(this, R.drawable.ic_note, 16, -5210864));
                TextView nt = Ui.text(this, noteText, 13.5f, fg(), Ui.sans());
                LinearLayout.LayoutParams ntl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); ntl.weight = 1; ntl.leftMargin = Ui.dp(this,8);
                nr.addView(nt, ntl);
                LinearLayout.LayoutParams nrl = Ui.lpMatchWrap(); nrl.topMargin = Ui.dp(this,7); nrl.leftMargin = Ui.dp(this,14); body.addView(nr, nrl);
                final int sidx = idx; nr.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { noteDialog(sidx); } });
            }
        }
        // The hint below the text depends on the mode. It is added only on the paragraphs path,
        // whose long-press menu it accompanies.
        TextView hint = Ui.text(this, offline ? "\u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09aa\u09a1\u09bc\u099b\u09c7\u09a8 \u2014 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u099b\u09be\u09a1\u09bc\u09be\u0987 \u09aa\u09c1\u09b0\u09cb \u0997\u09b2\u09cd\u09aa\u099f\u09bf \u09aa\u09a1\u09bc\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7\u0964" : "\u0995\u09cb\u09a8\u09cb \u0985\u09a8\u09c1\u099a\u09cd\u099b\u09c7\u09a6\u09c7 \u099a\u09c7\u09aa\u09c7 \u09a7\u09b0\u09c7 \u09b0\u09be\u0996\u09b2\u09c7 \u09b9\u09be\u0987\u09b2\u09be\u0987\u099f, \u0995\u09aa\u09bf \u09ac\u09be \u09a8\u09cb\u099f \u0995\u09b0\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8\u0964", 12f, sub(), Ui.sans());
        LinearLayout.LayoutParams hl = Ui.lpMatchWrap(); hl.topMargin = Ui.dp(this,16); body.addView(hint, hl);
        contentView = null; // not used in this path
    } else {
        // fallback -- a single TextView built from content_html
        contentView = new TextView(this); contentView.setTypeface(readingFont());
        contentView.setTextSize(fontSize); contentView.setTextColor(fg()); contentView.setLineSpacing(0, 1.65f);
        String legacyHtml = story.optString("content_html", "");
        contentView.setText(Html.fromHtml(cleanHtml(legacyHtml), Html.FROM_HTML_MODE_LEGACY));
        String plainFull = Ui.stripHtml(legacyHtml);
        // The text to speak comes from stripped HTML cut at runs of newlines. Each non-blank piece
        // becomes one utterance, for example "One\n\nTwo" gives two items.
        for (String s : plainFull.split("\n+")) if (!s.trim().isEmpty()) ttsParagraphs.add(s.trim());
        // If cutting produced nothing, the whole trimmed text is spoken as a single item.
        if (ttsParagraphs.isEmpty() && !plainFull.trim().isEmpty()) ttsParagraphs.add(plainFull.trim());
        body.addView(contentView, Ui.lpMatchWrap());
    }

    // A locked story gets a box with the price and balance. The unlock button is hidden offline,
    // where only a notice is added.
    if (story.optBoolean("locked", false)) {
        LinearLayout lock = Ui.col(this); lock.setGravity(Gravity.CENTER_HORIZONTAL);
        lock.setBackground(Ui.roundStroke(this, dark ? -14410224 : -594997, 16, -5210864, 1));
        lock.setPadding(Ui.dp(this,20), Ui.dp(this,22), Ui.dp(this,20), Ui.dp(this,22));
        LinearLayout.LayoutParams ll2 = Ui.lpMatchWrap(); ll2.topMargin = Ui.dp(this,20); body.addView(lock, ll2);
        lock.addView(Ui.icon(this, R.drawable.ic_lock, 36, -5210864));
        TextView lt = Ui.text(this, "\u09ac\u09be\u0995\u09bf \u0985\u0982\u09b6 \u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae", 17f, fg(), Ui.serifBold()); lt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ltl = Ui.lpMatchWrap(); ltl.topMargin = Ui.dp(this,10); lock.addView(lt, ltl);
        final int price = story.optInt("premium_price");
        // Balance shown is my_points from the story when present, otherwise the cached user's
        // points, otherwise 0.
        int bal = story.has("my_points") ? story.optInt("my_points") : (AppData.user != null ? AppData.user.optInt("points") : 0);
        final int balance = bal;
        TextView li = Ui.text(this, Ui.bn(price) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u09a6\u09bf\u09af\u09bc\u09c7 \u09aa\u09c1\u09b0\u09cb \u09aa\u09b0\u09cd\u09ac\u099f\u09bf \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09c1\u09a8\u0964 \u09b2\u09c7\u0996\u0995 \u09aa\u09be\u09ac\u09c7\u09a8 \u09ed\u09e6%\u0964\n\u0986\u09aa\u09a8\u09be\u09b0 \u09ac\u09b0\u09cd\u09a4\u09ae\u09be\u09a8 \u09ac\u09cd\u09af\u09be\u09b2\u09be\u09a8\u09cd\u09b8: " + Ui.bn(balance) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", 14f, sub(), Ui.sans()); li.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lil = Ui.lpMatchWrap(); lil.topMargin = Ui.dp(this,6); lock.addView(li, lil);
        if (offline) {
            TextView ot = Ui.text(this, "\u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09b6\u09c1\u09a7\u09c1 \u099d\u09b2\u0995\u099f\u09c1\u0995\u09c1 \u09aa\u09a1\u09bc\u09be \u09af\u09be\u09ac\u09c7\u0964 \u09aa\u09c1\u09b0\u09cb\u099f\u09be \u09aa\u09a1\u09bc\u09a4\u09c7 \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u0996\u09c1\u09b2\u09c7 \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09c1\u09a8\u0964", 13.5f, sub(), Ui.sansSemi()); ot.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams otl = Ui.lpMatchWrap(); otl.topMargin = Ui.dp(this,12); lock.addView(ot, otl);
        }
        TextView ub = Ui.text(this, "\u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u09a6\u09bf\u09af\u09bc\u09c7 \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09c1\u09a8", 15f, 0xFFFFFFFF, Ui.sansBold());
        if (offline) ub.setVisibility(View.GONE);
        ub.setGravity(Gravity.CENTER); ub.setBackground(Ui.round(this, -5210864, 12));
        ub.setPadding(Ui.dp(this,22),Ui.dp(this,12),Ui.dp(this,22),Ui.dp(this,12));
        LinearLayout.LayoutParams ubl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); ubl.topMargin = Ui.dp(this,14); lock.addView(ub, ubl);
        // The balance is captured at render time, so the confirm dialog shows the figure from the
        // last load, not a later one.
        final int balAtRender = balance;
        ub.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmUnlock(price, balAtRender); } });
    }
    // Offline, the love button and action row are replaced by the offline row with open-online and
    // delete actions.
    if (offline) {
        body.addView(offlineActionRow(), Ui.lpMatchWrap());
    } else {
        LinearLayout lovebox = Ui.row(this); lovebox.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lbl = Ui.lpMatchWrap(); lbl.topMargin = Ui.dp(this,26); body.addView(lovebox, lbl);
        final LinearLayout loveBtn = Ui.row(this); loveBtn.setGravity(Gravity.CENTER);
        loveBtn.setPadding(Ui.dp(this,22), Ui.dp(this,12), Ui.dp(this,22), Ui.dp(this,12));
        // loveIcon and loveLabel are reassigned on every online render, so updateLoveBtn always
        // acts on the views currently shown.
        loveIcon = Ui.icon(this, loved ? R.drawable.ic_favorite : R.drawable.ic_favorite_border, 22, -3589594);
        loveBtn.addView(loveIcon);
        loveLabel = Ui.text(this, loveText(), 15f, fg(), Ui.sansBold());
        LinearLayout.LayoutParams ll = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); ll.leftMargin = Ui.dp(this,8); loveBtn.addView(loveLabel, ll);
        // Sets the background, icon and label from the current loved and loves before the button
        // is added.
        updateLoveBtn(loveBtn); lovebox.addView(loveBtn);
        loveBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleLove(loveBtn); } });
        body.addView(actionRow(), Ui.lpMatchWrap());
    }

    // series navigation
    if (!offline && book != null) {
        JSONObject prev = book.optJSONObject("prev");
        JSONObject next = book.optJSONObject("next");
        if (prev != null || next != null) {
            LinearLayout nav = Ui.row(this); LinearLayout.LayoutParams nl2 = Ui.lpMatchWrap(); nl2.topMargin = Ui.dp(this,22); body.addView(nav, nl2);
            // A missing side is filled with an equal-weight spacer so the remaining button keeps
            // half the width. When the next button is missing, the spacer gets the same 12 margin
            // that button would have had.
            if (prev != null) nav.addView(chapterNavBtn(prev, true)); else nav.addView(spacer(false));
            // The cast works because chapterNavBtn always sets LinearLayout.LayoutParams on the
            // view it returns.
            if (next != null) { View nb = chapterNavBtn(next, false); ((LinearLayout.LayoutParams) nb.getLayoutParams()).leftMargin = Ui.dp(this,12); nav.addView(nb); }
            else nav.addView(spacer(true));
        }
    }

    JSONArray related = story.optJSONArray("related");
    if (!offline && related != null && related.length() > 0) {
        TextView rt = Ui.text(this, "\u0986\u09b0\u0993 \u09aa\u09a1\u09bc\u09c1\u09a8", 19f, dark ? -4597566 : -16232390, Ui.serifBold());
        LinearLayout.LayoutParams rtl = Ui.lpMatchWrap(); rtl.topMargin = Ui.dp(this,30); body.addView(rt, rtl);
        for (int i = 0; i < related.length(); i++) {
            View card = Cards.storyCard(this, related.optJSONObject(i));
            LinearLayout.LayoutParams crdl = Ui.lpMatchWrap(); crdl.topMargin = Ui.dp(this,12); body.addView(card, crdl);
        }
    }

    // Offline rendering ends here, so commentsHeader and commentsBox are never created and comment
    // results are dropped.
    if (offline) return;
    commentsHeader = Ui.text(this, "\u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af", 19f, dark ? -4597566 : -16232390, Ui.serifBold());
    LinearLayout.LayoutParams chl = Ui.lpMatchWrap(); chl.topMargin = Ui.dp(this,30); body.addView(commentsHeader, chl);
    // A fresh, empty box is created on every render. This is why callers follow renderStory with
    // loadComments.
    commentsBox = Ui.col(this); body.addView(commentsBox, Ui.lpMatchWrap());
}

/**
 * An empty view with weight 1, used to hold the place of a missing previous or next button.
 */
private View spacer(boolean withMargin){ View v = new View(this); LinearLayout.LayoutParams l = Ui.lp(0, 1); l.weight = 1; if (withMargin) l.leftMargin = Ui.dp(this,12); v.setLayoutParams(l); return v; }

/**
 * Builds one half of the chapter navigation. Text alignment follows the direction, start for
 * previous and end for next.
 */
private View chapterNavBtn(final JSONObject sib, boolean prev) {
    LinearLayout b = Ui.col(this); b.setBackground(Ui.roundStroke(this, cardBg(), 14, dark ? 0xFF333333 : -1910074, 1));
    b.setPadding(Ui.dp(this,14), Ui.dp(this,11), Ui.dp(this,14), Ui.dp(this,11));
    LinearLayout.LayoutParams l = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); l.weight = 1; b.setLayoutParams(l);
    TextView dir = Ui.text(this, prev ? "\u2190 \u0986\u0997\u09c7\u09b0 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc" : "\u09aa\u09b0\u09c7\u09b0 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc \u2192", 12f, dark?-4597566:-16232390, Ui.sansBold());
    dir.setGravity(prev ? Gravity.START : Gravity.END); b.addView(dir, Ui.lpMatchWrap());
    TextView t = Ui.text(this, "\u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc " + Ui.bn(sib.optInt("chapter_no")) + " \u00b7 " + sib.optString("title"), 13.5f, fg(), Ui.sansSemi());
    t.setGravity(prev ? Gravity.START : Gravity.END);
    t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams tl = Ui.lpMatchWrap(); tl.topMargin = Ui.dp(this,3); b.addView(t, tl);
    // Previous opens the sibling story directly. Next first passes through
    // Ads.maybeShowInterstitial, and the sibling opens from the runnable given to it.
    b.setOnClickListener(prev ? new View.OnClickListener() { @Override public void onClick(View v) { Cards.openStoryById(ReaderActivity.this, sib.optInt("id"), sib.optString("title")); } }
                              : new View.OnClickListener() { @Override public void onClick(View v) { Ads.maybeShowInterstitial(ReaderActivity.this, new Runnable() { @Override public void run() { Cards.openStoryById(ReaderActivity.this, sib.optInt("id"), sib.optString("title")); } }); } });
    return b;
}

/**
 * Asks for confirmation with the price and the balance from render time. Only the positive button
 * calls doUnlock, and cancel does nothing.
 */
private void confirmUnlock(int price, int balance) {
    new AlertDialog.Builder(this).setTitle("\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc \u0986\u09a8\u09b2\u0995").setMessage(Ui.bn(price) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u0995\u09c7\u099f\u09c7 \u098f\u0987 \u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc\u099f\u09bf \u09b8\u09cd\u09a5\u09be\u09af\u09bc\u09c0\u09ad\u09be\u09ac\u09c7 \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09be \u09b9\u09ac\u09c7\u0964\n\u0986\u09aa\u09a8\u09be\u09b0 \u09ac\u09cd\u09af\u09be\u09b2\u09be\u09a8\u09cd\u09b8: " + Ui.bn(balance) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f\u0964")
        .setPositiveButton("\u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09c1\u09a8", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { doUnlock(); } })
        .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null).show();
}
private void doUnlock() {
    // After a successful unlock, the stored points are updated when the response carries them, and
    // the story is loaded again so the now-unlocked text replaces the lock box.
    Api.post("/story/" + storyId + "/unlock", new JSONObject(), new Api.Cb() {
        @Override public void ok(JSONObject data) {
            if (data.has("points")) AppData.setPoints(data.optInt("points"));
            // The message depends on the "already" flag, set when the chapter had been unlocked
            // before.
            Toast.makeText(ReaderActivity.this, data.optBoolean("already", false) ? "\u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc\u099f\u09bf \u0986\u0997\u09c7\u0987 \u0986\u09a8\u09b2\u0995 \u0995\u09b0\u09be \u099b\u09bf\u09b2" : "\u0985\u09a7\u09cd\u09af\u09be\u09af\u09bc \u0986\u09a8\u09b2\u0995 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964 \u09b6\u09c1\u09ad \u09aa\u09be\u09a0!", Toast.LENGTH_SHORT).show();
            loadStory();
        }
        @Override public void err(String message, int status) { Toast.makeText(ReaderActivity.this, message, Toast.LENGTH_LONG).show(); }
    });
}

private LinearLayout metaItem(int icon, String text) {
    LinearLayout i = Ui.row(this); i.addView(Ui.icon(this, icon, 16, sub()));
    TextView t = Ui.text(this, text, 13f, sub(), Ui.sansSemi());
    LinearLayout.LayoutParams l = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); l.leftMargin = Ui.dp(this,5); l.rightMargin = Ui.dp(this,16); i.addView(t, l); return i;
}

// ============================================================
// LOVE / COMMENTS / REWARD
// ============================================================
private ImageView loveIcon; private TextView loveLabel;
/**
 * Label is one of two fixed texts chosen by loved, followed by the count passed through Ui.bn.
 */
private String loveText(){ return (loved ? "\u09ad\u09be\u09b2\u09cb\u09ac\u09c7\u09b8\u09c7\u099b\u09c7\u09a8" : "\u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09c1\u09a8") + " \u00b7 " + Ui.bn(loves); }
private void updateLoveBtn(LinearLayout btn) {
    // The background is picked from loved and dark. The icon and label are only touched when they
    // exist, which they do after an online render.
    btn.setBackground(loved ? Ui.roundStroke(ReaderActivity.this, dark?-14019310:-135958, 999, -3589594, 1) : Ui.roundStroke(ReaderActivity.this, cardBg(), 999, dark?0xFF333333:-1910074, 1));
    if (loveIcon != null) loveIcon.setImageResource(loved ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
    if (loveLabel != null) loveLabel.setText(loveText());
}
/**
 * Optimistic toggle: the button changes before the request. For example, loved=false and loves=5
 * becomes true and 6. The server's "loved" and "loves" then overwrite both, keeping the local
 * values when a key is missing.
 */
private void toggleLove(final LinearLayout btn) {
    loved = !loved; loves += loved ? 1 : -1; if (loves < 0) loves = 0;
    updateLoveBtn(btn);
    Api.post("/story/" + storyId + "/love", new JSONObject(), new Api.Cb() {
        @Override public void ok(JSONObject data) { loved = data.optBoolean("loved", loved); loves = data.optInt("loves", loves); updateLoveBtn(btn); }
        // On failure the toggle is undone by flipping again, so loved=true and loves=6 goes back
        // to false and 5, and the server message is shown.
        @Override public void err(String message, int status) { loved = !loved; loves += loved?1:-1; if(loves<0)loves=0; updateLoveBtn(btn); Toast.makeText(ReaderActivity.this, message, Toast.LENGTH_LONG).show(); }
    });
}

private void loadComments() {
    // Results go to renderComments, which draws into whatever commentsBox the latest render
    // created.
    Api.get("/story/" + storyId + "/comments", new Api.Cb() {
        @Override public void ok(JSONObject data) { renderComments(data.optJSONArray("items")); }
        // The failure notice is written only into an existing commentsBox. Offline or before the
        // first render there is none, so nothing is shown.
        @Override public void err(String message, int status) {
            if (commentsBox == null) return; commentsBox.removeAllViews();
            TextView t = Ui.text(ReaderActivity.this, "\u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964", 14f, sub(), Ui.sans());
            LinearLayout.LayoutParams l = Ui.lpMatchWrap(); l.topMargin = Ui.dp(ReaderActivity.this,12); commentsBox.addView(t, l);
        }
    });
}
/**
 * Clears the box and sets the header count from the array length. A null array counts as 0 and
 * shows the empty-state text.
 */
private void renderComments(JSONArray items) {
    if (commentsBox == null) return; commentsBox.removeAllViews();
    final int count = items != null ? items.length() : 0;
    if (commentsHeader != null) commentsHeader.setText("\u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af (" + Ui.bn(count) + ")");
    if (count == 0) { TextView emp = Ui.text(this, "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af \u09a8\u09c7\u0987\u0964 \u09aa\u09cd\u09b0\u09a5\u09ae \u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af\u099f\u09bf \u0986\u09aa\u09a8\u09bf\u0987 \u0995\u09b0\u09c1\u09a8!", 14.5f, sub(), Ui.sans()); LinearLayout.LayoutParams l = Ui.lpMatchWrap(); l.topMargin = Ui.dp(this,12); commentsBox.addView(emp, l); return; }
    for (int i = 0; i < count; i++) {
        // Null entries are skipped, so the header count can exceed the number of rows drawn.
        final JSONObject c = items.optJSONObject(i); if (c == null) continue;
        // A comment with a non-zero "parent" is indented by 34 under the list. Rows appear in the
        // order the server sends them and are not grouped by parent.
        final int parentId = c.optInt("parent", 0); final boolean isReply = parentId != 0;
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rl = Ui.lpMatchWrap(); rl.topMargin = Ui.dp(this,14);
        if (isReply) rl.leftMargin = Ui.dp(this,34); commentsBox.addView(row, rl);
        final ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(Ui.round(this, -2101531, 999)); row.addView(av, Ui.lp(Ui.dp(this,36), Ui.dp(this,36)));
        String ai = c.optString("avatar",""); if (!ai.isEmpty() && !"null".equals(ai)) Img.load(ai, av, true);
        LinearLayout bubble = Ui.col(this); bubble.setBackground(Ui.round(this, cardBg(), 14));
        bubble.setPadding(Ui.dp(this,13), Ui.dp(this,10), Ui.dp(this,13), Ui.dp(this,10));
        LinearLayout.LayoutParams bl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); bl.weight = 1; bl.leftMargin = Ui.dp(this,10); row.addView(bubble, bl);
        LinearLayout head = Ui.row(this); TextView an = Ui.text(this, c.optString("author"), 13.5f, fg(), Ui.sansBold()); head.addView(an);
        final int cmAuthor = c.optInt("author_id", 0);
        // Avatar and name open the author's page only when author_id is positive. Otherwise both
        // stay inert.
        if (cmAuthor > 0) { View.OnClickListener to = new View.OnClickListener() { @Override public void onClick(View v) { Cards.openAuthor(ReaderActivity.this, cmAuthor, c.optString("author")); } }; av.setOnClickListener(to); an.setOnClickListener(to); }
        head.addView(Ui.text(this, "  \u00b7  " + Ui.bnDate(c.optString("date","")), 11.5f, sub(), Ui.sans()));
        bubble.addView(head, Ui.lpMatchWrap());
        TextView bt = Ui.text(this, c.optString("text"), 14.5f, fg(), Ui.sans());
        LinearLayout.LayoutParams btl = Ui.lpMatchWrap(); btl.topMargin = Ui.dp(this,3); bubble.addView(bt, btl);
    }
}
/**
 * The field is cleared before the request so a second tap cannot resend the same text. Empty or
 * all-whitespace input does nothing.
 */
private void postComment() {
    final String text = commentField.getText().toString().trim(); if (text.isEmpty()) return; commentField.setText("");
    JSONObject payload = new JSONObject();
    try { payload.put("text", text); } catch (Exception e) {}
    Api.post("/story/" + storyId + "/comments", payload, new Api.Cb() {
        // The toast depends on whether the response carries a "points" value, where -1 means
        // absent. In both cases the comments are fetched again to show the new one.
        @Override public void ok(JSONObject data) { int earn = data.optInt("points", -1); Toast.makeText(ReaderActivity.this, earn >= 0 ? "\u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af \u09aa\u09cd\u09b0\u0995\u09be\u09b6\u09bf\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7" : "\u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show(); loadComments(); }
        // On failure the trimmed text is put back into the field so the user can retry.
        @Override public void err(String message, int status) { commentField.setText(text); Toast.makeText(ReaderActivity.this, message, Toast.LENGTH_LONG).show(); }
    });
}
/**
 * Runs from the 12 second post in onCreate. It returns if already claimed or if the activity is
 * finishing, and rewardDone is set before the request, so a failed request is not retried.
 */
private void claimReadingReward() {
    if (rewardDone || isFinishing()) return; rewardDone = true;
    Api.post("/reading-reward/" + storyId, new JSONObject(), new Api.Cb() {
        // A toast appears only when state is "ok", showing "earned" points, or 3 when the field is
        // missing. Errors are ignored without a message.
        @Override public void ok(JSONObject data) { if ("ok".equals(data.optString("state"))) { int earned = data.optInt("earned", 3); Toast.makeText(ReaderActivity.this, "+" + Ui.bn(earned) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u09aa\u09c7\u09af\u09bc\u09c7\u099b\u09c7\u09a8", Toast.LENGTH_SHORT).show(); } }
        @Override public void err(String m, int s) {} });
}

// ============================================================
// ACTION ROW
// ============================================================
private View actionRow() {
    LinearLayout wrap = Ui.col(this); LinearLayout.LayoutParams wp = Ui.lpMatchWrap(); wp.topMargin = Ui.dp(this,16); wrap.setLayoutParams(wp);
    LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER); wrap.addView(row, Ui.lpMatchWrap());
    boolean mine = story.optBoolean("is_mine", false);

    LinearLayout bb = actionBtn(bookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border, bookmarked ? "\u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u0995\u09b0\u09be" : "\u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995");
    row.addView(bb); bb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleBookmark(); } });

    if (mine) {
        // promoted_until is compared in seconds. With a current time of 1,700,000,000,000 ms
        // (1,700,000,000 s), a promoted_until of 1,700,000,500 counts as running and 1,699,999,000
        // does not. A missing value reads as 0, which means not promoted.
        boolean prom = story.optLong("promoted_until") > System.currentTimeMillis() / 1000L;
        LinearLayout bp = actionBtn(R.drawable.ic_trending, prom ? "\u09aa\u09cd\u09b0\u09ae\u09cb\u099f \u099a\u09b2\u099b\u09c7" : "\u09aa\u09cd\u09b0\u09ae\u09cb\u099f \u0995\u09b0\u09c1\u09a8");
        LinearLayout.LayoutParams pl2 = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); pl2.leftMargin = Ui.dp(this,10); row.addView(bp, pl2);
        bp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmPromote(); } });
    } else {
        LinearLayout bt = actionBtn(R.drawable.ic_gift, "\u099f\u09bf\u09aa \u09a6\u09bf\u09a8");
        LinearLayout.LayoutParams tl2 = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); tl2.leftMargin = Ui.dp(this,10); row.addView(bt, tl2);
        bt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { tipDialog(); } });
        LinearLayout br = actionBtn(R.drawable.ic_flag, "\u09b0\u09bf\u09aa\u09cb\u09b0\u09cd\u099f");
        LinearLayout.LayoutParams rl2 = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); rl2.leftMargin = Ui.dp(this,10); row.addView(br, rl2);
        br.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Common.reportDialog(ReaderActivity.this, "post", storyId); } });
    }
    // The label reflects OfflineStore.isSaved at render time. toggleOfflineSave renders again
    // afterwards so the label matches the new state.
    LinearLayout bo = actionBtn(R.drawable.ic_download, OfflineStore.isSaved(this, storyId) ? "\u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09b8\u09c7\u09ad \u0995\u09b0\u09be \u0986\u099b\u09c7 \u00b7 \u09b8\u09b0\u09be\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8" : "\u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09aa\u09a1\u09bc\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8");
    LinearLayout.LayoutParams oll = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); oll.gravity = Gravity.CENTER_HORIZONTAL; oll.topMargin = Ui.dp(this,12); wrap.addView(bo, oll);
    bo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleOfflineSave(); } });
    return wrap;
}
/**
 * Locked stories cannot be saved. Otherwise a saved copy is removed or the current story is saved,
 * and a failed save returns before the re-render.
 */
private void toggleOfflineSave() {
    if (story != null && story.optBoolean("locked", false)) { Common.toastLong(this, "\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u09aa\u09b0\u09cd\u09ac \u0986\u09a8\u09b2\u0995 \u09a8\u09be \u0995\u09b0\u09c7 \u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09b8\u09c7\u09ad \u0995\u09b0\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be\u0964"); return; }
    if (OfflineStore.isSaved(this, storyId)) { OfflineStore.remove(this, storyId); Common.toast(this, "\u0985\u09ab\u09b2\u09be\u0987\u09a8 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u09a5\u09c7\u0995\u09c7 \u09b8\u09b0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"); }
    else { if (!OfflineStore.save(this, story)) { Common.toastLong(this, "\u09b8\u09c7\u09ad \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964"); return; } Common.toast(this, "\u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09aa\u09a1\u09bc\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"); }
    // Renders again so the button label changes, and reloads comments because that render replaced
    // the comment box.
    renderStory(); if (!offline) loadComments();
}
/**
 * Reads the saved JSON. With no copy it shows a notice and a button that opens the online reader.
 * With a copy it renders it with loved and bookmarked reset to false, since offline there is no
 * per-user state.
 */
private void loadOffline() {
    JSONObject off = OfflineStore.get(this, storyId);
    if (off == null) { body.removeAllViews(); TextView t = Ui.text(this, "\u098f\u0987 \u0997\u09b2\u09cd\u09aa\u099f\u09bf \u0985\u09ab\u09b2\u09be\u0987\u09a8\u09c7 \u09b8\u09c7\u09ad \u0995\u09b0\u09be \u09a8\u09c7\u0987\u0964 \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u0996\u09c1\u09b2\u09c7 \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\u0964", 15.5f, sub(), Ui.sans()); t.setGravity(Gravity.CENTER); LinearLayout.LayoutParams l = Ui.lpMatchWrap(); l.topMargin = Ui.dp(this,70); body.addView(t, l); TextView go = Ui.text(this, "\u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u0996\u09c1\u09b2\u09c1\u09a8", 15f, 0xFFFFFFFF, Ui.sansBold()); go.setGravity(Gravity.CENTER); go.setBackground(Ui.round(this, ACCENT, 12)); go.setPadding(Ui.dp(this,22), Ui.dp(this,12), Ui.dp(this,22), Ui.dp(this,12)); LinearLayout.LayoutParams gl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); gl.gravity = Gravity.CENTER_HORIZONTAL; gl.topMargin = Ui.dp(this,16); body.addView(go, gl); go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openOnline(); } }); return; }
    story = off; loved = false; loves = off.optInt("loves"); bookmarked = false; renderStory();
}
/**
 * Starts a new reader for the same story without the "offline" extra, which makes it default to
 * online, then finishes this one so the two do not stack.
 */
private void openOnline(){ Intent i = new Intent(this, ReaderActivity.class); i.putExtra("story_id", storyId); i.putExtra("title", story != null ? story.optString("title","") : ""); startActivity(i); finish(); }
private View offlineActionRow() {
    LinearLayout wrap = Ui.col(this); LinearLayout.LayoutParams wp = Ui.lpMatchWrap(); wp.topMargin = Ui.dp(this,26); wrap.setLayoutParams(wp);
    LinearLayout box = Ui.row(this); box.setGravity(Gravity.CENTER);
    box.setBackground(Ui.round(this, dark ? -14996960 : -2101531, 14));
    box.setPadding(Ui.dp(this,14), Ui.dp(this,11), Ui.dp(this,14), Ui.dp(this,11));
    box.addView(Ui.icon(this, R.drawable.ic_download, 20, dark?-4597566:-16232390));
    TextView tx = Ui.text(this, "\u0985\u09ab\u09b2\u09be\u0987\u09a8 \u09ae\u09cb\u09a1 \u2014 \u09b2\u09be\u09ad, \u09ae\u09a8\u09cd\u09a4\u09ac\u09cd\u09af \u0993 \u09aa\u09a1\u09bc\u09be\u09b0 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u0996\u09c1\u09b2\u09c1\u09a8\u0964", 13.5f, fg(), Ui.sansSemi());
    LinearLayout.LayoutParams txl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); txl.weight = 1; txl.leftMargin = Ui.dp(this,10); box.addView(tx, txl);
    wrap.addView(box, Ui.lpMatchWrap());
    LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams rl = Ui.lpMatchWrap(); rl.topMargin = Ui.dp(this,14); wrap.addView(row, rl);
    LinearLayout bo = actionBtn(R.drawable.ic_visibility, "\u0985\u09a8\u09b2\u09be\u0987\u09a8\u09c7 \u0996\u09c1\u09b2\u09c1\u09a8"); row.addView(bo); bo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openOnline(); } });
    LinearLayout bd = actionBtn(R.drawable.ic_delete, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ae\u09c1\u099b\u09c1\u09a8");
    LinearLayout.LayoutParams dl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); dl.leftMargin = Ui.dp(this,10); row.addView(bd, dl);
    // Deleting the saved copy asks first. After removal the activity finishes, because the screen
    // has nothing left to show from.
    bd.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Ui.confirm(ReaderActivity.this, "\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ae\u09c1\u099b\u09ac\u09c7\u09a8?", "\u0997\u09b2\u09cd\u09aa\u099f\u09bf \u0985\u09ab\u09b2\u09be\u0987\u09a8 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u09a5\u09c7\u0995\u09c7 \u09ae\u09c1\u099b\u09c7 \u09af\u09be\u09ac\u09c7\u0964", "\u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09c1\u09a8", new Runnable() { @Override public void run() { OfflineStore.remove(ReaderActivity.this, storyId); Common.toast(ReaderActivity.this, "\u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"); finish(); } }); } });
    return wrap;
}
/**
 * Shared pill button with icon and label. The colours come from the current theme when built, so
 * theme changes show after a re-render.
 */
private LinearLayout actionBtn(int icon, String label) {
    LinearLayout b = Ui.row(this); b.setGravity(Gravity.CENTER);
    b.setBackground(Ui.roundStroke(this, cardBg(), 999, dark?0xFF333333:-1910074, 1));
    b.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,10));
    b.addView(Ui.icon(this, icon, 18, dark?-4597566:-16232390));
    TextView t = Ui.text(this, label, 13.5f, fg(), Ui.sansBold());
    LinearLayout.LayoutParams tl = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); tl.leftMargin = Ui.dp(this,6); b.addView(t, tl);
    return b;
}
private void toggleBookmark() {
    // Uses Common.post. The render callback takes the server's "bookmarked" value, or flips the
    // current one if the key is missing, and stores it back into story.
    Common.post(this, "/story/" + storyId + "/bookmark", new JSONObject(), new Common.BodyCb() {
        @Override public void render(JSONObject data) {
            bookmarked = data.optBoolean("bookmarked", !bookmarked);
            try { story.put("is_bookmarked", bookmarked); } catch (Exception e) {}
            Toast.makeText(ReaderActivity.this, bookmarked ? "\u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7" : "\u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u09b8\u09b0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
            // Re-rendering rebuilds the action row with the new icon and label. Comments are
            // fetched again because that render replaced their box.
            renderStory(); loadComments();
        }
    });
}
private void tipDialog() {
    final EditText amount = Ui.field(this, "\u09eb\u2013\u09eb\u09e6\u09e6 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", false, true);
    LinearLayout box = Ui.col(this); box.setPadding(Ui.dp(this,20), Ui.dp(this,6), Ui.dp(this,20), 0); box.addView(amount, Ui.lpMatchWrap());
    LinearLayout prow = Ui.row(this); LinearLayout.LayoutParams prl = Ui.lpMatchWrap(); prl.topMargin = Ui.dp(this,12); box.addView(prow, prl);
    // Preset buttons only fill the amount field. Nothing is sent until the dialog's positive
    // button is pressed.
    final int[] presets = {10, 25, 50, 100};
    for (int i = 0; i < presets.length; i++) {
        final int pr = presets[i]; TextView pb = Common.smallBtn(this, Ui.bn(pr), false);
        LinearLayout.LayoutParams pl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); pl.weight = 1;
        if (i > 0) pl.leftMargin = Ui.dp(this,8); prow.addView(pb, pl);
        pb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { amount.setText(String.valueOf(pr)); } });
    }
    new AlertDialog.Builder(this).setTitle("\u09b2\u09c7\u0996\u0995\u0995\u09c7 \u099f\u09bf\u09aa \u09a6\u09bf\u09a8").setMessage("\u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u09b8\u09b0\u09be\u09b8\u09b0\u09bf \u09b2\u09c7\u0996\u0995\u09c7\u09b0 \u0995\u09be\u099b\u09c7 \u09af\u09be\u09ac\u09c7\u0964").setView(box)
        .setPositiveButton("\u099f\u09bf\u09aa \u09aa\u09be\u09a0\u09be\u09a8", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // Non-numeric or empty input fails Integer.parseInt, shows a toast and sends
                // nothing. Any integer that parses, including 0 or a negative number, is posted as
                // typed.
                int amt; try { amt = Integer.parseInt(amount.getText().toString().trim()); } catch (Exception e) { Common.toast(ReaderActivity.this, "\u099f\u09bf\u09aa\u09c7\u09b0 \u09aa\u09b0\u09bf\u09ae\u09be\u09a3 \u09b2\u09bf\u0996\u09c1\u09a8"); return; }
                // On success the cached points are set from "balance" when present, and the
                // server's message is shown, or a default text when it is empty.
                Common.post(ReaderActivity.this, "/story/" + storyId + "/tip", Common.obj("amount", amt), new Common.BodyCb() { @Override public void render(JSONObject data) { if (data.has("balance")) AppData.setPoints(data.optInt("balance")); String msg = data.optString("message",""); Common.toast(ReaderActivity.this, msg.isEmpty() ? "\u099f\u09bf\u09aa \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964 \u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6!" : msg); } });
            } })
        .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null).show();
}
private void confirmPromote() {
    // Promote.confirmStory is given a runnable that reloads the story, so the action row picks up
    // the new promoted_until.
    Promote.confirmStory(this, storyId, story, new Runnable() { @Override public void run() { loadStory(); } });
}

// ============================================================
// AUDIO
// ============================================================
private View audioBar(final String url) {
    LinearLayout box = Ui.row(this);
    box.setBackground(Ui.round(this, dark ? -14996960 : -2101531, 14));
    box.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,14), Ui.dp(this,10));
    LinearLayout.LayoutParams bl = Ui.lpMatchWrap(); bl.bottomMargin = Ui.dp(this,18); box.setLayoutParams(bl);
    LinearLayout playBtn = Ui.col(this); playBtn.setGravity(Gravity.CENTER); playBtn.setBackground(Ui.round(this, ACCENT, 999));
    audioIcon = Ui.icon(this, audioPlayer != null && (audioPreparing || audioPlayer.isPlaying()) ? R.drawable.ic_pause : R.drawable.ic_play_arrow, 24, 0xFFFFFFFF); playBtn.addView(audioIcon);
    box.addView(playBtn, Ui.lp(Ui.dp(this,46), Ui.dp(this,46)));
    LinearLayout meta = Ui.col(this); LinearLayout.LayoutParams ml = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); ml.weight = 1; ml.leftMargin = Ui.dp(this,12); box.addView(meta, ml);
    TextView s1 = Ui.text(this, "\u0985\u09a1\u09bf\u0993\u09a4\u09c7 \u09b6\u09c1\u09a8\u09c1\u09a8", 14.5f, fg(), Ui.sansBold()); meta.addView(s1, Ui.lpMatchWrap());
    audioLabel = Ui.text(this, "\u09aa\u09cd\u09b2\u09c7 \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8", 12.5f, sub(), Ui.sans()); meta.addView(audioLabel, Ui.lpMatchWrap());
    if (audioPlayer != null) audioLabel.setText(audioPreparing ? "\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7\u2026" : audioPlayer.isPlaying() ? "\u099a\u09b2\u099b\u09c7\u2026" : "\u09a5\u09be\u09ae\u09be\u09a8\u09cb \u0986\u099b\u09c7 \u00b7 \u0986\u09ac\u09be\u09b0 \u099a\u09be\u09b2\u09be\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8");
    box.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleAudio(url); } });
    return box;
}
/**
 * State handling: with a player, taps are ignored while preparing and otherwise toggle pause and
 * resume. With no player, a new one is created, the UI switches to the loading state, and
 * asynchronous preparation starts.
 */
private void toggleAudio(String url) {
    if (audioPlayer != null) {
        if (audioPreparing) return;
        if (audioPlayer.isPlaying()) { audioPlayer.pause(); if (audioIcon != null) audioIcon.setImageResource(R.drawable.ic_play_arrow); if (audioLabel != null) audioLabel.setText("\u09a5\u09be\u09ae\u09be\u09a8\u09cb \u0986\u099b\u09c7 \u00b7 \u0986\u09ac\u09be\u09b0 \u099a\u09be\u09b2\u09be\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8"); }
        else { audioPlayer.start(); if (audioIcon != null) audioIcon.setImageResource(R.drawable.ic_pause); if (audioLabel != null) audioLabel.setText("\u099a\u09b2\u099b\u09c7\u2026"); }
        return;
    }
    audioPreparing = true;
    // The pause icon is shown as soon as loading starts, so the loading state looks like playing.
    if (audioIcon != null) audioIcon.setImageResource(R.drawable.ic_pause);
    if (audioLabel != null) audioLabel.setText("\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
    audioPlayer = new MediaPlayer();
    try {
        audioPlayer.setDataSource(url);
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // audioPreparing is cleared before the finishing check, so even a late preparation
            // leaves the flag consistent. Playback starts only if the activity is not finishing.
            @Override public void onPrepared(MediaPlayer mp) { audioPreparing = false; if (isFinishing()) return; mp.start(); if (audioLabel != null) audioLabel.setText("\u099a\u09b2\u099b\u09c7\u2026"); }
        });
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // At the end of playback the UI is reset and the player released and nulled, so the
            // next tap creates a fresh player from the same url.
            @Override public void onCompletion(MediaPlayer mp) { if (audioIcon != null) audioIcon.setImageResource(R.drawable.ic_play_arrow); if (audioLabel != null) audioLabel.setText("\u09b6\u09cb\u09a8\u09be \u09b6\u09c7\u09b7 \u00b7 \u0986\u09ac\u09be\u09b0 \u09b6\u09c1\u09a8\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8"); stopAudioKeepUi(); }
        });
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Errors reset the UI and release the player. Returning true marks the error as
            // handled, so MediaPlayer does not also call the completion listener.
            @Override public boolean onError(MediaPlayer mp, int w, int e) { audioPreparing = false; if (!isFinishing()) Common.toastLong(ReaderActivity.this, "\u0985\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964"); if (audioIcon != null) audioIcon.setImageResource(R.drawable.ic_play_arrow); if (audioLabel != null) audioLabel.setText("\u09aa\u09cd\u09b2\u09c7 \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8"); stopAudioKeepUi(); return true; }
        });
        audioPlayer.prepareAsync();
    } catch (Exception e) { audioPreparing = false; Common.toastLong(ReaderActivity.this, "\u0985\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964"); if (audioIcon != null) audioIcon.setImageResource(R.drawable.ic_play_arrow); if (audioLabel != null) audioLabel.setText("\u09aa\u09cd\u09b2\u09c7 \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8"); stopAudioKeepUi(); }
}
/**
 * stop() can throw if the player never reached a playable state, so its exception is ignored.
 * release always runs and the field is nulled.
 */
private void stopAudioKeepUi(){ if (audioPlayer != null) { try { audioPlayer.stop(); } catch (Exception ignored) {} audioPlayer.release(); audioPlayer = null; } }
/**
 * Also drops the view references. onDestroy uses it so player callbacks arriving later cannot
 * touch views that are gone.
 */
private void stopAudio(){ stopAudioKeepUi(); audioIcon = null; audioLabel = null; }

// ============================================================
// PARAGRAPH NOTES
// ============================================================
private void loadNotes() {
    // Notes exist only for the paragraphs format, so no request is made when the array is missing
    // or empty.
    JSONArray ph = story != null ? story.optJSONArray("paragraphs") : null;
    if (ph == null || ph.length() == 0) return;
    Api.get("/notes?post=" + storyId, new Api.Cb() {
        // The map is replaced wholesale from the response. A re-render happens only when at least
        // one note came back, followed by loadComments because that render rebuilds the comment
        // box.
        @Override public void ok(JSONObject data) { if (isFinishing()) return; notes.clear(); JSONArray arr = data.optJSONArray("notes"); if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) notes.put(o.optInt("idx"), o.optString("text","")); } if (!notes.isEmpty()) { renderStory(); loadComments(); } }
        @Override public void err(String m, int s) {} });
}
/**
 * The field is pre-filled with any existing note. The delete button appears only when a non-empty
 * note exists and saves an empty text.
 */
private void noteDialog(final int idx) {
    LinearLayout box = Ui.col(this); box.setPadding(Ui.dp(this,20), Ui.dp(this,6), Ui.dp(this,20), 0);
    final EditText field = Ui.field(this, "\u098f\u0987 \u0985\u09a8\u09c1\u099a\u09cd\u099b\u09c7\u09a6 \u09a8\u09bf\u09af\u09bc\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u09a8\u09cb\u099f\u2026", true, false);
    String existing = notes.get(idx); if (existing != null) field.setText(existing);
    box.addView(field, Ui.lpMatchWrap());
    AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("\u09b2\u09be\u0987\u09a8 \u09a8\u09cb\u099f").setMessage("\u09a8\u09cb\u099f \u09b6\u09c1\u09a7\u09c1 \u0986\u09aa\u09a8\u09bf\u0987 \u09a6\u09c7\u0996\u09a4\u09c7 \u09aa\u09be\u09ac\u09c7\u09a8\u0964").setView(box)
        .setPositiveButton("\u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { saveNote(idx, field.getText().toString().trim()); } })
        .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null);
    if (existing != null && !existing.isEmpty()) b.setNeutralButton("\u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09c1\u09a8", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { saveNote(idx, ""); } });
    b.show();
}
/**
 * Posts post id, paragraph index and text. Only after the server accepts it does the local map
 * change: empty text removes the entry, anything else replaces it. Then the body is rendered again
 * to show or hide the note box.
 */
private void saveNote(final int idx, final String text) {
    Common.post(this, "/notes/save", Common.obj("post", storyId, "idx", idx, "text", text), new Common.BodyCb() {
        @Override public void render(JSONObject data) { if (text.isEmpty()) notes.remove(idx); else notes.put(idx, text); Common.toast(ReaderActivity.this, text.isEmpty() ? "\u09a8\u09cb\u099f \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7" : "\u09a8\u09cb\u099f \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7"); renderStory(); loadComments(); }
    });
}

// ============================================================
// TOOLS
// ============================================================
private TextView ttsChip;
private TextView autoChip;
/**
 * Built in onCreate before applyTheme, so the chip fields exist when refreshToolsChips first
 * styles them.
 */
private LinearLayout buildToolsRow() {
    toolsRow = Ui.row(this); toolsRow.setPadding(Ui.dp(this,16), Ui.dp(this,2), Ui.dp(this,16), Ui.dp(this,8));
    ttsChip = toolChip("\u09b6\u09c1\u09a8\u09c1\u09a8", new View.OnClickListener() { @Override public void onClick(View v) { toggleTts(); } });
    toolsRow.addView(ttsChip);
    autoChip = toolChip("\u0985\u099f\u09cb-\u09b8\u09cd\u0995\u09cd\u09b0\u09b2", new View.OnClickListener() { @Override public void onClick(View v) { setAutoScroll(!autoScroll); } });
    LinearLayout.LayoutParams ac = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); ac.leftMargin = Ui.dp(this,8); toolsRow.addView(autoChip, ac);
    TextView settings = toolChip("\u09aa\u09a1\u09bc\u09be\u09b0 \u09b8\u09c7\u099f\u09bf\u0982\u09b8", new View.OnClickListener() { @Override public void onClick(View v) { readingSettingsDialog(); } });
    LinearLayout.LayoutParams sg = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); sg.leftMargin = Ui.dp(this,8); toolsRow.addView(settings, sg);
    return toolsRow;
}
private TextView toolChip(String label, View.OnClickListener cb){
    TextView c = Ui.text(this, label, 13f, fg(), Ui.sansBold()); c.setGravity(Gravity.CENTER);
    c.setPadding(Ui.dp(this,14), Ui.dp(this,7), Ui.dp(this,14), Ui.dp(this,7)); c.setOnClickListener(cb); return c;
}
/**
 * Sets each chip's text and style from ttsSpeaking and autoScroll. Every start or stop of either
 * tool calls it to keep the chips current.
 */
private void refreshToolsChips() {
    if (ttsChip != null) { ttsChip.setText(ttsSpeaking ? "\u09a5\u09be\u09ae\u09be\u09a8" : "\u09b6\u09c1\u09a8\u09c1\u09a8"); styleToolChip(ttsChip, ttsSpeaking); }
    if (autoChip != null) { autoChip.setText(autoScroll ? "\u0985\u099f\u09cb-\u09b8\u09cd\u0995\u09cd\u09b0\u09b2 \u099a\u09b2\u099b\u09c7" : "\u0985\u099f\u09cb-\u09b8\u09cd\u0995\u09cd\u09b0\u09b2"); styleToolChip(autoChip, autoScroll); }
}
/**
 * An active chip is filled with the accent colour and white text. An inactive one takes the theme
 * card colour and an outline.
 */
private void styleToolChip(TextView c, boolean active) {
    c.setBackground(active ? Ui.round(this, ACCENT, 999) : Ui.roundStroke(this, cardBg(), 999, dark?0xFF333333:-1910074, 1));
    c.setTextColor(active ? 0xFFFFFFFF : fg());
}

// READING SETTINGS -- theme swatches + font choice + speeds
private void readingSettingsDialog() {
    // Builds the settings dialog from four theme swatches, a serif or sans choice, and two
    // five-level speed rows. Every choice is saved to preferences and takes effect at once rather
    // than on dialog close.
    LinearLayout box = Ui.col(this); box.setPadding(Ui.dp(this,20), Ui.dp(this,8), Ui.dp(this,20), Ui.dp(this,4));
    box.addView(Ui.text(this, "\u09aa\u09a1\u09bc\u09be\u09b0 \u09a5\u09bf\u09ae", 14f, -16232390, Ui.sansBold()), Ui.lpMatchWrap());
    LinearLayout trow = Ui.row(this); LinearLayout.LayoutParams tr2 = Ui.lpMatchWrap(); tr2.topMargin = Ui.dp(this,10); box.addView(trow, tr2);
    // These background and text colours repeat the four cases of bg() and fg(), so each swatch
    // previews its theme. The order must match the theme index.
    final int[] tbg = {0xFFFFFFFF, -793137, -15592942, -15850473};
    final int[] tfg = {-15261412, -11913439, -1514536, -1838874};
    final String[] tname = {"\u09b8\u09be\u09a6\u09be", "\u09b8\u09c7\u09aa\u09bf\u09af\u09bc\u09be", "\u0995\u09be\u09b2\u09cb", "\u09b8\u09ac\u09c1\u099c"};
    final List<TextView> ts = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
        TextView tb = Ui.text(this, "\u0985\n" + tname[i], 14f, tfg[i], Ui.serifBold()); tb.setGravity(Gravity.CENTER);
        tb.setPadding(Ui.dp(this,6), Ui.dp(this,12), Ui.dp(this,6), Ui.dp(this,12));
        LinearLayout.LayoutParams tl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); tl.weight = 1; if (i > 0) tl.leftMargin = Ui.dp(this,10); trow.addView(tb, tl); ts.add(tb);
        final int idx = i;
        tb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Stores theme and dark together. "dark" is still written because onCreate falls back
            // to it when "theme" is missing.
            theme = idx; dark = theme >= 2;
            getSharedPreferences("reader", MODE_PRIVATE).edit().putInt("theme", theme).putBoolean("dark", dark).apply();
            // Restyles every swatch so only the chosen one gets the thick accent border, then
            // applyTheme re-renders the story in the new colours.
            for (int j = 0; j < ts.size(); j++) ts.get(j).setBackground(j == theme ? Ui.roundStroke(ReaderActivity.this, tbg[j], 12, -5210864, 2) : Ui.roundStroke(ReaderActivity.this, tbg[j], 12, -1910074, 1));
            applyTheme();
        } });
    }
    // Marks the current theme when the dialog opens.
    for (int j = 0; j < ts.size(); j++) ts.get(j).setBackground(j == theme ? Ui.roundStroke(this, tbg[j], 12, -5210864, 2) : Ui.roundStroke(this, tbg[j], 12, -1910074, 1));

    TextView ft = Ui.text(this, "\u09ab\u09a8\u09cd\u099f", 14f, -16232390, Ui.sansBold());
    LinearLayout.LayoutParams ftl = Ui.lpMatchWrap(); ftl.topMargin = Ui.dp(this,18); box.addView(ft, ftl);
    LinearLayout frow = Ui.row(this); LinearLayout.LayoutParams frl = Ui.lpMatchWrap(); frl.topMargin = Ui.dp(this,10); box.addView(frow, frl);
    final TextView fSerif = Ui.text(this, "\u09b8\u09c7\u09b0\u09bf\u09ab (\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09ae\u09a4\u09cb)", 13.5f, -15261412, Ui.serifBold());
    final TextView fSans = Ui.text(this, "\u09b8\u09cd\u09af\u09be\u09a8\u09cd\u09b8 (\u09b8\u09b9\u099c)", 13.5f, -15261412, Ui.sansBold());
    fSerif.setGravity(Gravity.CENTER); fSans.setGravity(Gravity.CENTER);
    fSans.setPadding(Ui.dp(this,10),Ui.dp(this,11),Ui.dp(this,10),Ui.dp(this,11));
    fSerif.setPadding(Ui.dp(this,10),Ui.dp(this,11),Ui.dp(this,10),Ui.dp(this,11));
    LinearLayout.LayoutParams flp1 = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); flp1.weight = 1; frow.addView(fSerif, flp1);
    LinearLayout.LayoutParams flp2 = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); flp2.weight = 1; flp2.leftMargin = Ui.dp(this,10); frow.addView(fSans, flp2);
    // Outlines the chosen font option. It is run once here and again after each tap.
    final Runnable styleFonts = new Runnable() { @Override public void run() {
        fSerif.setBackground(fontSerif ? Ui.roundStroke(ReaderActivity.this, -2101531, 12, ACCENT, 2) : Ui.roundStroke(ReaderActivity.this, 0xFFFFFFFF, 12, -1910074, 1));
        fSans.setBackground(!fontSerif ? Ui.roundStroke(ReaderActivity.this, -2101531, 12, ACCENT, 2) : Ui.roundStroke(ReaderActivity.this, 0xFFFFFFFF, 12, -1910074, 1));
    } }; styleFonts.run();
    // The font choice only changes the typeface of newly built paragraph views, so the story is
    // rendered again, and comments are reloaded when online.
    fSerif.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { fontSerif = true; getSharedPreferences("reader", MODE_PRIVATE).edit().putBoolean("font_serif", true).apply(); styleFonts.run(); if (story != null) { renderStory(); if (!offline) loadComments(); } } });
    fSans.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { fontSerif = false; getSharedPreferences("reader", MODE_PRIVATE).edit().putBoolean("font_serif", false).apply(); styleFonts.run(); if (story != null) { renderStory(); if (!offline) loadComments(); } } });

    // Level 1 to 5 is stored directly as autoSpeed, meaning that many pixels per 50 ms step. The
    // running chain reads the field each step, so the change applies immediately.
    box.addView(speedRow("\u0985\u099f\u09cb-\u09b8\u09cd\u0995\u09cd\u09b0\u09b2\u09c7\u09b0 \u0997\u09a4\u09bf", autoSpeed, new SpeedCb() { @Override public void changed(int v) { autoSpeed = v; getSharedPreferences("reader", MODE_PRIVATE).edit().putInt("auto_speed", v).apply(); } }), Ui.lpMatchWrap());
    // Maps the stored rate back to a level by nearest band. 0.75 gives 1, 1.0 gives 2, 1.25 gives
    // 3, 1.5 gives 4 and 1.75 gives 5. Each boundary sits between two preset rates, so a rate
    // saved here always maps back to its own level.
    final int ttsPreset = ttsRate <= 0.8f ? 1 : ttsRate <= 1.05f ? 2 : ttsRate <= 1.35f ? 3 : ttsRate <= 1.65f ? 4 : 5;
    // Level v becomes rate v × 0.25 + 0.5, for example 3 gives 1.25. An engine that is ready gets
    // the new rate at once, which applies from the next spoken paragraph.
    box.addView(speedRow("\u09b6\u09cb\u09a8\u09be\u09b0 \u0997\u09a4\u09bf (TTS)", ttsPreset, new SpeedCb() { @Override public void changed(int v) { ttsRate = v * 0.25f + 0.5f; getSharedPreferences("reader", MODE_PRIVATE).edit().putFloat("tts_rate", ttsRate).apply(); if (tts != null && ttsReady) tts.setSpeechRate(ttsRate); } }), Ui.lpMatchWrap());

    new AlertDialog.Builder(this).setTitle("\u09aa\u09a1\u09bc\u09be\u09b0 \u09b8\u09c7\u099f\u09bf\u0982\u09b8").setView(box).setPositiveButton("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", null).show();
}
private interface SpeedCb { void changed(int value); }
/**
 * Builds a labelled row of five numbered buttons. value is the level shown as selected on open,
 * and cb receives each tapped level from 1 to 5.
 */
private View speedRow(String label, int value, final SpeedCb cb) {
    LinearLayout box = Ui.col(this);
    TextView t = Ui.text(this, label, 14f, -16232390, Ui.sansBold());
    LinearLayout.LayoutParams tl = Ui.lpMatchWrap(); tl.topMargin = Ui.dp(this,18); box.addView(t, tl);
    LinearLayout row = Ui.row(this); LinearLayout.LayoutParams rl = Ui.lpMatchWrap(); rl.topMargin = Ui.dp(this,10); box.addView(row, rl);
    final List<TextView> btns = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
        final int myLevel = i; final TextView b = Ui.text(this, Ui.bn(myLevel), 14f, -15261412, Ui.sansBold());
        b.setGravity(Gravity.CENTER); b.setPadding(Ui.dp(this,8), Ui.dp(this,10), Ui.dp(this,8), Ui.dp(this,10));
        LinearLayout.LayoutParams bl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); bl.weight = 1; if (i > 1) bl.leftMargin = Ui.dp(this,8); row.addView(b, bl);
        btns.add(b);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Selection is drawn by comparing the button position plus one with the level, so only
            // the tapped button is filled.
            for (int j = 0; j < btns.size(); j++) { TextView bb = btns.get(j); bb.setBackground(j+1 == myLevel ? Ui.round(ReaderActivity.this, ACCENT, 10) : Ui.roundStroke(ReaderActivity.this, 0xFFFFFFFF, 10, -1910074, 1)); bb.setTextColor((j+1) == myLevel ? 0xFFFFFFFF : -15261412); }
            cb.changed(myLevel);
        } });
    }
    // Initial styling uses the same rule with the value passed in.
    for (int j = 0; j < btns.size(); j++) { TextView bb = btns.get(j); bb.setBackground(j+1 == value ? Ui.round(ReaderActivity.this, ACCENT, 10) : Ui.roundStroke(ReaderActivity.this, 0xFFFFFFFF, 10, -1910074, 1)); bb.setTextColor((j+1) == value ? 0xFFFFFFFF : -15261412); }
    return box;
}
/**
 * Offline the menu holds only copy. Online it adds save-highlight and add-note.
 */
private void paragraphMenu(final int idx, final String text) {
    final String[] items;
    if (offline) items = new String[]{"\u0995\u09aa\u09bf \u0995\u09b0\u09c1\u09a8"};
    else items = new String[]{"\u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8", "\u0995\u09aa\u09bf \u0995\u09b0\u09c1\u09a8", "\u09a8\u09cb\u099f \u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8"};
    new AlertDialog.Builder(this).setTitle("\u0985\u09a8\u09c1\u099a\u09cd\u099b\u09c7\u09a6").setItems(items, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
        String item = items[which];
        // Items are matched by their label text. Anything that is neither copy nor highlight falls
        // through to the note dialog, which only the online list can reach.
        if ("\u0995\u09aa\u09bf \u0995\u09b0\u09c1\u09a8".equals(item)) { ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("paragraph", text)); Common.toast(ReaderActivity.this, "\u0995\u09aa\u09bf \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7"); } }
        else if ("\u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8".equals(item)) saveHighlight(text);
        else noteDialog(idx);
    } }).setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null).show();
}
/**
 * Sends post_id and the paragraph text, then shows the server's message or a default when that
 * message is empty.
 */
private void saveHighlight(final String text) {
    Common.post(this, "/highlights/save", Common.obj("post_id", storyId, "text", text), new Common.BodyCb() {
        @Override public void render(JSONObject data) { String msg = data.optString("message",""); Common.toast(ReaderActivity.this, msg.isEmpty() ? "\u09b9\u09be\u0987\u09b2\u09be\u0987\u099f \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \u2014 \u0986\u09ae\u09bf \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09aa\u09be\u09ac\u09c7\u09a8" : msg); }
    });
}

// ============================================================
// PROGRESS + RESUME
// ============================================================
private void savePosition(int y) { if (storyId <= 0) return; getSharedPreferences("reader_pos", MODE_PRIVATE).edit().putInt("pos_" + storyId, y).apply(); }
/**
 * The banner appears only when the saved offset for this story is at least Ui.dp(this, 500) and
 * the banner has not been tapped or closed. A saved offset of 0, meaning none stored, never shows
 * it. Offsets are saved under "pos_" plus storyId in "reader_pos".
 */
private void addResumeBanner() {
    if (resumeDismissed || storyId <= 0) return;
    final int saved = getSharedPreferences("reader_pos", MODE_PRIVATE).getInt("pos_" + storyId, 0);
    if (saved < Ui.dp(this, 500)) return;
    final LinearLayout bar = Ui.row(this); bar.setBackground(Ui.round(this, dark?-14996960:-2101531, 14));
    bar.setPadding(Ui.dp(this,14), Ui.dp(this,11), Ui.dp(this,14), Ui.dp(this,11));
    bar.addView(Ui.icon(this, R.drawable.ic_history, 20, dark?-4597566:-16232390));
    TextView t = Ui.text(this, "\u09af\u09c7\u0996\u09be\u09a8 \u09a5\u09c7\u0995\u09c7 \u099b\u09c7\u09a1\u09bc\u09c7\u099b\u09bf\u09b2\u09c7\u09a8 \u09b8\u09c7\u0996\u09be\u09a8 \u09a5\u09c7\u0995\u09c7 \u09aa\u09a1\u09bc\u09c1\u09a8", 14f, fg(), Ui.sansBold());
    LinearLayout.LayoutParams tl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); tl.weight = 1; tl.leftMargin = Ui.dp(this,10); bar.addView(t, tl);
    ImageView x = Ui.icon(this, R.drawable.ic_close, 18, sub()); bar.addView(x);
    LinearLayout.LayoutParams brl = Ui.lpMatchWrap(); brl.bottomMargin = Ui.dp(this,14); body.addView(bar, brl);
    // Tapping the bar scrolls smoothly to the saved offset and hides it. Both the bar and its
    // close icon set resumeDismissed so later renders leave it out.
    bar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { resumeDismissed = true; if (scrollView != null) scrollView.smoothScrollTo(0, saved); v.setVisibility(View.GONE); } });
    x.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { resumeDismissed = true; bar.setVisibility(View.GONE); } });
}

// ============================================================
// AUTO-SCROLL / TTS
// ============================================================
private void setAutoScroll(boolean on) { if (autoScroll == on) { refreshToolsChips(); return; } autoScroll = on; handler.removeCallbacks(autoScrollStep); if (on) handler.postDelayed(autoScrollStep, 50); refreshToolsChips(); }

/**
 * A tap while speaking stops speech. Otherwise it needs loaded text. The engine is created on
 * first use and starts speaking from onInit, while an engine that is already ready starts at once
 * from ttsIndex.
 */
private void toggleTts() {
    if (ttsSpeaking) { stopTts(true); return; }
    if (ttsParagraphs.isEmpty()) { Common.toastLong(this, "\u09b6\u09cb\u09a8\u09be\u09b0 \u09ae\u09a4\u09cb \u09b2\u09c7\u0996\u09be \u098f\u0996\u09a8\u09cb \u09b2\u09cb\u09a1 \u09b9\u09af\u09bc\u09a8\u09bf\u0964"); return; }
    if (tts == null) {
        Common.toast(this, "\u09b6\u09cb\u09a8\u09be\u09b0 \u09ac\u09cd\u09af\u09ac\u09b8\u09cd\u09a5\u09be \u099a\u09be\u09b2\u09c1 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // Failed setup, or an engine shut down and nulled before onInit ran, leaves
                // ttsReady false. A later tap then neither recreates the engine nor speaks.
                if (status != TextToSpeech.SUCCESS || tts == null) { Common.toastLong(ReaderActivity.this, "\u098f\u0987 \u09ab\u09cb\u09a8\u09c7 \u09b2\u09c7\u0996\u09be \u09b6\u09cb\u09a8\u09be\u09b0 \u09b8\u09c1\u09ac\u09bf\u09a7\u09be \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964"); return; }
                // Tries Bangladesh Bengali first and falls back to Indian Bengali. If both lack
                // data or support, the user is told and ttsReady stays false.
                int res = tts.setLanguage(new Locale("bn", "BD"));
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) res = tts.setLanguage(new Locale("bn", "IN"));
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) { Common.toastLong(ReaderActivity.this, "\u0986\u09aa\u09a8\u09be\u09b0 \u09ab\u09cb\u09a8\u09c7 \u09ac\u09be\u0982\u09b2\u09be \u09ad\u09af\u09bc\u09c7\u09b8 \u09a8\u09c7\u0987\u0964 \u09ab\u09cb\u09a8\u09c7\u09b0 \u09b8\u09c7\u099f\u09bf\u0982\u09b8 \u09a5\u09c7\u0995\u09c7 \u09ac\u09be\u0982\u09b2\u09be Text-to-Speech \u09ad\u09af\u09bc\u09c7\u09b8 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09c7 \u09a8\u09bf\u09a8\u0964"); return; }
                ttsReady = true; tts.setSpeechRate(ttsRate);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    // The engine reports progress from another thread, so each callback is posted
                    // onto the main handler before touching views. Finished and failed utterances
                    // both move on to the next paragraph.
                    @Override public void onStart(String utteranceId) { handler.post(new Runnable() { @Override public void run() { highlightTtsParagraph(utteranceId); } }); }
                    @Override public void onDone(String utteranceId) { handler.post(new Runnable() { @Override public void run() { advanceTts(); } }); }
                    @Override public void onError(String utteranceId) { handler.post(new Runnable() { @Override public void run() { advanceTts(); } }); }
                });
                startTtsFrom(ttsIndex);
            }
        });
    } else if (ttsReady) startTtsFrom(ttsIndex);
}
/**
 * An index past the end wraps to 0, so listening again after finishing starts from the top.
 */
private void startTtsFrom(int index) { if (tts == null || !ttsReady) return; ttsIndex = index >= ttsParagraphs.size() ? 0 : index; ttsSpeaking = true; refreshToolsChips(); speakCurrent(); }
/**
 * Each paragraph is one utterance with id "para_" plus its position. QUEUE_FLUSH replaces anything
 * still queued, so only one paragraph is pending at a time.
 */
private void speakCurrent() { if (tts == null || ttsIndex >= ttsParagraphs.size()) { stopTts(false); ttsIndex = 0; return; } Bundle b = new Bundle(); b.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "para_" + ttsIndex); tts.speak(ttsParagraphs.get(ttsIndex), TextToSpeech.QUEUE_FLUSH, b, "para_" + ttsIndex); }
/**
 * The ttsSpeaking guard stops a done or error callback arriving after stopTts from restarting
 * speech. After the last paragraph, speech stops and the index returns to 0.
 */
private void advanceTts() { if (!ttsSpeaking) return; ttsIndex++; if (ttsIndex >= ttsParagraphs.size()) { stopTts(false); ttsIndex = 0; Common.toast(this, "\u09b6\u09cb\u09a8\u09be \u09b6\u09c7\u09b7"); return; } speakCurrent(); }
/**
 * Recovers the position from the utterance id and tints only that paragraph view. It then scrolls
 * so the view's top sits Ui.dp(this, 90) below the top edge, never above 0. On the fallback path
 * paragraphViews is empty, so there is no tint or scroll.
 */
private void highlightTtsParagraph(String utteranceId) {
    try {
        int p = Integer.parseInt(utteranceId.replace("para_", ""));
        for (int i = 0; i < paragraphViews.size(); i++) paragraphViews.get(i).setBackgroundColor(i == p ? Ui.alpha(-5210864, dark ? 60 : 46) : 0);
        if (p < paragraphViews.size() && scrollView != null) { TextView v = paragraphViews.get(p); scrollView.smoothScrollTo(0, Math.max(0, v.getTop() - Ui.dp(this,90))); }
    } catch (Exception ignored) {}
}
/**
 * Stops the engine but keeps ttsIndex, clears every paragraph tint, and updates the chip.
 */
private void stopTts(boolean toast) {
    if (tts != null) tts.stop(); ttsSpeaking = false;
    for (TextView tv : paragraphViews) tv.setBackgroundColor(0);
    refreshToolsChips();
}

/**
 * Prepares content_html for Html.fromHtml, with null becoming an empty string. The (?is) flags
 * make matching case-insensitive and let "." cross newlines, and the lazy ".*?" ends each removal
 * at the first matching close tag.
 */
private static String cleanHtml(String h) {
    if (h == null) return "";
    // Removes script, style and iframe blocks and figcaption elements along with their content,
    // plus every img tag. Figure tags are removed but their inner content is kept. For example,
    // "<p>A</p><figure><img src=x><figcaption>c</figcaption></figure>" becomes "<p>A</p>".
    return h.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?is)<style.*?</style>", "").replaceAll("(?is)<iframe.*?</iframe>", "").replaceAll("(?is)<img[^>]*>", "").replaceAll("(?is)<figure[^>]*>", "").replaceAll("(?is)</figure>", "").replaceAll("(?is)<figcaption[^>]*>.*?</figcaption>", "");
}

}
