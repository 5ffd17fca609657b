/*
 * Shows a list of audio stories fetched from the server and plays them in place with one shared
 * MediaPlayer. renderList builds one card per item. Each card's play button calls togglePlay. That
 * either pauses or resumes the live story, or tears down the current player through stopPlayer and
 * prepares a new one asynchronously from the story's audio_url. The fields playingId, playingIcon,
 * playingLabel and preparing tie the player to the one row whose views it updates. A once-a-second
 * ticker on the main-thread handler rewrites that row's label with elapsed and total time.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Audio-story library: a native list plus built-in playback. A tap on the play button
 *  plays the story's own audio_url through Android's MediaPlayer. A single live player
 *  drives whichever row is tapped, and a ticker reads off its position. */
public class AudioActivity extends Activity {
    /**
     * Container returned by Common.scaffold; every card and the empty message are appended to it.
     */
    private LinearLayout body;

    private MediaPlayer player;
    /**
     * Id of the story the player belongs to, or -1 when no row is active; togglePlay compares
     * against it to choose between pause/resume and a fresh start.
     */
    private int playingId = -1;
    /**
     * The active row's icon and label, kept so the media callbacks and stopPlayer can reset that
     * row even after the user taps another one.
     */
    private ImageView playingIcon;
    private TextView playingLabel;
    /**
     * True from prepareAsync until onPrepared or onError fires; taps on the same row are ignored
     * during this window.
     */
    private boolean preparing = false;
    private Runnable ticker;
    /**
     * Bound to the main looper so the ticker runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "অডিও গল্প");
        load();
    }

    @Override protected void onDestroy() {
        stopPlayer();
        // stopPlayer already removes the ticker; this also drops anything else still queued so
        // nothing runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void load() {
        // Hands load itself to Common.fetch together with renderList, which receives the parsed
        // response.
        Common.fetch(this, body, "/audio-stories", this::load, this::renderList);
    }

    private void renderList(JSONObject b) {
        Common.add(body, Common.infoCard(this, "শুনুন গল্প",
                "প্লে বাটনে চাপ দিলেই অডিও চলবে। শিরোনামে চাপ দিলে লেখাটি পড়তে পারবেন।"), 6);
        JSONArray items = b.optJSONArray("items");
        // A missing or empty items array shows a single empty message instead of cards.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো অডিও গল্প আপলোড হয়নি।\nশীঘ্রই আসছে, ইনশাআল্লাহ।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (it != null) Common.add(body, audioCard(it), 12);
        }
    }

    /** A story row with a play button, the title (tap → open the text) and the author. The
     *  play button toggles the story's own audio_url in a single shared player. */
    private View audioCard(JSONObject st) {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.cardBg(this));
        row.setElevation(Ui.dp(this, 2));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                Ui.dp(this, 14), Ui.dp(this, 13));

        LinearLayout playBtn = Ui.col(this);
        playBtn.setGravity(Gravity.CENTER);
        playBtn.setBackground(Ui.round(this, -16028081, 999));
        ImageView playIcon = Ui.icon(this, R.drawable.ic_play_arrow, 26, 0xFFFFFFFF);
        playBtn.addView(playIcon);
        row.addView(playBtn, Ui.lp(Ui.dp(this, 52), Ui.dp(this, 52)));

        LinearLayout text = Ui.col(this);
        LinearLayout.LayoutParams tp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.weight = 1; tp.leftMargin = Ui.dp(this, 13);
        row.addView(text, tp);

        TextView title = Ui.text(this, st.optString("title"), 16, -15261412,
                Ui.serifBold());
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title, Ui.lpMatchWrap());

        String author = Cards.authorName(st);
        TextView meta = Ui.text(this, (author.isEmpty() ? "" : author + "  ·  ")
                + "শুনতে প্লে করুন", 12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(this, 3);
        text.addView(meta, mp);

        // The listener captures this row's icon and meta label so togglePlay updates exactly this
        // card.
        playBtn.setOnClickListener(v -> togglePlay(st, playIcon, meta));
        title.setOnClickListener(v -> Cards.openStory(this, st));
        return row;
    }

    /** Start this story's audio, pause it if it's already the live one, or switch the
     *  single player over to a different row. */
    private void togglePlay(JSONObject st, ImageView icon, TextView meta) {
        int id = st.optInt("id");
        // Same story while a player exists: only pause or resume, no reload.
        if (player != null && playingId == id) {
            if (preparing) return;                 // let onPrepared/onError land first
            if (player.isPlaying()) {
                player.pause();
                stopTicker();
                icon.setImageResource(R.drawable.ic_play_arrow);
                meta.setText("থামানো আছে · আবার চালাতে প্লে করুন");
            } else {
                player.start();
                icon.setImageResource(R.drawable.ic_pause);
                // Resuming restarts the ticker, since pausing removed it.
                startTicker(meta);
            }
            return;
        }

        String url = st.optString("audio_url", "");
        // A JSON null can come back from optString as the text null, so both it and an empty
        // string mean there is no audio.
        if (url.isEmpty() || "null".equals(url)) {
            Common.toast(this, "এই গল্পের অডিও পাওয়া যাচ্ছে না");
            return;
        }

        // Releases any previous player and resets the previously active row before this row takes
        // over.
        stopPlayer();
        playingId = id;
        playingIcon = icon; playingLabel = meta;
        preparing = true;
        // The pause icon and loading text appear immediately, before preparation finishes.
        icon.setImageResource(R.drawable.ic_pause);
        meta.setText("লোড হচ্ছে…");

        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.setOnPreparedListener(mp -> {
                preparing = false;
                // If the activity is closing, playback is not started; onDestroy's stopPlayer
                // releases the player.
                if (isFinishing()) return;
                mp.start();
                if (playingLabel != null) startTicker(playingLabel);
            });
            player.setOnCompletionListener(mp -> {
                if (playingIcon != null) playingIcon.setImageResource(R.drawable.ic_play_arrow);
                if (playingLabel != null)
                    playingLabel.setText("শোনা শেষ · আবার শুনতে প্লে করুন");
                // playingId becomes -1 but the player is kept; the next tap on any row takes the
                // new-player path, whose stopPlayer releases it.
                stopTicker(); playingId = -1;
            });
            player.setOnErrorListener((mp, what, extra) -> {
                preparing = false;
                if (!isFinishing()) Common.toastLong(this,
                        "অডিও চালানো যাচ্ছে না। সংযোগ দেখে আবার চেষ্টা করুন।");
                if (playingIcon != null) playingIcon.setImageResource(R.drawable.ic_play_arrow);
                if (playingLabel != null) playingLabel.setText("শুনতে প্লে করুন");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                stopPlayer(); return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            preparing = false;
            Common.toastLong(this, "অডিও চালানো যাচ্ছে না।");
            stopPlayer();
        }
    }

    private void startTicker(TextView label) {
        // Cancels any earlier ticker so only one loop updates a label at a time.
        stopTicker();
        ticker = new Runnable() {
            @Override public void run() {
                // Once the player is released the runnable returns without reposting, which ends
                // the loop.
                if (player == null) return;
                try {
                    int ms = player.getCurrentPosition(), dur = player.getDuration();
                    // Example: a position of 83500 ms and a duration of 245000 ms give 83 and 245
                    // seconds, shown through fmt as 1:23 and 4:05.
                    int s = ms / 1000, total = dur / 1000;
                    // A duration of zero or less leaves out the total part.
                    label.setText("চলছে · " + Ui.bn(fmt(s)) + (total > 0 ? " / " + Ui.bn(fmt(total)) : ""));
                } catch (Exception ignored) { }
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(ticker);
    }

    private String fmt(int secs) {
        // Minutes are not padded and seconds are zero-padded to two digits: 65 gives 1:05, 600
        // gives 10:00.
        return (secs / 60) + ":" + String.format(java.util.Locale.US, "%02d", secs % 60);
    }

    /**
     * Removing by reference cancels only this runnable, leaving other handler messages in place.
     */
    private void stopTicker() { if (ticker != null) handler.removeCallbacks(ticker); ticker = null; }

    private void stopPlayer() {
        stopTicker();
        if (playingIcon != null) playingIcon.setImageResource(R.drawable.ic_play_arrow);
        // The label is reset only while a story is still marked active, so a finished row keeps
        // its finished message after onCompletion has set playingId to -1.
        if (playingLabel != null && playingId != -1) playingLabel.setText("শুনতে প্লে করুন");
        playingIcon = null; playingLabel = null; playingId = -1; preparing = false;
        // stop may throw if the player was never prepared; the exception is ignored so release
        // still runs.
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} player.release(); player = null; }
    }
}
