/*
 * Shows the user's login streak: the current count, freeze count, total active days and a grid of
 * recent days marked by whether the user logged in. onCreate builds the page shell and calls load,
 * which requests "/streak" through Common.fetch; renderStreak receives the JSON, pushes the streak
 * to the home-screen widget, then appends every card to the shared body container. The grid is
 * anchored on the server's "today" date, which parseDate turns into a Calendar, falling back to
 * the device clock when that fails.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Streak screen — hero stats + day heatmap. */
public class StreakActivity extends Activity {

    /**
     * Number of grid columns; each column holds seven consecutive days.
     */
    private static final int SHOWN_WEEKS = 17;
    /**
     * Total grid cells; the last cell is always today and the first is SHOWN_DAYS - 1 days
     * earlier.
     */
    private static final int SHOWN_DAYS = SHOWN_WEEKS * 7; // 119

    /**
     * Container from Common.scaffold that all cards are appended to; it must be set before load
     * runs, because renderStreak adds to it.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body = Common.scaffold(this, "লগইন স্ট্রিক");
        load();
    }

    private void load() {
        // The first callback re-runs this same request, and the second receives the parsed JSON
        // object and builds the screen.
        Common.fetch(this, body, "/streak", () -> load(), this::renderStreak);
    }

    private void renderStreak(JSONObject data) {
        // optInt yields 0 when the key is missing, so a missing streak shows zero days and the
        // start-today subtitle.
        int streak = data.optInt("streak");
        // Keep the home-screen widget in sync
        Prefs.saveWidgetData(this, streak, null);
        // Runs after saveWidgetData, so the widget redraws with the value just stored.
        WidgetProvider.refresh(this);
        int freezes = data.optInt("freezes");
        int totalDays = data.optInt("total_days");
        // An empty default makes parseDate return null, which switches the grid to the device's
        // date.
        String today = data.optString("today", "");

        // Hero card
        LinearLayout hero = Ui.col(this);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        hero.setElevation(Ui.dp(this, 3));
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 22));
        body.addView(hero, Ui.lpMatchWrap());

        LinearLayout fireCircle = Ui.col(this);
        fireCircle.setGravity(Gravity.CENTER);
        // A corner radius of 999 is far above half of the 74dp size, so the background draws as a
        // full circle.
        fireCircle.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 36), 999));
        fireCircle.addView(Ui.icon(this, R.drawable.ic_local_fire_department, 38, 0xFFFFB74D));
        hero.addView(fireCircle, Ui.lp(Ui.dp(this, 74), Ui.dp(this, 74)));

        TextView streakNum = Ui.text(this, Ui.bn(streak) + " দিন", 34, 0xFFFFFFFF, Ui.serifBold());
        streakNum.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpNum = Ui.lpMatchWrap();
        lpNum.topMargin = Ui.dp(this, 12);
        hero.addView(streakNum, lpNum);

        TextView heroSub = Ui.text(this,
                streak > 0 ? "টানা লগইন স্ট্রিক চলছে — ধরে রাখুন!" : "আজ থেকে স্ট্রিক শুরু করুন!",
                14, Ui.alpha(0xFFFFFFFF, 210), Ui.sans());
        heroSub.setGravity(Gravity.CENTER);
        hero.addView(heroSub, Ui.lpMatchWrap());

        // Two chips
        LinearLayout chipRow = Ui.row(this);
        chipRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpChip = Ui.lpMatchWrap();
        lpChip.topMargin = Ui.dp(this, 16);
        hero.addView(chipRow, lpChip);
        chipRow.addView(heroChip(R.drawable.ic_ac_unit, "স্ট্রিক ফ্রিজ: " + Ui.bn(Integer.valueOf(freezes)) + "টি"));
        View gap = new View(this);
        chipRow.addView(gap, Ui.lp(Ui.dp(this, 10), 1));
        chipRow.addView(heroChip(R.drawable.ic_calendar,
                "\u09ae\u09cb\u099f \u09b8\u0995\u09cd\u09b0\u09bf\u09af\u09bc \u09a6\u09bf\u09a8: "
                + Ui.bn(Integer.valueOf(totalDays))));

        // Heatmap card
        LinearLayout heatCard = Ui.card(this);
        heatCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams lpHeat = Ui.lpMatchWrap();
        lpHeat.topMargin = Ui.dp(this, 16);
        body.addView(heatCard, lpHeat);

        TextView heatTitle = Ui.text(this, "গত " + Ui.bn(Integer.valueOf(SHOWN_DAYS)) + " দিনের হাজিরা", 16,
                0xFF08503A, Ui.serifBold());
        heatCard.addView(heatTitle, Ui.lpMatchWrap());

        TextView heatSub = Ui.text(this,
                "\u09b8\u09ac\u09c1\u099c \u0998\u09b0 \u09ae\u09be\u09a8\u09c7 \u09b8\u09c7\u09a6\u09bf\u09a8 \u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf\u09a4\u09c7 \u098f\u09b8\u09c7\u099b\u09bf\u09b2\u09c7\u09a8\u0964 \u09b8\u09cb\u09a8\u09be\u09b2\u09bf \u0998\u09b0\u099f\u09bf \u0986\u099c\u0964",
                12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams lpHeatSub = Ui.lpMatchWrap();
        lpHeatSub.topMargin = Ui.dp(this, 4);
        heatCard.addView(heatSub, lpHeatSub);

        // login dates as a yyyy-MM-dd set
        Set<String> loginDays = new HashSet<>();
        // optJSONArray returns null when "days" is absent, leaving the set empty and every cell
        // unmarked; blank entries are skipped and duplicates collapse in the set.
        JSONArray daysArr = data.optJSONArray("days");
        if (daysArr != null) {
            for (int i = 0; i < daysArr.length(); i++) {
                String day = daysArr.optString(i, "");
                if (!day.isEmpty()) loginDays.add(day);
            }
        }

        Calendar todayCal = parseDate(today);
        if (todayCal == null) todayCal = Calendar.getInstance();
        // Cloned so moving the start back does not also move todayCal, which the "today" label
        // uses later.
        Calendar startCal = (Calendar) todayCal.clone();
        // Subtracting SHOWN_DAYS - 1 (118) makes the range inclusive: offset 0 is the start and
        // offset 118 is today, giving 119 cells.
        startCal.add(Calendar.DAY_OF_YEAR, -(SHOWN_DAYS - 1));

        // Locale.US keeps ASCII digits, so the keys match the server's yyyy-MM-dd strings in
        // loginDays exactly.
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // Weeks as columns, each column 7 days top-to-bottom (oldest left).
        LinearLayout weeksRow = Ui.row(this);
        weeksRow.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams lpWeeks = Ui.lpMatchWrap();
        lpWeeks.topMargin = Ui.dp(this, 14);
        heatCard.addView(weeksRow, lpWeeks);

        // Rows do not line up with fixed weekdays; the top row is whatever weekday falls 118 days
        // before today.
        for (int w = 0; w < SHOWN_WEEKS; w++) {
            LinearLayout col = Ui.col(this);
            LinearLayout.LayoutParams lpCol = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCol.weight = 1f;
            if (w > 0) lpCol.leftMargin = Ui.dp(this, 3);
            weeksRow.addView(col, lpCol);
            for (int d = 0; d < 7; d++) {
                // Column-major index: for example w=2, d=3 gives i=17, and the last cell w=16, d=6
                // gives i=118, the today cell.
                int i = w * 7 + d;
                // A fresh clone per cell keeps the additions from piling up; add on DAY_OF_YEAR
                // carries across month and year ends.
                Calendar dayCal = (Calendar) startCal.clone();
                dayCal.add(Calendar.DAY_OF_YEAR, i);
                String key = ymd.format(dayCal.getTime());
                boolean isToday = (i == SHOWN_DAYS - 1);
                boolean hasLogin = loginDays.contains(key);
                View cell = new View(this);
                Drawable shape;
                if (isToday) {
                    // Today's cell always has a gold outline, and only its fill shows whether the
                    // user logged in.
                    shape = Ui.roundStroke(this, hasLogin ? 0xFFB07D10 : 0xFFF6EBCB, 4, 0xFFB07D10, 1.5f);
                } else {
                    shape = Ui.round(this, hasLogin ? 0xFF0B6E4F : 0xFFEDE6D6, 4);
                }
                cell.setBackground(shape);
                // The width fills the equal-weight column, while the height is a fixed 16dp.
                LinearLayout.LayoutParams lpCell = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 16));
                if (d > 0) lpCell.topMargin = Ui.dp(this, 3);
                col.addView(cell, lpCell);
            }
        }

        // Date labels under heatmap (start bn + "আজ")
        LinearLayout dateRow = Ui.row(this);
        LinearLayout.LayoutParams lpDateRow = Ui.lpMatchWrap();
        lpDateRow.topMargin = Ui.dp(this, 10);
        heatCard.addView(dateRow, lpDateRow);
        // Shows the first grid day, formatted by Ui.bnDate from the same yyyy-MM-dd string used
        // for the keys.
        dateRow.addView(Ui.text(this, Ui.bnDate(ymd.format(startCal.getTime())), 12, 0xFF64736A, Ui.sans()));
        View spacer = new View(this);
        LinearLayout.LayoutParams lpSpacer = Ui.lp(0, 1);
        // The weighted spacer takes all the free width, pushing the today label to the right edge.
        lpSpacer.weight = 1f;
        dateRow.addView(spacer, lpSpacer);
        dateRow.addView(Ui.text(this, "আজ · " + Ui.bnDate(ymd.format(todayCal.getTime())),
                12, 0xFF64736A, Ui.sansSemi()));

        // Legend
        LinearLayout legend = Ui.row(this);
        legend.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpLegend = Ui.lpMatchWrap();
        lpLegend.topMargin = Ui.dp(this, 12);
        heatCard.addView(legend, lpLegend);
        // Legend colours repeat the cell fills; the "today" swatch uses the outline colour
        // instead.
        legend.addView(legendItem(0xFFEDE6D6, "আসেননি"));
        legend.addView(legendItem(0xFF0B6E4F, "এসেছিলেন"));
        legend.addView(legendItem(0xFFB07D10, "আজ"));

        // "কীভাবে বাঁচে?" info card
        LinearLayout infoCard = Common.infoCard(this,
                "\u09b8\u09cd\u099f\u09cd\u09b0\u09bf\u0995 \u0995\u09c0\u09ad\u09be\u09ac\u09c7 \u09ac\u09be\u0981\u099a\u09c7?",
                "\u09aa\u09cd\u09b0\u09a4\u09bf\u09a6\u09bf\u09a8 \u098f\u0995\u09ac\u09be\u09b0 \u0985\u09cd\u09af\u09be\u09aa \u09ac\u09be \u0993\u09af\u09bc\u09c7\u09ac\u09b8\u09be\u0987\u099f\u09c7 \u098f\u09b2\u09c7\u0987 \u09b8\u09cd\u099f\u09cd\u09b0\u09bf\u0995 \u09ac\u09be\u09a1\u09bc\u09c7\u0964 \u0995\u09cb\u09a8\u09cb \u09a6\u09bf\u09a8 \u09ae\u09bf\u09b8 \u09b9\u09b2\u09c7 \u09b8\u09cd\u099f\u09cd\u09b0\u09bf\u0995 \u09ab\u09cd\u09b0\u09bf\u099c \u09a5\u09be\u0995\u09b2\u09c7 \u09b8\u09c7\u099f\u09bf \u09a8\u09bf\u099c\u09c7 \u09a5\u09c7\u0995\u09c7 \u09b8\u09cd\u099f\u09cd\u09b0\u09bf\u0995 \u09ac\u09be\u0981\u099a\u09bf\u09af\u09bc\u09c7 \u09a6\u09c7\u09af\u09bc\u0964");
        LinearLayout.LayoutParams lpInfo = Ui.lpMatchWrap();
        lpInfo.topMargin = Ui.dp(this, 16);
        body.addView(infoCard, lpInfo);
    }

    /**
     * Builds a pill-shaped chip with a white icon and bold label on the hero card's translucent
     * background.
     */
    private View heroChip(int iconRes, String label) {
        LinearLayout chip = Ui.row(this);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 36), 999));
        chip.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        chip.addView(Ui.icon(this, iconRes, 16, 0xFFFFFFFF));
        TextView txt = Ui.text(this, label, 13, 0xFFFFFFFF, Ui.sansBold());
        LinearLayout.LayoutParams lpTxt = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTxt.leftMargin = Ui.dp(this, 6);
        chip.addView(txt, lpTxt);
        return chip;
    }

    /**
     * Builds one legend entry: a 14dp rounded square in the given colour, then a label whose right
     * margin separates it from the next entry.
     */
    private View legendItem(int color, String label) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER);
        View sq = new View(this);
        sq.setBackground(Ui.round(this, color, 4));
        row.addView(sq, Ui.lp(Ui.dp(this, 14), Ui.dp(this, 14)));
        TextView txt = Ui.text(this, label, 12, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams lpTxt = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTxt.leftMargin = Ui.dp(this, 5);
        lpTxt.rightMargin = Ui.dp(this, 14);
        row.addView(txt, lpTxt);
        return row;
    }

    /**
     * Reads fixed positions: characters 0-3 are the year, 5-6 the month and 8-9 the day. The
     * separators are never checked, and input shorter than ten characters, or non-numeric parts,
     * return null. An out-of-range month or day rolls over into a neighbouring date rather than
     * failing, because a default Calendar is lenient.
     */
    private Calendar parseDate(String ymd) {
        try {
            if (ymd == null || ymd.length() < 10) return null;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, Integer.parseInt(ymd.substring(0, 4)));
            // Calendar months start at zero, so "01" becomes 0.
            c.set(Calendar.MONTH, Integer.parseInt(ymd.substring(5, 7)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd.substring(8, 10)));
            // Clears the time fields left over from getInstance and sets the time to noon, keeping
            // later whole-day additions away from midnight.
            c.set(Calendar.HOUR_OF_DAY, 12); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            return c;
        } catch (Exception e) { return null; }
    }
}
