/*
 * Builds the stories tab as one vertical view tree: title, search box, category chips, follow bar,
 * progress spinner, status message and a paged story list. The current filter lives in catSlug and
 * query. A search action, a chip tap or setCategory changes the filter and calls reload, which
 * resets paging and calls loadMore. loadMore requests the next "/stories" page and appends the
 * results to items, which the adapter renders with a "more" footer while pages remain. Categories
 * arrive separately from "/categories". The follow bar shows only when a real category is
 * selected, and it toggles following through Common.post.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stories tab panel: search + category chips + follow-bar + lazy rows. */
public class StoriesPanel {
    private final Activity act;
    private final MainActivity main;
    private final LinearLayout root;
    private final EditText searchField;
    private final LinearLayout chipsRow;
    private final LinearLayout followBar;
    private final ProgressBar progress;
    private final TextView statusText;
    private final ListView list;

    /**
     * Holds stories from every loaded page in order; reload clears it.
     */
    private final List<JSONObject> items = new ArrayList<JSONObject>();
    private final List<String[]> categories = new ArrayList<String[]>(); // [slug,name,id,following(0/1)]
    /**
     * An empty slug means all stories, so no cat parameter is sent.
     */
    private String catSlug = "";
    private String query = "";
    /**
     * page is the last page loaded (0 before any). totalPages starts at 1 so the first loadMore
     * passes its guard.
     */
    private int page = 0, totalPages = 1;
    /**
     * loading blocks a second request for the same filter while one is in flight.
     */
    private boolean loading = false, catsLoaded = false;
    private int gen = 0;

