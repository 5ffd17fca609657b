/*
 * Admin screen that lists pending withdraw requests and lets the admin approve or reject each one.
 * `load` fetches `/admin/withdraw` and hands the JSON to `renderList`, which adds a refresh row, a
 * summary line and one card per request built by `wdCard`. Each card's buttons go through
 * `confirmAct`, which shows a confirmation dialog, posts the decision and then removes that card
 * from `list`. The `list` field is set on each render and read later when a card is dismissed, so
 * a decision can only follow a completed render.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** অ্যাডমিন → উইথড্র অনুরোধ অনুমোদন/বাতিল। */
public class AdminWithdrawActivity extends Activity {

    /**
     * Root container returned by `Common.scaffold`; `load` and every render add their views here.
     */
    private LinearLayout body;
    /**
     * Holds the summary and the request cards; `confirmAct` removes finished cards from it, so it
     * must point at the list from the latest render.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body = Common.scaffold(this, "উইথড্র অনুরোধ");
        load();
    }

    private void load() {
        // Passes `load` itself as one callback and `renderList` as the handler that receives the
        // response JSON.
        Common.fetch(this, body, "/admin/withdraw", this::load, this::renderList);
    }

    private void renderList(JSONObject d) {
        // The refresh row calls `load` again, so a full reload goes back through the same
        // fetch-and-render path.
        Common.add(body, Admin.refreshRow(this, v -> load()), 6);
        list = Ui.col(this);
        body.addView(list, Ui.lpMatchWrap());

        JSONArray items = d.optJSONArray("items");
        // A missing or empty `items` array shows the empty-state text; the summary and cards are
        // skipped.
        if (items == null || items.length() == 0) {
            list.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ উইথড্র অনুরোধ নেই 🎉"));
            return;
        }
        // Sums every request's `amount` so the admin sees the total to send; for example, amounts
        // 500 and 250.5 give 750.5 in the summary.
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            if (r != null) total += r.optDouble("amount");
        }
        TextView summary = Ui.text(this,
                Ui.bn(items.length()) + "টি অনুরোধ · মোট " + Ui.bnMoney(total) + " টাকা পাঠাতে হবে",
                14, 0xFF64736A, Ui.sansSemi());
        Common.add(list, summary, 12);
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            // Null entries are skipped here and in the sum, but the count in the summary still
            // uses the full array length.
            if (r != null) Common.add(list, wdCard(r), 14);
        }
    }

    private View wdCard(final JSONObject r) {
        final LinearLayout c = Admin.card(this);
        JSONObject u = r.optJSONObject("user");
        String date = r.optString("date", "");
        // Header line built from the request's `user` object, which may be null if the key is
        // absent.
        c.addView(Admin.authorLine(this, u, 0L), Ui.lpMatchWrap());

        LinearLayout amtRow = Ui.row(this);
        amtRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView big = Ui.text(this, Ui.bnMoney(r.optDouble("amount")) + " টাকা", 24,
                0xFF08503A, Ui.serifBold());
        LinearLayout.LayoutParams bigLp = Ui.lp(0, -2);
        bigLp.weight = 1f;
        amtRow.addView(big, bigLp);
        amtRow.addView(Cards.chip(this, Admin.methodBn(r.optString("method", "")), 0xFFF6EBCB, 0xFFB07D10));
        Admin.addTop(c, amtRow, 12);
        String sub = "ফি: " + Ui.bnMoney(r.optDouble("fee")) + " টাকা";
        // The date is appended only when present, so a request without `date` shows just the fee.
        if (!date.isEmpty()) sub += "  ·  " + Ui.bnDate(date);
        Admin.addTop(c, Ui.text(this, sub, 13, 0xFF64736A, Ui.sans()), 4);

        // Account-number callout; tapping it copies the number to the clipboard
        final String account = r.optString("account", "");
        LinearLayout acctBox = Ui.row(this);
        acctBox.setBackground(Ui.round(this, 0xFFF7F3EA, 12));
        acctBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout acctCol = Ui.col(this);
        LinearLayout.LayoutParams acctLp = Ui.lp(0, -2);
        acctLp.weight = 1f;
        acctBox.addView(acctCol, acctLp);
        acctCol.addView(Ui.text(this, "অ্যাকাউন্ট নম্বর", 12, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        // Shows the display form from `Ui.bn`, while the clipboard below receives the raw
        // `account` string as the server sent it.
        TextView acct = Ui.text(this, Ui.bn(account), 18, 0xFF17211C, Ui.sansBold());
        acct.setTextIsSelectable(true);
        acctCol.addView(acct, Ui.lpMatchWrap());
        acctBox.addView(Ui.icon(this, R.drawable.ic_content_copy, 20, 0xFF0B6E4F));
        acctBox.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // `getSystemService` can return null; in that case nothing is copied and no toast is
            // shown.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("account", account));
                Common.toast(AdminWithdrawActivity.this, "অ্যাকাউন্ট নম্বর কপি হয়েছে");
            }
        });
        Admin.addTop(c, acctBox, 12);

        // Both buttons capture the same request JSON and card view, so the chosen decision removes
        // exactly this card.
        Admin.addTop(c, Admin.actionPair(this, "অনুমোদন করুন", "বাতিল করুন",
                v -> confirmAct(r, c, true),
                v -> confirmAct(r, c, false)), 14);
        return c;
    }

    private void confirmAct(final JSONObject r, final View c, final boolean approve) {
        JSONObject u = r.optJSONObject("user");
        final String name = u != null ? u.optString("name", "") : "";
        final String amt = Ui.bnMoney(r.optDouble("amount"));
        final String method = Admin.methodBn(r.optString("method", ""));
        final String account = Ui.bn(r.optString("account", ""));
        // This local `body` string shadows the `body` layout field for the rest of the method. The
        // approve text asks the admin to confirm the money has been sent, and the reject text
        // tells them the amount plus fee goes back to the user's wallet.
        String body = approve
                ? name + "-কে " + method + " (" + account + ") নম্বরে " + amt + " টাকা পাঠানোর অনুরোধ অনুমোদিত হবে।"
                  + " টাকা পাঠানো হয়েছে নিশ্চিত হয়ে অনুমোদন করুন।"
                : name + "-এর " + amt + " টাকার অনুরোধ বাতিল হবে এবং ফিসহ পুরো টাকা তাঁর ওয়ালেট ব্যালেন্সে ফেরত যাবে।";
        // Nothing is posted until the admin confirms. The request body is `req_id` plus a boolean
        // `approve`, so one endpoint handles both decisions.
        Ui.confirm(this, approve ? "উইথড্র অনুমোদন করবেন?" : "উইথড্র বাতিল করবেন?", body,
                approve ? "অনুমোদন করুন" : "বাতিল করুন",
                () -> Admin.act(this, "/admin/withdraw/act",
                        Common.obj("req_id", r.optString("id"), "approve", approve),
                        new Common.BodyCb() {
                            @Override public void render(JSONObject d) {
                                // Runs only on a successful response. It drops the card from the
                                // current `list` and passes the same empty-state text that
                                // `renderList` uses.
                                Admin.removeCard(list, c, "কোনো অপেক্ষমাণ উইথড্র অনুরোধ নেই 🎉");
                            }
                        }));
    }
}
