/*
 * Runs the quiz battle screen: it fetches the current battle, shows its overview, lets the user
 * join, plays it one question at a time and shows a leaderboard that refreshes itself. `load`
 * fetches `/battle` and hands the result to `renderBattle`. Joining and each answer post to the
 * server, and every response is drawn by `renderQuestion`, which rebuilds the whole body. Two
 * runnables on one main-thread handler share the screen state: a board poller every 5 seconds and
 * an elapsed-time ticker every 500 ms. `stopPolling` cancels both, and every redraw begins by
 * calling it.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding the battle screen's views, flags and timers; every server response replaces
 * what `body` shows.
 */
public class BattleActivity extends Activity {

    private LinearLayout body;
    private JSONObject battle;
    private boolean playing = false;
    private boolean done = false;
    /**
     * Set once the interstitial has been offered after a finished run; `load` never resets it, so
     * the ad is offered at most once per activity instance.
     */
    private boolean interstitialOffered = false;
    /**
     * Wall-clock millis when the current question was drawn; the ticker's elapsed seconds are
     * measured from it.
     */
    private long questionStart = 0;
    private TextView elapsedView;
    private Runnable elapsedTicker;
    private Runnable boardPoller;
    private LinearLayout boardBox;
    /**
     * Bound to the main looper, so both runnables run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "কুইজ ব্যাটল"); load();
    }

    /**
     * Clears both runnables and then every callback still queued on the handler, so nothing
     * updates views after the activity is gone.
     */
    @Override protected void onDestroy() { stopPolling(); handler.removeCallbacksAndMessages(null); super.onDestroy(); }

    private void load() {
        // Cancels any running timers and clears the play flags before refetching, so a retry
        // starts from the overview state.
        stopPolling(); playing = false; done = false;
        // The `Reload` callback calls `load` again, and the `BodyCb` callback passes the parsed
        // response to `renderBattle`.
        Common.fetch(this, body, "/battle", new Common.Reload(){public void load(){BattleActivity.this.load();}},
                new Common.BodyCb(){public void render(JSONObject d){BattleActivity.this.renderBattle(d);}});
    }

    /**
     * Maps the known server states to display labels. Any other value is shown as it is.
     */
    private String stateLabel(String s) {
        if ("upcoming".equals(s)) return "শীঘ্রই শুরু হচ্ছে";
        if ("live".equals(s)) return "● লাইভ চলছে";
        if ("awaiting".equals(s)) return "ফলাফলের অপেক্ষায়";
        if ("finished".equals(s)) return "শেষ হয়েছে";
        return s;
    }

