/*
 * Shows the user's mutual-follow list with presence. load() hands Common.fetch the /friends path,
 * a reload callback for retries and a render callback that fills body. The render callback adds a
 * header card with the friend, following and follower counts. It then adds one row per friend with
 * a presence line, an online indicator and a message button. load() runs from both onCreate and
 * onResume.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Your Bondhu list (mutual follows) with presence. Tapping a row opens the
 * member's profile; the Message button opens a chat with them.
 */
public class FriendsActivity extends Activity {
    private LinearLayout body;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "বন্ধুরা");
        load();
    }

    /**
     * Android calls onResume right after onCreate, so the first open fetches twice; afterwards,
     * returning to this screen refreshes the list and presence.
     */
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        Common.fetch(this, body, "/friends", new Common.Reload() {
            // The retry hook points back to the outer load(), so a retry repeats the same /friends
            // fetch.
            public void load() { FriendsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) {
                final JSONArray arr = d.optJSONArray("items");
                // count is the raw array length, so it includes entries that the loop below skips
                // as non-objects.
                int count = arr != null ? arr.length() : 0;
                LinearLayout head = Ui.card(FriendsActivity.this);
                head.setPadding(Ui.dp(FriendsActivity.this, 16), Ui.dp(FriendsActivity.this, 14),
                        Ui.dp(FriendsActivity.this, 16), Ui.dp(FriendsActivity.this, 14));
                head.addView(Ui.text(FriendsActivity.this,
                        "পরস্পর ফলো করা বন্ধু: " + Ui.bn(count) + " জন", 15.5f,
                        -16232390, Ui.sansBold()), Ui.lpMatchWrap());
                TextView meta = Ui.text(FriendsActivity.this,
                        "ফলো করছেন " + Ui.bn(d.optInt("following_count")) + " জন · ফলোয়ার "
                                + Ui.bn(d.optInt("followers_count")) + " জন", 13,
                        -10194070, Ui.sans());
                LinearLayout.LayoutParams ml = Ui.lpMatchWrap();
                ml.topMargin = Ui.dp(FriendsActivity.this, 3);
                head.addView(meta, ml);
                body.addView(head, Ui.lpMatchWrap());

                // With no friends, the header still shows 0 and an explanatory message; no rows
                // are built.
                if (arr == null || arr.length() == 0) {
                    Common.add(body, Ui.emptyText(FriendsActivity.this,
                            "এখনো কোনো বন্ধু নেই।\nপ্রিয় লেখকদের ফলো করুন — তারাও ফলো করলেই বন্ধু হবেন।"), 18);
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    // Declared final so the click listeners below can capture this user.
                    final JSONObject u = arr.optJSONObject(i);
                    if (u == null) {
                        continue;
                    }
                    boolean online = u.optBoolean("online", false);
                    long ls = u.optLong("last_seen", 0);
                    // Being online takes priority. Otherwise a positive last_seen becomes a
                    // relative time, and anything else gives an empty string. For example, online
                    // false with last_seen 0 gives "".
                    String presence = online ? "অনলাইন আছেন"
                            : (ls > 0 ? "শেষ সক্রিয়: " + Ui.relTime(ls) : "");
                    LinearLayout actions = Ui.col(FriendsActivity.this);
                    actions.setGravity(Gravity.END);
                    TextView dot = Ui.text(FriendsActivity.this,
                            online ? "● অনলাইন" : "○ অফলাইন", 12,
                            online ? -16028081 : -10194070, Ui.sansBold());
                    actions.addView(dot);
                    TextView msg = Common.smallBtn(FriendsActivity.this, "মেসেজ", true);
                    LinearLayout.LayoutParams ml2 = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ml2.topMargin = Ui.dp(FriendsActivity.this, 6);
                    actions.addView(msg, ml2);
                    msg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Opens a chat using the friend's id, name and avatar; a missing id
                            // comes through as 0 from optInt.
                            Cards.openChat(FriendsActivity.this, u.optInt("id"),
                                    u.optString("name"), u.optString("avatar"));
                        }
                    });
                    View row = Common.userRow(FriendsActivity.this, u, presence, actions);
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Tapping the row itself opens the member's profile by id and name.
                            Cards.openAuthor(FriendsActivity.this, u.optInt("id"), u.optString("name"));
                        }
                    });
                    Common.add(body, row, 12);
                }
            }
        });
    }
}
