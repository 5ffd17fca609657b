/*
 * Builds a shareable image of the user's profile stats and lets them save or share it. load()
 * first requests /me and then /writer/analytics; either call may fail and the chain still
 * continues, with build() merging both sources into the stats object. If an avatar URL exists, it
 * is downloaded on a background thread before render() draws the card bitmap through
 * Premium.renderStatsCard. The save and share buttons read the shared stats and bmp fields left by
 * the latest render, and refresh runs the whole chain again.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Premium Stats Card
 * প্রোফাইল স্ট্যাট দিয়ে এক-ট্যাপ শেয়ারযোগ্য ছবি (Premium.renderStatsCard, 1080x1350)
 */
public class StatsCardActivity extends Activity {
    private LinearLayout body;
    private JSONObject stats;
    private Bitmap bmp;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "প্রিমিয়াম কার্ড");
        load();
    }

    private void load() {
        body.removeAllViews(); body.addView(Ui.spinner(this));
        // A failed /me call still moves on, so build() falls back to whatever AppData.user already
        // holds, or to an empty object when that is null.
        Api.get("/me", new Api.Cb(){ public void ok(JSONObject j){ if (j.optJSONObject("user") != null) AppData.user=j.optJSONObject("user"); fetchAnalytics(); } public void err(String m,int c){ fetchAnalytics(); } });
    }
    private void fetchAnalytics() {
        // A failed analytics call passes an empty object, so every analytics-backed field falls
        // back to the user's value or to 0.
        Api.get("/writer/analytics", new Api.Cb(){ public void ok(JSONObject j){ build(j); } public void err(String m,int c){ build(new JSONObject()); } });
    }

    private void build(JSONObject a) {
        JSONObject u = AppData.user!=null?AppData.user:new JSONObject();
        stats = new JSONObject();
        try {
            stats.put("name", u.optString("name",""));
            stats.put("username", u.optString("username",""));
            stats.put("level", u.optInt("level"));
            stats.put("level_name", u.optString("level_name",""));
            stats.put("is_member", u.optBoolean("is_member",false));
            // has() prefers the analytics value even when it is zero: analytics points 0 with user
            // points 50 gives 0.
            stats.put("points", a.has("points")? a.optInt("points"): u.optInt("points"));
            stats.put("posts", a.has("posts")? a.optInt("posts"): u.optInt("posts"));
            stats.put("books", a.optInt("books"));
            stats.put("views", a.optInt("total_views"));
            stats.put("loves", a.optInt("total_loves"));
            stats.put("followers", a.has("followers")? a.optInt("followers"): u.optInt("followers"));
            stats.put("badges", u.optInt("badges"));
            // The first positive value among the three keys wins; for example, joined 0 with
            // joined_ts 1700 gives 1700, and if all three are missing the result is 0.
            long joined = u.optLong("joined"); if(joined<=0) joined=u.optLong("joined_ts"); if(joined<=0) joined=u.optLong("registered");
            stats.put("joined", joined);
        } catch (Exception e) {}
        final String av = u.optString("avatar","");
        // The "null" check catches a JSON null that optString has turned into text.
        if (!av.isEmpty() && !"null".equals(av)) {
            new Thread(new Runnable(){ public void run(){
                Bitmap b=null;
                // Any network or decode failure leaves b null, and the card is then drawn without
                // an avatar instead of being abandoned.
                HttpURLConnection c=null;
                try { c=(HttpURLConnection)new URL(av).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent","WeldaViaApp/16.0 (Android)"); InputStream in=c.getInputStream(); b=BitmapFactory.decodeStream(in); in.close(); } catch(Exception e){}
                if(c!=null) c.disconnect();
                // Views may only be touched on the UI thread, and a closing activity skips
                // rendering.
                final Bitmap fb=b; runOnUiThread(new Runnable(){ public void run(){ if(!isFinishing()) render(fb);} });
            }}).start(); return;
        }
        render(null);
    }

    private void render(Bitmap avatar) {
        body.removeAllViews();
        bmp = Premium.renderStatsCard(this, stats, avatar);

        body.addView(Ui.text(this,"আপনার অর্জনের প্রিমিয়াম কার্ড — ডাউনলোড করে শেয়ার করুন!",14,0xFF64736A,Ui.sans()), Ui.lpMatchWrap());
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(bmp); iv.setAdjustViewBounds(true); iv.setElevation(Ui.dp(this,5));
        int w = getResources().getDisplayMetrics().widthPixels - Ui.dp(this,32);
        // The height keeps the card's 1080:1350 ratio; a width of 1000 px gives a height of 1250.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, Math.round(w*1350f/1080f));
        lp.topMargin = Ui.dp(this,14);
        body.addView(iv, lp);

        TextView save = Ui.primaryBtn(this,"গ্যালারিতে ডাউনলোড করুন"); Common.add(body, save, 18);
        save.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            boolean ok = Premium.saveToGallery(StatsCardActivity.this, bmp, "weldavia-premium-card");
            Common.toastLong(StatsCardActivity.this, ok ? "প্রিমিয়াম কার্ড গ্যালারিতে সেভ হয়েছে 🎉" : "সেভ করা যাচ্ছে না — আবার চেষ্টা করুন।");
        }});
        TextView share = Ui.ghostBtn(this,"শেয়ার করুন"); Common.add(body, share, 12);
        share.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            Premium.shareImage(StatsCardActivity.this, bmp, "weldavia-premium-card",
                "গল্পবাড়িতে আমার প্রিমিয়াম কার্ড — " + Ui.bn(stats.optInt("points")) + " পয়েন্ট, লেভেল " + Ui.bn(stats.optInt("level")) + "! storyhouse.example");
        }});
        TextView refresh = Ui.ghostBtn(this,"তথ্য হালনাগাদ করুন"); Common.add(body, refresh, 12);
        refresh.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ load(); }});
    }
}
