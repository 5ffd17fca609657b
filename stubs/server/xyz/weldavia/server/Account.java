/*
 * Account routes of the stub server: sign-up with a mailed code, log in and out, password reset, /me and
 * the profile settings. A sign-up or reset waits in "pending" ({kind, token, code, ...}) until its mailed
 * code comes back within 15 minutes. A referral code (the referrer's username) given at sign-up makes a
 * "referrals" row, pending until an admin releases it. `user` builds the full User object the app keeps.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class Account {
    private Account() {}

    /** The profile fields that /settings shows and saves as they are. */
    private static final String[] FIELDS = {"bio", "website", "location", "occupation", "facebook", "twitter", "instagram", "linkedin", "youtube"};

    static void register(StubServer s) {
        s.post("/register", r -> {
            String name = r.need("name", "আপনার নাম লিখুন।"), username = r.need("username", "ইউজারনেম দিন।");
            String email = r.need("email", "ইমেইল দিন।").toLowerCase(), pass = r.body.optString("password");
            free(s, username, email, 0);
            JSONObject ref = null;
            if (!r.str("ref_code").isEmpty()) {
                ref = s.userByLogin(r.str("ref_code"));
                if (ref == null || ref.optBoolean("suspended") || !s.data.getJSONObject("referral").optBoolean("enabled"))
                    throw new StubServer.Fail(400, "invalid_ref_code", "রেফার কোডটি সঠিক নয়।");
            }
            JSONObject p = s.insert("pending", obj("kind", "register", "token", token(s), "code", s.code(6), "name", name,
                    "username", username, "email", email, "password", pass, "ref_id", ref == null ? 0 : ref.getInt("id")));
            return sendCode(s, p, email, "অ্যাকাউন্ট যাচাই");
        });
        s.post("/register/verify", r -> {
            JSONObject p = verify(s, r, "register");
            free(s, p.getString("username"), p.getString("email"), 0);
            JSONObject u = s.addUser(obj("username", p.getString("username"), "name", p.getString("name"), "email", p.getString("email"),
                    "password", p.getString("password"), "verified", true));
            int ref = p.optInt("ref_id");
            if (ref > 0) {
                JSONObject rule = s.data.getJSONObject("referral");
                s.insert("referrals", obj("referrer_id", ref, "user_id", u.getInt("id"), "points", rule.optInt("bonus_points"),
                        "xp", rule.optInt("bonus_xp"), "status", "pending"));
                s.notify(ref, "referral", u.getString("name") + " আপনার রেফার কোডে যোগ দিয়েছেন।", "");
            }
            return signedIn(s, u, "অ্যাকাউন্ট তৈরি হয়েছে।");
        });
        s.post("/register/resend", r -> {
            JSONObject p = pending(s, r, "register");
            p.put("code", s.code(6)).put("time", s.now());
            return sendCode(s, p, p.getString("email"), "অ্যাকাউন্ট যাচাই");
        });
        s.post("/password-reset", r -> {
            JSONObject u = s.userByLogin(r.need("login", "ইউজারনেম বা ইমেইল লিখুন।"));
            if (u == null) throw new StubServer.Fail(404, "no_user", "এই তথ্যে কোনো অ্যাকাউন্ট পাওয়া যায়নি।");
            JSONObject p = s.insert("pending", obj("kind", "reset", "token", token(s), "code", s.code(6), "user_id", u.getInt("id")));
            return sendCode(s, p, u.getString("email"), "পাসওয়ার্ড রিসেট");
        });
        s.post("/password-reset/verify", r -> {
            String pass = r.body.optString("new_password");
            if (pass.length() < 6) throw new StubServer.Fail(400, "weak_password", "নতুন পাসওয়ার্ড কমপক্ষে ৬ অক্ষরের হতে হবে।");
            JSONObject u = s.find("users", verify(s, r, "reset").getInt("user_id"));
            u.put("password", pass);
            return signedIn(s, u, "পাসওয়ার্ড বদলানো হয়েছে।");
        });
        s.post("/login", r -> {
            JSONObject u = s.userByLogin(r.str("username"));
            if (u == null || !u.optString("password").equals(r.body.optString("password")))
                throw new StubServer.Fail(403, "incorrect_password", "ইউজারনেম বা পাসওয়ার্ড সঠিক নয়।");
            if (u.optBoolean("suspended")) throw new StubServer.Fail(403, "suspended", "আপনার অ্যাকাউন্ট স্থগিত আছে।");
            return signedIn(s, u, "");
        });
        s.post("/logout", r -> {
            if (r.token != null) s.dropToken(r.token);
            return new JSONObject();
        });
        s.get("/me", r -> {
            Games.visit(s, r.me());
            return obj("user", user(s, r.me()));
        });
        s.get("/settings", r -> {
            JSONObject u = r.me();
            JSONObject o = obj("avatar", u.optString("avatar"), "display_name", u.optString("name"), "username", u.optString("username"),
                    "email", u.optString("email"));
            for (String f : FIELDS) o.put(f, u.optString(f));
            return o;
        });
        s.post("/settings", r -> {
            JSONObject u = r.me();
            String name = r.need("display_name", "নাম খালি রাখা যাবে না।"), email = r.need("email", "ইমেইল দিন।").toLowerCase();
            String pass = r.body.optString("password");
            free(s, "", email, u.getInt("id"));
            if (!pass.isEmpty() && pass.length() < 6) throw new StubServer.Fail(400, "weak_password", "পাসওয়ার্ড কমপক্ষে ৬ অক্ষরের হতে হবে।");
            u.put("name", name).put("email", email);
            for (String f : FIELDS) u.put(f, r.str(f));
            if (!pass.isEmpty()) u.put("password", pass);
            return obj("password_changed", !pass.isEmpty());
        });
    }

    /** The full User object (AppData.user): level from data.json "levels" by XP, counts and unread badges. */
    static JSONObject user(StubServer s, JSONObject u) throws Exception {
        int id = u.getInt("id"), xp = u.optInt("xp"), lv = 0;
        JSONArray levels = s.data.getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) if (xp >= levels.getJSONObject(i).getInt("xp")) lv = i;
        JSONObject next = lv + 1 < levels.length() ? levels.getJSONObject(lv + 1) : null;
        return s.lite(u).put("email", u.optString("email")).put("bio", u.optString("bio")).put("joined", u.optLong("joined"))
                .put("level", lv + 1).put("level_name", levels.getJSONObject(lv).getString("name"))
                .put("next_level", next == null ? null : obj("name", next.getString("name"), "xp", next.getInt("xp"), "points", next.getInt("xp")))
                .put("points", u.optInt("points")).put("xp", xp)
                .put("posts", s.where("stories", p -> p.optInt("author_id") == id && Stories.listed(s, p)).size())
                .put("badges", Achievements.badgeCount(s, u))
                .put("followers", s.where("follows", f -> f.optInt("followee_id") == id).size())
                .put("balance", u.optDouble("balance", 0)).put("is_admin", u.optBoolean("is_admin"))
                .put("unread_notifications", s.where("notifications", n -> n.optInt("user_id") == id && !n.optBoolean("read")).size())
                .put("unread_messages", Messages.unread(s, id));
    }

    /** 409 when the username or the e-mail belongs to a user other than `self`. */
    private static void free(StubServer s, String username, String email, int self) throws Exception {
        for (JSONObject o : s.table("users")) {
            if (o.getInt("id") == self) continue;
            if (o.optString("username").equalsIgnoreCase(username)) throw new StubServer.Fail(409, "username_exists", "এই ইউজারনেমটি আগেই নেওয়া হয়েছে।");
            if (o.optString("email").equalsIgnoreCase(email)) throw new StubServer.Fail(409, "email_exists", "এই ইমেইলে আগেই একটি অ্যাকাউন্ট আছে।");
        }
    }

    private static String token(StubServer s) { return Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong()); }

    /** Mails the pending row's code and answers the screen that opens the code form. */
    private static JSONObject sendCode(StubServer s, JSONObject p, String email, String subject) throws Exception {
        s.mail(email, subject, "আপনার যাচাই কোড: " + p.getString("code"));
        String masked = email.charAt(0) + "***" + email.substring(email.indexOf('@'));
        return obj("pending_token", p.getString("token"), "email_masked", masked, "message", "আপনার ইমেইলে ৬ সংখ্যার একটি যাচাই কোড পাঠানো হয়েছে।");
    }

    /** The pending row of this kind named by `pending_token`; 400 when there is none or its code is too old. */
    private static JSONObject pending(StubServer s, StubServer.Req r, String kind) throws Exception {
        String t = r.str("pending_token");
        List<JSONObject> l = s.where("pending", p -> kind.equals(p.optString("kind")) && t.equals(p.optString("token")));
        if (l.isEmpty() || s.now() - l.get(0).optLong("time") > 900) throw new StubServer.Fail(400, "expired", "কোডের মেয়াদ শেষ। আবার শুরু করুন।");
        return l.get(0);
    }

    /** The pending row whose mailed code matches `code`, taken out of the table. */
    private static JSONObject verify(StubServer s, StubServer.Req r, String kind) throws Exception {
        JSONObject p = pending(s, r, kind);
        if (!p.getString("code").equals(r.str("code"))) throw new StubServer.Fail(400, "invalid_code", "কোডটি সঠিক নয়। ইমেইলে পাওয়া কোডটি আবার দেখুন।");
        s.table("pending").remove(p);
        return p;
    }

    private static JSONObject signedIn(StubServer s, JSONObject u, String message) throws Exception {
        Games.visit(s, u);
        return obj("token", s.issueToken(u), "user", user(s, u), "message", message);
    }
}