    // ---- Overview screen ----
    private void renderBattle(JSONObject res) {
        // Keeps the battle object in a field so `renderQuestion` can reuse its title when a later
        // response leaves it out.
        battle = res.optJSONObject("battle");
        if (battle == null) {
            body.addView(Ui.emptyText(this, "এখন কোনো কুইজ ব্যাটল চলছে না।\nব্যাটল এলে এখানেই খেলতে পারবেন।")); return;
        }
        String state = battle.optString("state", "");
        // hero card
        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        hero.setPadding(Ui.dp(this,18), Ui.dp(this,18), Ui.dp(this,18), Ui.dp(this,18));

        LinearLayout top = Ui.row(this);
        // Only the live state gets its own chip color; every other state uses a translucent white
        // chip.
        top.addView(Cards.chip(this, stateLabel(state), "live".equals(state)? 0xFFC93A26 : Ui.alpha(0xFFFFFFFF,45), 0xFFFFFFFF));
        if (battle.optInt("players") > 0) {
            TextView p = Cards.chip(this, Ui.bn(battle.optInt("players"))+" জন খেলছেন", Ui.alpha(0xFFFFFFFF,45), 0xFFFFFFFF);
            LinearLayout.LayoutParams pl = Ui.lp(-2,-2); pl.leftMargin = Ui.dp(this,6); top.addView(p,pl);
        }
        hero.addView(top, Ui.lpMatchWrap());

        TextView title = Ui.text(this, battle.optString("title"), 20, 0xFFFFFFFF, Ui.serifBold());
        LinearLayout.LayoutParams tl = Ui.lpMatchWrap(); tl.topMargin = Ui.dp(this,10);
        hero.addView(title, tl);

        JSONArray prizes = battle.optJSONArray("prizes");
        if (prizes != null && prizes.length() > 0) {
            StringBuilder pb = new StringBuilder("পুরস্কার: ");
            // Builds one label from the prize list, ranking each entry by its position. For
            // example, [500, 300] gives first 500 points, then the separator, then second 300
            // points.
            for (int i=0;i<prizes.length();i++) {
                if (i>0) pb.append("  ·  ");
                pb.append(Ui.bn(i+1)).append("ম ").append(Ui.bn(prizes.optInt(i))).append(" পয়েন্ট");
            }
            TextView pt = Ui.text(this, pb.toString(), 13.5f, 0xFFF6EBCB, Ui.sansBold());
            LinearLayout.LayoutParams pl = Ui.lpMatchWrap(); pl.topMargin = Ui.dp(this,6);
            hero.addView(pt, pl);
        }

        // timing
        long start = battle.optLong("start_ts"), end = battle.optLong("end_ts");
        String timeLine = "";
        // Only upcoming battles with a start time and live battles with an end time get a
        // countdown. The text from `Ui.remainingText` has its leading prefix word removed before
        // the new prefix and suffix are added, and a state with no such time adds no line.
        if ("upcoming".equals(state) && start > 0) timeLine = "শুরু " + Ui.remainingText(start).replace("আর ","") + " পর";
        else if ("live".equals(state) && end > 0) timeLine = "শেষ হবে " + Ui.remainingText(end).replace("আর ","") + " পর";
        if (!timeLine.isEmpty()) {
            TextView tl2 = Ui.text(this, timeLine, 13, Ui.alpha(0xFFFFFFFF,215), Ui.sans());
            LinearLayout.LayoutParams tll = Ui.lpMatchWrap(); tll.topMargin = Ui.dp(this,5);
            hero.addView(tl2, tll);
        }
        Common.add(body, hero, 6);

        // Live battles show a join button and the live board. Finished battles show the winners
        // and the board. Any other state, such as upcoming or awaiting, only shows an info card.
        if ("live".equals(state)) {
            TextView play = Ui.primaryBtn(this, "ব্যাটলে যোগ দিন");
            Common.add(body, play, 16);
            TextView note = Ui.text(this, "যত দ্রুত সঠিক উত্তর, তত বেশি পয়েন্ট! একবারই খেলা যাবে।", 13, 0xFF64736A, Ui.sans());
            note.setGravity(Gravity.CENTER);
            Common.add(body, note, 8);
            play.setOnClickListener(new View.OnClickListener(){public void onClick(View v){joinBattle();}});
            addBoardSection();
        } else if ("finished".equals(state)) {
            JSONArray winners = battle.optJSONArray("winners");
            body.addView(Ui.sectionHeader(this, "বিজয়ী", R.drawable.ic_emoji_events), Ui.lpMatchWrap());
            if (winners == null || winners.length()==0) {
                TextView e = Ui.text(this, "বিজয়ীর তথ্য এখনো আসেনি।", 13.5f, 0xFF64736A, Ui.sans());
                Common.add(body, e, 10);
            } else {
                for (int i=0;i<winners.length();i++){
                    JSONObject w = winners.optJSONObject(i); if (w==null) continue;
                    View row = Common.userRow(this, w.optJSONObject("user"),
                            "স্কোর "+Ui.bn(w.optInt("score"))+(w.optInt("prize")>0? "  ·  পুরস্কার "+Ui.bn(w.optInt("prize"))+" পয়েন্ট" : ""),
                            Cards.chip(this, Ui.bn(w.optInt("rank", i+1))+"ম", 0xFFF6EBCB, 0xFFB07D10));
                    Common.add(body, row, 12);
                }
            }
            addBoardSection();
        } else {
            Common.add(body, Common.infoCard(this, "", "ব্যাটল লাইভ হলে এখান থেকেই যোগ দিতে পারবেন।"), 16);
        }
    }

    /**
     * Appends a new board container and replaces the `boardBox` field with it. It then fetches the
     * board right away and schedules polling.
     */
    private void addBoardSection() {
        body.addView(Ui.sectionHeader(this, "লাইভ বোর্ড", R.drawable.ic_leaderboard), Ui.lpMatchWrap());
        boardBox = Ui.col(this);
        body.addView(boardBox, Ui.lpMatchWrap());
        fetchBoard(); startBoardPolling();
    }

    private void startBoardPolling() {
        // A reply drawn after onDestroy (as on rotation) starts no poller that nothing removes.
        if (isDestroyed()) return;
        // Clears any earlier poller so only one chain of board refreshes exists. The elapsed
        // ticker of the question drawn just before is left running.
        if (boardPoller != null) handler.removeCallbacks(boardPoller);
        // The runnable schedules itself again after each fetch, so refreshes repeat every 5
        // seconds until `stopPolling` or `onDestroy` removes it.
        boardPoller = new Runnable(){public void run(){fetchBoard(); handler.postDelayed(this, 5000);}};
        handler.postDelayed(boardPoller, 5000);
    }
    private void stopPolling() {
        // The assignment to null runs whether or not the field was set, since the `if` only guards
        // the `removeCallbacks` call.
        if (boardPoller != null) handler.removeCallbacks(boardPoller); boardPoller = null;
        if (elapsedTicker != null) handler.removeCallbacks(elapsedTicker); elapsedTicker = null;
    }

