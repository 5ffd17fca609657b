/*
 * Shows one quiz's detail page. It renders either a rules view with a start button or a result
 * summary, depending on whether the quiz has already been played. The quiz JSON passed in the
 * intent seeds the card field, which every render method reads for the cover, title, difficulty
 * and counts. Server responses replace card whenever they carry a "quiz" object. Every view clears
 * and rebuilds the shared body column, so views can replace one another in any order. Starting the
 * quiz fetches "/quiz/{id}", hands the session to QuizPlayActivity through AppData, and finishes
 * this screen.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class QuizIntroActivity extends Activity {

    /**
     * Scrollable column that renderIntro, loadSummary and renderSummary clear and refill; it is
     * created in onCreate, so none of them may run before that.
     */
    private LinearLayout body;
    private int quizId;
    /**
     * Set while a start request is in flight so repeated taps are ignored; both callbacks reset
     * it, so a failed start can be retried.
     */
    private boolean starting = false;
    private JSONObject card;          // quiz shown on this page (cover/title/etc)

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.initFonts(this);
        Session.restore(this);

        // Defaults to 0 when the extra is absent, and requests then go to "/quiz/0".
        quizId = getIntent().getIntExtra("quiz_id", 0);
        try {
            String raw = getIntent().getStringExtra("quiz");
            // A missing or malformed "quiz" extra becomes an empty object, so the opt reads below
            // return defaults (empty title, zero counts) instead of throwing.
            card = raw != null ? new JSONObject(raw) : new JSONObject();
        } catch (Exception e) { card = new JSONObject(); }

        LinearLayout col = Ui.col(this);
        col.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(col, true, false);

        col.addView(Ui.topBar(this, "কুইজ"), Ui.lpMatchWrap());

        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this,18), Ui.dp(this,8), Ui.dp(this,18), Ui.dp(this,30));
        sc.addView(body, Ui.lpMatchWrap());
        // Height 0 with weight 1 gives the scroll view all the space left below the top bar.
        LinearLayout.LayoutParams slp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0); slp.weight = 1;
        col.addView(sc, slp);

        setContentView(col);

        // This flag comes only from the intent card; loadSummary still asks the server and may
        // fall back to renderIntro if the server says the quiz is not attempted.
        boolean attempted = card.optBoolean("attempted", false);
        if (attempted) loadSummary();
        else renderIntro();
    }

    /** Cover image banner or gradient placeholder tile — header of the detail page. */
    private void coverOrTile(LinearLayout parent){
        String cover = card.optString("cover","");
        // A cover equal to the text "null" is handled like an empty one, so the gradient tile is
        // shown instead of an image load.
        if(!cover.isEmpty() && !"null".equals(cover)){
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this,16)));
            // Clipping to a rounded outline keeps the loaded image inside the same 16dp corners as
            // the gradient shown before it loads; the outline is recomputed from the view's
            // current size.
            iv.setClipToOutline(true);
            iv.setOutlineProvider(new ViewOutlineProvider(){
                @Override public void getOutline(View v, Outline o){ o.setRoundRect(0,0,v.getWidth(),v.getHeight(),Ui.dp(QuizIntroActivity.this,16)); }
            });
            parent.addView(iv, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,190)));
            Img.load(cover, iv, false);
        } else {
            LinearLayout tile = Ui.col(this); tile.setGravity(Gravity.CENTER);
            tile.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this,16)));
            tile.setElevation(Ui.dp(this,3));
            tile.setPadding(Ui.dp(this,20), Ui.dp(this,30), Ui.dp(this,20), Ui.dp(this,30));
            tile.addView(Ui.icon(this, R.drawable.ic_quiz, 54, 0xFFF3D27A));
            parent.addView(tile, Ui.lpMatchWrap());
        }
    }

    /**
     * Appends to body directly rather than to a parameter, and must follow coverOrTile so the
     * chips and title sit below the header.
     */
    private void titleAndChips(){
        LinearLayout chips = Ui.row(this);
        LinearLayout.LayoutParams clp = Ui.lpMatchWrap(); clp.topMargin = Ui.dp(this,16);
        body.addView(chips, clp);
        String diff = card.optString("difficulty","");
        // The difficulty chip is skipped when the field is empty; the question-count chip is
        // always shown, even for 0.
        if(!diff.isEmpty()) chips.addView(Cards.chip(this, Cards.diffBn(diff), 0xFFF6EBCB, 0xFFB07D10));
        TextView qc = Cards.chip(this, Ui.bn(card.optInt("questions"))+"টি প্রশ্ন", 0xFFDFEEE5, 0xFF08503A);
        // space chip after difficulty
        LinearLayout.LayoutParams sp = Ui.lp(-2,-2); sp.leftMargin = Ui.dp(this,6);
        chips.addView(qc, sp);

        TextView title = Ui.text(this, card.optString("title"), 24, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this,12);
        body.addView(title, tlp);
    }

    private void renderIntro(){
        body.removeAllViews();
        coverOrTile(body);
        titleAndChips();

        // Info panel
        LinearLayout panel = Ui.card(this);
        panel.setPadding(Ui.dp(this,18), Ui.dp(this,16), Ui.dp(this,18), Ui.dp(this,16));
        LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(this,18);
        body.addView(panel, plp);

        panel.addView(Ui.text(this, "নিয়মাবলী", 16, 0xFF08503A, Ui.sansBold()), Ui.lpMatchWrap());

        addRule(panel, R.drawable.ic_quiz, "মোট "+Ui.bn(card.optInt("questions"))+"টি প্রশ্ন, প্রতিটিতে একটি করে সঠিক উত্তর।");
        addRule(panel, R.drawable.ic_star, "প্রতি সঠিক উত্তরে "+Ui.bn(card.optInt("points_per"))+" পয়েন্ট।");
        // The negative-marking and time-limit rules appear only for positive values; missing keys
        // read as 0 and hide them.
        if(card.optInt("negative_per") > 0)
            addRule(panel, R.drawable.ic_close, "ভুল উত্তরে "+Ui.bn(card.optInt("negative_per"))+" পয়েন্ট কাটা যাবে। না জানলে প্রশ্নটি ছেড়ে দিন — ছাড়লে পয়েন্ট কাটবে না।");
        if(card.optInt("time_min") > 0)
            addRule(panel, R.drawable.ic_schedule, "সময়সীমা "+Ui.bn(card.optInt("time_min"))+" মিনিট। সময় শেষ হলে উত্তর অটো জমা হয়ে যাবে।");
        addRule(panel, R.drawable.ic_lock, "এই কুইজ একবারই খেলা যাবে। জমা দেওয়ার পর উত্তর বদলানো যাবে না।");

        TextView btn = Ui.primaryBtn(this, "কুইজ শুরু করুন");
        LinearLayout.LayoutParams blp = Ui.lpMatchWrap(); blp.topMargin = Ui.dp(this,22);
        body.addView(btn, blp);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){ startQuiz(btn); }
        });
    }

    private void addRule(LinearLayout panel, int iconRes, String text){
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rlp = Ui.lpMatchWrap(); rlp.topMargin = Ui.dp(this,12);
        panel.addView(row, rlp);
        // The icon sits in a fixed 32x32dp box, and the text gets width 0 with weight 1 so long
        // rules wrap beside the icon.
        LinearLayout ib = Ui.col(this); ib.setGravity(Gravity.CENTER);
        ib.setBackground(Ui.round(this, 0xFFDFEEE5, 9));
        ib.addView(Ui.icon(this, iconRes, 17, 0xFF0B6E4F));
        row.addView(ib, Ui.lp(Ui.dp(this,32), Ui.dp(this,32)));
        TextView t = Ui.text(this, text, 14.5f, 0xFF17211C, Ui.sans());
        LinearLayout.LayoutParams tlp = Ui.lp(0, -2); tlp.weight=1; tlp.leftMargin = Ui.dp(this,12);
        row.addView(t, tlp);
    }

    // ---------- START ----------
    private void startQuiz(final TextView btn){
        // The flag is set before the request, so a second tap returns here until a callback clears
        // it.
        if(starting) return; starting = true;
        btn.setText("লোড হচ্ছে…");
        Api.get("/quiz/"+quizId, new Api.Cb(){
            @Override public void ok(JSONObject data){
                starting = false;
                // The server can report the quiz as attempted even when the intent card did not;
                // the summary then replaces the intro in place instead of opening play.
                if(data.optBoolean("attempted", false)){
                    // already attempted — show summary
                    JSONObject q = data.optJSONObject("quiz"); if(q!=null) card = q;
                    renderSummary(data.optJSONObject("result"));
                } else {
                    // store the session and open the questions
                    AppData.quizSession = data;
                    JSONObject q = data.optJSONObject("quiz");
                    AppData.quizCard = q != null ? q : card;
                    startActivity(new Intent(QuizIntroActivity.this, QuizPlayActivity.class));
                    // Finishing removes this screen, so leaving the play screen does not return to
                    // a stale intro.
                    finish();
                }
            }
            @Override public void err(String m, int c){
                starting = false;
                btn.setText("কুইজ শুরু করুন");
                Toast.makeText(QuizIntroActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---------- SUMMARY (already attempted) ----------
    private void loadSummary(){
        // The header is drawn at once from the intent card, with a spinner below it until the
        // response arrives.
        body.removeAllViews(); coverOrTile(body); titleAndChips();
        body.addView(Ui.spinner(this));
        Api.get("/quiz/"+quizId, new Api.Cb(){
            @Override public void ok(JSONObject data){
                // card is replaced before either render runs, so the following view uses the
                // server's data.
                JSONObject q = data.optJSONObject("quiz"); if(q!=null) card = q;
                if(data.optBoolean("attempted",false)) renderSummary(data.optJSONObject("result"));
                else renderIntro();
            }
            @Override public void err(String m,int c){
                body.removeAllViews(); coverOrTile(body); titleAndChips();
                // Retry calls loadSummary again, which clears the body and shows the spinner
                // before a new request.
                body.addView(Ui.errorBox(QuizIntroActivity.this, m, new View.OnClickListener(){
                    @Override public void onClick(View v){ loadSummary(); }
                }));
            }
        });
    }

    private void renderSummary(JSONObject result){
        body.removeAllViews(); coverOrTile(body); titleAndChips();

        LinearLayout panel = Ui.card(this); panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(Ui.dp(this,20), Ui.dp(this,22), Ui.dp(this,20), Ui.dp(this,22));
        LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(this,18);
        body.addView(panel, plp);

        panel.addView(Ui.icon(this, R.drawable.ic_emoji_events, 44, 0xFFB07D10));
        TextView done = Ui.text(this, "আপনি এই কুইজটি খেলেছেন", 16, 0xFF08503A, Ui.sansBold());
        done.setGravity(Gravity.CENTER); LinearLayout.LayoutParams dl = Ui.lpMatchWrap(); dl.topMargin=Ui.dp(this,10);
        panel.addView(done, dl);

        // With a result object, its score, total and earned values are used; without one, the
        // card's my_score, questions and my_earned are used. For example, result
        // {score:7,total:10,earned:14} shows 7/10 and 14 points.
        int score = result!=null ? result.optInt("score") : card.optInt("my_score");
        int total = result!=null ? result.optInt("total") : card.optInt("questions");
        int earned = result!=null ? result.optInt("earned") : card.optInt("my_earned");
        TextView sv = Ui.text(this, Ui.bn(score)+"/"+Ui.bn(total), 40, 0xFF0B6E4F, Ui.sansBold());
        sv.setGravity(Gravity.CENTER); LinearLayout.LayoutParams sl = Ui.lpMatchWrap(); sl.topMargin=Ui.dp(this,8);
        panel.addView(sv, sl);
        TextView ea = Ui.text(this, "অর্জিত পয়েন্ট: "+Ui.bn(earned), 15, 0xFF17211C, Ui.sansSemi());
        ea.setGravity(Gravity.CENTER); LinearLayout.LayoutParams el = Ui.lpMatchWrap(); el.topMargin=Ui.dp(this,6);
        panel.addView(ea, el);
        // The rank line needs a result with a positive player count, so summaries built from the
        // card alone never show it.
        if(result!=null && result.optInt("players")>0){
            TextView rk = Ui.text(this, "অংশগ্রহণকারীদের মধ্যে আপনার অবস্থান: "+Ui.bn(result.optInt("rank"))+"/"+Ui.bn(result.optInt("players")), 14, 0xFF64736A, Ui.sans());
            rk.setGravity(Gravity.CENTER); LinearLayout.LayoutParams rl = Ui.lpMatchWrap(); rl.topMargin=Ui.dp(this,6);
            panel.addView(rk, rl);
        }

        TextView back = Ui.ghostBtn(this, "কুইজ তালিকায় ফিরুন");
        LinearLayout.LayoutParams bl = Ui.lpMatchWrap(); bl.topMargin=Ui.dp(this,20);
        body.addView(back, bl);
        // Going back simply finishes this activity.
        back.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ finish(); } });
    }
}
