/*
 * Sends points from the user to another member. load() fetches /gift through Common.fetch, and
 * renderGift() keeps the response in info. It then draws the balance and limits, a name search
 * backed by /users/search, a label for the chosen recipient, an amount field and a send button.
 * Picking a search result stores the user in selected. confirmSend() checks that a recipient and
 * amount are present, asks for confirmation and posts /gift/send. On success it updates AppData's
 * points, clears selected and reloads. The view fields are replaced on every render, so callbacks
 * always use the latest views.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Points gifting — backed by /gift and /gift/send. */
public class GiftActivity extends Activity {
    private LinearLayout body;
    private EditText amountField;
    private LinearLayout results;
    private TextView selectedLabel;
    /**
     * The recipient picked from the search results; null until a pick is made and reset after a
     * successful send.
     */
    private JSONObject selected;
    /**
     * The last /gift response; its balance is the fallback when the send response has no balance.
     */
    private JSONObject info;
    /** Bumped on every search box change; only the response to the latest request is shown. */
    private int searchSeq;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "পয়েন্ট গিফট");
        load();
    }

    private void load() {
        Common.fetch(this, body, "/gift", new Common.Reload() {
            public void load() { GiftActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) { renderGift(d); }
        });
    }

    private void renderGift(JSONObject d) {
        info = d;
        // These defaults (10, 500, 1000) apply only when the response omits the keys. They feed
        // only the banner text and the amount hint.
        final int minGift = d.optInt("min", 10);
        final int maxGift = d.optInt("max", 500);
        final int dailyCap = d.optInt("daily", 1000);
        int sentToday = d.optInt("sent_today", 0);

        LinearLayout banner = Ui.col(this);
        banner.setBackground(Ui.gradient(-16028081, -16368854,
                Ui.dp(this, 18)));
        banner.setPadding(Ui.dp(this, 18), Ui.dp(this, 18),
                Ui.dp(this, 18), Ui.dp(this, 18));
        banner.addView(Ui.text(this, "প্রিয়জনকে পয়েন্ট উপহার দিন", 18,
                -1, Ui.serifBold()), Ui.lpMatchWrap());
        TextView bal = Ui.text(this,
                "আপনার ব্যালান্স: " + Ui.bn(d.optInt("balance")) + " পয়েন্ট\n"
                        + "প্রতিবার " + Ui.bn(minGift) + "–" + Ui.bn(maxGift)
                        + " পয়েন্ট, দিনে সর্বোচ্চ " + Ui.bn(dailyCap)
                        + " (আজ পাঠিয়েছেন " + Ui.bn(sentToday) + ")", 13.5f,
                0xFFF6EBCB, Ui.sans());
        LinearLayout.LayoutParams bl = Ui.lpMatchWrap();
        bl.topMargin = Ui.dp(this, 6);
        banner.addView(bal, bl);
        Common.add(body, banner, 6);

        Common.add(body, Ui.text(this, "কাকে পাঠাবেন? নাম লিখে খুঁজুন", 15,
                -15261412, Ui.sansBold()), 20);
        final EditText search = Ui.field(this, "সদস্যের নাম লিখুন…", false, false);
        Common.add(body, search, 8);
        results = Ui.col(this);
        body.addView(results, Ui.lpMatchWrap());
        // The listener and its callbacks use selectedLabel, which is assigned further down; this
        // works because they only run after renderGift() has finished.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d2) {
            }
            public void onTextChanged(CharSequence s, int a, int c, int d2) {
            }
            public void afterTextChanged(Editable s) {
                String q = s.toString().trim();
                final int seq = ++searchSeq;
                // Queries shorter than two characters clear the results and send no request: "a"
                // shows nothing, "ab" searches.
                if (q.length() < 2) {
                    results.removeAllViews();
                    return;
                }
                String enc;
                try {
                    enc = URLEncoder.encode(q, "UTF-8");
                } catch (Exception e) {
                    // If encoding fails, the keystroke is dropped without searching.
                    return;
                }
                Api.get("/users/search?q=" + enc, new Api.Cb() {
                    public void ok(JSONObject r) {
                        if (isFinishing() || seq != searchSeq) return;
                        // Each response replaces the whole result list instead of appending to it.
                        results.removeAllViews();
                        JSONArray items = r.optJSONArray("items");
                        if (items == null || items.length() == 0) {
                            Common.add(results, Ui.text(GiftActivity.this,
                                    "কোনো সদস্য পাওয়া যায়নি।", 13.5f, -10194070, Ui.sans()), 10);
                            return;
                        }
                        for (int i = 0; i < items.length(); i++) {
                            final JSONObject u = items.optJSONObject(i);
                            if (u == null) {
                                continue;
                            }
                            TextView pick = Common.smallBtn(GiftActivity.this, "বেছে নিন", false);
                            View row = Common.userRow(GiftActivity.this, u, null, pick);
                            Common.add(results, row, 10);
                            // One listener serves both the button and the row. It stores the user,
                            // shows the label, clears the results and empties the search box.
                            // Emptying the box triggers afterTextChanged with a short query, which
                            // only clears the results again.
                            View.OnClickListener pickIt = new View.OnClickListener() {
                                public void onClick(View v) {
                                    selected = u;
                                    selectedLabel.setText("পাঠাবেন: " + u.optString("name"));
                                    selectedLabel.setVisibility(View.VISIBLE);
                                    results.removeAllViews();
                                    search.setText("");
                                }
                            };
                            pick.setOnClickListener(pickIt);
                            row.setOnClickListener(pickIt);
                        }
                    }
                    public void err(String m, int c) {
                        if (!isFinishing()) {
                            Common.toastLong(GiftActivity.this, m);
                        }
                    }
                });
            }
        });

        selectedLabel = Ui.text(this, "", 15, -16232390, Ui.sansBold());
        // Stays hidden until a recipient is picked.
        selectedLabel.setVisibility(View.GONE);
        Common.add(body, selectedLabel, 16);

        Common.add(body, Ui.text(this, "কত পয়েন্ট পাঠাবেন?", 15,
                -15261412, Ui.sansBold()), 18);
        amountField = Ui.field(this, "যেমন: " + Ui.bn(minGift), false, true);
        Common.add(body, amountField, 8);

        TextView send = Ui.primaryBtn(this, "গিফট পাঠান");
        Common.add(body, send, 18);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmSend();
            }
        });
    }

    private void confirmSend() {
        // A recipient is required before the amount is read.
        if (selected == null) {
            Common.toast(this, "আগে কাকে পাঠাবেন বেছে নিন");
            return;
        }
        final int amt;
        try {
            // parseInt throws for empty, non-numeric or out-of-int-range input, and any such
            // failure shows the same prompt.
            amt = Integer.parseInt(amountField.getText().toString().trim());
        } catch (Exception e) {
            Common.toast(this, "পয়েন্টের পরিমাণ লিখুন");
            return;
        }
        Ui.confirm(this, "গিফট পাঠাবেন?",
                selected.optString("name") + "-কে " + Ui.bn(amt)
                        + " পয়েন্ট পাঠানো হবে। এটি ফেরত নেওয়া যাবে না।",
                "পাঠান", new Runnable() {
                    public void run() {
                        Common.post(GiftActivity.this, "/gift/send",
                                Common.obj("to", selected.optInt("id"), "amount", amt),
                                new Common.BodyCb() {
                                    public void render(JSONObject r) {
                                        // Uses the balance returned by the send call. If it is
                                        // missing, the balance from the last /gift load is used,
                                        // and 0 if that is absent too.
                                        AppData.setPoints(r.optInt("balance",
                                                info != null ? info.optInt("balance") : 0));
                                        Common.toast(GiftActivity.this, "গিফট পাঠানো হয়েছে!");
                                        // Clearing the selection before load() matters because the
                                        // rebuilt page starts with a hidden recipient label.
                                        selected = null;
                                        load();
                                    }
                                });
                    }
                });
    }
}