    private void fetchBoard() {
        if (boardBox == null || isFinishing()) return;
        Api.get("/battle/board", new Api.Cb(){
            // Checks again because the response arrives later, when the activity may be finishing.
            // Each reply replaces all rows, so stale rows never pile up.
            public void ok(JSONObject d){ if (isFinishing()||boardBox==null) return; boardBox.removeAllViews();
                JSONArray rows = d.optJSONArray("rows");
                if (rows==null||rows.length()==0){ TextView e=Ui.text(BattleActivity.this,"এখনো কেউ বোর্ডে ওঠেনি।",13.5f,0xFF64736A,Ui.sans()); Common.add(boardBox,e,10); return; }
                for (int i=0;i<rows.length();i++){
                    JSONObject r = rows.optJSONObject(i); if (r==null) continue;
                    // Builds a user object from the flat board fields, so board rows can share
                    // `Common.userRow` with the winners list.
                    JSONObject user = Common.obj("id", r.optInt("user_id"), "name", r.optString("name"), "avatar", r.optString("avatar",""));
                    String sub = "স্কোর "+Ui.bn(r.optInt("score"))+"  ·  সঠিক "+Ui.bn(r.optInt("correct"));
                    View rowView = Common.userRow(BattleActivity.this, user, sub,
                            Cards.chip(BattleActivity.this, Ui.bn(r.optInt("rank", i+1)), r.optBoolean("is_me",false)? 0xFF0B6E4F : 0xFFDFEEE5, r.optBoolean("is_me",false)? 0xFFFFFFFF : 0xFF08503A));
                    Common.add(boardBox, rowView, 10);
                }
            }
            // Failed refreshes are ignored, so the rows from the last good fetch stay on screen
            // until the next poll.
            public void err(String m,int c){}
        });
    }

    private void joinBattle() {
        // Posts an empty body. The response has the same shape as an answer response, so it goes
        // straight to `renderQuestion` with no feedback line.
        Common.post(this, "/battle/join", new JSONObject(), new Common.BodyCb(){public void render(JSONObject d){
            BattleActivity.this.playing=true; BattleActivity.this.renderQuestion(d, null);
        }});
    }

