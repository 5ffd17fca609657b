/*
 * An admin screen for ad settings: it fetches them from the server, stores them in the shared
 * AdsSettings state and builds a form from that state. Chip taps change only this activity's
 * pending network strings, and the switches and text fields hold the other edits. Saving posts
 * everything as one JSON object. On success the same object is applied to AdsSettings, Start.io is
 * initialised again, and the screen reloads from the server.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

public class AdminAdsSettingsActivity extends Activity {
  private LinearLayout body;

  private Switch startioEnabled;
  private EditText appId;
  /**
   * This default and the one for interstitialNetwork are overwritten by renderForm from
   * AdsSettings before any chip is drawn, so they are only seen if save runs before the form
   * exists.
   */
  private String bannerNetwork = "admob";
  private Switch interstitialEnabled;
  private String interstitialNetwork = "startio";
  private EditText interstitialEvery;
  private Switch showToPremium;
  private LinearLayout bannerChips;
  private LinearLayout interstitialChips;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    body = Common.scaffold(this, "বিজ্ঞাপন সেটিংস");
    load();
  }

  private void load() {
    // The success handler must call AdsSettings.apply before renderForm, because every switch,
    // field and chip in the form takes its starting value from AdsSettings fields, not from json
    // directly.
    Common.fetch(this, body, "/ads-settings", this::load, json -> {
      AdsSettings.apply(this, json);
      renderForm();
    });
  }

  private void renderForm() {
    // The networks are copied into local fields so that tapping a chip changes only the pending
    // choice, and AdsSettings keeps the loaded values until a save succeeds.
    bannerNetwork = AdsSettings.bannerNetwork;
    interstitialNetwork = AdsSettings.interstitialNetwork;

    TextView intro = Ui.text(this, "AdMob-এর পাশাপাশি Start.io বিজ্ঞাপন চালু করা যায়। portal.start.io-তে অ্যাকাউন্ট খুলে অ্যাপ যোগ করুন, তারপর সেখান থেকে App ID কপি করে নিচে বসান।", 13.5f, 0xFF64736A, Ui.sans());
    intro.setLineSpacing(0, 1.35f);
    body.addView(intro, Ui.lpMatchWrap());

    // Start.io settings
    LinearLayout startioCard = Admin.card(this);
    startioCard.addView(Ui.sectionHeader(this, "Start.io বিজ্ঞাপন", R.drawable.ic_campaign), Ui.lpMatchWrap());
    startioEnabled = new Switch(this); startioEnabled.setChecked(AdsSettings.startioEnabled);
    Common.add(startioCard, switchRow("Start.io চালু", startioEnabled), 12);
    appId = AdminTools.labeled(this, startioCard, "Start.io App ID", AdsSettings.startioAppId, "portal.start.io থেকে App ID আনুন", false, false);
    Common.add(startioCard, Ui.text(this, "App ID না বসালে Start.io চালু হবে না, AdMob-ই চলবে।", 12.5f, 0xFF64736A, Ui.sans()), 8);
    Common.add(body, startioCard, 16);

    // Banner provider
    LinearLayout bannerCard = Admin.card(this);
    bannerCard.addView(Ui.sectionHeader(this, "ব্যানার বিজ্ঞাপন", R.drawable.ic_campaign), Ui.lpMatchWrap());
    Common.add(bannerCard, Ui.text(this, "কোন নেটওয়ার্কের ব্যানার দেখাবে", 15f, 0xFF17211C, Ui.sansBold()), 12);
    bannerChips = Ui.row(this);
    Common.add(bannerCard, bannerChips, 10);
    renderBannerChips();
    Common.add(bannerCard, Ui.text(this, "\"একবার একটা\" মানে AdMob ও Start.io পালা করে দেখাবে। ব্যানার শুধু মূল ট্যাবগুলোতে দেখায়, পড়ার পেজে নয়।", 12.5f, 0xFF64736A, Ui.sans()), 8);
    Common.add(body, bannerCard, 16);

    // Interstitial
    LinearLayout interstitialCard = Admin.card(this);
    interstitialCard.addView(Ui.sectionHeader(this, "ফুল-স্ক্রিন বিজ্ঞাপন", R.drawable.ic_campaign), Ui.lpMatchWrap());
    interstitialEnabled = new Switch(this); interstitialEnabled.setChecked(AdsSettings.interstitialEnabled);
    Common.add(interstitialCard, switchRow("ফুল-স্ক্রিন বিজ্ঞাপন চালু", interstitialEnabled), 12);
    Common.add(interstitialCard, Ui.text(this, "কোন নেটওয়ার্কের বিজ্ঞাপন দেখাবে", 15f, 0xFF17211C, Ui.sansBold()), 14);
    interstitialChips = Ui.row(this);
    Common.add(interstitialCard, interstitialChips, 10);
    renderInterstitialChips();
    interstitialEvery = AdminTools.labeled(this, interstitialCard, "কতবার পর পর দেখাবে (বিরতি গুনে)", String.valueOf(AdsSettings.interstitialEvery), "যেমন: ৩ মানে প্রতি ৩য় বিরতিতে", false, true);
    TextView disclaimer = Ui.text(this, "কুইজ শেষ, পরের অধ্যায়, ব্যাটল শেষ — এমন স্বাভাবিক বিরতিতেই শুধু দেখায়, দুইবারের মধ্যে অন্তত ৩ মিনিট ব্যবধান থাকে। AdMob ফুল-স্ক্রিন ইউনিট এখনো তৈরি হয়নি, তাই AdMob বাছলেও আপাতত Start.io-ই দেখাবে।", 12.5f, 0xFF64736A, Ui.sans());
    disclaimer.setLineSpacing(0, 1.35f);
    Common.add(interstitialCard, disclaimer, 8);
    Common.add(body, interstitialCard, 16);

    // Premium
    LinearLayout premiumCard = Admin.card(this);
    premiumCard.addView(Ui.sectionHeader(this, "প্রিমিয়াম মেম্বার", R.drawable.ic_workspace_premium), Ui.lpMatchWrap());
    showToPremium = new Switch(this); showToPremium.setChecked(AdsSettings.showAdsToPremium);
    Common.add(premiumCard, switchRow("প্রিমিয়াম মেম্বারদেরও বিজ্ঞাপন দেখান", showToPremium), 12);
    Common.add(premiumCard, Ui.text(this, "সাধারণত প্রিমিয়াম মেম্বাররা বিজ্ঞাপন দেখেন না। নিজে টেস্ট করতে চাইলে এটি চালু করুন।", 12.5f, 0xFF64736A, Ui.sans()), 8);
    Common.add(body, premiumCard, 16);

    TextView save = Ui.primaryBtn(this, "সেটিংস সেভ করুন");
    Common.add(body, save, 20);
    save.setOnClickListener(v -> save());
  }

  /**
   * The whole row is cleared and all three chips are rebuilt on every tap, so exactly one chip is
   * marked selected. If bannerNetwork holds a value outside the three known ones, no chip is
   * selected, but save still sends that value unchanged.
   */
  private void renderBannerChips() {
    bannerChips.removeAllViews();
    bannerChips.addView(chip("AdMob", "admob".equals(bannerNetwork), v -> { bannerNetwork = "admob"; renderBannerChips(); }));
    bannerChips.addView(chip("Start.io", "startio".equals(bannerNetwork), v -> { bannerNetwork = "startio"; renderBannerChips(); }));
    bannerChips.addView(chip("একবার একটা", "alternate".equals(bannerNetwork), v -> { bannerNetwork = "alternate"; renderBannerChips(); }));
  }

  private void renderInterstitialChips() {
    interstitialChips.removeAllViews();
    interstitialChips.addView(chip("Start.io", "startio".equals(interstitialNetwork), v -> { interstitialNetwork = "startio"; renderInterstitialChips(); }));
    interstitialChips.addView(chip("AdMob", "admob".equals(interstitialNetwork), v -> { interstitialNetwork = "admob"; renderInterstitialChips(); }));
  }

  /**
   * The selected flag decides both the text colour and the background colour. The width is forced
   * to WRAP_CONTENT, overriding the match-parent width from lpMatchWrap, so the chips can sit side
   * by side in their row with a right margin between them.
   */
  private TextView chip(String label, boolean selected, View.OnClickListener l) {
    TextView c = Ui.text(this, label, 14, selected ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
    c.setGravity(Gravity.CENTER); c.setBackground(Ui.round(this, selected ? 0xFF0B6E4F : 0xFFDFEEE5, 999));
    c.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
    LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.width = LinearLayout.LayoutParams.WRAP_CONTENT; lp.rightMargin = Ui.dp(this, 10); c.setLayoutParams(lp);
    c.setOnClickListener(l); return c;
  }

  private LinearLayout switchRow(String label, Switch sw) {
    LinearLayout row = Ui.row(this);
    TextView t = Ui.text(this, label, 15.5f, 0xFF17211C, Ui.sansBold());
    // A zero width with weight 1 makes the label take all leftover space in the row, which pushes
    // the switch to the row's end.
    LinearLayout.LayoutParams lp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT); lp.weight = 1; row.addView(t, lp);
    row.addView(sw); return row;
  }

  private void save() {
    // The app ID is trimmed before sending. The interval passes through Writer.parseInt, which is
    // given 3 alongside the text, and Math.max then clamps the result to at least 1. For example,
    // an entry of 7 is sent as 7, while an entry of 0 or -2 is sent as 1.
    JSONObject o = Common.obj(
        "startio_enabled", startioEnabled.isChecked(),
        "startio_app_id", appId.getText().toString().trim(),
        "banner_network", bannerNetwork,
        "interstitial_enabled", interstitialEnabled.isChecked(),
        "interstitial_network", interstitialNetwork,
        "interstitial_every", Math.max(1, Writer.parseInt(interstitialEvery.getText().toString(), 3)),
        "show_ads_to_premium", showToPremium.isChecked());
    Common.post(this, "/admin/ads-settings/save", o, json -> {
      // The request object o, not the server reply, is applied locally. Ads.initStartio runs only
      // after AdsSettings holds the new Start.io values. The reply's message is shown if it is
      // non-empty, otherwise a fixed text, and load then fetches the stored settings again.
      AdsSettings.apply(this, o);
      Ads.initStartio(this);
      String msg = json.optString("message", "");
      Common.toast(this, msg.isEmpty() ? "বিজ্ঞাপন সেটিংস সেভ হয়েছে ✓" : msg);
      load();
    });
  }
}
