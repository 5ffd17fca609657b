/*
 * The jobs on the device, as Android runs them: the reading goal screen and its daily reminder alarm,
 * the reminder's notification, the home-screen widget, the app lock (turned on in the settings, the lock
 * after a minute in the background, the wallet gate) and the quiz launcher shortcut.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Field;

public class DeviceTest extends AppTestBase {
    /**
     * The Robolectric application, used for preferences, system services and resources throughout.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Robolectric's view of the alarm manager, used to check which reminder alarm is scheduled and
     * to fire it.
     */
    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)); }

    @Test public void readingGoalSavesSettingsAndSetsOrCancelsTheReminder() {
        Activity a = start(ReadingGoalActivity.class, null);
        // The minutes field is found by its default value, 20.
        EditText minutes = (EditText) find(a.getWindow().getDecorView(), "20");
        minutes.setText("35");
        // The switch is taken as the second child of the row that holds the reminder label, so
        // this depends on that row's layout.
        Switch on = (Switch) ((android.view.ViewGroup) waitText(a, "রোজ রিমাইন্ডার").getParent()).getChildAt(1);
        on.setChecked(true);
        click(a, "সেভ করুন");
        // The goal is stored under goal_minutes in ReminderReceiver's preference file.
        assertEquals(35, ctx.getSharedPreferences(ReminderReceiver.PREF, 0).getInt("goal_minutes", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The reminder alarm is set for a time still to come.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        on.setChecked(false);
        click(a, "সেভ করুন");
        // Turning the switch off and saving again cancels the alarm, leaving none scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void reminderShowsNotificationOpeningMainAndSetsNextAlarm() {
        ReminderReceiver.saveAndSchedule(ctx, 25, 7, 30, true);
        // Fires the scheduled reminder; idling the main looper on the next line lets the receiver
        // run.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The goal of 25 minutes given above shows in the notification text in Bengali digits.
        assertTrue(shadowOf(n).getContentText().toString().contains("২৫"));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // After firing, a further alarm is scheduled for the following day's reminder.
        assertNotNull("the next day's alarm", alarms().peekNextScheduledAlarm());
    }

    @Test public void widgetShowsStreakAndStoryAndOpensMain() {
        Prefs.saveWidgetData(ctx, 5, "নদীর গল্প");
        // createWidget inflates the widget's layout and has the provider fill it from the saved
        // data.
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(WidgetProvider.class, R.layout.widget_weldavia);
        View w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        assertTrue(((TextView) w.findViewById(R.id.widget_streak)).getText().toString().contains("৫ দিন"));
        Prefs.saveWidgetData(ctx, 6, null);
        WidgetProvider.refresh(ctx);
        w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        assertTrue(((TextView) w.findViewById(R.id.widget_streak)).getText().toString().contains("৬ দিন"));
        assertTrue(((TextView) w.findViewById(R.id.widget_story)).getText().toString().contains("নদীর গল্প"));
        // Clicking the story text fires its pending intent, and the application records the
        // resulting MainActivity launch.
        w.findViewById(R.id.widget_story).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void appLockTurnedOnInSettingsLocksAfterAMinuteAwayAndGatesWallet() throws Exception {
        signIn("লক");
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The biometric shadow was just set to report that the device can authenticate, so the
        // lock switch can be turned on.
        Activity settings = start(SettingsActivity.class, null);
        Switch lock = (Switch) ((android.view.ViewGroup) waitText(settings, "বায়োমেট্রিক অ্যাপ লক").getParent()).getChildAt(1);
        lock.setChecked(true);
        // Checking the switch opens a biometric prompt; the pref becomes true only once that
        // prompt succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Prefs.appLock(ctx));

        set("lifecycleHooked", false);
        set("startedCount", 0);
        // The two AppLock fields were just reset as a new process would hold them. setup() runs
        // create, start and resume, and the launch asks for an unlock, which is passed on the next
        // line.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        main.pause().stop();
        set("backgroundedAt", System.currentTimeMillis() - 61000);
        // backgroundedAt was pushed back 61 seconds, just over the minute, so coming back to the
        // foreground raises the lock prompt again.
        main.start();
        assertNotNull("locked again after a minute away", ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "no");
        // A failed unlock finishes the activity.
        assertTrue(main.get().isFinishing());

        // A one-element array lets the lambda record whether the wallet action ran.
        boolean[] opened = {false};
        AppLock.gateWallet(settings, () -> opened[0] = true);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "no");
        // A failed authentication keeps the wallet closed, while a successful one below runs the
        // action.
        assertFalse(opened[0]);
        AppLock.gateWallet(settings, () -> opened[0] = true);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(opened[0]);
    }

    @Test public void quizShortcutOpensTheQuizTab() throws Exception {
        signIn("শর্টকাট");
        Intent shortcut = new Intent();
        // Builds the launcher shortcut's intent from the shortcuts XML: the intent element gives
        // the target class, and each extra element adds a string extra.
        XmlResourceParser x = ctx.getResources().getXml(R.xml.shortcuts);
        for (int e = x.next(); e != XmlResourceParser.END_DOCUMENT; e = x.next()) {
            if (e != XmlResourceParser.START_TAG) continue;
            // Attributes are read in the android namespace, as they are declared in the XML.
            String ns = "http://schemas.android.com/apk/res/android";
            if (x.getName().equals("intent")) shortcut.setClassName(ctx, x.getAttributeValue(ns, "targetClass"));
            if (x.getName().equals("extra")) shortcut.putExtra(x.getAttributeValue(ns, "name"), x.getAttributeValue(ns, "value"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        // The quiz tab's heading is on screen, so the shortcut's extra chose that tab.
        assertNotNull("the quiz tab is shown", find(main.getWindow().getDecorView(), "জ্ঞান যাচাই করে পয়েন্ট জিতুন"));
    }

    /** Sets one of AppLock's process-wide fields, as a new process or a minute's wait would. */
    private static void set(String field, Object value) throws Exception {
        // The fields are static, so they are written with a null target; setAccessible lets the
        // test reach private fields.
        Field f = AppLock.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
