/*
 * Shows the member's chat conversations from /inbox and, once two or more characters are typed
 * into the search box, replaces them with matching users from /users/search. Both requests redraw
 * the same scrolling body container, and a shared counter that is bumped before each request lets
 * only the newest reply touch it. Conversation cards and user cards are built from JSON items, and
 * tapping either one opens the chat with that user's id, name and avatar. onCreate creates body
 * and searchField before it attaches the watcher or calls load(), because both write into them.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inbox — the "people" side of the app for the member.
 *
 *   - Normally lists the chat conversations.
 *   - Type 2+ letters and it switches to a user search — pick whom to message
 *     even before any conversation exists.
 *
 * Tapping anyone opens the chat.
 */
public class InboxActivity extends Activity {

    private LinearLayout body;
    private EditText searchField;
    /**
     * Every load() and searchUsers() call increments this, and each callback keeps its own copy
     * and draws only if no newer request has started. For example, searches for two and then three
     * characters take 1 and 2, so a late reply to request 1 is ignored.
     */
    private int searchSeq = 0;  // ignore out-of-order responses

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false, true);
        root.addView(Ui.topBar(this, "ইনবক্স"), Ui.lpMatchWrap());

        // ── search box ──
        LinearLayout searchRow = Ui.row(this);
        searchRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 4),
                Ui.dp(this, 16), Ui.dp(this, 4));
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.addView(Ui.icon(this, R.drawable.ic_search, 20, 0xFF64736A));
        searchField = Ui.field(this, "নতুন মেসেজ — সদস্যের নাম খুঁজুন…", false, false);
        searchField.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
        LinearLayout.LayoutParams lpF = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpF.weight = 1;
        lpF.leftMargin = Ui.dp(this, 10);
        searchRow.addView(searchField, lpF);
        root.addView(searchRow, Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 10),
                Ui.dp(this, 16), Ui.dp(this, 28));
        sv.addView(body, Ui.lpMatchWrap());
        LinearLayout.LayoutParams lpSv = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lpSv.weight = 1;
        root.addView(sv, lpSv);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                // A single character changes nothing, so whatever was last shown stays on screen.
                // An empty box calls load(), whose new sequence number also makes any search reply
                // still on its way stale.
                if (q.length() >= 2) searchUsers(q);
                else if (q.isEmpty()) load();   // back to the conversation list
            }
        });

        setContentView(root);
        load();
    }

    @Override
    protected void onResume() {
        // On first start onCreate has already called load(), so this second call takes a newer
        // sequence number and only its reply is drawn.
        super.onResume();
        // Refresh the list, but skip while a search is active so the
        // user's results survive.
        if (searchField == null || searchField.getText().toString().trim().isEmpty()) load();
    }

    /** The conversation list. */
    private void load() {
        // Taking a new number here makes any pending search reply stale before the spinner
        // replaces the body.
        final int seq = ++searchSeq;
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/inbox", new Api.Cb() {
            @Override public void ok(final JSONObject data) {
                if (seq != searchSeq) return;
                // Keeps the previous global unread count when the reply has no total_unread field.
                AppData.unreadMessages = data.optInt("total_unread", AppData.unreadMessages);
                render(data);
            }
            @Override public void err(String msg, int status) {
                if (seq != searchSeq) return;
                body.removeAllViews();
                // The retry button repeats the conversation request, which takes a fresh sequence
                // number.
                body.addView(Ui.errorBox(InboxActivity.this, msg, new View.OnClickListener() {
                    @Override public void onClick(View v) { load(); } }));
            }
        });
    }

    private void render(JSONObject data) {
        body.removeAllViews();
        org.json.JSONArray items = data.optJSONArray("items");
        // A missing or empty items array shows the empty-state text instead of cards.
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this,
                    "এখনো কোনো মেসেজ নেই।\nউপরে নাম খুঁজে কাউকে প্রথম মেসেজ পাঠান।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            // Null entries are skipped but still use up an index, so if item 0 is null the first
            // card drawn gets the 12dp gap instead of 4dp.
            if (c == null) continue;
            View card = conversationCard(c);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            lp.topMargin = Ui.dp(this, i == 0 ? 4 : 12);
            body.addView(card, lp);
        }
    }

    private View conversationCard(JSONObject c) {
        // u may be null. In that case the card shows an empty name and avatar and no premium icon,
        // and tapping it does nothing.
        final JSONObject u = c.optJSONObject("user");
        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.cardBg(this));
        card.setElevation(Ui.dp(this, 2));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        card.setGravity(Gravity.CENTER_VERTICAL);

        card.addView(Cards.avatarView(this, u == null ? "" : u.optString("avatar", ""), 50));

        LinearLayout mid = Ui.col(this);
        LinearLayout.LayoutParams lpM = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpM.weight = 1;
        lpM.leftMargin = Ui.dp(this, 12);
        card.addView(mid, lpM);

        // top row: name + time
        LinearLayout top = Ui.row(this);
        TextView name = Ui.text(this, u == null ? "" : u.optString("name"),
                15.5f, 0xFF17211C, Ui.sansBold());
        // The name takes the leftover width and is cut to one line, which keeps the premium icon
        // and the time at the right of the top row.
        name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpName = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpName.weight = 1;
        top.addView(name, lpName);
        if (u != null && u.optBoolean("is_member", false))
            top.addView(Ui.icon(this, R.drawable.ic_workspace_premium, 16, 0xFFB07D10));
        // optLong gives 0 when time is missing, and that 0 is passed unchanged to relTime.
        TextView time = Ui.text(this, Ui.relTime(c.optLong("time")), 11.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams lpT = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpT.leftMargin = Ui.dp(this, 8);
        top.addView(time, lpT);
        mid.addView(top, Ui.lpMatchWrap());

        // last message preview
        String prev = c.optString("last", "");
        // Marks the preview with a prefix when the last message was sent by this member.
        if (c.optBoolean("last_mine", false)) prev = "আপনি: " + prev;
        // While unread is above 0 the preview is drawn darker and in semibold, otherwise in the
        // muted regular style.
        TextView last = Ui.text(this, prev, 13.5f,
                c.optInt("unread") > 0 ? 0xFF17211C : 0xFF64736A,
                c.optInt("unread") > 0 ? Ui.sansSemi() : Ui.sans());
        last.setMaxLines(1);
        last.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpL = Ui.lpMatchWrap();
        lpL.topMargin = Ui.dp(this, 3);
        mid.addView(last, lpL);

        // awaiting-approval chip
        if (c.optBoolean("last_pending", false)) {
            // The chip appears only when last_pending is true and sits below the preview line.
            LinearLayout.LayoutParams lpCh = Ui.lpMatchWrap();
            lpCh.topMargin = Ui.dp(this, 6);
            mid.addView(Cards.chip(this,
                    "\u0985\u09a8\u09c1\u09ae\u09cb\u09a6\u09a8\u09c7\u09b0 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be\u09af\u09bc",
                    0xFFF6EBCB, 0xFFB07D10), lpCh);
        }

        // unread badge
        int unread = c.optInt("unread");
        // optInt gives 0 for a missing count, so no badge appears. The badge is added to the card
        // rather than the middle column, so it sits after the weighted column at the right edge.
        if (unread > 0) {
            TextView badge = Ui.text(this, Ui.bn(unread), 12f, 0xFFFFFFFF, Ui.sansBold());
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.round(this, 0xFF0B6E4F, 999));
            badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
            LinearLayout.LayoutParams lpB = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpB.leftMargin = Ui.dp(this, 10);
            card.addView(badge, lpB);
        }

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The chat is opened with the id, name and avatar from the nested user object.
                if (u != null) Cards.openChat(InboxActivity.this, u.optInt("id"),
                        u.optString("name"), u.optString("avatar", ""));
            }
        });
        return card;
    }

    // ========= User search =========

    private void searchUsers(final String q) {
        // A new number here makes the pending conversation load and any earlier search stale.
        final int seq = ++searchSeq;
        String enc;
        // UTF-8 is a charset every Java platform must support, so the branch that sends q
        // unencoded is not expected to run. Encoding keeps spaces and non-ASCII letters intact in
        // the query string.
        try { enc = java.net.URLEncoder.encode(q, "UTF-8"); } catch (UnsupportedEncodingException e) { enc = q; }
        Api.get("/users/search?q=" + enc, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                if (seq != searchSeq) return;
                body.removeAllViews();
                // A heading is always drawn first, even when no users match.
                body.addView(Ui.text(InboxActivity.this, "সদস্য খুঁজুন", 15f, 0xFF08503A, Ui.serifBold()));
                org.json.JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    body.addView(Ui.emptyText(InboxActivity.this,
                            "\u098f\u0987 \u09a8\u09be\u09ae\u09c7 \u0995\u09cb\u09a8\u09cb \u09b8\u09a6\u09b8\u09cd\u09af \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"));
                    return;
                }
                // Each result row gets a 12dp gap above it, and null entries are skipped.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject u = items.optJSONObject(i);
                    if (u == null) continue;
                    View row = userCard(u);
                    LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
                    lp.topMargin = Ui.dp(InboxActivity.this, 12);
                    body.addView(row, lp);
                }
            }
            @Override public void err(String msg, int status) {
                if (seq != searchSeq) return;
                body.removeAllViews();
                body.addView(Ui.errorBox(InboxActivity.this, msg, new View.OnClickListener() {
                    // Retry repeats the same search, which takes a fresh sequence number.
                    @Override public void onClick(View v) { searchUsers(q); } }));
            }
        });
    }

    /**
     * The caller passes only non-null entries, so u is read without the null checks that
     * conversationCard needs.
     */
    private View userCard(final JSONObject u) {
        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.cardBg(this));
        card.setElevation(Ui.dp(this, 2));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(Cards.avatarView(this, u.optString("avatar", ""), 46));

        LinearLayout mid = Ui.col(this);
        LinearLayout.LayoutParams lpM = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpM.weight = 1;
        lpM.leftMargin = Ui.dp(this, 12);
        card.addView(mid, lpM);
        mid.addView(Ui.text(this, u.optString("name"), 15.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        // The handle is @username followed by the level when one exists. For example, username abc
        // and level Gold give "@abc  ·  Gold", while an empty level_name leaves just "@abc".
        String handle = "@" + u.optString("username");
        String level = u.optString("level_name", "");
        if (!level.isEmpty()) handle += "  ·  " + level;
        TextView sub = Ui.text(this, handle, 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams lpS = Ui.lpMatchWrap();
        lpS.topMargin = Ui.dp(this, 2);
        mid.addView(sub, lpS);

        // The send icon is the last child, so it sits at the right after the weighted middle
        // column.
        card.addView(Ui.icon(this, R.drawable.ic_send, 20, 0xFF0B6E4F));
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Cards.openChat(InboxActivity.this, u.optInt("id"),
                        u.optString("name"), u.optString("avatar", ""));
            }
        });
        return card;
    }
}
