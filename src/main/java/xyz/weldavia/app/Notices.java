/*
 * Builds colored announcement bars from a JSON array of notices and stacks them in a host layout.
 * renderInto clears the host, skips empty or already-dismissed notices, and asks bar to build each
 * row. A dismissible notice hidden with its close button stays hidden for the rest of that
 * calendar day only: dismiss stores today's date under the notice id, and isDismissed compares
 * that stored date with today's. previewBar reuses the same builder but never reads or writes the
 * dismissal store.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Announcement ribbons rendered natively above screen content, built from
 * the text/link/icon/color/dismissible/id fields of each notice.
 */
public final class Notices {

    /**
     * Name of the preferences file that both isDismissed and dismiss use, so the two must keep
     * using the same name.
     */
    private static final String PREF = "weldavia_notices";

    /** {"icon key", "বাংলা নাম"} presets for picking a notice icon. */
    public static final String[][] ICON_PRESETS = {
        {"campaign", "ঘোষণা"},
        {"info", "তথ্য"},
        {"warning", "সতর্কতা"},
        {"gift", "উপহার"},
        {"star", "তারকা"},
        {"crown", "প্রিমিয়াম"},
        {"book", "বই"},
        {"trophy", "প্রতিযোগিতা"},
        {"fire", "হট"},
        {"bolt", "ঝটপট"},
        {"celebration", "উৎসব"},
        {"bell", "বেল"},
        {"calendar", "সময়সূচি"},
        {"heart", "ভালোবাসা"},
        {"check", "ঠিক আছে"},
        {"download", "ডাউনলোড"},
        {"update", "আপডেট"}
    };

    /** {"#hex", "বাংলা নাম"} presets for picking a notice color. */
    public static final String[][] COLOR_PRESETS = {
        {"#1E7A46", "সবুজ"},
        {"#14532D", "গাঢ় সবুজ"},
        {"#B8860B", "সোনালি"},
        {"#D43D2A", "লাল"},
        {"#2B5EA7", "নীল"},
        {"#6D28D9", "বেগুনি"},
        {"#DB2777", "গোলাপি"},
        {"#0F766E", "টিল"},
        {"#92400E", "বাদামি"},
        {"#374151", "ধূসর"}
    };

    /**
     * Private so the class is used only through its static methods.
     */
    private Notices() {}

    /**
     * Matches by substring in a fixed order and returns the first hit, so order decides overlaps:
     * "premium-star" meets the "star" test before the "premium" test and gets ic_star. Null, empty
     * or unmatched keys fall back to ic_campaign.
     */
    public static int iconRes(String icon) {
        if (icon == null) return R.drawable.ic_campaign;
        // Lowercasing with Locale.US keeps matching independent of the device language.
        String k = icon.trim().toLowerCase(Locale.US);
        if (k.contains("info") || k.contains("circle-info")) return R.drawable.ic_info;
        if (k.contains("warn") || k.contains("triangle") || k.contains("exclamation")) {
            return R.drawable.ic_warning;
        }
        if (k.contains("gift")) return R.drawable.ic_gift;
        if (k.contains("star")) return R.drawable.ic_star;
        if (k.contains("crown") || k.contains("premium") || k.contains("gem")) {
            return R.drawable.ic_workspace_premium;
        }
        if (k.contains("book")) return R.drawable.ic_menu_book;
        if (k.contains("trophy") || k.contains("award") || k.contains("contest")) {
            return R.drawable.ic_emoji_events;
        }
        if (k.contains("fire") || k.contains("hot")) return R.drawable.ic_local_fire_department;
        if (k.contains("bolt") || k.contains("flash")) return R.drawable.ic_bolt;
        if (k.contains("celebrat") || k.contains("party")) return R.drawable.ic_celebration;
        if (k.contains("bell")) return R.drawable.ic_notifications;
        if (k.contains("calendar") || k.contains("schedule") || k.contains("clock")) {
            return R.drawable.ic_schedule;
        }
        if (k.contains("heart") || k.contains("love")) return R.drawable.ic_favorite;
        if (k.contains("check")) return R.drawable.ic_check;
        if (k.contains("download")) return R.drawable.ic_download;
        if (k.contains("update")) return R.drawable.ic_update;
        return R.drawable.ic_campaign;
    }

    /**
     * Uses the device's local date in year-month-day form, so a dismissal ends at local midnight.
     */
    private static String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static boolean isDismissed(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing entry defaults to "", which never equals a date, so a notice never dismissed
        // always shows.
        return todayKey().equals(sp.getString("dismissed_" + id, ""));
    }

