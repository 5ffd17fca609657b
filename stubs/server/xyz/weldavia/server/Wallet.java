/*
 * Points-and-money routes of the stub server (area F): the wallet (points turned into taka at data.json
 * "wallet" rate, withdrawal requests with the fee and minimum, waiting in "withdrawals" for the admin),
 * membership plans bought or extended with points, gift cards an admin issued (each redeemed once) and
 * the referral page. No real money moves: the taka balance is users.balance.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.array;
import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Wallet {
    private Wallet() {}

    private static double money(double v) { return Math.round(v * 100) / 100.0; }

    private static StubServer.Fail bad(String message) { return new StubServer.Fail(400, "rest_invalid_param", message); }

    static void register(StubServer s) throws Exception {
        // ---- wallet ----
        s.get("/wallet", r -> {
            JSONObject u = r.me();
            int id = u.getInt("id");
            List<JSONObject> moves = s.where("wallet_converts", c -> c.optInt("user_id") == id);
            moves.addAll(s.where("withdrawals", w -> w.optInt("user_id") == id));
            moves.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
            return obj("points", u.optInt("points"), "balance", u.optDouble("balance", 0), "settings", s.data.getJSONObject("wallet"),
                    "history", array(moves, m -> m.has("method")
                            ? obj("type", "withdraw", "method", m.optString("method"), "account", m.optString("account"), "amount", m.optDouble("amount"),
                                    "fee", m.optDouble("fee"), "date", m.optLong("time"), "status", m.optString("status"))
                            : obj("type", "convert", "points", m.optInt("points"), "amount", m.optDouble("amount"), "date", m.optLong("time"),
                                    "status", "converted"), true));
        });
        s.post("/wallet/convert", r -> {
            JSONObject u = r.me(), st = s.data.getJSONObject("wallet");
            int pts = (int) r.num("points", 0);
            if (pts <= 0) throw bad("পয়েন্টের পরিমাণ লিখুন।");
            double amount = money(pts / st.getDouble("rate"));
            s.points(u, -pts, "wallet_convert");
            u.put("balance", money(u.optDouble("balance", 0) + amount));
            s.insert("wallet_converts", obj("user_id", u.getInt("id"), "points", pts, "amount", amount));
            return obj("message", pts + " পয়েন্ট " + amount + " টাকায় বদলানো হয়েছে।", "points", u.optInt("points"), "balance", u.optDouble("balance"));
        });
        s.post("/wallet/withdraw", r -> {
            JSONObject u = r.me(), st = s.data.getJSONObject("wallet");
            String status = st.optString("status", "open");
            if ("closed".equals(status) || "off".equals(status)) throw bad("উইথড্র এখন বন্ধ আছে।");
            String method = r.str("method"), account = r.str("account");
            double amount = money(r.body.optDouble("amount", 0));
            boolean known = false;
            for (int i = 0; i < st.getJSONArray("methods").length(); i++) known |= method.equals(st.getJSONArray("methods").getString(i));
            if (!known) throw bad("এই পেমেন্ট মাধ্যম চালু নেই।");
            if (account.length() < 6) throw bad("অ্যাকাউন্ট নম্বরটি ঠিকমতো লিখুন।");
            if (amount <= 0 || amount < st.optDouble("min_amount", 0)) throw bad("সর্বনিম্ন " + st.optDouble("min_amount") + " টাকা তুলতে হবে।");
            if (amount > u.optDouble("balance", 0)) throw bad("ওয়ালেটে যথেষ্ট টাকা নেই।");
            double fee = money(amount * st.optDouble("fee_percent", 0) / 100);
            u.put("balance", money(u.optDouble("balance", 0) - amount));
            s.insert("withdrawals", obj("user_id", u.getInt("id"), "method", method, "account", account, "amount", amount, "fee", fee, "status", "pending"));
            return obj("message", "উইথড্র অনুরোধ পাঠানো হয়েছে। ফি বাদে পাবেন " + money(amount - fee) + " টাকা।", "balance", u.optDouble("balance"));
        });

        // ---- membership ----
        s.get("/membership", r -> {
            JSONObject u = r.me(), m = s.data.getJSONObject("membership");
            JSONArray all = m.getJSONArray("plans");
            List<JSONObject> plans = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optBoolean("active", true)) plans.add(all.getJSONObject(i));
            plans.sort((a, b) -> a.optInt("sort") - b.optInt("sort"));
            return obj("active", s.isMember(u), "until", u.optLong("member_until"), "plan_name", u.optString("member_plan"),
                    "enabled", m.optBoolean("enabled", true), "balance", u.optInt("points"), "plans", array(plans, p -> p, false));
        });
        s.post("/membership/buy", r -> {
            JSONObject u = r.me(), m = s.data.getJSONObject("membership"), plan = null;
            if (!m.optBoolean("enabled", true)) throw bad("মেম্বারশিপ কেনা এখন বন্ধ আছে।");
            JSONArray all = m.getJSONArray("plans");
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (p.optString("id").equals(r.str("plan_id")) && p.optBoolean("active", true)) plan = p;
            }
            if (plan == null) throw new StubServer.Fail(404, "not_found", "প্ল্যানটি পাওয়া যায়নি।");
            s.points(u, -plan.optInt("price"), "membership");
            long until = Math.max(u.optLong("member_until"), s.now()) + plan.optLong("days") * 86400;
            u.put("member_until", until).put("member_plan", plan.optString("name"));
            return obj("message", plan.optString("name") + " সক্রিয় — মেয়াদ শেষ " + Questions.date(until).substring(0, 10), "balance", u.optInt("points"));
        });

        // ---- gift cards (the admin issues them in AdminRoutes) ----
        s.get("/gift-cards", r -> {
            JSONObject u = r.me();
            return obj("balance", u.optInt("points"), "items", array(s.where("gift_cards", g -> g.optInt("redeemed_by") == u.optInt("id")),
                    g -> obj("code", g.optString("code"), "amount", g.optInt("amount"), "time", g.optLong("redeemed_at")), false));
        });
        s.post("/gift-cards/redeem", r -> {
            JSONObject u = r.me();
            String code = r.need("code", "কোডটি লিখুন।").toUpperCase();
            List<JSONObject> g = s.where("gift_cards", c -> code.equals(c.optString("code")));
            if (g.isEmpty()) throw bad("কোডটি সঠিক নয়।");
            if (g.get(0).optInt("redeemed_by") != 0) throw bad("এই কোডটি আগেই ব্যবহার করা হয়েছে।");
            int amount = g.get(0).optInt("amount");
            g.get(0).put("redeemed_by", u.getInt("id")).put("redeemed_at", s.now());
            return obj("message", amount + " পয়েন্ট যোগ হয়েছে!", "balance", s.points(u, amount, "gift_card"));
        });

        // ---- referral (rows are made at sign-up by Account, released by the admin) ----
        s.get("/referral", r -> {
            JSONObject u = r.me(), rule = s.data.getJSONObject("referral");
            int id = u.getInt("id");
            List<JSONObject> mine = s.where("referrals", f -> f.optInt("referrer_id") == id);
            int released = 0, pending = 0, points = 0;
            for (JSONObject f : mine) {
                if ("released".equals(f.optString("status"))) { released++; points += f.optInt("points"); }
                if ("pending".equals(f.optString("status"))) pending++;
            }
            List<JSONObject> top = new ArrayList<>();
            for (JSONObject o : s.table("users")) {
                int n = s.where("referrals", f -> f.optInt("referrer_id") == o.optInt("id") && "released".equals(f.optString("status"))).size();
                if (n > 0) top.add(s.lite(o).put("ref_count", n).put("is_me", o.optInt("id") == id));
            }
            top.sort((a, b) -> b.optInt("ref_count") - a.optInt("ref_count"));
            top = StubServer.page(top, 1, 10);
            for (int i = 0; i < top.size(); i++) top.get(i).put("rank", i + 1);
            String code = u.optString("username");
            return obj("enabled", rule.optBoolean("enabled", true), "code", code, "link", s.base().replace(StubServer.PREFIX, "") + "/?ref=" + code,
                    "bonus_points", rule.optInt("bonus_points"), "bonus_xp", rule.optInt("bonus_xp"),
                    "stats", obj("total", mine.size(), "released", released, "pending", pending, "points", points),
                    "recent", array(mine.subList(Math.max(0, mine.size() - 20), mine.size()), f -> obj("user", s.lite(s.find("users", f.optInt("user_id"))), "date", f.optLong("time"),
                            "points", f.optInt("points"), "status", f.optString("status")), true),
                    "top_referrers", array(top, t -> t, false));
        });
    }
}
