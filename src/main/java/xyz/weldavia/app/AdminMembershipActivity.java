/*
 * Builds an admin screen for membership, fetched from /admin/membership and drawn top to bottom
 * into the scaffold body: a purchase on/off switch, plan cards with an add/edit dialog, a
 * direct-grant form with user search, and a roster of members. Every change (toggle, plan save or
 * delete, grant, extend, revoke) is posted through Admin.act, and on success it calls load()
 * again, so the whole screen is rebuilt from fresh server data rather than patched in place. The
 * grant form keeps its state in fields that grantCard creates and that the search callback and
 * grant button read later. All numeric input goes through parseNum, which accepts Bangla and ASCII
 * digits.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin membership screen.
 *
 *   - Master switch: whether membership purchases are enabled.
 *   - List plans (one card each) with Edit / Delete; Add plan (name, price (points),
 *     days, benefits (one per line), badge, active toggle, sort order).
 *   - Grant directly: search a user, pick days.
 *   - Members roster: avatar, name, plan, expiry; Extend (prompts days) / Revoke (confirm).
 */
public class AdminMembershipActivity extends Activity {

    /**
     * Container that every section is added to; set once in onCreate from the scaffold and reused
     * by every reload.
     */
    private LinearLayout body;
    /**
     * Set only by a tap in the search results and cleared at the start of every load(); the grant
     * button refuses to act while it is null.
     */
    private JSONObject selectedUser;   // user picked for grant
    /**
     * Shows the picked user; grantCard creates it hidden, and a pick in the results makes it
     * visible.
     */
    private TextView selectedLabel;
    /**
     * Holds the current search hits; grantCard replaces it on each render, and it is emptied when
     * the query gets short or a user is picked.
     */
    private LinearLayout searchResults;
    /** Counts searches, clears and picks, so that only the reply to the latest search is shown. */
    private int searchSeq = 0;
    /**
     * Days input of the grant form, read only when the grant button is pressed.
     */
    private EditText grantDays;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The scaffold returns the content container, so load() must run after it so that fetch
        // and renderAll have a body to fill.
        body = Common.scaffold(this, "মেম্বারশিপ প্ল্যান");
        load();
    }

    // ── load ─────────────────────────────────────────────────────────────────

    private void load() {
        // Clears the pick before refetching, because renderAll builds a new grant form whose label
        // starts hidden; a kept user would otherwise be granted without being shown as selected.
        selectedUser = null;
        // The Reload callback lets Common.fetch call load() again; the BodyCb hands the parsed
        // response to renderAll.
        Common.fetch(this, body, "/admin/membership", new Common.Reload() {
            public void load() { AdminMembershipActivity.this.load(); }
        }, new Common.BodyCb() { public void render(JSONObject data) { renderAll(data); } });
    }

    private void renderAll(JSONObject data) {
        // A missing enabled key counts as on; missing plans or members arrays come back as null
        // and are treated as empty below.
        boolean enabled = data.optBoolean("enabled", true);
        JSONArray plans = data.optJSONArray("plans");
        JSONArray members = data.optJSONArray("members");

        // The refresh row simply repeats load(), which also clears any half-finished grant
        // selection.
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() {
            public void onClick(View v) { load(); }
        }), 6);

        // Master switch
        LinearLayout tg = Admin.card(this);
        tg.addView(Common.switchRow(this, "মেম্বারশিপ কেনা চালু আছে",
                enabled, new CompoundButton.OnCheckedChangeListener() {
            // Each flip posts the new value at once; the reload that follows redraws the hint
            // below, because the hint is chosen from enabled at render time.
            public void onCheckedChanged(CompoundButton b, boolean on) {
                Admin.act(AdminMembershipActivity.this, "/admin/membership/toggle",
                        Common.obj("enabled", on), new Common.BodyCb() {
                    public void render(JSONObject r) { load(); }
                });
            }
        }), Ui.lpMatchWrap());
        // One of two hints, picked from the enabled flag read above, so it matches the switch
        // position after each reload.
        TextView hint = Ui.text(this, enabled
                        ? "সদস্যরা অ্যাপ ও ওয়েবসাইট থেকে প্ল্যান কিনতে পারছেন।"
                        : "কেনা বন্ধ আছে — চলমান মেম্বারশিপগুলো মেয়াদ শেষ পর্যন্ত থাকবে।",
                12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap(); hp.topMargin = Ui.dp(this, 4);
        tg.addView(hint, hp);
        Common.add(body, tg, 12);

        // ── Plans ────────────────────────────────────────────────────────────
        body.addView(Ui.sectionHeader(this, "প্ল্যানসমূহ", R.drawable.ic_card_membership),
                Ui.lpMatchWrap());
        TextView addBtn = Ui.primaryBtn(this, "নতুন প্ল্যান যোগ করুন");
        Common.add(body, addBtn, 14);
        addBtn.setOnClickListener(new View.OnClickListener() {
            // Passing null tells planEditor to open an empty form and send no id, which makes the
            // save a new plan.
            public void onClick(View v) { planEditor(null); }
        });

        // A missing or empty plans array shows a single placeholder line instead of cards.
        if (plans == null || plans.length() == 0) {
            Common.add(body, Ui.emptyText(this, "কোনো প্ল্যান নেই — নতুন প্ল্যান যোগ করুন।"), 6);
        } else {
            for (int i = 0; i < plans.length(); i++) {
                final JSONObject p = plans.optJSONObject(i);
                // Entries that are not objects are skipped rather than failing the whole list.
                if (p == null) continue;
                Common.add(body, planCard(p), 14);
            }
        }

        // ── Grant directly ────────────────────────────────────────────────────
        body.addView(Ui.sectionHeader(this, "মেম্বারশিপ দিন",
                R.drawable.ic_person_add), Ui.lpMatchWrap());
        // grantCard rebuilds the grant form and rebinds the grant fields each render, so the views
        // from a previous load are no longer referenced.
        Common.add(body, grantCard(), 14);

        // ── Members ──────────────────────────────────────────────────────────
        int mcount = (members != null) ? members.length() : 0;
        body.addView(Ui.sectionHeader(this,
                "মেম্বার তালিকা (" + Ui.bn(mcount) + " জন)", R.drawable.ic_people),
                Ui.lpMatchWrap());
        // The header count and this empty check share mcount, so a roster of zero shows the count
        // 0 and the placeholder.
        if (mcount == 0) {
            Common.add(body, Ui.emptyText(this, "এখনো কোনো মেম্বার নেই।"), 6);
        } else {
            for (int i = 0; i < members.length(); i++) {
                final JSONObject m = members.optJSONObject(i);
                if (m == null) continue;
                Common.add(body, memberCard(m), 14);
            }
        }
    }

    // ── Plan card ────────────────────────────────────────────────────────────
    private View planCard(final JSONObject p) {
        LinearLayout card = Admin.card(this);

        String name = p.optString("name", "প্ল্যান");
        String badge = p.optString("badge", "").trim();
        boolean active = p.optBoolean("active", true);
        // optDouble yields NaN when price is missing, and Math.round(NaN) is 0; a fractional price
        // such as 49.6 is shown as 50.
        long price = Math.round(p.optDouble("price"));
        // Missing days and sort both show as 0, and a missing active flag counts as on.
        int days = p.optInt("days", 0);
        int sort = p.optInt("sort", 0);

        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = Ui.text(this, name, 16.5f, 0xFF17211C,
                Ui.serifBold());
        LinearLayout.LayoutParams np = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        np.weight = 1f;
        head.addView(nm, np);
        // The chip text and both of its colours switch together on the same active flag.
        head.addView(Cards.chip(this, active ? "চালু" : "বন্ধ",
                active ? 0xFFDFEEE5 : 0xFFFDECEA, active ? 0xFF08503A : 0xFFC93A26));
        card.addView(head, Ui.lpMatchWrap());

        // For example, price 50, days 30, sort 2 and an empty badge give the three numbers passed
        // through Ui.bn with no badge part appended.
        String detail = Ui.bn(price) + " পয়েন্ট · " + Ui.bn(days) + " দিন · ক্রম "
                + Ui.bn(sort) + (badge.isEmpty() ? "" : " · ব্যাজ: " + badge);
        TextView det = Ui.text(this, detail, 13.5f, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams dp = Ui.lpMatchWrap(); dp.topMargin = Ui.dp(this, 5);
        card.addView(det, dp);

        // Benefits list
        JSONArray bens = p.optJSONArray("benefits");
        // Blank entries are dropped and the rest are trimmed and joined, so [" A ", "", "B"]
        // becomes "A  ·  B"; if every entry is blank, no text view is added at all.
        if (bens != null && bens.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bens.length(); i++) {
                String ben = bens.optString(i, "").trim();
                if (ben.isEmpty()) continue;
                if (sb.length() > 0) sb.append("  ·  ");
                sb.append(ben);
            }
            if (sb.length() > 0) {
                TextView bt = Ui.text(this, sb.toString(), 12.5f, 0xFF64736A, Ui.sans());
                LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 5);
                card.addView(bt, bp);
            }
        }

        // Edit reopens the editor with this plan's object; Delete asks for confirmation first and
        // only then posts.
        LinearLayout acts = Admin.actionPair(this, "এডিট করুন", "ডিলিট করুন",
                new View.OnClickListener() {
                    public void onClick(View v) { planEditor(p); }
                },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Ui.confirm(AdminMembershipActivity.this,
                                "প্ল্যান ডিলিট", "\"" + p.optString("name", "প্ল্যান")
                                        + "\" প্ল্যানটি ডিলিট করবেন? চলমান মেম্বারদের মেয়াদে কোনো প্রভাব পড়বে না।",
                                "ডিলিট করুন", new Runnable() {
                                    public void run() {
                                        JSONObject req = new JSONObject();
                                        try {
                                            // Only the plan's id is sent; opt keeps whatever JSON
                                            // type the server gave for it.
                                            req.put("id", p.opt("id"));
                                        } catch (Exception ignored) {}
                                        Admin.act(AdminMembershipActivity.this, "/admin/membership/plan/delete",
                                                req, new Common.BodyCb() {
                                                    public void render(JSONObject r) { load(); }
                                                });
                                    }
                                });
                    }
                });
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap(); ap.topMargin = Ui.dp(this, 12);
        card.addView(acts, ap);
        return card;
    }

    // ── Plan editor dialog ────────────────────────────────────────────────────
    private void planEditor(final JSONObject p) {
        // The same dialog serves add and edit; editing controls the title, the prefill, and
        // whether an id is sent.
        final boolean editing = p != null;
        LinearLayout f = Ui.col(this);
        f.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 4));

        final EditText name = Ui.field(this, "প্ল্যানের নাম (যেমন: মাসিক প্ল্যান)", false, false);
        final EditText price = Ui.field(this, "দাম (পয়েন্টে)", false, true);
        final EditText days = Ui.field(this, "মেয়াদ (দিন)", false, true);
        final EditText badge = Ui.field(this, "ব্যাজ লেখা (ঐচ্ছিক, যেমন: সবচেয়ে জনপ্রিয়)", false, false);
        final EditText bens = Ui.field(this, "সুবিধা — প্রতি লাইনে একটি করে", true, false);
        final EditText sort = Ui.field(this, "সাজানোর ক্রম (ছোট সংখ্যা আগে)", false, true);
        // Held in a one-element array so the switch listener, an anonymous class, can change it;
        // Save reads its value when pressed.
        final boolean[] active = new boolean[] { true };

        if (editing) {
            name.setText(p.optString("name", ""));
            // Prefills the rounded price, so a fractional 49.6 appears as 50 and is saved back as
            // 50.
            price.setText(String.valueOf(Math.round(p.optDouble("price"))));
            days.setText(String.valueOf(p.optInt("days", 0)));
            badge.setText(p.optString("badge", ""));
            sort.setText(String.valueOf(p.optInt("sort", 0)));
            active[0] = p.optBoolean("active", true);
            // Benefits arrive as an array but are edited as one benefit per line; blank entries
            // are dropped on the way in.
            JSONArray b = p.optJSONArray("benefits");
            if (b != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < b.length(); i++) {
                    String line = b.optString(i, "").trim();
                    if (line.isEmpty()) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(line);
                }
                bens.setText(sb.toString());
            }
        }

        addField(f, "নাম", name);
        addField(f, "দাম (পয়েন্ট)", price);
        addField(f, "মেয়াদ (দিন)", days);
        addField(f, "ব্যাজ", badge);
        addField(f, "সুবিধাসমূহ", bens);
        addField(f, "ক্রম", sort);

        // The switch starts from the plan's flag when editing and from true for a new plan.
        LinearLayout actRow = Common.switchRow(this, "প্ল্যানটি চালু থাকবে", active[0],
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean on) { active[0] = on; }
                });
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 14);
        f.addView(actRow, rp);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(f, Ui.lpMatchWrap());

        new AlertDialog.Builder(this)
                .setTitle(editing ? "প্ল্যান এডিট করুন" : "নতুন প্ল্যান")
                .setView(scroll)
                .setPositiveButton("সেভ করুন", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String nm = name.getText().toString().trim();
                        // Blank or digit-free input falls back to -1, so the checks below reject
                        // it, while 0 stays a valid free price; sort falls back to 0.
                        long pr = parseNum(price.getText().toString(), -1L);
                        long dy = parseNum(days.getText().toString(), -1L);
                        long so = parseNum(sort.getText().toString(), 0L);
                        // Checks run in order and stop at the first failure with a toast, so
                        // nothing is posted unless name, price and days all pass.
                        if (nm.isEmpty()) { Common.toast(AdminMembershipActivity.this, "প্ল্যানের নাম দিন"); return; }
                        if (pr < 0) { Common.toast(AdminMembershipActivity.this, "সঠিক দাম দিন (পয়েন্টে)"); return; }
                        if (dy < 1) { Common.toast(AdminMembershipActivity.this, "মেয়াদ অন্তত ১ দিন হতে হবে"); return; }
                        // This local shadows the body field and holds only the request payload.
                        JSONObject body = new JSONObject();
                        try {
                            // Including the id turns the save into an update of that plan; a new
                            // plan is sent without one.
                            if (p != null) body.put("id", p.opt("id"));
                            body.put("name", nm);
                            body.put("price", pr);
                            body.put("days", dy);
                            body.put("badge", badge.getText().toString().trim());
                            // Benefits go back as the trimmed multi-line text, not as an array.
                            body.put("benefits", bens.getText().toString().trim());
                            body.put("active", active[0]);
                            body.put("sort", so);
                        } catch (Exception ignored) {}
                        Admin.act(AdminMembershipActivity.this, "/admin/membership/plan/save",
                                body, new Common.BodyCb() {
                                    public void render(JSONObject r) { load(); }
                                });
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Adds a small label above an input, with the label spaced from the previous field and the
     * input close under its label.
     */
    private void addField(LinearLayout parent, String label, EditText field) {
        TextView l = Ui.text(this, label, 13, 0xFF64736A, Ui.sansBold());
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this, 12);
        parent.addView(l, lp);
        LinearLayout.LayoutParams fp = Ui.lpMatchWrap(); fp.topMargin = Ui.dp(this, 5);
        parent.addView(field, fp);
    }

    // ── Grant directly ────────────────────────────────────────────────────────
    private View grantCard() {
        // Built fresh on every render; its views are stored in fields so the asynchronous search
        // callback and the button listener can reach them.
        LinearLayout card = Admin.card(this);
        card.addView(Ui.text(this,
                        "কোনো সদস্যকে বিনা পয়েন্টে মেম্বারশিপ দিন (উপহার/পুরস্কার হিসেবে)।",
                        13.5f, 0xFF64736A, Ui.sans()),
                Ui.lpMatchWrap());

        // User search
        final EditText search = Ui.field(this, "সদস্যের নাম বা ইউজারনেম লিখুন", false, false);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 12);
        card.addView(search, sp);

        selectedLabel = Ui.text(this, "", 14, 0xFF08503A, Ui.sansBold());
        selectedLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap(); slp.topMargin = Ui.dp(this, 10);
        card.addView(selectedLabel, slp);

        searchResults = Ui.col(this);
        card.addView(searchResults, Ui.lpMatchWrap());

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) {
                // Searches once the trimmed query has two or more characters, so "a" clears the
                // results and "ab" sends a request; each further change sends another.
                String q = s.toString().trim();
                if (q.length() >= 2) searchUsers(q);
                else { searchSeq++; searchResults.removeAllViews(); }
            }
        });

        grantDays = Ui.field(this, "কত দিনের মেম্বারশিপ দেবেন?", false, true);
        LinearLayout.LayoutParams gp = Ui.lpMatchWrap(); gp.topMargin = Ui.dp(this, 12);
        card.addView(grantDays, gp);

        TextView grantBtn = Ui.primaryBtn(this, "মেম্বারশিপ দিন");
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 14);
        card.addView(grantBtn, bp);
        grantBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A user must be picked from the results first; typing a name alone never sets
                // selectedUser.
                if (selectedUser == null) { Common.toast(AdminMembershipActivity.this, "আগে একজন সদস্য বেছে নিন"); return; }
                // For example, "৭" parses to 7 and passes; blank, "0" or text without digits stays
                // below 1 and is refused.
                final long dy = parseNum(grantDays.getText().toString(), -1L);
                if (dy < 1) { Common.toast(AdminMembershipActivity.this, "দিনের সংখ্যা দিন"); return; }
                Ui.confirm(AdminMembershipActivity.this, "মেম্বারশিপ দিন",
                        selectedUser.optString("name") + "-কে " + Ui.bn(dy) + " দিনের মেম্বারশিপ দেবেন?",
                        "দিন", new Runnable() {
                            // Reads selectedUser when the confirmation runs; optInt gives 0 if the
                            // search item has no id.
                            public void run() { memberAct(selectedUser.optInt("id"), "grant", dy); }
                        });
            }
        });
        return card;
    }

    private void searchUsers(String q) {
        final int seq = ++searchSeq;
        String path;
        try {
            // Encodes the query so spaces and Bangla text survive in the URL; if encoding throws,
            // no request is made.
            path = "/users/search?q=" + URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) { return; }
        Api.get(path, new Api.Cb() {
            public void ok(JSONObject res) {
                // The response can arrive after the activity has started finishing, or after a
                // newer search, a clear or a pick, so it is dropped then.
                if (isFinishing() || searchResults == null || seq != searchSeq) return;
                // Old results are cleared first, so each response replaces the list instead of
                // appending to it.
                searchResults.removeAllViews();
                JSONArray items = res.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    Common.add(searchResults, Ui.text(AdminMembershipActivity.this,
                            "কোনো সদস্য পাওয়া যায়নি।", 13.5f, 0xFF64736A, Ui.sans()), 10);
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject u = items.optJSONObject(i);
                    if (u == null) continue;
                    TextView pick = Common.smallBtn(AdminMembershipActivity.this, "বেছে নিন", false);
                    View row = Common.userRow(AdminMembershipActivity.this, u, null, pick);
                    Common.add(searchResults, row, 10);
                    // One listener serves both the button and the whole row; choosing stores the
                    // user object, shows it in the label and hides the list.
                    View.OnClickListener pk = new View.OnClickListener() {
                        public void onClick(View v) {
                            selectedUser = u; searchSeq++;
                            selectedLabel.setText("দেবেন: " + u.optString("name") + " (@" + u.optString("username", "") + ")");
                            selectedLabel.setVisibility(View.VISIBLE);
                            searchResults.removeAllViews();
                        }
                    };
                    pick.setOnClickListener(pk);
                    row.setOnClickListener(pk);
                }
            }
            // Search failures show the server message as a long toast and leave the previous
            // results in place.
            public void err(String m, int c) { if (!isFinishing()) Common.toastLong(AdminMembershipActivity.this, m); }
        });
    }

    // ── Member card ───────────────────────────────────────────────────────────
    private View memberCard(final JSONObject m) {
        JSONObject user = m.optJSONObject("user");
        // until is compared with the current time in seconds, so it is read as Unix seconds; 0
        // means no expiry is known.
        long until = m.optLong("until", 0);
        // The server's active flag wins; only when it is missing is activity derived from until
        // lying in the future.
        boolean active = m.optBoolean("active", until > System.currentTimeMillis() / 1000);
        final String planName = m.optString("plan", "").trim();
        // With no user object the id is 0 and the name falls back to a generic label, so Extend
        // and Revoke would then send user_id 0.
        final int mid = (user != null) ? user.optInt("id", 0) : 0;
        final String mname = (user != null) ? user.optString("name", "সদস্য") : "সদস্য";

        LinearLayout card = Admin.card(this);
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Cards.avatarView(this, user != null ? user.optString("avatar", "") : "", 44));

        LinearLayout info = Ui.col(this);
        LinearLayout.LayoutParams ip = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        ip.weight = 1f; ip.leftMargin = Ui.dp(this, 11);
        row.addView(info, ip);
        info.addView(Ui.text(this, mname + (active ? "  👑" : ""), 15f, 0xFF17211C,
                Ui.sansBold()), Ui.lpMatchWrap());
        String planLine = (planName.isEmpty() ? "মেম্বারশিপ" : planName);
        // The expiry part appears only when until is set, and the remaining time only for active
        // members.
        if (until > 0) planLine += " · মেয়াদ: " + Common.dateTs(until) + (active ? " (" + Ui.remainingText(until) + ")" : "");
        info.addView(Ui.text(this, planLine, 12.5f, 0xFF64736A, Ui.sans()),
                Ui.lpMatchWrap());

        row.addView(Cards.chip(this, active ? "সক্রিয়" : "মেয়াদ শেষ",
                active ? 0xFFDFEEE5 : 0xFFFDECEA, active ? 0xFF08503A : 0xFFC93A26));
        card.addView(row, Ui.lpMatchWrap());
        Cards.authorTap(this, row, user);

        LinearLayout acts = Admin.actionPair(this, "মেয়াদ বাড়ান", "বাতিল করুন",
                new View.OnClickListener() {
                    public void onClick(View v) { extendDialog(mid, mname); }
                },
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Ui.confirm(AdminMembershipActivity.this,
                                "মেম্বারশিপ বাতিল", mname + "-এর মেম্বারশিপ এখনই বাতিল করবেন?",
                                "বাতিল করুন", new Runnable() {
                                    // Revoke sends 0 days, since the count has no meaning for that
                                    // action.
                                    public void run() { memberAct(mid, "revoke", 0); }
                                });
                    }
                });
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap(); ap.topMargin = Ui.dp(this, 12);
        card.addView(acts, ap);
        return card;
    }

    private void extendDialog(final int mid, String name) {
        final EditText d = Ui.field(this, "কত দিন বাড়াবেন?", false, true);
        // Prefilled with 30, so the common case needs one tap; the value is still parsed and
        // checked like typed input.
        d.setText("30");
        LinearLayout f = Ui.col(this);
        f.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), 0);
        f.addView(d, Ui.lpMatchWrap());
        new AlertDialog.Builder(this)
                .setTitle(name + " — মেয়াদ বাড়ান")
                .setView(f)
                .setPositiveButton("বাড়ান", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dd, int w) {
                        // Same rule as the grant form: anything that does not parse to at least 1
                        // is refused with a toast and nothing is sent.
                        long dy = parseNum(d.getText().toString(), -1L);
                        if (dy < 1) { Common.toast(AdminMembershipActivity.this, "দিনের সংখ্যা দিন"); return; }
                        memberAct(mid, "extend", dy);
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /**
     * Grant, extend and revoke share one endpoint and differ only in act and days; every success
     * reloads the screen, so the roster shows the new expiry.
     */
    private void memberAct(int userId, String act, long dy) {
        Admin.act(this, "/admin/membership/member/act",
                Common.obj("user_id", userId, "act", act, "days", dy), new Common.BodyCb() {
                    public void render(JSONObject r) { load(); }
                });
    }

    /** Lenient whole-number parse: keeps digits (Bangla digits included) and a leading minus,
     *  drops everything else; returns the fallback when nothing parseable remains. */
    static long parseNum(String s, long fallback) {
        // A null string returns the fallback directly, with no parsing.
        if (s == null) return fallback;
        StringBuilder sb = new StringBuilder();
        // A minus is kept only while nothing has been collected yet, so "a-5" gives -5, "5-3"
        // gives 53 and "--5" gives -5; every other character is ignored, so "1,200" gives 1200.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Bangla digits map to ASCII by their offset from U+09E6; for example '৩' is 0x09E9,
            // minus 0x09E6 gives 3, so '3' is appended.
            if (c >= '০' && c <= '৯') sb.append((char) ('0' + (c - 0x09E6)));
            else if ((c >= '0' && c <= '9') || (c == '-' && sb.length() == 0)) sb.append(c);
        }
        // No digits at all, or a lone minus, returns the fallback.
        if (sb.length() == 0 || "-".equals(sb.toString())) return fallback;
        try {
            // Values beyond the range of long make parseLong throw, and the catch returns the
            // fallback instead.
            return Long.parseLong(sb.toString());
        } catch (Exception e) {
            return fallback;
        }
    }
}