    /**
     * Overwrites any earlier date for this id; apply() saves in the background without blocking
     * the click.
     */
    private static void dismiss(Context context, String id) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString("dismissed_" + id, todayKey()).apply();
    }

    /** Renders all notices into `host` (a vertical LinearLayout). */
    public static void renderInto(final Activity activity, LinearLayout host, JSONArray notices) {
        // Clearing first means repeated calls replace the bars rather than adding more.
        host.removeAllViews();
        if (notices == null) return;
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.optJSONObject(i);
            if (n == null) continue;
            String text = n.optString("text", "").trim();
            if (text.isEmpty() || "null".equals(text)) continue;
            // A missing id gives the text "null", so every notice without an id shares the single
            // key "dismissed_null".
            final String id = String.valueOf(n.opt("id"));
            // Notices are dismissible unless the JSON sets the flag to false.
            boolean dismissible = n.optBoolean("dismissible", true);
            if (dismissible && isDismissed(activity, id)) continue;
            host.addView(bar(activity, n, id, dismissible), Ui.lpMatchWrap());
        }
        // The host is hidden entirely when no notice is left after filtering.
        host.setVisibility(host.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private static View bar(final Activity activity, JSONObject n, final String id, boolean dismissible) {
        // The notice color string goes to Ui.parseColor with 0xFF0B6E4F passed as the fallback
        // value.
        int base = Ui.parseColor(n.optString("color", ""), 0xFF0B6E4F);
        // Weighted brightness from 0 to 1; for #B8860B it is (184*0.299 + 134*0.587 +
        // 11*0.114)/255, about 0.53.
        double lum = (Color.red(base) * 0.299 + Color.green(base) * 0.587
                + Color.blue(base) * 0.114) / 255.0;
        // Above 0.62 the background counts as light and text turns dark; the 0.53 example stays
        // below, so its text is white.
        final int fg = lum > 0.62 ? 0xFF17211C : 0xFFFFFFFF;

        LinearLayout row = Ui.row(activity);
        // Gradient runs from the base color to an 82% darker shade of it.
        row.setBackground(Ui.gradient(base, shade(base, 0.82f), Ui.dp(activity, 14)));
        row.setElevation(Ui.dp(activity, 2));
        row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                Ui.dp(activity, 10), Ui.dp(activity, 12));
        LinearLayout.LayoutParams abp = Ui.lpMatchWrap();
        abp.topMargin = Ui.dp(activity, 10);
        row.setLayoutParams(abp);

        row.addView(Ui.icon(activity, iconRes(n.optString("icon", "")), 22, fg));

        TextView label = Ui.text(activity,
                Ui.stripHtml(n.optString("text", "")), 14.5f, fg, Ui.sansSemi());
        // Zero width plus weight 1 lets the label fill the leftover space and pushes the chevron
        // and close icons to the right edge.
        LinearLayout.LayoutParams lp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.leftMargin = Ui.dp(activity, 10);
        row.addView(label, lp);

        final String link = n.optString("link", "").trim();
        // Also rejects the literal "null", which is what a JSON null link reads as through
        // optString.
        if (!link.isEmpty() && !"null".equals(link)) {
            row.addView(Ui.icon(activity, R.drawable.ic_chevron_right, 20, Ui.alpha(fg, 200)));
            // A linked notice makes the whole bar clickable, not just the chevron.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { Common.openUrl(activity, link); }
            });
        }

        if (dismissible) {
            ImageView close = Ui.icon(activity, R.drawable.ic_close, 20, Ui.alpha(fg, 210));
            // 7dp padding on every side inside a 34dp box keeps a 20dp glyph while giving a bigger
            // touch area.
            close.setPadding(Ui.dp(activity, 7), Ui.dp(activity, 7),
                    Ui.dp(activity, 7), Ui.dp(activity, 7));
            close.setLayoutParams(Ui.lp(Ui.dp(activity, 34), Ui.dp(activity, 34)));
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stores the dismissal first, then hides only this row; the list is not
                    // rebuilt.
                    dismiss(activity, id);
                    row.setVisibility(View.GONE);
                }
            });
            row.addView(close);
        }
        return row;
    }

    /**
     * Scales each channel by f; for example 0x1E (30) times 0.82 is 24.6, rounded to 25. The min
     * caps results at 255 when f is above 1.
     */
    private static int shade(int c, float f) {
        return Color.rgb(Math.min(255, Math.round(Color.red(c) * f)),
                Math.min(255, Math.round(Color.green(c) * f)),
                Math.min(255, Math.round(Color.blue(c) * f)));
    }

    /** Bar for a live preview: same visual output as a real notice, but never dismissible. */
    public static View previewBar(Activity activity, JSONObject n) {
        // The fixed "preview" id and false flag mean no close button is built and no preference is
        // read or written.
        return bar(activity, n, "preview", false);
    }
}
