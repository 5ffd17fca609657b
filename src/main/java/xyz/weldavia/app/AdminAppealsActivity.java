/*
 * An admin screen that lists pending appeals from /admin/appeals as cards and lets each one be
 * accepted or rejected. renderList builds the shared list container that act later uses to remove
 * cards. Each card shows an optional type chip, a title, an author line and an optional message
 * box. Both action buttons open a confirmation first, then post the appeal id and an approve flag;
 * on success the card is removed.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAppealsActivity extends Activity {
  private LinearLayout body, list;
  @Override protected void onCreate(Bundle b) { super.onCreate(b); body = Common.scaffold(this, "আপিল"); load(); }
  private void load() { Common.fetch(this, body, "/admin/appeals", this::load, j -> renderList(j)); }
  private void renderList(JSONObject j) {
    Common.add(body, Admin.refreshRow(this, v -> load()), 6);
    list = Ui.col(this); body.addView(list, Ui.lpMatchWrap());
    JSONArray items = j.optJSONArray("items");
    // A missing items array and an empty one are handled the same way: an empty-state view is
    // shown and no cards are built.
    if (items == null || items.length() == 0) { list.addView(Admin.emptyView(this, "কোনো অপেক্ষমাণ আপিল নেই 🎉")); return; }
    // Entries that are not JSON objects give null from optJSONObject and are skipped, not
    // rendered.
    for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it != null) Common.add(list, appealCard(it), 14); }
  }

  private View appealCard(JSONObject it) {
    LinearLayout card = Admin.card(this);
    String type = it.optString("type", "");
    // The type chip is added only when a type is present; typeLabel turns the raw type into its
    // display label.
    if (!type.isEmpty()) card.addView(Admin.chipRow(this, new String[][]{{typeLabel(type), "gold", "x"}}), Ui.lpMatchWrap());
    String title = Ui.stripHtml(it.optString("title", ""));
    if (!title.isEmpty()) {
      TextView tt = Ui.text(this, title, 16.5f, 0xFF17211C, Ui.sansBold());
      tt.setLineSpacing(0, 1.35f); Admin.addTop(card, tt, 10);
    }
    Admin.addTop(card, Admin.authorLine(this, it.optJSONObject("user"), it.optLong("time")), 10);

    String msg = it.optString("msg", "");
    if (!msg.isEmpty()) {
      LinearLayout box = Ui.col(this); box.setBackground(Ui.round(this, 0xFFF7F3EA, 14));
      box.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
      box.addView(Ui.text(this, "আপিলের বার্তা", 12, 0xFF64736A, Ui.sansSemi()), Ui.lpMatchWrap());
      TextView tv = Ui.text(this, msg, 14.5f, 0xFF17211C, Ui.sans());
      tv.setLineSpacing(0, 1.45f);
      LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(this, 4);
      box.addView(tv, lp);
      Admin.addTop(card, box, 12);
    }
    // Both confirmation callbacks capture this item and its card, so the request and the removal
    // affect only the card that was tapped.
    Admin.addTop(card, Admin.actionPair(this, "আপিল গ্রহণ করুন", "বাতিল করুন",
        v -> Ui.confirm(this, "আপিল গ্রহণ করবেন?", "লেখাটি আবার প্রকাশিত/দৃশ্যমান হবে এবং সদস্যকে জানানো হবে।", "গ্রহণ করুন", () -> act(it, card, true)),
        v -> Ui.confirm(this, "আপিল বাতিল করবেন?", "আপিলটি নাকচ হবে এবং সদস্যকে জানানো হবে।", "বাতিল করুন", () -> act(it, card, false))), 14);
    return card;
  }

  private String typeLabel(String t) {
    // Matching ignores case and surrounding spaces, and singular and plural forms share a label.
    // Any unrecognised type is returned as originally given, untrimmed.
    String k = t.trim().toLowerCase();
    if (k.equals("post")) return "গল্প / লেখা";
    if (k.equals("quotes") || k.equals("quote")) return "উক্তি";
    if (k.equals("question")) return "প্রশ্ন";
    if (k.equals("answer")) return "উত্তর";
    if (k.equals("book") || k.equals("books")) return "বই";
    if (k.equals("comment")) return "মন্তব্য";
    return t;
  }

  private void act(JSONObject it, View card, boolean approve) {
    // The id is sent as a string through optString. On success, Admin.removeCard receives the
    // list, this card and the same empty-state text that renderList uses.
    Admin.act(this, "/admin/appeal/act", Common.obj("id", it.optString("id"), "approve", approve),
        j -> Admin.removeCard(list, card, "কোনো অপেক্ষমাণ আপিল নেই 🎉"));
  }
}
