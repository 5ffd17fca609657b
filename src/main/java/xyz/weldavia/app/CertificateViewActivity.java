/*
 * Renders a certificate image from JSON passed in the launching intent plus an owner name, then
 * offers buttons to save or share that same bitmap and a note about awarded points. The bitmap is
 * rendered once in onCreate and kept in a field, so both click handlers reuse it instead of
 * rendering again.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Shows a rendered certificate full-width, with save-to-gallery and share actions.
 */
public class CertificateViewActivity extends Activity {

  /** Certificate JSON passed as the "cert" extra; the owner name is optional. */
  private JSONObject cert = new JSONObject();
  private String owner = "";
  private Bitmap bmp;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Common.scaffold(this, "সার্টিফিকেট");
    try {
      // If the "cert" extra is missing or unparsable, the exception is swallowed and the empty
      // object from the field initializer stays, so later optString and optInt calls fall back to
      // an empty title and 0 points.
      cert = new JSONObject(getIntent().getStringExtra("cert"));
    } catch (Exception ignored) {}
    // The owner is resolved in order: the explicit "owner" extra, then the signed-in user's name
    // when AppData.user exists, else an empty string. Null is normalised first so isEmpty cannot
    // throw.
    owner = getIntent().getStringExtra("owner");
    if (owner == null) owner = "";
    if (owner.isEmpty() && AppData.user != null) owner = AppData.user.optString("name", "");

    bmp = Premium.renderCertificate(this, cert, owner);
    ImageView iv = new ImageView(this);
    iv.setImageBitmap(bmp);
    iv.setAdjustViewBounds(true);
    iv.setBackground(Premium.goldSurface(this, 18f));
    iv.setElevation(Ui.dp(this, 4f));
    int w = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32f);
    // The height keeps a 1350:1080 width-to-height ratio. For example, w = 1048 px gives h =
    // round(1048 * 0.8) = 838.
    int h = Math.round(w * 1080f / 1350f); // certificate aspect ratio
    Common.add(root, iv, 8);
    // These params are set after Common.add, so the fixed w by h size replaces whatever params
    // that call attached.
    iv.setLayoutParams(new LinearLayout.LayoutParams(w, h));

    TextView dl = Ui.primaryBtn(this, "গ্যালারিতে ডাউনলোড করুন");
    Common.add(root, dl, 18);
    dl.setOnClickListener(v -> {
      boolean saved = Premium.saveToGallery(this, bmp, "weldavia-certificate");
      Common.toastLong(this, saved
        ? "\u09b8\u09be\u09b0\u09cd\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u099f \u0997\u09cd\u09af\u09be\u09b2\u09be\u09b0\u09bf\u09a4\u09c7 \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \ud83c\udf89"
        : "সেভ করা যাচ্ছে না — আবার চেষ্টা করুন।");
    });
    TextView share = Ui.ghostBtn(this, "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8");
    Common.add(root, share, 12);
    share.setOnClickListener(v -> Premium.shareImage(this, bmp, "weldavia-certificate",
      "\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf \u09a5\u09c7\u0995\u09c7 \u09aa\u09be\u0993\u09af\u09bc\u09be \u0986\u09ae\u09be\u09b0 \u09b8\u09be\u09b0\u09cd\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u099f: " + cert.optString("title")
      + " — stories.example"));

    // A missing "points" value reads as 0 and selects the alternate message. Any positive value
    // shows a "+N" line, with N formatted through Ui.bn.
    int pts = cert.optInt("points");
    Common.add(root, Common.infoCard(this, null,
      pts > 0 ? "এই সার্টিফিকেটের সঙ্গে " + "+" + Ui.bn(pts) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u0986\u09aa\u09a8\u09be\u09b0 \u09ac\u09cd\u09af\u09be\u09b2\u09be\u09a8\u09cd\u09b8\u09c7 \u09af\u09cb\u0997 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"
              : "সার্টিফিকেটটি আপনার প্রোফাইলে দেখা যাবে।"), 16);
  }

}
