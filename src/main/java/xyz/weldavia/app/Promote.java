package xyz.weldavia.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/** Promotion system: settings cache, badge, book promote, story promote. */
public final class Promote {
    /**
     * Private constructor, because every member is static and the class is never instantiated.
     */
    private Promote() {}

    /**
     * Receives the promotion settings. Each settings() call invokes got exactly once, with the
     * loaded object or with an empty object if the load fails.
     */
    public interface SettingsCb { void got(JSONObject settings); }

    /**
     * Shared cache, filled only by a successful /promote-settings response. It stays null until
     * then or after clearCache(), so every later call skips the network.
     */
    private static JSONObject settings;

    /** Server promotion prices/toggles, cached after the first successful load. */
    public static void settings(final SettingsCb cb) {
        // On a cache hit the callback runs synchronously, before settings() returns. On the
        // network path it runs later.
        if (settings != null) { cb.got(settings); return; }
        Api.get("/promote-settings", new Api.Cb() {
            @Override public void ok(JSONObject j) { settings = j; cb.got(j); }
            // A failure is not cached and passes an empty object. Callers then read defaults
            // (price 0, hours 0, enable flags absent, so treated as enabled), and the next call
            // retries the request.
            @Override public void err(String m, int c) { cb.got(new JSONObject()); }
        });
    }

    /** Reset cached settings. */
    public static void clearCache() { settings = null; }

    /** True when the item is currently promoted (promoted_until in the future). */
    public static boolean isPromoted(JSONObject o) {
        // promoted_until is in seconds, while the clock is in milliseconds divided by 1000. For
        // example, 1,700,003,600 against a current 1,700,000,000 gives true. A missing key reads
        // as 0 and a null object gives false.
        return o != null && o.optLong("promoted_until", 0) > System.currentTimeMillis() / 1000L;
    }

    /** Small gold "★ প্রমোটেড · বাকি ..." badge, or null when not promoted. */
    public static TextView badge(Activity act, JSONObject o) {
        // Returns null when not promoted, so callers must check before adding the badge to a
        // layout.
        if (!isPromoted(o)) return null;
        TextView b = Ui.text(act,
                "★ প্রমোটেড · বাকি " + Ui.remainingText(o.optLong("promoted_until")),
                12.5f, 0xFF0B3D24, Ui.sansBold());
        b.setGravity(Gravity.CENTER);
        b.setBackground(Premium.goldSurface(act, 999));
        b.setPadding(Ui.dp(act, 14), Ui.dp(act, 7), Ui.dp(act, 14), Ui.dp(act, 7));
        b.setElevation(Ui.dp(act, 2));
        return b;
    }

