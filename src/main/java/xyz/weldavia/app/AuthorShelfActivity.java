/*
 * Shows one user's book shelf. It reads the user_id and name extras and titles the screen from the
 * name. It then fetches that user's shelf and renders the user's row followed by one book card per
 * item, or an empty message when there are none.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** An author's shelf: the user's row followed by the books they keep on it. */
public class AuthorShelfActivity extends Activity {
    private int userId;
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Defaults to 0 when the extra is missing, and that value still goes into the request
        // path.
        userId = getIntent().getIntExtra("user_id", 0);
        String name = getIntent().getStringExtra("name");
        // A null or empty name falls back to the generic shelf title.
        body = Common.scaffold(this, name != null && !name.isEmpty() ? name + "-এর বইয়ের তাক" : "বইয়ের তাক");
        load();
    }

    private void load() {
        // Passes load itself to Common.fetch alongside renderShelf, which receives the parsed
        // body.
        Common.fetch(this, body, "/author/" + userId + "/shelf", this::load, this::renderShelf);
    }

    private void renderShelf(JSONObject b) {
        JSONObject user = b.optJSONObject("user");
        // The user row is optional; the items are rendered whether or not it is present.
        if (user != null) Common.add(body, Common.userRow(this, user, "যে বইগুলো তাকে রেখেছেন", null), 6);
        JSONArray items = b.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "তাকে এখনো কোনো বই নেই।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (it != null) Common.add(body, Cards.bookCard(this, it, false), 12);
        }
    }
}
