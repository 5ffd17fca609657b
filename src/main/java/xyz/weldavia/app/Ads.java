/*
 * Shows ads from three SDKs, all driven from static state shared by every caller. A banner is
 * placed in a caller's container and tried in a fixed chain: AdMob, then Start.io, then InMobi; a
 * failure at the end of the chain schedules a retry that starts again at AdMob. Break
 * interstitials are gated by a break count and a minimum time gap, both kept in SharedPreferences;
 * Start.io is tried first, then InMobi. Rewarded video tries AdMob, then Start.io, and a completed
 * view extends an ad-free deadline stored as epoch milliseconds. shouldShowAds is checked before
 * each load and again when a banner arrives, so an ad-free window or a membership change hides the
 * container.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerCreator;
import com.startapp.sdk.ads.banner.BannerFormat;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.ads.banner.BannerRequest;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;

import org.json.JSONObject;

/**
 * বিজ্ঞাপন — ব্যানার, ইন্টারস্টিশিয়াল ও রিওয়ার্ডেড ভিডিও।
 *
 * ব্যানার: AdMob → ব্যর্থ হলে Start.io → তারপর InMobi; কোনোটাই না মিললে
 *   ৩০ সেকেন্ড পর আবার চেষ্টা।
 * ইন্টারস্টিশিয়াল: Start.io, তৈরি না থাকলে InMobi।
 * রিওয়ার্ডেড: AdMob, না থাকলে Start.io; পুরো দেখলে ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত।
 */
public final class Ads {

    /**
     * The class holds only static members, and this private constructor keeps it from being
     * instantiated.
     */
    private Ads() {}

    // ── AdMob ─────────────────────────────────────────────────────────────
    private static final String ADMOB_BANNER      = "YOUR_ADMOB_BANNER_UNIT_ID"; // আপনার AdMob
    /**
     * Ad unit used both by the background preload and by showRewarded.
     */
    private static final String ADMOB_REWARDED    = "YOUR_ADMOB_REWARDED_UNIT_ID"; // ভিডিও-এড

    // ── InMobi ────────────────────────────────────────────────────────────
    private static final String INMOBI_ACCOUNT  = "YOUR_INMOBI_ACCOUNT_ID"; // আপনার InMobi
    /**
     * Placement passed to the InMobiBanner constructor in loadInmobiBanner.
     */
    private static final long   INMOBI_BANNER   = 0L; // InMobi ব্যানার প্লেসমেন্ট
    /**
     * Placement passed to the InMobiInterstitial constructor in preloadInmobiInterstitial.
     */
    private static final long   INMOBI_INTERSTITIAL = 0L; // InMobi ইন্টারস্টিশিয়াল প্লেসমেন্ট

    // ব্যানার ব্যর্থ (কোনো নেটওয়ার্কেই ফিল নেই) হলে আবার চেষ্টা — ms
    private static final long BANNER_RETRY_MS = 30_000L;

    // দুটো ইন্টারস্টিশিয়ালের মাঝে ন্যূনতম সময় — ms
    private static final long INTERSTITIAL_MIN_GAP_MS = 180_000L;

    // ── ফ্রি ২৪ ঘন্টা (ad-free) স্ট্যাটাস ───────────────────────────────
    // ভিডিও সম্পূর্ণ দেখলে এতোটা সময় বিজ্ঞাপনমুক্ত থাকবে।
    private static final long AD_FREE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Private SharedPreferences file that holds the three keys below.
     */
    private static final String PREF = "weldavia_ads";
    /**
     * Absolute epoch-millisecond deadline. When the key is missing it reads as 0, so isAdFree is
     * false.
     */
    private static final String KEY_AD_FREE_UNTIL = "ad_free_until";
    /**
     * Reset to 0 whenever maybeShowInterstitial reaches the show step, even if no network has an
     * ad ready.
     */
    private static final String KEY_BREAK_COUNT = "break_count"; // সর্বশেষ ইন্টারস্টিশিয়ালের পর কতবার বিরতি এসেছে
    private static final String KEY_LAST_INTERSTITIAL = "last_interstitial"; // শেষ ইন্টারস্টিশিয়াল দেখানোর সময় (ms)

    // ── স্টেট ─────────────────────────────────────────────────────────────
    private static boolean sdkReady = false;
    /**
     * Start.io app id passed to the last init attempt. It is null before any attempt and after one
     * that threw, so a changed id from a later settings fetch triggers a fresh init.
     */
    private static String  initializedWith = null;

