/*
 * Creates or edits one book. The book comes from a "book_json" extra, or from only a "book_id"
 * extra, and a book id of 0 means a new book. Click handlers and dialogs write the chosen status,
 * category, cover and prompt into fields, and save() reads them all to post to
 * "/writer/book/save". A cover arrives through onActivityResult, either from the image picker
 * (request 4711) or from the cover maker (4712). Only a newly chosen cover is sent, as base64.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** বই তৈরি/সম্পাদনা */
public class BookEditorActivity extends Activity {
    private EditText titleF, descF; private ImageView coverPreview; private TextView statusBtn, categoryBtn;
    /**
     * bookId 0 means create; coverBase64 stays null until a cover is picked or made, and only then
     * is it added to the request.
     */
    private int bookId = 0; private String status = "ongoing"; private int categoryId = 0; private String coverBase64 = null;
    /**
     * Set while a save request is in flight, so repeated taps send a single request; both
     * callbacks clear it.
     */
    private boolean saving = false;
    /**
     * A one-element array gives Prompts.pickerButton and save() a shared slot for the chosen
     * prompt; slot 0 may also be filled from the "prompt_json" extra.
     */
    private final JSONObject[] selectedPrompt = new JSONObject[1];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); LinearLayout root = Common.scaffold(this, "বই");
        JSONObject book = null; String bj = getIntent().getStringExtra("book_json");
        // Malformed JSON is ignored and the screen opens as if no book were passed.
        if (bj != null) try { book = new JSONObject(bj); } catch (Exception e) {}
        if (book != null) bookId = book.optInt("id");
        // optInt gives 0 when there is no book or no "id", and in that case the plain "book_id"
        // extra is used.
        if (bookId == 0) bookId = getIntent().getIntExtra("book_id", 0);

        LinearLayout cv = Ui.card(this); cv.setPadding(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16)); cv.setGravity(Gravity.CENTER_HORIZONTAL);
        coverPreview = new ImageView(this); coverPreview.setScaleType(ImageView.ScaleType.CENTER_CROP); coverPreview.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this,14)));
        cv.addView(coverPreview, Ui.lp(Ui.dp(this,130), Ui.dp(this,178)));
        String cov = book != null ? book.optString("cover","") : "";
        // optString turns a JSON null into the text "null", so that value is skipped along with an
        // empty one.
        if (!cov.isEmpty() && !"null".equals(cov)) Img.load(cov, coverPreview, false);
        TextView pick = Common.smallBtn(this, (cov.isEmpty() || "null".equals(cov)) ? "কভার ছবি বেছে নিন" : "কভার ছবি বদলান", false);
        LinearLayout.LayoutParams pp = Ui.lp(-2,-2); pp.topMargin = Ui.dp(this,12); pp.gravity = Gravity.CENTER_HORIZONTAL; cv.addView(pick, pp);
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Writer.pickImage(BookEditorActivity.this); } });
        TextView ai = Common.smallBtn(this, "কভার বানান", false);
        LinearLayout.LayoutParams ap = Ui.lp(-2,-2); ap.topMargin = Ui.dp(this,8); ap.gravity = Gravity.CENTER_HORIZONTAL; cv.addView(ai, ap);
        // The cover maker gets the current trimmed title and the user's name, or empty strings
        // when either is unavailable.
        ai.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Writer.openCoverMaker(BookEditorActivity.this, titleF != null ? titleF.getText().toString().trim() : "", AppData.user != null ? AppData.user.optString("name","") : ""); } });
        Common.add(root, cv, 6);

        LinearLayout d = Ui.card(this); d.setPadding(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16));
        titleF = Writer.labeledField(this, d, "বইয়ের নাম *", book != null ? book.optString("title") : "", "যেমন: শেষ ট্রেনের যাত্রী", false, false);
        descF = Writer.labeledField(this, d, "বইয়ের বর্ণনা", book != null && !book.isNull("desc") ? book.optString("desc") : "", "বইটি সম্পর্কে পাঠককে জানান…", true, false); descF.setMinLines(4);
        Writer.label(this, d, "বইয়ের অবস্থা");
        // Any status other than "completed", including an empty one, is treated as "ongoing".
        String st = book != null ? book.optString("status") : "ongoing"; status = "completed".equals(st) ? "completed" : "ongoing";
        statusBtn = Writer.categoryBtn(this, statusText()); statusBtn.setTextColor(0xFF17211C);
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this,6); d.addView(statusBtn, sp);
        statusBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String[] opts = {"চলমান (নতুন পর্ব আসবে)", "সমাপ্ত (বই শেষ)"};
            // Item 1 maps to "completed" and item 0 to "ongoing"; the button label is refreshed
            // from statusText().
            new AlertDialog.Builder(BookEditorActivity.this).setTitle("বইয়ের অবস্থা").setItems(opts, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dl, int wh) { status = wh==1?"completed":"ongoing"; statusBtn.setText(statusText()); } }).setNegativeButton("বাতিল", null).show();
        } });
        Writer.label(this, d, "বিভাগ");
        categoryId = book != null ? book.optInt("category_id") : 0; String catName = book != null ? book.optString("category","") : "";
        categoryBtn = Writer.categoryBtn(this, catName.isEmpty()?"বিভাগ বেছে নিন (ঐচ্ছিক)":catName);
        if (!catName.isEmpty()) categoryBtn.setTextColor(0xFF17211C);
        LinearLayout.LayoutParams cp = Ui.lpMatchWrap(); cp.topMargin = Ui.dp(this,6); d.addView(categoryBtn, cp);
        // Picking id 0 clears the category and restores the grey placeholder text.
        categoryBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Writer.pickCategory(BookEditorActivity.this, categoryId, true, new Writer.CatCb() { public void picked(int id, String name) { categoryId = id; categoryBtn.setText(id==0?"বিভাগ বেছে নিন (ঐচ্ছিক)":name); categoryBtn.setTextColor(id==0?0xFF64736A:0xFF17211C); } }); } });
        
        // ── বইয়ের প্রম্পট নির্বাচন ──
        String presetPromptJson = getIntent().getStringExtra("prompt_json");
        if (presetPromptJson != null) {
            try { selectedPrompt[0] = new JSONObject(presetPromptJson); } catch (Exception e) {}
        }
        Writer.label(this, d, "বইয়ের প্রম্পট");
        TextView promptBtn = Prompts.pickerButton(this, "book", selectedPrompt, null);
        LinearLayout.LayoutParams prp = Ui.lpMatchWrap(); prp.topMargin = Ui.dp(this,6); d.addView(promptBtn, prp);
        TextView promptNote = Ui.text(this, "প্রম্পট বেছে নিলে বোনাস পয়েন্ট পাবেন (অনুমোদনের পর)।", 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams pnp = Ui.lpMatchWrap(); pnp.topMargin = Ui.dp(this,4); d.addView(promptNote, pnp);
        
        Common.add(root, d, 14);
        // The button label depends on bookId, which was fixed above from the intent.
        TextView save = Ui.primaryBtn(this, bookId > 0 ? "বই সেভ করুন" : "বই তৈরি করুন"); Common.add(root, save, 18);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });
    }

    private String statusText() { return "completed".equals(status) ? "সমাপ্ত" : "চলমান"; }

    @Override protected void onActivityResult(int rc, int rs, Intent data) {
        super.onActivityResult(rc, rs, data);
        // 4711 is the image-picker result; the callback shows the bitmap and keeps its base64 for
        // save().
        if (rc == Writer.REQ_PICK_IMAGE && rs == RESULT_OK) Writer.handlePickedImage(this, data, new Writer.ImageCb() { public void picked(Bitmap bm, String b64) { coverPreview.setImageBitmap(bm); coverBase64 = b64; Common.toast(BookEditorActivity.this, "কভার ছবি বেছে নেওয়া হয়েছে"); } });
        // 4712 is the cover-maker result, read from Writer's static pending fields; it applies
        // only when a base64 cover is present there.
        if (rc == Writer.REQ_COVER_MAKER && rs == RESULT_OK && Writer.pendingCoverBase64 != null) { coverPreview.setImageBitmap(Writer.pendingCoverBitmap); coverBase64 = Writer.pendingCoverBase64; Common.toast(this, "বানানো কভার যোগ হয়েছে"); }
    }

    private void save() {
        // A second call while a request is pending returns at once.
        if (saving) return; String title = titleF.getText().toString().trim();
        // The title is checked after trimming: "  ab  " becomes "ab", which is 2 characters, so
        // the save is refused and the title field gets focus.
        if (title.length() < 3) { Common.toastLong(this, "বইয়ের নাম অন্তত ৩ অক্ষরের হতে হবে।"); titleF.requestFocus(); return; }
        saving = true;
        JSONObject bd = Common.obj("id", bookId, "title", title, "desc", descF.getText().toString().trim(), "status", status, "category_id", categoryId);
        try { 
            if (coverBase64 != null) bd.put("cover_base64", coverBase64); 
            // A prompt chosen in the picker wins; the "prompt_id" string extra is used only when
            // slot 0 is still empty.
            if (selectedPrompt[0] != null) bd.put("prompt_id", selectedPrompt[0].optString("id"));
            else if (getIntent().getStringExtra("prompt_id") != null) bd.put("prompt_id", getIntent().getStringExtra("prompt_id"));
        } catch (Exception e) {}
        Api.post("/writer/book/save", bd, new Api.Cb() {
            // saving is cleared before the isFinishing check. The server's message is preferred
            // over the local text, and the screen closes on success.
            public void ok(JSONObject r) { saving = false; if (isFinishing()) return; String m = r.optString("message",""); Common.toastLong(BookEditorActivity.this, m.isEmpty() ? (bookId > 0 ? "বই সেভ হয়েছে" : "বই তৈরি হয়েছে 🎉") : m); finish(); }
            // On failure the screen stays open with its inputs, so the user can tap save again.
            public void err(String msg, int code) { saving = false; if (!isFinishing()) Common.toastLong(BookEditorActivity.this, msg); }
        });
    }
}
