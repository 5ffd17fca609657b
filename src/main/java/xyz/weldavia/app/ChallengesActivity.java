/*
 * Fetches the challenge list from "/challenges" and renders one card per item into a scrollable
 * body, showing a spinner while loading and a retry box on error. onCreate builds the fixed chrome
 * and calls load, which requests data; render and challengeCard then rebuild body from the
 * response. body is the only shared state, and every path clears it before adding views, so a
 * retry never stacks old content. Each card shows an icon, title, optional description and reward
 * chips, followed by either a progress bar or a lock message.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Challenges list.
 * GET /challenges: {items:[{title,desc,icon,target,progress,reward_points,reward_xp,
 * completed,eligible,end_ts,lock_text}]}. progress/target drive the bar; reward chips show
 * points/XP; lock_text explains an ineligible challenge instead of a bar. */
public class ChallengesActivity extends Activity {
  private LinearLayout body;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Session.restore runs before load, so the request issued at the end of onCreate goes out
    // after it.
    Ui.initFonts(this); Session.restore(this);
    LinearLayout root = Ui.col(this); root.setBackgroundColor(0xFFF7F3EA);
    Ui.applyInsets(root, true, false);
    root.addView(Ui.topBar(this, "চ্যালেঞ্জ"), Ui.lpMatchWrap());
    ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
    body = Ui.col(this); body.setPadding(Ui.dp(this, 16f), Ui.dp(this, 8f), Ui.dp(this, 16f), Ui.dp(this, 30f));
    sv.addView(body, Ui.lpMatchWrap());
    // A height of 0 with weight 1 makes the scroll view take all vertical space left under the top
    // bar.
    LinearLayout.LayoutParams svp = Ui.lp(-1, 0); svp.weight = 1;
    root.addView(sv, svp);
    setContentView(root);
    load();
  }

  private void load() {
    // The spinner replaces whatever was shown before, whether cards or an earlier error box.
    body.removeAllViews(); body.addView(Ui.spinner(this));
    Api.get("/challenges", new Api.Cb() {
      @Override public void ok(JSONObject j) { render(j); }
      // On failure the body is replaced by an error box whose retry action calls load again, which
      // swaps the box back to a spinner.
      @Override public void err(String m, int c) {
        body.removeAllViews();
        body.addView(Ui.errorBox(ChallengesActivity.this, m, v -> load()));
      }
    });
  }

  private void render(JSONObject j) {
    body.removeAllViews();
    JSONArray items = j.optJSONArray("items");
    // A missing or empty "items" array shows an empty-state text instead of cards. Null entries
    // inside the array are skipped in the loop below.
    if (items == null || items.length() == 0) {
      body.addView(Ui.emptyText(this, "এই মুহূর্তে কোনো চ্যালেঞ্জ চলছে না।"));
      return;
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject c = items.optJSONObject(i); if (c == null) continue;
      View card = challengeCard(c);
      LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
      // The first item gets a 4dp gap and later items get 12dp. The check uses the raw index, so
      // if item 0 is null the first visible card gets 12dp.
      lp.topMargin = Ui.dp(this, i == 0 ? 4f : 12f);
      body.addView(card, lp);
    }
  }

  private View challengeCard(JSONObject c) {
    boolean completed = c.optBoolean("completed", false);
    // "eligible" defaults to true, so a challenge without the flag shows the progress bar rather
    // than the lock row.
    boolean eligible = c.optBoolean("eligible", true);
    // target is clamped to at least 1, so the bar fraction never divides by zero, and progress is
    // capped at target, so the fraction never exceeds 1. For example, target 0 with progress 3
    // becomes 1 / 1 and draws a full bar.
    int target = Math.max(1, c.optInt("target"));
    int progress = Math.min(target, c.optInt("progress"));
    LinearLayout card = Ui.card(this);
    card.setPadding(Ui.dp(this, 16f), Ui.dp(this, 14f), Ui.dp(this, 16f), Ui.dp(this, 14f));

    LinearLayout head = Ui.row(this); head.setGravity(Gravity.TOP);
    card.addView(head, Ui.lpMatchWrap());
    LinearLayout iconBox = Ui.col(this); iconBox.setGravity(Gravity.CENTER);
    // A completed challenge always shows the check icon on the dark background with a white tint,
    // ignoring its "icon" field.
    iconBox.setBackground(Ui.round(this, completed ? 0xFF0B6E4F : 0xFFF6EBCB, 12f));
    iconBox.addView(Ui.icon(this, completed ? R.drawable.ic_check
        : iconFor(c.optString("icon", "")), 24, completed ? 0xFFFFFFFF : 0xFFB07D10));
    head.addView(iconBox, Ui.lp(Ui.dp(this, 46f), Ui.dp(this, 46f)));
    LinearLayout labels = Ui.col(this);
    LinearLayout.LayoutParams lbp = Ui.lp(0, -2); lbp.weight = 1; lbp.leftMargin = Ui.dp(this, 12f);
    head.addView(labels, lbp);
    labels.addView(Ui.text(this, c.optString("title"), 16f, 0xFF17211C, Ui.sansBold()),
        Ui.lpMatchWrap());
    String descTxt = c.optString("desc", "");
    // The description is optional and is passed through Ui.stripHtml before display.
    if (!descTxt.isEmpty()) {
      TextView d = Ui.text(this, Ui.stripHtml(descTxt), 13f, 0xFF64736A, Ui.sans());
      LinearLayout.LayoutParams dp2 = Ui.lpMatchWrap(); dp2.topMargin = Ui.dp(this, 3f);
      labels.addView(d, dp2);
    }

    // Reward chips.
    LinearLayout chips = Ui.row(this);
    LinearLayout.LayoutParams cpr = Ui.lpMatchWrap(); cpr.topMargin = Ui.dp(this, 12f);
    card.addView(chips, cpr);
    // Each chip is added only when its value is positive. The points chip has no left margin,
    // while the XP, time and done chips always get 6dp, even when one of them ends up first.
    if (c.optInt("reward_points") > 0)
      chips.addView(Cards.chip(this, "+" + Ui.bn(c.optInt("reward_points")) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f",
          0xFFF6EBCB, 0xFFB07D10));
    if (c.optInt("reward_xp") > 0) {
      TextView xp = Cards.chip(this, "+" + Ui.bn(c.optInt("reward_xp")) + " XP",
          0xFFDFEEE5, 0xFF08503A);
      LinearLayout.LayoutParams xpp = Ui.lp(-2, -2); xpp.leftMargin = Ui.dp(this, 6f);
      chips.addView(xp, xpp);
    }
    // A missing or zero "end_ts" omits the remaining-time chip. Any positive value is formatted by
    // Ui.remainingText.
    long endTs = c.optLong("end_ts");
    if (endTs > 0) {
      TextView tl = Cards.chip(this, Ui.remainingText(endTs), 0xFFDFEEE5, 0xFF08503A);
      LinearLayout.LayoutParams tlp = Ui.lp(-2, -2); tlp.leftMargin = Ui.dp(this, 6f);
      chips.addView(tl, tlp);
    }
    if (completed) {
      TextView done = Cards.chip(this, "\u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09af\u09bc\u09c7\u099b\u09c7", 0xFF0B6E4F, 0xFFFFFFFF);
      LinearLayout.LayoutParams dpp = Ui.lp(-2, -2); dpp.leftMargin = Ui.dp(this, 6f);
      chips.addView(done, dpp);
    }

    // An ineligible card shows only the lock row, using "lock_text" or a default message, and
    // omits the progress bar and count entirely, even if the challenge is completed.
    if (!eligible) {
      String lockText = c.optString("lock_text", "");
      LinearLayout lock = Ui.row(this);
      lock.setBackground(Ui.round(this, 0xFFF6EBCB, 12f));
      lock.setPadding(Ui.dp(this, 12f), Ui.dp(this, 10f), Ui.dp(this, 12f), Ui.dp(this, 10f));
      LinearLayout.LayoutParams lkp = Ui.lpMatchWrap(); lkp.topMargin = Ui.dp(this, 12f);
      card.addView(lock, lkp);
      lock.addView(Ui.icon(this, R.drawable.ic_lock, 17, 0xFFB07D10));
      TextView lt = Ui.text(this,
          lockText.isEmpty() ? "\u098f\u0987 \u099a\u09cd\u09af\u09be\u09b2\u09c7\u099e\u09cd\u099c\u099f\u09bf \u098f\u0996\u09a8 \u0986\u09aa\u09a8\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u0996\u09cb\u09b2\u09be \u09a8\u09af\u09bc" : lockText,
          13f, 0xFF17211C, Ui.sansSemi());
      LinearLayout.LayoutParams ltp = Ui.lp(0, -2); ltp.weight = 1; ltp.leftMargin = Ui.dp(this, 8f);
      lock.addView(lt, ltp);
    } else {
      // The bar gets progress divided by target. For example, progress 3 with target 10 gives 0.3.
      LinearLayout bar = Ui.progressBar(this, (float) progress / target, 9);
      LinearLayout.LayoutParams bp2 = Ui.lpMatchWrap(); bp2.topMargin = Ui.dp(this, 12f);
      card.addView(bar, bp2);
      TextView pl = Ui.text(this, "অগ্রগতি: " + Ui.bn(progress) + " / " + Ui.bn(target),
          12.5f, 0xFF64736A, Ui.sansSemi());
      LinearLayout.LayoutParams plp = Ui.lpMatchWrap(); plp.topMargin = Ui.dp(this, 6f);
      card.addView(pl, plp);
    }
    return card;
  }

  /**
   * Maps a free-text icon name to a drawable through case-insensitive substring checks, where the
   * first match wins. For example, "read-streak" hits the book rule before the streak rule.
   * Unmatched or empty names fall back to the flag icon.
   */
  private int iconFor(String name) {
    if (name == null) return R.drawable.ic_flag;
    name = name.toLowerCase();
    if (name.contains("book") || name.contains("read")) return R.drawable.ic_menu_book;
    if (name.contains("pen") || name.contains("write") || name.contains("feather")) return R.drawable.ic_text_fields;
    if (name.contains("comment") || name.contains("chat")) return R.drawable.ic_chat_bubble_outline;
    if (name.contains("heart") || name.contains("love")) return R.drawable.ic_favorite;
    if (name.contains("quiz") || name.contains("brain") || name.contains("question")) return R.drawable.ic_quiz;
    if (name.contains("star") || name.contains("trophy") || name.contains("crown")) return R.drawable.ic_emoji_events;
    if (name.contains("fire") || name.contains("bolt") || name.contains("streak")) return R.drawable.ic_bolt;
    if (name.contains("user") || name.contains("follow") || name.contains("people")) return R.drawable.ic_person;
    if (name.contains("quote")) return R.drawable.ic_format_quote;
    if (name.contains("eye") || name.contains("view")) return R.drawable.ic_visibility;
    return R.drawable.ic_flag;
  }
}
