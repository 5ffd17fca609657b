/*
 * Shows a private message thread with one other user, chosen by the "user_id" intent extra, and
 * keeps it current by reloading it from "/inbox/{userId}" every 15 seconds while the screen is
 * resumed. Each load response rebuilds every bubble through render() and bubble(). Text sends add
 * their bubble at once and then reload. Voice messages are recorded to a cache file,
 * Base64-encoded and posted. Playback uses one shared MediaPlayer, and playingUrl, playingLabel,
 * playingBar and playingBtn record which bubble it belongs to. All tickers and refreshes run on one
 * main-looper Handler, so UI fields are only touched on the main thread.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Private message thread — bubbles, auto-refresh every 15s, voice messages (🎙️). */
public class ChatActivity extends Activity {
    /**
     * Comes from the intent extra and defaults to 0 when it is missing; every inbox request path
     * is built from it.
     */
    private int userId;
    private String partnerName = "";
    private TextView titleView;
    private LinearLayout body;
    private ScrollView scroll;
    private EditText composer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only while this is true does load() show the spinner and an error box; the first response of
     * either kind clears it.
     */
    private boolean firstLoad = true;
    /**
     * Holds the message count of the last render. It starts at -1 so the first render always
     * counts as changed and scrolls to the bottom.
     */
    private int lastCount = -1;

    // voice
    private ImageView micBtn;
    /**
     * The recorder is non-null only between startRecord() and the stop or cancel that releases it.
     */
    private MediaRecorder recorder;
    private File recordFile;
    private long recordStart;
    private boolean recording = false;
    private MediaPlayer player;
    /**
     * An empty string means no clip is loaded; togglePlay compares the tapped URL against this to
     * choose pause/resume or a fresh player.
     */
    private String playingUrl = "";
    private TextView playingLabel;
    private LinearLayout playingBar;
    private ImageView playingBtn;

