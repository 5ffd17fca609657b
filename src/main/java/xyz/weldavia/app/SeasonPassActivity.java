/*
 * Shows the season pass: it requests /season-pass, draws a header with the season and the user's
 * points, then adds one card per tier with its reward, a label, count and progress bar per target,
 * and a footer that depends on the tier's state. Data flows from load through Common.fetch into
 * renderPass, which builds each card with tierCard. Tapping a claim button posts the tier's index
 * to /season-pass/claim, stores the returned points in AppData, shows a toast and calls load again
 * so the cards show the new state. All rendering adds into the shared body layout.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** সিজন পাস — ধাপে ধাপে লক্ষ্য পূরণ করে বোনাস পয়েন্ট বাগিয়ে নিন। */
public class SeasonPassActivity extends Activity {
    /**
     * Container returned by Common.scaffold; load and renderPass both use it, so it must be
     * assigned before load first runs.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "সিজন পাস");
        load();
    }

    private void load() {
        // The Reload callback calls this same method again, so Common.fetch can repeat the
        // request; the BodyCb passes the parsed response to renderPass.
        Common.fetch(this, body, "/season-pass", new Common.Reload() { public void load() { SeasonPassActivity.this.load(); } },
            new Common.BodyCb() { public void render(JSONObject d) { renderPass(d); } });
    }

    private void renderPass(final JSONObject d) {
        LinearLayout head = Ui.col(this);
        head.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        head.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        head.addView(Ui.text(this, "এই সিজনের পাস", 19, 0xFFFFFFFF, Ui.serifBold()),
                Ui.lpMatchWrap());
        // The season is optional: when it is absent or empty, the season prefix and its separator
        // are dropped and only the points text is shown.
        String season = d.optString("season", "");
        TextView meta = Ui.text(this,
                (season.isEmpty() ? "" : "সিজন " + Ui.bn(season) + "  ·  ") + "আপনার পয়েন্ট: "
                + Ui.bn(Integer.valueOf(d.optInt("points"))), 13.5f, 0xFFF6EBCB, Ui.sansSemi());
        LinearLayout.LayoutParams metaParams = Ui.lpMatchWrap();
        metaParams.topMargin = Ui.dp(this, 4);
        head.addView(meta, metaParams);
        TextView hint = Ui.text(this,
                "লক্ষ্য পূরণ করলেই ধাপের বোনাস পয়েন্ট দাবি করতে পারবেন।", 13, Ui.alpha(0xFFFFFFFF, 210),
                Ui.sans());
        LinearLayout.LayoutParams hintParams = Ui.lpMatchWrap();
        hintParams.topMargin = Ui.dp(this, 6);
        head.addView(hint, hintParams);
        Common.add(body, head, 6);

        JSONArray tiers = d.optJSONArray("tiers");
        // The header is added before this check, so even with no tiers the user still sees their
        // points above the empty message.
        if (tiers == null || tiers.length() == 0) {
            body.addView(Ui.emptyText(this, "এই মুহূর্তে কোনো সিজন পাস চালু নেই।"));
            return;
        }
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject t = tiers.optJSONObject(i);
            // Entries in tiers that are not objects are skipped, so one bad entry does not stop
            // the rest from rendering.
            if (t == null) continue;
            Common.add(body, tierCard(t), 14);
        }
    }

    /**
     * Claimed is checked before complete when choosing the footer, so a tier that is both complete
     * and claimed shows the done label, not the claim button.
     */
    private View tierCard(final JSONObject t) {
        boolean complete = t.optBoolean("complete", false);
        boolean claimed = t.optBoolean("claimed", false);
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        // Claimed tiers are drawn at 75% opacity to set them apart from tiers that are still open.
        if (claimed) card.setAlpha(0.75f);

        // ধাপের শিরোনাম + পুরস্কার
        LinearLayout head = Ui.row(this);
        LinearLayout badge = Ui.col(this);
        badge.setGravity(Gravity.CENTER);
        // The badge's background, icon and tint all follow claimed: a check on dark green once
        // claimed, a diamond on cream otherwise.
        badge.setBackground(Ui.round(this, claimed ? 0xFF0B6E4F : 0xFFF6EBCB, 12));
        badge.addView(Ui.icon(this, claimed ? R.drawable.ic_check : R.drawable.ic_diamond, 22,
                claimed ? 0xFFFFFFFF : 0xFFB07D10));
        head.addView(badge, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout info = Ui.col(this);
        LinearLayout.LayoutParams infoParams = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams.weight = 1;
        infoParams.leftMargin = Ui.dp(this, 12);
        head.addView(info, infoParams);
        info.addView(Ui.text(this, t.optString("title"), 16, 0xFF17211C, Ui.serifBold()),
                Ui.lpMatchWrap());
        info.addView(Ui.text(this, "বোনাস +" + Ui.bn(Integer.valueOf(t.optInt("reward"))) + " পয়েন্ট", 13,
                0xFFB07D10, Ui.sansBold()), Ui.lpMatchWrap());
        card.addView(head, Ui.lpMatchWrap());

        // প্রতিটি লক্ষ্যের অগ্রগতি
        JSONArray targets = t.optJSONArray("targets");
        if (targets != null) {
            for (int i = 0; i < targets.length(); i++) {
                JSONObject tg = targets.optJSONObject(i);
                if (tg == null) continue;
                // need is forced to at least 1 so the ratio below never divides by zero, and have
                // is capped at need: need 5, have 7 shows 5 / 5 and a full bar, while a missing
                // need becomes 1.
                int need = Math.max(1, tg.optInt("need", 1));
                int have = Math.min(need, tg.optInt("have"));
                LinearLayout tr = Ui.row(this);
                LinearLayout.LayoutParams trParams = Ui.lpMatchWrap();
                trParams.topMargin = Ui.dp(this, 12);
                card.addView(tr, trParams);
                TextView lbl = Ui.text(this, tg.optString("label"), 13.5f, 0xFF17211C, Ui.sansSemi());
                LinearLayout.LayoutParams lblParams = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lblParams.weight = 1;
                tr.addView(lbl, lblParams);
                tr.addView(Ui.text(this, Ui.bn(Integer.valueOf(have)) + " / " + Ui.bn(Integer.valueOf(need)), 13,
                        have >= need ? 0xFF08503A : 0xFF64736A, Ui.sansBold()));
                // The float cast avoids integer division: have 2 and need 5 give 0.4 instead of 0.
                LinearLayout bar = Ui.progressBar(this, (float) have / need, 7);
                LinearLayout.LayoutParams barParams = Ui.lpMatchWrap();
                barParams.topMargin = Ui.dp(this, 5);
                card.addView(bar, barParams);
            }
        }

        // অবস্থা অনুযায়ী বোতাম
        LinearLayout.LayoutParams btnParams = Ui.lpMatchWrap();
        btnParams.topMargin = Ui.dp(this, 14);
        if (claimed) {
            TextView done = Ui.text(this, "বোনাস নেওয়া হয়েছে ✓", 14, 0xFF08503A, Ui.sansBold());
            done.setGravity(Gravity.CENTER);
            done.setBackground(Ui.round(this, 0xFFDFEEE5, 12));
            done.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
            card.addView(done, btnParams);
        } else if (complete) {
            // The button repeats the same reward value shown in the tier header.
            TextView claim = Common.goldBtn(this, "বোনাস দাবি করুন · +" + Ui.bn(t.optInt("reward")) + " পয়েন্ট");
            claim.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
            card.addView(claim, btnParams);
            claim.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tier is identified by its own index field, not by its position in the
                    // tiers array.
                    Common.post(SeasonPassActivity.this, "/season-pass/claim", Common.obj("tier", t.optInt("index")),
                            new Common.BodyCb() {
                        public void render(JSONObject res) {
                            // If the response has no points, the points cached on AppData.user are
                            // kept, or 0 when AppData.user is null.
                            AppData.setPoints(res.optInt("points", AppData.user != null ? AppData.user.optInt("points") : 0));
                            Common.toast(SeasonPassActivity.this,
                                "অভিনন্দন! +" + Ui.bn(res.optInt("reward")) + " পয়েন্ট পেয়েছেন");
                            // Fetching again lets the server's updated claimed state redraw this
                            // tier.
                            SeasonPassActivity.this.load();
                        }
                    });
                }
            });
        } else {
            // Shown when the tier is neither claimed nor complete, and it offers no action.
            TextView pending = Ui.text(this, "লক্ষ্য পূরণ হলে বোনাস খুলবে", 13, 0xFF64736A, Ui.sans());
            pending.setGravity(Gravity.CENTER);
            card.addView(pending, btnParams);
        }
        return card;
    }
}
