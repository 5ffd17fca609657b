/*
 * Fills the home-screen widget with the login streak and today's story taken from Prefs, and makes
 * its three text views open MainActivity. onUpdate serves system-driven updates. refresh lets app
 * code push the same views to every placed instance after the data changes.
 */
package xyz.weldavia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, build(ctx));
    }

    private static RemoteViews build(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_weldavia);
        // A negative streak shows a prompt to open the app; zero or more is shown as a day count.
        int streak = Prefs.widgetStreak(ctx);
        v.setTextViewText(R.id.widget_streak,
                streak >= 0 ? "🔥 লগইন স্ট্রিক: " + Ui.bn(Integer.valueOf(streak)) + " দিন" : "স্ট্রিক দেখতে অ্যাপ খুলুন");
        String story = Prefs.widgetStory(ctx);
        v.setTextViewText(R.id.widget_story, story.isEmpty() ? "আজকের গল্প পড়ুন" : "আজকের গল্প: " + story);
        // ট্যাপ → অ্যাপ খুলবে
        Intent i = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP reuses an
        // existing MainActivity and finishes the activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One fixed request code is shared by all widget instances. UPDATE_CURRENT refreshes the
        // existing PendingIntent, and FLAG_IMMUTABLE is mandatory on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7501, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_title, pi);
        v.setOnClickPendingIntent(R.id.widget_streak, pi);
        v.setOnClickPendingIntent(R.id.widget_story, pi);
        return v;
    }

    /** তথ্য বদলালে উইজেট রিফ্রেশ করতে */
    public static void refresh(Context ctx) {
        // Any exception is swallowed, so a data change that triggers a refresh never fails because
        // of the widget.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
            for (int id : ids) mgr.updateAppWidget(id, build(ctx));
        } catch (Exception e) { /* নীরব */ }
    }
}
