/*
 * Shows the user's support requests from /support as cards, and lets the user open a new request
 * or reply in an existing thread through dialogs. load drives the screen: its render callback
 * appends a create button, then either an empty-state hint or one card per item built by
 * ticketCard. Tapping a card opens threadDialog with that same JSONObject, so the thread reflects
 * the data from the last load rather than a new fetch. Both dialogs post to the server and call
 * load again on success so the list picks up the change.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Support desk: open tickets, conversations, replies. */
public class SupportActivity extends Activity {
    /**
     * Container returned by Common.scaffold; every render appends its views here, so scaffold must
     * run before the first load.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        // Scaffold is set up before load because the render callback adds views into body.
        super.onCreate(s);
        body = Common.scaffold(this, "সাপোর্ট");
        load();
    }

    /**
     * Reloads whenever the activity comes back to the foreground.
     */
    @Override
    protected void onResume() { super.onResume(); load(); }

    /**
     * Any value other than answered or closed, including null or an empty string, falls through to
     * the open label, so unknown states read as open.
     */
    static String statusBn(String st) {
        if ("answered".equals(st)) return "উত্তর এসেছে";
        if ("closed".equals(st)) return "বন্ধ";
        return "খোলা আছে";
    }

    /**
     * Same three-way choice as statusBn but picking chip colors; keep both in the same order so
     * label and colors match. Example: "answered" gets the answered label with the first color
     * pair, while "pending" lands in the default open chip.
     */
    static TextView statusChip(Activity ctx, String st) {
        if ("answered".equals(st)) return Cards.chip(ctx, statusBn(st), 0xFFF6EBCB, 0xFFB07D10);
        if ("closed".equals(st)) return Cards.chip(ctx, statusBn(st), Ui.alpha(0xFF64736A, 40), 0xFF64736A);
        return Cards.chip(ctx, statusBn(st), 0xFFDFEEE5, 0xFF08503A);
    }

