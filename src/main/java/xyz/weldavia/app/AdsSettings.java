/*
 * Holds the app's ad settings in static fields and keeps them in step with the server and a
 * private SharedPreferences file. `loadCache` fills the fields from the file once per process.
 * `fetch` loads that cache first, then requests `/ads-settings` and hands the reply to `apply`,
 * which merges it, normalises the values, persists them and marks the cache as loaded. The banner
 * network is forced to `"startio"` at every step, whatever the server or the cache holds.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** সার্ভারের ad switch — banner সবসময় START.IO। */
public final class AdsSettings {

    /**
     * SharedPreferences file name shared by `loadCache` and `apply`.
     */
    private static final String PREF = "weldavia_ads_settings";

    public static boolean startioEnabled = true;
    public static String startioAppId = "YOUR_STARTIO_APP_ID";
    public static String bannerNetwork = "startio";

    public static boolean interstitialEnabled = true;
    public static String interstitialNetwork = "startio";
    public static int interstitialEvery = 3;

    public static boolean showAdsToPremium = true;

    /**
     * Once true, `loadCache` does nothing, so values from the cache or an earlier `apply` are
     * never overwritten by a later cache read.
     */
    private static boolean loaded = false;
    /**
     * Guards against overlapping requests; it is cleared in both callbacks so a failed request
     * does not block later fetches.
     */
    private static boolean fetching = false;

    private AdsSettings() {}

    public static void loadCache(Context ctx) {
        if (loaded) return;
        loaded = true;
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        startioEnabled = sp.getBoolean("startio_enabled", true);
        startioAppId = sp.getString("startio_app_id", "YOUR_STARTIO_APP_ID");
        // An empty stored id falls back to the same default string as a missing one.
        if (startioAppId == null || startioAppId.isEmpty()) startioAppId = "YOUR_STARTIO_APP_ID";
        bannerNetwork = "startio"; // জোর করে শুধু START.IO
        interstitialEnabled = sp.getBoolean("interstitial_enabled", true);
        interstitialNetwork = sp.getString("interstitial_network", "startio");
        // Clamped to at least 1, so a stored 0 or a negative value becomes 1.
        interstitialEvery = Math.max(1, sp.getInt("interstitial_every", 3));
        showAdsToPremium = sp.getBoolean("show_ads_to_premium", true);
    }

    public static void fetch(final Context ctx, final Cb cb) {
        loadCache(ctx);
        // A caller that arrives while a request is in flight gets `onReady` at once with the
        // current values, not after the pending reply.
        if (fetching) { if (cb != null) cb.onReady(); return; }
        fetching = true;
        Api.get("/ads-settings", new Api.Cb() {
            @Override public void ok(JSONObject json) {
                fetching = false;
                apply(ctx, json);
                if (cb != null) cb.onReady();
            }
            // On failure the cached values stay in place and the callback still fires, so callers
            // can always go on.
            @Override public void err(String message, int statusCode) {
                fetching = false;
                if (cb != null) cb.onReady();
            }
        });
    }

    public static void apply(Context ctx, JSONObject json) {
        if (json == null) return;
        JSONObject s = json.optJSONObject("settings");
        // Accepts either a reply wrapped as `{"settings":{...}}` or the settings object itself.
        if (s == null) s = json;

        // Each key that is absent keeps its current value, so a partial reply changes only what it
        // names.
        startioEnabled = s.optBoolean("startio_enabled", startioEnabled);
        String appId = s.optString("startio_app_id", "").trim();
        // An empty id or the literal text "null" is ignored and the previous id is kept.
        if (!appId.isEmpty() && !"null".equals(appId)) startioAppId = appId;

        bannerNetwork = "startio";

        interstitialEnabled = s.optBoolean("interstitial_enabled", interstitialEnabled);
        // Only `"admob"` or `"startio"` is accepted; for example `" AdMob "` becomes `"admob"` and
        // any other name becomes `"startio"`.
        interstitialNetwork = norm(s.optString("interstitial_network", interstitialNetwork),
                new String[]{"admob", "startio"}, "startio");
        interstitialEvery = Math.max(1, s.optInt("interstitial_every", interstitialEvery));

        showAdsToPremium = s.optBoolean("show_ads_to_premium", showAdsToPremium);

        loaded = true;
        // Persists the merged values so the next process start reads them through `loadCache`;
        // `banner_network` is written but `loadCache` never reads it back.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("startio_enabled", startioEnabled)
                .putString("startio_app_id", startioAppId)
                .putString("banner_network", bannerNetwork)
                .putBoolean("interstitial_enabled", interstitialEnabled)
                .putString("interstitial_network", interstitialNetwork)
                .putInt("interstitial_every", interstitialEvery)
                .putBoolean("show_ads_to_premium", showAdsToPremium)
                .apply();
    }

    /**
     * Trims and lower-cases before comparing, returns the matching allowed entry, and returns
     * `def` for null or unknown input.
     */
    private static String norm(String v, String[] allowed, String def) {
        if (v == null) return def;
        v = v.trim().toLowerCase();
        for (String a : allowed) if (a.equals(v)) return a;
        return def;
    }

    public static boolean startioReady() {
        return startioEnabled && startioAppId != null && !startioAppId.isEmpty();
    }

    /** বর্তমান সেটিংসের JSON রূপ। */
    public static JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("startio_enabled", startioEnabled)
                    .put("startio_app_id", startioAppId)
                    .put("banner_network", bannerNetwork)
                    .put("interstitial_enabled", interstitialEnabled)
                    .put("interstitial_network", interstitialNetwork)
                    .put("interstitial_every", interstitialEvery)
                    .put("show_ads_to_premium", showAdsToPremium);
        } catch (Exception e) {
            // On failure it returns an empty object, never null.
            return new JSONObject();
        }
    }

    public interface Cb { void onReady(); }
}
