/*
 * Composes a status post from text, an optional image, or both. The image picker result comes back
 * through onActivityResult, which stores a base64 copy in imageBase64 and shows a preview. post()
 * checks the input, sends both to /statuses/create, and closes the screen when the callback
 * delivers a response. The post button is disabled while sending and re-enabled on a timer.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * নতুন স্ট্যাটাস পোস্ট স্ক্রিন
 * /statuses/create এ আপলোড — ২৪ ঘণ্টা স্থায়ী
 */
public class StatusCreateActivity extends Activity {
    private EditText textField;
    private ImageView preview;
    private TextView postBtn;
    /**
     * null means no image is attached; only the picker callback sets this field, and nothing
     * clears it.
     */
    private String imageBase64 = null;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout body = Common.scaffold(this, "স্ট্যাটাস দিন");

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16));
        card.addView(Ui.text(this,"আজকের মনের কথা লিখুন — ২৪ ঘণ্টা সবার হোমে দেখা যাবে।",13.5f,0xFF64736A,Ui.sans()), Ui.lpMatchWrap());
        textField = Ui.field(this,"কী ভাবছেন? (সর্বোচ্চ ৩০০ অক্ষর)", true, false); textField.setMinLines(3);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap(); tp.topMargin = Ui.dp(this,12);
        card.addView(textField, tp);

        preview = new ImageView(this); preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setBackground(Ui.round(this, 0xFFDFEEE5, 14)); preview.setVisibility(View.GONE);
        LinearLayout.LayoutParams pp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,220)); pp.topMargin = Ui.dp(this,12);
        card.addView(preview, pp);
        TextView pick = Ui.ghostBtn(this,"ছবি যোগ করুন"); LinearLayout.LayoutParams bp = Ui.lpMatchWrap(); bp.topMargin = Ui.dp(this,12);
        card.addView(pick, bp);
        pick.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ Writer.pickImage(StatusCreateActivity.this);} });
        body.addView(card, Ui.lpMatchWrap());

        postBtn = Ui.primaryBtn(this,"স্ট্যাটাস প্রকাশ করুন"); Common.add(body, postBtn, 18);
        postBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ post(); }});
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful pick with data and request code 4711 is handled; a cancelled pick
        // leaves any earlier image in place.
        if (req == Writer.REQ_PICK_IMAGE && res == RESULT_OK && data != null) {
            Writer.handlePickedImage(this, data, new Writer.ImageCb(){ public void picked(Bitmap bmp, String base64){ imageBase64 = base64; preview.setImageBitmap(bmp); preview.setVisibility(View.VISIBLE); } });
        }
    }

    private void post() {
        String title = textField.getText().toString().trim();
        // At least one of text or image is required; whitespace-only text counts as empty because
        // it has been trimmed.
        if (title.isEmpty() && imageBase64 == null) { Common.toast(this,"লেখা বা ছবি দিন"); return; }
        // Length is counted in Java chars after trimming, so 300 passes and 301 is rejected.
        if (title.length() > 300) { Common.toast(this,"স্ট্যাটাস সর্বোচ্চ ৩০০ অক্ষরের হবে"); return; }
        postBtn.setEnabled(false); postBtn.setText("প্রকাশ হচ্ছে…");
        JSONObject o = Common.obj("text", title);
        // If adding the image fails, the exception is swallowed and the status is sent with text
        // only.
        if (imageBase64 != null) try { o.put("image_base64", imageBase64); } catch (Exception e) {}
        Common.post(this, "/statuses/create", o, new Common.BodyCb(){
            // The server's message is shown when it is non-empty, otherwise a default
            // confirmation, and then the screen closes.
            public void render(JSONObject j){
                String msg = j.optString("message","");
                Common.toast(StatusCreateActivity.this, msg.isEmpty()?"স্ট্যাটাস দেওয়া হয়েছে":msg);
                finish();
            }
        });
        // After 4000 ms the button is restored whether or not the request has finished, so the
        // user can retry; this is skipped if the activity is already closing.
        postBtn.postDelayed(new Runnable(){ public void run(){ if(!isFinishing()){ postBtn.setEnabled(true); postBtn.setText("স্ট্যাটাস প্রকাশ করুন"); } }},4000);
    }
}
