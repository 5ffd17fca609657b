/*
 * Books area of the stub server: the library, the user's shelf and another user's shelf, one book's
 * detail with its chapters and the viewer's progress, shelf follows, ratings and reviews, book promotion,
 * and the book quiz, which is made from the book's own chapter titles once the reader reaches the last
 * chapter and pays points once per user.
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Books {
    private Books() {}

    static final int QUIZ_POINTS = 5;

    /** {count, avg, mine}: the book's ratings and the viewer's own stars (0 = none). */
    static JSONObject rating(StubServer s, int bookId, JSONObject u) throws Exception {
        List<JSONObject> l = s.where("book_ratings", o -> o.optInt("book_id") == bookId);
        int sum = 0, mine = 0;
        for (JSONObject o : l) {
            sum += o.optInt("stars");
            if (u != null && o.optInt("user_id") == u.optInt("id")) mine = o.optInt("stars");
        }
        return StubServer.obj("count", l.size(), "avg", l.isEmpty() ? 0.0 : Math.round(sum * 10.0 / l.size()) / 10.0, "mine", mine);
    }

    static JSONObject items(StubServer s, List<JSONObject> books, JSONObject viewer) throws Exception {
        return StubServer.obj("items", StubServer.array(books, b -> Stories.bookCard(s, b, viewer), true));
    }

    static List<JSONObject> shelf(StubServer s, int userId) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject f : s.where("shelf", o -> o.optInt("user_id") == userId)) {
            JSONObject b = s.find("books", f.optInt("book_id"));
            if (b != null) l.add(b);
        }
        return l;
    }

    static void register(StubServer s) throws Exception {
        s.get("/books", r -> items(s, s.where("books", b -> !b.optBoolean("hidden") && !Stories.chapters(s, b.optInt("id")).isEmpty()), r.user));

        s.get("/my-shelf", r -> items(s, shelf(s, r.me().optInt("id")), r.user));

        s.get("/author/{id}/shelf", r -> {
            JSONObject u = s.must("users", r.id("id"), "ব্যবহারকারী পাওয়া যায়নি।");
            return items(s, shelf(s, u.optInt("id")), r.user).put("user", s.lite(u));
        });

        s.get("/book/{id}", r -> {
            JSONObject b = s.must("books", r.id("id"), "বইটি পাওয়া যায়নি।"), u = r.user;
            if (b.optBoolean("hidden") && (u == null || u.optInt("id") != b.optInt("author_id"))) throw new StubServer.Fail(404, "not_found", "বইটি পাওয়া যায়নি।");
            int id = b.optInt("id");
            List<JSONObject> chs = Stories.chapters(s, id);
            return Stories.bookCard(s, b, u).put("description_html", b.optString("description"))
                    .put("characters", b.optJSONArray("characters") == null ? new JSONArray() : b.getJSONArray("characters"))
                    .put("book_quiz_available", chs.size() >= 2).put("rating", rating(s, id, u))
                    .put("followers", s.where("shelf", o -> o.optInt("book_id") == id).size())
                    .put("promoted_until", Stories.promotedUntil(s, "book", id))
                    .put("chapters_list", StubServer.array(chs, c -> StubServer.obj("id", c.optInt("id"), "chapter_no", c.optInt("chapter_no"),
                            "title", c.optString("title"), "views", c.optInt("views"), "loves", Stories.loveCount(c),
                            "is_premium", c.optBoolean("premium"), "unlocked", c.optBoolean("premium") && Stories.canRead(s, c, u),
                            "premium_price", c.optInt("premium_price")), false));
        });

        s.post("/book/{id}/follow", r -> {
            JSONObject me = r.me(), b = s.must("books", r.id("id"), "বইটি পাওয়া যায়নি।");
            JSONObject f = Stories.mine(s, "shelf", me, "book_id", b.optInt("id"));
            if (f != null) s.table("shelf").remove(f);
            else s.insert("shelf", StubServer.obj("user_id", me.optInt("id"), "book_id", b.optInt("id")));
            return StubServer.obj("following", f == null);
        });

        s.post("/book/{id}/rate", r -> {
            JSONObject me = r.me(), b = s.must("books", r.id("id"), "বইটি পাওয়া যায়নি।");
            int stars = (int) r.num("stars", 0);
            if (stars < 1 || stars > 5) throw new StubServer.Fail(400, "bad_stars", "১ থেকে ৫ তারার মধ্যে রেটিং দিন।");
            JSONObject old = Stories.mine(s, "book_ratings", me, "book_id", b.optInt("id"));
            if (old != null) s.table("book_ratings").remove(old);
            s.insert("book_ratings", StubServer.obj("user_id", me.optInt("id"), "book_id", b.optInt("id"), "stars", stars, "review", r.str("review")));
            return StubServer.obj("rating", rating(s, b.optInt("id"), me), "message", "ধন্যবাদ! আপনার রেটিং সেভ হয়েছে");
        });

        s.get("/book/{id}/reviews", r -> {
            int id = s.must("books", r.id("id"), "বইটি পাওয়া যায়নি।").optInt("id");
            return StubServer.obj("rating", rating(s, id, r.user), "items", StubServer.array(s.where("book_ratings", o -> o.optInt("book_id") == id), o -> {
                JSONObject u = s.lite(s.find("users", o.optInt("user_id")));
                return StubServer.obj("user", u.optString("name"), "avatar", u.optString("avatar"), "stars", o.optInt("stars"),
                        "mine", r.user != null && r.user.optInt("id") == o.optInt("user_id"), "time", o.optLong("time"), "text", o.optString("review"));
            }, true));
        });

        s.post("/book/{id}/promote", r -> {
            JSONObject me = r.me(), b = s.must("books", r.id("id"), "বইটি পাওয়া যায়নি।");
            return Stories.promote(s, me, "book", b.optInt("id"), b.optInt("author_id"));
        });

        s.get("/book/{id}/quiz", r -> {
            JSONObject me = r.me();
            int id = s.must("books", r.id("id"), "বইটি পাওয়া যায়নি।").optInt("id");
            List<JSONObject> chs = Stories.chapters(s, id);
            JSONObject p = Stories.mine(s, "reading_progress", me, "book_id", id);
            JSONArray qs = new JSONArray(), key = new JSONArray();
            if (chs.size() >= 2 && p != null && p.optInt("chapter_no") >= chs.get(chs.size() - 1).optInt("chapter_no")) {
                for (JSONObject c : chs.subList(0, Math.min(5, chs.size()))) {
                    List<String> opts = new ArrayList<>();
                    opts.add(c.optString("title"));
                    for (JSONObject o : chs) if (opts.size() < 4 && !opts.contains(o.optString("title"))) opts.add(o.optString("title"));
                    Collections.shuffle(opts, s.random);
                    String q = "অধ্যায় " + c.optInt("chapter_no") + "-এর নাম কী?";
                    qs.put(StubServer.obj("q", q, "options", new JSONArray(opts)));
                    key.put(StubServer.obj("q", q, "answer", opts.indexOf(c.optString("title")), "text", c.optString("title")));
                }
            }
            String token = Long.toHexString(s.random.nextLong());
            s.insert("book_quiz_tokens", StubServer.obj("token", token, "user_id", me.optInt("id"), "book_id", id, "key", key));
            return StubServer.obj("token", token, "points_per_correct", QUIZ_POINTS, "questions", qs);
        });

        s.post("/book/{id}/quiz/submit", r -> {
            JSONObject me = r.me();
            int id = r.id("id");
            List<JSONObject> t = s.where("book_quiz_tokens", o -> o.optString("token").equals(r.str("token"))
                    && o.optInt("user_id") == me.optInt("id") && o.optInt("book_id") == id);
            if (t.isEmpty()) throw new StubServer.Fail(400, "bad_token", "কুইজের মেয়াদ শেষ। আবার শুরু করুন।");
            s.table("book_quiz_tokens").remove(t.get(0));
            JSONArray key = t.get(0).getJSONArray("key"), ans = r.body.optJSONArray("answers"), review = new JSONArray();
            int correct = 0;
            for (int i = 0; i < key.length(); i++) {
                JSONObject k = key.getJSONObject(i);
                boolean ok = ans != null && ans.optInt(i, -1) == k.optInt("answer");
                if (ok) correct++;
                review.put(StubServer.obj("q", k.optString("q"), "was_correct", ok, "correct_answer", k.optString("text")));
            }
            int pts = 0;
            if (Stories.mine(s, "book_quiz_results", me, "book_id", id) == null) {
                s.insert("book_quiz_results", StubServer.obj("user_id", me.optInt("id"), "book_id", id, "correct", correct));
                pts = correct * QUIZ_POINTS;
                if (pts > 0) s.points(me, pts, "book_quiz");
            }
            return StubServer.obj("correct", correct, "total", key.length(), "points", pts, "review", review);
        });
    }
}
