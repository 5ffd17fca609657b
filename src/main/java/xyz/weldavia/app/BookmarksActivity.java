/*
 * Lists the user's bookmarked stories from /bookmarks, each shown as a story card with a remove
 * link beneath it. Removing posts to that story's bookmark endpoint and then reloads the whole
 * list, so the count and the cards always come from the server's latest answer.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bookmarked stories, each with a button that removes its bookmark. */
public class BookmarksActivity extends Activity {
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "বুকমার্ক");
        load();
    }

    /**
     * Reloads on every return to the screen, so bookmarks changed elsewhere show up. On first
     * start this runs right after the load in onCreate.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        Common.fetch(this, body, "/bookmarks", new Common.Reload() { public void load() { BookmarksActivity.this.load(); } },
                new Common.BodyCb() { public void render(JSONObject d) { renderList(d); } });
    }

    private void renderList(JSONObject d) {
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "এখনো কোনো গল্প বুকমার্ক করেননি।\nগল্প পড়ার সময় বুকমার্ক বাটনে চাপ দিলে এখানে জমা হবে।"));
            return;
        }
        // The count comes from the raw array length, so null entries are counted too.
        Common.add(body, Ui.text(this, Ui.bn(items.length()) + "টি গল্প সংরক্ষিত আছে", 14f, -10194070, Ui.sans()), 6);
        for (int i = 0; i < items.length(); i++) {
            final JSONObject st = items.optJSONObject(i);
            if (st == null) continue;
            LinearLayout wrap = Ui.col(this);
            wrap.addView(Cards.storyCard(this, st), Ui.lpMatchWrap());
            TextView rm = Ui.text(this, "বুকমার্ক সরান", 13f, -3589594, Ui.sansBold());
            rm.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), 0);
            wrap.addView(rm, Ui.lpMatchWrap());
            rm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Posts an empty JSON object to the story's bookmark endpoint. st is final and
                // captured per item, so each link acts on its own story's id.
                Common.post(BookmarksActivity.this, "/story/" + st.optInt("id") + "/bookmark", new JSONObject(), new Common.BodyCb() {
                    // On success the list is fetched again from the server instead of this card
                    // being removed locally.
                    public void render(JSONObject d) { Common.toast(BookmarksActivity.this, "বুকমার্ক সরানো হয়েছে"); load(); } });
            } });
            Common.add(body, wrap, 14);
        }
    }
}
