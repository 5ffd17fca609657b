/*
 * The view toolkit every screen builds on: unit conversion and layout params, styled text views,
 * rows, columns and cards, rounded and gradient drawables, tinted icons, the shared bars, buttons,
 * fields and loading/empty/error states, a confirm dialog, system-bar insets, the app's typefaces
 * and small animations. It also formats what users read: numbers in Bengali digits, money, dates,
 * relative times and countdowns (all timestamps are epoch seconds). Everything is static; the only
 * state kept is the set of cached typefaces.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/** Static view builders, drawables, fonts and Bengali formatting shared by all screens. */
public final class Ui {

    /** Static members only; never instantiated. */
    private Ui() {
    }

    /** Palette: emerald brand, ink and muted text, warm border line, soft fills, red for errors. */
    private static final int BRAND = 0xFF0B6E4F;
    private static final int BRAND_DARK = 0xFF08503A;
    private static final int INK = 0xFF17211C;
    private static final int MUTED = 0xFF64736A;
    private static final int LINE = 0xFFE2DAC6;
    private static final int SOFT = 0xFFEDE7D9;
    private static final int RED = 0xFFC93A26;

    private static final String[] MONTHS = {"জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন",
            "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"};

    private static Typeface sans, sansSemi, sansBold, serif, serifSemi, serifBold;

    // ---------------------------------------------------------------- units and layout params

    /** dp to whole pixels for the context's display density. */
    public static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** A new MATCH_PARENT x WRAP_CONTENT params object on every call, so callers may change it. */
    public static LinearLayout.LayoutParams lpMatchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Params with sizes already in px (or the -1/-2 MATCH/WRAP constants). */
    public static LinearLayout.LayoutParams lp(int widthPx, int heightPx) {
        return new LinearLayout.LayoutParams(widthPx, heightPx);
    }

    // ---------------------------------------------------------------- text and formatting

