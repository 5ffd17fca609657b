/*
 * Shows a points shop screen. It fetches the catalog from "/shop", caches the response in `shop`,
 * and rebuilds the screen from that cache. load shows a spinner, then render draws the balance
 * card, a hint line and the slot tabs, and calls renderItems. renderItems lists only the items
 * whose "slot" matches the selected tab. Switching tabs only changes `slot` and redraws from the
 * cache without a request. Buy, equip and unequip each POST to the server and, on success, reload
 * the whole catalog, so balance, owned and equipped flags always come from the server.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Points shop: spend points on avatar frames, name colors and profile covers.
 * Items are shown as a scrolling list of wide preview cards, filtered by the
 * selected slot tab, and can be bought, equipped or unequipped.
 */
public class ShopActivity extends Activity {

    /**
     * SLOTS and SLOT_LABELS are parallel arrays: entry i of one labels entry i of the other, so a
     * new slot needs an entry at the same index in both. The slot strings must equal the "slot"
     * field the server sends on items, or those items never appear.
     */
    private static final String[] SLOTS = { "frame", "color", "cover" };
    private static final String[] SLOT_LABELS = { "অ্যাভাটার ফ্রেম", "নামের রং", "প্রোফাইল কভার" };

    /**
     * Last successful "/shop" response, null until the first load succeeds. render, renderItems
     * and confirmBuy read it without a null check, so they must only run after ok has set it. A
     * failed reload leaves the previous value in place.
     */
    private JSONObject shop;
    /**
     * body holds the whole scrolling content and is cleared on every load or render; listBox holds
     * only the item cards and is recreated by each render.
     */
    private LinearLayout body, listBox;

