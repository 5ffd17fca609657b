/*
 * Shows two server lists on one screen, the live-adda schedule and the book-club events, and lets
 * the user host an adda, create an event, join an event or ask for an adda reminder. load fetches
 * both lists one after the other and hands them to render, which rebuilds the screen with addaCard
 * and eventCard. Every successful action posts to the server and then calls load again, so the
 * screen always shows what the server last returned. Hosting, joining and reminding also set a
 * local alarm through scheduleLocalReminder, and EventReminderReceiver turns that alarm into a
 * notification ten minutes before the start time.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsActivity extends Activity {

    /**
     * Content container returned by Common.scaffold; load and render empty it and refill it every
     * time, so views added here last only until the next reload.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "আড্ডা ও ইভেন্ট");
        load();
    }

    /**
     * Reloads on every return to the screen, so changes made elsewhere (a join, a new event) show
     * up without a manual refresh.
     */
    @Override
    protected void onResume() { super.onResume(); load(); }

    /**
     * The spinner replaces the old content at once. The club-events request starts only after the
     * adda request succeeds, and render needs both results. A failed events request still renders
     * the adda part with an empty object, which shows the "no events" card. A failed adda request
     * skips events entirely and shows an error box whose retry runs load again.
     */
    private void load() {
        body.removeAllViews(); body.addView(Ui.spinner(this));
        Api.get("/adda-schedule", new Api.Cb() {
            @Override public void ok(final JSONObject adda) {
                Api.get("/club-events", new Api.Cb() {
                    @Override public void ok(JSONObject events) { render(adda, events); }
                    @Override public void err(String m, int c) { render(adda, new JSONObject()); }
                });
            }
            @Override public void err(String m, int c) {
                // The reply can arrive after the activity has begun finishing; touching its views
                // then would be pointless.
                if (isFinishing()) { return; }
                body.removeAllViews();
                body.addView(Ui.errorBox(EventsActivity.this, m, new View.OnClickListener() {
                    @Override public void onClick(View v) { load(); }
                }));
            }
        });
    }

    /**
     * Builds the adda section first, then the events section, each with its create button and then
     * either an info card or one card per item. A missing or empty "items" array gets the info
     * card. Array entries that are not objects are skipped, so 3 entries with one null give 2
     * cards.
     */
    private void render(final JSONObject adda, JSONObject events) {
        // Same guard as in load's error path, because render also runs from an asynchronous
        // callback.
        if (isFinishing()) { return; }
        body.removeAllViews();

        // অ্যাড্ডা (লাইভ আড্ডা / scheduled adda)
        body.addView(Ui.sectionHeader(this, "লাইভ আড্ডার সময়সূচি", R.drawable.ic_forum), Ui.lpMatchWrap());
        TextView host = Ui.primaryBtn(this, "＋ লাইভ আড্ডা হোস্ট করুন");
        Common.add(body, host, 12);
        host.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hostDialog(); }
        });
        TextView hint = Ui.text(this,
                "লেখক হিসেবে নিজেই আড্ডার সময় ঠিক করে হোস্ট হতে পারবেন।",
                12.5f, -10194070, Ui.sans());
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
        hp.topMargin = Ui.dp(this, 6);
        body.addView(hint, hp);
        JSONArray addaItems = adda.optJSONArray("items");
        if (addaItems == null || addaItems.length() == 0) {
            Common.add(body, Common.infoCard(this, null,
                    "আগামী আড্ডার সময় এখনো ঘোষণা হয়নি।"), 12);
        } else {
            for (int i = 0; i < addaItems.length(); i++) {
                JSONObject it = addaItems.optJSONObject(i);
                if (it != null) { Common.add(body, addaCard(it), 12); }
            }
        }

        // ক্লাব ইভেন্ট
        body.addView(Ui.sectionHeader(this, "বুক-ক্লাব ইভেন্ট", R.drawable.ic_calendar), Ui.lpMatchWrap());
        TextView create = Ui.primaryBtn(this, "＋ নতুন ইভেন্ট তৈরি করুন");
        Common.add(body, create, 12);
        create.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { createDialog(); }
        });
        JSONArray items = events.optJSONArray("items");
        if (items == null || items.length() == 0) {
            Common.add(body, Common.infoCard(this, null,
                    "কোনো ইভেন্ট নেই — বই নিয়ে আলোচনার ইভেন্ট আপনিই তৈরি করুন!"), 12);
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null) { Common.add(body, eventCard(it), 12); }
            }
        }
    }

    /**
     * Card for one adda entry. The "live" flag picks the chip text and colours, hides the
     * countdown and decides which action appears.
     */
    private View addaCard(final JSONObject it) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, it.optString("title", "লাইভ আড্ডা"),
                16, -15261412, Ui.sansBold());
        LinearLayout.LayoutParams tp = Ui.lp(0, -2);
        tp.weight = 1.0f;
        top.addView(title, tp);
        boolean live = it.optBoolean("live", false);
        top.addView(Cards.chip(this,
                live ? "● লাইভ চলছে" : "আসন্ন",
                live ? Ui.alpha(-3589594, 35) : -2101531,
                live ? -3589594 : -16232390));
        c.addView(top, Ui.lpMatchWrap());

        // The host can come in three shapes: a plain "host" string, a "host" object with a "name",
        // or a separate "host_name". For {"host":{"name":"X"}}, optString first returns the
        // object's JSON text, which the object branch then overwrites with "X". An empty result
        // falls back to host_name.
        String host = it.optString("host", "");
        JSONObject hobj = it.optJSONObject("host");
        if (hobj != null) { host = hobj.optString("name", ""); }
        if (host.isEmpty()) { host = it.optString("host_name", ""); }
        // org.json's optString turns a JSON null into the text "null", so that text is filtered
        // out as well as the empty string.
        if (!host.isEmpty() && !"null".equals(host)) {
            TextView hs = Ui.text(this, "হোস্ট: " + host, 13, -16232390, Ui.sansSemi());
            LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
            hp.topMargin = Ui.dp(this, 4);
            c.addView(hs, hp);
        }
        // start_ts is in epoch seconds; 0 or a missing value hides the time line. Upcoming entries
        // also get the remaining-time text, while a live entry shows only the start time.
        long ts = it.optLong("start_ts", 0);
        if (ts > 0) {
            TextView meta = Ui.text(this,
                    Writer.dateTimeText(ts) + (live ? "" : " · " + Ui.remainingText(ts)),
                    13, -10194070, Ui.sans());
            LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
            mp.topMargin = Ui.dp(this, 5);
            c.addView(meta, mp);
        }
        LinearLayout act = Ui.row(this);
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap();
        ap.topMargin = Ui.dp(this, 12);
        // Exactly one action shows. Live entries get a button that opens AddaActivity. Entries the
        // server marks "reminding" get a passive chip. All others get a remind button.
        if (live) {
            TextView go = Common.smallBtn(this, "আড্ডায় যোগ দিন", true);
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(EventsActivity.this, AddaActivity.class));
                }
            });
            act.addView(go);
        } else if (it.optBoolean("reminding", false)) {
            act.addView(Cards.chip(this, "রিমাইন্ডার সেট করা আছে ✓", -2101531, -16232390));
        } else {
            TextView rem = Common.smallBtn(this, "মনে করিয়ে দিন", true);
            rem.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // After the server accepts, a server message takes priority over the default
                    // toast. The local alarm is then set from the same start_ts, and the reload
                    // lets the server's "reminding" flag swap the button for the chip.
                    Common.post(EventsActivity.this, "/adda-schedule/remind",
                            Common.obj("id", it.optString("id")), new Common.BodyCb() {
                        @Override public void render(JSONObject resp) {
                            String m = resp.optString("message", "");
                            Common.toast(EventsActivity.this, m.isEmpty()
                                    ? "আড্ডা শুরুর আগে জানিয়ে দেওয়া হবে" : m);
                            scheduleLocalReminder(it.optString("title", "লাইভ আড্ডা"),
                                    it.optLong("start_ts", 0));
                            load();
                        }
                    });
                }
            });
            act.addView(rem);
        }
        c.addView(act, ap);
        return c;
    }

    /**
     * Card for one club event. Unlike addaCard, its fields are read without defaults, so a missing
     * "time" gives 0, and a missing "host" or "title" gives an empty string.
     */
    private View eventCard(final JSONObject it) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, it.optString("title"), 16, -15261412, Ui.sansBold());
        LinearLayout.LayoutParams tp = Ui.lp(0, -2);
        tp.weight = 1.0f;
        top.addView(title, tp);
        if (it.optBoolean("mine", false)) {
            top.addView(Cards.chip(this, "আমার ইভেন্ট", -594997, -5210864));
        }
        c.addView(top, Ui.lpMatchWrap());

        String desc = it.optString("desc", "");
        if (!desc.isEmpty()) {
            TextView td = Ui.text(this, desc, 13.5f, -10194070, Ui.sans());
            LinearLayout.LayoutParams dp = Ui.lpMatchWrap();
            dp.topMargin = Ui.dp(this, 5);
            c.addView(td, dp);
        }
        // One metadata line joins the start time, the organiser and the attendee count, formatted
        // with Ui.bn, into a single string.
        TextView meta = Ui.text(this, Writer.dateTimeText(it.optLong("time"))
                + " · আয়োজক: " + it.optString("host")
                + " · " + Ui.bn(it.optInt("attendees")) + " জন আসবেন",
                13, -10194070, Ui.sans());
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(this, 7);
        c.addView(meta, mp);

        LinearLayout act = Ui.row(this);
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap();
        ap.topMargin = Ui.dp(this, 12);
        // The server's "joined" flag decides between a passive chip and a join button. After a
        // successful join, the reload fetches the updated flag and count.
        if (it.optBoolean("joined", false)) {
            act.addView(Cards.chip(this, "যোগ দিয়েছেন ✓", -2101531, -16232390));
        } else {
            TextView join = Common.smallBtn(this, "যোগ দিন", true);
            join.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Common.post(EventsActivity.this, "/club-events/join",
                            Common.obj("id", it.optString("id")), new Common.BodyCb() {
                        @Override public void render(JSONObject resp) {
                            String m = resp.optString("message", "");
                            Common.toast(EventsActivity.this,
                                    m.isEmpty() ? "ইভেন্টে যোগ দিয়েছেন" : m);
                            // The reminder uses the event's "time" field in epoch seconds, the
                            // counterpart of start_ts on adda entries.
                            scheduleLocalReminder(it.optString("title"), it.optLong("time", 0));
                            load();
                        }
                    });
                }
            });
            act.addView(join);
        }
        c.addView(act, ap);
        return c;
    }

    /**
     * Dialog for hosting an adda. The chosen time lives in a one-element array because the
     * anonymous listeners can only capture final locals but must still change the value.
     */
    private void hostDialog() {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 10),
                Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText title = Ui.field(this,
                "আড্ডার বিষয় (যেমন: কবিতা নিয়ে আড্ডা)", false, false);
        col.addView(title, Ui.lpMatchWrap());
        final long[] when = {0};
        final TextView whenBtn = Ui.ghostBtn(this, "তারিখ ও সময় বেছে নিন");
        LinearLayout.LayoutParams wp = Ui.lpMatchWrap();
        wp.topMargin = Ui.dp(this, 10);
        col.addView(whenBtn, wp);
        whenBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The picker opens at the current choice; 0 means nothing has been picked yet.
                // Each pick stores the time in seconds and shows it on the button.
                Writer.pickDateTime(EventsActivity.this, when[0], new Writer.TsCb() {
                    @Override public void picked(long epochSeconds) {
                        when[0] = epochSeconds;
                        whenBtn.setText(Writer.dateTimeText(epochSeconds));
                    }
                });
            }
        });
        new AlertDialog.Builder(this)
                .setTitle("লাইভ আড্ডা হোস্ট করুন")
                .setView(col)
                .setPositiveButton("আড্ডা তৈরি করুন", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int which) {
                        String t = title.getText().toString().trim();
                        // Both checks work in epoch seconds. A time still at 0 or already past
                        // fails, so the user must pick a future moment. AlertDialog closes on a
                        // positive click anyway, so a rejected entry means reopening the dialog.
                        if (t.isEmpty() || when[0] <= System.currentTimeMillis() / 1000L) {
                            Common.toast(EventsActivity.this, "বিষয় ও ভবিষ্যতের সময় দিন"); return;
                        }
                        Common.post(EventsActivity.this, "/adda-schedule/create",
                                Common.obj("title", t, "start_ts", when[0]), new Common.BodyCb() {
                            @Override public void render(JSONObject resp) {
                                String m = resp.optString("message", "");
                                Common.toast(EventsActivity.this,
                                        m.isEmpty() ? "আড্ডা তৈরি হয়েছে — আপনি হোস্ট 🎉" : m);
                                // The reminder uses the title and time just submitted rather than
                                // anything from the reply, then the list reloads to show the new
                                // adda.
                                scheduleLocalReminder(t, when[0]); load();
                            }
                        });
                    }
                })
                .setNegativeButton("বাতিল", null).show();
    }

    /**
     * Same pattern as hostDialog with an extra description field. The description may be empty and
     * is sent trimmed. Creating an event sets no local reminder; only hosting, joining and
     * reminding do.
     */
    private void createDialog() {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 10),
                Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText title = Ui.field(this,
                "ইভেন্টের নাম (যেমন: হুমায়ূন আহমেদ পাঠচক্র)", false, false);
        col.addView(title, Ui.lpMatchWrap());
        final EditText desc = Ui.field(this, "বিবরণ (ঐচ্ছিক)", true, false);
        LinearLayout.LayoutParams dp = Ui.lpMatchWrap();
        dp.topMargin = Ui.dp(this, 10);
        col.addView(desc, dp);
        final long[] when = {0};
        final TextView whenBtn = Ui.ghostBtn(this, "তারিখ ও সময় বেছে নিন");
        LinearLayout.LayoutParams wp = Ui.lpMatchWrap();
        wp.topMargin = Ui.dp(this, 10);
        col.addView(whenBtn, wp);
        whenBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Writer.pickDateTime(EventsActivity.this, when[0], new Writer.TsCb() {
                    @Override public void picked(long epochSeconds) {
                        when[0] = epochSeconds;
                        whenBtn.setText(Writer.dateTimeText(epochSeconds));
                    }
                });
            }
        });
        new AlertDialog.Builder(this)
                .setTitle("নতুন বুক-ক্লাব ইভেন্ট")
                .setView(col)
                .setPositiveButton("তৈরি করুন", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        String t = title.getText().toString().trim();
                        if (t.isEmpty() || when[0] <= System.currentTimeMillis() / 1000L) {
                            Common.toast(EventsActivity.this, "শিরোনাম ও ভবিষ্যতের সময় দিন"); return;
                        }
                        Common.post(EventsActivity.this, "/club-events/create",
                                Common.obj("title", t, "desc",
                                        desc.getText().toString().trim(), "time", when[0]),
                                new Common.BodyCb() {
                            @Override public void render(JSONObject resp) {
                                String m = resp.optString("message", "");
                                Common.toast(EventsActivity.this,
                                        m.isEmpty() ? "ইভেন্ট তৈরি হয়েছে" : m);
                                load();
                            }
                        });
                    }
                })
                .setNegativeButton("বাতিল", null).show();
    }

    /**
     * Sets a one-shot alarm ten minutes before eventTs, given in epoch seconds. For eventTs
     * 1700001234, fire = 1700001234000 − 600000 = 1700000634000 ms. Nothing is set when eventTs is
     * not positive or when that moment has already passed, so an event starting in under ten
     * minutes gets no alarm.
     */
    private void scheduleLocalReminder(String title, long eventTs) {
        if (eventTs <= 0) { return; }
        long fire = eventTs * 1000L - 10L * 60L * 1000L;
        if (fire <= System.currentTimeMillis()) { return; }
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) { return; }
        Intent i = new Intent(this, EventReminderReceiver.class);
        i.putExtra("title", title);
        // The request code is the start time itself, which fits in an int. Intents
        // differing only in extras count as the same PendingIntent, so a second call for the same
        // start time replaces the earlier alarm, and FLAG_UPDATE_CURRENT puts the newer title in
        // place.
        PendingIntent pi = PendingIntent.getBroadcast(this,
                (int) eventTs, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // On API 31 and later an exact alarm is used only when the app may schedule one;
            // otherwise, and on older versions, the inexact while-idle variant is used. Any
            // exception here is dropped, so the caller's toast and reload still run.
            if (Build.VERSION.SDK_INT >= 31 && am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi);
            }
        } catch (Exception e) { }
    }

    /**
     * Static so the system can create it without an activity. It reads the title extra, falls back
     * to a default name, and posts one notification that opens MainActivity.
     */
    public static class EventReminderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            String title = intent.getStringExtra("title");
            if (title == null || title.isEmpty()) { title = "লাইভ আড্ডা"; }
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) { return; }
            // Channels exist only from API 26 on. Creating one that already exists with the same
            // id does not duplicate it, so doing this on every alarm is harmless.
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(
                        "events", "আড্ডা ও ইভেন্ট", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no task; CLEAR_TOP
            // reuses an existing MainActivity instead of stacking a new copy.
            PendingIntent pi = PendingIntent.getActivity(ctx, 7401, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, "events")
                    : new Notification.Builder(ctx);
            nb.setSmallIcon(R.drawable.ic_forum)
                    .setContentTitle("শুরু হচ্ছে: " + title)
                    .setContentText("১০ মিনিটের মধ্যে শুরু — গল্পবাড়ি অ্যাপে যোগ দিন!")
                    .setContentIntent(pi).setAutoCancel(true);
            // The notification id is fixed, so a later reminder replaces one that is still showing
            // instead of adding a second.
            try { nm.notify(7402, nb.build()); } catch (Exception e) { }
        }
    }
}
