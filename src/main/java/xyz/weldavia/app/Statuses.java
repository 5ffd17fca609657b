/*
 * Fetches the status list from "/statuses", keeps it in the shared static cache, and draws it as a
 * horizontally scrolling bar of round avatar bubbles inside a caller-supplied container. renderRow
 * starts the request and build runs from its callback. The first bubble always opens
 * StatusCreateActivity, and each later bubble opens StatusViewerActivity with its position in
 * cache. The viewer therefore depends on cache still holding the same array that the bar was built
 * from.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Row of status bubbles. */
public final class Statuses {
    private Statuses() {}

    /**
     * Null until the first response arrives. It is replaced on every renderRow call: with the
     * "items" array on success and an empty array on failure.
     */
    public static JSONArray cache = null;

    /** Build the bar into container. Tap "আমার স্ট্যাটাস" → create; others → viewer. */
    public static void renderRow(final Activity act, final LinearLayout container) {
        // Empties the bar at once, so the old bubbles do not stay visible while the request is
        // pending.
        container.removeAllViews();
        Api.get("/statuses", new Api.Cb() {
            @Override
            public void ok(JSONObject j) {
                // Skips building views once the activity is closing, because the callback can
                // arrive after the user has left.
                if (act.isFinishing()) return;
                // If "items" is missing, optJSONArray yields null, and build then shows only the
                // create bubble.
                cache = j.optJSONArray("items");
                build(act, container);
            }
            @Override
            public void err(String m, int c) {
                if (act.isFinishing()) return;
                // A failed request still produces a bar holding only the create bubble.
                cache = new JSONArray();
                build(act, container);
            }
        });
    }

    private static void build(final Activity act, LinearLayout container) {
        // Clears again because several renderRow calls may complete. Without this, each completed
        // call would append another scroll bar.
        container.removeAllViews();
        HorizontalScrollView sc = new HorizontalScrollView(act);
        sc.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.TOP);
        row.setPadding(Ui.dp(act, 2), Ui.dp(act, 4), Ui.dp(act, 2), Ui.dp(act, 2));

        JSONObject u = AppData.user;
        // With no signed-in user data, the avatar string is empty.
        String meAv = u != null ? u.optString("avatar") : "";
        // Create / My bubble (always first)
        View me = ring(act, meAv, "আমার স্ট্যাটাস", true, new View.OnClickListener() {
            @Override public void onClick(View v) { act.startActivity(new Intent(act, StatusCreateActivity.class)); }
        });
        row.addView(me);

        if (cache != null) {
            for (int i = 0; i < cache.length(); i++) {
                JSONObject st = cache.optJSONObject(i);
                if (st == null) continue;
                // Entries flagged "mine" get a fixed own-status caption, and all others show the
                // author name.
                String label = st.optBoolean("mine", false) ? "আমারটি" : st.optString("author");
                // Uses the raw array index, including skipped non-object entries, so the index
                // sent to the viewer matches the position in cache.
                final int idx = i;
                View b = ring(act, st.optString("avatar"), label, false, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent it = new Intent(act, StatusViewerActivity.class);
                        it.putExtra("index", idx);
                        act.startActivity(it);
                    }
                });
                // -2 means wrap content. Only the status bubbles get the 14dp left gap; the create
                // bubble sits flush at the start.
                LinearLayout.LayoutParams blp = Ui.lp(-2, -2);
                blp.leftMargin = Ui.dp(act, 14);
                b.setLayoutParams(blp);
                row.addView(b);
            }
        }
        sc.addView(row);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(act, 10);
        container.addView(sc, sp);
    }

    /** Ring bubble: highlighted ring for "create", plain ring otherwise, avatar inside, plus badge for "create". */
    private static View ring(Activity act, String avatar, String label, boolean create, View.OnClickListener onTap) {
        // outer wrapper carries the plus badge for create
        LinearLayout col = Ui.col(act);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout ring = Ui.col(act);
        ring.setGravity(Gravity.CENTER);
        // The create bubble and the status bubbles get different ring stroke colours.
        int ringColor = create ? 0xFFE2DAC6 : 0xFFB07D10;
        ring.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 999, ringColor, 2.5f));
        // A 66dp ring minus 3dp padding on each side leaves 60dp, in which the 54dp avatar is
        // centred.
        int ringSize = Ui.dp(act, 66);
        int avSize = Ui.dp(act, 54);
        ring.setPadding(Ui.dp(act, 3), Ui.dp(act, 3), Ui.dp(act, 3), Ui.dp(act, 3));
        View avatar_view = Cards.avatarView(act, avatar, 54);
        ring.addView(avatar_view, Ui.lp(avSize, avSize));

        col.addView(ring, Ui.lp(ringSize, ringSize));

        if (create) {
            TextView plus = Ui.text(act, "＋", 15, 0xFFFFFFFF, Ui.sansBold());
            plus.setGravity(Gravity.CENTER);
            plus.setBackground(Ui.round(act, 0xFF0B6E4F, 999));
            LinearLayout.LayoutParams plp = Ui.lp(Ui.dp(act, 22), Ui.dp(act, 22));
            // The 22dp badge is pulled up 20dp so it overlaps the ring's lower edge, adding a net
            // 2dp of height. The left margin pushes it toward the ring's right side.
            plp.topMargin = -Ui.dp(act, 20);
            plp.leftMargin = Ui.dp(act, 42);
            col.addView(plus, plp);
        }

        TextView cap = Ui.text(act, label, 11.5f, 0xFF17211C, Ui.sansSemi());
        cap.setGravity(Gravity.CENTER);
        cap.setMaxLines(1);
        cap.setEllipsize(TextUtils.TruncateAt.END);
        // A fixed 72dp single-line caption keeps long author names from widening the bubbles.
        LinearLayout.LayoutParams clp = Ui.lp(Ui.dp(act, 72), -2);
        // The create caption gets a smaller gap because the badge already adds 2dp below the ring.
        clp.topMargin = Ui.dp(act, create ? 1 : 5);
        col.addView(cap, clp);

        col.setOnClickListener(onTap);
        return col;
    }
}
