/*
 * Shows the signed-in user's group chat rooms as tappable cards and opens the chosen room in
 * GroupChatActivity. load() asks Common.fetch for "/group-chat/rooms" and builds the page in the
 * BodyCb from the "items" array. First it adds a top row of two buttons, then a hint line, then
 * one card per room. Each card reads the fields "private", "joined", "kind", "last", "messages"
 * and "last_time" to pick its icon, preview text and time label. Tapping a card passes the room's
 * identity and access flags to the chat screen as Intent extras.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupRoomsActivity extends Activity {

    /**
     * Container returned by Common.scaffold; every view built in render is added here.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "গ্রুপ চ্যাট");
        // onResume also runs right after onCreate, so the list is requested on first open and
        // again each time the user returns to this screen.
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // The Reload callback re-runs this same load(), which lets Common.fetch trigger a fresh
        // request for the same path.
        Common.fetch(this, body, "/group-chat/rooms", new Common.Reload() {
            public void load() { GroupRoomsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject res) {
                // ── Top action: open My Groups list ──────────────────
                LinearLayout top = Ui.row(GroupRoomsActivity.this);
                TextView myGroups = Common.smallBtn(GroupRoomsActivity.this, "আমার গ্রুপ", true);
                // Zero width with weight 1 on both buttons makes them split the top row's width
                // evenly.
                LinearLayout.LayoutParams lp1 = Ui.lp(0, -2);
                lp1.weight = 1;
                top.addView(myGroups, lp1);
                myGroups.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(GroupRoomsActivity.this, GroupsActivity.class));
                    }
                });
                TextView create = Common.smallBtn(GroupRoomsActivity.this, "＋ নতুন গ্রুপ", false);
                LinearLayout.LayoutParams lp2 = Ui.lp(0, -2);
                lp2.weight = 1;
                lp2.leftMargin = Ui.dp(GroupRoomsActivity.this, 10);
                top.addView(create, lp2);
                create.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Both top buttons open GroupsActivity, which is where the group-creation
                        // dialog lives.
                        startActivity(new Intent(GroupRoomsActivity.this, GroupsActivity.class));
                    }
                });
                body.addView(top, Ui.lpMatchWrap());

                JSONArray a = res.optJSONArray("items");
                // A missing or empty "items" array shows only the empty notice; the top button row
                // has already been added, so it stays visible.
                if (a == null || a.length() == 0) {
                    body.addView(Ui.emptyText(GroupRoomsActivity.this,
                            "কোনো গ্রুপ রুম নেই এখনো।"), Ui.lpMatchWrap());
                    return;
                }
                body.addView(Ui.text(GroupRoomsActivity.this,
                        "ক্লাব, টিম ও নিজের গ্রুপের সবার সঙ্গে একসঙ্গে আড্ডা দিন",
                        13.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());

                for (int i = 0; i < a.length(); i++) {
                    final JSONObject r = a.optJSONObject(i);
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    if (r == null) { continue; }
                    LinearLayout row = Ui.row(GroupRoomsActivity.this);
                    row.setBackground(Ui.round(GroupRoomsActivity.this, 0xFFFFFFFF, 16));
                    row.setElevation(Ui.dp(GroupRoomsActivity.this, 1));
                    row.setPadding(Ui.dp(GroupRoomsActivity.this, 14), Ui.dp(GroupRoomsActivity.this, 13),
                            Ui.dp(GroupRoomsActivity.this, 14), Ui.dp(GroupRoomsActivity.this, 13));

                    // Avatar / icon
                    LinearLayout icon = Ui.col(GroupRoomsActivity.this);
                    icon.setGravity(Gravity.CENTER);
                    icon.setBackground(Ui.round(GroupRoomsActivity.this, 0xFFDFEEE5, 14));
                    boolean isPriv = r.optBoolean("private", false);
                    // Private rooms replace the rounded background set just above with a gold
                    // surface.
                    if (isPriv) icon.setBackground(Premium.goldSurface(GroupRoomsActivity.this, 14));
                    // Icon choice: private wins and shows the lock; otherwise kind "team" or
                    // "custom" shows the groups icon and any other kind, including a missing one,
                    // shows the forum icon.
                    icon.addView(Ui.icon(GroupRoomsActivity.this,
                            isPriv ? R.drawable.ic_lock
                                    : ("team".equals(r.optString("kind")) || "custom".equals(r.optString("kind")))
                                            ? R.drawable.ic_groups : R.drawable.ic_forum,
                            24, isPriv ? 0xFF0B3D24 : 0xFF0B6E4F));
                    row.addView(icon, Ui.lp(Ui.dp(GroupRoomsActivity.this, 48), Ui.dp(GroupRoomsActivity.this, 48)));

                    LinearLayout text = Ui.col(GroupRoomsActivity.this);
                    LinearLayout.LayoutParams tlp = Ui.lp(0, -2);
                    tlp.weight = 1;
                    tlp.leftMargin = Ui.dp(GroupRoomsActivity.this, 12);
                    row.addView(text, tlp);
                    text.addView(Ui.text(GroupRoomsActivity.this, r.optString("name"), 15.5f, 0xFF17211C,
                            Ui.sansBold()), Ui.lpMatchWrap());
                    String last = r.optString("last", "");
                    // A private room the user has not joined gets the lock notice instead of its
                    // last message, so no message text is shown before joining.
                    boolean previewOnly = r.optBoolean("private", false) && !r.optBoolean("joined", false);
                    if (previewOnly) {
                        last = "🔒 প্রাইভেট গ্রুপ — যোগ দিলে চ্যাট দেখা যাবে";
                    } else if (last.isEmpty()) {
                        // When there is no last message, the message count formatted by Ui.bn is
                        // shown instead; a missing "messages" field reads as 0.
                        last = Ui.bn(r.optInt("messages")) + "টি মেসেজ";
                    }
                    TextView prev = Ui.text(GroupRoomsActivity.this, last, 13f, 0xFF64736A, Ui.sans());
                    prev.setMaxLines(1);
                    prev.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(prev, Ui.lpMatchWrap());

                    // A missing or zero "last_time" adds no time label, so the row then has only
                    // the icon and the text column.
                    long lt = r.optLong("last_time", 0);
                    if (lt > 0) {
                        row.addView(Ui.text(GroupRoomsActivity.this, Ui.relTime(lt), 11.5f,
                                0xFF64736A, Ui.sans()));
                    }
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent it = new Intent(GroupRoomsActivity.this, GroupChatActivity.class);
                            it.putExtra("room", r.optString("id"));
                            it.putExtra("name", r.optString("name"));
                            // group_id falls back to the room's own "id" when the room carries no
                            // separate group id.
                            it.putExtra("group_id", r.optString("group_id", r.optString("id")));
                            it.putExtra("private", r.optBoolean("private", false));
                            it.putExtra("joined", r.optBoolean("joined", false));
                            startActivity(it);
                        }
                    });
                    Common.add(body, row, 12);
                }
            }
        });
    }
}
