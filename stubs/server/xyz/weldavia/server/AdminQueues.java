/*
 * Admin moderation queues of the stub server: the dashboard counts and every queue filled by what users do
 * in the app (pending posts and quotes, appeals, messages held for links, reports, Q&A, referral bonuses,
 * withdrawals, support tickets) with its actions, and the user manager (search, points, suspend). Every
 * route calls r.admin() first; every action answers {message, counts} with the pending count per queue.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.array;
import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AdminQueues {
    private AdminQueues() {}

    /** Pending items per queue, as Admin.java reads them. */
    static JSONObject counts(StubServer s) throws Exception {
        return obj("posts", pending(s, false).size(), "quotes", pending(s, true).size(),
                "messages", s.where("messages", m -> "pending".equals(m.optString("status"))).size(),
                "withdraw", s.where("withdrawals", w -> "pending".equals(w.optString("status"))).size(),
                "referrals", s.where("referrals", f -> "pending".equals(f.optString("status"))).size(),
                "qna", s.where("questions", q -> "pending".equals(q.optString("status"))).size() + reported(s, true).size(),
                "reports", reported(s, false).size(),
                "appeals", s.where("appeals", a -> "pending".equals(a.optString("status"))).size());
    }

    /** An action's reply: the message toasted and the fresh counts. */
    static JSONObject done(StubServer s, String message) throws Exception { return obj("message", message, "counts", counts(s)); }

    private static List<JSONObject> pending(StubServer s, boolean quotes) {
        return s.where("stories", o -> "pending".equals(o.optString("status")) && quotes == "quotes".equals(o.optString("type")));
    }

    /** Open reports grouped by their content ("kind:id"), those of questions or of everything else. */
    private static Map<String, List<JSONObject>> reported(StubServer s, boolean questions) {
        Map<String, List<JSONObject>> m = new LinkedHashMap<>();
        for (JSONObject r : s.where("reports", r -> "open".equals(r.optString("status")) && questions == "question".equals(r.optString("kind"))))
            m.computeIfAbsent(r.optString("kind") + ":" + r.optInt("target_id"), k -> new ArrayList<>()).add(r);
        return m;
    }

    private static void resolve(StubServer s, String kind, int id) throws Exception {
        for (JSONObject r : s.where("reports", r -> kind.equals(r.optString("kind")) && r.optInt("target_id") == id)) r.put("status", "resolved");
    }

    private static JSONObject user(StubServer s, int id) { return s.must("users", id, "সদস্য পাওয়া যায়নি।"); }

    /** The stories row, question or book a report or appeal names, or null. */
    private static JSONObject target(StubServer s, String type, int id) {
        return s.find(type.startsWith("question") ? "questions" : type.startsWith("book") ? "books" : "stories", id);
    }

    private static int owner(JSONObject t) { return t.has("author_id") ? t.optInt("author_id") : t.optInt("user_id"); }

    static void register(StubServer s) throws Exception {
        s.get("/admin/summary", r -> { r.admin(); return obj("counts", counts(s)); });

        // ---- posts and quotes ----
        s.get("/admin/pending-posts", r -> {
            r.admin();
            List<JSONObject> rows = pending(s, false);
            rows.addAll(pending(s, true));
            return obj("items", array(rows, p -> {
                String text = p.optString("content").replaceAll("<[^>]*>", " ").trim();
                JSONObject book = s.find("books", p.optInt("book_id"));
                return obj("id", p.getInt("id"), "type", p.optString("type", "post"), "title", p.optString("title"), "excerpt", p.optString("excerpt"),
                        "content", p.optString("content"), "image", p.optString("cover"), "words", text.isEmpty() ? 0 : text.split("\\s+").length,
                        "book_title", book == null ? "" : book.optString("title"), "chapter_no", p.optInt("chapter_no"),
                        "is_premium", p.optBoolean("premium"), "premium_price", p.optInt("premium_price"), "scheduled_ts", p.optLong("publish_at"),
                        "author", s.lite(s.find("users", p.optInt("author_id"))), "time", p.optLong("time"));
            }, false));
        });
        s.post("/admin/post/approve", r -> {
            r.admin();
            JSONObject p = s.must("stories", r.id("id"), "লেখাটি পাওয়া যায়নি।");
            if (!"pending".equals(p.optString("status"))) throw new StubServer.Fail(400, "not_pending", "লেখাটি আর অপেক্ষমাণ নেই।");
            p.put("status", p.optLong("publish_at") > s.now() ? "future" : "publish");
            int pts = s.data.optInt("post_approve_points");
            s.points(user(s, p.optInt("author_id")), pts, "post_approved");
            s.notify(p.optInt("author_id"), "post", "আপনার লেখা \"" + p.optString("title") + "\" অনুমোদিত হয়েছে! +" + pts + " পয়েন্ট", "/story/" + p.getInt("id"));
            // The prompt the story (or its book) was written for pays its bonus once to each writer.
            JSONObject book = s.find("books", p.optInt("book_id"));
            String prompt = p.optString("prompt_id").isEmpty() && book != null ? book.optString("prompt_id") : p.optString("prompt_id");
            JSONObject pr = prompt.matches("\\d+") ? s.find("prompts", Integer.parseInt(prompt)) : null;
            if (pr != null && pr.optInt("bonus") > 0 && Contests.once(s, "prompt_bonus:" + prompt + ":" + p.optInt("author_id")))
                Contests.pay(s, p.optInt("author_id"), pr.optInt("bonus"), "prompt_bonus", "প্রম্পটের লেখা অনুমোদিত হয়েছে! বোনাস +" + Games.bn(pr.optInt("bonus")) + " পয়েন্ট");
            return done(s, "লেখাটি অনুমোদিত হয়েছে।");
        });
        s.post("/admin/post/reject", r -> {
            r.admin();
            JSONObject p = s.must("stories", r.id("id"), "লেখাটি পাওয়া যায়নি।");
            String reason = r.need("reason", "কারণ লিখতে হবে।");
            p.put("status", "rejected").put("reject_reason", reason);
            s.notify(p.optInt("author_id"), "post", "আপনার লেখা \"" + p.optString("title") + "\" অনুমোদিত হয়নি। কারণ: " + reason, "");
            return done(s, "লেখাটি রিজেক্ট করা হয়েছে।");
        });

        // ---- appeals ----
        s.get("/admin/appeals", r -> {
            r.admin();
            return obj("items", array(s.where("appeals", a -> "pending".equals(a.optString("status"))), a -> {
                JSONObject t = target(s, a.optString("type"), a.optInt("oid"));
                return obj("id", String.valueOf(a.getInt("id")), "type", a.optString("type"), "title", t == null ? "" : t.optString("title"),
                        "user", s.lite(s.find("users", a.optInt("user_id"))), "time", a.optLong("time"), "msg", a.optString("msg"));
            }, false));
        });
        s.post("/admin/appeal/act", r -> {
            r.admin();
            JSONObject a = s.must("appeals", r.id("id"), "আপিলটি পাওয়া যায়নি।");
            boolean ok = r.body.optBoolean("approve");
            JSONObject t = target(s, a.optString("type"), a.optInt("oid"));
            if (ok && t != null) {
                if (a.optString("type").startsWith("question")) { if ("rejected".equals(t.optString("status"))) Questions.publish(s, t); }
                else if (a.optString("type").startsWith("book")) t.put("hidden", false);
                else t.put("status", "publish");
            }
            a.put("status", ok ? "approved" : "rejected");
            String title = t == null ? "" : "\"" + t.optString("title") + "\" ";
            s.notify(a.optInt("user_id"), "post", ok ? "আপনার আপিল গ্রহণ করা হয়েছে — " + title + "আবার প্রকাশিত হয়েছে।"
                    : "আপনার " + title + "আপিলটি নাকচ করা হয়েছে।", "");
            return done(s, ok ? "আপিল গ্রহণ করা হয়েছে।" : "আপিল বাতিল করা হয়েছে।");
        });

        // ---- messages held for their links ----
        s.get("/admin/messages", r -> {
            r.admin();
            return obj("items", array(s.where("messages", m -> "pending".equals(m.optString("status"))), m -> obj("id", m.getInt("id"),
                    "from", s.lite(s.find("users", m.optInt("from_id"))), "to", s.lite(s.find("users", m.optInt("to_id"))),
                    "time", m.optLong("time"), "body", m.optString("body")), false));
        });
        s.post("/admin/message/act", r -> {
            r.admin();
            JSONObject m = s.must("messages", r.id("id"), "মেসেজটি পাওয়া যায়নি।");
            boolean ok = r.body.optBoolean("approve");
            m.put("status", ok ? "sent" : "rejected");
            JSONObject from = s.find("users", m.optInt("from_id"));
            if (ok) s.notify(m.optInt("to_id"), "message", from.optString("name") + " আপনাকে একটি মেসেজ পাঠিয়েছেন।", "");
            else s.notify(m.optInt("from_id"), "message", "লিংকযুক্ত আপনার মেসেজটি অনুমোদিত হয়নি, তাই পাঠানো হয়নি।", "");
            return done(s, ok ? "মেসেজটি পৌঁছে দেওয়া হয়েছে।" : "মেসেজটি বাতিল করা হয়েছে।");
        });

        // ---- reports (questions go to the Q&A queue) ----
        s.get("/admin/reports", r -> {
            r.admin();
            JSONArray items = new JSONArray();
            for (List<JSONObject> g : reported(s, false).values()) {
                String kind = g.get(0).optString("kind");
                JSONObject t = target(s, kind, g.get(0).optInt("target_id"));
                items.put(obj("id", g.get(0).optInt("target_id"), "type", kind, "type_label", kind.startsWith("book") ? "বই" : "লেখা",
                        "title", t == null ? "" : t.optString("title"), "author", s.lite(t == null ? null : s.find("users", owner(t))),
                        "reports", array(g, x -> obj("reporter", obj("name", s.find("users", x.optInt("user_id")).optString("name")),
                                "time", x.optLong("time"), "reason", x.optString("reason"), "details", x.optString("details")), false)));
            }
            return obj("items", items);
        });
        s.post("/admin/report/act", r -> {
            r.admin();
            String kind = r.str("type"), act = r.str("act");
            int id = r.id("oid");
            JSONObject t = target(s, kind, id);
            boolean book = kind.startsWith("book");
            String msg = "রিপোর্টগুলো খারিজ করা হয়েছে।";
            if (t != null && "delete".equals(act)) {
                if (book) t.put("hidden", true); else t.put("status", "hidden");
                s.notify(owner(t), "post", "রিপোর্টের কারণে আপনার \"" + t.optString("title") + "\" সরিয়ে নেওয়া হয়েছে। চাইলে আপিল করতে পারেন।", "");
                msg = "কনটেন্টটি সরানো হয়েছে।";
            } else if (t != null && "warn".equals(act)) {
                s.notify(owner(t), "post", "সতর্কতা: আপনার \"" + t.optString("title") + "\" নিয়ে রিপোর্ট এসেছে। কমিউনিটির নিয়ম মেনে চলুন।", "");
                msg = "লেখককে সতর্ক করা হয়েছে।";
            } else if (t != null && "ok".equals(act)) {
                if (book) t.put("hidden", false); else if ("hidden".equals(t.optString("status"))) t.put("status", "publish");
                msg = "কনটেন্টটি ঠিক আছে — দৃশ্যমান রাখা হয়েছে।";
            }
            resolve(s, kind, id);
            return done(s, msg);
        });

        // ---- Q&A ----
        s.get("/admin/qna", r -> {
            r.admin();
            JSONArray reported = new JSONArray();
            for (List<JSONObject> g : reported(s, true).values()) {
                JSONObject q = s.find("questions", g.get(0).optInt("target_id"));
                if (q != null) reported.put(qItem(s, q).put("reports", g.size()));
            }
            return obj("pending", array(s.where("questions", q -> "pending".equals(q.optString("status"))), q -> qItem(s, q), false), "reported", reported);
        });
        s.post("/admin/qna/act", r -> {
            r.admin();
            JSONObject q = s.must("questions", r.id("id"), "প্রশ্নটি পাওয়া যায়নি।");
            String act = r.str("act"), msg;
            if ("approve".equals(act)) {
                Questions.publish(s, q);
                s.notify(q.optInt("user_id"), "question", "আপনার প্রশ্ন \"" + q.optString("title") + "\" প্রকাশিত হয়েছে।", "/question/" + q.getInt("id"));
                msg = "প্রশ্নটি প্রকাশিত হয়েছে।";
            } else if ("reject".equals(act)) {
                Questions.drop(s, q, "rejected");
                s.notify(q.optInt("user_id"), "question", "আপনার প্রশ্ন \"" + q.optString("title") + "\" অনুমোদিত হয়নি।", "");
                msg = "প্রশ্নটি বাতিল করা হয়েছে।";
            } else if ("delete".equals(act)) {
                Questions.drop(s, q, "deleted");
                s.table("answers").removeIf(a -> a.optInt("question_id") == q.optInt("id"));
                msg = "প্রশ্নটি উত্তরসহ মুছে ফেলা হয়েছে।";
            } else msg = "রিপোর্ট খারিজ করা হয়েছে।";
            resolve(s, "question", q.getInt("id"));
            return done(s, msg);
        });

        // ---- referral bonuses ----
        s.get("/admin/referrals", r -> {
            r.admin();
            return obj("items", array(s.where("referrals", f -> "pending".equals(f.optString("status"))), f -> obj("id", f.getInt("id"),
                    "status", f.optString("status"), "points", f.optInt("points"), "xp", f.optInt("xp"),
                    "referrer", s.lite(s.find("users", f.optInt("referrer_id"))), "referee", s.lite(s.find("users", f.optInt("user_id"))),
                    "time", f.optLong("time"), "ip", ""), false),
                    "suspended", array(s.where("users", u -> u.optBoolean("suspended")), u -> s.lite(u).put("reason", u.optString("suspend_reason")), false));
        });
        s.post("/admin/referral/act", r -> {
            r.admin();
            JSONObject f = s.must("referrals", r.id("record_id"), "রেফারটি পাওয়া যায়নি।");
            if (!"pending".equals(f.optString("status"))) throw new StubServer.Fail(400, "settled", "এই রেফার আগেই নিষ্পত্তি হয়েছে।");
            JSONObject ref = user(s, f.optInt("referrer_id"));
            if ("release".equals(r.str("act"))) {
                int xp = ref.optInt("xp");
                s.points(ref, f.optInt("points"), "referral");
                ref.put("xp", xp + f.optInt("xp"));
                f.put("status", "released");
                s.notify(ref.getInt("id"), "point", "রেফার বোনাস " + f.optInt("points") + " পয়েন্ট আপনার অ্যাকাউন্টে যোগ হয়েছে।", "");
                return done(s, "বোনাস রিলিজ করা হয়েছে।");
            }
            f.put("status", "invalid");
            return done(s, "রেফারটি বাতিল করা হয়েছে।");
        });

        // ---- withdrawals ----
        s.get("/admin/withdraw", r -> {
            r.admin();
            return obj("items", array(s.where("withdrawals", w -> "pending".equals(w.optString("status"))), w -> obj("id", String.valueOf(w.getInt("id")),
                    "user", s.lite(s.find("users", w.optInt("user_id"))), "amount", w.optDouble("amount"), "fee", w.optDouble("fee"),
                    "method", w.optString("method"), "account", w.optString("account"), "date", Questions.date(w.optLong("time")).substring(0, 10)), false));
        });
        s.post("/admin/withdraw/act", r -> {
            r.admin();
            JSONObject w = s.must("withdrawals", r.id("req_id"), "অনুরোধটি পাওয়া যায়নি।");
            if (!"pending".equals(w.optString("status"))) throw new StubServer.Fail(400, "settled", "এই অনুরোধ আগেই নিষ্পত্তি হয়েছে।");
            JSONObject u = user(s, w.optInt("user_id"));
            if (r.body.optBoolean("approve")) {
                w.put("status", "approved");
                s.notify(u.getInt("id"), "withdraw", "আপনার " + w.optDouble("amount") + " টাকার উইথড্র অনুমোদিত হয়েছে।", "");
                return done(s, "উইথড্র অনুমোদিত হয়েছে।");
            }
            w.put("status", "rejected");
            u.put("balance", u.optDouble("balance") + w.optDouble("amount"));
            s.notify(u.getInt("id"), "withdraw", "আপনার " + w.optDouble("amount") + " টাকার উইথড্র বাতিল হয়েছে; টাকা ব্যালেন্সে ফেরত গেছে।", "");
            return done(s, "উইথড্র বাতিল করে টাকা ফেরত দেওয়া হয়েছে।");
        });

        // ---- support tickets ----
        s.get("/admin/support", r -> {
            r.admin();
            return obj("items", array(s.table("support_tickets"), t -> obj("id", String.valueOf(t.getInt("id")),
                    "user", s.find("users", t.optInt("user_id")).optString("name"), "status", t.optString("status"),
                    "subject", t.optString("subject"), "messages", t.optJSONArray("messages")), true));
        });
        s.post("/admin/support/act", r -> {
            r.admin();
            JSONObject t = s.must("support_tickets", r.id("id"), "টিকিটটি পাওয়া যায়নি।");
            if ("close".equals(r.str("action"))) {
                t.put("status", "closed");
                s.notify(t.optInt("user_id"), "support", "আপনার সাপোর্ট টিকিট #" + t.getInt("id") + " বন্ধ করা হয়েছে।", "");
                return done(s, "টিকিট বন্ধ করা হয়েছে।");
            }
            t.getJSONArray("messages").put(obj("from", "admin", "body", r.need("body", "উত্তর লিখুন।"), "time", s.now()));
            t.put("status", "answered");
            s.notify(t.optInt("user_id"), "support", "আপনার সাপোর্ট টিকিট #" + t.getInt("id") + "-এ অ্যাডমিন উত্তর দিয়েছেন।", "");
            return done(s, "উত্তর পাঠানো হয়েছে।");
        });

        // ---- users ----
        s.get("/admin/users", r -> {
            r.admin();
            String q = r.str("search").toLowerCase(Locale.ROOT);
            List<JSONObject> rows = s.where("users", u -> q.isEmpty() || (u.optString("name") + " " + u.optString("username") + " " + u.optString("email"))
                    .toLowerCase(Locale.ROOT).contains(q));
            return obj("total_users", s.table("users").size(), "items", array(StubServer.page(rows, 1, 50),
                    u -> Account.user(s, u).put("banned", u.optBoolean("suspended")), true));
        });
        s.post("/admin/user/points", r -> {
            r.admin();
            JSONObject u = user(s, r.id("user_id"));
            int delta = (int) r.num("delta", 0);
            if (delta == 0) throw new StubServer.Fail(400, "zero", "পয়েন্টের পরিমাণ দিন।");
            s.points(u, delta, "admin");
            s.notify(u.getInt("id"), "point", "অ্যাডমিন আপনার অ্যাকাউন্টে " + (delta > 0 ? "+" : "") + delta + " পয়েন্ট সমন্বয় করেছেন।", "");
            return done(s, u.optString("name") + "-এর পয়েন্ট এখন " + u.optInt("points"));
        });
        s.post("/admin/user/suspend", r -> {
            r.admin();
            JSONObject u = user(s, r.id("user_id"));
            u.put("suspended", true).put("suspend_reason", r.str("reason"));
            return done(s, u.optString("name") + " সাসপেন্ড হয়েছেন।");
        });
        s.post("/admin/user/unsuspend", r -> {
            r.admin();
            JSONObject u = user(s, r.id("user_id"));
            u.put("suspended", false).put("suspend_reason", "");
            return done(s, u.optString("name") + "-এর সাসপেন্ড তুলে নেওয়া হয়েছে।");
        });
    }

    private static JSONObject qItem(StubServer s, JSONObject q) throws Exception {
        return obj("id", q.getInt("id"), "type", "question", "title", q.optString("title"), "body", q.optString("body"), "reports", 0,
                "author", s.lite(s.find("users", q.optInt("user_id"))), "time", q.optLong("time"));
    }
}