    public StoriesPanel(Activity act, MainActivity main) {
        this.act = act;
        this.main = main;
        root = Ui.col(act);
        root.setBackgroundColor(0xFFF7F3EA);
        root.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), 0);

        root.addView(Ui.text(act, "গল্প", 23, 0xFF08503A, Ui.serifBold()), Ui.lpMatchWrap());

        LinearLayout sw = Ui.row(act);
        sw.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1f));
        sw.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 6), 0);
        sw.addView(Ui.icon(act, R.drawable.ic_search, 20, 0xFF64736A));
        searchField = new EditText(act);
        searchField.setHint("গল্প খুঁজুন…");
        searchField.setTypeface(Ui.sans());
        searchField.setTextSize(15);
        searchField.setTextColor(0xFF17211C);
        searchField.setHintTextColor(Ui.alpha(0xFF64736A, 160));
        searchField.setBackground(null);
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout.LayoutParams slp = Ui.lp(0, Ui.dp(act, 48));
        slp.weight = 1;
        slp.leftMargin = Ui.dp(act, 6);
        sw.addView(searchField, slp);
        LinearLayout.LayoutParams swp = Ui.lpMatchWrap();
        swp.topMargin = Ui.dp(act, 12);
        root.addView(sw, swp);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The query is trimmed, and an empty result drops the s parameter.
                    query = searchField.getText().toString().trim();
                    reload();
                    return true;
                }
                return false;
            }
        });

        HorizontalScrollView sc = new HorizontalScrollView(act);
        sc.setHorizontalScrollBarEnabled(false);
        chipsRow = Ui.row(act);
        sc.addView(chipsRow);
        LinearLayout.LayoutParams scp = Ui.lpMatchWrap();
        scp.topMargin = Ui.dp(act, 12);
        scp.bottomMargin = Ui.dp(act, 4);
        root.addView(sc, scp);

        followBar = Ui.row(act);
        followBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams fbp = Ui.lpMatchWrap();
        fbp.bottomMargin = Ui.dp(act, 2);
        root.addView(followBar, fbp);

        progress = new ProgressBar(act);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams pla = Ui.lp(Ui.dp(act, 30), Ui.dp(act, 30));
        pla.gravity = Gravity.CENTER_HORIZONTAL;
        pla.topMargin = Ui.dp(act, 24);
        root.addView(progress, pla);

        statusText = Ui.text(act, "", 14.5f, 0xFF64736A, Ui.sans());
        statusText.setGravity(Gravity.CENTER);
        statusText.setVisibility(View.GONE);
        LinearLayout.LayoutParams std = Ui.lpMatchWrap();
        std.topMargin = Ui.dp(act, 24);
        root.addView(statusText, std);

        list = new ListView(act);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setBackgroundColor(0xFFF7F3EA);
        list.setClipToPadding(false);
        list.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 20));
        // The adapter field initializer runs before the constructor body, so adapter is already
        // set here.
        list.setAdapter(adapter);
        // A height of 0 with weight 1 makes the list take whatever vertical space remains below
        // the header views.
        LinearLayout.LayoutParams llp = Ui.lp(-1, 0);
        llp.weight = 1;
        root.addView(list, llp);

        // Both requests are sent together. The chip row stays empty until the categories callback
        // renders it.
        loadCategories();
        reload();
    }

    public View root() { return root; }

    /** External category jump. */
    public void setCategory(String slug, String name) {
        // A null slug falls back to "all stories". Chips are redrawn so the highlight and follow
        // bar match the new slug.
        catSlug = slug != null ? slug : "";
        renderChips();
        reload();
    }

    private void loadCategories() {
        Api.get("/categories", new Api.Cb() {
            @Override
            public void ok(JSONObject j) {
                JSONArray arr = j.optJSONArray("categories");
                if (arr != null) fillCategories(arr);
            }
            @Override
            public void err(String m, int c) { renderChips(); }
        });
    }

    private void fillCategories(JSONArray arr) {
        categories.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            // The id is kept as a string. A missing id becomes "0", and the follow button then
            // refuses to act on it.
            categories.add(new String[] {
                c.optString("slug"), c.optString("name"),
                String.valueOf(c.optInt("id")),
                c.optBoolean("following", false) ? "1" : "0"
            });
        }
        catsLoaded = true;
        renderChips();
    }

    private void renderChips() {
        chipsRow.removeAllViews();
        addChip("", "সব গল্প");
        for (String[] c : categories) {
            // Followed categories get a bell marker appended to their chip label.
            addChip(c[0], c[1] + ("1".equals(c[3]) ? " 🔔" : ""));
        }
        renderFollowBar();
    }

    private void renderFollowBar() {
        followBar.removeAllViews();
        String[] cat = null;
        // An empty catSlug never matches, so the all-stories view always hides the bar.
        for (String[] c : categories) if (c[0].equals(catSlug) && !catSlug.isEmpty()) cat = c;
        if (cat == null) { followBar.setVisibility(View.GONE); return; }
        followBar.setVisibility(View.VISIBLE);
        boolean following = "1".equals(cat[3]);
        TextView msg = Ui.text(act, following
            ? "\"" + cat[1] + "\" ধারা ফলো করছেন — নতুন লেখা এলে জানতে পারবেন"
            : "\"" + cat[1] + "\" ধারার নতুন লেখার খবর পেতে ফলো করুন",
            12.5f, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams mlp = Ui.lp(0, -2);
        mlp.weight = 1;
        followBar.addView(msg, mlp);
        TextView btn = Common.smallBtn(act, following ? "🔔 ফলো করছেন" : "ফলো করুন", following);
        followBar.addView(btn);
        // cref is the same array stored in categories, so writing cref[3] updates that entry, and
        // renderChips reads the new state.
        final String[] cref = cat;
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int id = 0;
                try { id = Integer.parseInt(cref[2]); } catch (Exception ignored) {}
                // An id that fails to parse stays 0 and returns here, so no request is sent for a
                // bad id.
                if (id <= 0) return;
                Common.post(act, "/category/" + id + "/follow", new JSONObject(),
                    new Common.BodyCb() {
                        public void render(JSONObject res) {
                            // The new follow state comes from the server's reply rather than from
                            // flipping the local value.
                            cref[3] = res.optBoolean("following", false) ? "1" : "0";
                            Common.toast(act, "1".equals(cref[3]) ? "ধারাটি ফলো করেছেন" : "ফলো তুলে নিয়েছেন");
                            renderChips();
                        }
                    });
            }
        });
    }

    private void addChip(final String slug, String label) {
        boolean active = slug.equals(catSlug);
        TextView chip = Ui.text(act, label, 13.5f, active ? 0xFFFFFFFF : 0xFF08503A, Ui.sansSemi());
        chip.setBackground(active ? Ui.round(act, 0xFF0B6E4F, 999)
            : Ui.roundStroke(act, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1f));
        chip.setPadding(Ui.dp(act, 15), Ui.dp(act, 8), Ui.dp(act, 15), Ui.dp(act, 8));
        LinearLayout.LayoutParams clp = Ui.lp(-2, -2);
        // Only chips after the first get the 8dp gap.
        if (chipsRow.getChildCount() > 0) clp.leftMargin = Ui.dp(act, 8);
        chipsRow.addView(chip, clp);
        chip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the already active chip does nothing, which avoids a needless reload.
                if (!slug.equals(catSlug)) { catSlug = slug; renderChips(); reload(); }
            }
        });
    }

    private void reload() {
        // Resetting totalPages to 1 lets loadMore pass its page guard. Notifying first empties the
        // list on screen before the new request returns.
        page = 0; totalPages = 1; items.clear();
        gen++; loading = false;
        adapter.notifyDataSetChanged();
        loadMore();
    }

    private void loadMore() {
        // Example: after page 3 of 3 has loaded, page >= totalPages, so no request is made.
        if (loading || page >= totalPages) return;
        loading = true;
        final int myGen = gen;
        // The spinner is used only for an empty list. Later pages show their state through the
        // footer text instead.
        if (items.isEmpty()) { progress.setVisibility(View.VISIBLE); statusText.setVisibility(View.GONE); }
        // Requests are 1-based: after page 2 has loaded, this asks for page=3.
        StringBuilder path = new StringBuilder("/stories?page=").append(page + 1);
        if (!catSlug.isEmpty()) path.append("&cat=").append(enc(catSlug));
        if (!query.isEmpty()) path.append("&s=").append(enc(query));
        Api.get(path.toString(), new Api.Cb() {
            @Override
            public void ok(JSONObject j) {
                if (myGen != gen) return;
                loading = false; progress.setVisibility(View.GONE);
                // Trusts the server's page number and falls back to the requested page. A missing
                // total_pages becomes 1 and stops further paging.
                page = j.optInt("page", page + 1);
                totalPages = j.optInt("total_pages", 1);
                JSONArray arr = j.optJSONArray("items");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) items.add(o);
                }
                adapter.notifyDataSetChanged();
                // The empty-result message appears only when nothing at all has loaded.
                if (items.isEmpty()) { statusText.setText("কোনো গল্প পাওয়া যায়নি।"); statusText.setVisibility(View.VISIBLE); }
                else statusText.setVisibility(View.GONE);
            }
            @Override
            public void err(String m, int c) {
                if (myGen != gen) return;
                loading = false; progress.setVisibility(View.GONE);
                // With no rows yet, the error replaces the list area. Otherwise a toast shows it
                // so the loaded rows stay visible.
                if (items.isEmpty()) { statusText.setText(m); statusText.setVisibility(View.VISIBLE); }
                else Toast.makeText(act, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String enc(String s) {
        // If the encoding is rejected, the raw text is sent unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        // Adds one footer row when more pages remain and some items exist. Example: 20 items on
        // page 1 of 3 gives 21 rows.
        public int getCount() { return items.size() + (page < totalPages && !items.isEmpty() ? 1 : 0); }
        // The footer position has no item, so this returns null.
        public Object getItem(int p) { return p < items.size() ? items.get(p) : null; }
        public long getItemId(int p) { return p; }
        public View getView(int p, View convertView, ViewGroup parent) {
            // The footer is rebuilt on every call and convertView is ignored. Its label reflects
            // loading at the moment it is drawn.
            if (p >= items.size()) {
                TextView more = Ui.text(act, loading ? "লোড হচ্ছে…" : "আরও গল্প দেখুন", 15, 0xFF08503A, Ui.sansBold());
                more.setGravity(Gravity.CENTER);
                more.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1f));
                more.setPadding(0, Ui.dp(act, 14), 0, Ui.dp(act, 14));
                LinearLayout w = Ui.col(act);
                w.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
                w.addView(more, Ui.lpMatchWrap());
                more.setOnClickListener(new View.OnClickListener() {
                    // Repeated taps are harmless because loadMore returns while a request is in
                    // flight.
                    public void onClick(View v) { loadMore(); }
                });
                return w;
            }
            LinearLayout w = Ui.col(act);
            w.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
            // Each story row is a fresh padded column wrapping the card from Cards.storyCard.
            w.addView(Cards.storyCard(act, items.get(p)), Ui.lpMatchWrap());
            return w;
        }
    };
}
