/*
 * Shows the daily reading goal and its reminder, kept on the device in ReminderReceiver's
 * "reading_goal" preferences: the goal in minutes, the reminder time picked from a clock dialog and
 * an on/off switch. Saving hands the three to ReminderReceiver.saveAndSchedule, which stores them and
 * sets (or cancels) the daily alarm.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

/** প্রতিদিনের পড়ার লক্ষ্য ও রিমাইন্ডার — ডিভাইসেই থাকে। */
public class ReadingGoalActivity extends Activity {
    /** The reminder time as last picked; starts from the saved one (21:00 when none). */
    private int hour, minute;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout body = Common.scaffold(this, "পড়ার লক্ষ্য");
        SharedPreferences p = getSharedPreferences(ReminderReceiver.PREF, MODE_PRIVATE);
        hour = p.getInt("reminder_hour", 21);
        minute = p.getInt("reminder_minute", 0);

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        card.addView(Ui.text(this, "প্রতিদিন কত মিনিট পড়বেন?", 15.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        final EditText minutesIn = Ui.field(this, "মিনিট", false, true);
        minutesIn.setText(String.valueOf(p.getInt("goal_minutes", 20)));
        Common.add(card, minutesIn, 12);

        final TextView time = Common.smallBtn(this, timeText(), false);
        time.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new TimePickerDialog(ReadingGoalActivity.this, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker tp, int h, int m) { hour = h; minute = m; time.setText(timeText()); }
            }, hour, minute, false).show();
        } });
        Common.add(card, time, 12);

        final boolean[] on = {p.getBoolean("reminder_on", false)};
        Common.add(card, Common.switchRow(this, "রোজ রিমাইন্ডার পাঠাও", on[0], (btn, checked) -> on[0] = checked), 12);

        TextView save = Ui.primaryBtn(this, "সেভ করুন");
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            int goal;
            try { goal = Integer.parseInt(minutesIn.getText().toString().trim()); }
            catch (Exception e) { Common.toast(ReadingGoalActivity.this, "মিনিটের সংখ্যা লিখুন"); return; }
            ReminderReceiver.saveAndSchedule(ReadingGoalActivity.this, goal, hour, minute, on[0]);
            Common.toast(ReadingGoalActivity.this, on[0] ? "লক্ষ্য সেভ হয়েছে, রিমাইন্ডার চালু" : "লক্ষ্য সেভ হয়েছে, রিমাইন্ডার বন্ধ");
        } });
        Common.add(card, save, 16);
        Common.add(body, card, 6);
    }

    /** "রিমাইন্ডারের সময়: ৯:০৫ PM" style text of the picked time. */
    private String timeText() {
        int h12 = hour % 12 == 0 ? 12 : hour % 12;
        return "রিমাইন্ডারের সময়: " + Ui.bn(h12) + ":" + Ui.bn(minute < 10 ? "0" + minute : String.valueOf(minute)) + (hour < 12 ? " AM" : " PM");
    }
}
