/*
 * Shows the mentor screen and sends the user's mentor actions to the server. load() fetches
 * "/mentors" into the shared body container and hands the JSON to renderMentors. renderMentors
 * builds up to five sections in a fixed order: own mentor or pending request, requests waiting on
 * this user, own mentees, the opt-in switch and the mentor list. Every button goes through act(),
 * which posts to a "/mentors/..." path, shows a toast and calls load() again, so the screen always
 * redraws from fresh server data rather than being patched locally.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mentor network: become a mentor, request one, answer requests and manage mentees. */
public class MentorsActivity extends Activity {

    /**
     * Container set once by Common.scaffold in onCreate; every render step appends its views here
     * in order.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "মেন্টর");
        load();
    }

    /**
     * The Reload callback points back to this method, so Common.fetch can run the same request
     * again.
     */
    private void load() {
        Common.fetch(this, body, "/mentors", new Common.Reload() {
            public void load() { MentorsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject o) { renderMentors(o); }
        });
    }

    /**
     * Shared path for every mentor action; okMsg is only the fallback text, used when the response
     * has no "message" or an empty one.
     */
    private void act(String path, JSONObject payload, final String okMsg) {
        Common.post(this, path, payload, new Common.BodyCb() {
            public void render(JSONObject o) {
                String msg = o.optString("message", "");
                Common.toast(MentorsActivity.this, msg.isEmpty() ? okMsg : msg);
                // Reloading after each action keeps the sections consistent with server state, for
                // example moving a just-accepted request into the mentee list.
                load();
            }
        });
    }

