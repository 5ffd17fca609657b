/*
 * Reads and writes a few app settings and cached widget values in one private SharedPreferences
 * file, "app_prefs". Each accessor opens it through p, and every setter saves with apply, which
 * writes in the background.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Small SharedPreferences wrapper. */
public final class Prefs {

    private static final String PREF = "app_prefs";

    private Prefs() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ---- Data saver ----
    public static boolean dataSaver(Context c) {
        // Both boolean settings read as false until set.
        return p(c).getBoolean("data_saver", false);
    }
    public static void setDataSaver(Context c, boolean v) {
        p(c).edit().putBoolean("data_saver", v).apply();
    }

    // ---- App lock ----
    public static boolean appLock(Context c) {
        return p(c).getBoolean("app_lock", false);
    }
    public static void setAppLock(Context c, boolean v) {
        p(c).edit().putBoolean("app_lock", v).apply();
    }

    // ---- Widget cache (negative streak / empty story leave stored values untouched) ----
    public static void saveWidgetData(Context c, int streak, String story) {
        SharedPreferences.Editor e = p(c).edit();
        if (streak >= 0) e.putInt("widget_streak", streak);
        if (story != null && !story.isEmpty()) e.putString("widget_story", story);
        // apply runs even when neither value was accepted, which then leaves the stored values as
        // they were.
        e.apply();
    }
    public static int widgetStreak(Context c) {
        // Returns -1 until a streak has been saved. Since saveWidgetData never stores a negative
        // number, any negative result means no stored streak.
        return p(c).getInt("widget_streak", -1);
    }
    public static String widgetStory(Context c) {
        // Returns an empty string until a story has been saved.
        return p(c).getString("widget_story", "");
    }
}
