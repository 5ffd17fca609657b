/*
 * Builds a login form on a scrolling dark background: a logo and title, a card with username and
 * password fields, an error line, a button and a spinner, plus links that open `RegisterActivity`
 * either plainly or with mode `reset`. The button and the keyboard's done action both go through
 * `doLogin`. `doLogin` checks the input, sets the busy state, posts the credentials to `/login`,
 * and on a non-empty token saves the session, sets `AppData.user` and replaces this screen with
 * `MainActivity`. Failures are shown in `errorText`.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

/** Login screen. */
public class LoginActivity extends Activity {

    /**
     * Assigned in `onCreate` and read by `doLogin`, `setBusy` and `showError`, which only run from
     * listeners set up afterwards.
     */
    private EditText userField, passField;
    private TextView errorText;
    private Button loginBtn;
    private ProgressBar progress;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);

        // Hero header + floating card.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF063B2A);
        sv.setFillViewport(true);

        LinearLayout root = Ui.col(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 28), Ui.dp(this, 40), Ui.dp(this, 28), Ui.dp(this, 40));
        Ui.applyInsets(root, true, true);
        sv.addView(root, Ui.lpMatchWrap());

        // Brand
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        root.addView(logo, Ui.lp(Ui.dp(this, 110), Ui.dp(this, 110)));
        TextView brand = Ui.text(this, "গল্পবাড়ি", 30f, 0xFFFFFFFF, Ui.serifBold());
        brand.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = Ui.lpMatchWrap(); blp.topMargin = Ui.dp(this, 14);
        root.addView(brand, blp);
        TextView tag = Ui.text(this, "আপনার গল্পবাড়ি অ্যাকাউন্ট দিয়ে লগইন করুন", 14f, Ui.alpha(0xFFFFFFFF, 190), Ui.sans());
        tag.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this, 4); tlp.bottomMargin = Ui.dp(this, 28);
        root.addView(tag, tlp);

        // Floating white card with the form
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        root.addView(card, Ui.lpMatchWrap());

        TextView l1 = Ui.text(this, "ইউজারনেম বা ইমেইল", 13f, 0xFF64736A, Ui.sansSemi());
        card.addView(l1);
        userField = field("আপনার ইউজারনেম", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams ulp = Ui.lpMatchWrap(); ulp.topMargin = Ui.dp(this, 6);
        card.addView(userField, ulp);

        TextView l2 = Ui.text(this, "পাসওয়ার্ড", 13f, 0xFF64736A, Ui.sansSemi());
        LinearLayout.LayoutParams l2lp = Ui.lpMatchWrap(); l2lp.topMargin = Ui.dp(this, 16);
        card.addView(l2, l2lp);
        passField = field("আপনার পাসওয়ার্ড", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The done key submits the form (see the listener below), so a user can log in without
        // reaching the button.
        passField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(this, 6);
        card.addView(passField, plp);
        passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                // Returning true consumes the done action; any other action returns false and
                // keeps its default handling.
                if (id == EditorInfo.IME_ACTION_DONE) { doLogin(); return true; } return false; } });

        // Starts empty and hidden; `showError` fills it and shows it, and `doLogin` hides it again
        // before each request.
        errorText = Ui.text(this, "", 13.5f, 0xFFC93A26, Ui.sansSemi());
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = Ui.lpMatchWrap(); elp.topMargin = Ui.dp(this, 14);
        card.addView(errorText, elp);

        loginBtn = new Button(this);
        loginBtn.setText("লগইন করুন");
        loginBtn.setTypeface(Ui.sansBold());
        loginBtn.setTextSize(16f);
        loginBtn.setTextColor(0xFFFFFFFF);
        loginBtn.setBackground(Ui.brandBg(this, 16));
        // Keeps the label exactly as written instead of upper-casing it.
        loginBtn.setAllCaps(false);
        LinearLayout.LayoutParams llp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52));
        llp.topMargin = Ui.dp(this, 20);
        card.addView(loginBtn, llp);
        loginBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doLogin(); }});

        // Hidden until `setBusy(true)` shows it during a request.
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams prlp = Ui.lp(Ui.dp(this, 28), Ui.dp(this, 28));
        prlp.topMargin = Ui.dp(this, 14); prlp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(progress, prlp);

        // Links below the card (register / forgot)
        TextView reg = Ui.text(this, "নতুন অ্যাকাউন্ট খুলুন", 15f, 0xFFB07D10, Ui.sansBold());
        reg.setGravity(Gravity.CENTER); reg.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 8));
        root.addView(reg, Ui.lpMatchWrap());
        reg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class)); }});
        TextView forgot = Ui.text(this, "পাসওয়ার্ড ভুলে গেছেন?", 14f, Ui.alpha(0xFFFFFFFF, 210), Ui.sansSemi());
        forgot.setGravity(Gravity.CENTER); forgot.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 8));
        root.addView(forgot, Ui.lpMatchWrap());
        forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens the same registration screen, with the `mode` extra set to reset.
            Intent i = new Intent(LoginActivity.this, RegisterActivity.class); i.putExtra("mode", "reset"); startActivity(i); }});

        setContentView(sv);
    }

    /**
     * Shared styling for both inputs; `type` decides the input kind, and the password variation
     * masks the typed text.
     */
    private EditText field(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTypeface(Ui.sans());
        e.setTextSize(15.5f);
        e.setTextColor(0xFF17211C);
        e.setHintTextColor(Ui.alpha(0xFF64736A, 160));
        e.setSingleLine(true);
        e.setInputType(type);
        e.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 16, 0xFFE2DAC6, 1.2f));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
        return e;
    }

    private void doLogin() {
        // The username is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        final String u = userField.getText().toString().trim();
        final String p = passField.getText().toString();
        if (!loginBtn.isEnabled()) return;
        // Checked before any request; busy is not set here, so the button stays usable.
        if (u.isEmpty() || p.isEmpty()) { showError("ইউজারনেম ও পাসওয়ার্ড দুটোই দিন।"); return; }
        // Disabling the button while the request runs stops repeated taps from sending more
        // logins.
        setBusy(true); errorText.setVisibility(View.GONE);

        JSONObject body = new JSONObject();
        // Both values are strings put into a new object; any exception is swallowed and the
        // request still goes out.
        try { body.put("username", u); body.put("password", p); } catch (Exception ignored) {}

        Api.post("/login", body, new Api.Cb() {
            public void ok(JSONObject d) {
                // Busy is cleared first on both callback paths so the form is usable again.
                setBusy(false);
                String token = d.optString("token", "");
                JSONObject user = d.optJSONObject("user");
                // Without a token the session is not saved and a generic message is shown; `user`
                // may be null and is saved as is when a token exists.
                if (token.isEmpty()) { showError("লগইন করা যায়নি। আবার চেষ্টা করুন।"); return; }
                Session.save(LoginActivity.this, token, user);
                AppData.user = user;
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen, so back from `MainActivity` does not return
                // here.
                finish();
            }
            public void err(String msg, int status) { setBusy(false); showError(msg); }
        });
    }

    /**
     * While busy, the button is disabled and dimmed to 0.6 alpha, and the spinner is shown.
     */
    private void setBusy(boolean b) { loginBtn.setEnabled(!b); loginBtn.setAlpha(b ? 0.6f : 1f); progress.setVisibility(b ? View.VISIBLE : View.GONE); }
    private void showError(String msg) { errorText.setText(msg); errorText.setVisibility(View.VISIBLE); }
}
