/*
 * Builds an admin screen that writes one message and posts it to /admin/broadcast, addressed to
 * everyone, to one searched-for member, or to every member of a chosen role. render builds every
 * section once. After that, setAudience and setRole only repaint chips and show or hide the user
 * and role sections; nothing is rebuilt. The user section runs a server search on each edit and
 * stores the picked member in selectedUser. A send goes through confirmSend, which checks the
 * input and asks for confirmation, and then through send, which adds target_user or target_role to
 * the payload to match the current audience.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Broadcast a message to all users, one user, or all users with a role. */
public class AdminBroadcastActivity extends Activity {
    /**
     * These sections are created in render and kept so setAudience can show or hide them. results
     * holds the search hits and is emptied on every short query, every new response and every
     * pick.
     */
    private LinearLayout body, userSection, roleSection, results;
    private TextView selectedLabel;
    private EditText messageField;
    private String audience = "all";               // all | user | role
    private String selectedRole = "subscriber";
    /**
     * Set by a search pick and kept when the audience changes, but read only while audience is
     * "user".
     */
    private JSONObject selectedUser = null;
    /** Counts search calls so that only the reply to the latest one is shown. */
    private int searchSeq = 0;
    /**
     * Each chip's tag holds its key, which paintChips compares against the active key.
     */
    private TextView[] audienceChips, roleChips;

    /**
     * Pairs of server role key and shown label; audienceDesc looks up the label by key.
     */
    private static final String[][] ROLES = {
        {"subscriber", "সাধারণ সদস্য"}, {"author", "লেখক (Author)"}, {"editor", "এডিটর (Editor)"},
        {"administrator", "অ্যাডমিন (Administrator)"},
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The returned body is the container that every section below is appended to.
        body = Common.scaffold(this, "ব্রডকাস্ট মেসেজ");
        render();
    }

