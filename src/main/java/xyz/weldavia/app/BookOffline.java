/*
 * Keeps up to twenty downloaded-book manifests as one JSON array string in private
 * SharedPreferences, newest first. Every lookup goes through list, which reparses the whole array,
 * and save and remove rebuild that list and write it back. A manifest is matched by book_id, and
 * its chapters array holds post ids whose payloads OfflineStore keeps, so remove clears those
 * before dropping the manifest.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Whole-book offline store. Each book's manifest (identity + its chapter list) lives in
 *  one list in shared preferences; the chapters' payloads are kept in OfflineStore under
 *  their post ids. */
public final class BookOffline {
    private static final String PREF = "offline_books";
    private static final String KEY = "items";
    /**
     * When save pushes the list past this size, the oldest entries are dropped.
     */
    private static final int MAX = 20;

    private BookOffline() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** All saved books, newest first. */
    public static List<JSONObject> list(Context c) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        String raw = prefs(c).getString(KEY, null);
        // No stored string yields an empty list, and so does a corrupt one, since the parse
        // failure is swallowed.
        if (raw == null) return out;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** The saved book manifest, or null if not downloaded. */
    public static JSONObject get(Context c, int bookId) {
        // Linear scan of the parsed list; the first manifest with a matching book_id wins.
        for (JSONObject o : list(c))
            if (o.optInt("book_id") == bookId) return o;
        return null;
    }

    public static boolean isDownloaded(Context c, int bookId) { return get(c, bookId) != null; }

    /** Save (or overwrite) this book's manifest, bounded to MAX newest-first. */
    public static void save(Context c, JSONObject book) {
        // Manifests with a missing, zero or negative book_id are ignored.
        if (book == null || book.optInt("book_id") <= 0) return;
        List<JSONObject> all = new ArrayList<JSONObject>();
        // The new manifest goes first and any older copy with the same id is skipped, so re-saving
        // moves a book to the front; with 20 saved and a new id, 21 entries form and the last one
        // is dropped.
        all.add(book);
        for (JSONObject o : list(c))
            if (o.optInt("book_id") != book.optInt("book_id")) all.add(o);
        while (all.size() > MAX) all.remove(all.size() - 1);
        write(c, all);
    }

    /** Remove the manifest AND every chapter payload this book had saved. */
    public static void remove(Context c, int bookId) {
        // Chapter payloads are removed first, while the manifest that lists their ids can still be
        // read.
        JSONObject b = get(c, bookId);
        if (b != null) {
            JSONArray chs = b.optJSONArray("chapters");
            if (chs != null) for (int i = 0; i < chs.length(); i++) {
                JSONObject ch = chs.optJSONObject(i);
                if (ch != null) OfflineStore.remove(c, ch.optInt("id"));
            }
        }
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (JSONObject o : list(c))
            if (o.optInt("book_id") != bookId) all.add(o);
        write(c, all);
    }

    private static void write(Context c, List<JSONObject> books) {
        JSONArray a = new JSONArray();
        for (JSONObject o : books) a.put(o);
        // apply updates the in-memory preferences at once and saves to disk in the background.
        prefs(c).edit().putString(KEY, a.toString()).apply();
    }
}
