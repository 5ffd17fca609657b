/*
 * Holds static helpers for the editor screens. These pick a category from a list fetched once and
 * kept in memory, shrink a picked cover image off the UI thread into JPEG base64, choose a date
 * and time as epoch seconds, and build Bangla status chips, labels and form fields. Image picking
 * takes two steps. pickImage launches a chooser with REQ_PICK_IMAGE, and the intent that comes
 * back through onActivityResult is passed to handlePickedImage. The category cache and the pending
 * cover fields are static, so every screen in the process shares them.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared editor helpers: category picking (cached), cover image picking with downscale + base64,
 * and small views.
 */
public final class Writer {
    /**
     * Has only static members; the private constructor blocks instances.
     */
    private Writer() {}

    /**
     * Request code for launching the cover maker; the caller's onActivityResult receives it when
     * that activity returns.
     */
    public static final int REQ_COVER_MAKER = 4712;
    /** Cover bitmap and its base64 form; cleared when the cover maker is opened. */
    public static Bitmap pendingCoverBitmap = null;
    /**
     * Being static, both pending fields are shared by every screen in the process.
     */
    public static String pendingCoverBase64 = null;

    /** Clears the pending cover and opens the cover maker with the given title and author. */
    public static void openCoverMaker(Activity act, String title, String author) {
        // Clearing first means any cover present after the maker returns was not left over from an
        // earlier launch.
        pendingCoverBitmap = null;
        pendingCoverBase64 = null;
        Intent i = new Intent(act, CoverMakerActivity.class);
        // A null title or author is sent as an empty string, so the extras are never null.
        i.putExtra("title", title == null ? "" : title);
        i.putExtra("author", author == null ? "" : author);
        act.startActivityForResult(i, REQ_COVER_MAKER);
    }

