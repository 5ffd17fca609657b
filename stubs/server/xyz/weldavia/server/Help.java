/*
 * Help routes of the stub server: support tickets (a thread of messages the admin answers in
 * AdminQueues), appeals of the user's rejected or hidden content (the admin settles them in AdminQueues),
 * and the newsletter list of e-mail addresses.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.array;
import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Help {
    private Help() {}

    /** The user's content that may be appealed: {type, id, title, why}. */
    private static List<JSONObject> appealable(StubServer s, int me) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : s.where("stories", o -> o.optInt("author_id") == me && ("rejected".equals(o.optString("status")) || "hidden".equals(o.optString("status")))))
            out.add(obj("type", o.optString("type", "post"), "id", o.getInt("id"), "title", o.optString("title"),
                    "why", "hidden".equals(o.optString("status")) ? "রিপোর্টের কারণে লুকানো হয়েছে" : o.optString("reject_reason")));
        for (JSONObject q : s.where("questions", q -> q.optInt("user_id") == me && "rejected".equals(q.optString("status"))))
            out.add(obj("type", "question", "id", q.getInt("id"), "title", q.optString("title"), "why", "প্রশ্নটি প্রত্যাখ্যাত হয়েছে"));
        for (JSONObject b : s.where("books", b -> b.optInt("author_id") == me && b.optBoolean("hidden")))
            out.add(obj("type", "book", "id", b.getInt("id"), "title", b.optString("title"), "why", "রিপোর্টের কারণে লুকানো হয়েছে"));
        return out;
    }

    private static boolean open(StubServer s, int me, String type, int oid) {
        return !s.where("appeals", a -> a.optInt("user_id") == me && type.equals(a.optString("type")) && a.optInt("oid") == oid
                && "pending".equals(a.optString("status"))).isEmpty();
    }

    static void register(StubServer s) {
        // ---- support tickets ----
        s.get("/support", r -> {
            int me = r.me().getInt("id");
            return obj("items", array(s.where("support_tickets", t -> t.optInt("user_id") == me), t -> obj("id", String.valueOf(t.getInt("id")),
                    "status", t.optString("status"), "subject", t.optString("subject"), "messages", t.getJSONArray("messages"), "time", t.optLong("time")), true));
        });
        s.post("/support/create", r -> {
            JSONObject u = r.me();
            String subject = r.need("subject", "বিষয় লিখুন।"), body = r.need("body", "বিস্তারিত লিখুন।");
            JSONObject t = s.insert("support_tickets", obj("user_id", u.getInt("id"), "subject", subject, "status", "open",
                    "messages", new JSONArray().put(obj("from", "user", "body", body, "time", s.now()))));
            return obj("id", String.valueOf(t.getInt("id")), "message", "টিকিট #" + t.getInt("id") + " খোলা হয়েছে। শিগগির উত্তর পাবেন।");
        });
        s.post("/support/{id}/reply", r -> {
            JSONObject u = r.me(), t = s.must("support_tickets", r.id("id"), "টিকিটটি পাওয়া যায়নি।");
            if (t.optInt("user_id") != u.getInt("id")) throw new StubServer.Fail(404, "not_found", "টিকিটটি পাওয়া যায়নি।");
            if ("closed".equals(t.optString("status"))) throw new StubServer.Fail(400, "closed", "টিকিটটি বন্ধ হয়ে গেছে।");
            t.getJSONArray("messages").put(obj("from", "user", "body", r.need("body", "বার্তা লিখুন।"), "time", s.now()));
            t.put("status", "open");
            return obj("message", "বার্তা পাঠানো হয়েছে।");
        });

        // ---- appeals ----
        s.get("/appeals", r -> {
            int me = r.me().getInt("id");
            List<JSONObject> items = appealable(s, me);
            for (JSONObject it : items) it.put("appeal_open", open(s, me, it.getString("type"), it.getInt("id")));
            return obj("items", array(items, it -> it, false), "my_appeals", array(s.where("appeals", a -> a.optInt("user_id") == me), a -> {
                JSONObject t = s.find(a.optString("type").startsWith("question") ? "questions" : a.optString("type").startsWith("book") ? "books" : "stories", a.optInt("oid"));
                return obj("title", t == null ? "" : t.optString("title"), "status", a.optString("status"), "msg", a.optString("msg"), "time", a.optLong("time"));
            }, true));
        });
        s.post("/appeals/submit", r -> {
            int me = r.me().getInt("id"), oid = r.id("oid");
            String type = r.str("type"), msg = r.str("msg");
            if (msg.length() < 5) throw new StubServer.Fail(400, "rest_invalid_param", "আপিলের কারণ একটু বিস্তারিত লিখুন।");
            boolean ok = false;
            for (JSONObject it : appealable(s, me)) ok |= it.getString("type").equals(type) && it.getInt("id") == oid;
            if (!ok) throw new StubServer.Fail(400, "not_appealable", "এই লেখার জন্য আপিল করা যায় না।");
            if (open(s, me, type, oid)) throw new StubServer.Fail(400, "appeal_open", "এই লেখার আপিল ইতিমধ্যে চলছে।");
            s.insert("appeals", obj("user_id", me, "type", type, "oid", oid, "msg", msg, "status", "pending"));
            return obj("message", "আপিল পাঠানো হয়েছে। অ্যাডমিন দেখে সিদ্ধান্ত জানাবেন।");
        });

        // ---- newsletter ----
        s.post("/newsletter", r -> {
            String email = r.need("email", "ইমেইল লিখুন।").toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new StubServer.Fail(400, "bad_email", "সঠিক ইমেইল ঠিকানা লিখুন।");
            if (!s.where("newsletter", n -> email.equals(n.optString("email"))).isEmpty()) return obj("message", "এই ইমেইল আগেই সাবস্ক্রাইব করা আছে।");
            s.insert("newsletter", obj("email", email, "user_id", r.user == null ? 0 : r.user.getInt("id")));
            return obj("message", "সাবস্ক্রাইব হয়েছে! প্রতি শুক্রবার সেরা লেখাগুলো " + email + "-এ যাবে।");
        });
    }
}
