/*
 * People routes of the stub server: an author's public profile (with the shop items worn, Shop.equipped); following ("follows": {follower_id,
 * followee_id}), whose mutual pairs are friends, shown with presence (users' last_seen); reading buddies
 * ("buddies": {from_id, to_id, status "pending"|"active"}, users' buddy_open); mentors ("mentorships":
 * {mentor_id, mentee_id, status "pending"|"active"}, users' mentor_available, open to writers with a published
 * story); monthly author subscriptions ("subscriptions": {user_id, author_id, price, until}, users' sub_price)
 * and commission orders ("commissions": {user_id, writer_id, price, brief}, users'
 * commission_open and commission_price), both paid in points of which the author gets 70%; and point gifts
 * between members within a per-gift range and a daily cap.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class Authors {
    private Authors() {}

    static final int GIFT_MIN = 10, GIFT_MAX = 500, GIFT_DAILY = 1000, MONTH = 30 * 86400, ONLINE = 300;

    static boolean follows(StubServer s, int a, int b) { return !s.where("follows", f -> f.optInt("follower_id") == a && f.optInt("followee_id") == b).isEmpty(); }

    static JSONObject subscription(StubServer s, int user, int author) {
        List<JSONObject> l = s.where("subscriptions", o -> o.optInt("user_id") == user && o.optInt("author_id") == author);
        return l.isEmpty() ? null : l.get(0);
    }

    static JSONObject row(StubServer s, JSONObject u) throws Exception { return s.lite(u).put("level_name", Achievements.level(s, u).getString("level_name")); }

    static JSONArray rows(StubServer s, List<JSONObject> ids, String key) throws Exception {
        return StubServer.array(ids, o -> row(s, s.find("users", o.optInt(key))), false);
    }

    static int other(JSONObject pair, int me) { return pair.optInt("from_id") == me ? pair.optInt("to_id") : pair.optInt("from_id"); }

    /** Pays `price` from `me` to `author`, who gets 70%; answers the payer's new balance. */
    static int pay(StubServer s, JSONObject me, JSONObject author, int price, String reason) throws Exception {
        int bal = s.points(me, -price, reason);
        s.points(author, price * 7 / 10, reason + "_income");
        return bal;
    }

    static void register(StubServer s) {
        s.get("/author/{id}", r -> {
            JSONObject u = s.must("users", r.id("id"), "লেখক পাওয়া যায়নি।");
            int id = u.getInt("id"), me = r.user == null ? 0 : r.user.getInt("id");
            JSONObject d = Account.user(s, u);
            for (String k : new String[]{"email", "balance", "unread_notifications", "unread_messages"}) d.remove(k);
            int loves = 0;
            List<JSONObject> stories = s.where("stories", o -> o.optInt("author_id") == id && Stories.listed(s, o));
            for (JSONObject st : stories) loves += Stories.loveCount(st);
            JSONObject sub = subscription(s, me, id);
            return d.put("following", s.where("follows", f -> f.optInt("follower_id") == id).size()).put("love_received", loves)
                    .put("is_following", follows(s, me, id)).put("is_me", me == id).put("equipped", Shop.equipped(s, u)).put("sub_price", u.optInt("sub_price"))
                    .put("sub_active", sub != null && sub.optLong("until") > s.now()).put("sub_until", sub == null ? 0 : sub.optLong("until"))
                    .put("commission", obj("open", u.optBoolean("commission_open") && u.optInt("commission_price") > 0, "price", u.optInt("commission_price")))
                    .put("stories", StubServer.array(s.where("stories", o -> o.optInt("author_id") == id && Stories.listed(s, o) && o.optInt("book_id") == 0), st -> Stories.card(s, st), true))
                    .put("books", StubServer.array(s.where("books", b -> b.optInt("author_id") == id), b -> Stories.bookCard(s, b, r.user), true));
        });
        s.post("/author/{id}/follow", r -> {
            JSONObject me = r.me(), u = s.must("users", r.id("id"), "লেখক পাওয়া যায়নি।");
            int a = me.getInt("id"), b = u.getInt("id");
            if (a == b) throw new StubServer.Fail(400, "self", "নিজেকে ফলো করা যায় না।");
            List<JSONObject> f = s.where("follows", o -> o.optInt("follower_id") == a && o.optInt("followee_id") == b);
            if (f.isEmpty()) {
                s.insert("follows", obj("follower_id", a, "followee_id", b));
                s.notify(b, "follow", me.optString("name") + " আপনাকে ফলো করেছেন", "");
            } else s.table("follows").remove(f.get(0));
            return obj("following", f.isEmpty(), "followers", s.where("follows", o -> o.optInt("followee_id") == b).size());
        });
        s.get("/friends", r -> {
            int me = r.me().getInt("id");
            List<JSONObject> mutual = s.where("follows", f -> f.optInt("follower_id") == me && follows(s, f.optInt("followee_id"), me));
            return obj("following_count", s.where("follows", f -> f.optInt("follower_id") == me).size(),
                    "followers_count", s.where("follows", f -> f.optInt("followee_id") == me).size(),
                    "items", StubServer.array(mutual, f -> {
                        JSONObject u = s.find("users", f.optInt("followee_id"));
                        return s.lite(u).put("online", s.now() - u.optLong("last_seen") < ONLINE).put("last_seen", u.optLong("last_seen"));
                    }, false));
        });

        // ---- reading buddy ----
        s.get("/reading-buddy", r -> {
            JSONObject me = r.me();
            int id = me.getInt("id");
            List<JSONObject> active = s.where("buddies", b -> "active".equals(b.optString("status")) && (b.optInt("from_id") == id || b.optInt("to_id") == id));
            JSONObject o = obj("open", me.optBoolean("buddy_open"));
            if (!active.isEmpty()) {
                int bid = other(active.get(0), id);
                JSONArray shared = new JSONArray();
                for (JSONObject sh : s.where("shelf", x -> x.optInt("user_id") == id)) {
                    int book = sh.optInt("book_id");
                    if (s.where("shelf", x -> x.optInt("user_id") == bid && x.optInt("book_id") == book).isEmpty() || s.find("books", book) == null) continue;
                    JSONObject b = s.find("books", book);
                    shared.put(obj("id", book, "title", b.optString("title"), "cover", b.optString("cover"), "my_chapter", chapter(s, id, book), "buddy_chapter", chapter(s, bid, book)));
                }
                return o.put("buddy", row(s, s.find("users", bid))).put("shared_books", shared);
            }
            List<JSONObject> busy = s.where("buddies", b -> "active".equals(b.optString("status")));
            return o.put("requests", rows(s, s.where("buddies", b -> "pending".equals(b.optString("status")) && b.optInt("to_id") == id), "from_id"))
                    .put("candidates", StubServer.array(s.where("users", u -> u.optBoolean("buddy_open") && u.optInt("id") != id
                            && busy.stream().noneMatch(b -> b.optInt("from_id") == u.optInt("id") || b.optInt("to_id") == u.optInt("id"))), u -> row(s, u), false));
        });
        s.post("/reading-buddy/act", r -> {
            JSONObject me = r.me();
            int id = me.getInt("id"), user = r.id("user");
            String act = r.str("act");
            List<JSONObject> mine = s.where("buddies", b -> "active".equals(b.optString("status")) && (b.optInt("from_id") == id || b.optInt("to_id") == id));
            if ("toggle".equals(act)) { me.put("buddy_open", r.body.optBoolean("open")); return obj("message", ""); }
            if ("end".equals(act)) { s.table("buddies").removeAll(mine); return obj("message", "সম্পর্ক শেষ হয়েছে"); }
            if (!mine.isEmpty()) throw new StubServer.Fail(400, "has_buddy", "আপনার একজন বাডি আছেন।");
            List<JSONObject> req = s.where("buddies", b -> "pending".equals(b.optString("status")) && b.optInt("from_id") == user && b.optInt("to_id") == id);
            if ("accept".equals(act) || "decline".equals(act)) {
                if (req.isEmpty()) throw new StubServer.Fail(404, "no_request", "অনুরোধটি পাওয়া যায়নি।");
                if ("decline".equals(act)) { s.table("buddies").remove(req.get(0)); return obj("message", "অনুরোধ ফিরিয়ে দিয়েছেন"); }
                req.get(0).put("status", "active");
                s.table("buddies").removeAll(s.where("buddies", b -> "pending".equals(b.optString("status")) && (b.optInt("to_id") == id || b.optInt("from_id") == id)));
                s.notify(user, "buddy", me.optString("name") + " আপনার রিডিং বাডি হয়েছেন", "");
                return obj("message", "বাডি গ্রহণ করেছেন। শুভ পাঠ!");
            }
            JSONObject to = s.must("users", user, "সদস্যটি পাওয়া যায়নি।");
            if (user == id || !to.optBoolean("buddy_open")) throw new StubServer.Fail(400, "not_open", "এই সদস্য এখন বাডি খুঁজছেন না।");
            if (s.where("buddies", b -> b.optInt("from_id") == id && b.optInt("to_id") == user).isEmpty()) {
                s.insert("buddies", obj("from_id", id, "to_id", user, "status", "pending"));
                s.notify(user, "buddy", me.optString("name") + " আপনাকে রিডিং বাডি হওয়ার অনুরোধ পাঠিয়েছেন", "");
            }
            return obj("message", "অনুরোধ পাঠানো হয়েছে");
        });

        // ---- mentors ----
        s.get("/mentors", r -> {
            JSONObject me = r.me();
            int id = me.getInt("id");
            List<JSONObject> mine = s.where("mentorships", m -> m.optInt("mentee_id") == id);
            JSONObject o = obj("eligible", !Achievements.published(s, id, 0).isEmpty(), "i_am_mentor", me.optBoolean("mentor_available"),
                    "requests", rows(s, s.where("mentorships", m -> m.optInt("mentor_id") == id && "pending".equals(m.optString("status"))), "mentee_id"),
                    "my_mentees", rows(s, s.where("mentorships", m -> m.optInt("mentor_id") == id && "active".equals(m.optString("status"))), "mentee_id"),
                    "mentors", StubServer.array(s.where("users", u -> u.optBoolean("mentor_available")), u -> row(s, u).put("is_me", u.getInt("id") == id)
                            .put("mentees", s.where("mentorships", m -> m.optInt("mentor_id") == u.optInt("id") && "active".equals(m.optString("status"))).size()), false));
            if (!mine.isEmpty()) o.put("active".equals(mine.get(0).optString("status")) ? "my_mentor" : "pending_mentor", row(s, s.find("users", mine.get(0).optInt("mentor_id"))));
            return o;
        });
        s.post("/mentors/request", r -> {
            JSONObject me = r.me(), m = s.must("users", r.id("mentor"), "মেন্টর পাওয়া যায়নি।");
            int id = me.getInt("id");
            if (!m.optBoolean("mentor_available") || m.getInt("id") == id) throw new StubServer.Fail(400, "not_mentor", "ইনি এখন মেন্টর তালিকায় নেই।");
            if (!s.where("mentorships", x -> x.optInt("mentee_id") == id).isEmpty()) throw new StubServer.Fail(400, "has_mentor", "আপনার মেন্টর বা অপেক্ষমাণ অনুরোধ আগেই আছে।");
            s.insert("mentorships", obj("mentor_id", m.getInt("id"), "mentee_id", id, "status", "pending"));
            s.notify(m.getInt("id"), "mentor", me.optString("name") + " আপনাকে মেন্টর হওয়ার অনুরোধ পাঠিয়েছেন", "");
            return obj("message", "অনুরোধ পাঠানো হয়েছে");
        });
        s.post("/mentors/respond", r -> {
            JSONObject me = r.me();
            int id = me.getInt("id"), mentee = r.id("mentee");
            List<JSONObject> l = s.where("mentorships", m -> m.optInt("mentor_id") == id && m.optInt("mentee_id") == mentee && "pending".equals(m.optString("status")));
            if (l.isEmpty()) throw new StubServer.Fail(404, "no_request", "অনুরোধটি পাওয়া যায়নি।");
            boolean yes = r.body.optBoolean("accept");
            if (yes) l.get(0).put("status", "active"); else s.table("mentorships").remove(l.get(0));
            s.notify(mentee, "mentor", me.optString("name") + (yes ? " আপনার মেন্টর হয়েছেন" : " আপনার মেন্টর অনুরোধ ফিরিয়ে দিয়েছেন"), "");
            return obj("message", yes ? "মেন্টি গ্রহণ করেছেন" : "অনুরোধ ফিরিয়ে দিয়েছেন");
        });
        s.post("/mentors/end", r -> {
            int id = r.me().getInt("id"), mentee = r.id("mentee");
            s.table("mentorships").removeAll(s.where("mentorships", m -> mentee > 0 ? m.optInt("mentor_id") == id && m.optInt("mentee_id") == mentee : m.optInt("mentee_id") == id));
            return obj("message", "সম্পর্ক শেষ হয়েছে");
        });
        s.post("/mentors/toggle", r -> {
            JSONObject me = r.me();
            boolean on = !me.optBoolean("mentor_available");
            if (on && Achievements.published(s, me.getInt("id"), 0).isEmpty()) throw new StubServer.Fail(400, "not_eligible", "মেন্টর হতে অন্তত একটি প্রকাশিত লেখা লাগবে।");
            me.put("mentor_available", on);
            return obj("message", on ? "আপনি এখন মেন্টর তালিকায় আছেন" : "মেন্টর তালিকা থেকে সরে গেছেন");
        });

        // ---- subscriptions and commissions ----
        s.get("/subscriptions", r -> {
            JSONObject me = r.me();
            int id = me.getInt("id");
            return obj("balance", me.optInt("points"), "my_price", me.optInt("sub_price"),
                    "my_subscriptions", StubServer.array(s.where("subscriptions", o -> o.optInt("user_id") == id), o -> s.lite(s.find("users", o.optInt("author_id")))
                            .put("active", o.optLong("until") > s.now()).put("until", o.optLong("until")).put("price", s.find("users", o.optInt("author_id")).optInt("sub_price")), true),
                    "offering", StubServer.array(s.where("users", u -> u.optInt("sub_price") > 0 && u.optInt("id") != id), u -> {
                        JSONObject sub = subscription(s, id, u.getInt("id"));
                        return s.lite(u).put("price", u.optInt("sub_price")).put("active", sub != null && sub.optLong("until") > s.now());
                    }, false));
        });
        s.post("/author/{id}/subscribe", r -> {
            JSONObject me = r.me(), a = s.must("users", r.id("id"), "লেখক পাওয়া যায়নি।");
            int price = a.optInt("sub_price");
            if (price <= 0 || a.getInt("id") == me.getInt("id")) throw new StubServer.Fail(400, "no_subscription", "এই লেখক সাবস্ক্রিপশন দিচ্ছেন না।");
            JSONObject sub = subscription(s, me.getInt("id"), a.getInt("id"));
            int bal = pay(s, me, a, price, "subscription");
            if (sub == null) sub = s.insert("subscriptions", obj("user_id", me.getInt("id"), "author_id", a.getInt("id"), "until", 0));
            sub.put("price", price).put("until", Math.max(s.now(), sub.optLong("until")) + MONTH);
            s.notify(a.getInt("id"), "subscription", me.optString("name") + " আপনাকে সাবস্ক্রাইব করেছেন", "");
            return obj("balance", bal, "until", sub.getLong("until"));
        });
        s.post("/subscriptions/price", r -> {
            JSONObject me = r.me();
            int price = (int) r.num("price", -1);
            if (price != 0 && (price < 50 || price > 2000)) throw new StubServer.Fail(400, "bad_price", "দাম ৫০–২০০০ পয়েন্টের মধ্যে রাখুন, বন্ধ করতে ০ দিন।");
            me.put("sub_price", price);
            return obj("my_price", price);
        });
        s.get("/commissions", r -> {
            JSONObject me = r.me();
            int id = me.getInt("id");
            return obj("balance", me.optInt("points"),
                    "my_orders", StubServer.array(s.where("commissions", o -> o.optInt("user_id") == id), o -> s.lite(s.find("users", o.optInt("writer_id")))
                            .put("price", o.optInt("price")).put("brief", o.optString("brief")).put("time", o.optLong("time")), true),
                    "writers", StubServer.array(s.where("users", u -> u.optBoolean("commission_open") && u.optInt("commission_price") > 0 && u.optInt("id") != id),
                            u -> s.lite(u).put("price", u.optInt("commission_price")), false));
        });
        s.post("/commissions/order", r -> {
            JSONObject me = r.me(), w = s.must("users", r.id("writer"), "লেখক পাওয়া যায়নি।");
            String brief = r.need("brief", "কী নিয়ে গল্প চান, লিখুন।");
            if (!w.optBoolean("commission_open") || w.optInt("commission_price") <= 0 || w.getInt("id") == me.getInt("id"))
                throw new StubServer.Fail(400, "closed", "এই লেখক এখন কমিশন নিচ্ছেন না।");
            int bal = pay(s, me, w, w.optInt("commission_price"), "commission");
            s.insert("commissions", obj("user_id", me.getInt("id"), "writer_id", w.getInt("id"), "price", w.optInt("commission_price"), "brief", brief));
            s.notify(w.getInt("id"), "commission", me.optString("name") + " আপনাকে একটি কমিশন অর্ডার দিয়েছেন: " + brief, "");
            return obj("balance", bal, "message", "অর্ডার পাঠানো হয়েছে");
        });

        // ---- gifts ----
        s.get("/gift", r -> {
            JSONObject me = r.me();
            return obj("balance", me.optInt("points"), "min", GIFT_MIN, "max", GIFT_MAX, "daily", GIFT_DAILY, "sent_today", sentToday(s, me.getInt("id")));
        });
        s.post("/gift/send", r -> {
            JSONObject me = r.me(), to = s.must("users", r.id("to"), "সদস্যটি পাওয়া যায়নি।");
            int amount = (int) r.num("amount", 0);
            if (to.getInt("id") == me.getInt("id")) throw new StubServer.Fail(400, "self", "নিজেকে গিফট পাঠানো যায় না।");
            if (amount < GIFT_MIN || amount > GIFT_MAX) throw new StubServer.Fail(400, "bad_amount", "প্রতিবার ১০–৫০০ পয়েন্ট পাঠানো যায়।");
            if (sentToday(s, me.getInt("id")) + amount > GIFT_DAILY) throw new StubServer.Fail(400, "daily_cap", "আজকের গিফটের সীমা (১০০০ পয়েন্ট) পেরিয়ে যাবে।");
            int bal = s.points(me, -amount, "gift_sent");
            s.points(to, amount, "gift_received");
            s.notify(to.getInt("id"), "gift", me.optString("name") + " আপনাকে " + Games.bn(amount) + " পয়েন্ট গিফট পাঠিয়েছেন", "");
            return obj("balance", bal);
        });
    }

    static int chapter(StubServer s, int user, int book) {
        List<JSONObject> l = s.where("reading_progress", p -> p.optInt("user_id") == user && p.optInt("book_id") == book);
        return l.isEmpty() ? 0 : l.get(0).optInt("chapter_no");
    }

    static int sentToday(StubServer s, int user) {
        long day = s.now() - s.now() % 86400;
        int sum = 0;
        for (JSONObject l : s.where("points_log", o -> o.optInt("user_id") == user && "gift_sent".equals(o.optString("reason")) && o.optLong("time") >= day)) sum -= l.optInt("points");
        return sum;
    }
}
