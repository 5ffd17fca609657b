/*
 * Shows genre clubs the user can join or leave, and opens a club's category stories when its row
 * is tapped. Club rows carry only a numeric category id, so load first fetches /categories to fill
 * slugById, and then loadClubs fetches and renders /clubs. The club list is requested whether or
 * not the categories request succeeds. The retry hook passed to Common.fetch calls load rather
 * than loadClubs, so a retry requests the categories again as well.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** "ধারার ক্লাবে যোগ দিন" — genre clubs with join/leave toggles; tapping a club opens its category stories. */
public class ClubsActivity extends Activity {
  private LinearLayout body;
  /**
   * Maps category id to slug, for turning a club's id into the slug that the story list screen
   * receives. It stays empty if the categories request failed.
   */
  private final Map<Integer, String> slugById = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    body = Common.scaffold(this, "ধারার ক্লাব");
    load();
  }

  private void load() {
    Api.get("/categories", new Api.Cb() {
      @Override public void ok(JSONObject d) {
        JSONArray cats = d.optJSONArray("categories");
        if (cats != null) {
          for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            // An entry with no "id" is stored under 0, and a repeated id keeps the last slug seen.
            if (c != null) slugById.put(c.optInt("id"), c.optString("slug", ""));
          }
        }
        loadClubs();
      }
      // On failure the clubs are still loaded; tapping a row then passes an empty slug.
      @Override public void err(String m, int code) { loadClubs(); }
    });
  }

  private void loadClubs() {
    Common.fetch(this, body, "/clubs", new Common.Reload() {
      @Override public void load() { ClubsActivity.this.load(); }
    }, new Common.BodyCb() {
      @Override public void render(JSONObject d) { renderClubs(d); }
    });
  }

  private void renderClubs(JSONObject d) {
    Common.add(body, Common.infoCard(this, "পছন্দের ধারার ক্লাবে যোগ দিন",
        "ক্লাবে ক্লিক করলে সেই ধারার গল্পগুলো দেখতে পাবেন।"), 6);
    JSONArray items = d.optJSONArray("items");
    // Shows the empty-state text under the info card and builds no rows when "items" is missing or
    // has no entries.
    if (items == null || items.length() == 0) { body.addView(Ui.emptyText(this, "এখনো কোনো ক্লাব তৈরি হয়নি।")); return; }
    for (int i = 0; i < items.length(); i++) {
      final JSONObject c = items.optJSONObject(i);
      if (c != null) Common.add(body, clubCard(c), 12);
    }
  }

  /**
   * Builds one club row. The is_member flag sets the toggle label and the icon colours: a filled
   * icon tile when the user is a member, a light tile otherwise.
   */
  private View clubCard(final JSONObject c) {
    final boolean member = c.optBoolean("is_member", false);
    LinearLayout row = Ui.row(this); row.setBackground(Ui.cardBg(this)); row.setElevation(Ui.dp(this, 2));
    row.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
    LinearLayout ico = Ui.col(this); ico.setGravity(Gravity.CENTER); ico.setBackground(Ui.round(this, member ? 0xff0b6e4f : 0xffdfeee5, 12));
    ico.addView(Ui.icon(this, R.drawable.ic_groups, 24, member ? 0xffffffff : 0xff0b6e4f));
    row.addView(ico, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));
    LinearLayout txt = Ui.col(this); LinearLayout.LayoutParams tp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT); tp.weight = 1; tp.leftMargin = Ui.dp(this, 12); row.addView(txt, tp);
    txt.addView(Ui.text(this, c.optString("name") + " ক্লাব", 15.5f, 0xff17211c, Ui.serifBold()), Ui.lpMatchWrap());
    txt.addView(Ui.text(this, Ui.bn(Integer.valueOf(c.optInt("members"))) + " জন সদস্য  ·  " + Ui.bn(Integer.valueOf(c.optInt("count"))) + "টি লেখা", 12.5f, 0xff64736a, Ui.sans()), Ui.lpMatchWrap());
    TextView btn = Common.smallBtn(this, member ? "ছেড়ে যান" : "যোগ দিন", member);
    row.addView(btn);
    btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      // Sends only the club's category id. The toast follows the is_member value in the response,
      // not the state shown before the tap, and the club list is then fetched again.
      Common.post(ClubsActivity.this, "/clubs/toggle", Common.obj("cat", c.optInt("id")), new Common.BodyCb() {
        @Override public void render(JSONObject r) {
          Common.toast(ClubsActivity.this, r.optBoolean("is_member", false) ? "ক্লাবে যোগ দিয়েছেন" : "ক্লাব ছেড়ে গেছেন");
          loadClubs();
        }
      });
    }});
    row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      // Slugs are looked up at tap time, so they come from whatever the categories request stored,
      // and an id with no slug sends "".
      String slug = slugById.get(c.optInt("id"));
      Intent i = new Intent(ClubsActivity.this, CategoryStoriesActivity.class);
      i.putExtra("cat", slug == null ? "" : slug); i.putExtra("title", c.optString("name"));
      startActivity(i);
    }});
    return row;
  }
}