    /** A TextView with the text, size in sp, colour and typeface. */
    public static TextView text(Context c, CharSequence text, float sizeSp, int color, Typeface tf) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        t.setTypeface(tf);
        return t;
    }

    /** String.valueOf(value) with each ASCII digit swapped for its Bengali digit (০-৯). */
    public static String bn(Object value) {
        String s = String.valueOf(value);
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            b.append(ch >= '0' && ch <= '9' ? (char) ('\u09E6' + (ch - '0')) : ch);
        }
        return b.toString();
    }

    /**
     * Money with at most two decimals, trailing zeros dropped, in Bengali digits. A missing value
     * read with optDouble (NaN) shows as zero.
     */
    public static String bnMoney(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) amount = 0;
        String s = String.format(Locale.US, "%.2f", amount);
        if (s.endsWith(".00")) s = s.substring(0, s.length() - 3);
        else if (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.equals("-0")) s = "0";
        return bn(s);
    }

    /**
     * A "yyyy-MM-dd" date (anything after the first ten characters, such as a time, is ignored)
     * as "৫ মার্চ ২০২৪". Input that does not parse is returned with its digits converted.
     */
    public static String bnDate(String date) {
        if (date == null) return "";
        try {
            int y = Integer.parseInt(date.substring(0, 4));
            int m = Integer.parseInt(date.substring(5, 7));
            int d = Integer.parseInt(date.substring(8, 10));
            return bn(d) + " " + MONTHS[m - 1] + " " + bn(y);
        } catch (RuntimeException e) {
            return bn(date);
        }
    }

    /** "এইমাত্র", "৫ মিনিট আগে", ... for a past epoch-seconds time; "" for 0 or less. */
    public static String relTime(long epochSeconds) {
        if (epochSeconds <= 0) return "";
        long d = System.currentTimeMillis() / 1000 - epochSeconds;
        if (d < 60) return "এইমাত্র";
        if (d < 3600) return bn(d / 60) + " মিনিট আগে";
        if (d < 86400) return bn(d / 3600) + " ঘণ্টা আগে";
        if (d < 7 * 86400) return bn(d / 86400) + " দিন আগে";
        if (d < 30 * 86400) return bn(d / (7 * 86400)) + " সপ্তাহ আগে";
        if (d < 365 * 86400) return bn(d / (30 * 86400)) + " মাস আগে";
        return bn(d / (365 * 86400)) + " বছর আগে";
    }

    /**
     * Countdown to an epoch-seconds deadline: "আর ২ দিন", "আর ৩ ঘণ্টা", "আর ৫ মিনিট"; callers strip
     * the leading "আর " for "... পর" phrasing. A deadline already passed gives "শেষ হয়েছে".
     */
    public static String remainingText(long epochSecondsDeadline) {
        long left = epochSecondsDeadline - System.currentTimeMillis() / 1000;
        if (left <= 0) return "শেষ হয়েছে";
        if (left >= 86400) return "আর " + bn(left / 86400) + " দিন";
        if (left >= 3600) return "আর " + bn(left / 3600) + " ঘণ্টা";
        return "আর " + bn(Math.max(1, left / 60)) + " মিনিট";
    }

    /**
     * Plain text from HTML: line-break tags become newlines, other tags are dropped, the common
     * entities are decoded and the result is trimmed. Plain text keeps its own newlines; null
     * gives "".
     */
    public static String stripHtml(String html) {
        if (html == null) return "";
        String s = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</h[1-6]>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
                .replace("&amp;", "&");
        return s.replaceAll("\n{3,}", "\n\n").trim();
    }

    /** Color.parseColor, or the fallback for a null, empty or unparsable colour. */
    public static int parseColor(String color, int fallback) {
        if (color == null || color.trim().isEmpty()) return fallback;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** The colour's RGB with the alpha replaced (0-255). */
    public static int alpha(int color, int alpha0to255) {
        return ((alpha0to255 & 0xFF) << 24) | (color & 0x00FFFFFF);
    }

    // ---------------------------------------------------------------- containers and drawables

    /** A vertical LinearLayout. */
    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** A horizontal LinearLayout with its children centred vertically. */
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** A vertical card: the shared card background with 16/14dp inner padding. */
    public static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(cardBg(c));
        l.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        return l;
    }

    /** The shared card background: white, 16dp corners, thin warm border. */
    public static Drawable cardBg(Context c) {
        return roundStroke(c, 0xFFFFFFFF, 16, LINE, 1);
    }

    /** The brand emerald gradient with the corner radius in dp (999 gives a pill). */
    public static Drawable brandBg(Context c, int radiusDp) {
        return gradient(BRAND, BRAND_DARK, dp(c, radiusDp));
    }

    /** Solid rounded rectangle; radius in dp (values beyond half the height give round ends). */
    public static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** Rounded rectangle with fill and outline; radius and stroke width in dp. */
    public static GradientDrawable roundStroke(Context c, int fillColor, float radiusDp, int strokeColor,
                                               float strokeWidthDp) {
        GradientDrawable g = round(c, fillColor, radiusDp);
        g.setStroke(Math.max(1, dp(c, strokeWidthDp)), strokeColor);
        return g;
    }

    /** Diagonal (top-left to bottom-right) two-colour gradient; radius already in px. */
    public static GradientDrawable gradient(int startColor, int endColor, float radiusPx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        g.setCornerRadius(radiusPx);
        return g;
    }

    /** Diagonal three-colour gradient; radius already in px. */
    public static GradientDrawable gradient3(int c1, int c2, int c3, float radiusPx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2, c3});
        g.setCornerRadius(radiusPx);
        return g;
    }

    // ---------------------------------------------------------------- shared pieces

    /** A tinted icon with its own sizeDp x sizeDp layout params. */
    public static ImageView icon(Context c, int drawableRes, int sizeDp, int tintColor) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawableRes);
        v.setColorFilter(tintColor);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return v;
    }

    /** Section title row: brand icon and bold serif title, spaced from the content above. */
    public static View sectionHeader(Context c, String title, int iconRes) {
        LinearLayout r = row(c);
        r.setPadding(0, dp(c, 20), 0, dp(c, 8));
        r.addView(icon(c, iconRes, 20, BRAND));
        TextView t = text(c, title, 17, INK, serifBold());
        LinearLayout.LayoutParams tp = lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.weight = 1;
        tp.leftMargin = dp(c, 8);
        r.addView(t, tp);
        return r;
    }

    /**
     * Screen top bar: a back icon that finishes the activity and a one-line title taking the
     * remaining width, so views the caller appends sit at the right end.
     */
    public static LinearLayout topBar(final Activity a, String title) {
        LinearLayout top = row(a);
        top.setPadding(dp(a, 8), dp(a, 10), dp(a, 16), dp(a, 10));
        ImageView back = icon(a, R.drawable.ic_arrow_back, 26, INK);
        back.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
        back.setLayoutParams(lp(dp(a, 42), dp(a, 42)));
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.finish(); }
        });
        top.addView(back);
        TextView t = text(a, title, 18, INK, serifBold());
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.weight = 1;
        tp.leftMargin = dp(a, 4);
        top.addView(t, tp);
        return top;
    }

    /** Centred muted text for an empty list (messages may hold line breaks). */
    public static TextView emptyText(Context c, String message) {
        TextView t = text(c, message, 14, MUTED, sans());
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.2f);
        t.setPadding(dp(c, 24), dp(c, 40), dp(c, 24), dp(c, 40));
        return t;
    }

    /** An indeterminate brand-coloured ProgressBar, centred in a padded full-width box. */
    public static View spinner(Context c) {
        LinearLayout box = col(c);
        box.setGravity(Gravity.CENTER);
        box.setPadding(0, dp(c, 40), 0, dp(c, 40));
        ProgressBar p = new ProgressBar(c);
        p.setIndeterminate(true);
        p.setIndeterminateTintList(ColorStateList.valueOf(BRAND));
        box.addView(p, lp(dp(c, 36), dp(c, 36)));
        return box;
    }

    /** Warning icon, the message, and a "আবার চেষ্টা করুন" button that calls onRetry. */
    public static View errorBox(Context c, String message, View.OnClickListener onRetry) {
        LinearLayout box = col(c);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(c, 24), dp(c, 36), dp(c, 24), dp(c, 36));
        box.addView(icon(c, R.drawable.ic_warning, 40, RED));
        TextView m = text(c, message, 14.5f, MUTED, sans());
        m.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = lpMatchWrap();
        mp.topMargin = dp(c, 10);
        box.addView(m, mp);
        TextView retry = primaryBtn(c, "আবার চেষ্টা করুন");
        retry.setOnClickListener(onRetry);
        LinearLayout.LayoutParams rp = lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(c, 16);
        box.addView(retry, rp);
        return box;
    }

    /** Loading placeholder: the given number of soft grey rounded blocks, the first one taller. */
    public static View skeleton(Context c, int blocks) {
        LinearLayout box = col(c);
        box.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        for (int i = 0; i < blocks; i++) {
            View b = new View(c);
            b.setBackground(round(c, SOFT, 16));
            LinearLayout.LayoutParams p = lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, i == 0 ? 150 : 100));
            p.topMargin = dp(c, 12);
            box.addView(b, p);
        }
        return box;
    }

    /** A thin full-width separator line carrying its own layout params. */
    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        v.setLayoutParams(lp(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1))));
        return v;
    }

    /** Filled brand button: centred white bold label on the emerald gradient. */
    public static TextView primaryBtn(Context c, String label) {
        TextView b = button(c, label, 0xFFFFFFFF);
        b.setBackground(brandBg(c, 14));
        return b;
    }

    /** Secondary button: emerald label on white with an emerald outline. */
    public static TextView ghostBtn(Context c, String label) {
        TextView b = button(c, label, BRAND_DARK);
        b.setBackground(roundStroke(c, 0xFFFFFFFF, 14, BRAND, 1.2f));
        return b;
    }

    /** Shared label, padding and gravity of the two button styles. */
    private static TextView button(Context c, String label, int color) {
        TextView b = text(c, label, 15, color, sansBold());
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 20), dp(c, 12), dp(c, 20), dp(c, 12));
        return b;
    }

    /**
     * Outlined input with a hint; multiLine gives a top-aligned multi-line text box, numeric a
     * number keyboard, otherwise a single-line text field.
     */
    public static EditText field(Context c, String hint, boolean multiLine, boolean numeric) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(alpha(MUTED, 150));
        e.setTextColor(INK);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setTypeface(sans());
        e.setBackground(roundStroke(c, 0xFFFFFFFF, 12, LINE, 1));
        e.setPadding(dp(c, 14), dp(c, 11), dp(c, 14), dp(c, 11));
        if (numeric) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (multiLine) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            e.setGravity(Gravity.TOP | Gravity.START);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        return e;
    }

    /** Static horizontal bar: soft track with the emerald part filling fraction (0-1) of it. */
    public static LinearLayout progressBar(Context c, float fraction0to1, int heightDp) {
        LinearLayout bar = row(c);
        bar.setWeightSum(1f);
        bar.setBackground(round(c, SOFT, 999));
        bar.setLayoutParams(lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, heightDp)));
        View fill = new View(c);
        fill.setBackground(gradient(BRAND, 0xFF2E9E6E, dp(c, 999)));
        LinearLayout.LayoutParams fp = lp(0, dp(c, heightDp));
        fp.weight = fraction0to1;
        bar.addView(fill, fp);
        LinearLayout.LayoutParams rp = lp(0, dp(c, heightDp));
        rp.weight = 1f - fraction0to1;
        bar.addView(new View(c), rp);
        return bar;
    }

    /** Dialog with title and message; okLabel runs onOk, "বাতিল" only closes it. */
    public static void confirm(Activity a, String title, String message, String okLabel, final Runnable onOk) {
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) { onOk.run(); }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    // ---------------------------------------------------------------- insets

    /** Pads v by the status bar (top) and/or navigation bar (bottom) insets. */
    public static void applyInsets(View v, boolean top, boolean bottom) {
        applyInsets(v, top, bottom, false);
    }

    /**
     * As above; ime also pads the bottom by the keyboard's height while it is open. The view's
     * own padding, read when the first insets arrive, is kept and the insets are added to it; the
     * insets are passed on unconsumed.
     */
    public static void applyInsets(View v, final boolean top, final boolean bottom, final boolean ime) {
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            private int[] base;

            public WindowInsets onApplyWindowInsets(View view, WindowInsets in) {
                if (base == null) base = new int[]{view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), view.getPaddingBottom()};
                int t, b;
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets bars = in.getInsets(WindowInsets.Type.systemBars());
                    t = bars.top;
                    b = bottom ? bars.bottom : 0;
                    if (ime) b = Math.max(b, in.getInsets(WindowInsets.Type.ime()).bottom);
                } else {
                    t = in.getSystemWindowInsetTop();
                    b = bottom || ime ? in.getSystemWindowInsetBottom() : 0;
                }
                view.setPadding(base[0], base[1] + (top ? t : 0), base[2], base[3] + b);
                return in;
            }
        });
        v.requestApplyInsets();
    }

    // ---------------------------------------------------------------- fonts

    /** Sets up the six app typefaces from the system families once; later calls do nothing. */
    public static void initFonts(Context c) {
        if (sans != null) return;
        Typeface serifBase = Typeface.create("serif", Typeface.NORMAL);
        serif = serifBase;
        serifBold = Typeface.create("serif", Typeface.BOLD);
        serifSemi = Build.VERSION.SDK_INT >= 28 ? Typeface.create(serifBase, 600, false) : serifBold;
        sansSemi = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        sansBold = Typeface.create("sans-serif", Typeface.BOLD);
        sans = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /** Regular sans face. The getters set the faces up on first use, so none returns null. */
    public static Typeface sans() { initFonts(null); return sans; }

    /** Medium-weight sans face. */
    public static Typeface sansSemi() { initFonts(null); return sansSemi; }

    /** Bold sans face. */
    public static Typeface sansBold() { initFonts(null); return sansBold; }

    /** Regular serif face. */
    public static Typeface serif() { initFonts(null); return serif; }

    /** Semi-bold serif face (bold before API 28). */
    public static Typeface serifSemi() { initFonts(null); return serifSemi; }

    /** Bold serif face, used for titles. */
    public static Typeface serifBold() { initFonts(null); return serifBold; }

    // ---------------------------------------------------------------- animation

    /**
     * Press feedback: shrinks and dims v slightly while touched. The touch listener returns false,
     * so the caller's own click listener still receives the tap.
     */
    public static void pressable(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                int act = e.getActionMasked();
                if (act == MotionEvent.ACTION_DOWN) {
                    view.animate().scaleX(0.97f).scaleY(0.97f).alpha(0.85f).setDuration(90).start();
                } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                    view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120).start();
                }
                return false;
            }
        });
    }

    /** Short fade from transparent to opaque. */
    public static void fadeIn(View v) {
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(220).start();
    }
}
