/*
 * Runs the membership screen: it fetches the user's membership state, shows it, and lets the user
 * buy or extend a plan with points. onCreate builds a fixed shell with a top bar and a scrolling
 * body, then load fetches the state into m and render rebuilds the body from it. render draws a
 * hero card, a balance card, and then either a notice that buying is closed or one card per plan.
 * A plan button leads through confirmBuy, which shows the projected expiry, to buy, which posts
 * the purchase and reloads the screen on success. Every network callback returns early once the
 * activity is finishing.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

// মেম্বারশিপ স্ক্রিন:
//   - GET  /membership       → { active, until, enabled, plan_name, price, days, balance,
//                                plans:[{id,name,price,days,badge,benefits}] }
//   - POST /membership       {}             → id ছাড়া প্ল্যান কেনা/বাড়ানো
//   - POST /membership/buy   {plan_id: ..}  → নির্বাচিত প্ল্যান কেনা/বাড়ানো
public class MembershipActivity extends Activity {
    /**
     * Scroll content container. load and render always clear it and rebuild it from scratch, so no
     * view is ever updated in place.
     */
    private LinearLayout body;
    /**
     * Last successful /membership response. render reads only this field, so it must be set before
     * render runs, which load's ok callback does.
     */
    private JSONObject m;

    // প্ল্যানে কোনো বেনিফিট না থাকলে এই ডিফল্ট তালিকা দেখাই
    private static final String[] DEFAULT_BENEFITS = {
        "সব প্রিমিয়াম পর্ব বিনা খরচে পড়তে পারবেন",
        "প্রোফাইলে মেম্বার মুকুট চিহ্ন দেখাবে",
        "অ্যাপে বিজ্ঞাপন দেখাবে না"
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fonts and the session are set up before any Ui.text call and before load sends its
        // request.
        Ui.initFonts(this);
        Session.restore(this);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);            // cream app background
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "মেম্বারশিপ"), Ui.lpMatchWrap());
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        // The scroll view is child index 1, after the top bar. It gets height 0 and weight 1 so it
        // fills the space below the bar. Reordering the addView calls would put the weight on the
        // wrong child.
        root.addView(sv, Ui.lp(-1, 0) ); ((LinearLayout.LayoutParams) root.getChildAt(1).getLayoutParams()).weight = 1;
        setContentView(root);
        load();
    }

    /**
     * Replaces the body with a spinner, then fetches. On failure the error box's retry calls load
     * again, so every retry runs the same flow from the start.
     */
    private void load() {
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/membership", new Api.Cb() {
            @Override public void ok(final JSONObject d) {
                // Skips touching views once the activity is finishing, because the response can
                // arrive after the user has left.
                if (isFinishing()) return;
                m = d; render();
            }

            @Override public void err(final String msg, final int code) {
                if (isFinishing()) return;
                body.removeAllViews();
                body.addView(Ui.errorBox(MembershipActivity.this, msg, new View.OnClickListener() { @Override public void onClick(View v) { load(); } }));
            }
        });
    }

    private void render() {
        body.removeAllViews();
        // A missing "enabled" counts as true, so buying stays open unless the server turns it off.
        // A missing "until" gives 0, which makes renderHero leave out the expiry line.
        boolean active = m.optBoolean("active", false);
        long until = m.optLong("until");
        String planName = m.optString("plan_name", "");
        boolean enabled = m.optBoolean("enabled", true);
        // The balance is rounded to whole points, so 149.6 becomes 150. A missing balance gives
        // NaN, and Math.round turns NaN into 0. This rounded value is what every plan card
        // compares against.
        long balance = Math.round(m.optDouble("balance"));

        renderHero(active, until, planName);
        renderBalance(balance);

        // When buying is disabled, the hero and balance cards still show but no plans are listed.
        // The second line of text depends on whether a membership is still running.
        if (!enabled) {
            LinearLayout off = Ui.card(this);
            off.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 26));
            off.setGravity(Gravity.CENTER_HORIZONTAL);
            off.addView(Ui.icon(this, R.drawable.ic_schedule, 40, 0xFFB07D10));
            TextView t1 = Ui.text(this, "মেম্বারশিপ কেনা বর্তমানে বন্ধ আছে", 16, 0xFF17211C, Ui.serifBold());
            t1.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp1 = Ui.lpMatchWrap(); lp1.topMargin = Ui.dp(this, 12); off.addView(t1, lp1);
            TextView t2 = Ui.text(this, active ? "আপনার চলমান মেম্বারশিপ মেয়াদ শেষ না হওয়া পর্যন্ত সক্রিয় থাকবে।" : "আবার চালু হলে এখান থেকেই প্ল্যান কিনতে পারবেন।", 13.5f, 0xFF64736A, Ui.sans());
            t2.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp2 = Ui.lpMatchWrap(); lp2.topMargin = Ui.dp(this, 6); off.addView(t2, lp2);
            Common.add(body, off, 16);
            return;
        }

        JSONArray plans = m.optJSONArray("plans");
        // প্ল্যান তালিকা না থাকলে price/days থেকে একটি প্ল্যান বানাই
        if (plans == null || plans.length() == 0) {
            // A missing price gives NaN, and NaN > 0 is false, so in that case only days decides
            // whether a fallback plan is built. The fallback gets id "", which later makes buy use
            // POST /membership without a plan_id.
            double price = m.optDouble("price"); int days = m.optInt("days");
            if (price > 0 || days > 0) {
                plans = new JSONArray();
                JSONObject def = new JSONObject();
                try { def.put("id", ""); def.put("name", "মেম্বারশিপ"); def.put("price", price); def.put("days", days); def.put("badge", ""); } catch (Exception e) {}
                plans.put(def);
            }
        }

        body.addView(Ui.sectionHeader(this, active ? "মেয়াদ বাড়ানোর প্ল্যান" : "প্ল্যান বেছে নিন", R.drawable.ic_card_membership), Ui.lpMatchWrap());
        // This is reached only when there is neither a plans array nor a positive price or days.
        if (plans == null || plans.length() == 0) {
            Common.add(body, Ui.emptyText(this, "এখন কোনো প্ল্যান নেই।"), 10);
            return;
        }
        for (int i = 0; i < plans.length(); i++) {
            JSONObject pl = plans.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (pl == null) continue;
            Common.add(body, planCard(pl, active, until, balance), 16);
        }
        TextView note = Ui.text(this, "সব প্ল্যানের দাম পয়েন্টে। (১০০ পয়েন্ট = ১ টাকা)\nমেয়াদ থাকা অবস্থায় কিনলে নতুন মেয়াদ আগের মেয়াদের সাথে যোগ হবে।", 12.5f, 0xFF64736A, Ui.sans());
        note.setGravity(Gravity.CENTER);
        Common.add(body, note, 18);
    }

    /**
     * Added to body first, so the hero card always sits at the top, above the balance card.
     */
    private void renderHero(boolean active, long until, String planName) {
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient3(0xFFB07D10, 0xFF9A6E0A, 0xFF063B2A, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dp(this, 22), Ui.dp(this, 28), Ui.dp(this, 22), Ui.dp(this, 24));
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap(); hp.topMargin = Ui.dp(this, 8); body.addView(hero, hp);

        hero.addView(Ui.icon(this, R.drawable.ic_card_membership, 48, 0xFFFFFFFF));
        TextView ht = Ui.text(this, "গল্পবাড়ি মেম্বারশিপ", 22, 0xFFFFFFFF, Ui.serifBold());
        ht.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(this, 12); hero.addView(ht, tp);

        String sub;
        if (active) {
            // The plan line is added only for a non-empty planName. The expiry line is added only
            // when until > 0.
            sub = "আপনার মেম্বারশিপ সক্রিয় আছে 👑" + (planName.isEmpty() ? "" : "\nপ্ল্যান: " + planName)
                    + (until > 0 ? "\nমেয়াদ শেষ: " + Common.dateTs(until) + " (" + Ui.remainingText(until) + ")" : "");
        } else {
            sub = "প্রিমিয়াম পর্ব, বিজ্ঞাপনমুক্ত অ্যাপ আর মুকুট চিহ্ন —\nপয়েন্ট দিয়েই মেম্বার হোন";
        }
        TextView st = Ui.text(this, sub, 14.5f, Ui.alpha(0xFFFFFFFF, 235), Ui.sansSemi());
        st.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 8); hero.addView(st, sp);
    }

    /**
     * Draws a card with an icon tile and the rounded balance as a Bengali numeral. render appends
     * it directly under the hero.
     */
    private void renderBalance(long balance) {
        LinearLayout bal = Ui.card(this);
        bal.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 14));
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout ico = Ui.col(this); ico.setGravity(Gravity.CENTER); ico.setBackground(Ui.round(this, 0xFFF6EBCB, 12));
        ico.addView(Ui.icon(this, R.drawable.ic_diamond, 22, 0xFFB07D10));
        row.addView(ico, Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout col = Ui.col(this);
        LinearLayout.LayoutParams cp = Ui.lp(0, -2); cp.weight = 1; cp.leftMargin = Ui.dp(this, 12);
        row.addView(col, cp);
        col.addView(Ui.text(this, "আপনার পয়েন্ট ব্যালান্স", 13, 0xFF64736A, Ui.sansSemi()), Ui.lpMatchWrap());
        col.addView(Ui.text(this, Ui.bn(Long.valueOf(balance)) + " পয়েন্ট", 19, 0xFF17211C, Ui.serifBold()), Ui.lpMatchWrap());
        bal.addView(row, Ui.lpMatchWrap());
        Common.add(body, bal, 16);
    }

    /**
     * Builds one plan card. A non-empty badge marks the plan as featured: gold 2dp border, higher
     * elevation, gold price text and a gold button, against the grey 1dp border and primaryBtn
     * used otherwise.
     */
    private View planCard(final JSONObject pl, final boolean active, final long until, final long balance) {
        final String pname = pl.optString("name", "মেম্বারশিপ");
        final long price = Math.round(pl.optDouble("price"));
        final int days = pl.optInt("days");
        final String badge = pl.optString("badge", "").trim();
        final boolean hasBadge = !badge.isEmpty();
        // Both sides are rounded whole points. A plan with price 0 (or a missing price, which
        // rounds to 0) is always affordable.
        final boolean afford = balance >= price;

        LinearLayout card = Ui.col(this);
        card.setBackground(hasBadge ? Ui.roundStroke(this, 0xFFFFFFFF, 18, 0xFFB07D10, 2) : Ui.roundStroke(this, 0xFFFFFFFF, 18, 0xFFE2DAC6, 1));
        card.setElevation(Ui.dp(this, hasBadge ? 4 : 2));
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));

        if (hasBadge) {
            LinearLayout bl = Ui.row(this);
            TextView bt = Ui.text(this, "★ " + badge, 12.5f, 0xFFFFFFFF, Ui.sansBold());
            bt.setBackground(Ui.round(this, 0xFFB07D10, 999));
            bt.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
            bl.addView(bt);
            card.addView(bl, Ui.lpMatchWrap());
        }

        // নাম + মূল্য
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, hasBadge ? 12 : 0); card.addView(row, rp);
        LinearLayout name = Ui.col(this);
        LinearLayout.LayoutParams np = Ui.lp(0, -2); np.weight = 1; row.addView(name, np);
        name.addView(Ui.text(this, pname, 18, 0xFF17211C, Ui.serifBold()), Ui.lpMatchWrap());
        if (days > 0) name.addView(Ui.text(this, Ui.bn(Integer.valueOf(days)) + " দিনের জন্য", 13, 0xFF64736A, Ui.sansSemi()), Ui.lpMatchWrap());
        LinearLayout prc = Ui.col(this); prc.setGravity(Gravity.END); row.addView(prc);
        TextView pt = Ui.text(this, Ui.bn(price) + " পয়েন্ট", 21, hasBadge ? 0xFFB07D10 : 0xFF08503A, Ui.serifBold());
        pt.setGravity(Gravity.END);
        prc.addView(pt, Ui.lpMatchWrap());
        if (days > 0 && price > 0) {
            // Per-day cost is price / days rounded, with a floor of 1. For example, 500 points
            // over 30 days gives 16.67, shown as 17. 10 points over 30 days gives 0.33, which
            // rounds to 0 and is raised to 1.
            TextView per = Ui.text(this, "প্রতিদিন মাত্র " + Ui.bn(Math.max(1L, Math.round((double) price / days))) + " পয়েন্ট", 12, 0xFF64736A, Ui.sans());
            per.setGravity(Gravity.END);
            prc.addView(per, Ui.lpMatchWrap());
        }

        // বেনিফিট
        JSONArray bens = pl.optJSONArray("benefits");
        if (bens != null && bens.length() > 0) {
            // Blank benefit strings are skipped. If every entry is blank the card shows no
            // benefits, while a missing or empty array falls back to DEFAULT_BENEFITS.
            for (int i = 0; i < bens.length(); i++) { String ben = bens.optString(i, "").trim(); if (!ben.isEmpty()) card.addView(benefitRow(ben), Ui.lpMatchWrap()); }
        } else {
            for (String ben : DEFAULT_BENEFITS) card.addView(benefitRow(ben), Ui.lpMatchWrap());
        }

        // ব্যালেন্স কম হলে নোট
        if (!afford) {
            // The shortfall is price minus the rounded balance. For example, price 500 with
            // balance 320 shows 180.
            TextView short1 = Ui.text(this, "আরও " + Ui.bn(price - balance) + " পয়েন্ট লাগবে — গল্প লিখে, কুইজ খেলে ও মন্তব্য করে পয়েন্ট জমা করুন।", 13, 0xFFB07D10, Ui.sansSemi());
            LinearLayout.LayoutParams sh = Ui.lpMatchWrap(); sh.topMargin = Ui.dp(this, 12); card.addView(short1, sh);
        }

        // বাটন
        View btn;
        // When the user cannot afford the plan, the button is a plain grey TextView. It still gets
        // the click listener below, which explains the shortfall instead of buying.
        if (!afford) {
            TextView disabled = Ui.text(this, "পয়েন্ট কম আছে", 15, 0xFF64736A, Ui.sansBold());
            disabled.setGravity(Gravity.CENTER); disabled.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
            disabled.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
            btn = disabled;
        } else if (!hasBadge) {
            btn = Ui.primaryBtn(this, active ? "মেয়াদ বাড়ান" : "এই প্ল্যান কিনুন");
        } else {
            TextView btp = Ui.text(this, active ? "মেয়াদ বাড়ান" : "এই প্ল্যান কিনুন", 15, 0xFFFFFFFF, Ui.sansBold());
            btp.setGravity(Gravity.CENTER); btp.setBackground(Ui.round(this, 0xFFB07D10, 999));
            btp.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
            btn = btp;
        }
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 16); card.addView(btn, bp);
        final boolean afford2 = afford;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Shows the required and held points in a toast and stops, so confirmBuy is only
                // reached for affordable plans.
                if (!afford2) { Toast.makeText(MembershipActivity.this, "যথেষ্ট পয়েন্ট নেই — দরকার " + Ui.bn(Long.valueOf(price)) + " পয়েন্ট, আছে " + Ui.bn(Long.valueOf(balance)) + " পয়েন্ট", Toast.LENGTH_LONG).show(); return; }
                confirmBuy(pl, pname, price, days, active, until);
            }
        });
        return card;
    }

    /**
     * Builds one benefit line: a round 24dp check badge followed by the text, which takes the
     * remaining width.
     */
    private View benefitRow(String ben) {
        LinearLayout r = Ui.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 10); r.setLayoutParams(rp);
        LinearLayout dot = Ui.col(this); dot.setGravity(Gravity.CENTER); dot.setBackground(Ui.round(this, 0xFFDFEEE5, 999));
        dot.addView(Ui.icon(this, R.drawable.ic_check, 14, 0xFF0B6E4F));
        r.addView(dot, Ui.lp(Ui.dp(this, 24), Ui.dp(this, 24)));
        TextView t = Ui.text(this, ben, 14, 0xFF17211C, Ui.sans());
        LinearLayout.LayoutParams tp = Ui.lp(0, -2); tp.weight = 1; tp.leftMargin = Ui.dp(this, 10);
        r.addView(t, tp);
        return r;
    }

    /**
     * Estimates the new expiry for the dialog. The extension starts from until only if the
     * membership is active and until is still in the future; otherwise it starts from now. until
     * is treated as Unix seconds. For example, active with 5 days left and a 30-day plan ends 35
     * days from now; when inactive or expired it ends 30 days from now.
     */
    private void confirmBuy(final JSONObject pl, final String pname, final long price, final int days, final boolean active, final long until) {
        long now = System.currentTimeMillis() / 1000L;
        long base = active ? until : 0L;
        if (base < now) base = now;
        // Casting to long before multiplying keeps a large days value from overflowing int
        // arithmetic.
        long endTs = base + (long) days * 86400L;
        String msg = "প্ল্যান: " + pname
                + "\nদাম: " + Ui.bn(Long.valueOf(price)) + " পয়েন্ট" + (days > 0 ? " (" + Ui.bn(Integer.valueOf(days)) + " দিন)" : "")
                + "\nনতুন মেয়াদ শেষ হবে: " + Common.dateTs(endTs)
                + "\n\nআপনার পয়েন্ট থেকে " + Ui.bn(Long.valueOf(price)) + " পয়েন্ট কাটা হবে। কিনবেন?";
        // The purchase request is sent only when the user presses the confirm button. Dismissing
        // the dialog sends nothing.
        Ui.confirm(this, active ? "মেয়াদ বাড়ান" : "মেম্বারশিপ কিনুন", msg, "কিনুন", new Runnable() {
            @Override public void run() { buy(pl); }
        });
    }

    /**
     * Picks the endpoint from the plan's id and posts it. On success it updates the cached user
     * and reloads the screen.
     */
    private void buy(JSONObject pl) {
        Object pid = pl.opt("id");
        // An id that is missing or stringifies to "" selects the plan-less endpoint with an empty
        // body. Any other id, number or string, is sent unchanged as plan_id.
        boolean custom = (pid == null || "".equals(String.valueOf(pid)));
        String path = custom ? "/membership" : "/membership/buy";
        JSONObject b = new JSONObject();
        if (!custom) { try { b.put("plan_id", pid); } catch (Exception ignored) {} }
        Api.post(path, b, new Api.Cb() {
            @Override public void ok(final JSONObject r) {
                if (isFinishing()) return;
                String msg = r.optString("message", "");
                // The server message is preferred but passed through Ui.stripHtml, since it may
                // carry markup. A fixed Bengali text is used only when the message is empty.
                Toast.makeText(MembershipActivity.this, msg.isEmpty() ? "মেম্বারশিপ সক্রিয় হয়েছে 👑" : Ui.stripHtml(msg), Toast.LENGTH_LONG).show();
                // The cached AppData.user is patched so it shows membership and the new points
                // without refetching the user. Points are overwritten only when the response
                // includes a balance.
                if (AppData.user != null) { try { AppData.user.put("is_member", true); if (r.has("balance")) AppData.user.put("points", r.optDouble("balance")); } catch (Exception ignored) {} }
                // Reloads from the server instead of patching m, so expiry and balance come from
                // the server's result.
                load();
            }

            @Override public void err(final String msg, final int code) {
                if (isFinishing()) return;
                // Only a toast is shown. The current cards stay in place, so the user can press
                // the button again.
                Toast.makeText(MembershipActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
