/*
 * Lets an admin browse and search users, then act on one user through dialogs. load() fetches
 * /admin/users, adding a search parameter when the query is set, and renderList rebuilds the count
 * label and one card per user. Tapping a card opens a menu that leads through input and
 * confirmation dialogs to an Admin.act post for points, suspension or unsuspension. Every
 * successful action calls load() again, so the list always redraws from the server. The current
 * query q is shared by the search watcher, load, the stale-reply check and the label text.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin console - user management. GET /admin/users lists users (joined,
 * level/suspended, points, balance, posts, with optional search); tapping
 * a row opens actions: view profile, add/remove points, suspend, or lift a
 * suspension.
 */
public class AdminUsersActivity extends Activity {

    /**
     * Root container from the scaffold; the label, the search field and the list are added to it
     * once.
     */
    private LinearLayout body;
    /**
     * Holds only the cards, the empty view or the error box, and is cleared before each render.
     */
    private LinearLayout list;
    private TextView totalLabel;
    /**
     * Trimmed search text; when it is empty, the request has no search parameter.
     */
    private String q = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "ইউজার ম্যানেজমেন্ট");
        // Must run before load(), because load's callbacks write into list and totalLabel.
        renderShell();
        load();
    }

    private void renderShell() {
        totalLabel = Ui.text(this, "সদস্যদের তালিকা লোড হচ্ছে…", 14f, -10194070, Ui.sansSemi());
        Common.add(body, totalLabel, 6);

        EditText search = Ui.field(this, "নাম, ইউজারনেম বা ইমেইল দিয়ে খুঁজুন…", false, false);
        Common.add(body, search, 10);

        list = Ui.col(this);
        body.addView(list, Ui.lpMatchWrap());

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Each edit updates q and starts a new request, with no debounce; load's stale
                // check discards outdated replies.
                q = s.toString().trim();
                load();
            }
        });
    }

    private void load() {
        String ep = "/admin/users";
        if (!q.isEmpty()) {
            // If encoding throws, ep stays unfiltered and the request lists all users.
            try { ep += "?search=" + URLEncoder.encode(q, "UTF-8"); }
            catch (Exception ignored) {}
        }
        // Responses for an outdated query are dropped.
        final String fetched = q;
        Api.get(ep, new Api.Cb() {
            @Override
            public void ok(JSONObject d) {
                // Typing "ra" and then "ram" means the reply for "ra" is dropped even if it
                // arrives last, because fetched no longer equals q.
                if (isFinishing() || !fetched.equals(q)) return;
                renderList(d);
            }
            @Override
            public void err(String message, int status) {
                // The same guard keeps a stale failure from replacing newer results.
                if (isFinishing() || !fetched.equals(q)) return;
                list.removeAllViews();
                list.addView(Ui.errorBox(AdminUsersActivity.this, message, new View.OnClickListener() {
                    // Retry calls load() with whatever q holds at the time of the tap.
                    public void onClick(View v) { load(); }
                }));
            }
        });
    }

    private void renderList(JSONObject d) {
        // A missing total_users yields 0, which selects the plain item-count label below.
        int total = d.optInt("total_users");
        JSONArray items = d.optJSONArray("items");
        int shown = items != null ? items.length() : 0;
        // For example, total 120 and query "ram" with 3 items shows the total plus "3 found";
        // without a query only the total shows; with total 0 only the item count shows.
        totalLabel.setText(total > 0
                ? "মোট সদস্য: " + Ui.bn(Integer.valueOf(total)) + " জন"
                    + (q.isEmpty() ? "" : "  ·  খোঁজে পাওয়া গেছে " + Ui.bn(Integer.valueOf(shown)) + " জন")
                : Ui.bn(Integer.valueOf(shown)) + " জন সদস্য");

        list.removeAllViews();
        if (items == null || items.length() == 0) {
            list.addView(Admin.emptyView(this,
                    "কোনো সদস্য পাওয়া যায়নি।\nঅন্য নাম দিয়ে খুঁজে দেখুন।"));
            return;
        }

        for (int i = 0; i < items.length(); i++) {
            final JSONObject u = items.optJSONObject(i);
            // Entries that are not objects are skipped without a card.
            if (u == null) continue;
            Common.add(list, userCard(u), 12);
        }
    }

    private View userCard(final JSONObject u) {
        LinearLayout card = Admin.card(this);
        // Only chooses the chip: the suspended chip replaces the level chip, and the level chip
        // needs a non-empty level_name.
        boolean banned = u.optBoolean("banned", false);

        LinearLayout head = Ui.row(this);
        head.addView(Cards.avatarView(this, u.optString("avatar", ""), 48));
        LinearLayout info = Ui.col(this);
        LinearLayout.LayoutParams ip = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ip.weight = 1f;
        ip.leftMargin = Ui.dp(this, 12);
        head.addView(info, ip);

        // is_member appends a crown mark after the name.
        String memberMark = u.optBoolean("is_member", false) ? "  👑" : "";
        info.addView(Ui.text(this, u.optString("name", "") + memberMark, 16f, -15261412, Ui.sansBold()),
                Ui.lpMatchWrap());
        String handle = "@" + u.optString("username", "");
        String email = u.optString("email", "");
        // The email and its separator are left out when the email is empty.
        String sub = email.isEmpty() ? handle : (handle + "  ·  " + email);
        TextView subT = Ui.text(this, sub, 12.5f, -10194070, Ui.sans());
        subT.setMaxLines(1);
        subT.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(subT, Ui.lpMatchWrap());

        if (banned) {
            head.addView(Cards.chip(this, "সাসপেন্ড", -135958, -3589594));
        } else {
            String lvl = u.optString("level_name", "");
            if (!lvl.isEmpty())
                head.addView(Cards.chip(this, "লেভেল " + Ui.bn(Integer.valueOf(u.optInt("level"))) + " · " + lvl,
                        -2101531, -16232390));
        }
        card.addView(head, Ui.lpMatchWrap());

        // Points, balance, post count and join date line.
        String stats = "পয়েন্ট " + Ui.bn(u.optInt("points"))
                + "  ·  ব্যালান্স " + Ui.bnMoney(u.optDouble("balance"))
                + " টাকা  ·  লেখা " + Ui.bn(u.optInt("posts"));
        String joined = u.optString("joined", "");
        // joined may be numeric or text. optLong gives a positive number for numeric values, which
        // is formatted with dateTs. Any other non-empty value except "0" is passed to bnDate as
        // text.
        long ts = u.optLong("joined");
        if (ts > 0) stats += "  ·  যোগ দিয়েছেন " + Common.dateTs(ts);
        else if (!joined.isEmpty() && !"0".equals(joined))
            stats += "  ·  যোগ দিয়েছেন " + Ui.bnDate(joined);
        Admin.addTop(card, Ui.text(this, stats, 13f, -10194070, Ui.sans()), 10);

        card.setOnClickListener(new View.OnClickListener() {
            // The card captures the JSON of this render; an action's reload() builds new cards
            // from fresh data.
            public void onClick(View v) { userActions(u); }
        });
        return card;
    }

    private void userActions(final JSONObject u) {
        // The flag picks the third label only; the click handler reads the same flag again to pick
        // unsuspend or suspend.
        boolean banned = u.optBoolean("banned", false);
        final String[] opts = new String[] {
                "প্রোফাইল দেখুন",
                "পয়েন্ট দিন / কাটুন",
                banned ? "সাসপেন্ড তুলুন" : "সাসপেন্ড করুন"
        };
        new AlertDialog.Builder(this)
                .setTitle(u.optString("name", ""))
                .setItems(opts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the opts order: 0 opens the profile, 1 opens the points
                        // dialog, and 2 toggles suspension.
                        if (which == 0) Cards.openAuthor(AdminUsersActivity.this,
                                u.optInt("id"), u.optString("name", ""));
                        else if (which == 1) pointsDialog(u);
                        else {
                            if (u.optBoolean("banned", false)) unsuspend(u);
                            else suspend(u);
                        }
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private void pointsDialog(final JSONObject u) {
        final EditText delta = Ui.field(this, "যেমন: ১০০ বা -৫০", false, false);
        delta.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), 0);
        col.addView(Ui.text(this, u.optString("name", "") + "-এর বর্তমান পয়েন্ট: "
                        + Ui.bn(Integer.valueOf(u.optInt("points"))) + "\nযোগ করতে ধনাত্মক, কাটতে ঋণাত্মক সংখ্যা লিখুন।",
                13.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());
        Common.add(col, delta, 10);

        new AlertDialog.Builder(this)
                .setTitle("পয়েন্ট দিন / কাটুন")
                .setView(col)
                .setPositiveButton("প্রয়োগ করুন", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int d;
                        String s0 = delta.getText().toString().trim();
                        // Convert Bengali digits to ASCII digits before parsing.
                        StringBuilder western = new StringBuilder();
                        for (int i0 = 0; i0 < s0.length(); i0++) {
                            char c = s0.charAt(i0);
                            // Maps Bengali digits U+09E6 to U+09EF onto '0' to '9' and keeps every
                            // other character, so "-৫০" becomes "-50".
                            if (c >= '\u09E6' && c <= '\u09EF') c = (char) ('0' + (c - '\u09E6'));
                            western.append(c);
                        }
                        // Empty input, stray characters or values outside the int range throw
                        // here. The user then gets a toast, and the dialog still closes.
                        try { d = Integer.parseInt(western.toString()); }
                        catch (Exception e) {
                            Common.toast(AdminUsersActivity.this, "সঠিক সংখ্যা লিখুন");
                            return;
                        }
                        // A zero delta is refused before asking for confirmation.
                        if (d == 0) {
                            Common.toast(AdminUsersActivity.this, "শূন্য পয়েন্টে কিছু বদলাবে না");
                            return;
                        }
                        final int dlt = d;
                        // The message shows the magnitude and its direction, so -50 reads as 50
                        // being reduced.
                        Ui.confirm(AdminUsersActivity.this, "নিশ্চিত করুন",
                                u.optString("name", "") + "-এর পয়েন্ট "
                                        + (dlt > 0
                                                ? Ui.bn(Integer.valueOf(dlt)) + " বাড়ানো হবে।"
                                                : Ui.bn(Integer.valueOf(-dlt)) + " কমানো হবে।"),
                                "প্রয়োগ করুন", new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posts user_id with the signed delta, then reloads so the
                                        // card shows the points stored on the server.
                                        Admin.act(AdminUsersActivity.this, "/admin/user/points",
                                                Common.obj("user_id", u.optInt("id"),
                                                        "delta", dlt),
                                                new Common.BodyCb() {
                                                    public void render(JSONObject r) { load(); }
                                                });
                                    }
                                });
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private void suspend(final JSONObject u) {
        // Runs in order: collect a reason, confirm, then post; nothing is sent if either dialog is
        // cancelled.
        Admin.reasonDialog(this, "সাসপেন্ডের কারণ",
                "কারণ লিখুন (সদস্য লগইন করতে পারবেন না)…",
                "সাসপেন্ড করুন", false, new Admin.TextCb() {
                    @Override
                    public void onText(final String reason) {
                        Ui.confirm(AdminUsersActivity.this, "সাসপেন্ড করবেন?",
                                u.optString("name", "") + " আর লগইন করতে পারবেন না।",
                                "সাসপেন্ড করুন", new Runnable() {
                                    @Override
                                    public void run() {
                                        Admin.act(AdminUsersActivity.this, "/admin/user/suspend",
                                                Common.obj("user_id", u.optInt("id"),
                                                        "reason", reason),
                                                new Common.BodyCb() {
                                                    public void render(JSONObject r) { load(); }
                                                });
                                    }
                                });
                    }
                });
    }

    private void unsuspend(final JSONObject u) {
        // Lifting a suspension needs only a confirmation and sends no reason.
        Ui.confirm(this, "সাসপেন্ড তুলবেন?",
                u.optString("name", "") + " আবার লগইন করতে পারবেন।",
                "সাসপেন্ড তুলুন", new Runnable() {
                    @Override
                    public void run() {
                        Admin.act(AdminUsersActivity.this, "/admin/user/unsuspend",
                                Common.obj("user_id", u.optInt("id")), new Common.BodyCb() {
                                    public void render(JSONObject r) { load(); }
                                });
                    }
                });
    }
}
