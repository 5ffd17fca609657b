/*
 * Builds, in code, either a sign-up form or a password-reset request form, depending on the "mode"
 * extra. It validates the input locally and posts it to "/register" or "/password-reset" through
 * Api. When the reply carries a pending token, it opens OtpActivity with that token and the
 * related fields. The mode flag, the field references, the button, the progress bar and the error
 * label are all set in onCreate and then shared by the submit handlers and the busy and error
 * helpers.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** রেজিস্ট্রেশন ও পাসওয়ার্ড রিসেট অনুরোধ। সফল হলে OTP স্ক্রিন খোলে। */
public class RegisterActivity extends Activity {

    /**
     * Read once in onCreate and never changed afterwards, so the form layout and the submit path
     * stay fixed for this activity's lifetime.
     */
    private boolean resetMode = false;
    /**
     * Only the fields for the current mode are created; the others remain null. The handlers
     * therefore depend on the click dispatch sending each mode only to its own method.
     */
    private EditText nameField, usernameField, emailField, passField, confirmField, refField, loginField;
    private Button submitBtn;
    private ProgressBar progress;
    private TextView errorText;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.initFonts(this);
        // Only the exact string "reset" selects reset mode; a missing extra or any other value
        // gives the registration form.
        resetMode = "reset".equals(getIntent().getStringExtra("mode"));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF063B2A);
        // Lets the content stretch to the full screen height when it is shorter than the screen,
        // so the dark background covers everything.
        scroll.setFillViewport(true);

        LinearLayout root = Ui.col(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 40));
        Ui.applyInsets(root, true, true);
        scroll.addView(root, Ui.lpMatchWrap());

        // top bar
        LinearLayout top = Ui.row(this);
        ImageView back = Ui.icon(this, R.drawable.ic_arrow_back, 24, 0xFFFFFFFF);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        back.setLayoutParams(Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back);
        View spacer = new View(this);
        // A zero-width view with weight 1 takes up the leftover row width, which keeps the back
        // icon pinned to the start edge.
        LinearLayout.LayoutParams sp = Ui.lp(0, 1); sp.weight = 1; top.addView(spacer, sp);
        root.addView(top, Ui.lpMatchWrap());

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        LinearLayout.LayoutParams llp = Ui.lp(Ui.dp(this, 84), Ui.dp(this, 84));
        llp.topMargin = Ui.dp(this, 6);
        root.addView(logo, llp);

        TextView title = Ui.text(this,
                resetMode ? "পাসওয়ার্ড ফিরে পান" : "নতুন অ্যাকাউন্ট খুলুন",
                26, 0xFFFFFFFF, Ui.serifBold());
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this, 12);
        root.addView(title, tlp);

        TextView sub = Ui.text(this,
                resetMode ? "ইউজারনেম বা ইমেইল দিন — ইমেইলে যাচাই কোড পাঠানো হবে"
                          : "অ্যাকাউন্ট খুললেই গল্প পড়া, কুইজ খেলা আর পয়েন্ট আয় শুরু",
                14, Ui.alpha(0xFFFFFFFF, 190), Ui.sans());
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap(); slp.topMargin = Ui.dp(this, 4); slp.bottomMargin = Ui.dp(this, 24);
        root.addView(sub, slp);

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this,20), Ui.dp(this,20), Ui.dp(this,20), Ui.dp(this,20));
        root.addView(card, Ui.lpMatchWrap());

        // Each field passes first=true or false so that only the top label sits flush against the
        // card padding.
        if (resetMode) {
            loginField = addField(card, "ইউজারনেম বা ইমেইল", "আপনার ইউজারনেম বা ইমেইল", InputType.TYPE_CLASS_TEXT, true);
        } else {
            nameField = addField(card, "আপনার নাম", "যেমন: রফিকুল ইসলাম",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, true);
            usernameField = addField(card, "ইউজারনেম (ইংরেজি অক্ষর, সংখ্যা ও _)",
                    "যেমন: rafikul_24", InputType.TYPE_CLASS_TEXT, false);
            emailField = addField(card, "ইমেইল", "you@example.com",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
            passField = addField(card, "পাসওয়ার্ড (কমপক্ষে ৬ অক্ষর)", "নতুন পাসওয়ার্ড",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false);
            confirmField = addField(card, "পাসওয়ার্ড আবার লিখুন", "পাসওয়ার্ড আবার",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false);
            refField = addField(card, "রেফার কোড (ঐচ্ছিক)", "বন্ধুর রেফার কোড থাকলে দিন",
                    InputType.TYPE_CLASS_TEXT, false);
        }

        // Starts hidden and is shown only by showError. Validation failures and server failures
        // share this one label, so a newer message replaces the older one.
        errorText = Ui.text(this, "", 13.5f, 0xFFC93A26, Ui.sansSemi());
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = Ui.lpMatchWrap(); elp.topMargin = Ui.dp(this, 14);
        card.addView(errorText, elp);

        submitBtn = new Button(this);
        submitBtn.setText(resetMode ? "যাচাই কোড পাঠান" : "অ্যাকাউন্ট খুলুন");
        submitBtn.setTypeface(Ui.sansBold());
        submitBtn.setTextSize(16);
        submitBtn.setTextColor(0xFFFFFFFF);
        submitBtn.setBackground(Ui.round(this, 0xFF0B6E4F, 12));
        submitBtn.setAllCaps(false);
        LinearLayout.LayoutParams bp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        bp.topMargin = Ui.dp(this, 20);
        card.addView(submitBtn, bp);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            // Sends the click to the handler that matches the fields built for this mode.
            public void onClick(View v) { if (resetMode) doResetRequest(); else doRegister(); }
        });

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams plp = Ui.lp(Ui.dp(this,28), Ui.dp(this,28));
        plp.topMargin = Ui.dp(this,14); plp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(progress, plp);

        if (!resetMode) {
            TextView note = Ui.text(this, "অ্যাকাউন্ট খুললে আপনার ইমেইলে ৬ সংখ্যার যাচাই কোড যাবে।",
                    12.5f, Ui.alpha(0xFFFFFFFF, 170), Ui.sans());
            note.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nlp = Ui.lpMatchWrap(); nlp.topMargin = Ui.dp(this,18);
            root.addView(note, nlp);
        }

        setContentView(scroll);
    }

    /**
     * Adds a label and then a single-line input to the card, and returns the input so the caller
     * can read it later. When first is false, a 16dp top margin separates this label from the
     * previous field; when first is true, no extra gap is added.
     */
    private EditText addField(LinearLayout card, String label, String hint, int inputType, boolean first) {
        TextView lab = Ui.text(this, label, 13, 0xFF64736A, Ui.sansSemi());
        if (!first) {
            LinearLayout.LayoutParams l = Ui.lpMatchWrap(); l.topMargin = Ui.dp(this, 16);
            card.addView(lab, l);
        } else {
            card.addView(lab);
        }
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTypeface(Ui.sans());
        et.setTextSize(15.5f);
        et.setTextColor(0xFF17211C);
        et.setHintTextColor(Ui.alpha(0xFF64736A, 160));
        et.setSingleLine(true);
        et.setInputType(inputType);
        et.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 12, 0xFFE2DAC6, 1));
        et.setPadding(Ui.dp(this,14), Ui.dp(this,13), Ui.dp(this,14), Ui.dp(this,13));
        LinearLayout.LayoutParams e = Ui.lpMatchWrap(); e.topMargin = Ui.dp(this, 6);
        card.addView(et, e);
        return et;
    }

    /**
     * Checks the fields in a fixed order. The first check that fails shows its message and
     * returns, so no request is sent until every check passes.
     */
    private void doRegister() {
        String name = nameField.getText().toString().trim();
        String username = usernameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        // The passwords are not trimmed, so leading or trailing spaces count toward the
        // six-character minimum and must match in both fields.
        String pass = passField.getText().toString();
        String pass2 = confirmField.getText().toString();
        String ref = refField.getText().toString().trim();

        if (name.isEmpty()) { showError("আপনার নাম লিখুন।"); return; }
        // The whole string must be 3 to 30 letters, digits or underscores. For example, "ab" fails
        // on length and "rafi-24" fails on the hyphen.
        if (!username.matches("[A-Za-z0-9_]{3,30}")) { showError("ইউজারনেমে শুধু ইংরেজি অক্ষর, সংখ্যা ও আন্ডারস্কোর (_) চলবে, কমপক্ষে ৩ অক্ষর।"); return; }
        if (!(email.contains("@") && email.contains(".") && email.indexOf('@') >= 1 && email.lastIndexOf('.') >= email.indexOf('@') + 2)) {
            showError("সঠিক ইমেইল ঠিকানা লিখুন।"); return;
        }
        if (pass.length() < 6) { showError("পাসওয়ার্ড কমপক্ষে ৬ অক্ষরের হতে হবে।"); return; }
        if (!pass.equals(pass2)) { showError("দুইবার লেখা পাসওয়ার্ড মিলছে না।"); return; }

        // Disables the button before the request goes out, so repeated taps cannot send duplicate
        // registrations while one is pending.
        setBusy(true);
        errorText.setVisibility(View.GONE);
        JSONObject body = Common.obj("name", name, "username", username, "email", email, "password", pass);
        // The referral code is sent only when it is non-empty; a failure from put is swallowed,
        // and the request then goes without it.
        if (!ref.isEmpty()) { try { body.put("ref_code", ref); } catch (Exception ignored) {} }
        Api.post("/register", body, new Api.Cb() {
            public void ok(JSONObject d) {
                setBusy(false);
                String pt = d.optString("pending_token", "");
                // Rejects both an empty token and the literal text "null", so a JSON null value
                // does not lead to the OTP screen.
                if (!pt.isEmpty() && !"null".equals(pt)) {
                    Intent i = new Intent(RegisterActivity.this, OtpActivity.class);
                    i.putExtra("mode", "register"); i.putExtra("pending_token", pt);
                    i.putExtra("email_masked", d.optString("email_masked", ""));
                    i.putExtra("message", d.optString("message", ""));
                    // This activity is not finished here, so pressing back on the OTP screen
                    // returns to the filled-in form.
                    startActivity(i);
                } else {
                    String m = d.optString("message", "");
                    showError(m.isEmpty() ? "অ্যাকাউন্ট খোলা যায়নি। আবার চেষ্টা করুন।" : m);
                }
            }
            // Shows the message from the failure callback; the code c is not used.
            public void err(String m, int c) { setBusy(false); showError(m); }
        });
    }

    /**
     * The login field is only checked for being non-empty; whether it is a username or an email
     * address is left to the server.
     */
    private void doResetRequest() {
        String login = loginField.getText().toString().trim();
        if (login.isEmpty()) { showError("ইউজারনেম বা ইমেইল লিখুন।"); return; }
        setBusy(true);
        errorText.setVisibility(View.GONE);
        Api.post("/password-reset", Common.obj("login", login), new Api.Cb() {
            public void ok(JSONObject d) {
                setBusy(false);
                String pt = d.optString("pending_token", "");
                String msg = d.optString("message", "");
                if (!pt.isEmpty() && !"null".equals(pt)) {
                    Intent i = new Intent(RegisterActivity.this, OtpActivity.class);
                    i.putExtra("mode", "reset"); i.putExtra("pending_token", pt);
                    i.putExtra("email_masked", d.optString("email_masked", ""));
                    // Besides the token and masked email, the entered login is forwarded, unlike
                    // in the registration path.
                    i.putExtra("message", msg); i.putExtra("login", login);
                    startActivity(i);
                } else {
                    // A successful reply without a usable token falls back to the server message,
                    // or to a default "no account found" text when that message is empty.
                    showError(msg.isEmpty() ? "এই তথ্যে কোনো অ্যাকাউন্ট পাওয়া যায়নি।" : msg);
                }
            }
            public void err(String m, int c) { setBusy(false); showError(m); }
        });
    }

    /**
     * Both success and failure callbacks call this with false, so the button is re-enabled and the
     * spinner hidden whatever the outcome.
     */
    private void setBusy(boolean busy) {
        submitBtn.setEnabled(!busy);
        submitBtn.setAlpha(busy ? 0.6f : 1f);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void showError(String msg) { errorText.setText(msg); errorText.setVisibility(View.VISIBLE); }
}
