/*
 * Message routes of the stub server: private chat ("messages": {from_id, to_id, body, voice_url, voice_seconds,
 * read, status}), where a text with a link stays "pending", seen only by its sender, until an admin lets it
 * through ("sent"); voice messages stored as files; notifications and marking them read; the
 * user's own activity log; and the comments left on the user's stories.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Messages {
    private Messages() {}

    /** A web address in a message: such messages wait for an admin. */
    static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.|\\b[a-z0-9-]+\\.(com|net|org|info|io|me|ly|bd|xyz)\\b)");

    /** A short Bengali label for each reason that the server writes to the points log. */
    static final Map<String, String> REASONS = new HashMap<>();
    static {
        String[] kv = {"badge", "ব্যাজ বোনাস", "post_approved", "লেখা অনুমোদন", "prompt_bonus", "প্রম্পট বোনাস", "referral", "রেফার বোনাস",
                "admin", "অ্যাডমিনের সমন্বয়", "certificate", "সার্টিফিকেট", "subscription", "সাবস্ক্রিপশন", "subscription_income", "সাবস্ক্রিপশনের আয়",
                "commission", "কমিশন অর্ডার", "commission_income", "কমিশনের আয়", "gift_sent", "গিফট পাঠানো", "gift_received", "গিফট পাওয়া",
                "book_quiz", "বইয়ের কুইজ", "lucky_draw", "লাকি ড্র", "word_game", "শব্দের খেলা", "spin", "স্পিন হুইল", "mission", "দৈনিক মিশন",
                "challenge", "সাপ্তাহিক চ্যালেঞ্জ", "season_pass", "সিজন পাস", "poll_vote", "পোলে ভোট", "question", "প্রশ্ন করা",
                "bounty_held", "বাউন্টি জমা", "bounty_refund", "বাউন্টি ফেরত", "bounty", "বাউন্টি জয়", "answer", "উত্তর দেওয়া", "quiz", "কুইজ",
                "battle", "কুইজ ব্যাটল", "shop_buy", "শপে কেনা", "post_promote", "লেখা প্রমোট", "book_promote", "বই প্রমোট", "tip_sent", "টিপ দেওয়া",
                "tip_received", "টিপ পাওয়া", "unlock", "অধ্যায় আনলক", "unlock_sale", "আনলকের আয়", "reading", "পড়ার পুরস্কার",
                "wallet_convert", "ওয়ালেটে রূপান্তর", "membership", "সদস্যপদ", "gift_card", "গিফট কার্ড", "theme_contest", "থিম প্রতিযোগিতা",
                "prompt_winner", "প্রম্পট বিজয়ী", "best_of_week", "সপ্তাহের সেরা লেখা", "team_bonus", "টিম বোনাস"};
        for (int i = 0; i < kv.length; i += 2) REASONS.put(kv[i], kv[i + 1]);
    }

    /** The messages `me` sees with `other`, oldest first: delivered ones, and `me`'s own still held. */
    static List<JSONObject> thread(StubServer s, int me, int other) {
        return s.where("messages", m -> m.optInt("from_id") == me && m.optInt("to_id") == other && !"rejected".equals(m.optString("status"))
                || m.optInt("from_id") == other && m.optInt("to_id") == me && "sent".equals(m.optString("status")));
    }

    static int unread(StubServer s, int me) {
        return s.where("messages", m -> m.optInt("to_id") == me && "sent".equals(m.optString("status")) && !m.optBoolean("read")).size();
    }

    static void register(StubServer s) {
        s.get("/inbox", r -> {
            int me = r.me().getInt("id");
            Map<Integer, JSONObject> last = new LinkedHashMap<>();
            for (JSONObject m : s.where("messages", m -> m.optInt("from_id") == me || m.optInt("to_id") == me)) last.put(m.optInt("from_id") == me ? m.optInt("to_id") : m.optInt("from_id"), null);
            for (int other : new ArrayList<>(last.keySet())) {
                List<JSONObject> th = thread(s, me, other);
                if (th.isEmpty()) last.remove(other); else last.put(other, th.get(th.size() - 1));
            }
            List<Integer> ids = new ArrayList<>(last.keySet());
            ids.sort((a, b) -> Long.compare(last.get(b).optLong("time"), last.get(a).optLong("time")));
            JSONArray items = new JSONArray();
            for (int other : ids) {
                JSONObject m = last.get(other);
                String text = m.optString("voice_url").isEmpty() ? m.optString("body") : "🎙️ ভয়েস মেসেজ";
                items.put(obj("user", s.lite(s.find("users", other)), "time", m.optLong("time"), "last", text, "last_mine", m.optInt("from_id") == me,
                        "last_pending", "pending".equals(m.optString("status")), "unread", s.where("messages", x -> x.optInt("from_id") == other && x.optInt("to_id") == me
                        && "sent".equals(x.optString("status")) && !x.optBoolean("read")).size()));
            }
            return obj("total_unread", unread(s, me), "items", items);
        });

        s.get("/inbox/{userId}", r -> {
            int me = r.me().getInt("id"), other = r.id("userId");
            JSONObject u = s.must("users", other, "সদস্যটি পাওয়া যায়নি।");
            for (JSONObject m : thread(s, me, other)) if (m.optInt("to_id") == me) m.put("read", true);
            return obj("total_unread", unread(s, me), "user", s.lite(u), "messages", StubServer.array(thread(s, me, other), m -> obj("mine", m.optInt("from_id") == me,
                    "body", m.optString("body"), "pending", "pending".equals(m.optString("status")), "time", m.optLong("time"), "voice_url", m.optString("voice_url"),
                    "voice_seconds", m.optInt("voice_seconds")), false));
        });

        s.post("/inbox/{userId}", r -> {
            JSONObject me = r.me(), to = recipient(s, r);
            String body = r.need("body", "মেসেজ লিখুন।");
            String status = LINK.matcher(body).find() ? "pending" : "sent";
            send(s, me.getInt("id"), to.getInt("id"), body, status);
            return obj("status", status, "message", "sent".equals(status) ? "" : "লিংক থাকায় মেসেজটি অ্যাডমিনের অনুমোদনের অপেক্ষায় আছে।");
        });

        s.post("/inbox/{userId}/voice", r -> {
            JSONObject me = r.me(), to = recipient(s, r);
            int secs = (int) r.num("seconds", 0);
            if (secs < 1 || secs > 120) throw new StubServer.Fail(400, "bad_length", "ভয়েস মেসেজ ১ থেকে ১২০ সেকেন্ডের হতে হবে।");
            String url = s.saveImage(r.need("audio_base64", "ভয়েস পাওয়া যায়নি।"));
            s.insert("messages", obj("from_id", me.getInt("id"), "to_id", to.getInt("id"), "body", "", "voice_url", url, "voice_seconds", secs, "read", false, "status", "sent"));
            return obj("message", "ভয়েস মেসেজ পাঠানো হয়েছে");
        });

        s.get("/notifications", r -> {
            int me = r.me().getInt("id");
            List<JSONObject> mine = s.where("notifications", n -> n.optInt("user_id") == me);
            return obj("unread", s.where("notifications", n -> n.optInt("user_id") == me && !n.optBoolean("read")).size(),
                    "items", StubServer.array(mine.subList(Math.max(0, mine.size() - 50), mine.size()), n -> obj("read", n.optBoolean("read"),
                            "who_avatar", "", "type", n.optString("type"), "text", n.optString("text"), "time", n.optLong("time"), "link", n.optString("link")), true));
        });

        s.post("/notifications/read", r -> {
            int me = r.me().getInt("id");
            for (JSONObject n : s.where("notifications", n -> n.optInt("user_id") == me)) n.put("read", true);
            return obj("unread", 0);
        });

        s.get("/activity", r -> {
            int me = r.me().getInt("id");
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject st : s.where("stories", o -> o.optInt("author_id") == me && Stories.listed(s, o)))
                items.add(obj("type", "post", "text", "আপনার লেখা \"" + st.optString("title") + "\" প্রকাশিত হয়েছে", "time", st.optLong("time"), "link", "/story/" + st.getInt("id")));
            for (JSONObject c : s.where("comments", o -> o.optInt("user_id") == me)) {
                JSONObject st = s.find("stories", c.optInt("story_id"));
                items.add(obj("type", "comment", "text", "\"" + (st == null ? "" : st.optString("title")) + "\"-এ মন্তব্য করেছেন: " + c.optString("text"),
                        "time", c.optLong("time"), "link", "/story/" + c.optInt("story_id")));
            }
            for (JSONObject f : s.where("follows", o -> o.optInt("follower_id") == me)) {
                JSONObject u = s.find("users", f.optInt("followee_id"));
                items.add(obj("type", "follow", "text", (u == null ? "" : u.optString("name")) + "-কে ফলো করেছেন", "time", f.optLong("time"), "link", ""));
            }
            for (JSONObject p : s.where("points_log", o -> o.optInt("user_id") == me))
                items.add(obj("type", "point", "text", (p.optInt("points") > 0 ? "+" : "") + Games.bn(p.optInt("points")) + " পয়েন্ট · "
                        + REASONS.getOrDefault(p.optString("reason"), p.optString("reason")),
                        "time", p.optLong("time"), "link", ""));
            items.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            return obj("items", StubServer.array(StubServer.page(items, 1, 50), o -> o, false));
        });

        s.get("/comments-inbox", r -> {
            int me = r.me().getInt("id");
            List<JSONObject> rows = s.where("comments", c -> c.optInt("user_id") != me && s.find("stories", c.optInt("story_id")) != null
                    && s.find("stories", c.optInt("story_id")).optInt("author_id") == me);
            return obj("items", StubServer.array(rows.subList(Math.max(0, rows.size() - 30), rows.size()), c -> {
                JSONObject u = s.find("users", c.optInt("user_id"));
                return obj("id", c.getInt("id"), "author", u == null ? "" : u.optString("name"), "avatar", u == null ? "" : u.optString("avatar"),
                        "post_id", c.optInt("story_id"), "post_title", s.find("stories", c.optInt("story_id")).optString("title"), "text", c.optString("text"),
                        "time", c.optLong("time"));
            }, true));
        });
    }

    /** Stores a text message: "sent", or "pending" while it waits for an admin. */
    static void send(StubServer s, int from, int to, String body, String status) throws Exception {
        s.insert("messages", obj("from_id", from, "to_id", to, "body", body, "voice_url", "", "voice_seconds", 0, "read", false, "status", status));
    }

    /** The other member of a chat: 404 when missing, 400 for oneself. */
    static JSONObject recipient(StubServer s, StubServer.Req r) throws Exception {
        JSONObject to = s.must("users", r.id("userId"), "সদস্যটি পাওয়া যায়নি।");
        if (to.getInt("id") == r.me().getInt("id")) throw new StubServer.Fail(400, "self", "নিজেকে মেসেজ পাঠানো যায় না।");
        return to;
    }
}
