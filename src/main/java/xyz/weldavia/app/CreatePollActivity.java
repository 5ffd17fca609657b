/*
 * Builds a poll-creation form with a question field, two to five option fields added on demand, an
 * error label and a submit button. Submit trims the inputs, drops blank options and validates. It
 * then posts {question, options} as JSON to /polls through Api.post. The sending flag blocks
 * repeat submissions until the request fails; a success closes the screen.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Create a poll: a question plus 2–5 options. */
public class CreatePollActivity extends Activity {

    private EditText questionField;
    private LinearLayout optionsBox;
    private TextView errorText;
    private LinearLayout body;
    /**
     * The option inputs in the order they were added; submit reads them in this order. Nothing
     * removes entries, so the list only grows, up to the cap of 5 enforced by the add button.
     */
    private final List<EditText> optionFields = new ArrayList<>();
    /**
     * True while a request is in flight. Only err resets it, because ok finishes the activity.
     */
    private boolean sending = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false, true);
        root.addView(Ui.topBar(this, "পোল তৈরি করুন"), Ui.lpMatchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 30));
        scroll.addView(body, Ui.lpMatchWrap());
        // Zero height with weight 1 makes the scroll area take all the space left under the top
        // bar.
        LinearLayout.LayoutParams sp = Ui.lp(-1, 0); sp.weight = 1; root.addView(scroll, sp);

        body.addView(Ui.text(this, "আপনার প্রশ্ন", 14, 0xFF08503A, Ui.sansBold()), Ui.lpMatchWrap());
        questionField = field("যেমন: কোন ধরনের গল্প আপনার সবচেয়ে প্রিয়?", true);
        LinearLayout.LayoutParams qp = Ui.lpMatchWrap(); qp.topMargin = Ui.dp(this, 8);
        body.addView(questionField, qp);

        TextView optHead = Ui.text(this, "অপশনসমূহ (২–৫টি)", 14, 0xFF08503A, Ui.sansBold());
        LinearLayout.LayoutParams oh = Ui.lpMatchWrap(); oh.topMargin = Ui.dp(this, 20);
        body.addView(optHead, oh);

        optionsBox = Ui.col(this);
        body.addView(optionsBox, Ui.lpMatchWrap());
        // Starts with two option fields, the minimum submit accepts.
        addOptionField();
        addOptionField();

        TextView addOpt = Ui.ghostBtn(this, "+ আরেকটি অপশন যোগ করুন");
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap(); ap.topMargin = Ui.dp(this, 12);
        body.addView(addOpt, ap);
        addOpt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Caps the option count at five; further taps only show a toast.
                if (optionFields.size() >= 5) {
                    Toast.makeText(CreatePollActivity.this,
                        "সর্বোচ্চ ৫টি অপশন দেওয়া যাবে", Toast.LENGTH_SHORT).show();
                    return;
                }
                addOptionField();
            }
        });

        errorText = Ui.text(this, "", 13.5f, 0xFFC93A26, Ui.sansSemi());
        LinearLayout.LayoutParams ep = Ui.lpMatchWrap(); ep.topMargin = Ui.dp(this, 14);
        body.addView(errorText, ep);

        TextView submit = Ui.primaryBtn(this, "পোল প্রকাশ করুন");
        LinearLayout.LayoutParams subp = Ui.lpMatchWrap(); subp.topMargin = Ui.dp(this, 10);
        body.addView(submit, subp);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(); }
        });

        setContentView(root);
    }

    private EditText field(String hint, boolean multiline) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTypeface(Ui.sans());
        e.setTextSize(15);
        e.setTextColor(0xFF17211C);
        e.setHintTextColor(Ui.alpha(0xFF64736A, 170));
        e.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        e.setPadding(Ui.dp(this, 15), Ui.dp(this, 13), Ui.dp(this, 15), Ui.dp(this, 13));
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (multiline) e.setMinLines(2);
        return e;
    }

    private void addOptionField() {
        // The hint is numbered by the position the new field will take, so the third field gets
        // number 3.
        EditText f = field("অপশন " + Ui.bn(optionFields.size() + 1), false);
        LinearLayout.LayoutParams p = Ui.lpMatchWrap(); p.topMargin = Ui.dp(this, 10);
        optionsBox.addView(f, p);
        optionFields.add(f);
    }

    private void submit() {
        if (sending) return;
        String question = questionField.getText().toString().trim();
        JSONArray options = new JSONArray();
        // Blank options are skipped rather than rejected. With three fields and the middle one
        // empty, two options are sent. Duplicate texts are not filtered.
        for (EditText f : optionFields) {
            String v = f.getText().toString().trim();
            if (!v.isEmpty()) options.put(v);
        }
        // The question needs at least 5 characters after trimming. The option check counts only
        // non-blank entries, so five fields with a single one filled still fail.
        if (question.length() < 5) { errorText.setText("প্রশ্নটি একটু বিস্তারিত লিখুন (অন্তত ৫ অক্ষর)।"); return; }
        if (options.length() < 2) { errorText.setText("অন্তত ২টি অপশন দিতে হবে।"); return; }
        errorText.setText("");
        // Set before the network call, so a second tap returns at the top of submit.
        sending = true;
        JSONObject body = new JSONObject();
        // Any exception from building the body is ignored, and the request is sent with whatever
        // was put.
        try { body.put("question", question); body.put("options", options); } catch (Exception ignore) {}
        Api.post("/polls", body, new Api.Cb() {
            public void ok(JSONObject res) {
                Toast.makeText(CreatePollActivity.this, "পোল প্রকাশিত হয়েছে", Toast.LENGTH_SHORT).show();
                finish();
            }
            // Re-enables submitting so the user can retry, and shows the server or Api message as
            // given.
            public void err(String message, int status) {
                sending = false;
                errorText.setText(message);
            }
        });
    }
}
