/*
 * Subscribes an email address to the newsletter. render builds a static hero and a card with an
 * email field filled in from AppData.user. The button runs a light format check, posts the address
 * to /newsletter through Common.post, then shows the server's message or a default thank-you.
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

/** Newsletter subscription. API POST /newsletter. */
public class NewsletterActivity extends Activity {
    /**
     * Container from Common.scaffold that receives the hero and the form card.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "নিউজলেটার");
        render();
    }

    private void render() {
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 26), Ui.dp(this, 20), Ui.dp(this, 24));
        hero.addView(Ui.icon(this, R.drawable.ic_mail, 38, 0xFFF6EBCB));
        TextView big = Ui.text(this, "সাপ্তাহিক ডাইজেস্ট", 21, 0xFFFFFFFF, Ui.serifBold());
        big.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this, 12); hero.addView(big, bp);
        TextView sub = Ui.text(this, "প্রতি শুক্রবার সন্ধ্যায় সপ্তাহের সেরা লেখাগুলো আপনার ইমেইলে পৌঁছে যাবে।", 13.5f, Ui.alpha(0xFFFFFFFF, 220), Ui.sans());
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams st = Ui.lpMatchWrap(); st.topMargin = Ui.dp(this, 6); hero.addView(sub, st);
        Common.add(body, hero, 6);

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        card.addView(Ui.text(this, "আপনার ইমেইল ঠিকানা", 15, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        final EditText emailIn = Ui.field(this, "example@mail.com", false, false);
        // Sets the field's input type to email text so the keyboard offers email keys.
        emailIn.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (AppData.user != null) {
            String em = AppData.user.optString("email", "");
            // The "null" check covers a JSON null email, which org.json's optString can return as
            // the text "null"; an empty or null value leaves only the hint showing.
            if (!em.isEmpty() && !"null".equals(em)) emailIn.setText(em);
        }
        LinearLayout.LayoutParams ep = Ui.lpMatchWrap(); ep.topMargin = Ui.dp(this, 10); card.addView(emailIn, ep);
        TextView go = Ui.primaryBtn(this, "সাবস্ক্রাইব করুন");
        LinearLayout.LayoutParams gp = Ui.lpMatchWrap(); gp.topMargin = Ui.dp(this, 14); card.addView(go, gp);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String e = emailIn.getText().toString().trim();
            if (!e.contains("@") || !e.contains(".")) { Common.toast(NewsletterActivity.this, "সঠিক ইমেইল ঠিকানা লিখুন"); return; }
            Common.post(NewsletterActivity.this, "/newsletter", Common.obj("email", e), new Common.BodyCb() {
                public void render(JSONObject d) {
                    String m = d.optString("message", "");
                    // An empty or missing message falls back to the default thank-you text.
                    Common.toastLong(NewsletterActivity.this, m.isEmpty() ? "সাবস্ক্রাইব হয়েছে! ধন্যবাদ।" : m);
                }
            });
        } });
        Common.add(body, card, 16);
    }
}
