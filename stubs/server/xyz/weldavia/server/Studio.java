/*
 * Writer area of the stub server: the editor's posts and book chapters (load, save as a draft or for
 * review, delete; owner only), the writer's books and their chapter lists, the user's own posts in every
 * status, writer analytics from the stored views, loves, comments and points, the monthly posts goal, and
 * the user search that finds co-authors. A post sent for review waits as "pending" in the admin posts
 * queue; approve() is what approval does to it: published, or "future" until its scheduled time.
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class Studio {
    private Studio() {}

    /** What the admin's approval does to a pending stories row: "future" while publish_at is ahead, else "publish". */
    public static void approve(StubServer s, JSONObject st) throws Exception {
        st.put("status", st.optLong("publish_at") > s.now() ? "future" : "publish");
    }

    static JSONObject own(StubServer s, StubServer.Req r, String table, int id) throws Exception {
        JSONObject o = s.must(table, id, "stories".equals(table) ? "লেখাটি পাওয়া যায়নি।" : "বইটি পাওয়া যায়নি।");
        if (o.optInt("author_id") != r.me().optInt("id")) throw new StubServer.Fail(403, "rest_forbidden", "শুধু নিজের লেখা বা বই বদলানো যায়।");
        return o;
    }

    /** The category {id, slug, name} whose `key` equals `value`, or null. */
    static JSONObject cat(StubServer s, String key, Object value) throws Exception {
        JSONArray c = s.data.getJSONArray("categories");
        for (int i = 0; i < c.length(); i++) if (String.valueOf(c.getJSONObject(i).opt(key)).equals(String.valueOf(value))) return c.getJSONObject(i);
        return null;
    }

    static String slug(StubServer s, int id) throws Exception { JSONObject c = cat(s, "id", id); return c == null ? "" : c.getString("slug"); }

    static int catId(StubServer s, String slug) throws Exception { JSONObject c = cat(s, "slug", slug); return c == null ? 0 : c.getInt("id"); }

    static int words(JSONObject st) throws Exception {
        String t = Stories.paragraphs(st.optString("content")).join(" ").trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    /** The user's own stories rows (quotes aside), oldest first. */
    static List<JSONObject> posts(StubServer s, JSONObject u) {
        return s.where("stories", o -> o.optInt("author_id") == u.optInt("id") && !"quotes".equals(o.optString("type")));
    }

    static List<JSONObject> bookChapters(StubServer s, int bookId) {
        List<JSONObject> l = s.where("stories", o -> o.optInt("book_id") == bookId);
        l.sort((a, b) -> a.optInt("chapter_no") - b.optInt("chapter_no"));
        return l;
    }

    static void register(StubServer s) throws Exception {
        s.get("/writer/post/{id}", r -> {
            JSONObject p = own(s, r, "stories", r.id("id"));
            return StubServer.obj("id", p.getInt("id"), "book_id", p.optInt("book_id"), "status", p.optString("status"), "image", p.optString("cover"),
                    "title", p.optString("title"), "chapter_no", p.optInt("chapter_no"), "category_id", catId(s, p.optString("category")),
                    "tags", p.optString("tags"), "summary", p.optString("excerpt"), "content", p.optString("content"),
                    "is_premium", p.optBoolean("premium"), "premium_price", p.optInt("premium_price"), "schedule_ts", p.optLong("publish_at"));
        });

        s.post("/writer/post/save", r -> {
            JSONObject me = r.me();
            int id = r.id("id"), bookId = r.id("book_id");
            JSONObject p = id > 0 ? own(s, r, "stories", id) : StubServer.obj("author_id", me.getInt("id"), "loves", new JSONArray(), "views", 0);
            if (bookId > 0) own(s, r, "books", bookId);
            boolean draft = "draft".equals(r.str("action")), premium = r.body.optBoolean("is_premium");
            int no = (int) r.num("chapter_no", 0);
            if (bookId > 0 && no <= 0) no = p.optInt("chapter_no", bookChapters(s, bookId).size() + 1);
            p.put("title", r.need("title", "শিরোনাম লিখুন।")).put("content", r.str("content")).put("excerpt", r.str("summary"))
                    .put("category", slug(s, r.id("category_id"))).put("tags", r.str("tags")).put("book_id", bookId).put("chapter_no", bookId > 0 ? no : 0)
                    .put("premium", premium).put("premium_price", premium ? (int) r.num("premium_price", 0) : 0).put("publish_at", r.num("schedule_ts", 0))
                    .put("for_prompt", r.body.optBoolean("for_prompt")).put("prompt_id", r.body.has("prompt_id") ? r.str("prompt_id") : p.optString("prompt_id"));
            if (!r.str("cover_base64").isEmpty()) p.put("cover", s.saveImage(r.str("cover_base64")));
            if (r.body.has("co_author_ids")) p.put("co_authors", r.body.getJSONArray("co_author_ids"));
            String old = p.optString("status");
            if (draft) p.put("status", "draft");
            else if ("publish".equals(old) || "future".equals(old)) approve(s, p);
            else p.put("status", "pending");
            if (id == 0) s.insert("stories", p);
            return StubServer.obj("id", p.getInt("id"), "message", draft ? "ড্রাফট সেভ হয়েছে" : "pending".equals(p.optString("status"))
                    ? "রিভিউতে জমা হয়েছে। অনুমোদন হলেই প্রকাশিত হবে 🎉" : "লেখাটি হালনাগাদ হয়েছে।");
        });

        s.post("/writer/post/delete", r -> {
            s.table("stories").remove(own(s, r, "stories", r.id("id")));
            return StubServer.obj("message", "লেখা ডিলিট হয়েছে");
        });

        s.get("/my-posts", r -> {
            List<JSONObject> rows = posts(s, r.me());
            java.util.Collections.reverse(rows);
            int page = (int) r.num("page", 1);
            return StubServer.obj("page", page, "total", rows.size(), "total_pages", Math.max(1, (rows.size() + Stories.PAGE - 1) / Stories.PAGE),
                    "items", StubServer.array(StubServer.page(rows, page, Stories.PAGE), o -> Stories.card(s, o).put("status", o.optString("status")), false));
        });

        s.get("/writer/books", r -> {
            JSONObject me = r.me();
            return StubServer.obj("items", StubServer.array(s.where("books", b -> b.optInt("author_id") == me.optInt("id")), b -> {
                List<JSONObject> chs = bookChapters(s, b.getInt("id"));
                int views = 0, loves = 0;
                String ps = "draft";
                for (JSONObject c : chs) {
                    views += c.optInt("views"); loves += Stories.loveCount(c);
                    if (Stories.live(s, c)) ps = "publish"; else if ("pending".equals(c.optString("status")) && !ps.equals("publish")) ps = "pending";
                }
                return StubServer.obj("id", b.getInt("id"), "title", b.optString("title"), "desc", b.optString("description"), "cover", b.optString("cover"),
                        "status", b.optString("status"), "post_status", ps, "category_id", catId(s, b.optString("category")),
                        "category", Stories.catName(s, b.optString("category")), "chapters", chs.size(), "views", views, "loves", loves,
                        "followers", s.where("shelf", f -> f.optInt("book_id") == b.optInt("id")).size());
            }, true));
        });

        s.get("/writer/book/{id}/chapters", r -> {
            JSONObject b = own(s, r, "books", r.id("id"));
            List<JSONObject> chs = bookChapters(s, b.getInt("id"));
            return StubServer.obj("book", StubServer.obj("title", b.optString("title"), "promoted_until", Stories.promotedUntil(s, "book", b.getInt("id"))),
                    "next_chapter_no", chs.isEmpty() ? 1 : chs.get(chs.size() - 1).optInt("chapter_no") + 1,
                    "items", StubServer.array(chs, c -> StubServer.obj("id", c.getInt("id"), "chapter_no", c.optInt("chapter_no"), "title", c.optString("title"),
                            "status", c.optString("status"), "is_premium", c.optBoolean("premium"), "premium_price", c.optInt("premium_price"),
                            "views", c.optInt("views"), "loves", Stories.loveCount(c), "words", words(c)), false));
        });

        s.post("/writer/book/save", r -> {
            JSONObject me = r.me();
            int id = r.id("id");
            JSONObject b = id > 0 ? own(s, r, "books", id) : StubServer.obj("author_id", me.getInt("id"));
            b.put("title", r.need("title", "বইয়ের নাম লিখুন।")).put("description", r.str("desc"))
                    .put("status", "completed".equals(r.str("status")) ? "completed" : "ongoing").put("category", slug(s, r.id("category_id")));
            if (!r.str("cover_base64").isEmpty()) b.put("cover", s.saveImage(r.str("cover_base64")));
            if (r.body.has("prompt_id")) b.put("prompt_id", r.str("prompt_id"));
            if (id == 0) s.insert("books", b);
            return StubServer.obj("id", b.getInt("id"), "message", id > 0 ? "বই সেভ হয়েছে" : "বই তৈরি হয়েছে 🎉");
        });

        s.post("/writer/book/delete", r -> {
            JSONObject b = own(s, r, "books", r.id("id"));
            s.table("stories").removeIf(o -> o.optInt("book_id") == b.optInt("id"));
            s.table("books").remove(b);
            return StubServer.obj("message", "বই ডিলিট হয়েছে");
        });

        s.get("/writer/analytics", r -> {
            JSONObject me = r.me();
            int uid = me.getInt("id"), views = 0, loves = 0, comments = 0;
            List<JSONObject> mine = posts(s, me), live = mine.stream().filter(o -> Stories.live(s, o)).collect(Collectors.toList());
            for (JSONObject p : mine) {
                views += p.optInt("views"); loves += Stories.loveCount(p);
                comments += s.where("comments", c -> c.optInt("story_id") == p.optInt("id")).size();
            }
            JSONArray earn = new JSONArray();
            long today = Games.day(s.now());
            for (long d = today - 13; d <= today; d++) {
                long from = Games.dayStart(d), to = Games.dayStart(d + 1);
                earn.put(StubServer.obj("date", Games.date(d), "points", s.earned(uid, from, to, null)));
            }
            live.sort((a, b) -> (b.optInt("views") + 5 * Stories.loveCount(b)) - (a.optInt("views") + 5 * Stories.loveCount(a)));
            return StubServer.obj("total_views", views, "total_loves", loves, "total_comments", comments, "points", me.optInt("points"),
                    "followers", s.where("follows", f -> f.optInt("followee_id") == uid).size(), "posts", live.size(),
                    "books", s.where("books", b -> b.optInt("author_id") == uid).size(), "earnings_14d", earn,
                    "top_posts", StubServer.array(StubServer.page(live, 1, 5), p -> StubServer.obj("id", p.getInt("id"), "title", p.optString("title"),
                            "views", p.optInt("views"), "loves", Stories.loveCount(p),
                            "comments", s.where("comments", c -> c.optInt("story_id") == p.optInt("id")).size()), false));
        });

        s.get("/monthly-goal", r -> {
            JSONObject me = r.me();
            long from = Games.dayStart(LocalDate.ofEpochDay(Games.day(s.now())).withDayOfMonth(1).toEpochDay());
            long done = posts(s, me).stream().filter(o -> Stories.live(s, o) && Math.max(o.optLong("time"), o.optLong("publish_at")) >= from).count();
            return StubServer.obj("goal", me.optInt("monthly_goal"), "done", done);
        });

        s.post("/monthly-goal/set", r -> {
            JSONObject me = r.me();
            int goal = (int) r.num("goal", -1);
            if (goal < 0) throw new StubServer.Fail(400, "bad_goal", "লক্ষ্যের সংখ্যা ঠিক নয়।");
            me.put("monthly_goal", goal);
            return StubServer.obj("goal", goal);
        });

        s.get("/users/search", r -> {
            String q = r.str("q").toLowerCase(Locale.ROOT);
            return StubServer.obj("items", StubServer.array(StubServer.page(s.where("users", u -> !q.isEmpty()
                    && (u.optString("name") + " " + u.optString("username")).toLowerCase(Locale.ROOT).contains(q)), 1, 20),
                    u -> s.lite(u).put("points", u.optInt("points")).put("level_name", Achievements.level(s, u).getString("level_name")), false));
        });
    }
}
