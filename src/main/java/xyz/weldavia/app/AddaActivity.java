/*
 * Runs the live chat ("adda") screen: it loads the current or next session from /adda, draws a
 * header card for it and then lists its messages. Messages come in batches from /adda/messages
 * with since=lastId, and each batch is appended to the list. A main-thread Handler repeats that
 * fetch every 4 seconds. The fields session, live, lastId and polling are shared by the load, poll
 * and post paths. loadSession must set session and reset lastId before the first fetch, because
 * fetchMessages reads both. Each poll reply can flip live, which redraws the header, shows or
 * hides the composer, and stops polling once a session ends.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * আড্ডা — লাইভ সেশন লবি + কমেন্ট চ্যাট ({@code /adda})।
 * লাইভ হলে মেসেজ ৪ সেকেন্ডে একবার নতুন ফেচ হয় (since=lastId)।
 */
public class AddaActivity extends Activity {
    private LinearLayout root;
    private LinearLayout headerBox;
    private LinearLayout messagesBox;
    private LinearLayout composer;
    private ScrollView scroll;
    private EditText field;

    /**
     * Holds the "live" object if one exists, otherwise the "next" one; it is null when the server
     * sends neither, and every fetch or post is skipped then.
     */
    private JSONObject session; // {id,title,topic,start_ts,end_ts,host:{name}}
    /**
     * Controls the header chip and time line, whether the composer is shown, and whether
     * postMessage sends. It is set in loadSession and can later be flipped by the "state" field of
     * a poll reply.
     */
    private boolean live = false;
    /**
     * Highest message id added so far. Zero means nothing is listed yet, so the first non-empty
     * batch first clears the spinner or placeholder text.
     */
    private long lastId = 0;
    /**
     * Bound to the main looper so the poller's fetches and view changes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The current repeating fetch task; it is null while polling is stopped.
     */
    private Runnable poller;
    /**
     * True while a message request is in flight. fetchMessages returns early while it is set, so a
     * poll tick and a post-triggered fetch cannot both ask for the same since value and add the
     * same messages twice.
     */
    private boolean polling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        Session.restore(this);