    private void render() {
        // gradient header banner
        LinearLayout head = Ui.col(this);
        head.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        head.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        TextView bh = Ui.text(this, "সদস্যদের কাছে বার্তা পাঠান", 18, 0xFFFFFFFF, Ui.serifBold());
        head.addView(bh, Ui.lpMatchWrap());
        TextView bs = Ui.text(this, "বার্তাটি সদস্যদের ইনবক্সে অ্যাডমিন মেসেজ হিসেবে যাবে।", 13.5f, 0xFFF6EBCB, Ui.sans());
        LinearLayout.LayoutParams bsp = Ui.lpMatchWrap(); bsp.topMargin = Ui.dp(this, 6);
        head.addView(bs, bsp); Common.add(body, head, 6);

        // audience
        Common.add(body, Ui.text(this, "কাদের কাছে পাঠাবেন?", 15, 0xFF17211C, Ui.sansBold()), 20);
        LinearLayout audRow = Ui.row(this);
        String[][] aopts = {{"all", "সবাইকে"}, {"user", "নির্দিষ্ট সদস্য"}, {"role", "রোল অনুযায়ী"}};
        audienceChips = new TextView[aopts.length];
        for (int i = 0; i < aopts.length; i++) {
            final String key = aopts[i][0];
            // Chips start painted for the default audience, and setAudience at the end of render
            // repaints them anyway.
            TextView c = chip(aopts[i][1], key.equals(audience));
            c.setTag(key); audienceChips[i] = c;
            // Zero width with equal weight splits the row evenly among the three chips.
            LinearLayout.LayoutParams lp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); lp.weight = 1f;
            if (i > 0) lp.leftMargin = Ui.dp(this, 8); audRow.addView(c, lp);
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setAudience(key); } });
        }
        Common.add(body, audRow, 10);

        // user picker
        userSection = Ui.col(this);
        Common.add(body, userSection, 14);
        userSection.addView(Ui.text(this, "সদস্যের নাম লিখে খুঁজুন", 14, 0xFF17211C, Ui.sansSemi()), Ui.lpMatchWrap());
        final EditText search = Ui.field(this, "নাম বা ইউজারনেম লিখুন…", false, false);
        Common.add(userSection, search, 8);
        results = Ui.col(this); userSection.addView(results, Ui.lpMatchWrap());
        selectedLabel = Ui.text(this, "", 14.5f, 0xFF08503A, Ui.sansBold());
        selectedLabel.setVisibility(View.GONE); Common.add(userSection, selectedLabel, 12);
        // Every edit calls searchUsers, with no delay between keystrokes.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b2,int c){}
            public void onTextChanged(CharSequence s,int a,int b2,int c){}
            public void afterTextChanged(Editable s){ searchUsers(s.toString().trim(), search); }
        });

        // role picker
        roleSection = Ui.col(this);
        Common.add(body, roleSection, 14);
        roleSection.addView(Ui.text(this, "কোন রোলের সদস্যদের?", 14, 0xFF17211C, Ui.sansSemi()), Ui.lpMatchWrap());
        roleChips = new TextView[ROLES.length];
        for (int i = 0; i < ROLES.length; i++) {
            final String key = ROLES[i][0];
            TextView c = chip(ROLES[i][1], key.equals(selectedRole));
            // Role chips are full-width rows with vertically centred text and wider padding,
            // overriding what chip set.
            c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,12));
            roleChips[i] = c; c.setTag(key); Common.add(roleSection, c, 8);
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setRole(key); } });
        }

        // message
        Common.add(body, Ui.text(this, "বার্তা লিখুন", 15, 0xFF17211C, Ui.sansBold()), 20);
        messageField = Ui.field(this, "যেমন: আজ রাত ৯টায় লাইভ আড্ডা হবে…", true, false);
        messageField.setMinLines(4); Common.add(body, messageField, 8);

        TextView send = Ui.primaryBtn(this, "বার্তা পাঠান");
        Common.add(body, send, 18);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmSend(); } });

        // Needed so the user and role sections start hidden; without it both stay visible until
        // the first chip tap.
        setAudience("all");
    }

    /**
     * Builds a pill chip in its active or inactive look; paintChips reapplies the same two looks,
     * so the colours and shapes here must stay in step with it.
     */
    private TextView chip(String text, boolean active) {
        TextView c = Ui.text(this, text, 13.5f, active ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
        c.setGravity(Gravity.CENTER);
        c.setBackground(active ? Ui.round(this, 0xFF0B6E4F, 999) : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
        c.setPadding(Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10));
        return c;
    }

    /**
     * Highlights exactly the chips whose tag equals active; with an unknown key none is
     * highlighted.
     */
    private void paintChips(TextView[] chips, String active) {
        for (TextView c : chips) {
            boolean on = active.equals(c.getTag());
            c.setTextColor(on ? 0xFFFFFFFF : 0xFF08503A);
            c.setBackground(on ? Ui.round(this, 0xFF0B6E4F, 999) : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
        }
    }

    /**
     * Only repaints and switches visibility; the picked user and role are kept, so switching back
     * restores them.
     */
    private void setAudience(String a) {
        audience = a; paintChips(audienceChips, a);
        userSection.setVisibility("user".equals(a) ? View.VISIBLE : View.GONE);
        roleSection.setVisibility("role".equals(a) ? View.VISIBLE : View.GONE);
    }

    private void setRole(String r) { selectedRole = r; paintChips(roleChips, r); }

    private void searchUsers(String q, final EditText search) {
        final int seq = ++searchSeq;
        // Queries of 0 or 1 characters send nothing and clear old hits. For example, after a pick
        // sets the field to "", this branch empties the list.
        if (q.length() < 2) { results.removeAllViews(); return; }
        String url;
        try { url = "/users/search?q=" + URLEncoder.encode(q, "UTF-8"); }
        catch (Exception e) { return; }
        Api.get(url, new Api.Cb() {
            public void ok(JSONObject d) {
                // The reply can arrive after the screen is closing or after a newer search or a
                // pick, so the views are left alone then.
                if (isFinishing() || seq != searchSeq) return;
                results.removeAllViews();
                JSONArray it = d.optJSONArray("items");
                if (it == null || it.length() == 0) { Common.add(results, Ui.text(AdminBroadcastActivity.this, "কোনো সদস্য পাওয়া যায়নি।", 13.5f, 0xFF64736A, Ui.sans()), 10); return; }
                for (int i = 0; i < it.length(); i++) {
                    final JSONObject u = it.optJSONObject(i); if (u == null) continue;
                    TextView st = Common.smallBtn(AdminBroadcastActivity.this, "বেছে নিন", false);
                    View row = Common.userRow(AdminBroadcastActivity.this, u, null, st);
                    Common.add(results, row, 10);
                    // Both the button and the whole row select the member. Clearing the field
                    // re-enters searchUsers with "", which clears the list again.
                    View.OnClickListener pick = new View.OnClickListener() { public void onClick(View v) {
                        selectedUser = u; selectedLabel.setText("পাঠাবেন: " + u.optString("name") + " (@" + u.optString("username","") + ")");
                        selectedLabel.setVisibility(View.VISIBLE); results.removeAllViews(); search.setText("");
                    } };
                    st.setOnClickListener(pick); row.setOnClickListener(pick);
                }
            }
            public void err(String m, int c) { if (!isFinishing()) Common.toastLong(AdminBroadcastActivity.this, m); }
        });
    }

    /**
     * Returns the recipient phrase for the confirmation text. It is empty when the user audience
     * has no pick or when selectedRole is not found in ROLES.
     */
    private String audienceDesc() {
        if ("all".equals(audience)) return "সব সদস্যের কাছে";
        if ("user".equals(audience)) return selectedUser != null ? selectedUser.optString("name") + "-এর কাছে" : "";
        for (String[] r : ROLES) if (r[0].equals(selectedRole)) return r[1] + " রোলের সব সদস্যের কাছে";
        return "";
    }

    private void confirmSend() {
        // Trimmed, so a message of only whitespace counts as empty.
        final String msg = messageField.getText().toString().trim();
        if (msg.isEmpty()) { Common.toast(this, "বার্তা লিখুন"); return; }
        if ("user".equals(audience) && selectedUser == null) { Common.toast(this, "আগে সদস্য বেছে নিন"); return; }
        Ui.confirm(this, "বার্তা পাঠাবেন?", audienceDesc() + " এই বার্তাটি যাবে:\n\n“" + msg + "”",
            "পাঠান", new Runnable() { public void run() { send(msg); } });
    }

    private void send(String msg) {
        // The base payload carries audience and body, and targets are added only for their own
        // audience. This way a leftover selectedUser is not sent for "all" or "role".
        final JSONObject p = Common.obj("audience", audience, "body", msg);
        try {
            // optInt yields 0 if the member object has no usable id.
            if ("user".equals(audience) && selectedUser != null) p.put("target_user", selectedUser.optInt("id"));
            if ("role".equals(audience)) p.put("target_role", selectedRole);
        } catch (Exception ignored) {}
        Common.post(this, "/admin/broadcast", p, new Common.BodyCb() {
            public void render(JSONObject r) {
                String message = r.optString("message", "");
                // When the server gives no message, a count from "sent" is shown instead,
                // formatted through Ui.bn; a missing count reads as 0.
                if (message.isEmpty()) message = Ui.bn(r.optInt("sent")) + " জনকে বার্তা পাঠানো হয়েছে।";
                Common.toastLong(AdminBroadcastActivity.this, Ui.stripHtml(message));
                // Only the message is cleared; the audience, role and picked user stay for the
                // next broadcast.
                messageField.setText("");
            }
        });
    }
}
