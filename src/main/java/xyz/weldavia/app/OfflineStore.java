/*
 * Keeps offline copies of stories as one JSON array string in a private SharedPreferences file.
 * Every read parses the whole array through list, and every change rewrites the whole array
 * through write. save puts the new or replacing entry first and trims the tail to MAX. Lookups by
 * id are linear scans over a freshly parsed list.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Downloaded for offline" story store. Stories are stored per-device in
 * SharedPreferences as a JSON array, including their full paragraphs and
 * content HTML.
 */
public final class OfflineStore {

    private static final String PREF = "offline_stories";
    private static final String KEY = "items";
    /**
     * Upper bound on stored entries; save drops entries from the end of the list, which are the
     * oldest saves, beyond this count.
     */
    private static final int MAX = 300;

    private OfflineStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static List<JSONObject> list(Context c) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // The value is null until the first write, which gives an empty list.
        String raw = prefs(c).getString(KEY, null);
        if (raw == null) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Returns the first entry whose id matches, or null. Each call re-parses the whole store, as
     * isSaved and count also do.
     */
    public static JSONObject get(Context c, int id) {
        for (JSONObject o : list(c)) {
            if (o.optInt("id") == id) return o;
        }
        return null;
    }

    public static boolean isSaved(Context c, int id) { return get(c, id) != null; }

    public static int count(Context c) { return list(c).size(); }

    /** Saves (or replaces) a story. */
    public static boolean save(Context c, JSONObject story) {
        // Stories without a positive id are rejected, because the id is the key used for
        // replacement and removal.
        if (story == null || story.optInt("id") <= 0) return false;
        try {
            // Copies a fixed set of fields into a new object and fills missing ones with empty
            // defaults, so readers can rely on them being present; book is stored only when the
            // story has one.
            JSONObject entry = new JSONObject();
            entry.put("id", story.optInt("id"));
            entry.put("title", story.optString("title", ""));
            entry.put("cover", story.optString("cover", ""));
            entry.put("category", story.optString("category", ""));
            entry.put("date", story.optString("date", ""));
            entry.put("minutes", story.optInt("minutes"));
            entry.put("views", story.optInt("views"));
            entry.put("loves", story.optInt("loves"));
            entry.put("comments", story.optInt("comments"));
            JSONObject author = story.optJSONObject("author");
            entry.put("author", author != null ? author : new JSONObject());
            JSONArray moods = story.optJSONArray("moods");
            entry.put("moods", moods != null ? moods : new JSONArray());
            JSONArray paras = story.optJSONArray("paragraphs");
            entry.put("paragraphs", paras != null ? paras : new JSONArray());
            entry.put("content_html", story.optString("content_html", ""));
            entry.put("locked", story.optBoolean("locked", false));
            // The premium flag may come under either key.
            entry.put("is_premium",
                    story.optBoolean("is_premium", story.optBoolean("premium", false)));
            entry.put("premium_price", story.optInt("premium_price"));
            JSONObject book = story.optJSONObject("book");
            if (book != null) entry.put("book", book);
            // Stored in seconds, not milliseconds; OfflineActivity passes it to Ui.relTime.
            entry.put("saved_at", System.currentTimeMillis() / 1000L);

            List<JSONObject> all = list(c);
            // Replace any existing entry for the same story, newest first, capped at MAX.
            List<JSONObject> out = new ArrayList<JSONObject>();
            out.add(entry);
            // For example, saving id 5 when the store holds [7, 5, 2] gives [5, 7, 2].
            for (JSONObject o : all) if (o.optInt("id") != entry.optInt("id")) out.add(o);
            while (out.size() > MAX) out.remove(out.size() - 1);
            write(c, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removing an id that is not present still rewrites the same list.
     */
    public static void remove(Context c, int id) {
        List<JSONObject> all = list(c);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : all) if (o.optInt("id") != id) out.add(o);
        write(c, out);
    }

    private static void write(Context c, List<JSONObject> items) {
        JSONArray arr = new JSONArray();
        for (JSONObject o : items) arr.put(o);
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so a following list call in the same process already sees the change.
        prefs(c).edit().putString(KEY, arr.toString()).apply();
    }
}