        root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);

        root.addView(Ui.topBar(this, "লাইভ আড্ডা"), Ui.lpMatchWrap());

        headerBox = Ui.col(this);
        headerBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        root.addView(headerBox, Ui.lpMatchWrap());

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        messagesBox = Ui.col(this);
        messagesBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 16));
        scroll.addView(messagesBox, Ui.lpMatchWrap());
        // Zero height with weight 1 makes the scroll view take whatever height is left between the
        // header and the composer, which keeps the composer at the bottom.
        LinearLayout.LayoutParams slp = Ui.lp(-1, 0);
        slp.weight = 1f;
        root.addView(scroll, slp);

        composer = Ui.row(this);
        composer.setBackgroundColor(Color.WHITE);
        composer.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        field = Ui.field(this, "আড্ডায় কিছু লিখুন…", false, false);
        // Zero width with weight 1 gives the field all the row width left after the 46dp send
        // button and its margin.
        LinearLayout.LayoutParams flp = Ui.lp(0, -2);
        flp.weight = 1f;
        composer.addView(field, flp);
        ImageView send = Ui.icon(this, R.drawable.ic_send, 24, 0xFFFFFFFF);
        send.setBackground(Ui.round(this, 0xFF0B6E4F, 999));
        send.setPadding(Ui.dp(this, 11), Ui.dp(this, 11), Ui.dp(this, 11), Ui.dp(this, 11));
        LinearLayout.LayoutParams sl = Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46));
        sl.leftMargin = Ui.dp(this, 10);
        composer.addView(send, sl);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { postMessage(); }
        });
        Ui.applyInsets(composer, false, true);
        root.addView(composer, Ui.lpMatchWrap());

        setContentView(root);
        // Called after setContentView because loadSession fills headerBox and messagesBox, which
        // must already exist.
        loadSession();
    }

    @Override
    protected void onDestroy() {
        stopPolling();
        // Clears anything else still queued on this handler. Network callbacks that arrive later
        // are stopped by their own isFinishing checks.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** সেশন লোড করে হেডার + মেসেজ ফেচ শুরু করে। */
    private void loadSession() {
        headerBox.removeAllViews();
        messagesBox.removeAllViews();
        messagesBox.addView(Ui.spinner(this));
        // Stays hidden until the reply shows a live session, so no one can type during loading or
        // before a session starts.
        composer.setVisibility(View.GONE);

        Api.get("/adda", new Api.Cb() {
            public void ok(JSONObject data) {
                // A reply can arrive after the screen has been left or destroyed (as on rotation),
                // so it is ignored then.
                if (isFinishing() || isDestroyed()) return;
                JSONObject liveSession = data.optJSONObject("live");
                JSONObject upcoming = data.optJSONObject("next");
                // A live session wins over an upcoming one. For example, live missing and next
                // {id:7} gives session = the next object with live false, so the composer stays
                // hidden.
                session = liveSession != null ? liveSession : upcoming;
                live = (liveSession != null);
                renderHeader();
                if (session == null) {
                    messagesBox.removeAllViews();
                    messagesBox.addView(Ui.emptyText(AddaActivity.this,
                            "এখন কোনো আড্ডা চলছে না, পরের আড্ডার সময়ও ঠিক হয়নি।\nআড্ডা শুরু হলে এখানেই জানতে পারবেন।"));
                    return;
                }
                composer.setVisibility(live ? View.VISIBLE : View.GONE);
                messagesBox.removeAllViews();
                if (!live) {
                    messagesBox.addView(Ui.emptyText(AddaActivity.this,
                            "আড্ডা শুরু হলে এখানে সবাই মিলে কথা বলতে পারবেন।"));
                }
                // Reset so the first request sends since=0 and gets the full history, and so that
                // batch replaces the placeholder text.
                lastId = 0;
                fetchMessages();
                // Started even for an upcoming session, so a poll reply reporting state "live" can
                // switch the screen on without reloading it.
                startPolling();
            }
            public void err(String message, int status) {
                if (isFinishing()) return;
                messagesBox.removeAllViews();
                // Retry reruns the whole load, not just the message fetch.
                messagesBox.addView(Ui.errorBox(AddaActivity.this, message, new View.OnClickListener() {
                    public void onClick(View v) { loadSession(); }
                }));
            }
        });
    }

    /** সেশন গ্রেডিয়েন্ট হেডার — স্ট্যাটাস চিপ + হোস্ট + সময়। */
    private void renderHeader() {
        headerBox.removeAllViews();
        if (session == null) return;
        LinearLayout head = Ui.col(this);
        head.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 16)));
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout top = Ui.row(this);
        top.addView(Cards.chip(this, live ? "● লাইভ চলছে" : "পরের আড্ডা", live ? 0xFFC93A26 : 0xFFF6EBCB, Color.WHITE));
        JSONObject host = session.optJSONObject("host");
        // The host part is added only when a non-empty name is present.
        if (host != null && !host.optString("name", "").isEmpty()) {
            TextView hs = Ui.text(this, "  হোস্ট: " + host.optString("name"), 12.5f,
                    Ui.alpha(0xFFFFFFFF, 220), Ui.sansSemi());
            top.addView(hs);
        }
        head.addView(top, Ui.lpMatchWrap());

        TextView t = Ui.text(this, session.optString("title"), 18, 0xFFFFFFFF, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap();
        tlp.topMargin = Ui.dp(this, 8);
        head.addView(t, tlp);

        String topic = session.optString("topic", "");
        // Skips the line both when topic is missing and when it comes through as the literal text
        // "null".
        if (!topic.isEmpty() && !"null".equals(topic)) {
            TextView tp = Ui.text(this, "বিষয়: " + topic, 13.5f, 0xFFF6EBCB, Ui.sans());
            LinearLayout.LayoutParams pl = Ui.lpMatchWrap();
            pl.topMargin = Ui.dp(this, 3);
            head.addView(tp, pl);
        }
        long startTs = session.optLong("start_ts"), endTs = session.optLong("end_ts");
        String when = "";
        // A live session counts down to end_ts and an upcoming one to start_ts. A zero or missing
        // timestamp leaves the line out, and the prefix that remainingText adds is stripped so its
        // text fits inside this phrase.
        if (live && endTs > 0) when = "শেষ হবে " + Ui.remainingText(endTs).replace("আর ", "") + " পর";
        else if (!live && startTs > 0) when = "শুরু " + Ui.remainingText(startTs).replace("আর ", "") + " পর";
        if (!when.isEmpty()) {
            TextView w = Ui.text(this, when, 12.5f, Ui.alpha(0xFFFFFFFF, 210), Ui.sans());
            LinearLayout.LayoutParams wl = Ui.lpMatchWrap();
            wl.topMargin = Ui.dp(this, 5);
            head.addView(w, wl);
        }
        headerBox.addView(head, Ui.lpMatchWrap());
    }

    /** ইতোমধ্যে একটা পোলার চললে সেটা থামিয়ে নতুন করে শুরু করে। */
    private void startPolling() {
        // Clearing the old runnable first means a retry through loadSession cannot leave two
        // pollers running side by side.
        stopPolling();
        poller = new Runnable() {
            public void run() {
                fetchMessages();
                // Reposts 4000 ms after the fetch is started, not after it answers. A tick that
                // finds a request still in flight is dropped by the polling guard.
                handler.postDelayed(this, 4000);
            }
        };
        // The first tick waits 4 s because loadSession has just fetched once directly.
        handler.postDelayed(poller, 4000);
    }

    private void stopPolling() {
        if (poller != null) handler.removeCallbacks(poller);
        poller = null;
    }

    /** lastId-এর পরের নতুন মেসেজ (+লাইভ/স্ট্যাটাস আপডেট) ফেচ করে যোগ করে। */
    private void fetchMessages() {
        // Returns early with no session, with a request already pending, or while the screen is
        // finishing.
        if (session == null || polling || isFinishing()) return;
        polling = true;
        Api.get("/adda/messages?session=" + session.optString("id") + "&since=" + lastId, new Api.Cb() {
            public void ok(JSONObject data) {
                polling = false;
                if (isFinishing()) return;
                // স্ট্যাটাস পরিবর্তন ধরা (লাইভ থেকে শেষ বা উল্টোটা)
                boolean nowLive = "live".equals(data.optString("state", ""));
                // Reacts only when the reported state differs from the current flag. A refreshed
                // session object is used if sent; otherwise the old one is kept.
                if (nowLive != live) {
                    live = nowLive;
                    JSONObject refreshed = data.optJSONObject("session");
                    if (refreshed != null) session = refreshed;
                    renderHeader();
                    composer.setVisibility(live ? View.VISIBLE : View.GONE);
                    // Polling stops only on a change from live to not live. An upcoming session
                    // that stays not live keeps polling.
                    if (!live) { Common.toast(AddaActivity.this, "আড্ডা শেষ হয়েছে"); stopPolling(); }
                }
                JSONArray messages = data.optJSONArray("messages");
                if (messages != null && messages.length() > 0) {
                    // The first batch replaces the spinner or placeholder; later batches only
                    // append.
                    if (lastId == 0) messagesBox.removeAllViews();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.optJSONObject(i);
                        if (message == null) continue;
                        // Tracks the largest id rather than the last element, so ids 5, 9, 7 in
                        // one batch still leave lastId at 9.
                        if (message.optLong("id") > lastId) lastId = message.optLong("id");
                        messagesBox.addView(messageRow(message), Ui.lpMatchWrap());
                    }
                    // Posted so the scroll runs after the new rows have been laid out; scrolling
                    // at once would stop short of them.
                    scroll.post(new Runnable() {
                        public void run() { scroll.fullScroll(View.FOCUS_DOWN); }
                    });
                } else if (lastId == 0 && live) {
                    messagesBox.removeAllViews();
                    messagesBox.addView(Ui.emptyText(AddaActivity.this, "আড্ডা শুরু হয়েছে! প্রথম কথাটি আপনিই বলুন।"));
                }
            }
            public void err(String message, int status) {
                // Clearing the flag is enough for the next tick to try again.
                polling = false; // চুপচাপ — পরের পোলে আবার চেষ্টা হবে
            }
        });
    }

    /** আমারটা ডানে গাঢ়-সবুজ, অন্যেরটা বাঁয়ে সাদা বর্ডার + হোস্ট ব্যাজ। */
    private View messageRow(JSONObject message) {
        boolean mine = message.optBoolean("mine", false);
        LinearLayout row = Ui.col(this);
        LinearLayout.LayoutParams rl = Ui.lpMatchWrap();
        rl.topMargin = Ui.dp(this, 12);
        row.setLayoutParams(rl);
        // END pushes the user's own bubble to the right edge; START keeps others on the left.
        row.setGravity(mine ? Gravity.END : Gravity.START);

        LinearLayout inner = Ui.row(this);
        inner.setGravity(Gravity.TOP);
        // Only other people's messages get an avatar, and the bubble's left margin leaves a gap
        // after it.
        if (!mine) inner.addView(Cards.avatarView(this, message.optString("avatar", ""), 34));

        LinearLayout bubble = Ui.col(this);
        if (mine) bubble.setBackground(Ui.round(this, 0xFF0B6E4F, 14));
        else bubble.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        bubble.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        // Wrap-content width makes the bubble only as wide as its text instead of the full row.
        LinearLayout.LayoutParams bl = Ui.lp(-2, -2);
        if (!mine) bl.leftMargin = Ui.dp(this, 9);

        LinearLayout nameRow = Ui.row(this);
        nameRow.addView(Ui.text(this, mine ? "আপনি" : message.optString("name"), 12.5f,
                mine ? 0xFFF6EBCB : 0xFF08503A, Ui.sansBold()));
        // The host badge depends on the message's own "host" flag, not on the session's host
        // object.
        if (message.optBoolean("host", false)) {
            TextView h = Cards.chip(this, "হোস্ট", 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams hb = Ui.lp(-2, -2);
            hb.leftMargin = Ui.dp(this, 6);
            nameRow.addView(h, hb);
        }
        bubble.addView(nameRow, Ui.lpMatchWrap());

        TextView text = Ui.text(this, message.optString("text"), 14.5f,
                mine ? 0xFFFFFFFF : 0xFF17211C, Ui.sans());
        LinearLayout.LayoutParams tl = Ui.lpMatchWrap();
        tl.topMargin = Ui.dp(this, 2);
        bubble.addView(text, tl);

        inner.addView(bubble, bl);
        row.addView(inner);
        return row;
    }

    /** কমেন্ট চালু না থাকলে/সেশন না থাকলে পাঠ বন্ধ, আর টেক্সট না থাকলেও। */
    private void postMessage() {
        String text = field.getText().toString().trim();
        if (text.isEmpty() || session == null) return;
        // A session that is not live shows a toast instead of sending, even if the composer is
        // still visible.
        if (!live) { Common.toast(this, "আড্ডা এখন লাইভ নয়"); return; }
        // The field is cleared as soon as the request starts, before the server replies.
        field.setText("");
        Common.post(this, "/adda/post", Common.obj("session", session.opt("id"), "text", text), new Common.BodyCb() {
            // If a poll is already in flight this fetch returns early, and the new message then
            // appears on a later poll.
            public void render(JSONObject data) { fetchMessages(); } // তুরন্ত নিজের মেসেজ দেখাতে
        });
    }
}
