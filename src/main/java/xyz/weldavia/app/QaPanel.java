/*
 * Builds the Q&A tab's view tree in code and keeps it in step with a paged question feed. The
 * constructor lays out a header, a search field, a row of scrolling category chips, a spinner, a
 * status line and a list backed by an inline adapter, then fetches the categories and the first
 * page. A search submit or a chip tap changes the filter state (query, catId) and calls reload,
 * which resets paging and hands off to loadMore. loadMore's callback appends items and updates
 * page and totalPages. The adapter reads items, page, totalPages and loading directly, so any
 * change to them needs notifyDataSetChanged to show.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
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

/** Q&A tab: question category chips, search and a paged question list with a "load more" row. */
public class QaPanel {

    private final Activity act;
    private final LinearLayout root;
    private final EditText searchField;
    private final LinearLayout chipsRow;
    private final ProgressBar progress;
    private final TextView statusText;
    private final ListView list;

    // ── State ───────────────────────────────────────────────────────
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Each category id is wrapped in a one-element int array. catIds and catNames are parallel
     * lists filled together, so index i in one matches index i in the other.
     */
    private final List<int[]> catIds = new ArrayList<>();
    private final List<String> catNames = new ArrayList<>();
    /**
     * Zero means no category filter: it matches the "all" chip and keeps the cat parameter out of
     * the request path.
     */
    private int catId = 0;
    private String query = "";
    /**
     * page is the last page received (0 before any) and totalPages is the server's count. Starting
     * totalPages at 1 lets the first loadMore pass its page >= totalPages check.
     */
    private int page = 0, totalPages = 1;
    private boolean loading = false, catsLoaded = false;
    private int gen = 0;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() {
            // Adds one footer row only while pages remain and at least one item is shown. For
            // example, 20 items on page 1 of 3 gives 21 rows. An empty list gets no footer, so the
            // status text stands alone.
            return items.size() + (page < totalPages && !items.isEmpty() ? 1 : 0);
        }
        // The footer position has no backing item and returns null.
        @Override public Object getItem(int i) { return i < items.size() ? items.get(i) : null; }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View v, ViewGroup p) {
            // Positions past the last item are the footer, whose label reads the loading flag at
            // the moment the row is built.
            if (i >= items.size()) {
                TextView more = Ui.text(act, loading ? "লোড হচ্ছে…" : "আরও প্রশ্ন দেখুন", 15,
                        0xFF08503A, Ui.sansBold());
                more.setGravity(Gravity.CENTER);
                more.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
                more.setPadding(0, Ui.dp(act, 14), 0, Ui.dp(act, 14));
                LinearLayout wrap = Ui.col(act);
                wrap.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
                wrap.addView(more, Ui.lpMatchWrap());
                // Taps on the footer go through loadMore, which ignores them while a request runs
                // or when no pages remain.
                more.setOnClickListener(v2 -> loadMore());
                return wrap;
            }
            // Item rows are built fresh on each call; the passed-in view v is not reused.
            LinearLayout wrap = Ui.col(act);
            wrap.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
            wrap.addView(Cards.questionCard(act, items.get(i)), Ui.lpMatchWrap());
            return wrap;
        }
    };

    public QaPanel(Activity act, MainActivity host) {
        this.act = act;
        root = Ui.col(act);
        root.setBackgroundColor(0xFFF7F3EA);
        root.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), 0);

        // Header: title + "Ask" action
        LinearLayout head = Ui.row(act);
        TextView title = Ui.text(act, "প্রশ্ন-উত্তর", 23, 0xFF08503A, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lp(0, -2);
        tlp.weight = 1;
        head.addView(title, tlp);
        LinearLayout ask = Ui.row(act);
        ask.setBackground(Ui.round(act, 0xFF0B6E4F, 999));
        ask.setPadding(Ui.dp(act, 14), Ui.dp(act, 9), Ui.dp(act, 16), Ui.dp(act, 9));
        ask.addView(Ui.icon(act, R.drawable.ic_add, 18, 0xFFFFFFFF));
        TextView askTxt = Ui.text(act, "প্রশ্ন করুন", 14, 0xFFFFFFFF, Ui.sansBold());
        LinearLayout.LayoutParams alp = Ui.lp(-2, -2);
        alp.leftMargin = Ui.dp(act, 4);
        ask.addView(askTxt, alp);
        // The Ask button opens AskQuestionActivity.
        ask.setOnClickListener(v -> act.startActivity(new Intent(act, AskQuestionActivity.class)));
        head.addView(ask);
        root.addView(head, Ui.lpMatchWrap());

        TextView sub = Ui.text(act, "প্রশ্ন করুন, উত্তর দিয়ে পয়েন্ট পান", 14, 0xFF64736A, Ui.sans());
        LinearLayout.LayoutParams slp = Ui.lpMatchWrap();
        slp.topMargin = Ui.dp(act, 2);
        root.addView(sub, slp);

        // Search field
        LinearLayout searchWrap = Ui.row(act);
        searchWrap.setBackground(Ui.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
        searchWrap.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 6), 0);
        searchWrap.addView(Ui.icon(act, R.drawable.ic_search, 20, 0xFF64736A));
        searchField = new EditText(act);
        searchField.setHint("প্রশ্ন খুঁজুন…");
        searchField.setTypeface(Ui.sans());
        searchField.setTextSize(15);
        searchField.setTextColor(0xFF17211C);
        searchField.setHintTextColor(Ui.alpha(0xFF64736A, 160));
        searchField.setBackground(null);
        searchField.setSingleLine(true);
        searchField.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Zero width with weight 1 makes the field take all the space left beside the search icon.
        LinearLayout.LayoutParams sflp = Ui.lp(0, Ui.dp(act, 48));
        sflp.weight = 1;
        sflp.leftMargin = Ui.dp(act, 6);
        searchWrap.addView(searchField, sflp);
        LinearLayout.LayoutParams swlp = Ui.lpMatchWrap();
        swlp.topMargin = Ui.dp(act, 12);
        root.addView(searchWrap, swlp);
        // Only the search action commits the trimmed text and restarts paging, so typing alone
        // sends no request. An empty query leaves the s parameter out.
        searchField.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                query = searchField.getText().toString().trim();
                reload();
                return true;
            }
            return false;
        });

        // Category chips
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        chipsRow = Ui.row(act);
        hs.addView(chipsRow);
        LinearLayout.LayoutParams hlp = Ui.lpMatchWrap();
        hlp.topMargin = Ui.dp(act, 12);
        hlp.bottomMargin = Ui.dp(act, 4);
        root.addView(hs, hlp);

        progress = new ProgressBar(act);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams plp = Ui.lp(Ui.dp(act, 30), Ui.dp(act, 30));
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        plp.topMargin = Ui.dp(act, 24);
        root.addView(progress, plp);
        statusText = Ui.text(act, "", 14.5f, 0xFF64736A, Ui.sans());
        statusText.setGravity(Gravity.CENTER);
        statusText.setVisibility(View.GONE);
        LinearLayout.LayoutParams stlp = Ui.lpMatchWrap();
        stlp.topMargin = Ui.dp(act, 24);
        root.addView(statusText, stlp);

        list = new ListView(act);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setBackgroundColor(0xFFF7F3EA);
        list.setClipToPadding(false);
        list.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 20));
        list.setAdapter(adapter);
        // Zero height with weight 1 gives the list all the vertical space left under the header,
        // chips and status views.
        LinearLayout.LayoutParams llp = Ui.lp(-1, 0);
        llp.weight = 1;
        root.addView(list, llp);

        // The first renderChips draws the "all" chip before any categories exist. loadCategories
        // then redraws the chips, either at once from the cache or later from the network, and
        // reload starts page 1.
        renderChips();
        loadCategories();
        reload();
    }

    public View root() { return root; }

    /**
     * Categories are retried only if they never loaded. The question list always restarts from
     * page 1 with the current category and query.
     */
    public void refresh() {
        if (!catsLoaded) loadCategories();
        reload();
    }

    // ── Category chips ──────────────────────────────────────────────
    private void loadCategories() {
        // A category response already held in AppData is reused without a network call; a
        // successful fetch stores it there.
        if (AppData.questionCategories != null) {
            fillCategories(AppData.questionCategories.optJSONArray("categories"));
            return;
        }
        Api.get("/question-categories", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                AppData.questionCategories = d;
                fillCategories(d.optJSONArray("categories"));
            }
            // On failure the chips are redrawn with whatever is held, at least the "all" chip.
            // catsLoaded stays false, so refresh tries again.
            @Override public void err(String m, int c) { renderChips(); }
        });
    }

    /**
     * Both lists are rebuilt from scratch, and non-object entries are skipped. A null array leaves
     * them empty but still marks the categories as loaded.
     */
    private void fillCategories(JSONArray cats) {
        catIds.clear();
        catNames.clear();
        if (cats != null) for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (c == null) continue;
            catIds.add(new int[]{c.optInt("id")});
            catNames.add(c.optString("name"));
        }
        catsLoaded = true;
        renderChips();
    }

    /**
     * The "all" chip always comes first and carries id 0.
     */
    private void renderChips() {
        chipsRow.removeAllViews();
        addChip(0, "সব প্রশ্ন");
        for (int i = 0; i < catNames.size(); i++) addChip(catIds.get(i)[0], catNames.get(i));
    }

    private void addChip(int id, String name) {
        // A chip is drawn filled when its id equals the current catId.
        boolean active = id == catId;
        TextView chip = Ui.text(act, name, 13.5f,
                active ? 0xFFFFFFFF : 0xFF08503A, Ui.sansSemi());
        chip.setBackground(active ? Ui.round(act, 0xFF0B6E4F, 999)
                : Ui.roundStroke(act, 0xFFFFFFFF, 999, 0xFFE2DAC6, 1));
        chip.setPadding(Ui.dp(act, 15), Ui.dp(act, 8), Ui.dp(act, 15), Ui.dp(act, 8));
        LinearLayout.LayoutParams clp = Ui.lp(-2, -2);
        // Only chips after the first get a left margin, so the first one sits flush with the row's
        // edge.
        if (chipsRow.getChildCount() > 0) clp.leftMargin = Ui.dp(act, 8);
        chipsRow.addView(chip, clp);
        chip.setOnClickListener(v -> {
            // Tapping the active chip does nothing. Any other chip redraws the row to move the
            // highlight, then reloads.
            if (id != catId) { catId = id; renderChips(); reload(); }
        });
    }

    // ── Questions (page-paged) ───────────────────────────────────────
    private void reload() {
        // Items are cleared and the adapter notified before the request, so the old results
        // disappear at once.
        page = 0;
        totalPages = 1;
        gen++;
        loading = false;
        items.clear();
        adapter.notifyDataSetChanged();
        loadMore();
    }

    private void loadMore() {
        // This guard prevents overlapping requests and requests past the last page.
        if (loading || page >= totalPages) return;
        loading = true;
        final int myGen = gen;
        // The centered spinner appears only while the list is empty; later pages rely on the
        // footer.
        if (items.isEmpty()) {
            progress.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
        }
        // Asks for the page after the last one received, e.g. page=3 after page 2 of 5. The query
        // is URL-encoded.
        StringBuilder path = new StringBuilder("/questions?page=").append(page + 1);
        if (catId > 0) path.append("&cat=").append(catId);
        if (!query.isEmpty()) path.append("&s=").append(enc(query));
        Api.get(path.toString(), new Api.Cb() {
            @Override public void ok(JSONObject data) {
                if (myGen != gen) return;
                loading = false;
                progress.setVisibility(View.GONE);
                // The server's page number wins, falling back to the requested one. A missing
                // total_pages defaults to 1, which ends paging after this response.
                page = data.optInt("page", page + 1);
                totalPages = data.optInt("total_pages", 1);
                JSONArray arr = data.optJSONArray("items");
                // New items are appended to those already loaded, skipping null entries.
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject q = arr.optJSONObject(i);
                    if (q != null) items.add(q);
                }
                adapter.notifyDataSetChanged();
                // An empty list after a successful response means nothing matched, so an
                // invitation to ask is shown instead.
                if (items.isEmpty()) {
                    statusText.setText("কোনো প্রশ্ন পাওয়া যায়নি। প্রথম প্রশ্নটি আপনিই করুন!");
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.GONE);
                }
            }
            @Override public void err(String m, int c) {
                if (myGen != gen) return;
                loading = false;
                progress.setVisibility(View.GONE);
                // The error shows inline when nothing is listed. Otherwise it appears as a toast,
                // so the loaded items stay visible.
                if (items.isEmpty()) {
                    statusText.setText(m);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(act, m, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Encodes the text as UTF-8 for the query string. If the encoding throws, the raw string is
     * used.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }
}
