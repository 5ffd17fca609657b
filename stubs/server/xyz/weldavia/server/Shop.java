/*
 * The points shop of the stub server: cosmetics from data.json "shop_items" (avatar frames, name colours,
 * profile covers) bought with points, then worn one per slot. A user keeps users.owned (item ids) and
 * users.equipped ({slot: item id}); `equipped` gives the worn items in full, as the author profile reads them.
 */
package xyz.weldavia.server;

import static xyz.weldavia.server.StubServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

final class Shop {
    private Shop() {}

    private static JSONObject item(StubServer s, String id) throws Exception {
        JSONArray items = s.data.getJSONArray("shop_items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        throw new StubServer.Fail(404, "not_found", "আইটেমটি পাওয়া যায়নি।");
    }

    private static boolean owns(JSONObject u, String id) {
        JSONArray owned = u.optJSONArray("owned");
        for (int i = 0; owned != null && i < owned.length(); i++) if (id.equals(owned.optString(i))) return true;
        return false;
    }

    private static JSONObject worn(JSONObject u) throws Exception {
        if (!u.has("equipped")) u.put("equipped", new JSONObject());
        return u.getJSONObject("equipped");
    }

    /** {frame, color, cover}: the items the user wears, each in full. */
    static JSONObject equipped(StubServer s, JSONObject u) throws Exception {
        JSONObject out = new JSONObject(), w = worn(u);
        for (String slot : new String[] {"frame", "color", "cover"}) if (w.has(slot)) out.put(slot, item(s, w.getString(slot)));
        return out;
    }

    static void register(StubServer s) {
        s.get("/shop", r -> {
            JSONObject u = r.me(), w = worn(u);
            JSONArray items = s.seed("shop_items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                it.put("owned", owns(u, it.getString("id"))).put("equipped", it.getString("id").equals(w.optString(it.getString("slot"))));
            }
            return obj("balance", u.optInt("points"), "items", items);
        });
        s.post("/shop/buy", r -> {
            JSONObject u = r.me(), it = item(s, r.str("item"));
            if (owns(u, it.getString("id"))) throw new StubServer.Fail(400, "owned", "আইটেমটি আগেই কেনা আছে।");
            int balance = s.points(u, -it.optInt("price"), "shop_buy");
            if (!u.has("owned")) u.put("owned", new JSONArray());
            u.getJSONArray("owned").put(it.getString("id"));
            worn(u).put(it.getString("slot"), it.getString("id"));
            return obj("message", it.getString("name") + " কেনা হয়েছে, পরে দেওয়া হয়েছে।", "balance", balance);
        });
        s.post("/shop/equip", r -> {
            JSONObject u = r.me();
            if (r.str("item").isEmpty()) {
                worn(u).remove(r.need("slot", "স্লট বেছে নিন।"));
                return obj("message", "খুলে ফেলা হয়েছে।");
            }
            JSONObject it = item(s, r.str("item"));
            if (!owns(u, it.getString("id"))) throw new StubServer.Fail(400, "not_owned", "আগে আইটেমটি কিনুন।");
            worn(u).put(it.getString("slot"), it.getString("id"));
            return obj("message", "পরে দেওয়া হয়েছে।");
        });
    }
}
