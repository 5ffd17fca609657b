/*
 * Keeps the login token and the user JSON in a private SharedPreferences file and copies the token
 * into Api.token. save writes both and sets Api.token at once, restore loads the stored token back
 * into Api.token, and clear wipes every stored key along with the in-memory token.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** টোকেন ও ব্যবহারকারীর তথ্য ডিভাইসে সংরক্ষণ। */
public final class Session {
    private static final String PREF = "weldavia_session";
    private Session() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String token(Context c) {
        // Returns null when no token has been saved or after clear.
        return prefs(c).getString("token", null);
    }

    public static boolean loggedIn(Context c) {
        String t = token(c);
        // A stored empty token counts as logged out, the same as having no token.
        return t != null && !t.isEmpty();
    }

    public static void save(Context c, String token, JSONObject user) {
        SharedPreferences.Editor e = prefs(c).edit();
        e.putString("token", token);
        // A null user keeps any user saved earlier, while the token is still replaced.
        if (user != null) e.putString("user", user.toString());
        e.apply();
        Api.token = token;
    }

    public static void saveUser(Context c, JSONObject user) {
        if (user == null) return;
        prefs(c).edit().putString("user", user.toString()).apply();
    }

    public static JSONObject user(Context c) {
        String s = prefs(c).getString("user", null);
        if (s == null) return null;
        // Stored JSON that cannot be parsed gives null instead of throwing, so null means either
        // no user or unreadable data.
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    public static void clear(Context c) {
        prefs(c).edit().clear().apply();
        Api.token = null;
    }

    /** সংরক্ষিত টোকেন Api-তে ফিরিয়ে আনে। */
    public static void restore(Context c) {
        Api.token = token(c);
    }
}
