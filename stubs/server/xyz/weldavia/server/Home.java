/*
 * Main-screen routes of the stub server: /home built from the stored content (notices for the viewer's
 * audience and time, categories with their story counts, popular and latest stories, promoted items, books,
 * quizzes, feed posts, questions and the viewer's books in progress), the 24-hour statuses, the app version
 * from data.json and the ad settings, kept in the one "ads_settings" row that the admin screen changes.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.array;
import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Home {
    private Home() {}

    static void register(StubServer s) throws Exception {
        s.insert("ads_settings", new JSONObject(s.data.getJSONObject("ads_settings").toString()));
        s.get("/ads-settings", r -> {
            JSONObject o = new JSONObject(s.find("ads_settings", 1).toString());
            o.remove("id");
            o.remove("time");
            return o;
        });
        s.get("/app-version", r -> new JSONObject(s.data.getJSONObject("app_version").toString()));

        s.get("/home", r -> {
            JSONObject me = r.user;
            long now = s.now();
            List<JSONObject> notices = s.where("notices", n -> n.optBoolean("active", true) && n.optLong("start_ts") <= now
                    && (n.optLong("end_ts") == 0 || now < n.optLong("end_ts")) && audience(s, n.optString("audience", "all"), me));
            notices.sort((a, b) -> a.optInt("sort") - b.optInt("sort"));
            List<JSONObject> stories = s.where("stories", o -> Stories.listed(s, o) && o.optInt("book_id") == 0);
            JSONArray cats = s.seed("categories");
            for (int i = 0; i < cats.length(); i++) {
                String slug = cats.getJSONObject(i).optString("slug");
                cats.getJSONObject(i).put("count", s.where("stories", o -> Stories.listed(s, o) && slug.equals(o.optString("category"))).size());
            }
            List<JSONObject> popular = new ArrayList<>(stories);
            popular.removeIf(o -> o.optInt("views") + Stories.loveCount(o) == 0);
            popular.sort((a, b) -> (b.optInt("views") + 5 * Stories.loveCount(b)) - (a.optInt("views") + 5 * Stories.loveCount(a)));
            JSONArray promoted = new JSONArray();
            for (JSONObject p : s.where("promoted", o -> o.optLong("until") > now)) {
                JSONObject t = s.find("post".equals(p.optString("kind")) ? "stories" : "books", p.optInt("target_id"));
                if (t == null) continue;
                if ("book".equals(p.optString("kind"))) promoted.put(Stories.bookCard(s, t, me).put("kind", "book"));
                else if (Stories.live(s, t)) promoted.put(Stories.card(s, t).put("kind", "post"));
            }
            List<JSONObject> reading = me == null ? new ArrayList<>() : s.where("reading_progress", p -> p.optInt("user_id") == me.optInt("id") && s.find("books", p.optInt("book_id")) != null);
            return obj("notices", array(notices, n -> n, false), "categories", cats,
                    "popular", array(popular.subList(0, Math.min(5, popular.size())), o -> Stories.card(s, o), false),
                    "latest", array(last(stories, 6), o -> Stories.card(s, o), true), "promoted", promoted,
                    "books", array(last(s.where("books", b -> !b.optBoolean("hidden") && !Stories.chapters(s, b.optInt("id")).isEmpty()), 10), b -> Stories.bookCard(s, b, me), true),
                    "quizzes", array(s.table("quizzes"), q -> Quizzes.card(s, q, me), true),
                    "feed_preview", array(last(s.table("feed_posts"), 3),
                            f -> obj("author", s.lite(s.find("users", f.optInt("user_id"))), "time", f.optLong("time"), "text", f.optString("text")), true),
                    "questions", array(last(s.where("questions", q -> "publish".equals(q.optString("status"))), 5), q -> Questions.row(s, q), true),
                    "continue_reading", array(reading, p -> {
                        JSONObject b = s.find("books", p.optInt("book_id"));
                        return obj("id", b.optInt("id"), "title", b.optString("title"), "cover", b.optString("cover"), "read_chapter_no", p.optInt("chapter_no"),
                                "read_chapter_id", p.optInt("chapter_id"), "chapters", Stories.chapters(s, b.optInt("id")).size());
                    }, true));
        });

        s.get("/statuses", r -> {
            int me = r.user == null ? 0 : r.user.optInt("id");
            List<JSONObject> live = s.where("statuses", o -> s.now() - o.optLong("time") < 86400);
            JSONArray items = new JSONArray();
            for (boolean mine : new boolean[] {true, false}) {
                for (int i = live.size() - 1; i >= 0; i--) {
                    JSONObject st = live.get(i), u = s.find("users", st.optInt("user_id"));
                    if ((st.optInt("user_id") == me) != mine) continue;
                    items.put(obj("id", st.optInt("id"), "author", u.optString("name"), "avatar", u.optString("avatar"), "mine", mine,
                            "image", st.optString("image"), "text", st.optString("text"), "time", st.optLong("time")));
                }
            }
            return obj("items", items);
        });
        s.post("/statuses/create", r -> {
            JSONObject me = r.me();
            String text = r.str("text"), image = s.saveImage(r.str("image_base64"));
            if (text.isEmpty() && image.isEmpty()) throw new StubServer.Fail(400, "empty", "লেখা বা ছবি দিন।");
            if (text.length() > 300) throw new StubServer.Fail(400, "too_long", "স্ট্যাটাস সর্বোচ্চ ৩০০ অক্ষরের হবে।");
            s.insert("statuses", obj("user_id", me.optInt("id"), "text", text, "image", image));
            return obj("message", "স্ট্যাটাস দেওয়া হয়েছে — ২৪ ঘণ্টা সবার হোমে দেখা যাবে।");
        });
    }

    /** Whether a notice for `audience` ("all", "loggedin", "members", "guests") shows to `me` (null = signed out). */
    private static boolean audience(StubServer s, String audience, JSONObject me) {
        switch (audience) {
            case "loggedin": return me != null;
            case "members": return me != null && s.isMember(me);
            case "guests": return me == null;
            default: return true;
        }
    }

    /** The last `n` rows (the newest, as tables keep insertion order). */
    private static List<JSONObject> last(List<JSONObject> rows, int n) {
        return rows.subList(Math.max(0, rows.size() - n), rows.size());
    }
}
