/*
 * Game routes of the stub server: the daily word game (one answer a day, +5 for the right meaning), the
 * daily spin (one a day, a weighted prize of points or a streak freeze), the weekly lucky draw (tickets
 * bought with points, one ticket drawn when the week has ended), the login streak with its freezes,
 * today's missions (claimed once a day), this week's challenges (their reward paid once when complete)
 * and the monthly season pass (each tier claimed once). Words, prizes, missions, challenges and tiers
 * come from data.json; progress is counted from what the user did (see count). Days run on Bangladesh
 * time (UTC+6); weeks start on Monday, so the lucky draw ends on Sunday.
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class Games {
    private Games() {}

    private static final String[] MONTHS = {"জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন", "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"};

    /** The local day number (days since 1970-01-01 in UTC+6) of epoch second `t`. */
    public static long day(long t) { return Math.floorDiv(t + 21600, 86400); }
    /** The epoch second at which local day `day` starts. */
    public static long dayStart(long day) { return day * 86400 - 21600; }
    static String date(long day) { return LocalDate.ofEpochDay(day).toString(); }
    /** The first local day (a Monday) of the week that holds `day`. */
    static long weekStart(long day) { return Math.floorDiv(day + 3, 7) * 7 - 3; }
    static long monthStart(long day) { return LocalDate.ofEpochDay(day).withDayOfMonth(1).toEpochDay(); }

    /** Bengali digits for the numbers in a text. */
    static String bn(Object o) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(o).toCharArray()) sb.append(c >= '0' && c <= '9' ? (char) ('০' + c - '0') : c);
        return sb.toString();
    }

    /**
     * How often `u` did `kind` since epoch second `since`: login (days), points (earned), quiz (attempts
     * submitted), word_game, spin, battle, comment, post (published). Missions, challenges, the season pass
     * and badges all count with it.
     */
    public static int count(StubServer s, JSONObject u, String kind, long since) {
        int id = u.optInt("id"), n = 0;
        if (kind.equals("login")) {
            JSONArray d = u.optJSONArray("login_days");
            for (int i = 0; d != null && i < d.length(); i++) if (d.optString(i).compareTo(date(day(since))) >= 0) n++;
            return n;
        }
        if (kind.equals("points")) {
            return s.earned(id, since, Long.MAX_VALUE, null);
        }
        String table = kind.equals("quiz") ? "quiz_attempts" : kind.equals("word_game") ? "word_plays" : kind.equals("spin") ? "spins"
                : kind.equals("battle") ? "battle_runs" : kind.equals("comment") ? "comments" : "stories";
        for (JSONObject o : s.table(table)) {
            if (o.optInt(table.equals("stories") ? "author_id" : "user_id") == id && o.optLong("time") >= since
                    && (!table.equals("quiz_attempts") || o.optBoolean("submitted")) && (!table.equals("stories") || "publish".equals(o.optString("status")))) n++;
        }
        return n;
    }

    /**
     * Marks today as a login day of `u` (users row: login_days ["YYYY-MM-DD"], freeze_days, streak_freezes).
     * Days missed since the last login are covered by freezes when there are enough of them. /me and login call it.
     */
    public static void visit(StubServer s, JSONObject u) throws Exception {
        long today = day(s.now());
        JSONArray days = u.optJSONArray("login_days");
        if (days == null) u.put("login_days", days = new JSONArray());
        if (days.length() > 0) {
            long last = LocalDate.parse(days.optString(days.length() - 1)).toEpochDay();
            if (last >= today) return;
            int gap = (int) (today - last - 1);
            if (gap > 0 && gap <= u.optInt("streak_freezes")) {
                u.put("streak_freezes", u.optInt("streak_freezes") - gap);
                JSONArray f = u.optJSONArray("freeze_days");
                if (f == null) u.put("freeze_days", f = new JSONArray());
                for (long d = last + 1; d < today; d++) f.put(date(d));
            }
        }
        days.put(date(today));
    }

    /** The current run of login (or frozen) days, ending today or, before today's login, yesterday. */
    public static int streak(StubServer s, JSONObject u) {
        Set<String> on = new HashSet<>();
        for (String k : new String[] {"login_days", "freeze_days"}) {
            JSONArray a = u.optJSONArray(k);
            for (int i = 0; a != null && i < a.length(); i++) on.add(a.optString(i));
        }
        long d = day(s.now());
        if (!on.contains(date(d))) d--;
        int n = 0;
        while (on.contains(date(d - n))) n++;
        return n;
    }

    /** The row of `table` that `u` made on local day `day`, or null. */
    static JSONObject today(StubServer s, String table, JSONObject u, long day) {
        List<JSONObject> l = s.where(table, o -> o.optInt("user_id") == u.optInt("id") && o.optLong("day") == day);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Today's word with its options: the meaning among the wrong ones, in an order fixed for the day. */
    private static JSONObject word(StubServer s, long day) throws Exception {
        JSONArray words = s.data.optJSONArray("words");
        JSONObject w = words.optJSONObject((int) Math.floorMod(day, (long) words.length()));
        List<String> opts = new ArrayList<>();
        opts.add(w.optString("meaning"));
        for (int i = 0; i < w.optJSONArray("wrong").length(); i++) opts.add(w.optJSONArray("wrong").optString(i));
        Collections.shuffle(opts, new Random(day));
        return new JSONObject(w.toString()).put("options", new JSONArray(opts));
    }

    /** Draws every ended week of the lucky draw that has tickets and no winner yet. */
    private static void draw(StubServer s) throws Exception {
        long week = weekStart(day(s.now()));
        Set<Long> done = new HashSet<>();
        for (JSONObject d : s.table("lucky_draws")) done.add(d.optLong("week"));
        for (JSONObject t : new ArrayList<>(s.table("lucky_tickets"))) {
            long w = t.optLong("week");
            if (w >= week || done.contains(w)) continue;
            List<JSONObject> tickets = s.where("lucky_tickets", x -> x.optLong("week") == w);
            JSONObject u = s.find("users", tickets.get(s.random.nextInt(tickets.size())).optInt("user_id"));
            int prize = s.data.optJSONObject("lucky_draw").optInt("prize");
            s.points(u, prize, "lucky_draw");
            s.notify(u.optInt("id"), "lucky_draw", "অভিনন্দন! লাকি ড্রতে আপনি " + bn(prize) + " পয়েন্ট জিতেছেন।", "");
            s.insert("lucky_draws", StubServer.obj("week", w, "user_id", u.optInt("id"), "prize", prize));
            done.add(w);
        }
    }

    static void register(StubServer s) throws Exception {
        s.get("/word-game", r -> {
            JSONObject me = r.me(), w = word(s, day(s.now())), play = today(s, "word_plays", me, day(s.now()));
            if (play != null) return StubServer.obj("word", w.optString("word"), "played", true, "was_correct", play.optBoolean("correct"),
                    "meaning", w.optString("meaning"), "example", w.optString("example"));
            return StubServer.obj("word", w.optString("word"), "played", false, "token", String.valueOf(day(s.now())), "options", w.optJSONArray("options"));
        });

        s.post("/word-game/answer", r -> {
            JSONObject me = r.me();
            long day = day(s.now());
            if (!r.str("token").equals(String.valueOf(day))) throw new StubServer.Fail(400, "stale", "আজকের শব্দ বদলে গেছে — আবার খুলুন।");
            if (today(s, "word_plays", me, day) != null) throw new StubServer.Fail(400, "played", "আজকের শব্দের উত্তর দেওয়া হয়ে গেছে — কাল আবার আসুন।");
            JSONObject w = word(s, day);
            boolean right = w.optJSONArray("options").optString((int) r.num("pick", -1), "").equals(w.optString("meaning"));
            s.insert("word_plays", StubServer.obj("user_id", me.optInt("id"), "day", day, "correct", right));
            JSONObject out = StubServer.obj("correct", right, "earned", right ? 5 : 0, "meaning", w.optString("meaning"), "example", w.optString("example"));
            return right ? out.put("points", s.points(me, 5, "word_game")) : out;
        });

        s.get("/spin", r -> {
            JSONObject me = r.me();
            JSONArray prizes = s.data.optJSONArray("spin_prizes"), labels = new JSONArray();
            for (int i = 0; i < prizes.length(); i++) labels.put(prizes.optJSONObject(i).optString("label"));
            return StubServer.obj("prizes", labels, "can_spin", today(s, "spins", me, day(s.now())) == null, "balance", me.optInt("points"),
                    "enabled", s.data.optBoolean("spin_enabled", true));
        });

        s.post("/spin/turn", r -> {
            JSONObject me = r.me();
            if (!s.data.optBoolean("spin_enabled", true)) throw new StubServer.Fail(400, "closed", "স্পিন হুইল এখন বন্ধ আছে।");
            if (today(s, "spins", me, day(s.now())) != null) throw new StubServer.Fail(400, "spun", "আজকের স্পিন হয়ে গেছে — আগামীকাল আবার ঘোরান।");
            JSONArray prizes = s.data.optJSONArray("spin_prizes");
            int total = 0, idx = 0;
            for (int i = 0; i < prizes.length(); i++) total += prizes.optJSONObject(i).optInt("weight");
            for (int roll = s.random.nextInt(total); roll >= prizes.optJSONObject(idx).optInt("weight"); idx++) roll -= prizes.optJSONObject(idx).optInt("weight");
            JSONObject p = prizes.optJSONObject(idx);
            s.insert("spins", StubServer.obj("user_id", me.optInt("id"), "day", day(s.now()), "index", idx));
            String msg = "এবার কিছু মেলেনি — কাল আবার চেষ্টা করুন।";
            if (p.optInt("points") > 0) { s.points(me, p.optInt("points"), "spin"); msg = "অভিনন্দন! আপনি " + p.optString("label") + " জিতেছেন।"; }
            if (p.optInt("freeze") > 0) { me.put("streak_freezes", me.optInt("streak_freezes") + p.optInt("freeze")); msg = "অভিনন্দন! একটি স্ট্রিক ফ্রিজ পেয়েছেন।"; }
            return StubServer.obj("index", idx, "label", p.optString("label"), "balance", me.optInt("points"), "message", msg);
        });

        s.get("/lucky-draw", r -> {
            JSONObject me = r.me(), cfg = s.data.optJSONObject("lucky_draw");
            draw(s);
            long week = weekStart(day(s.now()));
            List<JSONObject> tickets = s.where("lucky_tickets", t -> t.optLong("week") == week), draws = s.table("lucky_draws");
            int mine = 0;
            for (JSONObject t : tickets) if (t.optInt("user_id") == me.optInt("id")) mine++;
            String past = "";
            if (!draws.isEmpty()) {
                JSONObject d = draws.get(draws.size() - 1);
                past = s.find("users", d.optInt("user_id")).optString("name") + " — " + bn(d.optInt("prize")) + " পয়েন্ট";
            }
            return StubServer.obj("ticket_cost", cfg.optInt("ticket_cost"), "balance", me.optInt("points"), "enabled", cfg.optBoolean("enabled", true), "prize", cfg.optInt("prize"),
                    "ends", "রবিবার রাত ১২টা", "entries", tickets.size(), "my_tickets", mine, "past_winner", past);
        });

        s.post("/lucky-draw/enter", r -> {
            JSONObject me = r.me();
            if (!s.data.optJSONObject("lucky_draw").optBoolean("enabled", true)) throw new StubServer.Fail(400, "closed", "লাকি ড্র এখন বন্ধ আছে।");
            draw(s);
            int bal = s.points(me, -s.data.optJSONObject("lucky_draw").optInt("ticket_cost"), "lucky_draw");
            long week = weekStart(day(s.now()));
            s.insert("lucky_tickets", StubServer.obj("user_id", me.optInt("id"), "week", week));
            int mine = s.where("lucky_tickets", t -> t.optLong("week") == week && t.optInt("user_id") == me.optInt("id")).size();
            return StubServer.obj("message", "টিকিট কেনা হয়েছে! এই সপ্তাহে আপনার টিকিট " + bn(mine) + "টি।", "balance", bal);
        });

        s.get("/streak", r -> {
            JSONObject me = r.me();
            return StubServer.obj("streak", streak(s, me), "freezes", me.optInt("streak_freezes"), "total_days", count(s, me, "login", 0),
                    "today", date(day(s.now())), "days", me.has("login_days") ? me.optJSONArray("login_days") : new JSONArray());
        });

        s.get("/missions", r -> {
            JSONObject me = r.me();
            JSONArray ms = s.data.optJSONArray("missions"), items = new JSONArray();
            for (int i = 0; i < ms.length(); i++) items.put(mission(s, me, ms.optJSONObject(i)));
            return StubServer.obj("items", items);
        });

        s.post("/missions/claim", r -> {
            JSONObject me = r.me(), m = null;
            JSONArray ms = s.data.optJSONArray("missions");
            for (int i = 0; i < ms.length(); i++) if (ms.optJSONObject(i).optString("id").equals(r.str("id"))) m = mission(s, me, ms.optJSONObject(i));
            if (m == null) throw new StubServer.Fail(404, "not_found", "মিশনটি পাওয়া যায়নি।");
            if (m.optBoolean("claimed")) throw new StubServer.Fail(400, "claimed", "এই মিশনের পুরস্কার আজ নেওয়া হয়ে গেছে।");
            if (!m.optBoolean("complete")) throw new StubServer.Fail(400, "incomplete", "মিশনটি এখনো শেষ হয়নি।");
            s.insert("mission_claims", StubServer.obj("user_id", me.optInt("id"), "day", day(s.now()), "mission", m.optString("id")));
            int bal = s.points(me, m.optInt("reward"), "mission");
            return StubServer.obj("message", "+" + bn(m.optInt("reward")) + " পয়েন্ট যোগ হয়েছে!", "balance", bal);
        });

        s.get("/challenges", r -> {
            JSONObject me = r.me();
            long week = weekStart(day(s.now()));
            JSONArray cs = s.data.optJSONArray("challenges"), items = new JSONArray();
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.optJSONObject(i);
                boolean eligible = !c.optBoolean("members_only") || s.isMember(me);
                int progress = count(s, me, c.optString("kind"), dayStart(week)), idx = i;
                boolean completed = eligible && progress >= c.optInt("target");
                // A completed challenge pays its reward once a week.
                if (completed && s.where("challenge_rewards", x -> x.optInt("user_id") == me.optInt("id") && x.optLong("week") == week && x.optInt("index") == idx).isEmpty()) {
                    s.insert("challenge_rewards", StubServer.obj("user_id", me.optInt("id"), "week", week, "index", idx));
                    s.points(me, c.optInt("reward_points"), "challenge");
                    me.put("xp", me.optInt("xp") + c.optInt("reward_xp"));
                }
                items.put(StubServer.obj("title", c.optString("title"), "desc", c.optString("desc"), "icon", c.optString("icon"), "target", c.optInt("target"),
                        "progress", Math.min(progress, c.optInt("target")), "reward_points", c.optInt("reward_points"), "reward_xp", c.optInt("reward_xp"),
                        "completed", completed, "eligible", eligible, "end_ts", dayStart(week + 7),
                        "lock_text", eligible ? "" : "শুধু সদস্যদের জন্য — সদস্য হলে এই চ্যালেঞ্জে অংশ নিতে পারবেন।"));
            }
            return StubServer.obj("items", items);
        });

        s.get("/season-pass", r -> {
            JSONObject me = r.me();
            long month = monthStart(day(s.now()));
            JSONArray tiers = s.data.optJSONArray("season_tiers"), out = new JSONArray();
            for (int i = 0; i < tiers.length(); i++) out.put(tier(s, me, i));
            LocalDate m = LocalDate.ofEpochDay(month);
            return StubServer.obj("season", MONTHS[m.getMonthValue() - 1] + " " + m.getYear(), "points", me.optInt("points"), "tiers", out);
        });

        s.post("/season-pass/claim", r -> {
            JSONObject me = r.me();
            int i = r.id("tier");
            if (i < 0 || i >= s.data.optJSONArray("season_tiers").length()) throw new StubServer.Fail(404, "not_found", "ধাপটি পাওয়া যায়নি।");
            JSONObject t = tier(s, me, i);
            if (t.optBoolean("claimed")) throw new StubServer.Fail(400, "claimed", "এই ধাপের বোনাস আগেই নেওয়া হয়েছে।");
            if (!t.optBoolean("complete")) throw new StubServer.Fail(400, "incomplete", "এই ধাপের লক্ষ্য এখনো পূরণ হয়নি।");
            s.insert("season_claims", StubServer.obj("user_id", me.optInt("id"), "month", monthStart(day(s.now())), "tier", i));
            return StubServer.obj("points", s.points(me, t.optInt("reward"), "season_pass"), "reward", t.optInt("reward"));
        });
    }

    /** A mission of data.json with the user's progress today: {id, title, reward, progress, target, complete, claimed}. */
    private static JSONObject mission(StubServer s, JSONObject me, JSONObject m) throws Exception {
        long day = day(s.now());
        int progress = count(s, me, m.optString("id"), dayStart(day)), target = m.optInt("target");
        boolean claimed = !s.where("mission_claims", x -> x.optInt("user_id") == me.optInt("id") && x.optLong("day") == day
                && x.optString("mission").equals(m.optString("id"))).isEmpty();
        return StubServer.obj("id", m.optString("id"), "title", m.optString("title"), "reward", m.optInt("reward"), "progress", Math.min(progress, target),
                "target", target, "complete", progress >= target, "claimed", claimed);
    }

    /** Season tier `i` with the user's progress this month: {index, title, reward, complete, claimed, targets[{label, need, have}]}. */
    private static JSONObject tier(StubServer s, JSONObject me, int i) throws Exception {
        long month = monthStart(day(s.now()));
        JSONObject t = s.data.optJSONArray("season_tiers").optJSONObject(i);
        JSONArray targets = new JSONArray();
        boolean complete = true;
        for (int k = 0; k < t.optJSONArray("targets").length(); k++) {
            JSONObject g = t.optJSONArray("targets").optJSONObject(k);
            int have = count(s, me, g.optString("kind"), dayStart(month));
            complete &= have >= g.optInt("need");
            targets.put(StubServer.obj("label", g.optString("label"), "need", g.optInt("need"), "have", have));
        }
        boolean claimed = !s.where("season_claims", x -> x.optInt("user_id") == me.optInt("id") && x.optLong("month") == month && x.optInt("tier") == i).isEmpty();
        return StubServer.obj("index", i, "title", t.optString("title"), "reward", t.optInt("reward"), "complete", complete, "claimed", claimed, "targets", targets);
    }
}
