/*
 * Shows either the published book library or the user's shelf, picked once from the boolean
 * "shelf" extra, which selects the title, endpoint, empty message and card mode. It builds its own
 * screen layout. load() then clears the body, shows a spinner and fetches, and either render or
 * the error box replaces that spinner. onResume fetches again so the list follows changes made on
 * other screens.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The book library and "My Shelf". One activity, two modes, chosen by the "shelf" extra.
 */
public class BooksActivity extends Activity {

    private boolean shelf;
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Fonts and the saved session are set up before any view is built or request is made.
        Ui.initFonts(this);
        Session.restore(this);
        shelf = getIntent().getBooleanExtra("shelf", false);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(-527382);
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, shelf ? "আমার বইয়ের তাক" : "বইয়ের লাইব্রেরি"), Ui.lpMatchWrap());

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 28));
        sv.addView(body, Ui.lpMatchWrap());
        // A height of 0 with weight 1 makes the scroll view take all the height left below the top
        // bar.
        LinearLayout.LayoutParams lp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1; root.addView(sv, lp);
        setContentView(root);
        load();
    }

    /**
     * Fetches again on each return, so books added to or removed from the shelf elsewhere appear.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get(shelf ? "/my-shelf" : "/books", new Api.Cb() {
            public void ok(JSONObject d) { render(d); }
            public void err(String msg, int rs) {
                body.removeAllViews();
                // Retry calls load again, which first resets the body to the spinner.
                body.addView(Ui.errorBox(BooksActivity.this, msg, new View.OnClickListener() {
                    public void onClick(View v) { load(); }
                }));
            }
        });
    }

    private void render(JSONObject d) {
        body.removeAllViews();
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, shelf
                ? "আপনার তাকে এখনো কোনো বই নেই।\nলাইব্রেরি থেকে বই বেছে তাকে রাখুন।"
                : "এখনো কোনো বই প্রকাশিত হয়নি।"));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject b = items.optJSONObject(i);
            if (b == null) continue;
            // The shelf flag is passed to the card builder so cards can differ between the two
            // modes.
            View card = Cards.bookCard(this, b, shelf);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            // The first card gets a 4dp top margin and each later card 12dp.
            lp.topMargin = Ui.dp(this, i == 0 ? 4 : 12);
            body.addView(card, lp);
        }
    }
}