    // ── AdMob স্টেট ───────────────────────────────────────────────────────
    private static boolean admobReady = false;
    /**
     * Holds at most one loaded AdMob rewarded ad. showRewarded takes it and sets this back to
     * null, so each ad is shown only once.
     */
    private static RewardedAd admobRewarded = null;
    /**
     * Blocks a second load while one is in flight. Both load callbacks clear it.
     */
    private static boolean admobRewardedLoading = false;

    // ── InMobi স্টেট ──────────────────────────────────────────────────────
    private static boolean inmobiReady = false;

    // ── Start.io স্টেট ────────────────────────────────────────────────────
    private static StartAppAd interstitialAd = null;
    /**
     * Ready and loading flags for the single Start.io interstitial. preloadInterstitial returns
     * early while either is true.
     */
    private static boolean interstitialReady = false;
    private static boolean interstitialLoading = false;
    /**
     * Start.io rewarded ad with the same ready/loading pattern as the interstitial.
     * showStartioRewarded clears rewardedReady before showing.
     */
    private static StartAppAd rewardedAd = null;
    private static boolean rewardedReady = false;
    private static boolean rewardedLoading = false;
    private static int bannerFails = 0;

    /** AdMob, InMobi ও Start.io ইনিশিয়ালাইজ করে; সেটিংস fetch হলে Start.io আবার চেষ্টা করে। */
    public static void init(Context ctx) {
        // Cached settings are read first, so the inits below use the last known Start.io id
        // without waiting for the network.
        AdsSettings.loadCache(ctx);
        initAdmob(ctx);
        initInmobi(ctx);
        initStartio(ctx);
        // The fetch callback calls initStartio again. That call does nothing unless the fetched
        // app id differs from initializedWith.
        AdsSettings.fetch(ctx, new AdsSettings.Cb() {
            @Override
            public void onReady() {
                initStartio(ctx);
            }
        });
    }

