/*
 * Shows the week's featured member, first by fetching /spotlight and then by building the screen
 * from the reply's spotlight object. With no spotlight, only an empty-state message appears.
 * Otherwise a gradient author card shows the avatar, name, optional level chip and optional love
 * count. It is followed by the featured story when one is given, and a profile button when the
 * user has a positive id. user may be null at every step, so each use is checked or given a
 * default.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** This week's member spotlight — featured author and post. */
public class SpotlightActivity extends Activity {
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "সদস্য স্পটলাইট");
        load();
    }

    /**
     * This method passes itself as the reload callback, so a retry fetches /spotlight again and
     * renders into body.
     */
    private void load() {
        Common.fetch(this, body, "/spotlight", new Common.Reload() {
            @Override public void load() { SpotlightActivity.this.load(); }
        }, new Common.BodyCb() {
            @Override public void render(JSONObject d) {
                renderSpot(d);
            }
        });
    }

    private void renderSpot(JSONObject d) {
        JSONObject s = d.optJSONObject("spotlight");
        // A missing spotlight shows only the empty message and skips everything below.
        if (s == null) {
            body.addView(Ui.emptyText(this, "এই সপ্তাহে এখনো কেউ স্পটলাইটে আসেননি।\nসপ্তাহের সবচেয়ে ভালোবাসা পাওয়া লেখার লেখক এখানে আসবেন।"));
            return;
        }
        // Final so the profile button's listener can capture it.
        final JSONObject user = s.optJSONObject("user");

        // ── Author card ──
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 24));

        card.addView(Ui.icon(this, R.drawable.ic_workspace_premium, 34, 0xFFF6EBCB));
        TextView week = Ui.text(this, "এই সপ্তাহের স্পটলাইট সদস্য", 13.5f, 0xFFF6EBCB, Ui.sansBold());
        LinearLayout.LayoutParams wl = Ui.lpMatchWrap();
        wl.topMargin = Ui.dp(this, 8);
        week.setGravity(Gravity.CENTER);
        card.addView(week, wl);

        // With no user, an empty avatar string is passed.
        ImageView avatar = Cards.avatarView(this, user != null ? user.optString("avatar", "") : "", 92);
        LinearLayout.LayoutParams al = Ui.lp(Ui.dp(this, 92), Ui.dp(this, 92));
        al.topMargin = Ui.dp(this, 16);
        card.addView(avatar, al);

        TextView name = Ui.text(this, user != null ? user.optString("name") : "", 22, 0xFFFFFFFF, Ui.serifBold());
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nl = Ui.lpMatchWrap();
        nl.topMargin = Ui.dp(this, 12);
        card.addView(name, nl);

        String lvl = user != null ? user.optString("level_name", "") : "";
        // lvl is empty whenever user is null, so user is non-null inside this branch.
        if (!lvl.isEmpty()) {
            TextView lc = Cards.chip(this, "লেভেল " + Ui.bn(user.optInt("level")) + " · " + lvl, 0xFFF6EBCB, 0xFFB07D10);
            // -2 is wrap_content, which sizes the chip to its text instead of stretching it.
            LinearLayout.LayoutParams cl = Ui.lp(-2, -2);
            cl.topMargin = Ui.dp(this, 10);
            card.addView(lc, cl);
        }

        // The love count line appears only for a positive count; zero or a missing value hides it.
        if (s.optInt("loves") > 0) {
            TextView loves = Ui.text(this, "এই সপ্তাহে পেয়েছেন " + Ui.bn(s.optInt("loves")) + "টি ভালোবাসা", 13.5f, Ui.alpha(Color.WHITE, 215), Ui.sans());
            loves.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams vl = Ui.lpMatchWrap();
            vl.topMargin = Ui.dp(this, 12);
            card.addView(loves, vl);
        }
        Common.add(body, card, 6);
        // The avatar and the name both receive the same user object, which may be null.
        Cards.authorTap(this, avatar, user);
        Cards.authorTap(this, name, user);

        // ── Featured story ──
        JSONObject post = s.optJSONObject("post");
        // The featured story section and its header appear only when a post object is present.
        if (post != null) {
            body.addView(Ui.sectionHeader(this, "স্পটলাইট লেখা", R.drawable.ic_star), Ui.lpMatchWrap());
            Common.add(body, Cards.storyCard(this, post), 12);
        }

        // The button needs a positive id, since openAuthor is called with that id.
        if (user != null && user.optInt("id") > 0) {
            TextView profile = Ui.ghostBtn(this, "লেখকের প্রোফাইল দেখুন");
            Common.add(body, profile, 18);
            profile.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    Cards.openAuthor(SpotlightActivity.this, user.optInt("id"), user.optString("name", ""));
                }
            });
        }
    }
}