    /** Compress a bitmap to JPEG base64 (no data: prefix). */
    public static String bitmapToBase64(Bitmap bmp) {
        // Null in gives null out. NO_WRAP keeps the base64 on one line with no newlines.
        if (bmp == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    /** Replaces Bangla digits with Latin digits. */
    public static String latinDigits(String s) {
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Bengali digits sit in order at U+09E6 to U+09EF, so subtracting the first code point
            // gives the digit value: U+09E7 becomes '0' + 1 = '1'. Every other character is copied
            // unchanged.
            if (c >= '\u09E6' && c <= '\u09EF') o.append((char) ('0' + (c - '\u09E6'))); else o.append(c);
        }
        return o.toString();
    }

    /**
     * Trims the text and converts Bangla digits first. It returns dflt for null, blank,
     * non-numeric or out-of-int-range text, because every parse exception is caught.
     */
    public static int parseInt(String s, int dflt) {
        try { return Integer.parseInt(latinDigits(s == null ? "" : s.trim())); } catch (Exception e) { return dflt; }
    }

    // ---------------------------------------------------------------- categories

    private static JSONArray cachedCats = null;

    public interface CatCb { void picked(int id, String name); }

    /**
     * The first call fetches /categories from the server, and every later call reuses the
     * in-memory copy without refetching.
     */
    public static void pickCategory(final Activity act, final int selectedId, final boolean allowNone,
                                    final CatCb cb) {
        if (cachedCats != null) { showCatDialog(act, cachedCats, allowNone, cb); return; }
        Common.toast(act, "বিভাগ লোড হচ্ছে…");
        Api.get("/categories", new Api.Cb() {
            @Override public void ok(JSONObject data) {
                JSONArray a = data.optJSONArray("categories");
                if (a == null) a = new JSONArray();
                // The list is cached before the finishing check, so a fetch that completes after
                // the screen closes still spares the next caller a request. A missing categories
                // array is cached as empty.
                cachedCats = a;
                if (act.isFinishing()) return;
                showCatDialog(act, a, allowNone, cb);
            }
            // Failures are not cached, so the next call retries the fetch.
            @Override public void err(String msg, int code) { if (!act.isFinishing()) Common.toastLong(act, msg); }
        });
    }

    private static void showCatDialog(final Activity act, final JSONArray cats, final boolean allowNone,
                                      final CatCb cb) {
        // ids and names are filled in lockstep, so dialog row index w selects the matching pair in
        // onClick.
        final List<Integer> ids = new ArrayList<Integer>();
        final List<String> names = new ArrayList<String>();
        // With allowNone, an extra first row with id 0 comes before the server categories.
        if (allowNone) { ids.add(0); names.add("\u0995\u09cb\u09a8\u09cb \u09ac\u09bf\u09ad\u09be\u0997 \u09a8\u09af\u09bc"); }
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            // Entries that are not JSON objects are skipped in both lists at once, keeping them
            // aligned.
            if (c == null) continue;
            // optInt yields 0 for a missing id and optString yields "" for a missing name.
            ids.add(c.optInt("id"));
            names.add(c.optString("name"));
        }
        new AlertDialog.Builder(act).setTitle("বিভাগ বেছে নিন")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    // Cancelling through the negative button or back never calls cb.
                    @Override public void onClick(DialogInterface d, int w) { cb.picked(ids.get(w), names.get(w)); }
                })
                .setNegativeButton("বাতিল", null).show();
    }

    /** A tappable "category" button row (bordered white field). */
    public static TextView categoryBtn(final Activity act, String text) {
        TextView t = Ui.text(act, text, 15, 0xFF64736A, Ui.sans());
        t.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        t.setPadding(Ui.dp(act, 16), Ui.dp(act, 15), Ui.dp(act, 16), Ui.dp(act, 15));
        return t;
    }

    // ---------------------------------------------------------------- image picking

    public static final int REQ_PICK_IMAGE = 4711;

    /**
     * Called on the UI thread with the downscaled bitmap and its JPEG base64, and only while the
     * activity is not finishing.
     */
    public interface ImageCb { void picked(Bitmap bmp, String base64); }

    public static void pickImage(Activity act) {
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which
        // handlePickedImage needs.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // If launching the chooser throws, a long toast is shown instead of opening it.
        try {
            act.startActivityForResult(Intent.createChooser(i, "কভার ছবি বেছে নিন"), REQ_PICK_IMAGE);
        } catch (Exception e) {
            Common.toastLong(act,
                    "\u099b\u09ac\u09bf \u09ac\u09c7\u099b\u09c7 \u09a8\u09c7\u0993\u09af\u09bc\u09be\u09b0 \u0985\u09cd\u09af\u09be\u09aa \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964");
        }
    }

    /** Decode the picked image, downscale to ~1024px, and return bitmap+base64 JPEG. */
    public static void handlePickedImage(final Activity act, Intent data, final ImageCb cb) {
        // A cancelled pick, or an intent with no URI, returns silently without calling cb.
        if (data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // Decoding and compression run on a new thread, and results and errors are posted back
        // with runOnUiThread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                // 1) bounds only
                InputStream in = act.getContentResolver().openInputStream(uri);
                // Any failure, including a null stream here or a null bitmap later, falls to the
                // catch, which shows a long toast instead of calling cb.
                if (in == null) throw new Exception("no stream");
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. This
                // pass consumes the stream, so a second one is opened for the real decode.
                BitmapFactory.decodeStream(in, null, bounds);
                in.close();
                // sample doubles until the longer side divided by it is at most 1024. For a
                // 4000x3000 image the quotients are 4000, 2000 and 1000, so sample 4 decodes to
                // about 1000x750.
                int max = 1024, sample = 1;
                int w = bounds.outWidth, h = bounds.outHeight;
                while (Math.max(w, h) / sample > max) sample *= 2;
                // 2) decode sampled
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A power-of-two inSampleSize lets the decoder skip pixels, so the full-size image
                // never has to be held in memory.
                opts.inSampleSize = sample;
                in = act.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
                if (in != null) in.close();
                if (bmp == null) throw new Exception("decode failed");
                // 3) exact scale to <= 1024
                int bw = bmp.getWidth(), bh = bmp.getHeight();
                // The sampled size can still pass 1024 because of integer division (2049/2 = 1024
                // passes the loop), so this step scales exactly. With r = 1024/m, a 1030x600
                // bitmap becomes 1024x597, and neither side goes below 1 pixel.
                int m = Math.max(bw, bh);
                if (m > max) {
                    float r = max / (float) m;
                    bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bw * r)),
                            Math.max(1, Math.round(bh * r)), true);
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Uses quality 82, slightly below bitmapToBase64's 85.
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, bos);
                final String b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                // The final copy lets the UI-thread runnable capture the bitmap, which may have
                // been rescaled.
                final Bitmap fbmp = bmp;
                act.runOnUiThread(new Runnable() { @Override public void run() {
                    if (!act.isFinishing()) cb.picked(fbmp, b64);
                }});
            } catch (Exception e) {
                act.runOnUiThread(new Runnable() { @Override public void run() {
                    if (!act.isFinishing()) Common.toastLong(act,
                            "\u099b\u09ac\u09bf\u099f\u09bf \u09aa\u09a1\u09bc\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 \u0985\u09a8\u09cd\u09af \u099b\u09ac\u09bf \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964");
                }});
            }
        }}).start();
    }

    // ---------------------------------------------------------------- date/time

    public interface TsCb { void picked(long tsSeconds); }

    /** Pick a date+time; initTs (seconds) seeds the dialogs (default: one day ahead). */
    public static void pickDateTime(final Activity act, long initTs, final TsCb cb) {
        // cal only seeds the dialogs; the result is built from a fresh Calendar in onTimeSet.
        final Calendar cal = Calendar.getInstance();
        // initTs is in seconds, hence the multiply. Zero or a negative value seeds tomorrow at the
        // current time of day.
        if (initTs > 0) cal.setTimeInMillis(initTs * 1000L); else cal.add(Calendar.DAY_OF_YEAR, 1);
        // The date dialog comes first, and choosing a date opens the time dialog. Cancelling
        // either one never calls cb.
        DatePickerDialog dp = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, final int y, final int m, final int d) {
                // The final false argument shows the time dialog in 12-hour mode.
                TimePickerDialog tp = new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePicker v, int h, int min) {
                        Calendar c = Calendar.getInstance();
                        // The picker's month is zero-based like Calendar's, so it passes straight
                        // through. Seconds and milliseconds are zeroed, giving a whole minute in
                        // the device time zone, which is then divided down to epoch seconds.
                        c.set(y, m, d, h, min, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        cb.picked(c.getTimeInMillis() / 1000L);
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
                tp.show();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    /** Bangla label for a timestamp (seconds): date, part of day and 12-hour time. */
    public static String dateTimeText(long tsSeconds) {
        // Zero or negative gives an empty label.
        if (tsSeconds <= 0) return "";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tsSeconds * 1000L);
        int h = c.get(Calendar.HOUR_OF_DAY), mi = c.get(Calendar.MINUTE);
        String part = "রাত";
        // Hours 0–4 keep the first label. 5–11, 12–14 and 15–17 each get their own label, and 18
        // onward reuse the label for 0–4.
        if (h >= 5) part = h < 12 ? "সকাল" : h < 15 ? "দুপুর" : h < 18 ? "বিকেল" : "রাত";
        // Uses a 12-hour clock where 0 and 12 both show as 12: 14:05 gives hh 2 and mStr "05"
        // before Ui.bn converts them.
        int hh = h % 12; if (hh == 0) hh = 12;
        String mStr = mi < 10 ? "0" + mi : String.valueOf(mi);
        return Common.dateTs(tsSeconds) + ", " + part + " " + Ui.bn(hh) + ":" + Ui.bn(mStr);
    }

    // ---------------------------------------------------------------- status chips

    public static String postStatusBn(String st) {
        // Unknown statuses pass through unchanged, and null becomes "".
        if ("publish".equals(st)) return "প্রকাশিত";
        if ("pending".equals(st)) return "রিভিউতে";
        if ("draft".equals(st))   return "ড্রাফট";
        if ("future".equals(st))  return "শিডিউল";
        return st == null ? "" : st;
    }

    public static TextView postStatusChip(Activity act, String st) {
        // These defaults apply to draft and every unknown status; publish, pending and future
        // override both colours.
        int bg = 0xFFF1EDE2, fg = 0xFF64736A; // draft and any other status
        if ("publish".equals(st)) { bg = 0xFFDFEEE5; fg = 0xFF08503A; }
        else if ("pending".equals(st)) { bg = 0xFFF6EBCB; fg = 0xFFB07D10; }
        else if ("future".equals(st)) { bg = 0xFFE3ECFB; fg = 0xFF2B5EA7; }
        return Cards.chip(act, postStatusBn(st), bg, fg);
    }

    public static TextView bookStatusChip(Activity act, String st) {
        // Matches the English value or the already-localized Bangla label. Anything else,
        // including null, gets the other label and colours.
        boolean done = "completed".equals(st) || "সমাপ্ত".equals(st);
        return Cards.chip(act, done ? "সমাপ্ত" : "চলমান",
                done ? 0xFFF6EBCB : 0xFFDFEEE5,
                done ? 0xFFB07D10 : 0xFF08503A);
    }

    // ---------------------------------------------------------------- form helpers

    /** Bold label + field (EditText). Returns the EditText. */
    public static EditText labeledField(Activity act, LinearLayout into, String label, String initial,
                                        String hint, boolean singleLine, boolean numeric) {
        TextView l = Ui.text(act, label, 13.5f, 0xFF08503A, Ui.sansBold());
        LinearLayout.LayoutParams lpl = Ui.lpMatchWrap();
        // The first child of into gets no top margin and later ones get 14dp, so there is no gap
        // above the first label.
        lpl.topMargin = Ui.dp(act, into.getChildCount() == 0 ? 0 : 14);
        into.addView(l, lpl);
        EditText f = Ui.field(act, hint, singleLine, numeric);
        // Null and the literal text "null" both leave the field empty, so the hint shows.
        if (initial != null && !"null".equals(initial)) f.setText(initial);
        LinearLayout.LayoutParams lpf = Ui.lpMatchWrap();
        lpf.topMargin = Ui.dp(act, 6);
        into.addView(f, lpf);
        return f;
    }

    /** Bold label only (caller adds its own control beneath). */
    public static TextView label(Activity act, LinearLayout into, String label) {
        TextView l = Ui.text(act, label, 13.5f, 0xFF08503A, Ui.sansBold());
        LinearLayout.LayoutParams lpl = Ui.lpMatchWrap();
        lpl.topMargin = Ui.dp(act, into.getChildCount() == 0 ? 0 : 14);
        into.addView(l, lpl);
        return l;
    }

    /** Wrap the current selection (or placeholder) with tags in an EditText. */
    public static void wrapSelection(EditText f, String open, String close, String placeholder) {
        String text = f.getText().toString();
        // Without a selection the start can be -1, which is clamped to 0. e is kept at least s, so
        // substring never gets a reversed range.
        int a = f.getSelectionStart(), b = f.getSelectionEnd();
        int s = Math.max(0, Math.min(a, b)), e = Math.max(s, Math.max(a, b));
        String sel = text.substring(s, e);
        // An empty selection inserts the placeholder instead, and it ends up selected.
        String mid = sel.isEmpty() ? placeholder : sel;
        String ins = open + mid + close;
        f.getText().replace(s, e, ins);
        // Re-selects only the inner text. With "abc", "b" selected and tags "<b>" and "</b>", the
        // text becomes "a<b>b</b>c" and the selection covers 4 to 5.
        int cur = s + open.length();
        f.setSelection(cur, cur + mid.length());
        f.requestFocus();
    }

    public static int wordCount(String raw) {
        if (raw == null) return 0;
        // Tags are replaced with a space rather than removed, so "a<br>b" counts as two words.
        String p = raw.replaceAll("(?is)<[^>]+>", " ").trim();
        // Trimming first stops split from yielding an empty leading token; text made only of tags
        // or whitespace gives 0.
        if (p.isEmpty()) return 0;
        // A run of whitespace counts as one separator: "<p>one  two</p>" gives 2.
        return p.split("\\s+").length;
    }

    /** Thin vertical spacer view. */
    public static View spacer(Activity act, int dp) {
        View v = new View(act);
        v.setLayoutParams(Ui.lp(Ui.dp(act, dp), 1));
        return v;
    }
}