    /**
     * admobReady is set before initialize, so even a call that throws is never repeated. A
     * non-Activity context still initializes the SDK but skips the rewarded preload.
     */
    public static void initAdmob(Context ctx) {
        if (admobReady) return;
        admobReady = true;
        try {
            MobileAds.initialize(ctx.getApplicationContext());
            if (ctx instanceof Activity) {
                preloadAdmobRewarded((Activity) ctx);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Returns early if an ad is already held or a load is running, so repeated calls start at most
     * one request.
     */
    private static void preloadAdmobRewarded(final Activity act) {
        if (admobRewarded != null || admobRewardedLoading) return;
        admobRewardedLoading = true;
        try {
            // Both callbacks clear the loading flag, so after a failed load the next call to this
            // method tries again.
            RewardedAd.load(act, ADMOB_REWARDED,
                    new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override public void onAdLoaded(RewardedAd ad) {
                            admobRewardedLoading = false; admobRewarded = ad;
                        }
                        @Override public void onAdFailedToLoad(LoadAdError e) {
                            admobRewardedLoading = false; admobRewarded = null;
                        }
                    });
        } catch (Throwable e) { admobRewardedLoading = false; }
    }

    /**
     * কনফিগে Start.io অ্যাপ আইডি থাকলে SDK ইনিশিয়ালাইজ করে। একই আইডি দিয়ে
     * যতবারই কল হোক, ইনিশিয়ালাইজ একবারই হয়।
     */
    public static void initStartio(Context ctx) {
        // The cache is reloaded on every call because many entry points call this method directly.
        AdsSettings.loadCache(ctx);
        if (!AdsSettings.startioReady()) return;                    // অ্যাপ আইডি এখনো নেই
        // Comparing with initializedWith makes repeated calls with the same id return here.
        if (AdsSettings.startioAppId.equals(initializedWith)) return; // ইতিমধ্যেই চালু

        // Set before init, so a call made while init is still running sees it and returns early.
        // The catch below resets it so a later call retries.
        initializedWith = AdsSettings.startioAppId; // পুনর্প্রবেশ এড়াতে আগেই ব্লক
        try {
            StartAppSDK.initParams(ctx.getApplicationContext(), AdsSettings.startioAppId)
                    .setReturnAdsEnabled(false)
                    .setCallback(() -> {
                        // sdkReady changes only here, when Start.io reports that init finished.
                        // loadStartioBanner polls this flag, and the preloads need an Activity to
                        // build their ads.
                        sdkReady = true;
                        if (ctx instanceof Activity) {
                            preloadInterstitial((Activity) ctx);
                            preloadRewarded((Activity) ctx);
                        }
                    })
                    .init();
            // Turns off the SDK's own splash, automatic interstitials and return ads, so
            // full-screen Start.io ads appear only through this class.
            StartAppAd.disableSplash();
            StartAppAd.disableAutoInterstitial();// আমরা নিজেরা নিয়ন্ত্রণ করব
            StartAppSDK.enableReturnAds(false);
        } catch (Throwable e) { initializedWith = null; }
    }

    /**
     * inmobiReady is set only inside the init callback, so a call made before that callback runs
     * passes this guard again.
     */
    public static void initInmobi(Context ctx) {
        if (inmobiReady) return;
        try {
            JSONObject consent = new JSONObject();
            // The consent object tells the SDK that GDPR consent information is not available.
            consent.put("gdpr_consent_available", false);
            InMobiSdk.init(ctx.getApplicationContext(), INMOBI_ACCOUNT, consent, err -> {
                // Readiness is true only when the callback reports no error. On success, an
                // Activity context also starts the interstitial preload.
                inmobiReady = (err == null);
                if (inmobiReady && ctx instanceof Activity) preloadInmobiInterstitial((Activity) ctx);
            });
        } catch (Throwable ignored) { }
    }

    // ── InMobi ইন্টারস্টিশিয়াল (Start.io ইন্টারস্টিশিয়াল তৈরি না থাকলে ফলব্যাক) ──

    private static InMobiInterstitial inmobiInterstitial = null;
    /**
     * onDone handed over by maybeShowInterstitial, waiting for the InMobi ad to be dismissed or to
     * fail to display.
     */
    private static Runnable inmobiInterstitialDone = null;

    private static void preloadInmobiInterstitial(final Activity act) {
        try {
            // An ad that is already ready is kept. Otherwise a new interstitial replaces the old
            // one, whether it failed or is still loading.
            if (inmobiInterstitial != null && inmobiInterstitial.isReady()) return;
            inmobiInterstitial = new InMobiInterstitial(act, INMOBI_INTERSTITIAL, new InterstitialAdEventListener() {
                @Override public void onAdDismissed(InMobiInterstitial ad) {
                    // The pending callback is taken and cleared before anything runs, so it fires
                    // at most once and a new show cannot pick it up.
                    Runnable d = inmobiInterstitialDone; inmobiInterstitialDone = null;
                    // After a dismissal a replacement is loaded, so the next break can use InMobi
                    // again.
                    preloadInmobiInterstitial(act);
                    fire(d);
                }
                @Override public void onAdDisplayFailed(InMobiInterstitial ad) {
                    Runnable d = inmobiInterstitialDone; inmobiInterstitialDone = null;
                    fire(d);
                }
            });
            inmobiInterstitial.load();
        } catch (Throwable ignored) { }
    }

    /**
     * Last network in the banner chain. Every failure here hides the container and schedules
     * retryBanner, which restarts at AdMob.
     */
    private static void loadInmobiBanner(final Activity act, final FrameLayout container) {
        if (!inmobiReady) {
            container.setVisibility(View.GONE);
            retryBanner(act, container);
            return;
        }
        try {
            InMobiBanner banner = new InMobiBanner(act, INMOBI_BANNER);
            // Fixed 320×50 size for the InMobi banner.
            banner.setBannerSize(320, 50);
            banner.setListener(new BannerAdEventListener() {
                @Override public void onAdLoadSucceeded(InMobiBanner b, AdMetaInfo info) {
                    // shouldShowAds is checked again on arrival because an ad-free window or
                    // membership may have started while the banner loaded.
                    container.setVisibility(shouldShowAds(act) ? View.VISIBLE : View.GONE);
                }
                @Override public void onAdLoadFailed(InMobiBanner b, InMobiAdRequestStatus s) {
                    container.setVisibility(View.GONE);
                    retryBanner(act, container);
                }
            });
            // Removes whatever an earlier network left in the container before the InMobi view is
            // added.
            destroyBanner(container);
            container.removeAllViews();
            container.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            banner.load();
        } catch (Throwable e) { container.setVisibility(View.GONE); retryBanner(act, container); }
    }

    /** Start.io অ্যাপ আইডি সেট আছে এবং SDK ইনিশিয়ালাইজ শুরু হয়েছে কিনা। */
    public static boolean startioActive() {
        // True as soon as an init attempt has started with an id, even before the SDK callback
        // sets sdkReady.
        return AdsSettings.startioReady() && initializedWith != null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** ad-free মেয়াদ এখনো চলছে কিনা। */
    public static boolean isAdFree(Context ctx) {
        // Strictly greater: at the exact deadline the window has ended, and a missing key (0) is
        // never ad-free.
        return adFreeUntil(ctx) > System.currentTimeMillis();
    }

    // ── প্রিমিয়াম-সাবস্ক্রাইবার ──────────────────────────────────────────
    /** ব্যবহারকারী কি বর্তমানে মেম্বার? */
    public static boolean isMember() {
        // Returns false when no user is loaded or when the user object has no is_member flag.
        return AppData.user != null && AppData.user.optBoolean("is_member", false);
    }

    /**
     * এই ব্যবহারকারীকে বিজ্ঞাপন দেখানো হবে কি? — ad-free মেয়াদ চললে না; মেম্বার হলে
     * কেবল {@link AdsSettings#showAdsToPremium} অন থাকলে।
     */
    public static boolean shouldShowAds(Context ctx) {
        // Order matters here. An active ad-free window overrides everything, non-members always
        // see ads, and for members the result depends on showAdsToPremium.
        AdsSettings.loadCache(ctx);
        if (isAdFree(ctx)) return false;
        if (!isMember()) return true;
        return AdsSettings.showAdsToPremium;
    }

    /** {@link #shouldShowAds}-এর alias। */
    public static boolean shouldShowBanner(Context ctx) {
        return shouldShowAds(ctx);
    }

    /** ad-free মেয়াদের বাকি সময়, বাংলায়; মেয়াদ না থাকলে খালি। */
    public static String adFreeRemainingText(Context ctx) {
        // The remaining time is negative or zero once the deadline has passed, and that case
        // returns the empty string.
        long left = adFreeUntil(ctx) - System.currentTimeMillis();
        if (left <= 0) return "";
        // Rounds up to whole minutes. For example, 90,000 ms gives (90000+59999)/60000 = 2, and
        // 3,601,000 ms gives 61 minutes, which is 1 hour and 1 minute.
        long mins = (left + 59999) / 60000;
        long h = mins / 60;
        long m = mins % 60;
        // Exactly 60 minutes gives h=1 and m=0, so the hours-only form below is used.
        if (h > 0 && m > 0) return "আরও " + Ui.bn(h) + " ঘণ্টা " + Ui.bn(m) + " মিনিট";
        if (h > 0) return "আরও " + Ui.bn(h) + " ঘণ্টা";
        return "আরও " + Ui.bn(Math.max(1, m)) + " মিনিট";
    }

    /** ad-free মেয়াদ ২৪ ঘন্টা বাড়ায় — মেয়াদ শেষ হয়ে থাকলে এখন থেকে, নইলে বাকি মেয়াদের সাথে যোগ করে। */
    private static void grantAdFree(Context ctx) {
        // Grants stack. With 5 hours left the new deadline is now plus 29 hours; with an expired
        // or missing deadline it is now plus 24 hours.
        long base = Math.max(System.currentTimeMillis(), adFreeUntil(ctx));
        prefs(ctx).edit().putLong(KEY_AD_FREE_UNTIL, base + AD_FREE_MS).apply();
    }
    public static long adFreeUntil(Context ctx) {
        // Reads the stored deadline, or 0 if none was ever granted.
        return prefs(ctx).getLong(KEY_AD_FREE_UNTIL, 0);
    }

    /** {@code container}-এ ব্যানার লোড করে — AdMob থেকে শুরু করে। */
    public static View attachBanner(final Activity act, final FrameLayout container) {
        // Makes sure all three SDKs have been asked to start, because the chain may move on to any
        // of them.
        AdsSettings.loadCache(act);
        initAdmob(act);
        initInmobi(act);
        initStartio(act);
        container.removeAllViews();
        // The container starts hidden and becomes visible only when some network delivers a
        // banner. The same container is returned to the caller.
        container.setVisibility(View.GONE);
        loadAdmobBanner(act, container);
        return container;
    }

    /** AdMob ব্যানার আনে — ব্যর্থ হলে Start.io ব্যানার। */
    private static void loadAdmobBanner(final Activity act, final FrameLayout container) {
        // Checked again on every pass, including retries, so an ad-free or member user never
        // triggers a load.
        if (!shouldShowAds(act)) { container.setVisibility(View.GONE); return; }
        try {
            AdView adView = new AdView(act);
            adView.setAdUnitId(ADMOB_BANNER);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    container.setVisibility(shouldShowAds(act) ? View.VISIBLE : View.GONE);
                }
                @Override public void onAdFailedToLoad(LoadAdError e) {
                    // On an AdMob failure the chain moves to Start.io. The failed AdView stays in
                    // the container until a later step clears it.
                    loadStartioBanner(act, container);
                }
            });
            destroyBanner(container);
            for (int i = 0; i < container.getChildCount(); i++) if (container.getChildAt(i) instanceof InMobiBanner) ((InMobiBanner) container.getChildAt(i)).destroy();
            container.removeAllViews();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The view uses WRAP_CONTENT, so gravity centres the fixed-size AdMob banner in the
            // container.
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(adView, lp);
            // The load runs asynchronously and reports back through the listener set above.
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            loadStartioBanner(act, container);
        }
    }