    private void renderQuestion(JSONObject d, String feedback) {
        // Cancels both timers and clears the screen, since every response redraws the whole body.
        stopPolling(); body.removeAllViews();
        JSONObject b = d.optJSONObject("battle"); if (b!=null) battle=b;
        boolean isDone = d.optBoolean("done", false);
        int idx = d.optInt("idx"), total = d.optInt("total"), score=d.optInt("score"), correct=d.optInt("correct");

        LinearLayout hero = Ui.col(this);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        hero.setPadding(Ui.dp(this,18), Ui.dp(this,16), Ui.dp(this,18), Ui.dp(this,16));
        hero.addView(Ui.text(this, battle!=null? battle.optString("title") : "কুইজ ব্যাটল", 17, 0xFFFFFFFF, Ui.serifBold()), Ui.lpMatchWrap());
        TextView info = Ui.text(this, "স্কোর "+Ui.bn(score)+"  ·  সঠিক "+Ui.bn(correct)
                + (total>0? "  ·  প্রশ্ন "+Ui.bn(Math.min(idx+1,total))+"/"+Ui.bn(total) : ""), 13.5f, 0xFFF6EBCB, Ui.sansBold());
        LinearLayout.LayoutParams il = Ui.lpMatchWrap(); il.topMargin = Ui.dp(this,5);
        hero.addView(info, il);
        if (total>0) {
            // Progress counts answered questions, so idx 2 of 5 fills 0.4, and the value is capped
            // at 1.
            LinearLayout pb = Ui.progressBar(this, Math.min(1f, (float)idx/total), 7);
            LinearLayout.LayoutParams pbl = Ui.lpMatchWrap(); pbl.topMargin = Ui.dp(this,12);
            hero.addView(pb, pbl);
        }
        Common.add(body, hero, 6);

        if (feedback != null && !feedback.isEmpty()) {
            TextView fb = Ui.text(this, feedback, 14.5f, 0xFF08503A, Ui.sansBold());
            fb.setGravity(Gravity.CENTER);
            fb.setBackground(Ui.round(this, 0xFFDFEEE5, 12));
            fb.setPadding(Ui.dp(this,14), Ui.dp(this,11), Ui.dp(this,14), Ui.dp(this,11));
            Common.add(body, fb, 14);
        }

        // A done response ends the run. It shows the final score card and the board, and offers
        // the interstitial the first time only.
        if (isDone) {
            done = true; playing = false;
            LinearLayout r = Ui.card(this);
            r.setPadding(Ui.dp(this,18), Ui.dp(this,20), Ui.dp(this,18), Ui.dp(this,18));
            r.setGravity(Gravity.CENTER_HORIZONTAL);
            r.addView(Ui.icon(this, R.drawable.ic_emoji_events, 40, 0xFFB07D10));
            TextView done2 = Ui.text(this, "আপনার খেলা শেষ!", 19, 0xFF17211C, Ui.serifBold());
            done2.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dl = Ui.lpMatchWrap(); dl.topMargin = Ui.dp(this,10);
            r.addView(done2, dl);
            TextView sc = Ui.text(this, "স্কোর "+Ui.bn(score)+"  ·  সঠিক "+Ui.bn(correct)+(total>0? "/"+Ui.bn(total):"")
                    + "\nব্যাটল শেষ হলে শীর্ষ ৩ জন পুরস্কার পাবেন।", 14, 0xFF64736A, Ui.sans());
            sc.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams scl = Ui.lpMatchWrap(); scl.topMargin = Ui.dp(this,6);
            r.addView(sc, scl);
            Common.add(body, r, 16);
            addBoardSection();
            if (!interstitialOffered) { interstitialOffered = true; Ads.maybeShowInterstitial(this, null); }
        } else {
            String q = d.optString("q","");
            // question card
            LinearLayout qc = Ui.card(this);
            qc.setPadding(Ui.dp(this,18), Ui.dp(this,18), Ui.dp(this,18), Ui.dp(this,18));
            TextView qt = Ui.text(this, q, 18, 0xFF17211C, Ui.serifBold());
            qt.setLineSpacing(0, 1.45f);
            qc.addView(qt, Ui.lpMatchWrap());
            elapsedView = Ui.text(this, "সময়: ০ সেকেন্ড", 12.5f, 0xFFB07D10, Ui.sansBold());
            LinearLayout.LayoutParams el = Ui.lpMatchWrap(); el.topMargin = Ui.dp(this,10);
            qc.addView(elapsedView, el);
            Common.add(body, qc, 16);
            // Starts the elapsed clock from the moment the question is drawn, not from when the
            // request was sent.
            questionStart = System.currentTimeMillis();
            startElapsed();

            JSONArray opts = d.optJSONArray("options");
            if (opts != null) {
                for (int i=0;i<opts.length();i++){
                    TextView opt = Ui.text(this, Ui.bn(i+1)+".  "+opts.optString(i), 15.5f, 0xFF17211C, Ui.sansSemi());
                    opt.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
                    opt.setPadding(Ui.dp(this,16), Ui.dp(this,15), Ui.dp(this,16), Ui.dp(this,15));
                    Common.add(body, opt, 11);
                    final int choice=i;
                    // Sends the `idx` from this response along with the choice, so the answer is
                    // tied to the question the server sent.
                    opt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){answer(idx, choice);}});
                }
            }
            // Adds the board under the question or result.
            addBoardSection();
        }
    }

    /**
     * Replaces any earlier ticker. Each run rewrites the label and reposts itself after 500 ms.
     */
    private void startElapsed() {
        if (isDestroyed()) return;
        if (elapsedTicker != null) handler.removeCallbacks(elapsedTicker);
        elapsedTicker = new Runnable(){public void run(){
            if (elapsedView!=null) {
                // Integer division floors the seconds. For example, 10,900 ms shows 10 with no
                // hint, and 11,000 ms shows 11 plus the hurry-up hint, because the hint needs more
                // than 10 seconds.
                long s = (System.currentTimeMillis()-questionStart)/1000L;
                elapsedView.setText("সময়: "+Ui.bn(s)+" সেকেন্ড"+(s>10? " · দ্রুত উত্তর দিন!" : ""));
            }
            handler.postDelayed(this,500);
        }};
        // The first run is posted at once, so the label updates on the next loop instead of after
        // half a second.
        handler.post(elapsedTicker);
    }

    private void answer(int idx, int choice) {
        // Stops the ticker while the answer request is in flight, so the shown time stays fixed.
        if (elapsedTicker != null) handler.removeCallbacks(elapsedTicker);
        Common.post(this,"/battle/answer",Common.obj("idx",idx,"choice",choice),new Common.BodyCb(){public void render(JSONObject d){
            // show quick feedback then next question is rendered from response
            String fb = null;
            // Feedback is built only when the response has `was_correct`. A correct answer shows
            // the points gained, and a wrong one shows the try-again line.
            if (d.has("was_correct")) fb = d.optBoolean("was_correct",false)? "সঠিক! +"+Ui.bn(d.optInt("gained"))+" পয়েন্ট" : "ভুল হয়েছে। পরের প্রশ্নে মন দিন!";
            BattleActivity.this.renderQuestion(d, fb);
        }});
    }
}