    private void load() {
        // The create button is added before any list item, so it stays on top even when there are
        // no items.
        Common.fetch(this, body, "/support", this::load, new Common.BodyCb() {
            public void render(JSONObject b) {
                TextView newBtn = Ui.primaryBtn(SupportActivity.this, "＋ নতুন টিকিট খুলুন");
                body.addView(newBtn, Ui.lpMatchWrap());
                newBtn.setOnClickListener((v) -> newTicketDialog());

                // A missing or empty items array shows the hint and returns early, leaving only
                // the button above it.
                JSONArray items = b.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    Common.add(body, Ui.emptyText(SupportActivity.this,
                            "কোনো সাপোর্ট টিকিট নেই।\nসমস্যা হলে নতুন টিকিট খুলুন — টিকিট নম্বরসহ উত্তর পাবেন।"), 16);
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject t = items.optJSONObject(i);
                    // Entries that are not objects are skipped instead of failing the whole list.
                    if (t == null) continue;
                    Common.add(body, ticketCard(t), 12);
                }
            }
        });
    }

    /**
     * Builds one card: id and status chip on the top row, subject, a preview of the last message,
     * and relative time; the whole card is the click target.
     */
    private View ticketCard(final JSONObject t) {
        LinearLayout root = Ui.card(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView id = Ui.text(this, "টিকিট " + t.optString("id"), 13, 0xFFB07D10, Ui.sansBold());
        // Zero width with weight 1 lets the id take the free space and pushes the chip to the
        // right edge.
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1; top.addView(id, lp);
        // A missing status is treated as open, matching the fallback in statusBn.
        top.addView(statusChip(this, t.optString("status", "open")));
        root.addView(top, Ui.lpMatchWrap());

        TextView subj = Ui.text(this, t.optString("subject"), 16, 0xFF17211C, Ui.sansBold());
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 6);
        root.addView(subj, sp);

        // The preview uses only the last element of messages, prefixed by sender: from equal to
        // admin gets the support prefix, any other sender the user prefix. Example: three messages
        // whose last is from admin show the support prefix plus that body.
        String last = "";
        final JSONArray msgs = t.optJSONArray("messages");
        if (msgs != null && msgs.length() > 0) {
            JSONObject m = msgs.optJSONObject(msgs.length() - 1);
            if (m != null) {
                last = ("admin".equals(m.optString("from")) ? "সাপোর্ট: " : "আপনি: ") + m.optString("body");
            }
        }
        // No preview row when messages is absent, empty, or its last entry is not an object.
        if (!last.isEmpty()) {
            TextView prev = Ui.text(this, last, 13, 0xFF64736A, Ui.sans());
            prev.setMaxLines(2);
            prev.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams pp = Ui.lpMatchWrap(); pp.topMargin = Ui.dp(this, 4);
            root.addView(prev, pp);
        }
        // A missing time is read as 0 by optLong and handed to relTime as is.
        TextView time = Ui.text(this, Ui.relTime(t.optLong("time")), 12, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(this, 6);
        root.addView(time, tp);

        // The handler captures this exact JSONObject, so the opened thread shows messages as of
        // the last load.
        root.setOnClickListener((v) -> threadDialog(t));
        return root;
    }

    /** Thread dialog with reply box. */
    private void threadDialog(final JSONObject t) {
        // Messages appear in array order, each bubble holding sender, body and relative time;
        // admin messages get a different fill color.
        LinearLayout content = Ui.col(this);
        content.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));

        JSONArray msgs = t.optJSONArray("messages");
        if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            boolean admin = "admin".equals(m.optString("from"));
            LinearLayout bubble = Ui.col(SupportActivity.this);
            bubble.setBackground(admin
                    ? Ui.roundStroke(SupportActivity.this, 0xFFDFEEE5, 14, 0xFFE2DAC6, 1)
                    : Ui.roundStroke(SupportActivity.this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
            bubble.setPadding(Ui.dp(SupportActivity.this, 12), Ui.dp(SupportActivity.this, 9),
                    Ui.dp(SupportActivity.this, 12), Ui.dp(SupportActivity.this, 9));
            TextView who = Ui.text(SupportActivity.this, admin ? "সাপোর্ট টিম" : "আপনি", 12, 0xFF08503A, Ui.sansBold());
            bubble.addView(who, Ui.lpMatchWrap());
            bubble.addView(Ui.text(SupportActivity.this, m.optString("body"), 14.5f, 0xFF17211C, Ui.sans()),
                    Ui.lpMatchWrap());
            bubble.addView(Ui.text(SupportActivity.this, Ui.relTime(m.optLong("time")), 11, 0xFF64736A, Ui.sans()),
                    Ui.lpMatchWrap());
            LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(SupportActivity.this, 8);
            content.addView(bubble, bp);
        }

        // The reply field is built even for closed threads, but only an open thread gets a send
        // button that reads it.
        final EditText reply = Ui.field(SupportActivity.this, "আরও কিছু লিখুন…", true, false);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(SupportActivity.this, 14);
        content.addView(reply, rp);

        // Wrapping the column in a ScrollView keeps long threads scrollable inside the dialog.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);

        // Only the status closed hides the send button; open, answered or a missing status all
        // allow replies.
        boolean closed = "closed".equals(t.optString("status"));
        AlertDialog.Builder b = new AlertDialog.Builder(SupportActivity.this)
                .setTitle(t.optString("subject") + " (" + t.optString("id") + ")")
                .setView(scroll)
                .setNegativeButton("বন্ধ করুন", null);
        if (!closed) {
            b.setPositiveButton("বার্তা পাঠান", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // A reply that is blank after trimming sends nothing; the dialog still closes,
                    // as builder buttons dismiss it.
                    String m = reply.getText().toString().trim();
                    if (m.isEmpty()) return;
                    // The reply path embeds the id read by optString; a non-empty server message
                    // replaces the default toast, then load refreshes the list.
                    Common.post(SupportActivity.this, "/support/" + t.optString("id") + "/reply", Common.obj("body", m),
                            new Common.BodyCb() {
                                public void render(JSONObject resp) {
                                    String msg = resp.optString("message", "");
                                    Common.toast(SupportActivity.this, msg.isEmpty() ? "বার্তা পাঠানো হয়েছে" : msg);
                                    load();
                                }
                            });
                }
            });
        }
        b.show();
    }

    /**
     * Collects a subject and details; both must be non-blank after trimming, otherwise a toast is
     * shown and nothing is posted.
     */
    private void newTicketDialog() {
        LinearLayout content = Ui.col(this);
        content.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText subj = Ui.field(this, "বিষয় (যেমন: পয়েন্ট যোগ হয়নি)", false, false);
        content.addView(subj, Ui.lpMatchWrap());
        final EditText txt = Ui.field(this, "বিস্তারিত লিখুন…", true, false);
        txt.setMinLines(4);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(this, 10);
        content.addView(txt, tp);

        new AlertDialog.Builder(this)
                .setTitle("নতুন সাপোর্ট টিকিট")
                .setView(content)
                .setPositiveButton("টিকিট পাঠান", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String s = subj.getText().toString().trim();
                        String txt2 = txt.getText().toString().trim();
                        if (s.isEmpty() || txt2.isEmpty()) {
                            Common.toast(SupportActivity.this, "বিষয় ও বিস্তারিত লিখুন");
                            return;
                        }
                        // On success a long toast shows the server message, or the default line
                        // with the returned id when the message is empty, then load fetches the
                        // list again.
                        Common.post(SupportActivity.this, "/support/create", Common.obj("subject", s, "body", txt2),
                                new Common.BodyCb() {
                                    public void render(JSONObject resp) {
                                        String msg = resp.optString("message", "");
                                        Common.toastLong(SupportActivity.this,
                                                msg.isEmpty() ? "টিকিট তৈরি হয়েছে: " + resp.optString("id") : msg);
                                        load();
                                    }
                                });
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }
}