    /**
     * Reads the optional keys my_mentor, pending_mentor, requests, my_mentees, eligible,
     * i_am_mentor and mentors; any missing key just drops its section.
     */
    private void renderMentors(JSONObject o) {
        Common.add(body, Common.infoCard(this,
                "অভিজ্ঞ লেখকের কাছ থেকে শিখুন",
                "মেন্টর আপনাকে লেখায় গাইড করবেন। মেন্টির প্রথম লেখা প্রকাশিত হলে মেন্টর বোনাস পয়েন্ট পান।"), 6);

        JSONObject myMentor = o.optJSONObject("my_mentor");
        JSONObject pendingMentor = o.optJSONObject("pending_mentor");

        // relationship summary
        if (myMentor != null) {
            // A current mentor takes precedence: if both my_mentor and pending_mentor are present,
            // only the mentor row and its end button are shown.
            body.addView(Ui.sectionHeader(this, "আমার মেন্টর", R.drawable.ic_school), Ui.lpMatchWrap());
            TextView end = Common.smallBtn(this, "সম্পর্ক শেষ করুন", false);
            Common.add(body, Common.userRow(this, myMentor, "আপনার মেন্টর", end), 12);
            end.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(MentorsActivity.this, "মেন্টর সম্পর্ক শেষ করবেন?", "পরে আবার অন্য মেন্টর খুঁজতে পারবেন।", "শেষ করুন", new Runnable() {
                    // Ending one's own mentor sends an empty payload, while ending a mentee
                    // relationship sends that mentee's id.
                    public void run() { act("/mentors/end", new JSONObject(), "সম্পর্ক শেষ হয়েছে"); }
                });
            }});
        } else if (pendingMentor != null) {
            body.addView(Ui.sectionHeader(this, "অনুরোধ পাঠানো হয়েছে", R.drawable.ic_schedule), Ui.lpMatchWrap());
            Common.add(body, Common.userRow(this, pendingMentor, "মেন্টরের উত্তরের অপেক্ষায়", null), 12);
        }

        // requests waiting on me
        JSONArray requests = o.optJSONArray("requests");
        // The header is added only when at least one request exists, so an empty array leaves no
        // stray heading.
        if (requests != null && requests.length() > 0) {
            body.addView(Ui.sectionHeader(this, "আমার কাছে অনুরোধ", R.drawable.ic_mail), Ui.lpMatchWrap());
            for (int i = 0; i < requests.length(); i++) {
                // Null entries are skipped, and req is final so the click listeners below can
                // capture the entry for this iteration.
                final JSONObject req = requests.optJSONObject(i);
                if (req == null) continue;
                LinearLayout act = Ui.row(this);
                TextView accept = Common.smallBtn(this, "গ্রহণ করুন", true);
                TextView decline = Common.smallBtn(this, "ফিরিয়ে দিন", false);
                // Lp(-2, -2) is wrap_content for both sides; the 8dp left margin separates the
                // decline button from accept.
                LinearLayout.LayoutParams dl = Ui.lp(-2, -2); dl.leftMargin = Ui.dp(this, 8);
                act.addView(accept); act.addView(decline, dl);

                LinearLayout wrap = Ui.col(this);
                wrap.addView(Common.userRow(this, req, "আপনার মেন্টি হতে চান", null), Ui.lpMatchWrap());
                // The 55dp left margin indents the button row under the user row.
                LinearLayout.LayoutParams al = Ui.lpMatchWrap(); al.topMargin = Ui.dp(this, 8); al.leftMargin = Ui.dp(this, 55);
                wrap.addView(act, al);
                Common.add(body, wrap, 12);

                accept.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Accept and decline both post to the same path with the requester's id; only
                    // the boolean accept field differs.
                    act("/mentors/respond", Common.obj("mentee", req.optInt("id"), "accept", true), "মেন্টি গ্রহণ করেছেন");
                }});
                decline.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    act("/mentors/respond", Common.obj("mentee", req.optInt("id"), "accept", false), "অনুরোধ ফিরিয়ে দিয়েছেন");
                }});
            }
        }

        // my mentees
        JSONArray mentees = o.optJSONArray("my_mentees");
        if (mentees != null && mentees.length() > 0) {
            body.addView(Ui.sectionHeader(this, "আমার মেন্টি", R.drawable.ic_groups), Ui.lpMatchWrap());
            for (int i = 0; i < mentees.length(); i++) {
                final JSONObject m = mentees.optJSONObject(i);
                if (m == null) continue;
                // Each mentee row gets its own end button, and the confirm message names that
                // mentee.
                TextView end = Common.smallBtn(this, "শেষ করুন", false);
                Common.add(body, Common.userRow(this, m, "আপনার মেন্টি", end), 12);
                end.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Ui.confirm(MentorsActivity.this, "মেন্টি সম্পর্ক শেষ করবেন?", m.optString("name") + "-এর সঙ্গে সম্পর্ক শেষ হয়ে যাবে।", "শেষ করুন", new Runnable() {
                        public void run() { act("/mentors/end", Common.obj("mentee", m.optInt("id")), "সম্পর্ক শেষ হয়েছে"); }
                    });
                }});
            }
        }

        // opt-in toggle
        boolean eligible = o.optBoolean("eligible", false);
        // Someone who is already a mentor still sees the switch even without eligible, so they can
        // turn it off.
        if (eligible || o.optBoolean("i_am_mentor", false)) {
            LinearLayout tc = Ui.card(this);
            tc.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
            tc.addView(Common.switchRow(this, "আমি মেন্টর হতে চাই", o.optBoolean("i_am_mentor", false), new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton bv, boolean checked) {
                    // The payload is always empty; the checked state only chooses which fallback
                    // message is toasted, so the server decides the new state.
                    act("/mentors/toggle", new JSONObject(), checked ? "আপনি এখন মেন্টর তালিকায় আছেন" : "মেন্টর তালিকা থেকে সরে গেছেন");
                }
            }), Ui.lpMatchWrap());
            TextView info = Ui.text(this, "চালু থাকলে নতুন লেখকরা আপনাকে মেন্টর হিসেবে অনুরোধ পাঠাতে পারবেন।", 12.5f, -10194070, Ui.sans());
            LinearLayout.LayoutParams il = Ui.lpMatchWrap(); il.topMargin = Ui.dp(this, 6);
            tc.addView(info, il);
            Common.add(body, tc, 18);
        }

        // mentor list
        JSONArray mentors = o.optJSONArray("mentors");
        body.addView(Ui.sectionHeader(this, "মেন্টরদের তালিকা", R.drawable.ic_school), Ui.lpMatchWrap());
        // With no mentors, the header stays and an empty note is added, and the method returns;
        // nothing else is rendered after this section.
        if (mentors == null || mentors.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো মেন্টর তালিকায় নেই।"));
            return;
        }
        // Request buttons appear only when the user has neither a mentor nor a pending request, so
        // there can be at most one outstanding request.
        final boolean canRequest = myMentor == null && pendingMentor == null;
        for (int i = 0; i < mentors.length(); i++) {
            final JSONObject m = mentors.optJSONObject(i);
            if (m == null) continue;
            TextView action = null;
            // The user's own entry gets a chip instead of a button even when canRequest is true;
            // other mentors get no action when canRequest is false.
            if (m.optBoolean("is_me", false)) {
                action = Cards.chip(this, "আপনি", -594997, -5210864);
            } else if (canRequest) {
                TextView btn = Common.smallBtn(this, "অনুরোধ পাঠান", true);
                btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Ui.confirm(MentorsActivity.this, "মেন্টর অনুরোধ পাঠাবেন?", m.optString("name") + "-কে মেন্টর হওয়ার অনুরোধ পাঠানো হবে।", "পাঠান", new Runnable() {
                        public void run() { act("/mentors/request", Common.obj("mentor", m.optInt("id")), "অনুরোধ পাঠানো হয়েছে"); }
                    });
                }});
                action = btn;
            }
            // The subtitle is the mentee count from Ui.bn followed by the label; a non-empty
            // level_name is appended after a dot separator, and an empty one adds nothing.
            String sub = Ui.bn(m.optInt("mentees")) + " জন মেন্টি";
            String level = m.optString("level_name", "");
            if (!level.isEmpty()) sub += "  ·  " + level;
            Common.add(body, Common.userRow(this, m, sub, action), 12);
        }
    }
}
