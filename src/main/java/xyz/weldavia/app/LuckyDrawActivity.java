/*
 * Loads the weekly lucky-draw state from /lucky-draw through Common.fetch and rebuilds the
 * scaffolded body from the returned JSON. The body gets a prize card, three stat cards, an
 * optional past-winner card, a buy button and a footnote. The buy button checks the enabled flag
 * and the point balance on the device, asks for confirmation, then posts to /lucky-draw/enter. On
 * success it stores any returned balance in AppData and calls load again so the counts are re-read
 * from the server. The retry callback handed to fetch also re-enters load, so a retry follows the
 * same path as the first load.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Weekly lucky draw: shows the current prize and lets the user buy tickets with points. */
public class LuckyDrawActivity extends Activity {
    /**
     * Container returned by Common.scaffold; every view built in render is appended here, so it
     * must be set before load runs.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "সাপ্তাহিক লাকি ড্র");
        load();
    }

    private void load() {
        // The Reload callback qualifies the call as LuckyDrawActivity.this.load(), because a bare
        // load() inside this anonymous class would call the callback's own method and recurse
        // forever.
        Common.fetch(this, body, "/lucky-draw", new Common.Reload() {
            @Override
            public void load() {
                LuckyDrawActivity.this.load();
            }
        }, new Common.BodyCb() {
            @Override
            public void render(JSONObject d) {
                // Missing fields fall back to defaults: a cost of 20 points and a balance of 0. A
                // response without a balance therefore blocks buying at any positive cost.
                int cost = d.optInt("ticket_cost", 20);
                int balance = d.optInt("balance");
                // A missing key means enabled. When the key is present, only a value that
                // optBoolean reads as false disables the draw. For example, "enabled": false gives
                // false, while an absent key gives true.
                boolean enabled = !d.has("enabled") || d.optBoolean("enabled", true);

                // Hero prize card — gradient background + prize figure in the serif type.
                LinearLayout hero = Ui.col(LuckyDrawActivity.this);
                hero.setGravity(Gravity.CENTER_HORIZONTAL);
                hero.setBackground(Ui.gradient(0xFFB07D10, 0xFF8A6508, Ui.dp(LuckyDrawActivity.this, 20)));
                hero.setElevation(Ui.dp(LuckyDrawActivity.this, 3));
                hero.setPadding(Ui.dp(LuckyDrawActivity.this, 20), Ui.dp(LuckyDrawActivity.this, 24),
                        Ui.dp(LuckyDrawActivity.this, 20), Ui.dp(LuckyDrawActivity.this, 24));
                hero.addView(Ui.icon(LuckyDrawActivity.this, R.drawable.ic_ticket, 44, 0xFFFFFFFF));
                TextView prize = Ui.text(LuckyDrawActivity.this, Ui.bn(d.optInt("prize")) + " পয়েন্ট",
                        34, 0xFFFFFFFF, Ui.serifBold());
                prize.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams pl = Ui.lpMatchWrap();
                pl.topMargin = Ui.dp(LuckyDrawActivity.this, 8);
                hero.addView(prize, pl);
                TextView sub = Ui.text(LuckyDrawActivity.this,
                        "এই সপ্তাহের পুরস্কার · ড্র: " + d.optString("ends", "রবিবার"),
                        13.5f, Ui.alpha(0xFFFFFFFF, 225), Ui.sans());
                sub.setGravity(Gravity.CENTER);
                hero.addView(sub, Ui.lpMatchWrap());
                body.addView(hero, Ui.lpMatchWrap());

                // Stat trio
                LinearLayout stats = Ui.row(LuckyDrawActivity.this);
                LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
                sp.topMargin = Ui.dp(LuckyDrawActivity.this, 14);
                // The first card gets no left margin and the other two get 12dp, so the gaps fall
                // only between cards.
                stats.addView(statCard("মোট টিকিট", Ui.bn(Integer.valueOf(d.optInt("entries")))), weightLp(0));
                stats.addView(statCard("আমার টিকিট", Ui.bn(Integer.valueOf(d.optInt("my_tickets")))), weightLp(12));
                stats.addView(statCard("আমার পয়েন্ট", Ui.bn(Integer.valueOf(balance))), weightLp(12));
                body.addView(stats, sp);

                String winner = d.optString("past_winner", "");
                // Both an empty string and the literal text "null" hide the winner card, since a
                // JSON null can arrive through optString as that text.
                if (!winner.isEmpty() && !"null".equals(winner)) {
                    Common.add(body, Common.infoCard(LuckyDrawActivity.this, "গত সপ্তাহের বিজয়ী 🏆", winner), 14);
                }

                TextView join = Ui.primaryBtn(LuckyDrawActivity.this,
                        enabled ? ("টিকিট কিনুন · " + Ui.bn(Integer.valueOf(cost)) + " পয়েন্ট")
                                : "লাকি ড্র এখন বন্ধ আছে");
                // The disabled button is only dimmed and stays clickable; its click handler shows
                // the closed message instead of buying.
                if (!enabled) join.setAlpha(0.55f);
                Common.add(body, join, 20);
                join.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!enabled) {
                            Common.toastLong(LuckyDrawActivity.this, "লাকি ড্র এখন বন্ধ আছে।");
                            return;
                        }
                        // The balance and cost are the values captured at this render, so the
                        // check can be stale until the next load refreshes them.
                        if (balance < cost) {
                            Common.toastLong(LuckyDrawActivity.this, "টিকিটের জন্য " + Ui.bn(cost)
                                    + " পয়েন্ট লাগবে — আপনার আছে " + Ui.bn(balance) + " পয়েন্ট।");
                            return;
                        }
                        Ui.confirm(LuckyDrawActivity.this, "টিকিট কিনবেন?",
                                Ui.bn(cost) + " পয়েন্ট কেটে একটি লাকি ড্র টিকিট কেনা হবে। যত বেশি টিকিট, জেতার সম্ভাবনা তত বেশি!",
                                "কিনুন", new Runnable() { public void run() {
                            // Posts an empty JSON object. A successful response shows the server
                            // message, or a default text when it is empty, and then reloads the
                            // whole screen.
                            Common.post(LuckyDrawActivity.this, "/lucky-draw/enter", new JSONObject(),
                                    new Common.BodyCb() { public void render(JSONObject r) {
                                        String msg = r.optString("message", "");
                                        Common.toast(LuckyDrawActivity.this, msg.isEmpty() ? "টিকিট কেনা হয়েছে!" : msg);
                                        // AppData points change only when the response carries a
                                        // balance field.
                                        if (r.has("balance")) AppData.setPoints(r.optInt("balance"));
                                        load();
                                    } });
                        } });
                    }
                });

                TextView note = Ui.text(LuckyDrawActivity.this,
                        "বিজয়ীকে নোটিফিকেশনে জানানো হবে এবং পুরস্কার সরাসরি পয়েন্টে যোগ হবে।",
                        12.5f, 0xFF647369, Ui.sans());
                note.setGravity(Gravity.CENTER);
                Common.add(body, note, 12);
            }
        });
    }

    /**
     * Width 0 with weight 1 makes the three stat cards split the row width equally, whatever their
     * text length.
     */
    private LinearLayout.LayoutParams weightLp(int leftDp) {
        LinearLayout.LayoutParams p = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.weight = 1;
        p.leftMargin = Ui.dp(this, leftDp);
        return p;
    }

    /**
     * Builds one card with the large value on top and the small label below it, both centred.
     */
    private View statCard(String label, String value) {
        LinearLayout c = Ui.card(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14));
        TextView v = Ui.text(this, value, 20, 0xFF08503A, Ui.sansBold());
        v.setGravity(Gravity.CENTER);
        c.addView(v, Ui.lpMatchWrap());
        TextView l = Ui.text(this, label, 12, 0xFF647369, Ui.sans());
        l.setGravity(Gravity.CENTER);
        c.addView(l, Ui.lpMatchWrap());
        return c;
    }
}
