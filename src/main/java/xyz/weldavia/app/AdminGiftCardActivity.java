/*
 * Lets an admin issue a gift card of a chosen point value to one selected user, then shows the
 * returned code. A click on the button runs issue(), which checks the input and opens a confirm
 * dialog. Confirming runs doIssue(), which posts to /admin/gift-card/issue, and its success
 * callback hands the reply to showResult(). The user picker and issue() share the one-element
 * holder, and the sending flag blocks a second request while one is in flight.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Admin gift card creator — issues a gift-card code directly to a chosen user. */
public class AdminGiftCardActivity extends Activity {
    private LinearLayout resultBox;
    private EditText amountF;                          // point amount
    /**
     * The picker is given this array so it can store the selected user's JSON in slot 0; issue()
     * reads a null slot as "no user picked".
     */
    private final JSONObject[] holder = new JSONObject[1];
    /**
     * Set true only in doIssue() and cleared in both the success and the error callback, so a
     * failed request still allows a retry.
     */
    private boolean sending = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Common.scaffold(this, "গিফট কার্ড দেওয়া");

        // ── header card ──
        LinearLayout header = Ui.col(this);
        header.setBackground(Premium.emeraldGold(this, 20));
        header.setElevation(Ui.dp(this, 3));
        header.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        header.addView(Ui.icon(this, R.drawable.ic_gift, 34, -599685));
        TextView title = Ui.text(this, "সদস্যকে গিফট কার্ড দিন", 19, Color.WHITE, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap();
        tlp.topMargin = Ui.dp(this, 10);
        header.addView(title, tlp);
        header.addView(Ui.text(this, "কত পয়েন্ট পাবেন সেটা আপনিই ঠিক করবেন। সদস্য অ্যাপে কোডটি রিডিম করলেই পয়েন্ট যোগ হবে।", 13, Ui.alpha(Color.WHITE, 220), Ui.sans()), Ui.lpMatchWrap());
        Common.add(root, header, 6);

        // ── form card ──
        LinearLayout form = Admin.card(this);
        Writer.label(this, form, "সদস্য বেছে নিন");
        // The selection is written into holder rather than returned; the third argument is passed
        // as null.
        form.addView(AdminTools.userPicker(this, holder, null), Ui.lpMatchWrap());
        amountF = Writer.labeledField(this, form, "পয়েন্টের পরিমাণ", "", "যেমন: ৫০০", false, true);
        Common.add(root, form, 14);

        TextView issue = Ui.primaryBtn(this, "গিফট কার্ড তৈরি করুন");
        Common.add(root, issue, 18);
        issue.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { issue(); } });

        // Added last, so results sit below the button; showResult() empties it first, so only the
        // latest code is visible.
        resultBox = Ui.col(this);
        root.addView(resultBox, Ui.lpMatchWrap());
    }

    private void issue() {
        // Ignores clicks while a request is pending.
        if (sending) return;
        if (holder[0] == null) { Common.toastLong(this, "আগে সদস্য বেছে নিন।"); return; }
        // Any text that comes back as zero or negative, for example empty input, is rejected by
        // the next check; "500" gives 500.
        final int amount = Writer.parseInt(amountF.getText().toString(), 0);
        if (amount <= 0) { Common.toastLong(this, "পয়েন্টের পরিমাণ লিখুন।"); amountF.requestFocus(); return; }
        // Captured now so the request goes to the user shown in the dialog, even if the picker
        // changes before the admin confirms.
        final JSONObject user = holder[0];
        Ui.confirm(this, "গিফট কার্ড দেবেন?", user.optString("name") + " পাবেন " + Ui.bn(amount) + " পয়েন্টের গিফট কার্ড।", "তৈরি করুন", new Runnable() {
            @Override public void run() { doIssue(user, amount); }
        });
    }

    private void doIssue(final JSONObject user, final int amount) {
        sending = true;
        // Only the user's id and the amount are sent; optInt gives 0 if the user JSON has no id.
        JSONObject body = Common.obj("user_id", user.optInt("id"), "amount", amount);
        Api.post("/admin/gift-card/issue", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // The flag is reset before the isFinishing check, so it never stays stuck when the
                // screen is closing.
                sending = false;
                if (isFinishing()) return;
                String msg = d.optString("message", "");
                // Shows the server's message when it sends a non-empty one, otherwise a generic
                // success text.
                Common.toastLong(AdminGiftCardActivity.this, msg.isEmpty() ? "গিফট কার্ড তৈরি হয়েছে" : msg);
                // The amount in the reply replaces the requested one when present, and a missing
                // code becomes "", which showResult() handles by leaving out the code box.
                showResult(user, d.optInt("amount", amount), d.optString("code", ""));
            }
            @Override public void err(String msg, int status) {
                sending = false;
                if (!isFinishing()) Common.toastLong(AdminGiftCardActivity.this, msg);
            }
        });
    }

    /** Render the issued code box with a tap-to-copy action. */
    private void showResult(JSONObject user, int amount, final String code) {
        // Removes any earlier result so repeated issues don't stack.
        resultBox.removeAllViews();
        LinearLayout box = Ui.col(this);
        box.setBackground(Premium.goldSurface(this, 18));
        box.setElevation(Ui.dp(this, 4));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));

        box.addView(Ui.icon(this, R.drawable.ic_gift, 36, -16040668));
        TextView who = Ui.text(this, user.optString("name") + " · " + Ui.bn(amount) + " পয়েন্ট", 16, -12767739, Ui.sansBold());
        who.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wlp = Ui.lpMatchWrap();
        wlp.topMargin = Ui.dp(this, 10);
        box.addView(who, wlp);

        // With no code, only the name and amount line is shown, with no copy action or hint.
        if (!code.isEmpty()) {
            final TextView codeView = Ui.text(this, code, 26, -16040668, Ui.sansBold());
            codeView.setGravity(Gravity.CENTER);
            codeView.setBackground(Ui.roundStroke(this, Ui.alpha(Color.WHITE, 170), 14, -7707384, 1.5f));
            codeView.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
            LinearLayout.LayoutParams clp = Ui.lp(-2, -2);
            clp.topMargin = Ui.dp(this, 12);
            clp.gravity = Gravity.CENTER_HORIZONTAL;
            box.addView(codeView, clp);

            codeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // getSystemService can return null, so the copy and its toast are skipped in
                    // that case.
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("gift-card", code));
                        Common.toast(AdminGiftCardActivity.this, "কোড কপি হয়েছে");
                    }
                }
            });
            TextView hint = Ui.text(this, "কোডে চাপ দিলে কপি হবে। সদস্য অ্যাপের গিফট কার্ড স্ক্রিনে রিডিম করতে পারবেন।", 12.5f, -7707384, Ui.sans());
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hlp = Ui.lpMatchWrap();
            hlp.topMargin = Ui.dp(this, 10);
            box.addView(hint, hlp);
        }
        Common.add(resultBox, box, 18);
    }
}