    /** Start.io ব্যানার — SDK তৈরি না হলে ২ সেকেন্ড পর আবার চেষ্টা; ফিল না মিললে InMobi ব্যানার। */
    private static void loadStartioBanner(final Activity act, final FrameLayout container) {
        if (!shouldShowAds(act)) { container.setVisibility(View.GONE); return; }
        // Until the Start.io init callback sets sdkReady, this polls every 2 seconds on the main
        // thread. Polling stops once the container is detached.
        if (!startioActive()) { loadInmobiBanner(act, container); return; }
        if (!sdkReady) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (container.isAttachedToWindow()) loadStartioBanner(act, container);
            }, 2000L);
            return;
        }
        try {
            // The application context is used for the request. Results are moved onto the UI
            // thread before any view is touched, whichever thread delivers them.
            new BannerRequest(act.getApplicationContext())
                    .setAdFormat(BannerFormat.BANNER)
                    .load(new BannerRequest.Callback() {
                        @Override public void onFinished(BannerCreator creator, String error) {
                            act.runOnUiThread(() -> {
                                // A null creator means Start.io returned no banner. Admin users
                                // see the error text in a dialog, then the chain moves on to
                                // InMobi.
                                if (creator == null) {
                                    bannerFails++;
                                    // অ্যাডমিনকে ত্রুটির কারণ দেখাও
                                    if (AppData.user != null && AppData.user.optBoolean("is_admin", false)) {
                                        new AlertDialog.Builder(act).setTitle("Start.io banner fail").setMessage(String.valueOf(error)).setPositiveButton("ঠিক আছে", null).show();
                                    }
                                    loadInmobiBanner(act, container);
                                    return;
                                }
                                try {
                                    View v = creator.create(act, new BannerListener() {
                                        @Override public void onReceiveAd(View v) {}
                                        // A failure after the banner view was created skips InMobi
                                        // and goes straight to the delayed restart at AdMob.
                                        @Override public void onFailedToReceiveAd(View v) {
                                            container.setVisibility(View.GONE);
                                            retryBanner(act, container);
                                        }
                                        @Override public void onImpression(View v) {}
                                        @Override public void onClick(View v) {}
                                    });
                                    destroyBanner(container);
                                    container.removeAllViews();
                                    container.addView(v, new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                    // Visibility is checked again when the view is added, for the
                                    // same reason as in the other load callbacks.
                                    container.setVisibility(shouldShowAds(act) ? View.VISIBLE : View.GONE);
                                } catch (Throwable t) { retryBanner(act, container); }
                            });
                        }
                    });
        } catch (Throwable t) { retryBanner(act, container); }
    }

    /** Start.io ক্লাসিক ব্যানার। */
    private static void loadClassicBanner(final Activity act, final FrameLayout container) {
        try {
            Banner banner = new Banner(act, new BannerListener() {
                @Override public void onReceiveAd(View v) {
                    container.setVisibility(shouldShowAds(act) ? View.VISIBLE : View.GONE);
                }
                @Override public void onFailedToReceiveAd(View v) { container.setVisibility(View.GONE); }
                @Override public void onImpression(View v) {}
                @Override public void onClick(View v) {}
            });
            container.removeAllViews();
            container.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) { }
    }

    /** {@link #BANNER_RETRY_MS} পর ব্যানার আবার AdMob থেকে শুরু করে, যদি তখনো কিছু দেখানো না থাকে। */
    private static void retryBanner(final Activity act, final FrameLayout container) {
        // Runs on the main looper after BANNER_RETRY_MS. It restarts only when the container is
        // still attached, ads are allowed, and nothing is already visible.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (container.isAttachedToWindow() && shouldShowAds(act)
                    && container.getVisibility() != View.VISIBLE) {
                loadAdmobBanner(act, container);
            }
        }, BANNER_RETRY_MS);
    }

    /**
     * ব্যানারের অবস্থা হালনাগাদ করে — বিজ্ঞাপন দেখানোর কথা না থাকলে লুকায়, খালি হলে
     * নতুন করে লোড করে, ভেতরে ব্যানার থাকলে দেখায়।
     */
    public static void refreshBanner(final Activity act, final FrameLayout container, View img) {
        if (container == null) return;
        // A null container is ignored, and a user who should not see ads gets the container hidden
        // without any load.
        if (!shouldShowAds(act)) { container.setVisibility(View.GONE); return; }
        // A container with children is made visible, a visible but empty one is left as it is, and
        // only a hidden empty container reaches the fresh load below.
        if (container.getVisibility() == View.VISIBLE || container.getChildCount() > 0) { if (container.getChildCount() > 0) container.setVisibility(View.VISIBLE); return; }
        loadAdmobBanner(act, container);
    }

    /** ভিউ-ট্রির সব AdMob ব্যানারকে pause/resume/destroy করে। */
    public static void pauseBanner(View root)  { eachAdView(root, 0); }
    public static void resumeBanner(View root) { eachAdView(root, 1); }
    public static void destroyBanner(View root){ eachAdView(root, 2); }

    /**
     * Walks the tree depth-first. op 0 pauses, op 1 resumes and any other value destroys. It does
     * not descend into an AdView it has already handled.
     */
    private static void eachAdView(View v, int op) {
        if (v instanceof AdView) {
            AdView av = (AdView) v;
            if (op == 0) av.pause(); else if (op == 1) av.resume(); else av.destroy();
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) eachAdView(g.getChildAt(i), op);
        }
    }

    // ── ইন্টারস্টিশিয়াল (ব্রেক-বিজ্ঞাপন) ──────────────────────────────────────

    private static void preloadInterstitial(Activity act) {
        // Requires a started Start.io init and skips the load if an ad is ready or already
        // loading, so at most one request is in flight.
        if (!startioActive() || interstitialReady || interstitialLoading) return;
        interstitialLoading = true;
        try {
            interstitialAd = new StartAppAd(act);
            interstitialAd.loadAd(StartAppAd.AdMode.FULLPAGE, new AdEventListener() {
                // Both callbacks clear the loading flag, so a failed load can be retried by the
                // next break.
                @Override public void onReceiveAd(Ad ad) { interstitialLoading = false; interstitialReady = true; }
                @Override public void onFailedToReceiveAd(Ad ad) { interstitialLoading = false; interstitialReady = false; }
            });
        } catch (Throwable t) { interstitialLoading = false; interstitialReady = false; }
    }

    /**
     * বিরতির মুহূর্তে ডাকুন। ইন্টারস্টিশিয়াল চালু থাকলে এবং যথেষ্ট বিরতি ও
     * {@link #INTERSTITIAL_MIN_GAP_MS} সময় পার হলে বিজ্ঞাপন দেখায় (Start.io, না থাকলে InMobi);
     * সব ক্ষেত্রেই শেষে {@code onDone} চালায়।
     */
    public static void maybeShowInterstitial(final Activity act, final Runnable onDone) {
        AdsSettings.loadCache(act);
        initStartio(act);
        // When interstitials are disabled or ads are not allowed, onDone runs immediately and the
        // break count is left unchanged.
        if (!AdsSettings.interstitialEnabled || !shouldShowAds(act)) { fire(onDone); return; }

        SharedPreferences sp = prefs(act);
        // The count includes this break. With interstitialEvery 3 and the last ad 10 minutes ago,
        // the first two breaks store 1 and 2; the third gives count 3 and a gap of 600,000 ms, at
        // least 180,000, so an ad is shown.
        int count = sp.getInt(KEY_BREAK_COUNT, 0) + 1;
        // A missing timestamp reads as 0, so the time condition is met on the very first check.
        long lastShown = sp.getLong(KEY_LAST_INTERSTITIAL, 0);
        long now = System.currentTimeMillis();
        long sinceLast = now - lastShown;

        boolean timeUp  = sinceLast >= INTERSTITIAL_MIN_GAP_MS;
        // An interstitialEvery of zero or less is treated as 1, so then only the time gap limits
        // how often ads appear.
        boolean countUp = count     >= Math.max(1, AdsSettings.interstitialEvery);
        // If either condition is unmet, the new count is saved and a Start.io preload is started
        // so an ad may be ready at the next qualifying break.
        if (!(timeUp && countUp)) {
            sp.edit().putInt(KEY_BREAK_COUNT, count).apply();
            preloadInterstitial(act); // পরের বারের জন্য প্রস্তুত রাখো
            fire(onDone);
            return;
        }

        if (interstitialReady && interstitialAd != null) {
            // The count and timestamp are reset before the show is attempted, so even a failed
            // display starts a new gap.
            sp.edit()
                    .putInt(KEY_BREAK_COUNT, 0)
                    .putLong(KEY_LAST_INTERSTITIAL, now)
                    .apply();
            // Cleared before showing, so another call made meanwhile cannot reuse the same ad
            // object.
            interstitialReady = false;
            // adHidden, adNotDisplayed, a false return and an exception can each reach
            // finishReport. The flag makes the reload and onDone happen only once.
            final boolean[] fired = {false};
            final Runnable finishReport = () -> {
                if (fired[0]) return; fired[0] = true;
                preloadInterstitial(act);
                fire(onDone);
            };
            try {
                if (!interstitialAd.showAd(new AdDisplayListener() {
                    @Override public void adClicked(Ad ad) {}
                    @Override public void adDisplayed(Ad ad) {}
                    @Override public void adHidden(Ad ad) { finishReport.run(); }
                    @Override public void adNotDisplayed(Ad ad) { finishReport.run(); }
                })) finishReport.run();
            } catch (Throwable t) { finishReport.run(); }
            return;
        }

        // Start.io তৈরি নেই — InMobi ফলব্যাক
        sp.edit()
                .putInt(KEY_BREAK_COUNT, 0)
                .putLong(KEY_LAST_INTERSTITIAL, now)
                .apply();
        // The reset above applies to this branch too, so even when InMobi has nothing ready the
        // next ad waits for a full gap and count.
        preloadInterstitial(act);
        if (inmobiReady && inmobiInterstitial != null && inmobiInterstitial.isReady()) {
            // The InMobi dismiss or display-failure callback runs onDone later, instead of this
            // method running it.
            inmobiInterstitialDone = onDone;
            inmobiInterstitial.show();
        } else {
            // With no InMobi ad ready, a load is started for later and the break continues at once
            // without an ad.
            preloadInmobiInterstitial(act);
            fire(onDone);
        }
    }

    /**
     * Null-safe, so callers may pass no completion callback.
     */
    private static void fire(Runnable onDone) { if (onDone != null) onDone.run(); }

    // ── রিওয়ার্ডেড ভিডিও-এড ─────────────────────────────────────────────

    /**
     * Start.io ভিডিও-এড প্রি-লোড ব্যাকগ্রাউন্ডে শুরু করে। ইতিমধ্যে লোড হওয়া/চলমান থাকলে
     * কিছুই করে না; লোড ব্যর্থ হলে চুপচাপ ধরে নেওয়া হয়।
     */
    public static void preloadRewarded(Activity act) {
        // Same guard as the interstitial preload: Start.io must be active and no ad may be ready
        // or loading.
        if (!startioActive() || rewardedReady || rewardedLoading) return;
        rewardedLoading = true;
        try {
            rewardedAd = new StartAppAd(act);
            rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                @Override public void onReceiveAd(Ad ad) { rewardedLoading = false; rewardedReady = true; }
                @Override public void onFailedToReceiveAd(Ad ad) { rewardedLoading = false; rewardedReady = false; }
            });
        } catch (Throwable t) { rewardedLoading = false; rewardedReady = false; }
    }

    /** {@link #preloadRewarded(Activity)} — Context Activity না হলে কিছুই করে না। */
    public static void preloadRewarded(Context ctx) {
        if (ctx instanceof Activity) preloadRewarded((Activity) ctx);
    }

    /** রিওয়ার্ডেড ভিডিওর ফলাফল — পুরো দেখলে onRewarded, বন্ধ হলে onClosed। */
    public interface RewardCb { void onClosed(); void onRewarded(); }

    /**
     * ভিডিও-এড দেখায় — AdMob তৈরি থাকলে সেটা, নইলে Start.io। পুরো দেখলে ad-free
     * মেয়াদ ২৪ ঘন্টা বাড়ে (via {@link #grantAdFree}) এবং {@code cb.onRewarded()} চলে।
     */
    public static void showRewarded(final Activity act, final RewardCb cb) {
        // A full init is run on every call, which also starts another AdsSettings.fetch.
        init(act);
        if (admobRewarded != null) {
            // The held ad is taken and the field cleared before showing, so the ad cannot be shown
            // twice.
            RewardedAd ad = admobRewarded; admobRewarded = null;
            // Either the dismiss callback or the show-failure callback runs its branch, and only
            // the first one to arrive does.
            final boolean[] fired = {false};
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    if (fired[0]) return; fired[0] = true;
                    // A replacement AdMob ad starts loading as soon as this one is finished.
                    preloadAdmobRewarded(act);
                    if (cb != null) cb.onClosed();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                    if (fired[0]) return; fired[0] = true;
                    preloadAdmobRewarded(act);
                    // If AdMob cannot display, Start.io is tried instead, and that path reports
                    // onClosed itself.
                    showStartioRewarded(act, cb);
                }
            });
            // The reward callback is separate from dismissal, so a user who earns the reward gets
            // both onRewarded and, on dismiss, onClosed.
            ad.show(act, new OnUserEarnedRewardListener() {
                @Override public void onUserEarnedReward(RewardItem item) {
                    // Extends the ad-free deadline by 24 hours, stacking on any time left.
                    grantAdFree(act);
                    Toast.makeText(act, "ধন্যবাদ! আগামী ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত থাকুন 🎉", Toast.LENGTH_LONG).show();
                    if (cb != null) cb.onRewarded();
                }
            });
            return;
        }
        // With no AdMob ad held, an AdMob load is started for next time and Start.io is used now.
        preloadAdmobRewarded(act);
        showStartioRewarded(act, cb);
    }

    /** প্রি-লোড করা Start.io ভিডিও-এড দেখায়; ভিডিও শেষ হলে onRewarded, বন্ধ হলে একবার onClosed। */
    private static void showStartioRewarded(final android.app.Activity act, final RewardCb cb) {
        // Guarantees a single onClosed and a single reload, whether the ad is hidden, not
        // displayed, refused or throws.
        final boolean[] fired = {false};
        final Runnable finishReport = () -> {
            if (fired[0]) return; fired[0] = true;
            preloadRewarded(act);
            if (cb != null) cb.onClosed();
        };
        // When no Start.io ad is ready, a load is started, a toast is shown and onClosed runs at
        // once, so the caller always gets a callback.
        if (!rewardedReady || rewardedAd == null) {
            preloadRewarded(act);
            Toast.makeText(act, "\u09ad\u09bf\u09a1\u09bf\u0993 \u098f\u0996\u09a8\u09cb \u09a4\u09c8\u09b0\u09bf \u09b9\u09af\u09bc\u09a8\u09bf, \u098f\u0995\u099f\u09c1 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show();
            finishReport.run();
            return;
        }
        // Cleared before showing, so after this ad finishes the preload in finishReport can fetch
        // a new one.
        rewardedReady = false;
        try {
            // The completion listener is attached before showAd, so a finished video grants the
            // ad-free time and calls onRewarded; onClosed still follows from adHidden.
            rewardedAd.setVideoListener(new VideoListener() {
                @Override public void onVideoCompleted() {
                    grantAdFree(act);
                    Toast.makeText(act, "ধন্যবাদ! আগামী ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত থাকুন 🎉", Toast.LENGTH_LONG).show();
                    if (cb != null) cb.onRewarded();
                }
            });
            // A false return means the ad was not shown, so the user sees a toast and the caller
            // gets onClosed.
            if (!rewardedAd.showAd(new AdDisplayListener() {
                @Override public void adClicked(Ad ad) {}
                @Override public void adDisplayed(Ad ad) {}
                @Override public void adHidden(Ad ad) { finishReport.run(); }
                @Override public void adNotDisplayed(Ad ad) { finishReport.run(); }
            })) {
                Toast.makeText(act, "\u09ad\u09bf\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u09af\u09be\u09af\u09bc\u09a8\u09bf, \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show();
                finishReport.run();
            }
        } catch (Throwable t) {
            // An exception from showAd is handled the same way as a false return.
            Toast.makeText(act, "\u09ad\u09bf\u09a1\u09bf\u0993 \u099a\u09be\u09b2\u09be\u09a8\u09cb \u09af\u09be\u09af\u09bc\u09a8\u09bf, \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_LONG).show();
            finishReport.run();
        }
    }
}
