/*
 * Runs a self-renewing daily reading reminder, driven by the settings in the "reading_goal"
 * preferences. saveAndSchedule stores the settings and calls schedule, which sets a one-shot alarm
 * for the next occurrence of the chosen time or cancels it when the reminder is off. When the
 * alarm fires, onReceive posts a notification that opens MainActivity and then calls schedule
 * again to set up the following day.
 */
package xyz.weldavia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * প্রতিদিন নির্ধারিত সময়ে "আজকের পড়া বাকি আছে" নোটিফিকেশন দেখায়। নিজেই পরের দিনের
 * জন্য নিজেকে পুনরায় শিডিউল করে — তাই ইউজার অ্যাপ না খুললেও রিমাইন্ডার চালু থাকে।
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String PREF = "reading_goal";
    /**
     * The same request code and target class are used every time the broadcast PendingIntent is
     * built, so scheduling again replaces the existing alarm and cancel matches it.
     */
    private static final int REQ = 7301;
    private static final String CHANNEL = "reading_reminder";
    private static final int NOTIF_ID = 7302;

    @Override public void onReceive(Context ctx, Intent intent) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // When the reminder is off, this returns without rescheduling, so the daily chain ends
        // here.
        if (!p.getBoolean("reminder_on", false)) return;

        showNotification(ctx, p.getInt("goal_minutes", 20));
        // Each alarm fires only once, so every firing must set the next one.
        schedule(ctx);   // পরের দিনের জন্য আবার শিডিউল
    }

    private void showNotification(Context ctx, int goalMinutes) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // From Android O on, a notification must be posted to a channel, so the channel is created
        // before it is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "পড়ার রিমাইন্ডার", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("প্রতিদিনের পড়ার লক্ষ্যের মনে করিয়ে দেওয়া");
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, REQ, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_menu_book)
         .setContentTitle("আজকের পড়া বাকি আছে 📚")
         .setContentText("লক্ষ্য: " + Ui.bn(goalMinutes) + " মিনিট। প্রিয় গল্পটা খুলে পড়া শুরু করুন।")
         .setContentIntent(pi)
         .setAutoCancel(true);
        // A failure to post is swallowed, so onReceive still goes on to schedule the next day's
        // alarm.
        try { nm.notify(NOTIF_ID, b.build()); } catch (Exception ignored) {}
    }

    /** নির্ধারিত সময়ে অ্যালার্ম বসায় (রিমাইন্ডার বন্ধ থাকলে অ্যালার্ম বাতিল করে)। */
    public static void schedule(Context ctx) {
        // Always rebuilds the PendingIntent first, because both the cancel path and the set path
        // need that same object.
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ,
                new Intent(ctx, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!p.getBoolean("reminder_on", false)) { am.cancel(pi); return; }

        // Defaults to 21:00 when no time has been saved.
        int hour = p.getInt("reminder_hour", 21);
        int minute = p.getInt("reminder_minute", 0);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // If today's target time has already passed (or is now), the alarm moves to tomorrow. For
        // example, at 21:30 with a 21:00 setting, it is set for 21:00 the next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);

        try {
            // When exact alarms are not allowed, the SecurityException is caught and an inexact
            // alarm is set for the same time instead.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } catch (SecurityException se) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }

    /** রিমাইন্ডার সেটিং সেভ + শিডিউল। */
    public static void saveAndSchedule(Context ctx, int goalMinutes, int hour, int minute, boolean on) {
        // apply updates the in-memory preferences at once, so the schedule call that follows
        // already sees the new values.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
           .putInt("goal_minutes", goalMinutes).putInt("reminder_hour", hour)
           .putInt("reminder_minute", minute).putBoolean("reminder_on", on).apply();
        schedule(ctx);
    }
}
