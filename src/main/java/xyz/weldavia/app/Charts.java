/*
 * Provides two self-drawing View subclasses that paint straight onto a Canvas: a progress ring
 * with centred text and a vertical bar chart. Each keeps its data in fields set by a setter that
 * calls invalidate. onDraw recomputes all geometry and dp sizes from the current width and height
 * on every pass, so nothing is cached between layouts.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/** Tiny view-based charts — no library, just Canvas. */
public final class Charts {
  private Charts() {}

  /** Circular progress ring with a bold centre label and an optional hint below it. */
  public static class RingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint top = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float frac = 0f;
    private String centerTop = "", centerBottom = "";

    public RingView(Context c) {
      super(c);
      track.setStyle(Paint.Style.STROKE); track.setColor(0xFFDFEEE5); track.setStrokeCap(Paint.Cap.ROUND);
      arc.setStyle(Paint.Style.STROKE); arc.setColor(0xFF0B6E4F); arc.setStrokeCap(Paint.Cap.ROUND);
      top.setTypeface(Ui.serifBold()); top.setColor(0xFF08503A); top.setTextAlign(Paint.Align.CENTER);
      bot.setTypeface(Ui.sans()); bot.setColor(0xFF64736A); bot.setTextAlign(Paint.Align.CENTER);
    }
    public void setProgress(float fraction, String title, String hint) {
      // Clamps the fraction to the 0..1 range; for example, 1.4 becomes 1 and -0.2 becomes 0. Null
      // labels become empty strings so onDraw can call isEmpty safely.
      frac = Math.max(0, Math.min(1, fraction));
      centerTop = title == null ? "" : title; centerBottom = hint == null ? "" : hint;
      invalidate();
    }
    @Override protected void onDraw(Canvas cv) {
      super.onDraw(cv);
      int w = getWidth(), h = getHeight();
      float stroke = Ui.dp(getContext(), 13f);
      track.setStrokeWidth(stroke); arc.setStrokeWidth(stroke);
      // The bounds are inset by half the stroke plus 2dp so the thick round-capped stroke is not
      // clipped at the view edges. A non-square view yields an oval.
      RectF r = new RectF(stroke / 2f + Ui.dp(getContext(), 2f), stroke / 2f + Ui.dp(getContext(), 2f),
          w - stroke / 2f - Ui.dp(getContext(), 2f), h - stroke / 2f - Ui.dp(getContext(), 2f));
      cv.drawArc(r, 0, 360, false, track);
      if (frac > 0) {
        // The arc starts at -90 degrees (twelve o'clock) and sweeps clockwise over 360 * frac
        // degrees. It switches to the second colour only when frac reaches 1.
        arc.setColor(frac >= 1f ? 0xFFB07D10 : 0xFF0B6E4F);
        cv.drawArc(r, -90, 360f * frac, false, arc);
      }
      top.setTextSize(Ui.dp(getContext(), 26f)); bot.setTextSize(Ui.dp(getContext(), 12.5f));
      float cx = w / 2f, cy = h / 2f;
      // Without a hint, the title is shifted 9dp down to sit near the vertical centre. With a
      // hint, the title sits 2dp down and the hint 22dp down.
      if (centerBottom.isEmpty()) {
        cv.drawText(centerTop, cx, cy + Ui.dp(getContext(), 9f), top);
      } else {
        cv.drawText(centerTop, cx, cy + Ui.dp(getContext(), 2f), top);
        cv.drawText(centerBottom, cx, cy + Ui.dp(getContext(), 22f), bot);
      }
    }
  }

  /** Vertical bar chart with value labels on top and x-labels underneath. */
  public static class BarChartView extends View {
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> values; private List<String> labels;
    private int barColor = 0xFF0B6E4F, highlightColor = 0xFFB07D10, highlightIndex = -1;

    public BarChartView(Context c) {
      super(c);
      txt.setTypeface(Ui.sansBold()); txt.setColor(0xFF08503A); txt.setTextAlign(Paint.Align.CENTER);
      small.setTypeface(Ui.sans()); small.setColor(0xFF64736A); small.setTextAlign(Paint.Align.CENTER);
      grid.setColor(0xFFE2DAC6);
    }
    public void setData(List<Float> values, List<String> labels, int highlightIndex) {
      this.values = values; this.labels = labels; this.highlightIndex = highlightIndex; invalidate();
    }
    @Override protected void onDraw(Canvas cv) {
      super.onDraw(cv);
      if (values == null || values.isEmpty()) return;
      int w = getWidth(), h = getHeight();
      float topPad = Ui.dp(getContext(), 18f), bottomPad = Ui.dp(getContext(), 20f), max = 0;
      // max is taken over the non-null values. If every value is at or below 0, max becomes 1 so
      // the bar height division never divides by zero.
      for (Float f : values) if (f != null && f > max) max = f;
      if (max <= 0) max = 1;
      float barAreaH = h - topPad - bottomPad;
      txt.setTextSize(Ui.dp(getContext(), 11f)); small.setTextSize(Ui.dp(getContext(), 10.5f));
      int n = values.size();
      float slot = w / (float) n;
      // Each bar takes 58% of its slot, capped at 30dp. For example, 7 values across 700 px give
      // slot = 100 and bw = min(58, 30dp).
      float bw = Math.min(slot * 0.58f, Ui.dp(getContext(), 30f));
      float radius = Math.min(bw / 2f, Ui.dp(getContext(), 7f));
      // Baseline.
      cv.drawRect(0, topPad + barAreaH, w, topPad + barAreaH + Ui.dp(getContext(), 1f), grid);
      for (int i = 0; i < n; i++) {
        float v = values.get(i) == null ? 0 : values.get(i);
        float cx = i * slot + slot / 2f;
        // Bars have a minimum height of 3dp, so zero, null and negative values still show a small
        // stub.
        float barH = Math.max(Ui.dp(getContext(), 3f), (v / max) * barAreaH);
        float left = cx - bw / 2f, right = cx + bw / 2f;
        float bottom = topPad + barAreaH;
        bar.setColor(i == highlightIndex ? highlightColor : barColor);
        RectF r = new RectF(left, bottom - barH, right, bottom);
        cv.drawRoundRect(r, radius, radius, bar);
        // This rectangle covers the bottom corner rounding, so only the top of the bar looks
        // rounded.
        cv.drawRect(left, bottom - Math.min(radius, barH), right, bottom, bar); // square off the base
        // Value label.
        Object vs = v == Math.round(v) ? Integer.valueOf(Math.round(v)) : String.valueOf(v);
        cv.drawText(Ui.bn(vs), cx, bottom - barH - Ui.dp(getContext(), 5f), txt);
        // X label.
        if (labels != null && i < labels.size() && labels.get(i) != null)
          cv.drawText(labels.get(i), cx, h - Ui.dp(getContext(), 5f), small);
      }
    }
  }
}
