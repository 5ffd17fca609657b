/*
 * Admin tools and settings of the stub server: broadcast to all, one user or a role; certificates and gift
 * cards issued to a member; genre clubs; the home-page notices; writing prompts; membership (the purchase
 * switch, plans and members); the spin wheel and lucky draw; promote and ad settings. Each setting lives
 * where the user side reads it (see the README's stand-ins section). Every route calls r.admin() first;
 * actions answer {message, counts} through AdminQueues.done.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.AdminQueues.done;
import static xyz.weldavia.server.StubServer.array;
import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class AdminRoutes {
    private AdminRoutes() {}

    /** The genre clubs, one per category: filled from data.json "categories" the first time. */
    static List<JSONObject> clubs(StubServer s) throws Exception {
        List<JSONObject> t = s.table("clubs");
        if (t.isEmpty()) {
            JSONArray cats = s.data.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++)
                t.add(obj("id", cats.getJSONObject(i).getInt("id"), "name", cats.getJSONObject(i).getString("name"), "desc", "", "enabled", true, "time", s.now()));
        }
        return t;
    }

    private static JSONObject user(StubServer s, int id) { return s.must("users", id, "সদস্য পাওয়া যায়নি।"); }

    /** The user's role as the broadcast screen names them. */
    private static String role(StubServer s, JSONObject u) {
        if (u.optBoolean("is_admin")) return "administrator";
        return s.where("stories", p -> p.optInt("author_id") == u.optInt("id") && "publish".equals(p.optString("status"))).isEmpty() ? "subscriber" : "author";
    }

    /** A random 8-character gift-card code that no card has yet. */
    private static String giftCode(StubServer s) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(abc.charAt(s.random.nextInt(abc.length())));
        String code = b.toString();
        return s.where("gift_cards", g -> code.equals(g.optString("code"))).isEmpty() ? code : giftCode(s);
    }

    /** The next free id of a JSON array of rows. */
    private static int nextId(JSONArray rows) {
        int id = 1;
        for (int i = 0; i < rows.length(); i++) id = Math.max(id, rows.optJSONObject(i).optInt("id") + 1);
        return id;
    }

    static void register(StubServer s) throws Exception {
        s.post("/admin/broadcast", r -> {
            JSONObject me = r.admin();
            String body = r.need("body", "বার্তা লিখুন।"), aud = r.str("audience");
            int to = r.id("target_user");
            String role = r.str("target_role");
            List<JSONObject> users = s.where("users", u -> "user".equals(aud) ? u.optInt("id") == to : !"role".equals(aud) || role.equals(role(s, u)));
            for (JSONObject u : users) {
                s.notify(u.getInt("id"), "message", body, "");
                if (u != me) Messages.send(s, me.getInt("id"), u.getInt("id"), body, "sent");
            }
            return done(s, users.size() + " জনকে বার্তা পাঠানো হয়েছে।").put("sent", users.size());
        });

        s.post("/admin/certificate/issue", r -> {
            r.admin();
            JSONObject u = user(s, r.id("user_id"));
            String title = r.need("title", "সার্টিফিকেটের শিরোনাম দিন।");
            int pts = (int) r.num("points", 0);
            s.insert("certificates", obj("user_id", u.getInt("id"), "title", title, "desc", r.str("desc"), "points", pts));
            if (pts > 0) s.points(u, pts, "certificate");
            s.notify(u.getInt("id"), "badge", "অভিনন্দন! আপনি \"" + title + "\" সার্টিফিকেট পেয়েছেন।", "");
            return done(s, u.optString("name") + "-কে সার্টিফিকেট দেওয়া হয়েছে।");
        });

        s.post("/admin/gift-card/issue", r -> {
            r.admin();
            JSONObject u = user(s, r.id("user_id"));
            int amount = (int) r.num("amount", 0);
            if (amount <= 0) throw new StubServer.Fail(400, "bad_amount", "পয়েন্টের পরিমাণ দিন।");
            String code = giftCode(s);
            s.insert("gift_cards", obj("code", code, "amount", amount, "user_id", u.getInt("id"), "redeemed_by", 0, "redeemed_at", 0));
            s.notify(u.getInt("id"), "gift", "আপনি " + amount + " পয়েন্টের গিফট কার্ড পেয়েছেন! কোড: " + code, "");
            return done(s, "গিফট কার্ড তৈরি হয়েছে।").put("amount", amount).put("code", code);
        });

        // ---- clubs ----
        s.get("/admin/clubs", r -> {
            r.admin();
            JSONArray cats = s.data.getJSONArray("categories");
            return obj("items", array(clubs(s), c -> {
                String slug = "", cat = "";
                for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getInt("id") == c.getInt("id")) {
                    slug = cats.getJSONObject(i).getString("slug");
                    cat = cats.getJSONObject(i).getString("name");
                }
                String sl = slug;
                return obj("id", c.getInt("id"), "name", c.optString("name"), "category_name", cat, "desc", c.optString("desc"), "enabled", c.optBoolean("enabled", true),
                        "members", s.where("club_members", m -> m.optInt("cat") == c.optInt("id")).size(),
                        "count", s.where("stories", p -> Stories.listed(s, p) && sl.equals(p.optString("category"))).size());
            }, false));
        });
        s.post("/admin/clubs/save", r -> {
            r.admin();
            JSONObject c = null;
            for (JSONObject o : clubs(s)) if (o.getInt("id") == r.id("id")) c = o;
            if (c == null) throw new StubServer.Fail(404, "not_found", "ক্লাবটি পাওয়া যায়নি।");
            c.put("name", r.need("name", "ক্লাবের নাম দিন।")).put("desc", r.str("desc")).put("enabled", r.body.optBoolean("enabled", true));
            return done(s, "ক্লাব সেভ হয়েছে।");
        });
        s.post("/admin/clubs/create", r -> {
            r.admin();
            String name = r.need("name", "ক্লাবের নাম দিন।");
            List<JSONObject> t = clubs(s);
            JSONArray cats = s.data.getJSONArray("categories");
            int id = nextId(cats);
            cats.put(obj("id", id, "slug", "club-" + id, "name", name));
            t.add(obj("id", id, "name", name, "desc", r.str("desc"), "enabled", true, "time", s.now()));
            return done(s, "ক্লাব তৈরি হয়েছে।");
        });

        // ---- notices on /home ----
        s.get("/admin/notices", r -> {
            r.admin();
            List<JSONObject> rows = s.where("notices", n -> true);
            rows.sort((a, b) -> a.optInt("sort") - b.optInt("sort"));
            return obj("items", array(rows, n -> n, false));
        });
        s.post("/admin/notice/save", r -> {
            r.admin();
            String text = r.need("text", "নোটিশের লেখা দিন।");
            JSONObject n = r.id("id") > 0 ? s.must("notices", r.id("id"), "নোটিশটি পাওয়া যায়নি।") : s.insert("notices", new JSONObject());
            n.put("text", text).put("link", r.str("link")).put("color", r.str("color")).put("icon", r.str("icon"))
                    .put("audience", r.str("audience").isEmpty() ? "all" : r.str("audience")).put("start_ts", r.num("start_ts", 0))
                    .put("end_ts", r.num("end_ts", 0)).put("sort", r.num("sort", 0)).put("dismissible", r.body.optBoolean("dismissible", true))
                    .put("active", r.body.optBoolean("active", true));
            return done(s, "নোটিশ সেভ হয়েছে।");
        });
        s.post("/admin/notice/delete", r -> {
            r.admin();
            s.table("notices").remove(s.must("notices", r.id("id"), "নোটিশটি পাওয়া যায়নি।"));
            return done(s, "নোটিশ মুছে ফেলা হয়েছে।");
        });

        // ---- writing prompts (Contests reads them) ----
        s.get("/admin/prompts", r -> {
            r.admin();
            return obj("items", array(s.table("prompts"), p -> obj("id", String.valueOf(p.getInt("id")), "type", p.optString("type"),
                    "title", p.optString("title"), "desc", p.optString("desc"), "bonus", p.optInt("bonus"), "start_ts", p.optLong("start_ts"),
                    "end_ts", p.optLong("end_ts"), "active", p.optBoolean("active", true), "live", Contests.live(s, p)), true));
        });
        s.post("/admin/prompts/save", r -> {
            r.admin();
            String title = r.need("title", "প্রম্পটের শিরোনাম দিন।");
            JSONObject p = r.id("id") > 0 ? s.must("prompts", r.id("id"), "প্রম্পটটি পাওয়া যায়নি।") : s.insert("prompts", new JSONObject());
            p.put("type", "book".equals(r.str("type")) ? "book" : "story").put("title", title).put("desc", r.str("desc"))
                    .put("bonus", r.num("bonus", 0)).put("start_ts", r.num("start_ts", 0)).put("end_ts", r.num("end_ts", 0))
                    .put("active", r.body.optBoolean("active", true));
            return done(s, "প্রম্পট সেভ হয়েছে।");
        });
        s.post("/admin/prompts/delete", r -> {
            r.admin();
            s.table("prompts").remove(s.must("prompts", r.id("id"), "প্রম্পটটি পাওয়া যায়নি।"));
            return done(s, "প্রম্পট মুছে ফেলা হয়েছে।");
        });

        // ---- membership ----
        s.get("/admin/membership", r -> {
            r.admin();
            JSONObject m = s.data.getJSONObject("membership");
            return obj("enabled", m.optBoolean("enabled", true), "plans", m.getJSONArray("plans"),
                    "members", array(s.where("users", u -> u.optLong("member_until") > 0), u -> obj("user", s.lite(u),
                            "plan", u.optString("member_plan"), "until", u.optLong("member_until"), "active", s.isMember(u)), false));
        });
        s.post("/admin/membership/toggle", r -> {
            r.admin();
            boolean on = r.body.optBoolean("enabled");
            s.data.getJSONObject("membership").put("enabled", on);
            return done(s, on ? "মেম্বারশিপ কেনা চালু হয়েছে।" : "মেম্বারশিপ কেনা বন্ধ হয়েছে।");
        });
        s.post("/admin/membership/plan/save", r -> {
            r.admin();
            JSONArray plans = s.data.getJSONObject("membership").getJSONArray("plans");
            JSONObject p = null;
            for (int i = 0; i < plans.length(); i++) if (r.body.has("id") && plans.getJSONObject(i).optInt("id") == r.id("id")) p = plans.getJSONObject(i);
            if (p == null) plans.put(p = obj("id", nextId(plans)));
            JSONArray bens = new JSONArray();
            for (String b : r.str("benefits").split("\n")) if (!b.trim().isEmpty()) bens.put(b.trim());
            p.put("name", r.need("name", "প্ল্যানের নাম দিন।")).put("price", r.num("price", 0)).put("days", Math.max(1, r.num("days", 30)))
                    .put("badge", r.str("badge")).put("benefits", bens).put("active", r.body.optBoolean("active", true)).put("sort", r.num("sort", 0));
            return done(s, "প্ল্যান সেভ হয়েছে।");
        });
        s.post("/admin/membership/plan/delete", r -> {
            r.admin();
            JSONArray plans = s.data.getJSONObject("membership").getJSONArray("plans");
            for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).optInt("id") == r.id("id")) { plans.remove(i); break; }
            return done(s, "প্ল্যান মুছে ফেলা হয়েছে।");
        });
        s.post("/admin/membership/member/act", r -> {
            r.admin();
            JSONObject u = user(s, r.id("user_id"));
            String act = r.str("act");
            long day = 86400, days = r.num("days", 0);
            if ("revoke".equals(act)) {
                u.put("member_until", s.now());
                s.notify(u.getInt("id"), "premium", "আপনার মেম্বারশিপ বাতিল করা হয়েছে।", "");
                return done(s, u.optString("name") + "-এর মেম্বারশিপ বাতিল হয়েছে।");
            }
            if (days < 1) throw new StubServer.Fail(400, "bad_days", "দিনের সংখ্যা দিন।");
            u.put("member_until", ("extend".equals(act) ? Math.max(u.optLong("member_until"), s.now()) : s.now()) + days * day);
            if ("grant".equals(act)) u.put("member_plan", "অ্যাডমিন প্রদত্ত");
            s.notify(u.getInt("id"), "premium", "অ্যাডমিন আপনাকে " + days + " দিনের মেম্বারশিপ দিয়েছেন।", "");
            return done(s, u.optString("name") + "-এর মেম্বারশিপ " + days + " দিন বাড়ানো হয়েছে।");
        });

        // ---- spin wheel and lucky draw (Games reads them) ----
        s.get("/admin/game-settings", r -> {
            r.admin();
            JSONArray prizes = s.data.getJSONArray("spin_prizes"), out = new JSONArray();
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject p = prizes.getJSONObject(i);
                String type = p.optInt("points") > 0 ? "points" : p.optInt("freeze") > 0 ? "freeze" : "none";
                out.put(obj("label", p.optString("label"), "type", type, "amount", p.optInt("points") + p.optInt("freeze"), "weight", p.optInt("weight")));
            }
            JSONObject lucky = s.data.getJSONObject("lucky_draw");
            return obj("spin", obj("enabled", s.data.optBoolean("spin_enabled", true), "prizes", out),
                    "lucky", obj("enabled", lucky.optBoolean("enabled", true), "prize", lucky.optInt("prize"), "ticket_cost", lucky.optInt("ticket_cost")));
        });
        s.post("/admin/game-settings/save", r -> {
            r.admin();
            JSONObject spin = r.body.getJSONObject("spin"), lucky = r.body.getJSONObject("lucky");
            JSONArray in = spin.getJSONArray("prizes"), prizes = new JSONArray();
            if (in.length() == 0) throw new StubServer.Fail(400, "no_prizes", "অন্তত একটি পুরস্কার দিন।");
            for (int i = 0; i < in.length(); i++) {
                JSONObject p = in.getJSONObject(i), o = obj("label", p.optString("label"), "type", p.optString("type"), "amount", p.optInt("amount"),
                        "weight", Math.max(1, p.optInt("weight")));
                if ("points".equals(p.optString("type"))) o.put("points", p.optInt("amount"));
                if ("freeze".equals(p.optString("type"))) o.put("freeze", Math.max(1, p.optInt("amount")));
                prizes.put(o);
            }
            s.data.put("spin_prizes", prizes).put("spin_enabled", spin.optBoolean("enabled", true));
            s.data.getJSONObject("lucky_draw").put("enabled", lucky.optBoolean("enabled", true)).put("prize", lucky.optInt("prize"))
                    .put("ticket_cost", lucky.optInt("ticket_cost"));
            return done(s, "গেম সেটিংস সেভ হয়েছে।");
        });

        // ---- promote and ad settings ----
        s.get("/admin/promote-settings", r -> { r.admin(); return s.data.getJSONObject("promote_settings"); });
        s.post("/admin/promote-settings/save", r -> {
            r.admin();
            JSONObject p = s.data.getJSONObject("promote_settings");
            for (String k : new String[] {"post_enabled", "book_enabled"}) p.put(k, r.body.optBoolean(k, true));
            for (String k : new String[] {"post_price", "post_hours", "book_price", "book_hours"}) p.put(k, r.num(k, p.optInt(k)));
            return done(s, "প্রমোট সেটিংস সেভ হয়েছে।");
        });
        s.post("/admin/ads-settings/save", r -> {
            r.admin();
            JSONObject a = s.find("ads_settings", 1);
            for (String k : new String[] {"startio_enabled", "interstitial_enabled", "show_ads_to_premium"}) a.put(k, r.body.optBoolean(k));
            for (String k : new String[] {"startio_app_id", "banner_network", "interstitial_network"}) a.put(k, r.str(k));
            a.put("interstitial_every", Math.max(1, r.num("interstitial_every", 1)));
            return done(s, "বিজ্ঞাপন সেটিংস সেভ হয়েছে।");
        });
    }
}
