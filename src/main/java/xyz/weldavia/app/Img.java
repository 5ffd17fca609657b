/*
 * Loads images from URLs into ImageViews on a shared pool of four threads, with an optional
 * centred circular crop. Decoded bitmaps go into a bounded, access-ordered cache. The key includes
 * the crop mode, so the round and plain versions of one URL are cached separately. Each view is
 * tagged with its URL, and a finished download is shown only if the tag still matches.
 */
package xyz.weldavia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** লাইটওয়েট ইমেজ লোডার: ব্যাকগ্রাউন্ডে ডাউনলোড + চক্রাকার ক্রপ + ইন-মেমরি ক্যাশ (LRU)। */
public final class Img {
    private Img() {}

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper because the ImageView may only be changed on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // LRU ক্যাশ: ৮০টির বেশি ছবি হলে সবচেয়ে পুরনো ব্যবহৃতটি বাদ যায়।
    private static final java.util.Map<String, Bitmap> CACHE = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
                    return size() > 80;
                }
            });

    /** ডেটা সেভার চালু থাকলে বৃত্তাকার নয় এমন ছবি লোড হয় না। */
    public static void load(final String url, final ImageView iv, final boolean circle) {
        if (iv == null) return;
        // The tag is set before the early returns, so a pending download for an earlier URL no
        // longer matches and is not shown.
        iv.setTag(url);
        if (!circle && Prefs.dataSaver(iv.getContext())) { iv.setImageBitmap(null); return; }
        if (url == null || url.isEmpty()) { iv.setImageBitmap(null); return; }
        final String key = (circle ? "c:" : "r:") + url;
        Bitmap hit = CACHE.get(key);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        // Cleared before the download starts, so a reused view does not show its previous image.
        // If the download fails, it stays empty.
        iv.setImageBitmap(null);
        POOL.execute(new Runnable() { @Override public void run() {
            Bitmap bmp = download(url);
            if (bmp == null) return;
            if (circle) bmp = circleCrop(bmp);
            CACHE.put(key, bmp);
            final Bitmap shown = bmp;
            MAIN.post(new Runnable() { @Override public void run() {
                if (url.equals(iv.getTag())) iv.setImageBitmap(shown);   // রিসাইকল ভিউতে ভুল ছবি ঠেকাতে
            } });
        } });
    }

    private static Bitmap download(String url) {
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout is 12 seconds and read timeout is 15 seconds. Any exception,
            // including a timeout, makes this method return null.
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "WeldaViaApp/2.0 (Android)");
            in = c.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 2;                       // মেমরি বাঁচাতে অর্ধেক রেজোলিউশনে ডিকোড
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) { return null; }
        finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (c != null) c.disconnect();
        }
    }

    /** বিটম্যাপটিকে চতুর্ভুজ করে মাঝ থেকে ক্রপ করে বৃত্তাকার করে। */
    public static Bitmap circleCrop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        if (size <= 0) return src;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF area = new RectF(0, 0, size, size);
        cv.drawOval(area, p);                                  // বৃত্তাকার মাস্ক
        p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        // Example: a 200×120 source gives size 120, left 40 and top 0, so the middle area from
        // x=40 to x=160 is drawn. SRC_IN keeps only the pixels that fall inside the oval drawn
        // before it.
        int left = (src.getWidth() - size) / 2, top = (src.getHeight() - size) / 2;
        cv.drawBitmap(src, new Rect(left, top, left + size, top + size), area, p);
        return out;
    }
}
