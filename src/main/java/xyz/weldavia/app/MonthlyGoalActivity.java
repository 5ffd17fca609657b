/*
 * Shows this month's goal for the number of posts, with progress, and lets the user change it.
 * load fetches /monthly-goal through Common.fetch into the scaffold body, passing itself as the
 * reload action. renderGoal then builds a progress hero and an edit card from the "goal" and
 * "done" fields. Saving posts the new number to /monthly-goal/set and, on success, calls load
 * again so the figures come from the server once more.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Monthly writing goal — progress and goal setting. API /monthly-goal/set. */
public class MonthlyGoalActivity extends Activity {
    /**
     * Content container returned by Common.scaffold; every view built in renderGoal is added here.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "মাসিক লক্ষ্য");
        load();
    }

    private void load() {
        // The anonymous Reload calls the outer load explicitly, because a bare load() inside it
        // would call the Reload's own method and recurse.
        Common.fetch(this, body, "/monthly-goal", new Common.Reload() { public void load() { MonthlyGoalActivity.this.load(); } }, new Common.BodyCb() {
            public void render(JSONObject d) { renderGoal(d); }
        });
    }

    private void renderGoal(JSONObject d) {
        // optInt yields 0 when the key is absent, so a missing goal counts as no goal and switches
        // the hero to the "set a goal" text.
        final int goal = d.optInt("goal");
        int done = d.optInt("done");
        // hero progress
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 20));
        hero.addView(Ui.icon(this, R.drawable.ic_target, 36, 0xFFF6EBCB));
        TextView big = Ui.text(this, (goal > 0 ? Ui.bn(Integer.valueOf(done)) + " / " + Ui.bn(Integer.valueOf(goal)) + "টি লেখা" : "লক্ষ্য ঠিক করুন"), 24, 0xFFFFFFFF, Ui.serifBold());
        big.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 10);
        hero.addView(big, bp);
        // Picks one of three cases: no goal, goal reached, or a remaining count; for example, goal
        // 8 and done 5 gives 3 remaining.
        TextView hint = Ui.text(this, goal <= 0 ? "এই মাসে কয়টি লেখা প্রকাশ করতে চান, লক্ষ্য ঠিক করে নিন।" : (done >= goal ? "মাশাআল্লাহ! এই মাসের লক্ষ্য পূরণ হয়ে গেছে।" : "আর " + Ui.bn(Integer.valueOf(goal - done)) + "টি লেখা হলেই লক্ষ্য পূরণ!"), 13.5f, 0xFFF6EBCB, Ui.sans());
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap(); hp.topMargin = Ui.dp(this, 6);
        hero.addView(hint, hp);
        if (goal > 0) {
            // The fraction is clamped to 1, so done 10 against goal 8 fills the bar without
            // overflowing; the goal > 0 check above keeps the division away from zero.
            LinearLayout pb = Ui.progressBar(this, Math.min(1f, done / (float) goal), 9);
            LinearLayout.LayoutParams pp = Ui.lpMatchWrap(); pp.topMargin = Ui.dp(this, 16);
            hero.addView(pb, pp);
        }
        Common.add(body, hero, 6);

        LinearLayout set = Ui.card(this);
        set.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        set.addView(Ui.text(this, "লক্ষ্য বদলান", 15.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        final EditText goalIn = Ui.field(this, "এই মাসে কয়টি লেখা?", false, true);
        if (goal > 0) goalIn.setText(String.valueOf(goal));
        LinearLayout.LayoutParams gp = Ui.lpMatchWrap(); gp.topMargin = Ui.dp(this, 12);
        set.addView(goalIn, gp);
        LinearLayout presets = Ui.row(this);
        LinearLayout.LayoutParams pr = Ui.lpMatchWrap(); pr.topMargin = Ui.dp(this, 12);
        set.addView(presets, pr);
        // Both expressions hold the same four presets. The one equal to the current goal is drawn
        // selected, and tapping a preset only fills the field without saving.
        for (int i = 0; i < new int[]{2, 4, 8, 12}.length; i++) {
            final int preset = new int[]{2, 4, 8, 12}[i];
            TextView pc = Common.smallBtn(this, Ui.bn(preset) + "টি", goal == preset);
            LinearLayout.LayoutParams pcp = Ui.lp(0, -2); pcp.weight = 1;
            if (i > 0) pcp.leftMargin = Ui.dp(this, 8);
            presets.addView(pc, pcp);
            pc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goalIn.setText(String.valueOf(preset)); } });
        }
        TextView save = Ui.primaryBtn(this, "লক্ষ্য সেট করুন");
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 14);
        set.addView(save, sp);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            int g;
            // Input is trimmed before parsing, so " 4 " becomes 4; blank or non-numeric text shows
            // a toast and returns before any request is sent.
            try { g = Integer.parseInt(goalIn.getText().toString().trim()); }
            catch (Exception e) { Common.toast(MonthlyGoalActivity.this, "লক্ষ্যের সংখ্যা লিখুন"); return; }
            Common.post(MonthlyGoalActivity.this, "/monthly-goal/set", Common.obj("goal", g), new Common.BodyCb() {
                // Calls load again so the goal and progress are fetched anew after the change.
                public void render(JSONObject r) { Common.toast(MonthlyGoalActivity.this, "লক্ষ্য সেট হয়েছে"); MonthlyGoalActivity.this.load(); }
            });
        } });
        Common.add(body, set, 16);
    }
}
