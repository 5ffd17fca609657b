/*
 * Community routes of the stub server: the paged feed ("feed_posts" with likes, "feed_comments"), groups
 * ("groups": owner, members, private) and the group-chat rooms of groups, the user's clubs and team
 * ("group_messages" by room key: "g<id>", "club<id>", "team<id>"), where a private group's chat answers 403 to
 * non-members; genre clubs (AdminRoutes.clubs) joined and left ("club_members": {cat, user_id}); the live-adda
 * schedule ("addas", an hour long from start_ts, with reminders) and its live chat ("adda_messages"); and
 * book-club events ("club_events").
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Community {
    private Community() {}

    static final int ADDA_LENGTH = 3600;

    static String name(StubServer s, int userId) { JSONObject u = s.find("users", userId); return u == null ? "" : u.optString("name"); }

    static JSONObject feedItem(StubServer s, JSONObject p, int me) throws Exception {
        JSONObject u = s.find("users", p.optInt("user_id"));
        return obj("id", p.getInt("id"), "author", s.lite(u).put("level_name", Achievements.level(s, u).getString("level_name")), "time", p.optLong("time"),
                "text", p.optString("text"), "image", "", "is_mine", p.optInt("user_id") == me, "likes", p.getJSONArray("likes").length(),
                "liked_by_me", Questions.has(p, "likes", me), "comments", s.where("feed_comments", c -> c.optInt("post_id") == p.optInt("id")).size());
    }

    /** A chat room by key: {name, kind, private, member, group_id}; 404 when there is none. */
    static JSONObject room(StubServer s, String key, JSONObject me) throws Exception {
        int id = key.replaceAll("\\D", "").isEmpty() ? 0 : Integer.parseInt(key.replaceAll("\\D", ""));
        int uid = me.getInt("id");
        if (key.startsWith("g") && s.find("groups", id) != null) {
            JSONObject g = s.find("groups", id);
            return obj("name", g.optString("name"), "kind", "custom", "private", g.optBoolean("private"), "member", Questions.has(g, "members", uid), "group_id", "" + id);
        }
        if (key.startsWith("club")) for (JSONObject c : AdminRoutes.clubs(s)) if (c.getInt("id") == id)
            return obj("name", c.optString("name") + " ক্লাব", "kind", "club", "private", false, "member", inClub(s, id, uid), "group_id", key);
        if (key.startsWith("team") && id > 0) for (int i = 0; i < Contests.teams(s).length(); i++) {
            JSONObject t = Contests.teams(s).getJSONObject(i);
            if (t.getInt("id") == id) return obj("name", t.getString("name"), "kind", "team", "private", false, "member", me.optInt("team") == id, "group_id", key);
        }
        throw new StubServer.Fail(404, "no_room", "চ্যাট রুমটি পাওয়া যায়নি।");
    }

    static boolean inClub(StubServer s, int cat, int uid) { return !clubMember(s, cat, uid).isEmpty(); }

    static List<JSONObject> clubMember(StubServer s, int cat, int uid) { return s.where("club_members", m -> m.optInt("cat") == cat && m.optInt("user_id") == uid); }

    static JSONObject roomRow(StubServer s, String key, JSONObject me) throws Exception {
        JSONObject rm = room(s, key, me);
        List<JSONObject> msgs = s.where("group_messages", m -> key.equals(m.optString("room")));
        JSONObject last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        return obj("id", key, "name", rm.getString("name"), "kind", rm.getString("kind"), "private", rm.getBoolean("private"), "joined", rm.getBoolean("member"),
                "last", last == null || rm.getBoolean("private") && !rm.getBoolean("member") ? "" : name(s, last.optInt("user_id")) + ": " + last.optString("body"),
                "messages", msgs.size(),
                "last_time", last == null ? 0 : last.optLong("time"), "group_id", rm.getString("group_id"));
    }

    static JSONObject group(StubServer s, StubServer.Req r) throws Exception { return s.must("groups", r.id("id"), "গ্রুপটি পাওয়া যায়নি।"); }

    static JSONObject session(StubServer s, JSONObject a) throws Exception {
        return obj("id", a.getInt("id"), "title", a.optString("title"), "topic", "", "start_ts", a.optLong("start_ts"), "end_ts", a.optLong("end_ts"),
                "host", obj("name", name(s, a.optInt("user_id"))));
    }

    static boolean live(StubServer s, JSONObject a) { return a.optLong("start_ts") <= s.now() && s.now() < a.optLong("end_ts"); }

    static List<JSONObject> byTime(List<JSONObject> rows, String key) {
        rows.sort((a, b) -> Long.compare(a.optLong(key), b.optLong(key)));
        return rows;
    }

    static long future(StubServer.Req r, StubServer s, String key) {
        long t = r.num(key, 0);
        if (t <= s.now()) throw new StubServer.Fail(400, "bad_time", "ভবিষ্যতের একটি সময় দিন।");
        return t;
    }

    static void register(StubServer s) {
        // ---- feed ----
        s.get("/feed", r -> {
            int me = r.user == null ? 0 : r.user.getInt("id");
            List<JSONObject> rows = new ArrayList<>(s.table("feed_posts"));
            Collections.reverse(rows);
            return obj("enabled", true, "can_post", r.user != null, "total_pages", Math.max(1, (rows.size() + 9) / 10),
                    "items", StubServer.array(StubServer.page(rows, (int) r.num("page", 1), 10), p -> feedItem(s, p, me), false));
        });
        s.post("/feed/create", r -> {
            JSONObject me = r.me();
            String text = r.need("text", "আগে কিছু লিখুন।");
            if (text.length() > 2000) throw new StubServer.Fail(400, "too_long", "পোস্টটি বেশি লম্বা — সর্বোচ্চ ২০০০ অক্ষর।");
            s.insert("feed_posts", obj("user_id", me.getInt("id"), "text", text, "likes", new JSONArray()));
            return obj("pending", false, "message", "পোস্ট প্রকাশিত হয়েছে।");
        });
        s.post("/feed/{id}/delete", r -> {
            JSONObject me = r.me(), p = s.must("feed_posts", r.id("id"), "পোস্টটি পাওয়া যায়নি।");
            if (p.optInt("user_id") != me.getInt("id")) throw new StubServer.Fail(403, "not_yours", "শুধু নিজের পোস্ট মুছতে পারবেন।");
            s.table("feed_posts").remove(p);
            s.table("feed_comments").removeAll(s.where("feed_comments", c -> c.optInt("post_id") == p.optInt("id")));
            return obj("message", "পোস্ট মুছে ফেলা হয়েছে।");
        });
        s.post("/feed/{id}/like", r -> {
            JSONObject me = r.me(), p = s.must("feed_posts", r.id("id"), "পোস্টটি পাওয়া যায়নি।");
            boolean liked = Questions.toggle(p, "likes", me.getInt("id"));
            if (liked && p.optInt("user_id") != me.getInt("id")) s.notify(p.optInt("user_id"), "love", me.optString("name") + " আপনার ফিড পোস্ট পছন্দ করেছেন", "");
            return obj("liked", liked, "likes", p.getJSONArray("likes").length());
        });
        s.get("/feed/{id}/comments", r -> {
            JSONObject p = s.must("feed_posts", r.id("id"), "পোস্টটি পাওয়া যায়নি।");
            return obj("items", StubServer.array(s.where("feed_comments", c -> c.optInt("post_id") == p.optInt("id")), c -> {
                JSONObject u = s.find("users", c.optInt("user_id"));
                return obj("author", s.lite(u), "name", s.lite(u).getString("name"), "time", c.optLong("time"), "text", c.optString("text"));
            }, false));
        });
        s.post("/feed/{id}/comment", r -> {
            JSONObject me = r.me(), p = s.must("feed_posts", r.id("id"), "পোস্টটি পাওয়া যায়নি।");
            s.insert("feed_comments", obj("post_id", p.getInt("id"), "user_id", me.getInt("id"), "text", r.need("text", "মন্তব্য লিখুন।")));
            if (p.optInt("user_id") != me.getInt("id")) s.notify(p.optInt("user_id"), "comment", me.optString("name") + " আপনার ফিড পোস্টে মন্তব্য করেছেন", "");
            return obj("held", false, "message", "মন্তব্য প্রকাশিত হয়েছে।");
        });

        // ---- groups and their chat ----
        s.get("/groups", r -> {
            int me = r.me().getInt("id");
            return obj("items", StubServer.array(s.table("groups"), g -> obj("id", "" + g.getInt("id"), "name", g.optString("name"), "desc", g.optString("desc"),
                    "owner", name(s, g.optInt("owner_id")), "members", g.getJSONArray("members").length(), "private", g.optBoolean("private"),
                    "joined", Questions.has(g, "members", me), "mine", g.optInt("owner_id") == me, "room", "g" + g.getInt("id")), true));
        });
        s.post("/groups/create", r -> {
            int me = r.me().getInt("id");
            String name = r.need("name", "গ্রুপের নাম লিখুন");
            s.insert("groups", obj("owner_id", me, "name", name, "desc", r.str("desc"), "private", r.body.optBoolean("private"), "members", new JSONArray().put(me)));
            return obj("message", "গ্রুপ তৈরি হয়েছে 🎉");
        });
        s.post("/groups/join", r -> {
            JSONObject me = r.me(), g = group(s, r);
            if (!Questions.has(g, "members", me.getInt("id"))) g.getJSONArray("members").put(me.getInt("id"));
            if (g.optInt("owner_id") != me.getInt("id")) s.notify(g.optInt("owner_id"), "group", me.optString("name") + " আপনার গ্রুপ \"" + g.optString("name") + "\"-এ যোগ দিয়েছেন", "");
            return obj("message", "গ্রুপে যোগ দিয়েছেন 🎉");
        });
        s.post("/groups/leave", r -> {
            JSONObject me = r.me(), g = group(s, r);
            if (g.optInt("owner_id") == me.getInt("id")) throw new StubServer.Fail(400, "owner", "গ্রুপের মালিক গ্রুপ ছাড়তে পারেন না।");
            if (Questions.has(g, "members", me.getInt("id"))) Questions.toggle(g, "members", me.getInt("id"));
            return obj("message", "গ্রুপ ছেড়েছেন");
        });
        s.get("/group-chat/rooms", r -> {
            JSONObject me = r.me();
            List<String> keys = new ArrayList<>();
            for (JSONObject c : AdminRoutes.clubs(s)) if (inClub(s, c.getInt("id"), me.getInt("id"))) keys.add("club" + c.getInt("id"));
            if (me.optInt("team") > 0) keys.add("team" + me.optInt("team"));
            for (JSONObject g : s.table("groups")) if (Questions.has(g, "members", me.getInt("id"))) keys.add("g" + g.getInt("id"));
            JSONArray items = new JSONArray();
            for (String k : keys) items.put(roomRow(s, k, me));
            return obj("items", items);
        });
        s.get("/group-chat/{room}", r -> {
            JSONObject me = r.me(), rm = room(s, r.str("room"), me);
            if (rm.getBoolean("private") && !rm.getBoolean("member")) throw new StubServer.Fail(403, "private_group", "এটি প্রাইভেট গ্রুপ — যোগ দিলে চ্যাট দেখা যাবে।");
            List<JSONObject> msgs = s.where("group_messages", m -> r.str("room").equals(m.optString("room")));
            return obj("messages", StubServer.array(msgs.subList(Math.max(0, msgs.size() - 100), msgs.size()), m -> {
                JSONObject u = s.find("users", m.optInt("user_id"));
                return obj("mine", m.optInt("user_id") == me.getInt("id"), "uid", m.optInt("user_id"), "author", s.lite(u).getString("name"),
                        "avatar", s.lite(u).getString("avatar"), "body", m.optString("body"), "time", m.optLong("time"));
            }, false));
        });
        s.post("/group-chat/{room}/send", r -> {
            JSONObject me = r.me();
            if (!room(s, r.str("room"), me).getBoolean("member")) throw new StubServer.Fail(403, "not_member", "মেসেজ পাঠাতে আগে যোগ দিন।");
            s.insert("group_messages", obj("room", r.str("room"), "user_id", me.getInt("id"), "body", r.need("body", "মেসেজ লিখুন।")));
            return new JSONObject();
        });

        // ---- clubs ----
        s.get("/clubs", r -> {
            int me = r.me().getInt("id");
            JSONArray items = new JSONArray(), cats = s.data.getJSONArray("categories");
            for (JSONObject c : AdminRoutes.clubs(s)) {
                if (!c.optBoolean("enabled", true)) continue;
                String slug = "";
                for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getInt("id") == c.getInt("id")) slug = cats.getJSONObject(i).optString("slug");
                String cat = slug;
                items.put(obj("id", c.getInt("id"), "name", c.optString("name"), "members", s.where("club_members", m -> m.optInt("cat") == c.optInt("id")).size(),
                        "count", s.where("stories", o -> cat.equals(o.optString("category")) && Stories.listed(s, o)).size(), "is_member", inClub(s, c.getInt("id"), me)));
            }
            return obj("items", items);
        });
        s.post("/clubs/toggle", r -> {
            int me = r.me().getInt("id"), cat = r.id("cat");
            JSONObject club = null;
            for (JSONObject c : AdminRoutes.clubs(s)) if (c.getInt("id") == cat && c.optBoolean("enabled", true)) club = c;
            if (club == null) throw new StubServer.Fail(404, "not_found", "ক্লাবটি পাওয়া যায়নি।");
            List<JSONObject> in = clubMember(s, cat, me);
            if (in.isEmpty()) s.insert("club_members", obj("cat", cat, "user_id", me)); else s.table("club_members").removeAll(in);
            return obj("is_member", in.isEmpty());
        });

        // ---- live adda and club events ----
        s.get("/adda-schedule", r -> {
            int me = r.me().getInt("id");
            return obj("items", StubServer.array(byTime(s.where("addas", a -> a.optLong("end_ts") > s.now()), "start_ts"), a -> obj("id", "" + a.getInt("id"),
                    "title", a.optString("title"), "live", live(s, a), "host", name(s, a.optInt("user_id")), "start_ts", a.optLong("start_ts"),
                    "reminding", Questions.has(a, "reminders", me)), false));
        });
        s.post("/adda-schedule/create", r -> {
            JSONObject me = r.me();
            String title = r.need("title", "আড্ডার বিষয় লিখুন।");
            long start = future(r, s, "start_ts");
            s.insert("addas", obj("user_id", me.getInt("id"), "title", title, "start_ts", start, "end_ts", start + ADDA_LENGTH, "reminders", new JSONArray().put(me.getInt("id"))));
            return obj("message", "আড্ডা তৈরি হয়েছে — আপনি হোস্ট 🎉");
        });
        s.post("/adda-schedule/remind", r -> {
            JSONObject me = r.me(), a = s.must("addas", r.id("id"), "আড্ডাটি পাওয়া যায়নি।");
            if (!Questions.has(a, "reminders", me.getInt("id"))) a.getJSONArray("reminders").put(me.getInt("id"));
            return obj("message", "আড্ডা শুরুর আগে জানিয়ে দেওয়া হবে");
        });
        s.get("/adda", r -> {
            List<JSONObject> live = s.where("addas", a -> live(s, a)), next = byTime(s.where("addas", a -> a.optLong("start_ts") > s.now()), "start_ts");
            return obj("live", live.isEmpty() ? null : session(s, live.get(live.size() - 1)), "next", next.isEmpty() ? null : session(s, next.get(0)));
        });
        s.get("/adda/messages", r -> {
            JSONObject a = s.must("addas", r.id("session"), "আড্ডাটি পাওয়া যায়নি।");
            int me = r.user == null ? 0 : r.user.getInt("id");
            long since = r.num("since", 0);
            return obj("state", live(s, a) ? "live" : a.optLong("start_ts") > s.now() ? "upcoming" : "ended", "session", session(s, a),
                    "messages", StubServer.array(s.where("adda_messages", m -> m.optInt("session_id") == a.optInt("id") && m.optInt("id") > since), m -> {
                        JSONObject u = s.find("users", m.optInt("user_id"));
                        return obj("id", m.getInt("id"), "mine", m.optInt("user_id") == me, "avatar", s.lite(u).getString("avatar"), "name", s.lite(u).getString("name"),
                                "host", m.optInt("user_id") == a.optInt("user_id"), "text", m.optString("text"));
                    }, false));
        });
        s.post("/adda/post", r -> {
            JSONObject me = r.me(), a = s.must("addas", r.id("session"), "আড্ডাটি পাওয়া যায়নি।");
            if (!live(s, a)) throw new StubServer.Fail(400, "not_live", "আড্ডা এখন লাইভ নয়");
            s.insert("adda_messages", obj("session_id", a.getInt("id"), "user_id", me.getInt("id"), "text", r.need("text", "কিছু লিখুন।")));
            return new JSONObject();
        });
        s.get("/club-events", r -> {
            int me = r.me().getInt("id");
            return obj("items", StubServer.array(byTime(s.where("club_events", e -> e.optLong("time") > s.now()), "time"), e -> obj("id", "" + e.getInt("id"),
                    "title", e.optString("title"), "desc", e.optString("desc"), "time", e.optLong("time"), "host", name(s, e.optInt("user_id")),
                    "attendees", e.getJSONArray("attendees").length(), "joined", Questions.has(e, "attendees", me), "mine", e.optInt("user_id") == me), false));
        });
        s.post("/club-events/create", r -> {
            JSONObject me = r.me();
            String title = r.need("title", "ইভেন্টের শিরোনাম লিখুন।");
            s.insert("club_events", obj("user_id", me.getInt("id"), "title", title, "desc", r.str("desc"), "time", future(r, s, "time"),
                    "attendees", new JSONArray().put(me.getInt("id"))));
            return obj("message", "ইভেন্ট তৈরি হয়েছে");
        });
        s.post("/club-events/join", r -> {
            JSONObject me = r.me(), e = s.must("club_events", r.id("id"), "ইভেন্টটি পাওয়া যায়নি।");
            if (!Questions.has(e, "attendees", me.getInt("id"))) {
                e.getJSONArray("attendees").put(me.getInt("id"));
                s.notify(e.optInt("user_id"), "event", me.optString("name") + " আপনার ইভেন্ট \"" + e.optString("title") + "\"-এ যোগ দিয়েছেন", "");
            }
            return obj("message", "ইভেন্টে যোগ দিয়েছেন");
        });
    }
}
