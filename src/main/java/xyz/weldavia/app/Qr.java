/*
 * Draws a text as a square QR code bitmap of sizePx pixels, using zxing's QRCodeWriter for the
 * module matrix and the given foreground and background colours. Returns null when no code can be
 * made (empty or over-long text, a bad size), so callers can leave the QR out.
 */
package xyz.weldavia.app;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class Qr {
    private Qr() {}

    public static Bitmap bitmap(String text, int sizePx, int fg, int bg) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? fg : bg;
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // WriterException for text that does not fit, IllegalArgumentException for empty text
            // or a negative size.
            return null;
        }
    }
}
