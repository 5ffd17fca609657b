/*
 * Asks the server for the latest app version and, when it is newer than the installed build and
 * has a usable download link, shows a dialog that opens that link. There are two entry points that
 * share one fetch path. checkOnStart limits itself with a timestamp kept in a private preferences
 * file and stays silent when nothing is found or the request fails. checkNow always fetches and
 * reports every outcome in a toast. The manual flag passed into fetch is the only thing that
 * separates these two behaviours.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * /app-version থেকে latest version জেনে প্রয়োজনে আপডেট ডায়লগ দেখায়।
 *  - নতুন ভার্সন না থাকলে স্বয়ংক্রিয় চেকে কিছুই দেখায় না।
 *  - নেটওয়ার্ক ত্রুটিতে স্বয়ংক্রিয় চেক সাইলেন্ট থাকে।
 */
public final class UpdateCheck {

    private static final String PREF = "weldavia_update";
    /**
     * Six hours in milliseconds: 6*60*60*1000 = 21,600,000; the 6L keeps the product in long
     * arithmetic.
     */
    private static final long THROTTLE_MS = 6L * 60 * 60 * 1000; // ৬ ঘণ্টায় একবার

    private UpdateCheck() {}

    public static int versionCode(Context c) {
        try {
            // If the package lookup fails this returns 0, so any positive latest_version_code from
            // the server then counts as newer.
            return (int) c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) { return 0; }
    }

    public static String versionName(Context c) {
        try {
            String n = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            // A missing versionName becomes an empty string, so callers can concatenate it without
            // producing the text "null".
            return n != null ? n : "";
        } catch (Exception e) { return ""; }
    }

    /** শুরুতে স্বয়ংক্রিয় চেক — ৬ ঘণ্টায় একবারের বেশি নয়; নতুন সংস্করণ থাকলে ডায়লগ দেখায় */
    public static void checkOnStart(final Activity a) {
        SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long last = sp.getLong("last_check", 0);
        // With nothing stored, last is 0 and the first call always passes; after a check at hour
        // 0, calls are skipped until hour 6.
        if (System.currentTimeMillis() - last < THROTTLE_MS) return;
        // The timestamp is written before the network request, so a failed automatic check still
        // uses up the six-hour window.
        sp.edit().putLong("last_check", System.currentTimeMillis()).apply();
        fetch(a, false);
    }

    /** ম্যানুয়াল "এখনই চেক করুন" — ফিডব্যাক দেখায় */
    public static void checkNow(final Activity a) {
        Common.toast(a, "আপডেট খোঁজা হচ্ছে…");
        fetch(a, true);
    }

    private static void fetch(final Activity a, final boolean manual) {
        Api.get("/app-version", new Api.Cb() {
            public void ok(JSONObject j) {
                // Nothing is shown once the activity is finishing, because a dialog or toast would
                // attach to a closing window.
                if (a.isFinishing()) return;
                int latest = j.optInt("latest_version_code", 0);
                String url = j.optString("download_url", "").trim();
                // Both a higher code and a non-empty URL are required; the text "null" is treated
                // the same as an empty link.
                if (latest > versionCode(a) && !url.isEmpty() && !"null".equals(url)) showDialog(a, j, url);
                else if (manual) Common.toastLong(a, "আপনি সর্বশেষ সংস্করণ ব্যবহার করছেন (" + Ui.bn(versionName(a)) + ")।");
            }
            // An automatic check fails silently; only a manual check tells the user that
            // verification failed.
            public void err(String m, int code) { if (manual && !a.isFinishing()) Common.toastLong(a, "আপডেট যাচাই করা যাচ্ছে না। পরে আবার চেষ্টা করুন।"); }
        });
    }

    private static void showDialog(final Activity a, JSONObject j, final String url) {
        // When force is true the dialog has no "later" button and cannot be cancelled, so back or
        // an outside tap will not dismiss it.
        boolean force = j.optBoolean("force", false);
        String latest = j.optString("latest_version_name", "").trim();
        String notes = j.optString("message", "").trim();
        StringBuilder msg = new StringBuilder("গল্পবাড়ি অ্যাপের নতুন সংস্করণ এসেছে");
        // The version name and notes are added only when they are present and not the text "null".
        if (!latest.isEmpty() && !"null".equals(latest)) msg.append(" (").append(Ui.bn(latest)).append(")");
        msg.append("।");
        if (!notes.isEmpty() && !"null".equals(notes)) msg.append("\n\n").append(notes);
        msg.append("\n\nএখনই আপডেট করুন — আপনার অ্যাকাউন্ট ও পয়েন্ট ঠিক থাকবে।");
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("আপডেট এসেছে 🎉")
                .setMessage(msg.toString())
                .setPositiveButton("আপডেট করুন", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { Common.openUrl(a, url); }
                });
        if (force) b.setCancelable(false);
        else b.setNegativeButton("পরে", null);
        b.show();
    }
}
