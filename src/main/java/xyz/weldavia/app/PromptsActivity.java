/*
 * Shows every live prompt on one screen, inside the body from Common.scaffold. load hands
 * Common.fetch that body, a reload hook and a render callback. The callback splits the items into
 * story and book lists and appends an intro line, section headers, Prompts.card views and a fixed
 * link to PromptActivity. load runs in both onCreate and onResume, so the list is fetched again
 * whenever the screen comes back to the foreground.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists live prompts, split into story and book prompts, with a link to the
 * weekly prompt page. Each card opens the editor with that prompt attached.
 */
public class PromptsActivity extends Activity {

    /**
     * Container returned by scaffold that every render adds to; it is assigned in onCreate before
     * the first load.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "\u09b2\u09c7\u0996\u09be\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate on first start, so opening the screen runs load twice.
        load();
    }

    private void load() {
        Common.fetch(this, body, "/prompts", new Common.Reload() {
            // The reload hook points back to this same load method.
            public void load() { PromptsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                renderPrompts(items);
            }
        });
    }

    private void renderPrompts(JSONArray items) {
        // Intro line.
        TextView lede = Ui.text(this,
                "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f\u09c7\u09b0 \u09ac\u09bf\u09b7\u09af\u09bc\u09c7 \u09b2\u09bf\u0996\u09b2\u09c7\u0987 \u09ac\u09be\u09a1\u09bc\u09a4\u09bf \u09ac\u09cb\u09a8\u09be\u09b8 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f! \u0997\u09b2\u09cd\u09aa \u0993 \u09ac\u0987 \u2014 \u09a6\u09c1\u099f\u09cb\u09b0 \u099c\u09a8\u09cd\u09af\u0987 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u0986\u099b\u09c7\u0964",
                14, 0xFF64736A, Ui.sans());
        body.addView(lede, Ui.lpMatchWrap());

        // Split active prompts by type. Only include prompts not flagged as
        // not live, as in Prompts.fetchLive().
        JSONArray posts = new JSONArray();
        JSONArray books = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.optJSONObject(i);
                // Same active and live rules as Prompts.fetchLive, but with no type filter. Any
                // type other than "book", including a missing one, goes to posts.
                if (p == null || !p.optBoolean("active", true)) continue;
                if (p.has("live") && !p.optBoolean("live", false)) continue;
                if ("book".equals(p.optString("type"))) books.put(p);
                else posts.put(p);
            }
        }

        // The info card appears only when both lists are empty; the weekly section below is added
        // either way.
        if (posts.length() == 0 && books.length() == 0) {
            Common.add(body, Common.infoCard(this, "\u098f\u0996\u09a8 \u0995\u09cb\u09a8\u09cb \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u099a\u09b2\u099b\u09c7 \u09a8\u09be",
                    "\u09a8\u09a4\u09c1\u09a8 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u098f\u09b2\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0996\u09a4\u09c7 \u09aa\u09be\u09ac\u09c7\u09a8\u0964 \u09a4\u09a4\u0995\u09cd\u09b7\u09a3\u09c7 \u09a8\u09bf\u099c\u09c7\u09b0 \u09ae\u09a4\u09cb \u0995\u09b0\u09c7 \u09b2\u09bf\u0996\u09c1\u09a8!"), 16);
        }

        // Story prompts always come before book prompts, whatever order the server returned them
        // in.
        if (posts.length() > 0) {
            body.addView(Ui.sectionHeader(this, "\u0997\u09b2\u09cd\u09aa\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f", R.drawable.ic_lightbulb),
                    Ui.lpMatchWrap());
            for (int i = 0; i < posts.length(); i++) {
                JSONObject p = posts.optJSONObject(i);
                if (p != null) Common.add(body, Prompts.card(this, p), 12);
            }
        }
        if (books.length() > 0) {
            body.addView(Ui.sectionHeader(this, "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f", R.drawable.ic_library_books),
                    Ui.lpMatchWrap());
            for (int i = 0; i < books.length(); i++) {
                JSONObject p = books.optJSONObject(i);
                if (p != null) Common.add(body, Prompts.card(this, p), 12);
            }
        }

        // Section link to the weekly prompt page.
        body.addView(Ui.sectionHeader(this, "\u09b8\u09be\u09aa\u09cd\u09a4\u09be\u09b9\u09bf\u0995 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f", R.drawable.ic_calendar),
                Ui.lpMatchWrap());
        TextView jama = Ui.ghostBtn(this, "\u09b8\u09be\u09aa\u09cd\u09a4\u09be\u09b9\u09bf\u0995 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u0993 \u099c\u09ae\u09be \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b2\u09c7\u0996\u09be \u09a6\u09c7\u0996\u09c1\u09a8");
        Common.add(body, jama, 12);
        jama.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(PromptsActivity.this, PromptActivity.class));
            }
        });
    }
}
