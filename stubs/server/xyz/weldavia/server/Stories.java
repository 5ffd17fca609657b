/*
 * Stories area of the stub server: the paged and searchable story list, categories and their follows,
 * popular stories, the reader's story payload (premium lock, book chapter links, related stories), loves,
 * bookmarks, comments and replies, tips, premium unlocks, the reading reward, private notes, highlights,
 * story promotion, web and audio stories and the content pages. The shared card builders card() and
 * bookCard() live here. Audio and web stories, which no screen can make, are seeded from data.json.
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Stories {
    private Stories() {}

    static final int PAGE = 10;

    // ---- shared builders ----

    /** The StoryCard shape of a stories row. */
    public static JSONObject card(StubServer s, JSONObject st) throws Exception {
        int id = st.optInt("id");
        return StubServer.obj("id", id, "title", st.optString("title"), "cover", st.optString("cover"),
                "category", catName(s, st.optString("category")), "premium", st.optBoolean("premium"),
                "premium_price", st.optInt("premium_price"), "author", s.lite(s.find("users", st.optInt("author_id"))),
                "minutes", minutes(st), "loves", loveCount(st), "views", st.optInt("views"), "excerpt", excerpt(st),
                "comments", s.where("comments", c -> c.optInt("story_id") == id).size());
    }

    /** The BookCard shape of a books row, with the viewer's shelf flag and reading progress (viewer may be null). */
    public static JSONObject bookCard(StubServer s, JSONObject b, JSONObject viewer) throws Exception {
        int id = b.optInt("id");
        List<JSONObject> chs = chapters(s, id);
        int loves = 0, views = 0;
        for (JSONObject c : chs) { loves += loveCount(c); views += c.optInt("views"); }
        JSONObject o = StubServer.obj("id", id, "title", b.optString("title"), "cover", b.optString("cover"),
                "status", b.optString("status"), "category", catName(s, b.optString("category")),
                "author", s.lite(s.find("users", b.optInt("author_id"))), "chapters", chs.size(), "loves", loves,
                "views", views, "rating", Books.rating(s, id, null), "following", viewer != null && mine(s, "shelf", viewer, "book_id", id) != null);
        JSONObject p = viewer == null ? null : mine(s, "reading_progress", viewer, "book_id", id);
        if (p != null) o.put("progress", StubServer.obj("chapter_id", p.optInt("chapter_id"), "chapter_no", p.optInt("chapter_no")));
        return o;
    }

    /** Whether everyone may see the story: published, or scheduled with its time come. */
    public static boolean live(StubServer s, JSONObject st) {
        String status = st.optString("status");
        return "publish".equals(status) || "future".equals(status) && st.optLong("publish_at") <= s.now();
    }

    // ---- helpers ----

    /** A live story, not a quote (quotes share the table). */
    static boolean listed(StubServer s, JSONObject o) { return live(s, o) && !"quotes".equals(o.optString("type")); }

    static String catName(StubServer s, String slug) {
        JSONArray cats = s.data.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++)
            if (cats.optJSONObject(i).optString("slug").equals(slug)) return cats.optJSONObject(i).optString("name");
        return slug;
    }

    static JSONArray loves(JSONObject st) throws Exception {
        if (st.optJSONArray("loves") == null) st.put("loves", new JSONArray());
        return st.getJSONArray("loves");
    }

    static int loveCount(JSONObject st) { return st.optJSONArray("loves") == null ? 0 : st.optJSONArray("loves").length(); }

    static JSONArray paragraphs(String html) {
        String t = html.replaceAll("(?i)<br\\s*/?>|</p>|</h\\d>|</blockquote>|</div>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        JSONArray a = new JSONArray();
        for (String p : t.split("\n")) if (!p.trim().isEmpty()) a.put(p.trim());
        return a;
    }

    static int minutes(JSONObject st) throws Exception {
        String text = paragraphs(st.optString("content")).join(" ");
        return Math.max(1, text.split("\\s+").length / 200);
    }

    static String excerpt(JSONObject st) {
        String e = st.optString("excerpt");
        if (e.isEmpty()) e = paragraphs(st.optString("content")).optString(0, "");
        return e.length() > 140 ? e.substring(0, 140) + "…" : e;
    }

    static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(t * 1000)); }

    /** The row of `table` that joins the user to `key` = id, or null. */
    static JSONObject mine(StubServer s, String table, JSONObject u, String key, int id) {
        List<JSONObject> l = s.where(table, o -> o.optInt("user_id") == u.optInt("id") && o.optInt(key) == id);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Live chapters of a book in chapter order. */
    static List<JSONObject> chapters(StubServer s, int bookId) {
        List<JSONObject> l = s.where("stories", o -> o.optInt("book_id") == bookId && bookId > 0 && live(s, o));
        l.sort((a, b) -> a.optInt("chapter_no") - b.optInt("chapter_no"));
        return l;
    }

    /** Whether the user may read the whole story: free, own, member, or unlocked. */
    static boolean canRead(StubServer s, JSONObject st, JSONObject u) {
        if (!st.optBoolean("premium")) return true;
        if (u == null) return false;
        JSONObject sub = Authors.subscription(s, u.optInt("id"), st.optInt("author_id"));
        return u.optInt("id") == st.optInt("author_id") || s.isMember(u) || (sub != null && sub.optLong("until") > s.now())
                || mine(s, "unlocks", u, "story_id", st.optInt("id")) != null;
    }

    /** The story of the path's id as this request may see it (404 for others' unpublished stories). */
    static JSONObject story(StubServer s, StubServer.Req r) {
        JSONObject st = s.must("stories", r.id("id"), "লেখাটি পাওয়া যায়নি।");
        boolean own = r.user != null && (r.user.optInt("id") == st.optInt("author_id") || r.user.optBoolean("is_admin"));
        if (!live(s, st) && !own) throw new StubServer.Fail(404, "not_found", "লেখাটি পাওয়া যায়নি।");
        return st;
    }

    static long promotedUntil(StubServer s, String kind, int id) {
        for (JSONObject p : s.where("promoted", o -> kind.equals(o.optString("kind")) && o.optInt("target_id") == id)) return p.optLong("until");
        return 0;
    }

    /** Charges the promotion price and sets or extends the item's row in "promoted". */
    static JSONObject promote(StubServer s, JSONObject me, String kind, int id, int ownerId) throws Exception {
        JSONObject set = s.data.getJSONObject("promote_settings");
        if (me.optInt("id") != ownerId) throw new StubServer.Fail(403, "rest_forbidden", "শুধু নিজের লেখা প্রমোট করা যায়।");
        if (!set.optBoolean(kind + "_enabled", true)) throw new StubServer.Fail(400, "disabled", "প্রমোট এখন বন্ধ আছে।");
        int bal = s.points(me, -set.optInt(kind + "_price"), kind + "_promote");
        long until = Math.max(s.now(), promotedUntil(s, kind, id)) + set.optInt(kind + "_hours") * 3600L;
        s.table("promoted").removeIf(o -> kind.equals(o.optString("kind")) && o.optInt("target_id") == id);
        s.insert("promoted", StubServer.obj("kind", kind, "target_id", id, "user_id", me.optInt("id"), "until", until));
        return StubServer.obj("balance", bal, "message", "প্রমোট হয়েছে! হোমপেজে সবার আগে দেখা যাবে। ★");
    }

    static JSONObject list(StubServer s, List<JSONObject> rows, int page) throws Exception {
        return StubServer.obj("page", page, "total_pages", Math.max(1, (rows.size() + PAGE - 1) / PAGE),
                "items", StubServer.array(StubServer.page(rows, page, PAGE), o -> card(s, o), false));
    }

    static JSONObject sib(JSONObject c) throws Exception { return StubServer.obj("id", c.optInt("id"), "title", c.optString("title"), "chapter_no", c.optInt("chapter_no")); }

    /** A story's audio_url, made full when the data file names a file of this server ("/files/..."). */
    static String audio(StubServer s, JSONObject st) {
        String a = st.optString("audio_url");
        return a.startsWith("/") ? s.url(a) : a;
    }

    static void seed(StubServer s, String key, String flag) throws Exception {
        JSONArray a = s.seed(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            s.insert("stories", o.put("author_id", 1).put("status", "publish").put("book_id", 0).put(flag, true));
        }
    }

    // ---- routes ----

    static void register(StubServer s) throws Exception {
        seed(s, "audio_stories", "audio");
        seed(s, "web_stories", "web");

        s.get("/stories", r -> {
            String cat = r.str("cat"), q = r.str("s").toLowerCase(Locale.ROOT);
            List<JSONObject> rows = s.where("stories", o -> listed(s, o) && o.optInt("book_id") == 0
                    && (cat.isEmpty() || cat.equals(o.optString("category")))
                    && (q.isEmpty() || (o.optString("title") + " " + o.optString("content")).toLowerCase(Locale.ROOT).contains(q)));
            java.util.Collections.reverse(rows);
            return list(s, rows, (int) r.num("page", 1));
        });

        s.get("/popular", r -> {
            List<JSONObject> rows = s.where("stories", o -> listed(s, o));
            rows.sort((a, b) -> (b.optInt("views") + 5 * loveCount(b)) - (a.optInt("views") + 5 * loveCount(a)));
            return list(s, rows, (int) r.num("page", 1));
        });

        s.get("/categories", r -> StubServer.obj("categories", StubServer.array(asList(s.seed("categories")),
                c -> c.put("following", r.user != null && mine(s, "category_follows", r.user, "category_id", c.optInt("id")) != null), false)));

        s.post("/category/{id}/follow", r -> {
            JSONObject me = r.me();
            JSONObject f = mine(s, "category_follows", me, "category_id", r.id("id"));
            if (f != null) s.table("category_follows").remove(f);
            else s.insert("category_follows", StubServer.obj("user_id", me.optInt("id"), "category_id", r.id("id")));
            return StubServer.obj("following", f == null);
        });

        s.get("/story/{id}", r -> {
            JSONObject st = story(s, r), u = r.user;
            int id = st.optInt("id");
            st.put("views", st.optInt("views") + 1);
            boolean open = canRead(s, st, u);
            JSONArray paras = paragraphs(st.optString("content"));
            if (!open) paras = new JSONArray().put(paras.optString(0, ""));
            JSONObject o = card(s, st).put("is_premium", st.optBoolean("premium")).put("date", date(st.optLong("time")))
                    .put("paragraphs", paras).put("content_html", open ? st.optString("content") : "").put("locked", !open)
                    .put("audio_url", audio(s, st)).put("promoted_until", promotedUntil(s, "post", id))
                    .put("loved_by_me", u != null && has(loves(st), u.optInt("id")))
                    .put("is_bookmarked", u != null && mine(s, "bookmarks", u, "story_id", id) != null)
                    .put("is_mine", u != null && u.optInt("id") == st.optInt("author_id"));
            if (u != null) o.put("my_points", u.optInt("points"));
            JSONObject book = s.find("books", st.optInt("book_id"));
            if (book != null) {
                List<JSONObject> chs = chapters(s, book.optInt("id"));
                JSONObject b = StubServer.obj("id", book.optInt("id"), "title", book.optString("title"),
                        "chapter_no", st.optInt("chapter_no"), "total_chapters", chs.size());
                int at = chs.indexOf(st);
                if (at > 0) b.put("prev", sib(chs.get(at - 1)));
                if (at >= 0 && at + 1 < chs.size()) b.put("next", sib(chs.get(at + 1)));
                o.put("book", b);
                if (u != null) {
                    s.table("reading_progress").removeIf(p -> p.optInt("user_id") == u.optInt("id") && p.optInt("book_id") == book.optInt("id"));
                    s.insert("reading_progress", StubServer.obj("user_id", u.optInt("id"), "book_id", book.optInt("id"),
                            "chapter_id", id, "chapter_no", st.optInt("chapter_no")));
                }
            }
            List<JSONObject> rel = s.where("stories", x -> x != st && listed(s, x) && x.optInt("book_id") == 0
                    && x.optString("category").equals(st.optString("category")));
            return o.put("related", StubServer.array(StubServer.page(rel, 1, 3), x -> card(s, x), false));
        });

        s.post("/story/{id}/love", r -> {
            JSONObject me = r.me(), st = story(s, r);
            JSONArray l = loves(st);
            boolean loved = !has(l, me.optInt("id"));
            if (loved) {
                l.put(me.optInt("id"));
                if (st.optInt("author_id") != me.optInt("id"))
                    s.notify(st.optInt("author_id"), "love", me.optString("name") + " আপনার লেখা \"" + st.optString("title") + "\" ভালোবেসেছেন", "/story/" + st.optInt("id"));
            } else for (int i = 0; i < l.length(); i++) if (l.optInt(i) == me.optInt("id")) l.remove(i--);
            return StubServer.obj("loved", loved, "loves", l.length());
        });

        s.post("/story/{id}/bookmark", r -> {
            JSONObject me = r.me(), st = story(s, r);
            JSONObject b = mine(s, "bookmarks", me, "story_id", st.optInt("id"));
            if (b != null) s.table("bookmarks").remove(b);
            else s.insert("bookmarks", StubServer.obj("user_id", me.optInt("id"), "story_id", st.optInt("id")));
            return StubServer.obj("bookmarked", b == null);
        });

        s.get("/bookmarks", r -> {
            JSONObject me = r.me();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : s.where("bookmarks", o -> o.optInt("user_id") == me.optInt("id"))) {
                JSONObject st = s.find("stories", b.optInt("story_id"));
                if (st != null) rows.add(st);
            }
            return StubServer.obj("items", StubServer.array(rows, o -> card(s, o), true));
        });

        s.get("/story/{id}/comments", r -> {
            int id = story(s, r).optInt("id");
            JSONArray items = new JSONArray();
            for (JSONObject c : s.where("comments", o -> o.optInt("story_id") == id && o.optInt("parent") == 0)) {
                items.put(comment(s, c));
                for (JSONObject rep : s.where("comments", o -> o.optInt("parent") == c.optInt("id"))) items.put(comment(s, rep));
            }
            return StubServer.obj("items", items);
        });

        s.post("/story/{id}/comments", r -> {
            JSONObject me = r.me(), st = story(s, r);
            String text = r.need("text", "মন্তব্য লিখুন।");
            int parent = r.id("parent");
            JSONObject pc = parent > 0 ? s.must("comments", parent, "মন্তব্যটি পাওয়া যায়নি।") : null;
            s.insert("comments", StubServer.obj("story_id", st.optInt("id"), "user_id", me.optInt("id"), "parent", parent, "text", text));
            String link = "/story/" + st.optInt("id");
            if (st.optInt("author_id") != me.optInt("id"))
                s.notify(st.optInt("author_id"), "comment", me.optString("name") + " আপনার লেখা \"" + st.optString("title") + "\"-এ মন্তব্য করেছেন", link);
            if (pc != null && pc.optInt("user_id") != me.optInt("id") && pc.optInt("user_id") != st.optInt("author_id"))
                s.notify(pc.optInt("user_id"), "reply", me.optString("name") + " আপনার মন্তব্যের উত্তর দিয়েছেন", link);
            return StubServer.obj("points", me.optInt("points"));
        });

        s.post("/story/{id}/tip", r -> {
            JSONObject me = r.me(), st = story(s, r);
            int amount = (int) r.num("amount", 0);
            if (amount < 5 || amount > 500) throw new StubServer.Fail(400, "bad_amount", "টিপ ৫ থেকে ৫০০ পয়েন্টের মধ্যে দিন।");
            JSONObject author = s.must("users", st.optInt("author_id"), "লেখক পাওয়া যায়নি।");
            if (author.optInt("id") == me.optInt("id")) throw new StubServer.Fail(400, "own_story", "নিজের লেখায় টিপ দেওয়া যায় না।");
            int bal = s.points(me, -amount, "tip_sent");
            s.points(author, amount, "tip_received");
            s.notify(author.optInt("id"), "tip", me.optString("name") + " আপনার লেখা \"" + st.optString("title") + "\"-এ " + amount + " পয়েন্ট টিপ দিয়েছেন", "/story/" + st.optInt("id"));
            return StubServer.obj("balance", bal, "message", "টিপ পাঠানো হয়েছে। ধন্যবাদ!");
        });

        s.post("/story/{id}/unlock", r -> {
            JSONObject me = r.me(), st = story(s, r);
            if (canRead(s, st, me)) return StubServer.obj("already", true, "points", me.optInt("points"));
            int price = st.optInt("premium_price");
            int bal = s.points(me, -price, "unlock");
            JSONObject author = s.find("users", st.optInt("author_id"));
            if (author != null) s.points(author, price * 7 / 10, "unlock_sale");
            s.insert("unlocks", StubServer.obj("user_id", me.optInt("id"), "story_id", st.optInt("id")));
            return StubServer.obj("points", bal);
        });

        s.post("/reading-reward/{id}", r -> {
            JSONObject me = r.me(), st = story(s, r);
            if (mine(s, "reading_rewards", me, "story_id", st.optInt("id")) != null) return StubServer.obj("state", "already");
            s.insert("reading_rewards", StubServer.obj("user_id", me.optInt("id"), "story_id", st.optInt("id")));
            return StubServer.obj("state", "ok", "earned", 3, "points", s.points(me, 3, "reading"));
        });

        s.get("/notes", r -> {
            JSONObject me = r.me();
            int post = r.id("post");
            return StubServer.obj("notes", StubServer.array(s.where("notes", o -> o.optInt("user_id") == me.optInt("id") && o.optInt("story_id") == post),
                    o -> StubServer.obj("idx", o.optInt("idx"), "text", o.optString("text")), false));
        });

        s.post("/notes/save", r -> {
            JSONObject me = r.me();
            int post = r.id("post"), idx = r.id("idx");
            s.table("notes").removeIf(o -> o.optInt("user_id") == me.optInt("id") && o.optInt("story_id") == post && o.optInt("idx") == idx);
            if (!r.str("text").isEmpty()) s.insert("notes", StubServer.obj("user_id", me.optInt("id"), "story_id", post, "idx", idx, "text", r.str("text")));
            return new JSONObject();
        });

        s.post("/highlights/save", r -> {
            JSONObject me = r.me();
            JSONObject st = s.must("stories", r.id("post_id"), "লেখাটি পাওয়া যায়নি।");
            s.insert("highlights", StubServer.obj("user_id", me.optInt("id"), "story_id", st.optInt("id"),
                    "text", r.need("text", "হাইলাইট করার লেখা নেই।"), "note", ""));
            return StubServer.obj("message", "হাইলাইট সেভ হয়েছে — আমি ট্যাবে পাবেন");
        });

        s.get("/highlights", r -> {
            JSONObject me = r.me();
            return StubServer.obj("items", StubServer.array(s.where("highlights", o -> o.optInt("user_id") == me.optInt("id")), h -> {
                JSONObject st = s.find("stories", h.optInt("story_id"));
                return StubServer.obj("id", h.optInt("id"), "text", h.optString("text"), "note", h.optString("note"),
                        "post_id", h.optInt("story_id"), "post_title", st == null ? "" : st.optString("title"), "time", h.optLong("time"));
            }, true));
        });

        s.post("/highlights/delete", r -> {
            JSONObject me = r.me();
            JSONObject h = s.must("highlights", r.id("id"), "হাইলাইটটি পাওয়া যায়নি।");
            if (h.optInt("user_id") != me.optInt("id")) throw new StubServer.Fail(404, "not_found", "হাইলাইটটি পাওয়া যায়নি।");
            s.table("highlights").remove(h);
            return new JSONObject();
        });

        s.get("/promote-settings", r -> s.data.getJSONObject("promote_settings"));

        s.post("/story/{id}/promote", r -> {
            JSONObject me = r.me(), st = story(s, r);
            return promote(s, me, "post", st.optInt("id"), st.optInt("author_id"));
        });

        s.get("/audio-stories", r -> StubServer.obj("items", StubServer.array(
                s.where("stories", o -> live(s, o) && !o.optString("audio_url").isEmpty()),
                o -> card(s, o).put("audio_url", audio(s, o)), true)));

        s.get("/web-stories", r -> StubServer.obj("items", StubServer.array(s.where("stories", o -> live(s, o) && o.optBoolean("web")),
                o -> card(s, o).put("image", o.optString("image")), true)));

        s.get("/page/{slug}", r -> {
            JSONObject p = s.data.getJSONObject("pages").optJSONObject(r.str("slug"));
            if (p == null) throw new StubServer.Fail(404, "not_found", "পাতাটি পাওয়া যায়নি।");
            return p;
        });
    }

    static JSONObject comment(StubServer s, JSONObject c) throws Exception {
        JSONObject u = s.lite(s.find("users", c.optInt("user_id")));
        return StubServer.obj("id", c.optInt("id"), "parent", c.optInt("parent"), "author", u.optString("name"), "author_id", u.optInt("id"),
                "avatar", u.optString("avatar"), "date", date(c.optLong("time")), "text", c.optString("text"));
    }

    static boolean has(JSONArray a, int v) {
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == v) return true;
        return false;
    }

    static List<JSONObject> asList(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }
}
