/*
 * Quiz routes of the stub server. Quizzes: the list with the viewer's stats, one attempt per user and
 * quiz (questions without their answers, under an attempt token), grading with negative marking (+points_per
 * a correct answer, -negative_per a wrong one, 0 for a skipped one), the rank among the players and a
 * review. The daily quiz battle: live between its hours, one run per user, one question at a time, a
 * correct answer scores 10 plus up to 10 for speed (one less each second), a live board, and the prizes
 * paid to the top players once the battle has ended. Quizzes and the battle come from data.json
 * ("quizzes", "battle"); attempts and runs are the tables "quiz_attempts" and "battle_runs".
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public final class Quizzes {
    private Quizzes() {}

    /** QuizCard: {id, title, cover, difficulty, questions, points_per, negative_per, time_min, attempted, my_score, my_earned}. */
    public static JSONObject card(StubServer s, JSONObject quiz, JSONObject viewer) throws Exception {
        JSONObject a = viewer == null ? null : attempt(s, quiz.optInt("id"), viewer.optInt("id"));
        boolean done = a != null && a.optBoolean("submitted");
        return StubServer.obj("id", quiz.optInt("id"), "title", quiz.optString("title"), "cover", quiz.optString("cover"),
                "difficulty", quiz.optString("difficulty"), "questions", quiz.optJSONArray("questions").length(),
                "points_per", quiz.optInt("points_per"), "negative_per", quiz.optInt("negative_per"), "time_min", quiz.optInt("time_min"),
                "attempted", done, "my_score", done ? a.optInt("correct") : 0, "my_earned", done ? a.optInt("earned") - a.optInt("lost") : 0);
    }

    static JSONObject attempt(StubServer s, int quizId, int userId) {
        List<JSONObject> l = s.where("quiz_attempts", a -> a.optInt("quiz_id") == quizId && a.optInt("user_id") == userId);
        return l.isEmpty() ? null : l.get(0);
    }

    static void register(StubServer s) throws Exception {
        JSONArray seed = s.seed("quizzes");
        for (int i = 0; i < seed.length(); i++) s.insert("quizzes", seed.optJSONObject(i));

        s.get("/quizzes", r -> {
            JSONObject out = StubServer.obj("items", StubServer.array(s.table("quizzes"), q -> card(s, q, r.user), true));
            if (r.user != null) {
                int done = 0, correct = 0, pts = 0;
                for (JSONObject a : s.where("quiz_attempts", a -> a.optInt("user_id") == r.user.optInt("id") && a.optBoolean("submitted"))) {
                    done++; correct += a.optInt("correct"); pts += a.optInt("earned") - a.optInt("lost");
                }
                out.put("my_stats", StubServer.obj("completed", done, "correct", correct, "points", pts));
            }
            return out;
        });

        s.get("/quiz/{id}", r -> {
            JSONObject me = r.me(), quiz = s.must("quizzes", r.id("id"), "কুইজটি পাওয়া যায়নি।");
            JSONObject a = attempt(s, quiz.optInt("id"), me.optInt("id"));
            if (a != null && a.optBoolean("submitted")) {
                int[] rank = rank(s, a);
                return StubServer.obj("attempted", true, "quiz", card(s, quiz, me), "result", StubServer.obj("score", a.optInt("correct"),
                        "total", quiz.optJSONArray("questions").length(), "earned", a.optInt("earned") - a.optInt("lost"), "rank", rank[0], "players", rank[1]));
            }
            if (a == null) a = s.insert("quiz_attempts", StubServer.obj("quiz_id", quiz.optInt("id"), "user_id", me.optInt("id"),
                    "token", Long.toHexString(s.random.nextLong()), "submitted", false));
            JSONArray qs = quiz.optJSONArray("questions"), out = new JSONArray();
            for (int i = 0; i < qs.length(); i++) out.put(StubServer.obj("q", qs.optJSONObject(i).optString("q"), "options", qs.optJSONObject(i).optJSONArray("options")));
            return StubServer.obj("attempted", false, "quiz", card(s, quiz, me), "questions", out, "attempt_token", a.optString("token"));
        });

        s.post("/quiz/{id}/submit", r -> {
            JSONObject me = r.me(), quiz = s.must("quizzes", r.id("id"), "কুইজটি পাওয়া যায়নি।");
            JSONObject a = attempt(s, quiz.optInt("id"), me.optInt("id"));
            if (a == null || !a.optString("token").equals(r.str("attempt_token")))
                throw new StubServer.Fail(400, "bad_attempt", "এই কুইজের চেষ্টা খুঁজে পাওয়া যায়নি। আবার শুরু করুন।");
            if (a.optBoolean("submitted")) throw new StubServer.Fail(400, "already_played", "আপনি এই কুইজটি আগেই খেলেছেন।");
            JSONArray qs = quiz.optJSONArray("questions"), answers = r.body.optJSONArray("answers"), review = new JSONArray();
            int correct = 0, wrong = 0;
            for (int i = 0; i < qs.length(); i++) {
                JSONObject q = qs.optJSONObject(i);
                int chosen = answers == null ? -1 : answers.optInt(i, -1);
                if (chosen >= 0 && chosen == q.optInt("answer")) correct++;
                else if (chosen >= 0) wrong++;
                review.put(StubServer.obj("q", q.optString("q"), "options", q.optJSONArray("options"), "correct", q.optInt("answer"), "chosen", chosen));
            }
            int earned = correct * quiz.optInt("points_per"), lost = wrong * quiz.optInt("negative_per");
            // Negative marking takes points back, but never more than the balance holds.
            int delta = Math.max(earned - lost, -me.optInt("points"));
            int points = delta == 0 ? me.optInt("points") : s.points(me, delta, "quiz");
            a.put("submitted", true).put("time", s.now()).put("correct", correct).put("wrong", wrong).put("earned", earned).put("lost", lost);
            int[] rank = rank(s, a);
            return StubServer.obj("correct", correct, "total", qs.length(), "wrong", wrong, "earned", earned, "lost", lost,
                    "players", rank[1], "rank", rank[0], "points", points, "review", review);
        });

        registerBattle(s);
    }

    /** {rank, players} of a submitted attempt among that quiz's submitted attempts, by net points. */
    private static int[] rank(StubServer s, JSONObject a) {
        List<JSONObject> all = s.where("quiz_attempts", o -> o.optInt("quiz_id") == a.optInt("quiz_id") && o.optBoolean("submitted"));
        int mine = a.optInt("earned") - a.optInt("lost"), better = 0;
        for (JSONObject o : all) if (o.optInt("earned") - o.optInt("lost") > mine) better++;
        return new int[] {better + 1, all.size()};
    }

    // ---- the daily battle ----

    /** Today's battle: data.json's "battle" with today's start_ts and end_ts (its hours are local time). */
    private static JSONObject battle(StubServer s) throws Exception {
        JSONObject b = new JSONObject(s.data.optJSONObject("battle").toString());
        long day = Games.day(s.now()), start = Games.dayStart(day) + b.optInt("start_hour") * 3600L;
        long now = s.now(), end = start + b.optInt("hours") * 3600L;
        return b.put("day", day).put("start_ts", start).put("end_ts", end)
                .put("state", now < start ? "upcoming" : now < end ? "live" : "finished");
    }

    /** The day's runs, best first: score, then correct answers, then who joined first. */
    private static List<JSONObject> runs(StubServer s, long day) {
        List<JSONObject> l = s.where("battle_runs", x -> x.optLong("day") == day);
        l.sort((x, y) -> x.optInt("score") != y.optInt("score") ? y.optInt("score") - x.optInt("score")
                : x.optInt("correct") != y.optInt("correct") ? y.optInt("correct") - x.optInt("correct") : x.optInt("id") - y.optInt("id"));
        return l;
    }

    /** Pays the prizes of an ended battle once and returns its winners. */
    private static JSONArray settle(StubServer s, JSONObject b) throws Exception {
        long day = b.optLong("day");
        for (JSONObject x : s.table("battle_results")) if (x.optLong("day") == day) return x.optJSONArray("winners");
        JSONArray prizes = b.optJSONArray("prizes"), winners = new JSONArray();
        List<JSONObject> runs = runs(s, day);
        for (int i = 0; i < runs.size() && i < prizes.length() && runs.get(i).optInt("score") > 0; i++) {
            JSONObject u = s.find("users", runs.get(i).optInt("user_id"));
            s.points(u, prizes.optInt(i), "battle");
            s.notify(u.optInt("id"), "battle", "কুইজ ব্যাটলে আপনি " + (i + 1) + "ম হয়েছেন! +" + prizes.optInt(i) + " পয়েন্ট", "");
            winners.put(StubServer.obj("user", s.lite(u), "score", runs.get(i).optInt("score"), "prize", prizes.optInt(i), "rank", i + 1));
        }
        s.insert("battle_results", StubServer.obj("day", day, "winners", winners));
        return winners;
    }

    /** The QuestionState of a run: {battle, done, idx, total, score, correct, q, options}. */
    private static JSONObject state(JSONObject b, JSONObject run) throws Exception {
        JSONArray qs = b.optJSONArray("questions");
        int idx = run.optInt("idx");
        JSONObject out = StubServer.obj("battle", StubServer.obj("title", b.optString("title")), "done", run.optBoolean("done"), "idx", idx,
                "total", qs.length(), "score", run.optInt("score"), "correct", run.optInt("correct"));
        if (!run.optBoolean("done")) out.put("q", qs.optJSONObject(idx).optString("q")).put("options", qs.optJSONObject(idx).optJSONArray("options"));
        return out;
    }

    private static JSONObject run(StubServer s, long day, int userId) {
        List<JSONObject> l = s.where("battle_runs", x -> x.optLong("day") == day && x.optInt("user_id") == userId);
        return l.isEmpty() ? null : l.get(0);
    }

    private static void registerBattle(StubServer s) throws Exception {
        s.get("/battle", r -> {
            JSONObject b = battle(s);
            JSONObject out = StubServer.obj("title", b.optString("title"), "state", b.optString("state"), "players", runs(s, b.optLong("day")).size(),
                    "prizes", b.optJSONArray("prizes"), "start_ts", b.optLong("start_ts"), "end_ts", b.optLong("end_ts"));
            if ("finished".equals(b.optString("state"))) out.put("winners", settle(s, b));
            return StubServer.obj("battle", out);
        });

        s.get("/battle/board", r -> {
            JSONObject b = battle(s);
            List<JSONObject> runs = runs(s, b.optLong("day"));
            JSONArray rows = new JSONArray();
            for (int i = 0; i < runs.size(); i++) {
                JSONObject x = runs.get(i), u = s.lite(s.find("users", x.optInt("user_id")));
                rows.put(StubServer.obj("user_id", u.optInt("id"), "name", u.optString("name"), "avatar", u.optString("avatar"), "score", x.optInt("score"),
                        "correct", x.optInt("correct"), "rank", i + 1, "is_me", r.user != null && r.user.optInt("id") == u.optInt("id")));
            }
            return StubServer.obj("rows", rows);
        });

        s.post("/battle/join", r -> {
            JSONObject me = r.me(), b = battle(s);
            if (!"live".equals(b.optString("state"))) throw new StubServer.Fail(400, "not_live", "ব্যাটল এখন লাইভ নেই।");
            JSONObject run = run(s, b.optLong("day"), me.optInt("id"));
            if (run == null) run = s.insert("battle_runs", StubServer.obj("day", b.optLong("day"), "user_id", me.optInt("id"), "idx", 0,
                    "served", s.now(), "score", 0, "correct", 0, "done", false));
            return state(b, run);
        });

        s.post("/battle/answer", r -> {
            JSONObject me = r.me(), b = battle(s);
            if (!"live".equals(b.optString("state"))) throw new StubServer.Fail(400, "not_live", "ব্যাটল শেষ হয়ে গেছে।");
            JSONObject run = run(s, b.optLong("day"), me.optInt("id"));
            if (run == null) throw new StubServer.Fail(400, "not_joined", "আগে ব্যাটলে যোগ দিন।");
            if (run.optBoolean("done") || r.id("idx") != run.optInt("idx"))
                throw new StubServer.Fail(400, "answered", "এই প্রশ্নের উত্তর আগেই দেওয়া হয়েছে।");
            JSONArray qs = b.optJSONArray("questions");
            boolean right = r.num("choice", -1) == qs.optJSONObject(run.optInt("idx")).optInt("answer");
            int gained = right ? 10 + (int) Math.max(0, 10 - (s.now() - run.optLong("served"))) : 0, next = run.optInt("idx") + 1;
            run.put("score", run.optInt("score") + gained).put("correct", run.optInt("correct") + (right ? 1 : 0))
                    .put("idx", next).put("served", s.now()).put("done", next >= qs.length());
            return state(b, run).put("was_correct", right).put("gained", gained);
        });
    }
}
