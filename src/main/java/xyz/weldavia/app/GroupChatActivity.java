/*
 * Runs one group-chat room. The room id, title and group id come from the launching intent;
 * messages are fetched from /group-chat/<room> and rebuilt into bubbles, and the composer posts to
 * that room's send endpoint. While the activity is in the foreground, a handler re-polls every 5
 * seconds. firstLoad decides whether a spinner or an error box may replace the content, and
 * lastCount decides whether to scroll. A 403 turns the screen into a join gate that hides the
 * composer, and a successful join shows the composer again and forces a fresh load.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatActivity extends Activity {
    private LinearLayout body; private ScrollView scroll; private EditText composer;
    private LinearLayout composerRow;   // hidden/restored for locked private groups
    private String room = "";
    /**
     * Bound to the main looper, so the refresher runs on the UI thread and can touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True until the first response arrives, or after a retry or join resets it; only then may
     * load show a spinner or an error box over the body.
     */
    private boolean firstLoad = true;
    /**
     * Starts at -1, so the first render that has messages always counts as a change and scrolls to
     * the bottom.
     */
    private int lastCount = -1;
    private String groupId = "";        // used by the join button of the locked state
    private boolean locked = false;     // true while the group is a private group the user hasn't joined

    private final Runnable refresher = new Runnable() {
        // Reposts itself after each call, however the request ends, so polling keeps a steady
        // 5-second interval until onPause removes it.
        public void run() { load(false); handler.postDelayed(this, 5000); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this); Session.restore(this);
        room = getIntent().getStringExtra("room");
        if (room == null) room = "";
        String title = getIntent().getStringExtra("name"); if (title == null || title.isEmpty()) title = "গ্রুপ চ্যাট";
        groupId = getIntent().getStringExtra("group_id"); if (groupId == null) groupId = "";

        LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, true);
        root.addView(Ui.topBar(this, title), Ui.lpMatchWrap());

        scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = Ui.col(this); body.setPadding(Ui.dp(this, 16), Ui.dp(this,14), Ui.dp(this,16), Ui.dp(this,14));
        scroll.addView(body, Ui.lpMatchWrap());
        LinearLayout.LayoutParams sp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0); sp.weight = 1;
        root.addView(scroll, sp);

        // Composer row (kept as a field so it can be hidden for the locked private-group state)
        composerRow = Ui.row(this); composerRow.setGravity(Gravity.CENTER_VERTICAL);
        composerRow.setBackgroundColor(0xFFFFFFFF); composerRow.setElevation(Ui.dp(this,6));
        composerRow.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
        composer = Ui.field(this, "সবাইকে মেসেজ লিখুন…", false, false);
        composer.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 999, 0xFFE2DAC6, 1));
        composer.setMaxLines(4);
        LinearLayout.LayoutParams cp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); cp.weight = 1;
        composerRow.addView(composer, cp);

        LinearLayout send = Ui.col(this); send.setGravity(Gravity.CENTER);
        send.setBackground(Ui.round(this, 0xFF0B6E4F, 999));
        send.addView(Ui.icon(this, R.drawable.ic_send, 20, 0xFFFFFFFF));
        LinearLayout.LayoutParams sdp = Ui.lp(Ui.dp(this,46), Ui.dp(this,46));
        sdp.leftMargin = Ui.dp(this, 10);
        composerRow.addView(send, sdp);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ send(); } });
        root.addView(composerRow, Ui.lpMatchWrap());
        setContentView(root);
        load(true);
    }

    /**
     * onCreate already loads once, so the first poll waits a full interval. Removing the callback
     * in onPause keeps polling limited to the visible screen and stops a later resume from
     * stacking a second loop.
     */
    @Override protected void onResume() { super.onResume(); handler.postDelayed(refresher, 5000); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(refresher); }

    private void load(final boolean force) {
        // Polls pass force=false, so they never replace the messages on screen with a spinner.
        if (force && firstLoad) { body.removeAllViews(); body.addView(Ui.spinner(this)); }
        Api.get("/group-chat/" + room, new Api.Cb() {
            public void ok(JSONObject d) { firstLoad = false; render(d.optJSONArray("messages")); }
            public void err(String m, int code) {
                // A private group you haven't joined: the API returns 403 — show a join
                // screen instead of a bare error.
                if (code == 403) { firstLoad = false; locked = true; renderLocked(m); return; }
                // Other errors show the retry box only before anything has loaded; later poll
                // failures are ignored, so the messages already on screen stay put.
                if (firstLoad) { firstLoad = false; body.removeAllViews();
                    body.addView(Ui.errorBox(GroupChatActivity.this, m, new View.OnClickListener() {
                        public void onClick(View v){ firstLoad = true; load(true); } })); }
            }
        });
    }

    /** Locked private-group state — non-members can't read or post, they must join first. */
    private void renderLocked(String msg) {
        body.removeAllViews();
        // No composer until joined.
        if (composerRow != null) composerRow.setVisibility(View.GONE);

        LinearLayout gate = Ui.col(this);
        gate.setBackground(Premium.goldSurface(this, 20));
        gate.setElevation(Ui.dp(this,4)); gate.setGravity(Gravity.CENTER_HORIZONTAL);
        gate.setPadding(Ui.dp(this,24), Ui.dp(this,30), Ui.dp(this,24), Ui.dp(this,26));
        gate.addView(Ui.icon(this, R.drawable.ic_lock, 48, 0xFF0B3D24));
        TextView t = Ui.text(this, "প্রাইভেট গ্রুপ", 20, 0xFF3D2E05, Ui.serifBold());
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(this, 14);
        gate.addView(t, tp);
        // Uses the server's message when one was sent, otherwise a default notice.
        TextView s = Ui.text(this, msg == null || msg.isEmpty() ? "যোগ না দিলে এই গ্রুপের চ্যাট দেখা যাবে না।" : msg, 14, 0xFF8A6508, Ui.sans());
        s.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams spm = Ui.lpMatchWrap(); spm.topMargin = Ui.dp(this, 8);
        gate.addView(s, spm);

        TextView join = Ui.primaryBtn(this, "গ্রুপে যোগ দিন");
        LinearLayout.LayoutParams jl = Ui.lpMatchWrap(); jl.topMargin = Ui.dp(this, 18);
        gate.addView(join, jl);
        join.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Without a group id there is nothing to post, so the user is sent to the groups list
            // instead.
            if (groupId.isEmpty()) { startActivity(new Intent(GroupChatActivity.this, GroupsActivity.class)); return; }
            Common.post(GroupChatActivity.this, "/groups/join", Common.obj("id", groupId), new Common.BodyCb() {
                public void render(JSONObject d) {
                    String mm = d.optString("message",""); Common.toast(GroupChatActivity.this, mm.isEmpty() ? "গ্রুপে যোগ দিয়েছেন 🎉" : mm);
                    // Restores the composer and resets firstLoad, so the reload replaces the gate
                    // with a spinner and then the messages.
                    locked = false; if (composerRow != null) composerRow.setVisibility(View.VISIBLE);
                    firstLoad = true; load(true);
                }
            });
        } });

        LinearLayout.LayoutParams gp = Ui.lpMatchWrap(); gp.topMargin = Ui.dp(this, 30);
        body.addView(gate, gp);
    }

    private void render(JSONArray messages) {
        int count = messages == null ? 0 : messages.length();
        // Only a change in message count triggers scrolling. With lastCount at 12, a poll
        // returning 12 messages rebuilds the list without moving the user's scroll position, while
        // 13 messages scrolls to the newest.
        boolean changed = count != lastCount;
        lastCount = count;
        // Every response rebuilds the whole list, so each bubble reflects the latest server data.
        body.removeAllViews();
        if (count == 0) { body.addView(Ui.emptyText(this, "এই রুমে এখনো কোনো মেসেজ নেই।\nপ্রথম মেসেজটি আপনিই পাঠান!")); return; }
        for (int i = 0; i < count; i++) {
            JSONObject m = messages.optJSONObject(i); if (m == null) continue;
            body.addView(bubble(m));
        }
        if (changed) scrollToBottom();
    }

    private View bubble(final JSONObject m) {
        // The server's mine flag decides alignment and colour, and whether the avatar and author
        // name are shown.
        boolean mine = m.optBoolean("mine", false);
        LinearLayout row = Ui.row(this); row.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 8);
        row.setLayoutParams(rp);

        if (!mine) {
            ImageView av = Cards.avatarView(this, m.optString("avatar"), 34);
            LinearLayout.LayoutParams ap = Ui.lp(Ui.dp(this,34), Ui.dp(this,34));
            ap.rightMargin = Ui.dp(this, 8);
            row.addView(av, ap);
            av.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ Cards.openAuthor(GroupChatActivity.this, m.optInt("uid"), m.optString("author")); } });
        }

        LinearLayout b = Ui.col(this);
        b.setBackground(mine ? Ui.round(this, 0xFF0B6E4F, 16) : Ui.roundStroke(this, 0xFFFFFFFF, 16, 0xFFE2DAC6, 1));
        b.setPadding(Ui.dp(this,14), Ui.dp(this,9), Ui.dp(this,14), Ui.dp(this,7));
        if (!mine) b.addView(Ui.text(this, m.optString("author"), 12.5f, 0xFF08503A, Ui.sansBold()), Ui.lpMatchWrap());
        TextView body_ = Ui.text(this, m.optString("body"), 15, mine? 0xFFFFFFFF : 0xFF17211C, Ui.sans());
        // Caps the bubble text at 66% of the screen width so long messages wrap instead of
        // stretching the row; a 1080 px screen gives 712 px after the int cast.
        body_.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.66f));
        b.addView(body_, Ui.lpMatchWrap());
        String when = Ui.relTime(m.optLong("time"));
        // The time line is left out when relTime yields an empty string.
        if (!when.isEmpty()) {
            TextView tm = Ui.text(this, when, 11, mine? Ui.alpha(0xFFFFFFFF,200) : 0xFF64736A, Ui.sans());
            tm.setGravity(Gravity.END);
            LinearLayout.LayoutParams tl = Ui.lpMatchWrap(); tl.topMargin = Ui.dp(this, 3);
            b.addView(tm, tl);
        }
        row.addView(b, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void send() {
        final String text = composer.getText().toString().trim(); if (text.isEmpty()) return;
        // The box is cleared before the request so the user sees the message go; on failure the
        // captured text is put back so nothing typed is lost.
        composer.setText("");
        Api.post("/group-chat/" + room + "/send", Common.obj("body", text), new Api.Cb() {
            public void ok(JSONObject d) { load(false); }
            public void err(String m, int code) { Toast.makeText(GroupChatActivity.this, m, Toast.LENGTH_LONG).show();
                composer.setText(text); }
        });
    }

    private void scrollToBottom() {
        // Posted so it runs after the newly added bubbles are laid out; scrolling immediately
        // would stop at the old bottom.
        scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
    }
}
