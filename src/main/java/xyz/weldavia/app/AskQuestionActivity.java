/*
 * Builds a form for posting a question with a title, a body, an optional category picked from a
 * dialog, and an optional bounty block that stays hidden until the category response enables it.
 * After laying out the views, it loads categories from the shared cache or the
 * /question-categories endpoint, and applyCategories fills two parallel id and name lists and sets
 * the bounty limits. submit checks the fields, posts to /questions, and then either shows a
 * pending notice or opens the new question, closing this screen in both cases. The submitting flag
 * blocks repeat posts until the request returns or fails.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AskQuestionActivity extends Activity {

    private EditText titleField, bodyField, bountyField;
    private TextView categoryBtn, errorText, bountyHint;
    private LinearLayout bountyBox;
    /**
     * catIds and catNames are parallel: index i in one matches index i in the other, and the
     * picker dialog relies on that pairing.
     */
    private final List<Integer> catIds = new ArrayList<Integer>();
    private final List<String>  catNames = new ArrayList<String>();
    /**
     * 0 means no category, and submit adds the cat key only when this is positive.
     */
    private int selectedCat = 0;
    private boolean bountyEnabled = false;
    /**
     * These fallback limits are replaced only when the server's bounty object enables bounties.
     */
    private int bountyMin = 10, bountyMax = 500;
    /**
     * Stays true from the moment a post is sent until its callback or an exception resets it, so
     * repeated taps don't send duplicate questions.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.initFonts(this);
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false, true);

        root.addView(Ui.topBar(this, "প্রশ্ন করুন"), Ui.lpMatchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 30));
        scroll.addView(body, Ui.lpMatchWrap());
        // A height of 0 with weight 1 lets the scroll area take all the vertical space left below
        // the top bar.
        LinearLayout.LayoutParams glp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        glp.weight = 1;
        root.addView(scroll, glp);
        setContentView(root);

        TextView intro = Ui.text(this,
                "মনের প্রশ্নটি লিখুন — সম্প্রদায়ের সদস্যরা উত্তর দেবেন। প্রশ্ন করলেই পয়েন্ট পাবেন, আর ভালো উত্তরে বাউন্টি ঘোষণা করলে দ্রুত সেরা উত্তর পাওয়া যায়।",
                14, 0xFF64736A, Ui.sans());
        body.addView(intro, Ui.lpMatchWrap());

        body.addView(label("প্রশ্নের শিরোনাম"));
        titleField = field("যেমন: গল্পের প্রথম প্যারাটা কীভাবে লিখব?", false);
        body.addView(titleField, Ui.lpMatchWrap());

        body.addView(label("বিস্তারিত লিখুন"));
        bodyField = field("আপনার প্রশ্নটি বিস্তারিত বুঝিয়ে লিখুন…", true);
        bodyField.setMinLines(5);
        bodyField.setGravity(Gravity.TOP);
        body.addView(bodyField, Ui.lpMatchWrap());

        body.addView(label("ক্যাটাগরি"));
        categoryBtn = Ui.text(this, "ক্যাটাগরি বেছে নিন (ঐচ্ছিক)", 15, 0xFF64736A, Ui.sans());
        categoryBtn.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        categoryBtn.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        body.addView(categoryBtn, Ui.lpMatchWrap());
        categoryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickCategory(); }
        });

        // Bounty block (server enables it; hidden otherwise)
        bountyBox = Ui.col(this);
        // Once applyCategories makes this visible, nothing hides it again.
        bountyBox.setVisibility(View.GONE);
        body.addView(bountyBox, Ui.lpMatchWrap());
        bountyBox.addView(label("বাউন্টি পয়েন্ট (ঐচ্ছিক)"));
        bountyField = field("০ = বাউন্টি নেই", false);
        bountyField.setInputType(InputType.TYPE_CLASS_NUMBER);
        bountyBox.addView(bountyField, Ui.lpMatchWrap());
        bountyHint = Ui.text(this, "", 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams hlp = Ui.lpMatchWrap();
        hlp.topMargin = Ui.dp(this, 6);
        bountyBox.addView(bountyHint, hlp);

        errorText = Ui.text(this, "", 14, 0xFFC93A26, Ui.sansSemi());
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = Ui.lpMatchWrap();
        elp.topMargin = Ui.dp(this, 16);
        body.addView(errorText, elp);

        final TextView submitBtn = Ui.primaryBtn(this, "প্রশ্ন প্রকাশ করুন");
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap();
        slp.topMargin = Ui.dp(this, 22);
        body.addView(submitBtn, slp);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(submitBtn); }
        });

        // Called last because a cached response is applied synchronously and touches bountyBox and
        // bountyHint, which must already exist.
        loadCategories();
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 14.5f, 0xFF08503A, Ui.sansBold());
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 18);
        lp.bottomMargin = Ui.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    private EditText field(String hint, boolean multiline) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTypeface(Ui.sans());
        e.setTextSize(15.5f);
        e.setTextColor(0xFF17211C);
        e.setHintTextColor(Ui.alpha(0xFF64736A, 150));
        e.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        e.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        e.setInputType(multiline
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        e.setSingleLine(!multiline);
        return e;
    }

    private void loadCategories() {
        // The first successful response is kept in AppData.questionCategories, so later opens of
        // this screen reuse it without a request.
        if (AppData.questionCategories != null) { applyCategories(AppData.questionCategories); return; }
        Api.get("/question-categories", new Api.Cb() {
            public void ok(JSONObject d) { AppData.questionCategories = d; applyCategories(d); }
            public void err(String m, int s) { /* silent — user can still submit */ }
        });
    }

    private void applyCategories(JSONObject d) {
        JSONArray arr = d.optJSONArray("categories");
        // Clearing first keeps the lists from duplicating entries when categories are applied
        // again, for example after pickCategory retries the load.
        catIds.clear(); catNames.clear();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            // Entries that are not objects are skipped, and a missing id or name becomes 0 or an
            // empty string through optInt and optString.
            if (c != null) { catIds.add(c.optInt("id")); catNames.add(c.optString("name")); }
        }
        JSONObject b = d.optJSONObject("bounty");
        // Bounty stays disabled unless enabled is explicitly true, so a missing bounty object
        // leaves the box hidden.
        if (b != null && b.optBoolean("enabled", false)) {
            bountyEnabled = true;
            bountyMin = b.optInt("min", 10);
            bountyMax = b.optInt("max", 500);
            bountyBox.setVisibility(View.VISIBLE);
            updateBountyHint();
        }
    }

    private void updateBountyHint() {
        // The balance is read only when the hint is built and isn't refreshed later; with no user
        // it shows 0.
        int their = AppData.user != null ? AppData.user.optInt("points") : 0;
        bountyHint.setText("সেরা উত্তরদাতা এই পয়েন্ট পাবেন। "
                + Ui.bn(bountyMin) + "–" + Ui.bn(bountyMax)
                + " পয়েন্টের মধ্যে দিন। আপনার ব্যালান্স: " + Ui.bn(their) + " পয়েন্ট।");
    }

    private void pickCategory() {
        // An empty list means categories have not arrived or the earlier load failed, so this
        // retries the load instead of showing an empty dialog.
        if (catNames.isEmpty()) {
            Toast.makeText(this, "ক্যাটাগরি লোড হচ্ছে, একটু পরে চেষ্টা করুন।", Toast.LENGTH_SHORT).show();
            loadCategories();
            return;
        }
        // There is one extra slot because entry 0 is the no-category choice, so dialog index which
        // maps to list index which - 1; with three categories, which 2 selects catIds.get(1).
        final String[] items = new String[catNames.size() + 1];
        items[0] = "ক্যাটাগরি ছাড়াই";
        for (int i = 0; i < catNames.size(); i++) items[i + 1] = catNames.get(i);
        new AlertDialog.Builder(this).setTitle("ক্যাটাগরি বেছে নিন")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int which) {
                        if (which == 0) {
                            selectedCat = 0;
                            categoryBtn.setText("ক্যাটাগরি বেছে নিন (ঐচ্ছিক)");
                            categoryBtn.setTextColor(0xFF64736A);
                        } else {
                            selectedCat = catIds.get(which - 1);
                            categoryBtn.setText(catNames.get(which - 1));
                            categoryBtn.setTextColor(0xFF17211C);
                        }
                    }
                }).show();
    }

    private void showError(String m) { errorText.setText(m); errorText.setVisibility(View.VISIBLE); }

    private void submit(final TextView submitBtn) {
        if (submitting) return;
        // Any earlier error is cleared so that only the result of this attempt is shown.
        errorText.setVisibility(View.GONE);
        String title = titleField.getText().toString().trim();
        String body  = bodyField.getText().toString().trim();
        // Lengths are measured after trim, so leading or trailing spaces don't count toward the 10
        // and 20 character minimums.
        if (title.length() < 10) { showError("শিরোনামটি আরেকটু বড় করুন (কমপক্ষে ১০ অক্ষর)।"); return; }
        if (body.length() < 20)  { showError("বিস্তারিত অংশটি আরেকটু বড় করুন (কমপক্ষে ২০ অক্ষর)।"); return; }
        int bounty = 0;
        if (bountyEnabled) {
            String b = bountyField.getText().toString().trim();
            // An empty field means no bounty, while text that isn't a whole number, including one
            // too large for int, stops with an error.
            if (!b.isEmpty()) {
                try { bounty = Integer.parseInt(b); } catch (NumberFormatException e) { showError("বাউন্টিতে শুধু সংখ্যা লিখুন।"); return; }
            }
            // Zero or negative values skip both checks and are left out of the payload. With min
            // 10, max 500 and a balance of 300, a value of 5 fails the range check, 400 fails the
            // balance check and 200 is accepted.
            if (bounty > 0) {
                int their = AppData.user != null ? AppData.user.optInt("points") : 0;
                if (bounty < bountyMin || bounty > bountyMax) { showError("বাউন্টি " + Ui.bn(bountyMin) + "–" + Ui.bn(bountyMax) + " পয়েন্টের মধ্যে হতে হবে।"); return; }
                // With no AppData.user the balance is 0, so any positive bounty is refused.
                if (bounty > their) { showError("আপনার ব্যালান্সে এত পয়েন্ট নেই (আছে " + Ui.bn(their) + ")।"); return; }
            }
        }
        // Set only after the checks pass, so a check error never leaves the button locked.
        submitting = true;
        submitBtn.setText("প্রকাশ হচ্ছে…");
        // JSONObject.put declares JSONException; any exception here resets the flag and button
        // text so the user can try again.
        try {
            JSONObject payload = new JSONObject();
            payload.put("title", title);
            payload.put("body", body);
            if (selectedCat > 0) payload.put("cat", selectedCat);
            if (bounty > 0) payload.put("bounty", bounty);
            Api.post("/questions", payload, new Api.Cb() {
                public void ok(JSONObject d) {
                    submitting = false;
                    // When the response carries points, the shared balance is updated through
                    // AppData.setPoints.
                    if (d.has("points")) AppData.setPoints(d.optInt("points"));
                    // A response without a status is treated as published.
                    String st = d.optString("status", "publish");
                    if ("pending".equals(st)) {
                        // The dialog can't be dismissed by back or by tapping outside, so the
                        // screen closes only through its button.
                        new AlertDialog.Builder(AskQuestionActivity.this)
                                .setTitle("প্রশ্ন জমা হয়েছে")
                                .setMessage("আপনার প্রশ্নটি অনুমোদনের অপেক্ষায় আছে। অনুমোদন হলেই সবার সামনে আসবে।")
                                .setPositiveButton("ঠিক আছে", new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface dl, int w) { finish(); }
                                }).setCancelable(false).show();
                    } else {
                        Toast.makeText(AskQuestionActivity.this, "প্রশ্ন প্রকাশিত হয়েছে!", Toast.LENGTH_SHORT).show();
                        // The opened question takes its id from the response, 0 if absent, and its
                        // title is read again from the field.
                        Cards.openQuestion(AskQuestionActivity.this, d.optInt("id"), titleField.getText().toString().trim());
                        finish();
                    }
                }
                // The server's message is shown as it is, and the status code s is not used.
                public void err(String m, int s) { submitting = false; submitBtn.setText("প্রশ্ন প্রকাশ করুন"); showError(m); }
            });
        } catch (Exception ex) {
            submitting = false; submitBtn.setText("প্রশ্ন প্রকাশ করুন");
            showError("কিছু একটা সমস্যা হয়েছে। আবার চেষ্টা করুন।");
        }
    }
}
