/*
 * Shows an animated intro, then routes the user to the main screen or the login screen. Fonts, ads
 * and the stored session are set up first, then a gradient column with a fading, growing logo, the
 * wordmark, a tagline and a filling progress bar is built. A delayed task opens MainActivity when
 * Session reports a login and LoginActivity otherwise, then closes the splash.
 */
package xyz.weldavia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Splash — animated logo intro, wordmark, filling progress bar. */
public class SplashActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable openNext;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs ahead of the Ui text calls below that take typefaces.
        Ui.initFonts(this);
        Ads.init(this);
        // Restored here, before the delayed check that reads Session.loggedIn.
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackground(Ui.gradient(0xFF063B2A, 0xFF0B6E4F, 0f));
        root.setGravity(Gravity.CENTER);
        Ui.applyInsets(root, true, true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        // Starts transparent at 82% scale and grows to full size over 650ms.
        logo.setAlpha(0f);
        logo.setScaleX(0.82f);
        logo.setScaleY(0.82f);
        root.addView(logo, Ui.lp(Ui.dp(this, 148), Ui.dp(this, 148)));
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(650).setInterpolator(new DecelerateInterpolator()).start();

        TextView wordmark = Ui.text(this, "গল্পবাড়ি", 36, 0xFFFFFFFF, Ui.serifBold());
        wordmark.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wl = Ui.lpMatchWrap();
        wl.topMargin = Ui.dp(this, 20);
        root.addView(wordmark, wl);
        Ui.fadeIn(wordmark);

        TextView tag = Ui.text(this, "প্রতিটি গল্পের জন্য একটি আপন ঘর", 15, Ui.alpha(Color.WHITE, 205), Ui.sans());
        tag.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tl = Ui.lpMatchWrap();
        tl.topMargin = Ui.dp(this, 6);
        root.addView(tag, tl);
        Ui.fadeIn(tag);

        // Progress bar whose fill grows across the track.
        LinearLayout track = Ui.row(this);
        // A 999 radius on a 4dp-high bar rounds both ends into a pill shape.
        track.setBackground(Ui.round(this, Ui.alpha(Color.WHITE, 60), 999));
        LinearLayout.LayoutParams tkl = Ui.lp(Ui.dp(this, 120), Ui.dp(this, 4));
        tkl.topMargin = Ui.dp(this, 34);
        tkl.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(track, tkl);
        final View fill = new View(this);
        fill.setBackground(Ui.round(this, 0xFFB07D10, 999));
        // The fill starts at zero width and is widened by the animator.
        track.addView(fill, Ui.lp(0, Ui.dp(this, 4)));
        // post defers the animator until the view is attached, so the growth runs after the screen
        // is shown.
        fill.post(new Runnable() {
            @Override public void run() {
                // Grows the fill from 0 to the full 120dp track width.
                ValueAnimator a = ValueAnimator.ofInt(0, Ui.dp(SplashActivity.this, 120));
                a.setDuration(1050);
                a.setInterpolator(new DecelerateInterpolator());
                a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator va) {
                        // Reassigning the layout params on each frame makes the new width take
                        // effect.
                        ViewGroup.LayoutParams lp = fill.getLayoutParams();
                        lp.width = (Integer) va.getAnimatedValue();
                        fill.setLayoutParams(lp);
                    }
                });
                a.start();
            }
        });

        setContentView(root);

        // The 1250ms delay is longer than the 1050ms bar, so the bar finishes before the screen
        // changes.
        openNext = new Runnable() {
            @Override public void run() {
                // Does nothing if the splash is already closing, for example after a back press.
                if (isFinishing()) return;
                Intent next = new Intent(SplashActivity.this,
                        Session.loggedIn(SplashActivity.this) ? MainActivity.class : LoginActivity.class);
                startActivity(next);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes the splash, so Back does not return to it.
                finish();
            }
        };
        handler.postDelayed(openNext, 1250);
    }

    @Override protected void onDestroy() {
        if (openNext != null) handler.removeCallbacks(openNext);
        super.onDestroy();
    }
}
