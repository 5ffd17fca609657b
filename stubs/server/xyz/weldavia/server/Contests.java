/*
 * Contest routes of the stub server, all run by the week (from Monday, on the Dhaka day that Games counts): the writing prompts that the
 * admin writes (table "prompts") and the weekly prompt with its entries and past winners, the theme
 * contest of the week (themes from data.json; entries in its first four days, votes in the last three),
 * the best post of the week (one vote a member a week), the team challenge (teams from data.json, scored
 * by the points their members earn in the week) and the list of running contests with the viewer's rank.
 * A week or prompt that has ended is settled once, on the next request: its winner is paid.
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Contests {
    private Contests() {}

    static final long ENTRY = 4 * 86400;

    /** The number of this week and the epoch second its Monday starts, on Games' days. */
    static long week(StubServer s) { return Math.floorDiv(Games.day(s.now()) + 3, 7); }
    static long start(long w) { return Games.dayStart(w * 7 - 3); }

    /** True only the first time `key` is seen, so that each round pays its winner once. */
    static boolean once(StubServer s, String key) throws Exception {
        if (!s.where("settled", o -> key.equals(o.optString("key"))).isEmpty()) return false;
        s.insert("settled", StubServer.obj("key", key));
        return true;
    }

    static void pay(StubServer s, int userId, int points, String reason, String text) throws Exception {
        JSONObject u = s.find("users", userId);
        if (u == null || points <= 0) return;
        s.points(u, points, reason);
        s.notify(userId, "contest", text, "");
    }

    /** Published standalone stories (not quotes, not chapters) made in [from, to). */
    static List<JSONObject> posts(StubServer s, long from, long to) throws Exception {
        return s.where("stories", o -> Stories.live(s, o) && !"quotes".equals(o.optString("type"))
                && o.optInt("book_id") == 0 && o.optLong("time") >= from && o.optLong("time") < to);
    }

    /** StoryCards with votes, voted_by_me and is_mine, most votes first. */
    static JSONArray ranked(StubServer s, List<JSONObject> posts, String kind, long round, JSONObject viewer) throws Exception {
        int uid = viewer == null ? 0 : viewer.getInt("id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : posts) {
            List<JSONObject> v = s.where("votes", o -> kind.equals(o.optString("kind")) && o.optLong("round") == round && o.optInt("post_id") == p.optInt("id"));
            out.add(Stories.card(s, p).put("votes", v.size()).put("voted_by_me", v.stream().anyMatch(o -> o.optInt("user_id") == uid))
                    .put("is_mine", p.optInt("author_id") == uid).put("author_id", p.optInt("author_id")));
        }
        out.sort((a, b) -> b.optInt("votes") - a.optInt("votes"));
        return StubServer.array(out, o -> o, false);
    }

    /** 1-based place of the viewer's first row, 0 when none is theirs. */
    static int rank(JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optBoolean("is_mine")) return i + 1;
        return 0;
    }

    /** Pays the top row (with at least one vote) of a round. */
    static void payTop(StubServer s, JSONArray rows, int points, String reason, String text) throws Exception {
        if (rows.length() > 0 && rows.getJSONObject(0).getInt("votes") > 0) pay(s, rows.getJSONObject(0).getInt("author_id"), points, reason, text);
    }

    // ---- best of the week ----

    static JSONArray bestWeek(StubServer s, long w, JSONObject viewer) throws Exception { return ranked(s, posts(s, start(w), start(w + 1)), "best", w, viewer); }

    static int bestBonus(StubServer s) throws Exception { return s.data.getJSONObject("contests").getInt("best_week_bonus"); }

    // ---- theme contest ----

    static JSONObject theme(StubServer s, long w) throws Exception {
        JSONArray themes = s.data.getJSONObject("contests").getJSONArray("themes");
        return themes.getJSONObject((int) (w % themes.length()));
    }

    static JSONArray entries(StubServer s, long w, JSONObject viewer) throws Exception {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject e : s.where("theme_entries", o -> o.optLong("contest") == w)) posts.add(s.find("stories", e.getInt("post_id")));
        return ranked(s, posts, "theme", w, viewer);
    }

    static JSONObject contest(StubServer s, JSONObject viewer) throws Exception {
        long w = week(s);
        if (once(s, "theme:" + (w - 1))) payTop(s, entries(s, w - 1, null), theme(s, w - 1).getInt("prize"), "theme_contest",
                "থিম প্রতিযোগিতায় আপনার লেখা জিতেছে!");
        JSONObject t = theme(s, w);
        boolean entry = s.now() < start(w) + ENTRY;
        JSONArray eligible = new JSONArray();
        if (viewer != null && s.where("theme_entries", o -> o.optLong("contest") == w && o.optInt("user_id") == viewer.optInt("id")).isEmpty()) {
            for (JSONObject p : posts(s, start(w), s.now() + 1))
                if (p.optInt("author_id") == viewer.getInt("id")) eligible.put(StubServer.obj("id", p.getInt("id"), "title", p.optString("title")));
        }
        return StubServer.obj("id", w, "title", t.getString("title"), "theme", t.getString("theme"), "phase", entry ? "entry" : "voting",
                "prize", t.getInt("prize"), "end_ts", start(w) + ENTRY, "vote_end_ts", start(w + 1), "my_eligible_posts", eligible,
                "entries", entries(s, w, viewer));
    }

    // ---- prompts ----

    static boolean live(StubServer s, JSONObject p) {
        return p.optBoolean("active", true) && p.optLong("start_ts") <= s.now() && (p.optLong("end_ts") == 0 || s.now() < p.optLong("end_ts"));
    }

    /** A story prompt's published entries, most loved first. */
    static List<JSONObject> submissions(StubServer s, JSONObject p) throws Exception {
        String id = String.valueOf(p.getInt("id"));
        long end = p.optLong("end_ts") == 0 ? Long.MAX_VALUE : p.optLong("end_ts");
        List<JSONObject> out = s.where("stories", o -> Stories.live(s, o) && !"quotes".equals(o.optString("type"))
                && (id.equals(o.optString("prompt_id")) || (o.optString("prompt_id").isEmpty() && o.optBoolean("for_prompt")
                && o.optLong("time") >= p.optLong("start_ts") && o.optLong("time") < end)));
        out.sort((a, b) -> loves(b) - loves(a));
        return out;
    }

    static int loves(JSONObject story) { return story.optJSONArray("loves") == null ? 0 : story.optJSONArray("loves").length(); }

    /** The live story prompt that started last, or null. */
    static JSONObject weekly(StubServer s) throws Exception {
        JSONObject cur = null;
        for (JSONObject p : s.table("prompts"))
            if (!"book".equals(p.optString("type")) && live(s, p) && (cur == null || p.optLong("start_ts") >= cur.optLong("start_ts"))) cur = p;
        return cur;
    }

    static String promptText(JSONObject p) {
        return p.optString("title") + (p.optString("desc").isEmpty() ? "" : "\n" + p.optString("desc"));
    }

    // ---- teams ----

    static JSONArray teams(StubServer s) throws Exception { return s.data.getJSONObject("contests").getJSONArray("teams"); }

    /** Points the user earned in week w, the team bonus aside. */
    static int earned(StubServer s, int userId, long w) { return s.earned(userId, start(w), start(w + 1), "team_bonus"); }

    static List<JSONObject> members(StubServer s, int team) { return s.where("users", u -> u.optInt("team") == team); }

    /** Teams with members and score for week w, highest score first. */
    static List<JSONObject> standings(StubServer s, long w, JSONObject viewer) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray teams = teams(s);
        for (int i = 0; i < teams.length(); i++) {
            JSONObject t = teams.getJSONObject(i);
            int score = 0;
            List<JSONObject> m = members(s, t.getInt("id"));
            for (JSONObject u : m) score += earned(s, u.getInt("id"), w);
            out.add(StubServer.obj("id", t.getInt("id"), "name", t.getString("name"), "color", t.getString("color"), "members", m.size(),
                    "score", score, "is_mine", viewer != null && viewer.optInt("team") == t.getInt("id")));
        }
        out.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        return out;
    }

    static void register(StubServer s) throws Exception {
        JSONObject cfg = s.data.getJSONObject("contests");

        s.get("/prompts", r -> StubServer.obj("items", StubServer.array(s.table("prompts"), p -> StubServer.obj("id", String.valueOf(p.getInt("id")),
                "type", p.optString("type", "story"), "active", p.optBoolean("active", true), "live", live(s, p), "title", p.optString("title"),
                "desc", p.optString("desc"), "bonus", p.optInt("bonus"), "end_ts", p.optLong("end_ts")), true)));

        s.get("/prompt", r -> {
            JSONArray history = new JSONArray();
            List<JSONObject> ended = s.where("prompts", p -> !"book".equals(p.optString("type")) && p.optLong("end_ts") > 0 && p.optLong("end_ts") <= s.now());
            ended.sort((a, b) -> Long.compare(b.optLong("end_ts"), a.optLong("end_ts")));
            for (JSONObject p : ended) {
                if (once(s, "prompt:" + p.getInt("id"))) {
                    List<JSONObject> subs = submissions(s, p);
                    p.put("winner_post", subs.isEmpty() ? 0 : subs.get(0).getInt("id"));
                    if (!subs.isEmpty()) pay(s, subs.get(0).optInt("author_id"), p.optInt("bonus"), "prompt_winner", "প্রম্পটে আপনার লেখা সেরা হয়েছে!");
                }
                JSONObject win = s.find("stories", p.optInt("winner_post"));
                history.put(StubServer.obj("time", p.optLong("end_ts"), "text", promptText(p),
                        "winner", win == null ? JSONObject.NULL : s.lite(s.find("users", win.optInt("author_id"))),
                        "winner_post_title", win == null ? "" : win.optString("title"), "winner_post_id", win == null ? 0 : win.getInt("id")));
            }
            JSONObject cur = weekly(s);
            JSONObject out = StubServer.obj("live", cur != null, "history", history);
            if (cur != null) out.put("text", promptText(cur)).put("bonus", cur.optInt("bonus")).put("end_ts", cur.optLong("end_ts"))
                    .put("submissions", StubServer.array(submissions(s, cur), p -> Stories.card(s, p), false));
            return out;
        });

        s.get("/theme-contest", r -> StubServer.obj("contest", contest(s, r.user)));

        s.post("/theme-contest/enter", r -> {
            JSONObject me = r.me();
            long w = week(s);
            if (r.num("contest", 0) != w) throw new StubServer.Fail(400, "closed", "প্রতিযোগিতাটি আর চলছে না।");
            if (s.now() >= start(w) + ENTRY) throw new StubServer.Fail(400, "entry_closed", "লেখা জমার সময় শেষ হয়ে গেছে।");
            if (!s.where("theme_entries", o -> o.optLong("contest") == w && o.optInt("user_id") == me.optInt("id")).isEmpty())
                throw new StubServer.Fail(400, "entered", "এই প্রতিযোগিতায় আপনি আগেই লেখা জমা দিয়েছেন।");
            int post = r.id("post");
            if (posts(s, start(w), s.now() + 1).stream().noneMatch(p -> p.optInt("id") == post && p.optInt("author_id") == me.optInt("id")))
                throw new StubServer.Fail(400, "not_eligible", "প্রতিযোগিতার সময়ের মধ্যে প্রকাশিত নিজের লেখাই জমা দেওয়া যায়।");
            s.insert("theme_entries", StubServer.obj("contest", w, "post_id", post, "user_id", me.getInt("id")));
            return StubServer.obj("message", "লেখাটি জমা হয়েছে। শুভকামনা!");
        });

        s.post("/theme-contest/vote", r -> {
            JSONObject me = r.me();
            long w = week(s);
            int post = r.id("post");
            if (r.num("contest", 0) != w || s.now() < start(w) + ENTRY) throw new StubServer.Fail(400, "not_voting", "এখন ভোটের সময় নয়।");
            List<JSONObject> e = s.where("theme_entries", o -> o.optLong("contest") == w && o.optInt("post_id") == post);
            if (e.isEmpty()) throw new StubServer.Fail(404, "not_found", "লেখাটি এই প্রতিযোগিতায় নেই।");
            if (e.get(0).optInt("user_id") == me.getInt("id")) throw new StubServer.Fail(400, "own_entry", "নিজের লেখায় ভোট দেওয়া যায় না।");
            List<JSONObject> mine = s.where("votes", o -> "theme".equals(o.optString("kind")) && o.optLong("round") == w
                    && o.optInt("post_id") == post && o.optInt("user_id") == me.optInt("id"));
            if (!mine.isEmpty()) { s.table("votes").remove(mine.get(0)); return StubServer.obj("voted", false); }
            s.insert("votes", StubServer.obj("kind", "theme", "round", w, "post_id", post, "user_id", me.getInt("id")));
            return StubServer.obj("voted", true);
        });

        s.get("/best-of-week", r -> {
            long w = week(s);
            if (once(s, "best:" + (w - 1))) payTop(s, bestWeek(s, w - 1, null), bestBonus(s), "best_of_week", "আপনার লেখা সপ্তাহের সেরা হয়েছে!");
            return StubServer.obj("items", bestWeek(s, w, r.user));
        });

        s.post("/best-of-week/vote", r -> {
            JSONObject me = r.me();
            long w = week(s);
            int post = r.id("post");
            JSONObject p = posts(s, start(w), start(w + 1)).stream().filter(o -> o.optInt("id") == post).findFirst()
                    .orElseThrow(() -> new StubServer.Fail(400, "not_listed", "লেখাটি এই সপ্তাহের তালিকায় নেই।"));
            if (p.optInt("author_id") == me.getInt("id")) throw new StubServer.Fail(400, "own_post", "নিজের লেখায় ভোট দেওয়া যায় না।");
            List<JSONObject> mine = s.where("votes", o -> "best".equals(o.optString("kind")) && o.optLong("round") == w && o.optInt("user_id") == me.optInt("id"));
            if (!mine.isEmpty()) {
                s.table("votes").remove(mine.get(0));
                if (mine.get(0).optInt("post_id") == post) return StubServer.obj("voted", false);
            }
            s.insert("votes", StubServer.obj("kind", "best", "round", w, "post_id", post, "user_id", me.getInt("id")));
            return StubServer.obj("voted", true);
        });

        s.get("/teams", r -> {
            long w = week(s);
            List<JSONObject> last = standings(s, w - 1, null);
            boolean won = last.get(0).getInt("score") > 0;
            if (won && once(s, "teams:" + (w - 1))) {
                for (JSONObject u : members(s, last.get(0).getInt("id")))
                    if (earned(s, u.getInt("id"), w - 1) > 0) pay(s, u.getInt("id"), cfg.getInt("team_bonus"), "team_bonus", "আপনার টিম গত সপ্তাহে জিতেছে!");
            }
            return StubServer.obj("bonus", cfg.getInt("team_bonus"), "last_winner", won ? last.get(0).getString("name") : "",
                    "teams", StubServer.array(standings(s, w, r.user), t -> t, false));
        });

        s.post("/teams/join", r -> {
            JSONObject me = r.me();
            int team = r.id("team");
            if (teamName(s, team).isEmpty()) throw new StubServer.Fail(404, "not_found", "টিমটি পাওয়া যায়নি।");
            me.put("team", team);
            return StubServer.obj("message", "টিমে যোগ দিয়েছেন।");
        });

        s.get("/contests", r -> {
            long w = week(s);
            JSONArray items = new JSONArray();
            JSONObject c = contest(s, r.user);
            boolean entry = "entry".equals(c.getString("phase"));
            items.put(StubServer.obj("title", "থিম প্রতিযোগিতা: " + c.getString("title"), "desc", "থিম: " + c.getString("theme")
                    + (entry ? " · লেখা জমা চলছে" : " · ভোট চলছে"), "end_ts", c.getLong(entry ? "end_ts" : "vote_end_ts"),
                    "prize", c.getInt("prize"), "players", c.getJSONArray("entries").length(), "my_rank", rank(c.getJSONArray("entries"))));
            JSONObject p = weekly(s);
            if (p != null) {
                List<JSONObject> subs = submissions(s, p);
                int mine = 0;
                for (int i = 0; i < subs.size() && mine == 0; i++) if (r.user != null && subs.get(i).optInt("author_id") == r.user.getInt("id")) mine = i + 1;
                items.put(StubServer.obj("title", "সাপ্তাহিক লেখার প্রম্পট", "desc", promptText(p), "end_ts", p.optLong("end_ts"),
                        "prize", p.optInt("bonus"), "players", subs.size(), "my_rank", mine));
            }
            JSONArray best = bestWeek(s, w, r.user);
            items.put(StubServer.obj("title", "সপ্তাহের সেরা লেখা", "desc", "এই সপ্তাহে প্রকাশিত লেখায় ভোট চলছে", "end_ts", start(w + 1),
                    "prize", bestBonus(s), "players", best.length(), "my_rank", rank(best)));
            JSONArray teams = StubServer.array(standings(s, w, r.user), t -> t, false);
            items.put(StubServer.obj("title", "টিম চ্যালেঞ্জ", "desc", "সপ্তাহের পয়েন্টে টিমের স্কোর", "end_ts", start(w + 1),
                    "prize", cfg.getInt("team_bonus"), "players", teams.length(), "my_rank", rank(teams)));
            return StubServer.obj("items", items);
        });
    }

    static String teamName(StubServer s, int id) throws Exception {
        JSONArray teams = teams(s);
        for (int i = 0; i < teams.length(); i++) if (teams.getJSONObject(i).getInt("id") == id) return teams.getJSONObject(i).getString("name");
        return "";
    }
}
