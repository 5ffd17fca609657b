/*
 * Shows the gift-card screen: it fetches /gift-cards and draws a header with the user's point
 * balance, a form for entering a code, and the list of cards already redeemed. Redeeming posts the
 * typed code to /gift-cards/redeem. On success it updates the stored points when the response
 * carries a balance, then runs load again. The code field is only created inside the render
 * callback, so redeem depends on the screen having been rendered once, and the button that calls
 * it also exists only from that point.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCardsActivity extends Activity {
    private LinearLayout body;
    /**
     * Kept as a field because redeem reads it outside the render callback where it is built; each
     * render replaces it with a new field.
     */
    private EditText codeField;
    @Override protected void onCreate(Bundle b) { super.onCreate(b);
        body = Common.scaffold(this, "গিফট কার্ড"); load(); }

    private void load() {
        // The Reload callback re-enters this same method, so any retry that Common.fetch offers
        // repeats the full request and render.
        Common.fetch(this, body, "/gift-cards", new Common.Reload() { public void load(){ GiftCardsActivity.this.load(); } }, new Common.BodyCb() {
            public void render(JSONObject d) {
                LinearLayout hero = Ui.col(GiftCardsActivity.this);
                hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(GiftCardsActivity.this, 20)));
                hero.setElevation(Ui.dp(GiftCardsActivity.this, 3));
                hero.setPadding(Ui.dp(GiftCardsActivity.this, 20), Ui.dp(GiftCardsActivity.this, 20), Ui.dp(GiftCardsActivity.this, 20), Ui.dp(GiftCardsActivity.this, 20));
                LinearLayout top = Ui.row(GiftCardsActivity.this); top.setGravity(Gravity.CENTER_VERTICAL);
                top.addView(Ui.icon(GiftCardsActivity.this, R.drawable.ic_gift, 36, 0xFFF6EBCB));
                LinearLayout heroText = Ui.col(GiftCardsActivity.this);
                LinearLayout.LayoutParams htp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); htp.weight = 1; htp.leftMargin = Ui.dp(GiftCardsActivity.this, 12);
                top.addView(heroText, htp);
                heroText.addView(Ui.text(GiftCardsActivity.this, "গিফট কার্ড রিডিম করুন", 17, 0xFFFFFFFF, Ui.serifBold()), Ui.lpMatchWrap());
                // optInt gives 0 when the response has no balance key, so the header then shows
                // zero points.
                int bal = d.optInt("balance");
                heroText.addView(Ui.text(GiftCardsActivity.this, "আপনার পয়েন্ট: " + Ui.bn(bal), 13, Ui.alpha(0xFFFFFFFF,220), Ui.sans()), Ui.lpMatchWrap());
                hero.addView(top, Ui.lpMatchWrap());
                body.addView(hero, Ui.lpMatchWrap());

                LinearLayout form = Ui.card(GiftCardsActivity.this);
                form.setPadding(Ui.dp(GiftCardsActivity.this, 16), Ui.dp(GiftCardsActivity.this, 16), Ui.dp(GiftCardsActivity.this, 16), Ui.dp(GiftCardsActivity.this, 16));
                form.addView(Ui.text(GiftCardsActivity.this, "কুপন / গিফট কার্ডের কোডটি লিখুন", 14.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
                codeField = Ui.field(GiftCardsActivity.this, "যেমন: GOLPO-XXXX-XXXX", false, false);
                // The caps flag only shapes the keyboard and does not stop lowercase text, which
                // is why redeem uppercases the code again.
                codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                LinearLayout.LayoutParams cf = Ui.lpMatchWrap(); cf.topMargin = Ui.dp(GiftCardsActivity.this, 10);
                form.addView(codeField, cf);
                TextView btn = Ui.primaryBtn(GiftCardsActivity.this, "রিডিম করুন");
                LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(GiftCardsActivity.this, 12);
                form.addView(btn, bp);
                btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ redeem(); } });
                Common.add(body, form, 14);

                JSONArray items = d.optJSONArray("items");
                body.addView(Ui.sectionHeader(GiftCardsActivity.this, "আমার রিডিম করা কার্ড", R.drawable.ic_history), Ui.lpMatchWrap());
                // A missing items array and an empty one both show the empty-state line instead of
                // the list.
                if (items == null || items.length() == 0) {
                    Common.add(body, Ui.emptyText(GiftCardsActivity.this, "এখনো কোনো গিফট কার্ড রিডিম করেননি।"), 8);
                } else {
                    // Walks the array from the end, so rows appear in reverse of server order:
                    // items at indices 0, 1, 2 are shown as 2, 1, 0.
                    for (int i = items.length()-1; i >= 0; i--) {
                        // Entries that are not objects are skipped rather than failing the whole
                        // list.
                        JSONObject it = items.optJSONObject(i); if (it == null) continue;
                        LinearLayout row = Ui.row(GiftCardsActivity.this); row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setBackground(Ui.round(GiftCardsActivity.this, 0xFFFFFFFF, 14)); row.setElevation(Ui.dp(GiftCardsActivity.this,1));
                        row.setPadding(Ui.dp(GiftCardsActivity.this,14), Ui.dp(GiftCardsActivity.this,12), Ui.dp(GiftCardsActivity.this,14), Ui.dp(GiftCardsActivity.this,12));
                        row.addView(Ui.icon(GiftCardsActivity.this, R.drawable.ic_gift, 24, 0xFFB07D10));
                        LinearLayout mid = Ui.col(GiftCardsActivity.this);
                        LinearLayout.LayoutParams mp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); mp.weight = 1; mp.leftMargin = Ui.dp(GiftCardsActivity.this, 11);
                        row.addView(mid, mp);
                        mid.addView(Ui.text(GiftCardsActivity.this, it.optString("code"), 14.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
                        mid.addView(Ui.text(GiftCardsActivity.this, Ui.relTime(it.optLong("time")), 12, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
                        row.addView(Cards.chip(GiftCardsActivity.this, "+" + Ui.bn(it.optInt("amount")) + " পয়েন্ট", 0xFFF6EBCB, 0xFFB07D10));
                        Common.add(body, row, 10);
                    }
                }
            }
        });
    }

    private void redeem() {
        // Normalises the input before sending, so " golpo-ab12 " becomes "GOLPO-AB12".
        String code = codeField.getText().toString().trim().toUpperCase();
        // Blank input is caught here, so no request is made for an empty code.
        if (code.isEmpty()) { Common.toast(this, "কোডটি লিখুন"); return; }
        Common.post(this, "/gift-cards/redeem", Common.obj("code", code), new Common.BodyCb() {
            public void render(JSONObject d) { String msg = d.optString("message","");
                Common.toastLong(GiftCardsActivity.this, msg.isEmpty() ? "গিফট কার্ড রিডিম হয়েছে!" : msg);
                // The has check matters, because optInt would return 0 for a missing key and wipe
                // the stored points; after that the screen reloads to show the new balance and
                // history.
                if (d.has("balance")) AppData.setPoints(d.optInt("balance")); load(); }
        });
    }
}
