/*
 * The report route of the stub server: Common.reportDialog sends {type, id, reason, details}; the report
 * waits in the "reports" table until the admin reports queue settles it.
 */
package xyz.weldavia.server;

import org.json.JSONObject;

final class Reports {
    private Reports() {}

    static void register(StubServer s) {
        s.post("/report", r -> {
            JSONObject me = r.me();
            s.insert("reports", new JSONObject().put("kind", r.need("type", "কী রিপোর্ট করছেন তা জানা নেই।"))
                    .put("target_id", r.id("id")).put("user_id", me.getInt("id")).put("reason", r.str("reason"))
                    .put("details", r.str("details")).put("status", "open"));
            return StubServer.obj("message", "ধন্যবাদ! আপনার রিপোর্ট পর্যালোচনার জন্য পাঠানো হয়েছে।");
        });
    }
}
