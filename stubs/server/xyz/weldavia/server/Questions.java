/*
 * Q&A routes of the stub server: question categories (data.json), the paged question feed with category
 * and search filters, asking (a bounty held from the asker's points; a first question waits for review,
 * later ones publish at once), one question with its answers, answering for points, upvotes, following,
 * and marking the best answer, which pays the held bounty. `row` is the question row other areas show.
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Questions {
    private Questions() {}

    /** QuestionRow / QuestionCard: {id, title, category, bounty, bounty_status, has_best, excerpt, author, answers, views, date}. */
    public static JSONObject row(StubServer s, JSONObject q) throws Exception {
        String body = q.optString("body");
        return StubServer.obj("id", q.getInt("id"), "title", q.optString("title"), "category", catName(s, q.optInt("cat")),
                "bounty", q.optInt("bounty"), "bounty_status", q.optString("bounty_status"), "has_best", q.optInt("best_answer") > 0,
                "excerpt", body.length() > 120 ? body.substring(0, 120) + "…" : body, "author", s.lite(s.find("users", q.optInt("user_id"))),
                "answers", answers(s, q).size(), "views", q.optInt("views"), "date", date(q.optLong("time")));
    }

    /** Publishes a question (at once or on the admin's approval) and pays the asker's points for asking. */
    public static void publish(StubServer s, JSONObject q) throws Exception {
        q.put("status", "publish");
        JSONObject u = s.find("users", q.optInt("user_id"));
        if (u != null) s.points(u, s.data.getJSONObject("qna").getInt("ask_points"), "question");
    }

    /** Takes a question off the feed ("rejected" or "deleted"), giving back a bounty still held. */
    public static void drop(StubServer s, JSONObject q, String status) throws Exception {
        q.put("status", status);
        JSONObject u = s.find("users", q.optInt("user_id"));
        if ("open".equals(q.optString("bounty_status")) && u != null) {
            s.points(u, q.optInt("bounty"), "bounty_refund");
            q.put("bounty_status", "refunded");
        }
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t * 1000));
    }

    static String catName(StubServer s, int id) throws Exception {
        JSONArray cats = s.data.getJSONObject("qna").getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getInt("id") == id) return cats.getJSONObject(i).getString("name");
        return "";
    }

    static List<JSONObject> answers(StubServer s, JSONObject q) throws Exception {
        return s.where("answers", a -> a.optInt("question_id") == q.optInt("id"));
    }

    /** Plain text the user typed, as the HTML the screens parse. */
    static String html(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /** Adds or removes the user's id in a JSONArray field; true when it is now in. */
    static boolean toggle(JSONObject row, String field, int userId) throws Exception {
        JSONArray a = row.optJSONArray(field);
        if (a == null) row.put(field, a = new JSONArray());
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == userId) { a.remove(i); return false; }
        a.put(userId);
        return true;
    }

    static boolean has(JSONObject row, String field, int userId) throws Exception {
        JSONArray a = row.optJSONArray(field);
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optInt(i) == userId) return true;
        return false;
    }

    static JSONObject published(StubServer s, int id) throws Exception {
        JSONObject q = s.must("questions", id, "প্রশ্নটি পাওয়া যায়নি।");
        if (!"publish".equals(q.optString("status"))) throw new StubServer.Fail(404, "not_found", "প্রশ্নটি পাওয়া যায়নি।");
        return q;
    }

    static void register(StubServer s) throws Exception {
        JSONObject qna = s.data.getJSONObject("qna");

        s.get("/question-categories", r -> StubServer.obj("categories", qna.getJSONArray("categories"), "bounty", qna.getJSONObject("bounty")));

        s.get("/questions", r -> {
            String term = r.str("s").toLowerCase(Locale.ROOT);
            int cat = r.id("cat");
            List<JSONObject> rows = s.where("questions", q -> "publish".equals(q.optString("status"))
                    && (cat == 0 || q.optInt("cat") == cat)
                    && (term.isEmpty() || (q.optString("title") + " " + q.optString("body")).toLowerCase(Locale.ROOT).contains(term)));
            java.util.Collections.reverse(rows);
            int page = (int) Math.max(1, r.num("page", 1));
            return StubServer.obj("page", page, "total_pages", Math.max(1, (rows.size() + 9) / 10),
                    "items", StubServer.array(StubServer.page(rows, page, 10), q -> row(s, q), false));
        });

        s.post("/questions", r -> {
            JSONObject me = r.me();
            String title = r.str("title"), body = r.str("body");
            if (title.length() < 10) throw new StubServer.Fail(400, "bad_title", "শিরোনামটি আরেকটু বড় করুন (কমপক্ষে ১০ অক্ষর)।");
            if (body.length() < 20) throw new StubServer.Fail(400, "bad_body", "বিস্তারিত অংশটি আরেকটু বড় করুন (কমপক্ষে ২০ অক্ষর)।");
            int cat = r.id("cat"), bounty = r.id("bounty");
            if (cat > 0 && catName(s, cat).isEmpty()) throw new StubServer.Fail(400, "bad_cat", "ক্যাটাগরিটি পাওয়া যায়নি।");
            JSONObject b = qna.getJSONObject("bounty");
            if (bounty > 0 && (bounty < b.getInt("min") || bounty > b.getInt("max")))
                throw new StubServer.Fail(400, "bad_bounty", "বাউন্টি " + b.getInt("min") + "–" + b.getInt("max") + " পয়েন্টের মধ্যে হতে হবে।");
            if (bounty > 0) s.points(me, -bounty, "bounty_held");
            JSONObject q = s.insert("questions", StubServer.obj("user_id", me.getInt("id"), "title", title, "body", body, "cat", cat,
                    "bounty", Math.max(0, bounty), "bounty_status", bounty > 0 ? "open" : "none", "status", "pending",
                    "best_answer", 0, "followers", new JSONArray(), "views", 0));
            boolean trusted = me.optBoolean("is_admin") || !s.where("questions", o -> o.optInt("user_id") == me.optInt("id")
                    && "publish".equals(o.optString("status"))).isEmpty();
            if (trusted) publish(s, q);
            return StubServer.obj("id", q.getInt("id"), "status", q.getString("status"), "points", me.getInt("points"));
        });

        s.get("/question/{id}", r -> {
            JSONObject q = s.must("questions", r.id("id"), "প্রশ্নটি পাওয়া যায়নি।");
            int uid = r.user == null ? 0 : r.user.getInt("id");
            if (!"publish".equals(q.optString("status")) && uid != q.optInt("user_id") && (r.user == null || !r.user.optBoolean("is_admin")))
                throw new StubServer.Fail(404, "not_found", "প্রশ্নটি পাওয়া যায়নি।");
            q.put("views", q.optInt("views") + 1);
            JSONObject out = row(s, q).put("body_html", html(q.optString("body"))).put("following", has(q, "followers", uid))
                    .put("followers", q.getJSONArray("followers").length()).put("is_mine", uid == q.optInt("user_id"));
            out.put("answers_list", StubServer.array(answers(s, q), a -> StubServer.obj("id", a.getInt("id"),
                    "is_best", a.getInt("id") == q.optInt("best_answer"), "author", s.lite(s.find("users", a.optInt("user_id"))),
                    "date", date(a.optLong("time")), "body_html", html(a.optString("body")), "upvotes", a.getJSONArray("upvotes").length(),
                    "upvoted_by_me", has(a, "upvotes", uid), "is_mine", uid == a.optInt("user_id")), false));
            return out;
        });

        s.post("/question/{id}/follow", r -> {
            JSONObject q = published(s, r.id("id"));
            boolean on = toggle(q, "followers", r.me().getInt("id"));
            return StubServer.obj("on", on, "count", q.getJSONArray("followers").length());
        });

        s.post("/answer/{id}/upvote", r -> {
            JSONObject me = r.me();
            JSONObject a = s.must("answers", r.id("id"), "উত্তরটি পাওয়া যায়নি।");
            if (a.optInt("user_id") == me.getInt("id")) throw new StubServer.Fail(400, "own_answer", "নিজের উত্তরে ভোট দেওয়া যায় না।");
            boolean on = toggle(a, "upvotes", me.getInt("id"));
            return StubServer.obj("on", on, "count", a.getJSONArray("upvotes").length());
        });

        s.post("/question/{id}/best", r -> {
            JSONObject me = r.me();
            JSONObject q = published(s, r.id("id"));
            if (q.optInt("user_id") != me.getInt("id")) throw new StubServer.Fail(403, "not_owner", "শুধু প্রশ্নকর্তা সেরা উত্তর বাছতে পারেন।");
            JSONObject a = s.must("answers", r.id("answer_id"), "উত্তরটি পাওয়া যায়নি।");
            if (a.optInt("question_id") != q.getInt("id")) throw new StubServer.Fail(400, "bad_answer", "উত্তরটি এই প্রশ্নের নয়।");
            boolean best = q.optInt("best_answer") != a.getInt("id");
            q.put("best_answer", best ? a.getInt("id") : 0);
            if (best && "open".equals(q.optString("bounty_status"))) {
                JSONObject winner = s.find("users", a.optInt("user_id"));
                s.points(winner, q.optInt("bounty"), "bounty");
                q.put("bounty_status", "paid");
                s.notify(winner.getInt("id"), "bounty", "আপনার উত্তর সেরা হয়েছে! বাউন্টি " + q.optInt("bounty") + " পয়েন্ট পেয়েছেন।", "/question/" + q.getInt("id"));
            }
            return StubServer.obj("best", best);
        });

        s.post("/question/{id}/answer", r -> {
            JSONObject me = r.me();
            JSONObject q = published(s, r.id("id"));
            String body = r.str("body");
            if (body.length() < 10) throw new StubServer.Fail(400, "bad_body", "উত্তরটি আরেকটু বিস্তারিত লিখুন (কমপক্ষে ১০ অক্ষর)।");
            if (q.optInt("user_id") == me.getInt("id")) throw new StubServer.Fail(400, "own_question", "নিজের প্রশ্নে উত্তর দেওয়া যায় না।");
            boolean first = s.where("answers", a -> a.optInt("question_id") == q.optInt("id") && a.optInt("user_id") == me.optInt("id")).isEmpty();
            s.insert("answers", StubServer.obj("question_id", q.getInt("id"), "user_id", me.getInt("id"), "body", body, "upvotes", new JSONArray()));
            if (first) s.points(me, qna.getInt("answer_points"), "answer");
            s.notify(q.optInt("user_id"), "answer", me.optString("name") + " আপনার প্রশ্নের উত্তর দিয়েছেন।", "/question/" + q.getInt("id"));
            return StubServer.obj("points", me.getInt("points"));
        });
    }
}
