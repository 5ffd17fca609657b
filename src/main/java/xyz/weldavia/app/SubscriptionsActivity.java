/*
 * Shows a subscriptions screen built from one request to "/subscriptions". The response fills
 * three sections into the shared body layout: the user's own subscriptions, the authors offering
 * one, and a card for setting the user's own monthly price. Subscribing and setting a price each
 * post a request and then call load() again, so the screen is redrawn from fresh server data.
 * subscribe() always asks for confirmation before it posts.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionsActivity extends Activity {
    /**
     * Container returned by Common.scaffold; every section is appended to it, and it is handed to
     * Common.fetch.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must run before load(), which passes body to Common.fetch.
        body = Common.scaffold(this, "লেখক সাবস্ক্রিপশন");
        load();
    }

    private void load() {
        // The Reload callback points back at this same method, giving Common.fetch a way to repeat
        // the request, and BodyCb passes the parsed JSON to renderSubs.
        Common.fetch(this, body, "/subscriptions", new Common.Reload() { public void load() { SubscriptionsActivity.this.load(); } },
                new Common.BodyCb() { public void render(JSONObject d) { renderSubs(d); } });
    }

    private void subscribe(final JSONObject a) {
        Ui.confirm(this, "সাবস্ক্রাইব করবেন?",
            a.optString("name") + "-এর মাসিক সাবস্ক্রিপশন " + Ui.bn(a.optInt("price")) + " পয়েন্ট। তার প্রিমিয়াম লেখা এই সময়ে ফ্রি পড়তে পারবেন।",
            "সাবস্ক্রাইব করুন", new Runnable() { public void run() {
                // The id is read with optInt, so an author object without an id posts to
                // "/author/0/subscribe".
                Common.post(SubscriptionsActivity.this, "/author/" + a.optInt("id") + "/subscribe", new JSONObject(), new Common.BodyCb() {
                    public void render(JSONObject d) {
                        // The stored points change only when the response carries a balance;
                        // otherwise AppData keeps its old value.
                        if (d.has("balance")) AppData.setPoints(d.optInt("balance"));
                        Common.toast(SubscriptionsActivity.this, "সাবস্ক্রিপশন চালু হয়েছে!");
                        // Reloading lets both lists show the author's new active state.
                        SubscriptionsActivity.this.load();
                    }
                });
            } });
    }

    private void renderSubs(JSONObject d) {
        Common.add(body, Common.infoCard(this, "প্রিয় লেখককে সাপোর্ট করুন",
            "মাসিক সাবস্ক্রিপশনে লেখকের প্রিমিয়াম লেখা ফ্রি পড়ুন, লেখক পান ৭০%। আপনার ব্যালান্স: " + Ui.bn(d.optInt("balance")) + " পয়েন্ট।"), 6);

        final JSONArray subs = d.optJSONArray("my_subscriptions");
        body.addView(Ui.sectionHeader(this, "আমার সাবস্ক্রিপশন", R.drawable.ic_card_membership), Ui.lpMatchWrap());
        // A missing array and an empty one both show the same empty-state text.
        if (subs == null || subs.length() == 0) Common.add(body, Ui.text(this, "এখনো কারো সাবস্ক্রিপশন নেননি।", 13.5f, 0xFF64736A, Ui.sans()), 10);
        else for (int i = 0; i < subs.length(); i++) {
            final JSONObject a = subs.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a row.
            if (a == null) continue;
            // A missing "active" counts as inactive, so that row gets the renew button.
            boolean active = a.optBoolean("active", false);
            // A missing "until" passes 0 to dateTs, and the date part of meta is dropped only when
            // dateTs returns an empty string.
            String until = Common.dateTs(a.optLong("until"));
            String meta = (active ? "সক্রিয়" : "মেয়াদ শেষ") + (until.isEmpty() ? "" : " · " + until + " পর্যন্ত") + "  ·  মাসে " + Ui.bn(a.optInt("price")) + " পয়েন্ট";
            View btn;
            if (active) btn = Cards.chip(this, "সক্রিয়", 0xFFDFEEE5, 0xFF08503A);
            else btn = Common.smallBtn(this, "নবায়ন করুন", true);
            Common.add(body, Common.userRow(this, a, meta, btn), 12);
            // Only inactive rows get a click action; the active chip is display only.
            if (!active) btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { subscribe(a); } });
        }

        JSONArray offering = d.optJSONArray("offering");
        body.addView(Ui.sectionHeader(this, "যারা সাবস্ক্রিপশন দিচ্ছেন", R.drawable.ic_groups), Ui.lpMatchWrap());
        if (offering == null || offering.length() == 0) Common.add(body, Ui.text(this, "এখনো কোনো লেখক সাবস্ক্রিপশন চালু করেননি।", 13.5f, 0xFF64736A, Ui.sans()), 10);
        else for (int i = 0; i < offering.length(); i++) {
            final JSONObject a = offering.optJSONObject(i);
            if (a == null) continue;
            boolean active = a.optBoolean("active", false);
            View btn;
            if (active) btn = Cards.chip(this, "সাবস্ক্রাইব করা", 0xFFDFEEE5, 0xFF08503A);
            else btn = Common.smallBtn(this, "সাবস্ক্রাইব", true);
            Common.add(body, Common.userRow(this, a, "মাসে " + Ui.bn(a.optInt("price")) + " পয়েন্ট", btn), 12);
            // Same rule as the list above: tapping subscribe() is possible only where active is
            // false.
            if (!active) btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { subscribe(a); } });
        }

        body.addView(Ui.sectionHeader(this, "আমার সাবস্ক্রিপশনের দাম", R.drawable.ic_wallet), Ui.lpMatchWrap());
        LinearLayout price = Ui.card(this);
        price.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        // A price of 0 or a missing key shows the "off" text and leaves the input empty.
        int myPrice = d.optInt("my_price");
        price.addView(Ui.text(this, myPrice > 0 ? "আপনার মাসিক দাম: " + Ui.bn(myPrice) + " পয়েন্ট" : "আপনার সাবস্ক্রিপশন বন্ধ আছে", 15, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        TextView help = Ui.text(this, "দাম ৫০–২০০০ পয়েন্টের মধ্যে রাখুন, বন্ধ করতে ০ দিন। পাঠকের পেমেন্টের ৭০% আপনার কাছে যাবে।", 12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
        hp.topMargin = Ui.dp(this, 4);
        price.addView(help, hp);
        final EditText prIn = Ui.field(this, "মাসিক দাম (পয়েন্ট)", false, true);
        if (myPrice > 0) prIn.setText(String.valueOf(myPrice));
        LinearLayout.LayoutParams fp = Ui.lpMatchWrap();
        fp.topMargin = Ui.dp(this, 12);
        price.addView(prIn, fp);
        TextView set = Ui.primaryBtn(this, "দাম সেট করুন");
        LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
        sp.topMargin = Ui.dp(this, 12);
        price.addView(set, sp);
        set.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final int price;
            // The text is trimmed and then parsed; empty or non-numeric input shows a toast and
            // returns before any request is sent. No range check is done here, so any integer is
            // posted as is.
            try { price = Integer.parseInt(prIn.getText().toString().trim()); }
            catch (Exception e) { Common.toast(SubscriptionsActivity.this, "দাম লিখুন (বন্ধ করতে ০)"); return; }
            Common.post(SubscriptionsActivity.this, "/subscriptions/price", Common.obj("price", price), new Common.BodyCb() {
                public void render(JSONObject d) { Common.toast(SubscriptionsActivity.this, "দাম সেট হয়েছে"); SubscriptionsActivity.this.load(); }
            });
        } });
        // Added last, so the price card sits below both lists.
        Common.add(body, price, 12);
    }
}