    /**
     * Refreshes the composer hint with elapsed whole seconds every 500 ms and stops once recording
     * is false. At 120 seconds it stops and sends on its own, which caps clip length.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override public void run() {
            if (!recording) return;
            // Integer division truncates, so 61,700 ms elapsed shows as 61 seconds.
            long secs = (System.currentTimeMillis() - recordStart) / 1000;
            composer.setHint("রেকর্ড হচ্ছে… " + Ui.bn(secs) + " সেকেন্ড (থামাতে আবার চাপুন)");
            if (secs >= 120) { stopAndSendVoice(); return; }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Redraws the active bubble's label and progress bar every 400 ms. It reschedules only while
     * the player is playing, so a pause or the end of the clip stops the loop.
     */
    private final Runnable playTicker = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            try {
                if (player.isPlaying()) {
                    int cur = player.getCurrentPosition() / 1000;
                    // The total is clamped to at least 1 second so the ratio below never divides
                    // by zero for sub-second clips. For example, cur 3 and tot 8 give a fill of
                    // 0.375.
                    int tot = Math.max(1, player.getDuration() / 1000);
                    if (playingLabel != null) playingLabel.setText(Ui.bn(cur) + " / " + Ui.bn(tot) + " সেকেন্ড");
                    if (playingBar != null) {
                        playingBar.removeAllViews();
                        playingBar.addView(Ui.progressBar(ChatActivity.this, Math.min(1f, cur / (float) tot), 5),
                                Ui.lpMatchWrap());
                    }
                    handler.postDelayed(this, 400);
                }
            } catch (Exception ignored) {}
        }
    };

    private final Runnable refresher = new Runnable() {
        // Each run reposts itself, so the loop goes on until onPause removes it.
        @Override public void run() { load(false); handler.postDelayed(this, 15000); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        Session.restore(this);
        userId = getIntent().getIntExtra("user_id", 0);
        // A missing "name" extra becomes an empty string, so the title and openAuthor never
        // receive null.
        partnerName = getIntent().getStringExtra("name");
        if (partnerName == null) partnerName = "";
        String avatar = getIntent().getStringExtra("avatar");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(-527382);
        Ui.applyInsets(root, true, true);

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        ImageView back = Ui.icon(this, R.drawable.ic_arrow_back, 26, -15261412);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        back.setLayoutParams(Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        back.setOnClickListener(view -> finish());
        top.addView(back);

        LinearLayout who = Ui.row(this);
        who.setGravity(Gravity.CENTER_VERTICAL);
        who.addView(Cards.avatarView(this, avatar, 40));
        titleView = Ui.text(this, partnerName, 16.5f, -15261412, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lp(0, -2); tlp.weight = 1; tlp.leftMargin = Ui.dp(this, 10);
        who.addView(titleView, tlp);
        LinearLayout.LayoutParams wlp = Ui.lp(0, -2); wlp.weight = 1;
        top.addView(who, wlp);
        who.setOnClickListener(view -> Cards.openAuthor(this, userId, partnerName));
        ImageView refresh = Ui.icon(this, R.drawable.ic_refresh, 24, -16232390);
        refresh.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        refresh.setLayoutParams(Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        refresh.setOnClickListener(view -> load(true));
        top.addView(refresh);
        root.addView(top, Ui.lpMatchWrap());
        View div = new View(this); div.setBackgroundColor(-1910074);
        root.addView(div, Ui.lp(-1, Ui.dp(this, 1)));

        // setFillViewport makes the body stretch to at least the visible height, even with few or
        // no messages.
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        scroll.addView(body, Ui.lpMatchWrap());
        // Zero height with weight 1 lets the message list take all space between the top bar and
        // the composer row.
        LinearLayout.LayoutParams slp = Ui.lp(-1, 0); slp.weight = 1;
        root.addView(scroll, slp);

        // composer + mic + send
        LinearLayout composerRow = Ui.row(this);
        composerRow.setGravity(Gravity.CENTER_VERTICAL);
        composerRow.setBackgroundColor(Color.WHITE);
        composerRow.setElevation(Ui.dp(this, 6));
        composerRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        composer = Ui.field(this, "মেসেজ লিখুন…", false, false);
        composer.setBackground(Ui.roundStroke(this, -527382, 999, -1910074, 1));
        composer.setMaxLines(4);
        LinearLayout.LayoutParams clp = Ui.lp(0, -2); clp.weight = 1;
        composerRow.addView(composer, clp);
        micBtn = Ui.icon(this, R.drawable.ic_mic, 24, -16232390);
        micBtn.setPadding(Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9));
        LinearLayout.LayoutParams mlp = Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44));
        mlp.leftMargin = Ui.dp(this, 6);
        composerRow.addView(micBtn, mlp);
        micBtn.setOnClickListener(view -> toggleRecord());
        LinearLayout send = Ui.col(this); send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.round(this, -16028081, 999));
        send.addView(Ui.icon(this, R.drawable.ic_send, 20, Color.WHITE));
        LinearLayout.LayoutParams dlp = Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46));
        dlp.leftMargin = Ui.dp(this, 10);
        composerRow.addView(send, dlp);
        send.setOnClickListener(view -> send());
        root.addView(composerRow, Ui.lpMatchWrap());

        setContentView(root);
        // The first load passes true so the spinner appears; later background reloads pass false.
        load(true);
    }

    /**
     * Only schedules the next refresh 15 seconds out. The immediate load comes from onCreate or
     * from the refresh button.
     */
    @Override protected void onResume() { super.onResume(); handler.postDelayed(refresher, 15000); }
    @Override protected void onPause() {
        // Removing both runnables stops background reloads and progress ticks while hidden. An
        // unfinished recording is discarded rather than sent.
        super.onPause(); handler.removeCallbacks(refresher); handler.removeCallbacks(playTicker);
        stopPlayer();
        if (recording) cancelRecord();
    }

    // -------- voice recording ----------
    private void toggleRecord() {
        // A second tap on the mic ends the recording and sends it.
        if (recording) { stopAndSendVoice(); return; }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 8801 is the request code that onRequestPermissionsResult checks; recording resumes
            // there once permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 8801);
            return;
        }
        startRecord();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only an empty result array or a denial shows the permission toast. Results for other
        // request codes are ignored.
        if (code == 8801 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startRecord();
        else if (code == 8801) Toast.makeText(this, "ভয়েস মেসেজের জন্য মাইক্রোফোনের অনুমতি লাগবে", Toast.LENGTH_LONG).show();
    }

    private void startRecord() {
        try {
            // The same cache file name is reused, so each recording overwrites the previous one.
            recordFile = new File(getCacheDir(), "voice.m4a");
            // On API 31 and up the recorder is built with this context; older versions use the
            // no-argument constructor.
            recorder = (Build.VERSION.SDK_INT >= 31) ? new MediaRecorder(this) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The flag and start time are set only after start() succeeds, so the ticker and
            // stopAndSendVoice always measure from real recording start.
            recording = true;
            recordStart = System.currentTimeMillis();
            micBtn.setColorFilter(0xFFC93A26); // red while recording
            // The text field is disabled while recording so text and voice cannot be composed at
            // the same time.
            composer.setEnabled(false);
            handler.post(recordTicker);
        } catch (Exception e) {
            recording = false;
            try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
            recorder = null;
            Toast.makeText(this, "রেকর্ড শুরু করা যাচ্ছে না", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the same UI state as stopAndSendVoice but never reads or uploads the file. stop() can
     * throw when almost nothing was captured, so each step is guarded on its own.
     */
    private void cancelRecord() {
        handler.removeCallbacks(recordTicker);
        recording = false;
        micBtn.setColorFilter(-16232390);
        composer.setEnabled(true);
        composer.setHint("মেসেজ লিখুন…");
        try { if (recorder != null) recorder.stop(); } catch (Exception ignored) {}
        try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }

    private void stopAndSendVoice() {
        // Duration is taken before any teardown and never goes below 1. A 400 ms clip is reported
        // as 1 second.
        long secs = Math.max(1, (System.currentTimeMillis() - recordStart) / 1000);
        handler.removeCallbacks(recordTicker);
        recording = false;
        micBtn.setColorFilter(-16232390);
        composer.setEnabled(true);
        composer.setHint("মেসেজ লিখুন…");
        // MediaRecorder.stop() throws when no valid data was recorded. The recorder is then
        // released and nothing is sent.
        try { if (recorder != null) recorder.stop(); }
        catch (Exception e) { Toast.makeText(this, "রেকর্ডিং খুব ছোট হয়ে গেছে", Toast.LENGTH_SHORT).show();
            try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
            recorder = null; return; }
        try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
        recorder = null;
        // A missing file or one under 500 bytes is treated as a failed recording and is not
        // uploaded.
        if (recordFile == null || !recordFile.exists() || recordFile.length() < 500) {
            Toast.makeText(this, "রেকর্ডিং ঠিকমতো হয়নি, আবার চেষ্টা করুন", Toast.LENGTH_LONG).show();
            return;
        }
        String b64;
        try {
            // The whole clip is read into memory. The loop is needed because read() may return
            // fewer bytes than requested; it stops early only at end of stream.
            int len = (int) recordFile.length();
            byte[] bytes = new byte[len];
            FileInputStream in = new FileInputStream(recordFile);
            int off = 0;
            while (off < len) {
                int r = in.read(bytes, off, len - off);
                if (r < 0) break;
                off += r;
            }
            in.close();
            // NO_WRAP keeps the Base64 text on a single line with no inserted newlines.
            b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Toast.makeText(this, "ভয়েস পাঠানো যাচ্ছে না", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "ভয়েস মেসেজ পাঠানো হচ্ছে…", Toast.LENGTH_SHORT).show();
        // The server receives the encoded audio and the measured whole-second duration.
        JSONObject payload = Common.obj(new Object[]{"audio_base64", b64, "seconds", (int) secs});
        Api.post("/inbox/" + userId + "/voice", payload, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                String m = data.optString("message", "");
                Toast.makeText(ChatActivity.this, m.isEmpty() ? "ভয়েস মেসেজ পাঠানো হয়েছে" : m, Toast.LENGTH_SHORT).show();
                // Reloading replaces the list with the server's view, which includes the new voice
                // bubble.
                load(false);
            }
            @Override public void err(String m2, int c) { Toast.makeText(ChatActivity.this, m2, Toast.LENGTH_LONG).show(); }
        });
    }

    // -------- voice playback ----------
    private void togglePlay(String url, ImageView btn, TextView label, LinearLayout bar, int secs) {
        if (player != null && url.equals(playingUrl)) {
            try {
                if (player.isPlaying()) { player.pause(); btn.setImageResource(R.drawable.ic_play_arrow); handler.removeCallbacks(playTicker); }
                else { player.start(); btn.setImageResource(R.drawable.ic_pause); handler.post(playTicker); }
            } catch (Exception ignored) {}
            return;
        }
        stopPlayer();
        // These references let playTicker update the tapped bubble rather than whichever bubble
        // was rendered last.
        playingUrl = url; playingLabel = label; playingBar = bar; playingBtn = btn;
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.setOnPreparedListener(mp -> {
                mp.start(); playingBtn.setImageResource(R.drawable.ic_pause); handler.post(playTicker);
            });
            player.setOnCompletionListener(mp -> {
                playingBtn.setImageResource(R.drawable.ic_play_arrow);
                playingLabel.setText("ভয়েস মেসেজ · " + Ui.bn(secs) + " সেকেন্ড");
                playingBar.removeAllViews(); playingBar.addView(Ui.progressBar(this, 0f, 5), Ui.lpMatchWrap());
                // stopPlayer() here clears playingUrl, so the next tap on this bubble prepares a
                // new player from the start.
                handler.removeCallbacks(playTicker); stopPlayer();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> { Toast.makeText(ChatActivity.this, "ভয়েসটি চালানো যাচ্ছে না", Toast.LENGTH_LONG).show(); stopPlayer(); return true; });
            label.setText("লোড হচ্ছে…");
            // Preparation runs asynchronously; playback begins only in the prepared listener.
            player.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, "ভয়েসটি চালানো যাচ্ছে না", Toast.LENGTH_LONG).show();
            stopPlayer();
        }
    }

    /**
     * Safe to call repeatedly: it does nothing to a null player and always clears playingUrl.
     */
    private void stopPlayer() {
        handler.removeCallbacks(playTicker);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        playingUrl = "";
    }

    // -------- load + render ----------
    private void load(boolean showLoading) {
        // The spinner replaces content only on the very first load. Later reloads keep the old
        // bubbles visible until the response arrives.
        if (showLoading && firstLoad) { body.removeAllViews(); body.addView(Ui.spinner(this)); }
        Api.get("/inbox/" + userId, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                firstLoad = false;
                // If "total_unread" is missing, the shared unread count keeps its previous value.
                AppData.unreadMessages = data.optInt("total_unread", AppData.unreadMessages);
                JSONObject u = data.optJSONObject("user");
                // The title changes only when the server sends a non-empty name, so an empty field
                // never blanks the intent-provided name.
                if (u != null && !u.optString("name").isEmpty()) { partnerName = u.optString("name"); titleView.setText(partnerName); }
                render(data.optJSONArray("messages"));
            }
            @Override public void err(String m, int c) {
                // The error box appears only if no load has succeeded yet. Later refresh failures
                // leave the current list unchanged.
                if (firstLoad) { firstLoad = false; body.removeAllViews();
                    // Retry sets firstLoad back to true so the spinner and error handling apply
                    // again.
                    body.addView(Ui.errorBox(ChatActivity.this, m, v -> { firstLoad = true; load(true); })); }
            }
        });
    }

    /**
     * Rebuilds every bubble on each call. It scrolls only when the count differs from the last
     * render, so a periodic refresh does not move the reader's position.
     */
    private void render(JSONArray messages) {
        int count = messages != null ? messages.length() : 0;
        boolean changed = count != lastCount;
        lastCount = count;
        body.removeAllViews();
        // A null or empty array shows the empty-state text and skips scrolling.
        if (count == 0) { body.addView(Ui.emptyText(this, "এখনো কোনো মেসেজ নেই।\nপ্রথম মেসেজটি পাঠিয়ে কথা শুরু করুন।")); return; }
        for (int i = 0; i < count; i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            body.addView(bubble(m.optBoolean("mine", false), m.optString("body"), m.optBoolean("pending", false),
                    m.optLong("time"), m.optString("voice_url", ""), m.optInt("voice_seconds", 0)));
        }
        if (changed) scrollToBottom();
    }

    private View bubble(boolean mine, String text, boolean pending, long time, String voiceUrl, int voiceSeconds) {
        LinearLayout wrap = Ui.col(this);
        wrap.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams wlp = Ui.lpMatchWrap(); wlp.topMargin = Ui.dp(this, 8); wrap.setLayoutParams(wlp);

        LinearLayout card = Ui.col(this);
        card.setBackground(mine ? Ui.round(this, -16028081, 16) : Ui.roundStroke(this, Color.WHITE, 16, -1910074, 1));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 8));

        // A JSON null can arrive as the literal text "null", so that value also counts as having
        // no voice URL.
        if (voiceUrl != null && !voiceUrl.isEmpty() && !"null".equals(voiceUrl)) {
            // voice message
            LinearLayout vrow = Ui.row(this);
            vrow.setGravity(Gravity.CENTER_VERTICAL);
            ImageView playBtn = Ui.icon(this, R.drawable.ic_play_arrow, 26, mine ? Color.WHITE : -16028081);
            vrow.addView(playBtn, Ui.lp(Ui.dp(this, 34), Ui.dp(this, 34)));
            LinearLayout vcol = Ui.col(this);
            final LinearLayout vbarBox;
            final TextView vlabel;
            LinearLayout.LayoutParams vclp = Ui.lp(Ui.dp(this, 150), -2); vclp.leftMargin = Ui.dp(this, 8);
            vrow.addView(vcol, vclp);
            vbarBox = Ui.col(this);
            vbarBox.addView(Ui.progressBar(this, 0f, 5), Ui.lpMatchWrap());
            vcol.addView(vbarBox, Ui.lpMatchWrap());
            vlabel = Ui.text(this, "ভয়েস মেসেজ · " + Ui.bn(voiceSeconds) + " সেকেন্ড", 12, mine ? Ui.alpha(Color.WHITE, 220) : -10194070, Ui.sansSemi());
            LinearLayout.LayoutParams lablp = Ui.lpMatchWrap(); lablp.topMargin = Ui.dp(this, 5);
            vcol.addView(vlabel, lablp);
            card.addView(vrow, Ui.lpMatchWrap());
            // The click captures this bubble's own views, so togglePlay updates the right label
            // and bar.
            vrow.setOnClickListener(view -> togglePlay(voiceUrl, playBtn, vlabel, vbarBox, voiceSeconds));
            if (player != null && voiceUrl.equals(playingUrl)) {
                playingBtn = playBtn; playingLabel = vlabel; playingBar = vbarBox;
                try { if (player.isPlaying()) playBtn.setImageResource(R.drawable.ic_pause); } catch (Exception ignored) {}
            }
        } else {
            TextView t = Ui.text(this, text, 15f, mine ? Color.WHITE : -15261412, Ui.sans());
            // Text is capped at 72% of the screen width; on a 1080 px wide display that is 777 px.
            t.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72f));
            card.addView(t, Ui.lpMatchWrap());
        }

        // The time is given in seconds, which is why send() divides currentTimeMillis by 1000.
        String meta = Ui.relTime(time);
        // The pending marker is added after any relative time, or shown on its own when the time
        // text is empty.
        if (pending) meta = (meta.isEmpty() ? "" : meta + "  ·  ") + "অনুমোদনের অপেক্ষায়";
        if (!meta.isEmpty()) {
            TextView m = Ui.text(this, meta, 11, mine ? Ui.alpha(Color.WHITE, 200) : -10194070, Ui.sans());
            m.setGravity(Gravity.END);
            LinearLayout.LayoutParams mlp2 = Ui.lpMatchWrap(); mlp2.topMargin = Ui.dp(this, 4);
            card.addView(m, mlp2);
        }
        wrap.addView(card, Ui.lp(-2, -2));
        return wrap;
    }

    /**
     * Shows the bubble before the request finishes, then reloads so the server list replaces it.
     */
    private void send() {
        String text = composer.getText().toString().trim();
        if (text.isEmpty()) return;
        composer.setText("");
        // When the empty-state text is showing (count 0), it is cleared before the first bubble is
        // added.
        if (lastCount == 0) body.removeAllViews();
        body.addView(bubble(true, text, false, System.currentTimeMillis() / 1000, "", 0));
        // Keeps lastCount in step with the optimistic bubble. With 5 messages shown, sending makes
        // it 6; if the reload returns 6, render sees no change and does not scroll a second time.
        lastCount++;
        scrollToBottom();
        JSONObject payload = new JSONObject();
        try { payload.put("body", text); } catch (Exception ignored) {}
        Api.post("/inbox/" + userId, payload, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                String status = data.optString("status", "sent");
                String m = data.optString("message", "");
                // Only a "pending" status gives feedback here; a missing status defaults to "sent"
                // and shows nothing.
                if ("pending".equals(status)) Toast.makeText(ChatActivity.this, m.isEmpty() ? "লিংক থাকায় মেসেজটি অনুমোদনের অপেক্ষায় আছে" : m, Toast.LENGTH_LONG).show();
                load(false);
            }
            @Override public void err(String m, int c) {
                Toast.makeText(ChatActivity.this, m, Toast.LENGTH_LONG).show();
                // The text goes back into the composer for another attempt, and the reload removes
                // the optimistic bubble.
                composer.setText(text); load(false);
            }
        });
    }

    /**
     * Posting defers the scroll until layout has measured the newly added children, so it reaches
     * the real bottom.
     */
    private void scrollToBottom() { scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); }
}
