/*
 * Builds the email-verification screen in code and reads its mode, pending token and login from
 * the launching Intent. It sends the entered six-digit code to either the signup or the
 * password-reset verify endpoint through Api.post. A reply that carries a token is stored through
 * Session.save and AppData.user, and MainActivity then starts in a fresh task. A 60-second
 * CountDownTimer gates the resend link: it starts in onCreate, restarts after each successful
 * resend and is cancelled in onDestroy. In reset mode a resend requests a new code by login and
 * replaces pendingToken, so later verifies send the new token.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Email-verification screen, used for both signup verification and password
 * reset. Submits the 6-digit code (plus, for reset, the new password) with the
 * pending token and logs the user in on success.
 */
public class OtpActivity extends Activity {

    /**
     * Set once in onCreate; it chooses the extra password fields, the Done-key target, both
     * endpoints and the success toast.
     */
    private boolean resetMode = false;
    /**
     * Sent with every verify and every signup resend; null extras become empty strings so the JSON
     * bodies never hold null, and a reset-mode resend may overwrite it.
     */
    private String pendingToken = "";
    /**
     * Read only by the reset-mode resend, which asks for a fresh code by login.
     */
    private String login = "";

    /**
     * passField and confirmField are created only in reset mode and stay null otherwise; doVerify
     * reads them only when resetMode is true.
     */
    private EditText codeField, passField, confirmField;
    private TextView errorText, resendBtn;
    private Button verifyBtn;
    private ProgressBar progress;
    /**
     * Holds the running timer so startCooldown can cancel it before making a new one and onDestroy
     * can stop it.
     */
    private CountDownTimer cooldown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        // Any mode value other than exactly "reset", including a missing extra, gives signup mode.
        resetMode = "reset".equals(getIntent().getStringExtra("mode"));
        pendingToken = getIntent().getStringExtra("pending_token");
        if (pendingToken == null) pendingToken = "";
        login = getIntent().getStringExtra("login");
        if (login == null) login = "";
        String emailMasked = getIntent().getStringExtra("email_masked");
        String msg = getIntent().getStringExtra("message");

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF063B2A);
        sv.setFillViewport(true);
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 28), Ui.dp(this, 40));
        Ui.applyInsets(col, true, true);
        sv.addView(col, Ui.lpMatchWrap());

        // ── top bar: back (start) ───────────────────────────────────────────
        LinearLayout top = Ui.row(this);
        ImageView back = Ui.icon(this, R.drawable.ic_arrow_back, 24, 0xFFFFFFFF);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        back.setLayoutParams(Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        // Going back only closes this screen; no request is sent.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back);
        View sp = new View(this);
        // A zero-width spacer with weight 1 takes the rest of the row, which keeps the back icon
        // at the start.
        LinearLayout.LayoutParams splp = Ui.lp(0, 1); splp.weight = 1;
        top.addView(sp, splp);
        col.addView(top, Ui.lpMatchWrap());

        // ── icon tile ───────────────────────────────────────────────────────
        LinearLayout mark = Ui.col(this);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 36), 22));
        mark.addView(Ui.icon(this, R.drawable.ic_mail, 36, 0xFFF6EBCB));
        LinearLayout.LayoutParams marklp = Ui.lp(Ui.dp(this, 76), Ui.dp(this, 76));
        marklp.topMargin = Ui.dp(this, 18);
        col.addView(mark, marklp);

        TextView head = Ui.text(this, "ইমেইল যাচাই করুন", 26, 0xFFFFFFFF, Ui.serifBold());
        head.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headlp = Ui.lpMatchWrap();
        headlp.topMargin = Ui.dp(this, 16);
        col.addView(head, headlp);

        // A non-empty message from the caller replaces the default explanatory text.
        String body = (msg == null || msg.isEmpty()) ? "আপনার ইমেইলে ৬ সংখ্যার একটি যাচাই কোড পাঠানো হয়েছে।" : msg;
        // Also skips the literal text "null", so that word is never shown as an address.
        if (emailMasked != null && !emailMasked.isEmpty() && !"null".equals(emailMasked)) {
            body += "\nকোড গেছে: " + emailMasked;
        }
        TextView sub = Ui.text(this, body, 14, Ui.alpha(0xFFFFFFFF, 200), Ui.sans());
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sublp = Ui.lpMatchWrap();
        sublp.topMargin = Ui.dp(this, 6);
        sublp.bottomMargin = Ui.dp(this, 24);
        col.addView(sub, sublp);

        // ── form card ───────────────────────────────────────────────────────
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        col.addView(card, Ui.lpMatchWrap());

        card.addView(Ui.text(this, "যাচাই কোড", 13, 0xFF64736A, Ui.sansSemi()));
        codeField = new EditText(this);
        codeField.setHint("৬ সংখ্যার কোড");
        codeField.setTypeface(Ui.sansBold());
        codeField.setTextSize(22);
        codeField.setTextColor(0xFF17211C);
        codeField.setHintTextColor(Ui.alpha(0xFF64736A, 140));
        codeField.setGravity(Gravity.CENTER);
        // The numeric keyboard limits typing, but pasted text can still hold other characters,
        // which is why doVerify normalizes and validates.
        codeField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeField.setSingleLine(true);
        codeField.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 12, 0xFFE2DAC6, 1));
        codeField.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
        LinearLayout.LayoutParams codeLp = Ui.lpMatchWrap();
        codeLp.topMargin = Ui.dp(this, 6);
        card.addView(codeField, codeLp);

        // In reset mode the keyboard's Done action sits on the last field, the confirmation; in
        // signup mode the code field submits directly.
        if (resetMode) {
            passField = addField(card, "নতুন পাসওয়ার্ড (কমপক্ষে ৬ অক্ষর)", "নতুন পাসওয়ার্ড");
            confirmField = addField(card, "নতুন পাসওয়ার্ড আবার লিখুন", "পাসওয়ার্ড আবার");
            confirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) { doVerify(); return true; }
                    return false;
                }
            });
        } else {
            codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) { doVerify(); return true; }
                    return false;
                }
            });
        }

        errorText = Ui.text(this, "", 13.5f, 0xFFC93A26, Ui.sansSemi());
        // Hidden until showError fills it; each new verify or resend hides it again.
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams errlp = Ui.lpMatchWrap();
        errlp.topMargin = Ui.dp(this, 14);
        card.addView(errorText, errlp);

        verifyBtn = new Button(this);
        verifyBtn.setText(resetMode ? "পাসওয়ার্ড বদলে লগইন করুন" : "যাচাই করে অ্যাকাউন্ট খুলুন");
        verifyBtn.setTypeface(Ui.sansBold());
        verifyBtn.setTextSize(16);
        verifyBtn.setTextColor(0xFFFFFFFF);
        verifyBtn.setBackground(Ui.round(this, 0xFF0B6E4F, 12));
        verifyBtn.setAllCaps(false);
        LinearLayout.LayoutParams btnlp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        btnlp.topMargin = Ui.dp(this, 20);
        card.addView(verifyBtn, btnlp);
        // Same entry point as the keyboard Done action, so both paths run identical validation.
        verifyBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doVerify(); } });

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams plp = Ui.lp(Ui.dp(this, 28), Ui.dp(this, 28));
        plp.topMargin = Ui.dp(this, 14);
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(progress, plp);

        resendBtn = Ui.text(this, "কোড পাননি? আবার পাঠান", 14.5f, 0xFFB07D10, Ui.sansBold());
        resendBtn.setGravity(Gravity.CENTER);
        resendBtn.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 8));
        // The resend link sits in the outer column, not the card; its enabled state doubles as the
        // cooldown flag that doResend checks.
        col.addView(resendBtn, Ui.lpMatchWrap());
        resendBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doResend(); } });

        TextView hint = Ui.text(this, "কোড না পেলে ইমেইলের স্প্যাম/জাঙ্ক ফোল্ডারটাও দেখুন।", 12.5f, Ui.alpha(0xFFFFFFFF, 160), Ui.sans());
        hint.setGravity(Gravity.CENTER);
        col.addView(hint, Ui.lpMatchWrap());

        setContentView(sv);
        // The resend link stays disabled for the first 60 seconds after the screen opens.
        startCooldown(); // start the resend countdown immediately
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so onTick and onFinish do not update views after the activity is
        // destroyed.
        if (cooldown != null) cooldown.cancel();
        super.onDestroy();
    }

    /**
     * Appends a label and a single-line password-style field to the parent and returns the field
     * for the caller to keep.
     */
    private EditText addField(LinearLayout parent, String label, String hint) {
        TextView lab = Ui.text(this, label, 13, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams lablp = Ui.lpMatchWrap();
        lablp.topMargin = Ui.dp(this, 16);
        parent.addView(lab, lablp);
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTypeface(Ui.sans());
        et.setTextSize(15.5f);
        et.setTextColor(0xFF17211C);
        et.setHintTextColor(Ui.alpha(0xFF64736A, 160));
        // The password variation masks the typed characters.
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setBackground(Ui.roundStroke(this, 0xFFF7F3EA, 12, 0xFFE2DAC6, 1));
        et.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
        LinearLayout.LayoutParams etlp = Ui.lpMatchWrap();
        etlp.topMargin = Ui.dp(this, 6);
        parent.addView(et, etlp);
        return et;
    }

    private void doVerify() {
        if (!verifyBtn.isEnabled()) return;
        // Trimming keeps spaces around a pasted code from failing the six-digit check.
        String code = codeField.getText().toString().trim();
        // tolerate pasted Bengali digits
        StringBuilder asc = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Bengali digits U+09E6 to U+09EF map to ASCII by offset; for example '৩' (0x09E9)
            // becomes 0x09E9 - 0x09E6 + '0' = '3'. Every other character passes through unchanged
            // and then fails the pattern below.
            asc.append((c >= 0x09E6 && c <= 0x09EF) ? (char) (c - 0x09E6 + '0') : c);
        }
        String digits = asc.toString();
        // Requires exactly six ASCII digits after conversion: "১২৩৪৫৬" passes, while "12345" or
        // "12 345" fails and no request is sent.
        if (!digits.matches("[0-9]{6}")) { showError("ইমেইলে পাওয়া ৬ সংখ্যার কোডটি লিখুন।"); return; }

        final String path;
        // Base body for both modes; reset mode adds new_password below.
        JSONObject body = Common.obj("pending_token", pendingToken, "code", digits);
        if (resetMode) {
            String np = passField.getText().toString();
            String cp = confirmField.getText().toString();
            // Length is checked before equality, so a short password reports the length error even
            // when the two entries also differ; passwords are not trimmed.
            if (np.length() < 6) { showError("নতুন পাসওয়ার্ড কমপক্ষে ৬ অক্ষরের হতে হবে।"); return; }
            if (!np.equals(cp)) { showError("দুইবার লেখা পাসওয়ার্ড মিলছে না।"); return; }
            // JSONObject.put declares a checked JSONException, which is swallowed here.
            try { body.put("new_password", np); } catch (Exception ignored) {}
            path = "/password-reset/verify";
        } else {
            path = "/register/verify";
        }

        // Disables the verify button while the request is pending, which blocks duplicate
        // submissions; the resend link stays governed only by the cooldown.
        setBusy(true);
        errorText.setVisibility(View.GONE);
        Api.post(path, body, new Api.Cb() {
            public void ok(JSONObject d) {
                setBusy(false);
                // Even a successful reply counts as failure when the token is empty or the text
                // "null"; the server's message is shown if present, otherwise a generic one.
                String token = d.optString("token", "");
                JSONObject user = d.optJSONObject("user");
                if (token.isEmpty() || "null".equals(token)) {
                    String m = d.optString("message", "");
                    showError(m.isEmpty() ? "যাচাই করা যায়নি। আবার চেষ্টা করুন।" : m);
                    return;
                }
                // optJSONObject gives null when "user" is absent, so Session.save and AppData.user
                // may receive null.
                Session.save(OtpActivity.this, token, user);
                AppData.user = user;
                Common.toast(OtpActivity.this, resetMode
                        ? "পাসওয়ার্ড বদলানো হয়েছে। স্বাগতম!"
                        : "অ্যাকাউন্ট তৈরি হয়েছে। গল্পবাড়িতে স্বাগতম!");
                Intent i = new Intent(OtpActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK drops this screen and earlier ones from the back stack,
                // so Back from MainActivity cannot return here.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
            public void err(String message, int status) {
                // Transport or server errors show their message as-is and re-enable the verify
                // button.
                setBusy(false);
                showError(message);
            }
        });
    }

    private void doResend() {
        // Ignores clicks while the cooldown or a pending resend has the link disabled.
        if (!resendBtn.isEnabled()) return;
        resendBtn.setEnabled(false);
        setBusy(true);
        errorText.setVisibility(View.GONE);
        // Captured as a final local so the callback uses the mode that was active when the request
        // was made.
        final boolean reset = resetMode;
        final String path = reset ? "/password-reset" : "/register/resend";
        // Reset mode restarts the reset flow by login to get a new token; signup mode asks for a
        // resend against the existing pending token.
        JSONObject body = reset ? Common.obj("login", login) : Common.obj("pending_token", pendingToken);
        Api.post(path, body, new Api.Cb() {
            public void ok(JSONObject d) {
                setBusy(false);
                if (reset) {
                    String tok = d.optString("pending_token", "");
                    // A reset resend succeeds only when a new pending token comes back; it
                    // replaces the old one and restarts the cooldown. Otherwise the message
                    // appears as an error and the link stays enabled.
                    if (!tok.isEmpty() && !"null".equals(tok)) {
                        pendingToken = tok;
                        Common.toast(OtpActivity.this, "নতুন কোড পাঠানো হয়েছে।");
                        startCooldown();
                    } else {
                        String m = d.optString("message", "");
                        resendBtn.setEnabled(true);
                        showError(m.isEmpty() ? "কোড পাঠানো যায়নি।" : m);
                    }
                    return;
                }
                // Signup resend treats any ok reply as success and shows the server message or a
                // default.
                String msg = d.optString("message", "");
                Common.toast(OtpActivity.this, msg.isEmpty() ? "নতুন কোড পাঠানো হয়েছে।" : msg);
                startCooldown();
            }
            public void err(String message, int status) {
                setBusy(false);
                resendBtn.setEnabled(true);
                showError(message);
            }
        });
    }

    private void startCooldown() {
        // Cancelling the previous timer keeps two countdowns from writing to the link at once.
        if (cooldown != null) cooldown.cancel();
        resendBtn.setEnabled(false);
        resendBtn.setTextColor(Ui.alpha(0xFFFFFFFF, 130));
        cooldown = new CountDownTimer(60_000, 1000) {
            public void onTick(long ms) {
                // Rounds the remaining milliseconds up to whole seconds: 59,001 ms shows 60 and
                // 58,400 ms shows 59. Zero is never shown because onFinish replaces the text.
                long s = (ms + 999) / 1000;
                resendBtn.setText("কোড আবার পাঠাতে পারবেন " + Ui.bn(s) + " সেকেন্ড পর");
            }
            public void onFinish() {
                resendBtn.setEnabled(true);
                resendBtn.setTextColor(0xFFB07D10);
                resendBtn.setText("কোড পাননি? আবার পাঠান");
            }
        }.start();
    }

    /**
     * Touches only the verify button and the spinner; input fields stay editable while busy.
     */
    private void setBusy(boolean busy) {
        verifyBtn.setEnabled(!busy);
        verifyBtn.setAlpha(busy ? 0.6f : 1f);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * The error stays visible until the next verify or resend attempt hides it.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
