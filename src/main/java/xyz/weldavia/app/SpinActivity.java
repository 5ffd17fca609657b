/*
 * Shows a once-a-day prize wheel, first by loading the wheel's state and drawing it, then by
 * spinning it when the button is tapped. load fetches /spin, fills prizes and appends a note, the
 * balance, a pointer, the wheel and the button to body. A tap calls turn, which posts /spin/turn;
 * on success animateTo turns the wheel to the returned index, and only when the animation ends are
 * the balance, button and result dialog updated. The spinning flag is shared across these steps
 * and blocks repeat taps. The prizes array sizes the segment maths, and WheelView.rotation is
 * written by the animator and read by onDraw.
 */
package xyz.weldavia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Daily Spin — animated prize wheel (/spin feeds the segments, /spin/turn spins). */
public class SpinActivity extends Activity {
    /**
     * Segments take colors by index modulo seven, so a wheel with more than seven prizes repeats
     * colors.
     */
    private static final int[] SEG_COLORS = {
            0xFF1E7A46, 0xFFB8860B, 0xFF2E9E63, 0xFFD9A441,
            0xFF14532D, 0xFFC99700, 0xFF6B7280
    };

    private LinearLayout body;
    private WheelView wheel;
    private TextView balanceView, spinBtn;
    /**
     * Starts empty so the segment count is defined before the first render; each render replaces
     * it.
     */
    private String[] prizes = new String[0];
    /**
     * True from a tap until the animation finishes or the request fails.
     */
    private boolean spinning = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "স্পিন হুইল");
        load();
    }

    /**
     * This method passes itself as the reload callback, so a retry requests /spin again; render
     * only appends views to body.
     */
    private void load() {
        Common.fetch(this, body, "/spin", new Common.Reload() {
            @Override public void load() { SpinActivity.this.load(); }
        }, new Common.BodyCb() {
            @Override public void render(JSONObject d) {
                JSONArray p = d.optJSONArray("prizes");
                // A missing prizes array gives a zero-length wheel, which WheelView draws as one
                // unlabeled segment.
                prizes = new String[p != null ? p.length() : 0];
                for (int i = 0; i < prizes.length; i++) prizes[i] = p.optString(i);

                // An absent "enabled" key counts as enabled; if the key is present, its boolean
                // decides.
                boolean enabled = !d.has("enabled") || d.optBoolean("enabled", true);
                // can_spin defaults to false, so spinning is allowed only when the wheel is
                // enabled and the server grants it.
                boolean canSpin = enabled && d.optBoolean("can_spin", false);

                TextView note = Ui.text(SpinActivity.this, "প্রতিদিন একবার চাকা ঘোরান — পয়েন্ট বা স্ট্রিক ফ্রিজ জিতুন!", 14.5f, 0xFF64736A, Ui.sans());
                note.setGravity(Gravity.CENTER);
                body.addView(note, Ui.lpMatchWrap());

                balanceView = Ui.text(SpinActivity.this, "আপনার পয়েন্ট: " + Ui.bn(d.optInt("balance")), 15, 0xFF08503A, Ui.sansBold());
                balanceView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams ba = Ui.lpMatchWrap();
                ba.topMargin = Ui.dp(SpinActivity.this, 8);
                body.addView(balanceView, ba);

                TextView pointer = Ui.text(SpinActivity.this, "▼", 26, 0xFFC93A26, Ui.sansBold());
                pointer.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams pl = Ui.lpMatchWrap();
                pl.topMargin = Ui.dp(SpinActivity.this, 14);
                body.addView(pointer, pl);

                wheel = new WheelView(SpinActivity.this, prizes);
                // The side is the screen width minus 48dp, capped at 340dp; at 1080px wide and
                // density 3, that is min(1080-144, 1020) = 936px.
                int size = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.dp(SpinActivity.this, 48), Ui.dp(SpinActivity.this, 340));
                LinearLayout.LayoutParams wl = Ui.lp(size, size);
                wl.gravity = Gravity.CENTER_HORIZONTAL;
                body.addView(wheel, wl);

                String label = !enabled ? "স্পিন হুইল এখন বন্ধ আছে"
                        : canSpin ? "চাকা ঘোরান" : "আজকের স্পিন শেষ — আগামীকাল আবার";
                spinBtn = Ui.primaryBtn(SpinActivity.this, label);
                spinBtn.setEnabled(canSpin);
                // The dimming goes with the disabled state so the button looks inactive.
                if (!canSpin) spinBtn.setAlpha(0.55f);
                Common.add(body, spinBtn, 22);
                spinBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { turn(); }
                });

                TextView rule = Ui.text(SpinActivity.this, "পুরস্কার সরাসরি আপনার পয়েন্ট ব্যালান্সে যোগ হবে।", 12.5f, 0xFF64736A, Ui.sans());
                rule.setGravity(Gravity.CENTER);
                Common.add(body, rule, 12);
            }
        });
    }

    /**
     * turn disables the button before posting so that only one request is in flight. On success
     * the flag is cleared only after the animation, and the button is never re-enabled.
     */
    private void turn() {
        if (spinning) return;
        spinning = true;
        spinBtn.setEnabled(false);
        spinBtn.setText("ঘুরছে…");
        Api.post("/spin/turn", new JSONObject(), new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // A missing index lands the wheel on segment 0.
                int idx = d.optInt("index", 0);
                animateTo(idx, new Runnable() {
                    @Override public void run() {
                        spinning = false;
                        // -1 marks a missing balance, in which case the stored points and the
                        // label stay as they were.
                        int bal = d.optInt("balance", -1);
                        if (bal >= 0) {
                            AppData.setPoints(bal);
                            balanceView.setText("আপনার পয়েন্ট: " + Ui.bn(bal));
                        }
                        spinBtn.setText("আজকের স্পিন শেষ — আগামীকাল আবার");
                        spinBtn.setAlpha(0.55f);
                        String msg = d.optString("message", "");
                        // The screen may have been left while the wheel turned.
                        if (isFinishing() || isDestroyed()) return;
                        new AlertDialog.Builder(SpinActivity.this)
                                .setTitle("স্পিন হুইল")
                                .setMessage(msg.isEmpty() ? d.optString("label") : msg)
                                .setPositiveButton("ঠিক আছে", null).show();
                    }
                });
            }
            // On failure the button is re-enabled with its spin label so the user can try again.
            @Override public void err(String m, int code) {
                spinning = false;
                spinBtn.setEnabled(true);
                spinBtn.setText("চাকা ঘোরান");
                Common.toastLong(SpinActivity.this, m);
            }
        });
    }

    /** Spin so the winning segment lands under the top pointer. */
    private void animateTo(int winIdx, final Runnable done) {
        // Math.max keeps an empty prizes array from dividing by zero; each segment spans seg
        // degrees.
        float seg = 360f / Math.max(1, prizes.length);
        // Segment i's midpoint is drawn at rotation-90+i*seg+seg/2 degrees; with this target it
        // sits at 1710, which equals 270 modulo 360, straight up under the pointer. Example: 6
        // prizes, index 2, seg 60 gives target 1800-150 = 1650.
        float target = 1800f - (winIdx * seg + seg / 2f); // 5 full turns, stopping mid-segment
        // Starts from the current rotation, so the spin continues from wherever the wheel was last
        // drawn.
        ValueAnimator anim = ValueAnimator.ofFloat(wheel.rotation, target);
        anim.setDuration(4200);
        // A factor above 1 makes the wheel slow more sharply near the end.
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                // Each frame writes the angle into the view and then forces a redraw.
                wheel.rotation = (Float) a.getAnimatedValue();
                wheel.invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { done.run(); }
        });
        anim.start();
    }

    /** Prize wheel drawn as colored segments, turned by {@code rotation}. */
    static class WheelView extends View {
        /**
         * This is the same array the activity holds, so labels and the segment maths share one
         * length.
         */
        private final String[] labels;
        /**
         * Fills the segments and the hub and draws the rim; onDraw ends with it back in FILL
         * style, so the next frame's arcs fill.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * In degrees, left package-visible so animateTo can set it directly.
         */
        float rotation = 0f;

        WheelView(Context c, String[] labels) {
            super(c);
            this.labels = labels;
            tp.setColor(Color.WHITE);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTypeface(Ui.sansBold());
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // At least one segment is drawn, even when there are no labels.
            int n = Math.max(1, labels.length);
            float seg = 360f / n;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The 4dp inset keeps half of the 5dp rim stroke inside the view bounds.
            float r = Math.min(cx, cy) - Ui.dp(getContext(), 4);
            RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
            tp.setTextSize(Ui.dp(getContext(), 13));
            for (int i = 0; i < n; i++) {
                p.setColor(SEG_COLORS[i % SEG_COLORS.length]);
                // Canvas angles start at three o'clock, so subtracting 90 puts segment 0's start
                // at the top before rotation.
                c.drawArc(oval, rotation - 90f + i * seg, seg, true, p);
                // label along the segment midpoint
                c.save();
                // The text is drawn straight above the centre, so rotating by rotation plus the
                // segment's mid angle (no -90 needed) places it on the arc's midpoint.
                c.rotate(rotation + i * seg + seg / 2f, cx, cy);
                // Guards the single placeholder segment drawn when labels is empty.
                String label = i < labels.length ? Ui.bn(labels[i]) : "";
                c.drawText(label, cx, cy - r * 0.62f, tp);
                c.restore();
            }
            // Rim, then a white ring, then a green hub with the name drawn over the segment joins.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(getContext(), 5));
            p.setColor(0xFFB07D10);
            c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            c.drawCircle(cx, cy, Ui.dp(getContext(), 34), p);
            p.setColor(0xFF0B6E4F);
            c.drawCircle(cx, cy, Ui.dp(getContext(), 30), p);
            tp.setTextSize(Ui.dp(getContext(), 13));
            c.drawText("গল্পবাড়ি", cx, cy + Ui.dp(getContext(), 5), tp);
        }
    }
}