    /**
     * Selected tab, starting at "frame". It filters the item list and also picks which preview
     * layout preview draws.
     */
    private String slot = "frame";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.initFonts(this);
        // The session is restored before load sends its request.
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "পয়েন্ট শপ"), Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(body, Ui.lpMatchWrap());
        // A zero height with weight 1 makes the scroll view take all the space left under the top
        // bar.
        LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        root.addView(sv, lp);
        setContentView(root);
        // load runs last because it writes into body, which must already exist.
        load();
    }

    private void load() {
        // Clearing first means the spinner, and later the cards or the error box, replace whatever
        // was shown instead of stacking under it.
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/shop", new Api.Cb() {
            @Override public void ok(JSONObject r) { shop = r; render(); }
            // On failure the content becomes an error box whose retry button simply calls load
            // again.
            @Override public void err(String m, int code) {
                body.removeAllViews();
                body.addView(Ui.errorBox(ShopActivity.this, m, new View.OnClickListener() {
                    @Override public void onClick(View v) { load(); }
                }));
            }
        });
    }

    private TextView balanceView;

    private void render() {
        // Everything, tabs included, is rebuilt so that the selected tab's styling follows `slot`.
        body.removeAllViews();

        // Balance card.
        View balCard = Premium.pointsCard(this, shop.optInt("balance"), "আমার পয়েন্ট ব্যালান্স", null);
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap();
        bp.topMargin = Ui.dp(this, 8);
        body.addView(balCard, bp);

        // The points card exposes no balance label, so there is none to update in place.
        balanceView = null;

        TextView sub = Ui.text(this, "কিনলেই আইটেমটি সঙ্গে সঙ্গে পরে যাবে। পরে যেকোনো সময় বদলানো যাবে।", 13, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(this, 12);
        body.addView(sub, sp);

        // Category tabs (frames / colors / covers) — pill tabs in a scroller.
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = Ui.row(this);
        for (int i = 0; i < SLOTS.length; i++) {
            final String s = SLOTS[i];
            // The selected tab is a filled green pill with white text; the others are white with
            // an outline. A radius of 999 keeps both fully rounded.
            boolean on = s.equals(slot);
            TextView tb = Ui.text(this, SLOT_LABELS[i], 14, on ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
            tb.setBackground(on ? Ui.round(this, 0xFF0B6E4F, 999)
                    : Ui.roundStroke(this, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
            tb.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
            LinearLayout.LayoutParams tp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = Ui.dp(this, 14);
            tp.bottomMargin = Ui.dp(this, 4);
            // Only tabs after the first get a left margin, so the gap appears between tabs and not
            // before the first one.
            if (i > 0) tp.leftMargin = Ui.dp(this, 10);
            tabs.addView(tb, tp);
            tb.setOnClickListener(new View.OnClickListener() {
                // s is a per-iteration final copy, so each listener sets its own slot. render then
                // recreates tabScroll, which therefore starts scrolled to the left again.
                @Override public void onClick(View v) { slot = s; render(); }
            });
        }
        tabScroll.addView(tabs);
        body.addView(tabScroll, Ui.lpMatchWrap());

        listBox = Ui.col(this);
        body.addView(listBox, Ui.lpMatchWrap());

        renderItems();
    }

    /** Update the cached balance without a full reload. */
    private void updateBalance(int newBalance) {
        // render always resets balanceView to null, so this branch is skipped and only the stored
        // values change.
        if (balanceView != null)
            balanceView.setText(Ui.bn(Integer.valueOf(newBalance)) + " পয়েন্ট");
        AppData.setPoints(newBalance);
        // Writing into the cached response keeps confirmBuy's balance check in line with the new
        // value; a failing put is ignored.
        try { if (shop != null) shop.put("balance", newBalance); } catch (Exception ignored) {}
    }

    private void renderItems() {
        listBox.removeAllViews();
        // count tracks the cards actually added. The empty message shows when no item matches the
        // slot, and also when "items" is missing.
        int count = 0;
        JSONArray items = shop.optJSONArray("items");
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                // Null entries and items of other slots are skipped. An item without "slot" reads
                // as an empty string and is never listed.
                if (it == null || !slot.equals(it.optString("slot"))) continue;
                View card = itemCard(it);
                LinearLayout.LayoutParams cp = Ui.lpMatchWrap();
                cp.topMargin = Ui.dp(this, 12);
                listBox.addView(card, cp);
                count++;
            }
        if (count == 0) listBox.addView(Ui.emptyText(this, "এই বিভাগে এখনো কোনো আইটেম নেই।"));
    }

    /** A wide preview card: live preview strip on top, then name + price row. */
    private View itemCard(final JSONObject item) {
        // Missing flags default to false. A missing price reads as 0 and is shown as free.
        boolean owned = item.optBoolean("owned", false);
        boolean equipped = item.optBoolean("equipped", false);
        int price = item.optInt("price");

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        int c1 = Ui.parseColor(item.optString("c1"), 0xFF0B6E4F);
        int c2 = Ui.parseColor(item.optString("c2"), 0xFF08503A);
        Ui.parseColor(item.optString("c3"), 0xFF8A6508);
        // An equipped item's card is tinted with its own palette; others stay plain.
        int fill = equipped ? Premium.lighten(c1, 0.82f) : 0xFFFFFFFF;
        int fill2 = equipped ? Premium.lighten(c2, 0.88f) : 0xFFFFFFFF;
        card.setBackground(equipped
                ? Premium.tintedPremium(this, fill, fill2, 0xFFF6D97B, 18)
                : Ui.roundStroke(this, 0xFFFFFFFF, 18, Ui.alpha(0xFFD9A441, 150), 1.2f));
        card.setElevation(equipped ? Ui.dp(this, 5) : Ui.dp(this, 3));

        // ---- big live preview strip ----
        card.addView(preview(item), Ui.lpMatchWrap());

        // ---- name row ----
        LinearLayout nameRow = Ui.row(this);
        LinearLayout.LayoutParams nrp = Ui.lpMatchWrap(); nrp.topMargin = Ui.dp(this, 14);
        card.addView(nameRow, nrp);
        TextView nm = Ui.text(this, item.optString("name"), 16.5f, 0xFF17211C, Ui.serifBold());
        LinearLayout.LayoutParams nmLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); nmLp.weight = 1;
        nameRow.addView(nm, nmLp);
        // equipped takes priority over owned, so an equipped item shows only the worn chip, never
        // both chips.
        if (equipped) nameRow.addView(Cards.chip(this, "পরা আছে", 0xFFDFEEE5, 0xFF08503A));
        else if (owned) nameRow.addView(Cards.chip(this, "কেনা আছে", 0xFFF6EBCB, 0xFFB07D10));

        String desc = item.optString("desc", "");
        String motifName = motifLabel(item.optString("motif", ""));
        // Example: desc "X" with motif "crown" gives "X  ·  মুকুট মোটিফ". With no desc it gives
        // just the motif label, and with neither the line is left out.
        if (!desc.isEmpty() || !motifName.isEmpty()) {
            String line = desc;
            if (!motifName.isEmpty()) line = line.isEmpty() ? motifName : line + "  ·  " + motifName;
            TextView d = Ui.text(this, line, 13, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams dp = Ui.lpMatchWrap(); dp.topMargin = Ui.dp(this, 4);
            card.addView(d, dp);
        }

        // ---- price + action row ----
        LinearLayout actRow = Ui.row(this);
        actRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams arp = Ui.lpMatchWrap(); arp.topMargin = Ui.dp(this, 14);
        card.addView(actRow, arp);

        // gold price pill
        LinearLayout pricePill = Ui.row(this);
        pricePill.addView(Ui.icon(this, R.drawable.ic_star, 17, 0xFFB07D10));
        TextView pv = Ui.text(this,
                price > 0 ? Ui.bn(Integer.valueOf(price)) + " পয়েন্ট" : "ফ্রি", 15, 0xFFB07D10, Ui.sansBold());
        LinearLayout.LayoutParams pvp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pvp.leftMargin = Ui.dp(this, 5);
        pricePill.addView(pv, pvp);
        LinearLayout.LayoutParams spv = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); spv.weight = 1;
        actRow.addView(pricePill, spv);

        TextView btn;
        // The button follows the same priority as the chips: equipped leads to unequip, owned but
        // not worn leads to equip, and anything else leads to confirmBuy.
        if (equipped) {
            btn = Ui.text(this, "খুলে ফেলুন", 14.5f, 0xFFC93A26, Ui.sansBold());
            btn.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 12, 0xFFE2DAC6, 1));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { unequip(item); }
            });
        } else if (owned) {
            btn = Ui.text(this, "পরুন", 14.5f, 0xFFFFFFFF, Ui.sansBold());
            btn.setBackground(Ui.round(this, 0xFF0B6E4F, 12));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { equip(item); }
            });
        } else {
            btn = Ui.text(this, "কিনুন", 14.5f, 0xFF0B3D24, Ui.sansBold());
            btn.setBackground(Premium.goldSurface(this, 12));
            btn.setElevation(Ui.dp(this, 2));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmBuy(item); }
            });
        }
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(Ui.dp(this, 22), Ui.dp(this, 11), Ui.dp(this, 22), Ui.dp(this, 11));
        actRow.addView(btn);
        return card;
    }

    /**
     * Preview strip for the current slot, showing the signed-in user's avatar
     * and name with the item applied.
     */
    private View preview(final JSONObject item) {
        // Without a signed-in user the preview uses an empty avatar and a placeholder name, so it
        // still renders.
        String avatar = (AppData.user != null) ? AppData.user.optString("avatar", "") : "";
        String name = (AppData.user != null) ? AppData.user.optString("name", "আপনার নাম") : "আপনার নাম";
        int pc1 = Ui.parseColor(item.optString("c1"), 0xFF0B6E4F);
        int pc2 = Ui.parseColor(item.optString("c2"), 0xFF08503A);
        int pc3 = Ui.parseColor(item.optString("c3"), 0xFF063B2A);

        // The branch depends on the selected tab, not on the item's own slot; renderItems' filter
        // makes the two the same.
        if ("frame".equals(slot)) {
            // Dark strip with the frame ring around the avatar.
            FrameLayout f = new FrameLayout(this);
            f.setBackground(Premium.tintedPremium(this, Premium.shade(pc1, 0.45f), Premium.shade(pc2, 0.6f), 0xFF8A6508, 16));
            f.setElevation(Ui.dp(this, 3));
            LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 20));
            // Frame previews draw the avatar at 80; the cover preview uses a smaller 58 so the
            // background colors stay visible.
            col.addView(AuthorActivity.framedAvatar(this, avatar, item, 80));
            TextView nm = Ui.text(this, name, 15, 0xFFFFFFFF, Ui.serifBold());
            nm.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams np = Ui.lpMatchWrap(); np.topMargin = Ui.dp(this, 12);
            col.addView(nm, np);
            f.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Premium.shine(f);
            return f;
        }
        if ("color".equals(slot)) {
            // Show how the gradient name looks.
            FrameLayout f = new FrameLayout(this);
            f.setBackground(Premium.emeraldGold(this, 16));
            f.setElevation(Ui.dp(this, 3));
            LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(Ui.dp(this, 16), Ui.dp(this, 22), Ui.dp(this, 16), Ui.dp(this, 22));
            TextView nm = Ui.text(this, name, 23, pc1, Ui.serifBold());
            // The name gradient comes from c1 alone, as a lightened tint, the color itself and a
            // shade; c2 and c3 do not affect this preview.
            Premium.gradientText(nm, Premium.lighten(pc1, 0.45f), pc1, Premium.shade(pc1, 0.7f));
            nm.setGravity(Gravity.CENTER);
            col.addView(nm, Ui.lpMatchWrap());
            TextView sub = Ui.text(this, "প্রোফাইলে নাম এমন রঙে দেখাবে", 12, Ui.alpha(0xFFFFFFFF, 200), Ui.sans());
            sub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams sp = Ui.lpMatchWrap(); sp.topMargin = Ui.dp(this, 4);
            col.addView(sub, sp);
            f.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Premium.shine(f);
            return f;
        }
        // cover: the item's three colors as background behind a smaller framed avatar.
        FrameLayout f = new FrameLayout(this);
        f.setBackground(Premium.tintedPremium(this, pc1, pc2, pc3, 16));
        f.setElevation(Ui.dp(this, 3));
        LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20));
        col.addView(AuthorActivity.framedAvatar(this, avatar, item, 58));
        TextView nm = Ui.text(this, name, 17, 0xFFFFFFFF, Ui.serifBold());
        nm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = Ui.lpMatchWrap(); np.topMargin = Ui.dp(this, 8);
        col.addView(nm, np);
        f.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Premium.shine(f);
        return f;
    }

    private String motifLabel(String motif) {
        // Missing, empty or literal "null" motifs give no label. The literal text "null" is what a
        // JSON null can turn into when read as a string.
        if (motif == null || motif.isEmpty() || "null".equals(motif)) return "";
        if ("crown".equals(motif)) return "মুকুট মোটিফ";
        if ("wings".equals(motif)) return "ডানা মোটিফ";
        if ("flame".equals(motif)) return "শিখা মোটিফ";
        if ("laurel".equals(motif)) return "লরেল মোটিফ";
        if ("corners".equals(motif)) return "কোণা মোটিফ";
        // Unknown motifs fall back to the raw value plus the suffix, for example "stars" becomes
        // "stars মোটিফ".
        return motif + " মোটিফ";
    }

    private void confirmBuy(final JSONObject item) {
        int price = item.optInt("price");
        int balance = shop.optInt("balance");
        // The check uses the cached balance, so no request is sent. For example, price 500 with
        // balance 300 shows a toast and returns, while equal values pass. The server can still
        // refuse, and buy shows that error.
        if (balance < price) {
            Toast.makeText(this, "পয়েন্ট কম আছে — দরকার " + Ui.bn(Integer.valueOf(price)) + ", আছে " + Ui.bn(Integer.valueOf(balance)), Toast.LENGTH_LONG).show();
            return;
        }
        // buy runs only from the Runnable passed as the dialog's confirm action.
        Ui.confirm(this, item.optString("name"),
                Ui.bn(price) + " পয়েন্ট দিয়ে কিনবেন? কেনার সঙ্গে সঙ্গে পরে যাবে।",
                "কিনুন", new Runnable() { @Override public void run() { buy(item); } });
    }

    private void buy(final JSONObject item) {
        // This local `body` shadows the layout field; within this method it is only the request
        // JSON.
        JSONObject body = new JSONObject();
        try { body.put("item", item.optString("id")); } catch (Exception ignored) {}
        Api.post("/shop/buy", body, new Api.Cb() {
            @Override public void ok(JSONObject r) {
                String msg = r.optString("message", "");
                Toast.makeText(ShopActivity.this, msg.isEmpty() ? "কেনা হয়েছে, পরে দেওয়া হয়েছে" : msg, Toast.LENGTH_LONG).show();
                // The full catalog is reloaded rather than patched locally, so the new balance and
                // the owned and equipped flags all come from the server.
                load();
            }
            // On error nothing is reloaded; the current cards stay as they were.
            @Override public void err(String m, int code) { Toast.makeText(ShopActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private void equip(final JSONObject item) {
        JSONObject body = new JSONObject();
        try { body.put("item", item.optString("id")); } catch (Exception ignored) {}
        Api.post("/shop/equip", body, new Api.Cb() {
            @Override public void ok(JSONObject r) {
                Toast.makeText(ShopActivity.this, "পরে দেওয়া হয়েছে", Toast.LENGTH_SHORT).show();
                load();
            }
            @Override public void err(String m, int code) { Toast.makeText(ShopActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }

    private void unequip(final JSONObject item) {
        // Equip endpoint with an empty item id and the item's slot.
        JSONObject body = new JSONObject();
        // The slot comes from the item, falling back to the selected tab when the item has none.
        try { body.put("item", ""); body.put("slot", item.optString("slot", slot)); } catch (Exception ignored) {}
        Api.post("/shop/equip", body, new Api.Cb() {
            // A reload refreshes every card, since unequipping changes what is worn in that slot.
            @Override public void ok(JSONObject r) { Toast.makeText(ShopActivity.this, "খুলে ফেলা হয়েছে", Toast.LENGTH_SHORT).show(); load(); }
            @Override public void err(String m, int code) { Toast.makeText(ShopActivity.this, m, Toast.LENGTH_LONG).show(); }
        });
    }
}