    /** Gold "বই প্রমোট করুন" button for a book detail page. */
    public static TextView bookButton(final Activity act, final int bookId, final JSONObject book, final Runnable onDone) {
        final TextView btn = Ui.text(act, "★ বই প্রমোট করুন", 15.5f, 0xFF0B3D24, Ui.sansBold());
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Premium.goldSurface(act, 14));
        btn.setElevation(Ui.dp(act, 3));
        btn.setPadding(Ui.dp(act, 18), Ui.dp(act, 14), Ui.dp(act, 18), Ui.dp(act, 14));
        btn.setClickable(true);
        // A book may carry its own "promote" block with enabled, price and hours. When present it
        // is used directly and the global settings are never consulted.
        JSONObject inline = book == null ? null : book.optJSONObject("promote");
        if (inline != null) {
            applyBookState(act, btn, bookId, book, inline, onDone);
        } else {
            // Otherwise the global book_* keys are copied into the same enabled/price/hours shape,
            // so applyBookState reads a single format. The button is returned at once, and its
            // text changes whenever this callback fires.
            settings(new SettingsCb() { @Override public void got(JSONObject s) {
                JSONObject o = new JSONObject();
                try {
                    // A missing book_enabled counts as enabled; only an explicit false disables.
                    o.put("enabled", !s.has("book_enabled") || s.optBoolean("book_enabled", true));
                    o.put("price", s.optInt("book_price"));
                    o.put("hours", s.optInt("book_hours"));
                } catch (Exception ignored) {}
                applyBookState(act, btn, bookId, book, o, onDone);
            }});
        }
        return btn;
    }

    private static void applyBookState(final Activity act, TextView btn, final int bookId, final JSONObject book,
                                       JSONObject s, final Runnable onDone) {
        // Same rule as the settings path: an absent "enabled" means enabled.
        final boolean enabled = !s.has("enabled") || s.optBoolean("enabled", true);
        final int price = s.optInt("price");
        final int hours = s.optInt("hours");
        boolean promoted = isPromoted(book);
        // Label priority is disabled, then promoted, then priced. When enabled, not promoted and
        // the price is 0, the initial label from bookButton stays.
        if (!enabled) {
            btn.setText("বই প্রমোট এখন বন্ধ আছে");
            btn.setAlpha(0.55f);
        } else if (promoted) {
            // book is non-null here, because isPromoted returns false for null.
            btn.setText("★ প্রমোট চলছে · বাকি "
                    + Ui.remainingText(book.optLong("promoted_until")) + " — আবার প্রমোট করুন");
        } else if (price > 0) {
            btn.setText("★ বই প্রমোট করুন · " + Ui.bn(price) + " পয়েন্ট"
                    + (hours > 0 ? " / " + Ui.bn(hours) + " ঘণ্টা" : ""));
        } // hide price when free (price=0)
        // The listener is attached even when promotion is disabled, so a tap shows a toast rather
        // than doing nothing. Price and hours are fixed at the values read here.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!enabled) { Common.toast(act, "বই প্রমোট এখন বন্ধ আছে।"); return; }
                confirmBook(act, bookId, book, price, hours, onDone);
            }
        });
    }

    private static void confirmBook(final Activity act, final int bookId, JSONObject book,
                                    final int price, final int hours, final Runnable onDone) {
        String msg;
        // The message is based on the book object as it was passed in, which this code never
        // refreshes after a promotion.
        if (isPromoted(book)) {
            msg = "বইটি ইতিমধ্যে প্রমোট করা আছে (বাকি "
                    + Ui.remainingText(book.optLong("promoted_until")) + ")। আবার প্রমোট করলে সময় বাড়বে।";
        } else {
            msg = "প্রমোট করলে বইটি হোমপেজের \"প্রমোট করা লেখা\" অংশে সবার আগে দেখা যাবে।";
        }
        // The cost line appears only when price > 0, and the duration is added only when hours > 0
        // as well. For example, price 50 and hours 24 show both, while price 0 shows just the
        // message.
        Ui.confirm(act, "বই প্রমোট করুন",
                price > 0
                        ? msg + "\nখরচ: " + Ui.bn(price) + " পয়েন্ট" + (hours > 0 ? " · মেয়াদ " + Ui.bn(hours) + " ঘণ্টা" : "")
                        : msg,
                "প্রমোট করুন", new Runnable() { @Override public void run() {
            // Sends an empty JSON body. On render, the point balance is updated if the response
            // has one, a toast shows the server message or a fallback, and onDone lets the caller
            // refresh.
            Common.post(act, "/book/" + bookId + "/promote", new JSONObject(), new Common.BodyCb() {
                @Override public void render(JSONObject r) {
                    if (r.has("balance")) AppData.setPoints(r.optInt("balance"));
                    String m = r.optString("message", "");
                    Common.toast(act, m.isEmpty() ? "বইটি প্রমোট হয়েছে! ★" : m);
                    if (onDone != null) onDone.run();
                }
            });
        }});
    }

    /** Asks for confirmation, then requests promotion of a story. */
    public static void confirmStory(final Activity act, final int storyId, final JSONObject story, final Runnable onDone) {
        // Story promotion always loads the global settings first. Unlike books, there is no inline
        // block that bypasses them.
        settings(new SettingsCb() { @Override public void got(JSONObject s) {
            // Only an explicit false blocks promotion. A missing key, or an empty object from a
            // failed load, proceeds.
            if (s.has("post_enabled") && !s.optBoolean("post_enabled", true)) {
                Common.toast(act, "লেখা প্রমোট এখন বন্ধ আছে।");
                return;
            }
            final int price = s.optInt("post_price");
            final int hours = s.optInt("post_hours");
            // A positive global price wins; otherwise the story's own promote_price is used. For
            // example, post_price 0 and promote_price 30 gives 30, and with both absent it gives
            // 0, so no cost line is shown.
            int sp = price > 0 ? price : (story != null ? story.optInt("promote_price") : 0);
            int sh = hours > 0 ? hours : (story != null ? story.optInt("promote_hours") : 0);
            String msg;
            if (isPromoted(story)) {
                msg = "লেখাটি ইতিমধ্যে প্রমোট করা আছে (বাকি "
                        + Ui.remainingText(story.optLong("promoted_until")) + ")। আবার প্রমোট করলে সময় বাড়বে।";
            } else {
                msg = "প্রমোট করলে লেখাটি হোমপেজের \"প্রমোট করা লেখা\" অংশে সবার আগে দেখা যাবে।";
            }
            Ui.confirm(act, "লেখা প্রমোট করুন",
                    sp > 0
                            ? msg + "\nখরচ: " + Ui.bn(sp) + " পয়েন্ট" + (sh > 0 ? " · মেয়াদ " + Ui.bn(sh) + " ঘণ্টা" : "")
                            : msg,
                    "প্রমোট করুন", new Runnable() { @Override public void run() {
                // Same success handling as the book path, posting to the story endpoint instead.
                Common.post(act, "/story/" + storyId + "/promote", new JSONObject(), new Common.BodyCb() {
                    @Override public void render(JSONObject r) {
                        if (r.has("balance")) AppData.setPoints(r.optInt("balance"));
                        String m = r.optString("message", "");
                        Common.toast(act, m.isEmpty() ? "লেখাটি প্রমোট হয়েছে! ★" : m);
                        if (onDone != null) onDone.run();
                    }
                });
            }});
        }});
    }
}
