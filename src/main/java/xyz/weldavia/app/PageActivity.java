/*
 * Shows a server-provided content page. It reads the slug and title from the Intent, falling back
 * to "faq" and a generic title, and fetches "/page/<slug>" through Common.fetch. load passes
 * itself as the reload callback and renderPage as the renderer. A rendered page has an optional
 * heading, selectable body text in a card and, when the reply has a url, a button that opens it.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Shows a content page loaded by its slug. */
public class PageActivity extends Activity {

    /**
     * Used when the slug extra is missing or empty.
     */
    private String slug = "faq";
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String s = getIntent().getStringExtra("slug");
        if (s != null && !s.isEmpty()) slug = s;
        String title = getIntent().getStringExtra("title");
        body = Common.scaffold(this, title == null ? "পেজ" : title);
        load();
    }

    private void load() {
        // Passing load itself as the Reload callback lets Common repeat the same request, for
        // example as a retry.
        Common.fetch(this, body, "/page/" + slug,
                new Common.Reload() { public void load() { PageActivity.this.load(); } },
                new Common.BodyCb() { public void render(JSONObject d) { renderPage(d); } });
    }

    private void renderPage(JSONObject d) {
        String title = d.optString("title", "");
        if (!title.isEmpty()) Common.add(body, Ui.text(this, title, 22, 0xFF08503A, Ui.serifBold()), 6);
        String text = d.optString("text", "");
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
        // Shows a placeholder instead of an empty card when the page has no text.
        TextView tv = Ui.text(this, text.isEmpty() ? "এই পেজে এখনো কিছু নেই।" : text, 15, 0xFF17211C, Ui.sans());
        tv.setLineSpacing(0, 1.6f);
        tv.setTextIsSelectable(true);
        card.addView(tv, Ui.lpMatchWrap());
        Common.add(body, card, 14);
        final String url = d.optString("url", "");
        // The button appears only for a non-empty url that is not the text "null".
        if (!url.isEmpty() && !"null".equals(url)) {
            TextView web = Ui.ghostBtn(this, "ওয়েবসাইটে খুলুন");
            Common.add(body, web, 16);
            web.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { Common.openUrl(PageActivity.this, url); }
            });
        }
    }
}
