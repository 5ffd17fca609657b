/*
 * Static mutable fields that carry server JSON and unread counters between activities; each stays
 * null or 0 until some screen assigns it, and readers must handle that.
 */
package xyz.weldavia.app;

import org.json.JSONObject;

/** অ্যাপ জুড়ে শেয়ার করা ডেটা — সার্ভার থেকে আনা, Activity-দের মধ্যে চলাচল করে। */
public final class AppData {
    private AppData() {}

    public static JSONObject home = null;
    public static JSONObject user = null;
    public static JSONObject quizSession = null;
    public static JSONObject quizCard = null;
    public static JSONObject quizResult = null;
    public static int unread = 0;
    public static int unreadMessages = 0;
    public static JSONObject adminItem = null;

    public static JSONObject questionCategories = null;

    /**
     * Updates `points` inside the cached `user` object only when one is loaded; otherwise the call
     * does nothing.
     */
    public static void setPoints(int p) {
        if (user != null) { try { user.put("points", p); } catch (Exception ignored) {} }
    }
}
