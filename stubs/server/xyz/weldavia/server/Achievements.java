/*
 * Achievement routes of the stub server: the leaderboard of points earned per period (from points_log),
 * the badge catalogue of data.json with what a user has earned (a badge's bonus is paid once, when its
 * owner first sees it: table "user_badges"), the certificates the admin has issued (table "certificates"),
 * the yearly summary and the week's spotlight (the author whose writing of the last seven days was loved
 * most).
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
    private Achievements() {}

    /** {level, level_name} of a user, from data.json's levels and the user's xp. */
    static JSONObject level(StubServer s, JSONObject u) throws Exception {
        JSONArray lv = s.data.optJSONArray("levels");
        int n = 1;
        for (int i = 0; i < lv.length(); i++) if (u.optInt("xp") >= lv.optJSONObject(i).optInt("xp")) n = i + 1;
        return StubServer.obj("level", n, "level_name", lv.optJSONObject(n - 1).optString("name"));
    }

    /** The badge catalogue with `u`'s earned flags; `pay` stores each newly earned badge and pays its bonus. */
    static JSONArray badges(StubServer s, JSONObject u, boolean pay) throws Exception {
        JSONArray cat = s.data.optJSONArray("badges"), out = new JSONArray();
        for (int i = 0; i < cat.length(); i++) {
            JSONObject b = new JSONObject(cat.optJSONObject(i).toString());
            boolean earned = Games.count(s, u, b.optString("kind"), 0) >= b.optInt("need");
            String title = b.optString("title");
            if (earned && pay && s.where("user_badges", x -> x.optInt("user_id") == u.optInt("id") && x.optString("badge").equals(title)).isEmpty()) {
                s.insert("user_badges", StubServer.obj("user_id", u.optInt("id"), "badge", title));
                if (b.optInt("bonus_points") > 0) s.points(u, b.optInt("bonus_points"), "badge");
            }
            out.put(b.put("earned", earned));
        }
        return out;
    }

    /** How many badges `u` has earned (the badges count that profiles show). */
    public static int badgeCount(StubServer s, JSONObject u) throws Exception {
        JSONArray a = badges(s, u, false);
        int n = 0;
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optBoolean("earned")) n++;
        return n;
    }

    static List<JSONObject> published(StubServer s, int authorId, long since) {
        return s.where("stories", o -> o.optInt("author_id") == authorId && Stories.listed(s, o) && o.optLong("time") >= since);
    }

    static void register(StubServer s) throws Exception {
        s.get("/leaderboard", r -> {
            String p = r.str("period");
            long today = Games.day(s.now());
            long since = p.startsWith("da") ? Games.dayStart(today) : p.startsWith("month") ? Games.dayStart(Games.monthStart(today))
                    : p.startsWith("all") ? 0 : Games.dayStart(Games.weekStart(today));
            Map<Integer, Integer> score = new HashMap<>();
            for (JSONObject x : s.where("points_log", x -> x.optLong("time") >= since && x.optInt("points") > 0))
                score.merge(x.optInt("user_id"), x.optInt("points"), Integer::sum);
            List<Integer> ids = new ArrayList<>(score.keySet());
            ids.sort((a, b) -> score.get(b) - score.get(a));
            JSONArray items = new JSONArray();
            int me = r.user == null ? 0 : r.user.optInt("id"), myRank = 0;
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i) == me) myRank = i + 1;
                if (i >= 50) continue;
                JSONObject u = s.find("users", ids.get(i)), l = level(s, u);
                items.put(StubServer.obj("rank", i + 1, "id", u.optInt("id"), "name", u.optString("name"), "avatar", u.optString("avatar"),
                        "score", score.get(ids.get(i)), "level", l.optInt("level"), "level_name", l.optString("level_name"),
                        "posts", published(s, u.optInt("id"), 0).size(), "badges", badgeCount(s, u), "is_me", ids.get(i) == me));
            }
            return StubServer.obj("items", items, "my_rank", myRank, "my_score", score.getOrDefault(me, 0));
        });

        s.get("/badges", r -> {
            JSONObject u = r.id("user") > 0 ? s.must("users", r.id("user"), "ব্যবহারকারী পাওয়া যায়নি।") : r.me();
            JSONArray items = badges(s, u, r.user != null && r.user.optInt("id") == u.optInt("id"));
            int earned = 0;
            for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optBoolean("earned")) earned++;
            return StubServer.obj("earned_count", earned, "total", items.length(), "items", items);
        });

        s.get("/certificates", r -> {
            int uid = r.id("user");
            return StubServer.obj("items", StubServer.array(s.where("certificates", c -> c.optInt("user_id") == uid),
                    c -> StubServer.obj("id", c.optInt("id"), "title", c.optString("title"), "desc", c.optString("desc"), "points", c.optInt("points"), "time", c.optLong("time")), true));
        });

        s.get("/wrapped", r -> {
            JSONObject me = r.me();
            int year = LocalDate.ofEpochDay(Games.day(s.now())).getYear();
            long since = Games.dayStart(LocalDate.of(year, 1, 1).toEpochDay());
            int views = 0, loves = 0, books = 0;
            JSONObject top = null;
            for (JSONObject st : published(s, me.optInt("id"), since)) {
                views += st.optInt("views");
                loves += Stories.loves(st).length();
                if (top == null || Stories.loves(st).length() > Stories.loves(top).length()) top = st;
            }
            for (JSONObject p : s.where("reading_progress", p -> p.optInt("user_id") == me.optInt("id") && p.optLong("time") >= since))
                if (p.optInt("chapter_no") >= Stories.chapters(s, p.optInt("book_id")).size()) books++;
            JSONObject out = StubServer.obj("year", year, "posts", published(s, me.optInt("id"), since).size(), "views", views, "love_received", loves,
                    "points", Games.count(s, me, "points", since), "badges", badgeCount(s, me), "quizzes", Games.count(s, me, "quiz", since),
                    "books_finished", books, "streak", Games.streak(s, me));
            return top == null ? out : out.put("top_post", Stories.card(s, top));
        });

        s.get("/spotlight", r -> {
            long since = s.now() - 7 * 86400L;
            JSONObject best = null;
            int bestLoves = -1;
            Map<Integer, Integer> loves = new HashMap<>();
            for (JSONObject st : s.where("stories", o -> Stories.listed(s, o) && o.optLong("time") >= since))
                loves.merge(st.optInt("author_id"), Stories.loves(st).length(), Integer::sum);
            for (Map.Entry<Integer, Integer> e : loves.entrySet()) {
                if (e.getValue() <= bestLoves) continue;
                bestLoves = e.getValue();
                best = s.find("users", e.getKey());
            }
            if (best == null) return StubServer.obj("spotlight", JSONObject.NULL);
            JSONObject post = null;
            for (JSONObject st : published(s, best.optInt("id"), since))
                if (post == null || Stories.loves(st).length() > Stories.loves(post).length()) post = st;
            JSONObject l = level(s, best);
            JSONObject user = StubServer.obj("id", best.optInt("id"), "name", best.optString("name"), "avatar", best.optString("avatar"),
                    "level", l.optInt("level"), "level_name", l.optString("level_name"));
            return StubServer.obj("spotlight", StubServer.obj("user", user, "loves", bestLoves, "post", Stories.card(s, post)));
        });
    }
}
