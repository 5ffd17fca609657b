/*
 * Builds a profile settings screen: it fetches the user's current settings from "/settings", shows
 * them in editable cards next to local app preferences, and posts the edited values back to the
 * same path. load gives Common.fetch a reload callback and a render callback, and the render
 * callback passes the JSON to renderForm. renderForm creates the EditText fields that save later
 * reads, so save only sends real input after a render has happened. The data saver and app lock
 * switches write to Prefs as soon as they change, without waiting for the save button, and the
 * update card calls UpdateCheck.checkNow.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

public class SettingsActivity extends Activity {

    /**
     * Container returned by Common.scaffold in onCreate; every header and card is appended to it,
     * so it must be set before renderForm runs.
     */
    private LinearLayout body;
    /**
     * These stay null until renderForm assigns them; val treats null as an empty string, so save
     * never throws on an unrendered field.
     */
    private EditText nameF, emailF, bioF, websiteF, locationF, occupationF,
            facebookF, twitterF, instagramF, linkedinF, youtubeF, passwordF;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "প্রোফাইল সেটিংস");
        load();
    }

    private void load() {
        // The Reload callback calls this same method, which gives Common.fetch a way to repeat the
        // identical request.
        Common.fetch(this, body, "/settings", new Common.Reload() {
            public void load() { SettingsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject j) { renderForm(j); }
        });
    }

    /**
     * Adds a label and then its input to parent. The label's top margin is 0 when parent is still
     * empty and 14dp otherwise: the first call on a fresh card gets 0, and the second call sees 2
     * children and gets 14. A JSON null read through optString comes back as the text "null", so
     * that value is skipped and the hint shows instead.
     */
    private EditText addField(LinearLayout parent, String label, String val, String hint, boolean tall) {
        TextView l = Ui.text(this, label, 13.5f, -16232390, Ui.sansBold());
        LinearLayout.LayoutParams llp = Ui.lpMatchWrap();
        llp.topMargin = Ui.dp(this, parent.getChildCount() == 0 ? 0 : 14);
        parent.addView(l, llp);
        EditText f = Ui.field(this, hint, tall, false);
        if (val != null && !"null".equals(val)) f.setText(val);
        LinearLayout.LayoutParams flp = Ui.lpMatchWrap();
        flp.topMargin = Ui.dp(this, 6);
        parent.addView(f, flp);
        return f;
    }

    private void renderForm(JSONObject j) {
        // avatar + display name header
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Cards.avatarView(this, j.optString("avatar", ""), 56));
        LinearLayout col = Ui.col(this);
        // Zero width with weight 1 makes the name column take whatever width is left after the
        // 56-size avatar.
        LinearLayout.LayoutParams clp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.weight = 1; clp.leftMargin = Ui.dp(this, 13);
        head.addView(col, clp);
        col.addView(Ui.text(this, j.optString("display_name"), 18f, -15261412, Ui.serifBold()), Ui.lpMatchWrap());
        col.addView(Ui.text(this, "@" + j.optString("username"), 13f, -10194070, Ui.sans()), Ui.lpMatchWrap());
        Common.add(body, head, 6);

        // ── Personal card
        LinearLayout pcard = Ui.card(this);
        pcard.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        // Every profile field is prefilled from the response; a missing key falls back to "" and
        // the field shows only its hint.
        nameF = addField(pcard, "নাম", j.optString("display_name", ""), "আপনার নাম", false);
        emailF = addField(pcard, "ইমেইল", j.optString("email", ""), "example@mail.com", false);
        // addField builds a plain field, so the email keyboard is applied afterwards.
        emailF.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        bioF = addField(pcard, "নিজের সম্পর্কে (বায়ো)", j.optString("bio", ""), "কয়েক লাইনে নিজের কথা…", true);
        websiteF = addField(pcard, "ওয়েবসাইট", j.optString("website", ""), "https://…", false);
        locationF = addField(pcard, "অবস্থান", j.optString("location", ""), "যেমন: ঢাকা, বাংলাদেশ", false);
        occupationF = addField(pcard, "পেশা", j.optString("occupation", ""), "যেমন: শিক্ষক / ছাত্র", false);
        Common.add(body, pcard, 16);

        // ── Social card
        body.addView(Ui.sectionHeader(this, "সোশ্যাল লিংক", R.drawable.ic_share), Ui.lpMatchWrap());
        LinearLayout scard = Ui.card(this);
        scard.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        facebookF = addField(scard, "ফেসবুক", j.optString("facebook", ""), "প্রোফাইল লিংক", false);
        twitterF = addField(scard, "টুইটার / X", j.optString("twitter", ""), "প্রোফাইল লিংক", false);
        instagramF = addField(scard, "ইনস্টাগ্রাম", j.optString("instagram", ""), "প্রোফাইল লিংক", false);
        linkedinF = addField(scard, "লিংকডইন", j.optString("linkedin", ""), "প্রোফাইল লিংক", false);
        youtubeF = addField(scard, "ইউটিউব", j.optString("youtube", ""), "চ্যানেল লিংক", false);
        Common.add(body, scard, 12);

        // ── Security card (password)
        body.addView(Ui.sectionHeader(this, "পাসওয়ার্ড বদলান", R.drawable.ic_lock), Ui.lpMatchWrap());
        LinearLayout pwc = Ui.card(this);
        pwc.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        // The password is never prefilled; save treats an empty value as "leave unchanged".
        passwordF = addField(pwc, "নতুন পাসওয়ার্ড (খালি রাখলে বদলাবে না)", "", "নতুন পাসওয়ার্ড", false);
        passwordF.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Common.add(body, pwc, 12);

        TextView save = Ui.primaryBtn(this, "সেভ করুন");
        Common.add(body, save, 20);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { SettingsActivity.this.save(); }
        });

        // ── App settings card (data saver + app lock)
        body.addView(Ui.sectionHeader(this, "অ্যাপ সুবিধা", R.drawable.ic_settings), Ui.lpMatchWrap());
        LinearLayout ac = Ui.card(this);
        ac.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        // This switch starts from the stored preference and saves each change immediately,
        // separately from the save button.
        ac.addView(Common.switchRow(this, "ডেটা সাশ্রয়ী মোড", Prefs.dataSaver(this),
                new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                Prefs.setDataSaver(SettingsActivity.this, checked);
                Common.toast(SettingsActivity.this,
                        checked ? "ডেটা সাশ্রয়ী মোড চালু — কভার ছবি লোড হবে না" : "ডেটা সাশ্রয়ী মোড বন্ধ");
            }
        }), Ui.lpMatchWrap());
        TextView dHint = Ui.text(this,
                "চালু থাকলে গল্প/বইয়ের কভার ছবি লোড হবে না — মোবাইল ডেটা বাঁচবে।",
                12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams dhlp = Ui.lpMatchWrap();
        dhlp.topMargin = Ui.dp(this, 4);
        ac.addView(dHint, dhlp);

        // divider
        View div = new View(this);
        div.setBackgroundColor(-1910074);
        LinearLayout.LayoutParams dv = Ui.lpMatchWrap();
        dv.topMargin = Ui.dp(this, 14); dv.height = Ui.dp(this, 1);
        ac.addView(div, dv);

        // A one-element array lets the listener below reach the Switch, which exists only after
        // switchRow returns; onDenied checks for null in case it runs earlier.
        final Switch[] swRef = new Switch[1];
        LinearLayout lockRowLayout = Common.switchRow(this, "বায়োমেট্রিক অ্যাপ লক", Prefs.appLock(this),
                new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                if (!checked) {
                    Prefs.setAppLock(SettingsActivity.this, false);
                    Common.toast(SettingsActivity.this, "অ্যাপ লক বন্ধ করা হয়েছে");
                    return;
                }
                if (!AppLock.available(SettingsActivity.this)) {
                    // Unchecking here fires this listener again with checked false, which takes
                    // the first branch and stores false.
                    b.setChecked(false);
                    Common.toastLong(SettingsActivity.this,
                            "এই ফোনে ফিঙ্গারপ্রিন্ট/PIN সেট করা নেই — আগে ফোনের সেটিংসে সেট করুন।");
                    return;
                }
                // The preference becomes true only after authentication succeeds, even though the
                // switch already shows as on while the prompt is open.
                AppLock.authenticate(SettingsActivity.this,
                        "অ্যাপ লক চালু করতে যাচাই করুন", new AppLock.Cb() {
                    public void onUnlocked() {
                        Prefs.setAppLock(SettingsActivity.this, true);
                        Common.toast(SettingsActivity.this, "বায়োমেট্রিক অ্যাপ লক চালু হয়েছে");
                    }
                    public void onDenied() {
                        // Unchecking fires the listener again through its false branch, so the
                        // stored value stays false.
                        if (swRef[0] != null) swRef[0].setChecked(false);
                        Common.toast(SettingsActivity.this, "যাচাই হয়নি — লক চালু হয়নি");
                    }
                });
            }
        });
        // grab the actual Switch inside the row to un-flip it if auth fails
        swRef[0] = (Switch) lockRowLayout.getChildAt(1);
        LinearLayout.LayoutParams lrowp = Ui.lpMatchWrap();
        lrowp.topMargin = Ui.dp(this, 14);
        ac.addView(lockRowLayout, lrowp);

        TextView lHint = Ui.text(this,
                "অ্যাপ খুললে ও ওয়ালেটে ঢুকতে ফিঙ্গারপ্রিন্ট/মুখ/PIN লাগবে।",
                12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams hlp = Ui.lpMatchWrap();
        hlp.topMargin = Ui.dp(this, 4);
        ac.addView(lHint, hlp);
        Common.add(body, ac, 12);

        // ── Update check card
        body.addView(Ui.sectionHeader(this, "অ্যাপ আপডেট", R.drawable.ic_update), Ui.lpMatchWrap());
        LinearLayout up = Ui.card(this);
        up.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        // The installed version name goes through Ui.bn before it is shown.
        up.addView(Ui.text(this,
                "বর্তমান সংস্করণ: " + Ui.bn(UpdateCheck.versionName(this)),
                14.5f, -15261412, Ui.sansSemi()), Ui.lpMatchWrap());
        TextView chk = Ui.ghostBtn(this, "আপডেট চেক করুন");
        LinearLayout.LayoutParams ulp = Ui.lpMatchWrap();
        ulp.topMargin = Ui.dp(this, 12);
        up.addView(chk, ulp);
        chk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { UpdateCheck.checkNow(SettingsActivity.this); }
        });
        Common.add(body, up, 12);
    }

    /**
     * Trims the text, so input made only of whitespace counts as empty.
     */
    private String val(EditText e) { return e != null ? e.getText().toString().trim() : ""; }

    private void save() {
        // The display name is the only required field; nothing is posted while it is blank.
        if (val(nameF).isEmpty()) { Common.toast(this, "নাম খালি রাখা যাবে না"); return; }
        // Every profile key is always sent, empty strings included, so clearing a field sends ""
        // for that key instead of leaving the key out.
        JSONObject p = Common.obj(
                "display_name", val(nameF),
                "email", val(emailF),
                "bio", val(bioF),
                "website", val(websiteF),
                "location", val(locationF),
                "occupation", val(occupationF),
                "facebook", val(facebookF),
                "twitter", val(twitterF),
                "instagram", val(instagramF),
                "linkedin", val(linkedinF),
                "youtube", val(youtubeF));
        String pw = val(passwordF);
        // The password key is added only when something was typed, which matches the label's
        // promise that an empty field keeps the old password.
        if (!pw.isEmpty()) {
            // put can throw JSONException; the failure is ignored and the request goes out without
            // a password.
            try { p.put("password", pw); } catch (Exception ignored) {}
        }
        Common.post(this, "/settings", p, new Common.BodyCb() {
            public void render(JSONObject r) {
                // The server's password_changed flag chooses the message, and it defaults to false
                // when the flag is absent.
                Common.toast(SettingsActivity.this,
                        r.optBoolean("password_changed", false)
                                ? "সেভ হয়েছে, পাসওয়ার্ডও বদলেছে" : "প্রোফাইল সেভ হয়েছে");
                // Clearing the field after a successful post stops a second save from sending the
                // same password again.
                passwordF.setText("");
            }
        });
    }
}
