/*
 * Poll and quote routes of the stub server: member polls with two to five options, one vote per member
 * (+1 point) and the counts; the paged feed of published quotes and the sending of a quote, which waits
 * in the admin posts queue (quotes are "stories" rows of type "quotes", loved through /story/{id}/love).
 */
package xyz.weldavia.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class Polls {
    private Polls() {}

    /** Poll: {id, author, date, question, options, counts, total, my_vote (-1 = none)}. */
    static JSONObject poll(StubServer s, JSONObject p, JSONObject viewer) throws Exception {
        JSONArray options = p.getJSONArray("options"), counts = new JSONArray();
        for (int i = 0; i < options.length(); i++) counts.put(0);
        int mine = -1;
        List<JSONObject> votes = s.where("poll_votes", v -> v.optInt("poll_id") == p.optInt("id"));
        for (JSONObject v : votes) {
            counts.put(v.getInt("choice"), counts.getInt(v.getInt("choice")) + 1);
            if (viewer != null && v.optInt("user_id") == viewer.getInt("id")) mine = v.getInt("choice");
        }
        return StubServer.obj("id", p.getInt("id"), "author", s.lite(s.find("users", p.optInt("user_id"))), "date", Questions.date(p.optLong("time")),
                "question", p.optString("question"), "options", options, "counts", counts, "total", votes.size(), "my_vote", mine);
    }

    static void register(StubServer s) throws Exception {
        s.get("/polls", r -> StubServer.obj("items", StubServer.array(s.table("polls"), p -> poll(s, p, r.user), true)));

        s.post("/polls", r -> {
            JSONObject me = r.me();
            String question = r.str("question");
            JSONArray in = r.body.optJSONArray("options"), options = new JSONArray();
            if (in != null) for (int i = 0; i < in.length(); i++) if (!in.optString(i).trim().isEmpty()) options.put(in.optString(i).trim());
            if (question.length() < 5) throw new StubServer.Fail(400, "bad_question", "প্রশ্নটি একটু বিস্তারিত লিখুন (অন্তত ৫ অক্ষর)।");
            if (options.length() < 2 || options.length() > 5) throw new StubServer.Fail(400, "bad_options", "২ থেকে ৫টি অপশন দিতে হবে।");
            JSONObject p = s.insert("polls", StubServer.obj("user_id", me.getInt("id"), "question", question, "options", options));
            return StubServer.obj("id", p.getInt("id"), "message", "পোল প্রকাশিত হয়েছে");
        });

        s.post("/poll/{id}/vote", r -> {
            JSONObject me = r.me();
            JSONObject p = s.must("polls", r.id("id"), "পোলটি পাওয়া যায়নি।");
            int choice = (int) r.num("choice", -1);
            if (choice < 0 || choice >= p.getJSONArray("options").length()) throw new StubServer.Fail(400, "bad_choice", "অপশনটি পাওয়া যায়নি।");
            if (!s.where("poll_votes", v -> v.optInt("poll_id") == p.optInt("id") && v.optInt("user_id") == me.optInt("id")).isEmpty())
                throw new StubServer.Fail(400, "already_voted", "এই পোলে আপনি আগেই ভোট দিয়েছেন।");
            s.insert("poll_votes", StubServer.obj("poll_id", p.getInt("id"), "user_id", me.getInt("id"), "choice", choice));
            s.points(me, 1, "poll_vote");
            return poll(s, p, me).put("points", me.getInt("points"));
        });

        s.get("/quotes", r -> {
            List<JSONObject> rows = s.where("stories", q -> "quotes".equals(q.optString("type")) && "publish".equals(q.optString("status")));
            java.util.Collections.reverse(rows);
            int uid = r.user == null ? 0 : r.user.getInt("id");
            return StubServer.obj("total_pages", Math.max(1, (rows.size() + 9) / 10), "items", StubServer.array(
                    StubServer.page(rows, (int) r.num("page", 1), 10), q -> StubServer.obj("id", q.getInt("id"), "text", q.optString("text"),
                            "by", q.optString("by"), "author", s.lite(s.find("users", q.optInt("author_id"))),
                            "loves", q.getJSONArray("loves").length(), "loved_by_me", Questions.has(q, "loves", uid)), false));
        });

        s.post("/quotes", r -> {
            JSONObject me = r.me();
            String text = r.str("text");
            if (text.length() < 5) throw new StubServer.Fail(400, "bad_text", "উক্তিটি একটু বড় করে লিখুন (অন্তত ৫ অক্ষর)।");
            JSONObject q = s.insert("stories", StubServer.obj("type", "quotes", "author_id", me.getInt("id"), "title", text, "content", text,
                    "text", text, "by", r.str("by"), "status", me.optBoolean("is_admin") ? "publish" : "pending", "loves", new JSONArray()));
            return StubServer.obj("id", q.getInt("id"), "status", q.getString("status"));
        });
    }
}
