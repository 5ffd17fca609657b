/*
 * Lists the teams of the weekly challenge from /teams and lets the user switch team. load's render
 * callback first adds an info card whose text is built from bonus and last_winner, then one card
 * per team from teamCard. A team flagged is_mine is highlighted and gets a chip instead of a join
 * button; the other cards ask for confirmation, post a join request and reload on success.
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

/** Teams: weekly team challenge. */
public class TeamsActivity extends Activity {
    /**
     * Container from Common.scaffold that render appends to.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "টিম চ্যালেঞ্জ");
        load();
    }

    /**
     * Runs from onCreate only; after a join the success callback calls it again to refresh.
     */
    private void load() {
        Common.fetch(this, body, "/teams", this::load, new Common.BodyCb() {
            public void render(JSONObject b) {
                // A bonus above zero adds the per-member point count in parentheses; zero,
                // negative or missing bonus leaves that clause out. Example: bonus 50 inserts 50
                // formatted by Ui.bn followed by the points wording.
                int bonus = b.optInt("bonus");
                String bonusText = (bonus > 0)
                        ? "প্রতি সপ্তাহে চ্যালেঞ্জ পূরণের পয়েন্টে টিমের স্কোর বাড়ে। সপ্তাহ শেষে জয়ী টিমের সক্রিয় সদস্যরা বোনাস পান ("
                        + Ui.bn(bonus) + " পয়েন্ট করে)"
                        : "প্রতি সপ্তাহে চ্যালেঞ্জ পূরণের পয়েন্টে টিমের স্কোর বাড়ে। সপ্তাহ শেষে জয়ী টিমের সক্রিয় সদস্যরা বোনাস পান";
                // The sentence end mark is added once here so both branches finish the same way.
                bonusText += "।";
                String lw = b.optString("last_winner", "");
                // last_winner is skipped when empty or when it is the text null, which optString
                // can return for a JSON null value.
                if (!lw.isEmpty() && !"null".equals(lw)) bonusText += "\nগত সপ্তাহের জয়ী: " + lw;
                Common.add(body, Common.infoCard(TeamsActivity.this, "দল বেছে নিন, একসঙ্গে জিতুন", bonusText), 6);

                JSONArray teams = b.optJSONArray("teams");
                if (teams == null || teams.length() == 0) {
                    // With no teams the screen ends at the info card and this message.
                    body.addView(Ui.emptyText(TeamsActivity.this, "এখন কোনো টিম চালু নেই।"));
                    return;
                }
                for (int i = 0; i < teams.length(); i++) {
                    JSONObject t = teams.optJSONObject(i);
                    if (t == null) continue;
                    Common.add(body, teamCard(t), 14);
                }
            }
        });
    }

    private View teamCard(final JSONObject t) {
        // is_mine defaults to false, so a team without the flag is shown as joinable.
        final boolean mine = t.optBoolean("is_mine", false);
        // A missing color passes an empty string to Ui.parseColor together with the fallback color
        // for the badge.
        int col = Ui.parseColor(t.optString("color", ""), 0xFF0B6E4F);

        LinearLayout root = Ui.card(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        // The user's own team replaces the card background with a stroked variant so it stands
        // out.
        if (mine) root.setBackground(Ui.roundStroke(this, 0xFFDFEEE5, 16, 0xFF0B6E4F, 1.5f));

        LinearLayout top = Ui.row(this);
        LinearLayout circle = Ui.col(this);
        circle.setGravity(Gravity.CENTER);
        circle.setBackground(Ui.round(this, col, 12));
        circle.addView(Ui.icon(this, R.drawable.ic_groups, 24, 0xFFFFFFFF));
        top.addView(circle, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));

        LinearLayout info = Ui.col(this);
        // Zero width with weight 1 lets the name and stats fill the row, leaving room for the chip
        // on the right.
        LinearLayout.LayoutParams ip = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ip.weight = 1; ip.leftMargin = Ui.dp(this, 12);
        top.addView(info, ip);
        info.addView(Ui.text(this, t.optString("name"), 17, 0xFF17211C, Ui.serifBold()), Ui.lpMatchWrap());
        info.addView(Ui.text(this,
                Ui.bn(t.optInt("members")) + " জন সদস্য  ·  এই সপ্তাহের স্কোর " + Ui.bn(t.optInt("score")),
                13, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());

        if (mine) top.addView(Cards.chip(this, "আপনার টিম", 0xFF0B6E4F, 0xFFFFFFFF));
        root.addView(top, Ui.lpMatchWrap());

        // Only other teams get a join button; the user's own team shows the chip instead.
        if (!mine) {
            final TextView btn = Common.smallBtn(this, "এই টিমে যোগ দিন", false);
            LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 13);
            root.addView(btn, bp);
            btn.setOnClickListener((v) -> {
                // Nothing is posted until the user confirms; the request carries the raw id object
                // from opt rather than a string copy.
                Ui.confirm(TeamsActivity.this, "টিম বদলাবেন?",
                        "\"" + t.optString("name") + "\" টিমে যোগ দিলে আগের টিম ছেড়ে যাবেন।",
                        "যোগ দিন", new Runnable() {
                            public void run() {
                                Common.post(TeamsActivity.this, "/teams/join", Common.obj("team", t.opt("id")), new Common.BodyCb() {
                                    public void render(JSONObject resp) {
                                        // The success toast is fixed text and ignores the
                                        // response; load then fetches again so the new is_mine
                                        // flag is shown.
                                        Common.toast(TeamsActivity.this, "টিমে যোগ দিয়েছেন। শুভকামনা!");
                                        load();
                                    }
                                });
                            }
                        });
            });
        }
        return root;
    }
}
