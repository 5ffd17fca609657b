/*
 * Builds shared admin widgets: a live-search user picker, a URL-encoding helper and a
 * labeled-field pass-through. The picker's text watcher sends each query of two or more characters
 * to the user search endpoint. It then lists up to eight matches as tappable rows. Selecting a row
 * writes the user into the caller's holder array, shows the choice, clears the results and the
 * input, and finally calls the optional callback.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared admin controls. */
public final class AdminTools {
    /**
     * Only static helpers, so the class is never instantiated.
     */
    private AdminTools() {}

    /**
     * Receives the same JSON object that was just stored in holder[0].
     */
    public interface UserCb { void picked(JSONObject user); }

    /**
     * User picker: type a name, see matching accounts, tap
     * one to select it. The holder array receives the chosen user JSON.
     */
    public static LinearLayout userPicker(final Activity act, final JSONObject[] holder,
                                          final UserCb cb) {
        LinearLayout col = Ui.col(act);
        final TextView chosen = Ui.text(act, "কোনো সদস্য বেছে নেওয়া হয়নি",
                13.5f, -10194070, Ui.sansSemi());
        col.addView(chosen, Ui.lpMatchWrap());
        final EditText search = Ui.field(act, "সদস্যের নাম লিখে খুঁজুন…", false, false);
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(act, 8);
        col.addView(search, lp);
        final LinearLayout results = Ui.col(act);
        col.addView(results, Ui.lpMatchWrap());

        // Every edit can start a request, with no debounce, so replies may overlap; the check
        // before rendering sorts that out.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(final Editable s) {
                final String q = s.toString().trim();
                // Trimmed queries under two characters clear the list without a request, so "a"
                // clears and "ab" searches.
                if (q.length() < 2) {
                    results.removeAllViews();
                    return;
                }
                Api.get("/users/search?q=" + UriEncode(q), new Api.Cb() {
                    public void ok(final JSONObject d) {
                        // Skips replies that arrive after the activity began finishing, so a
                        // closing screen's views are left alone.
                        if (act.isFinishing()) return;
                        // Drops stale replies, because q is captured per edit: if the field now
                        // reads "abc", a late reply for "ab" is ignored.
                        if (!q.equals(search.getText().toString().trim())) return;
                        results.removeAllViews();
                        JSONArray items = d.optJSONArray("items");
                        if (items == null || items.length() == 0) {
                            TextView empty = Ui.text(act, "কোনো সদস্য পাওয়া যায়নি",
                                    13f, -10194070, Ui.sans());
                            LinearLayout.LayoutParams lq = Ui.lpMatchWrap();
                            lq.topMargin = Ui.dp(act, 8);
                            results.addView(empty, lq);
                            return;
                        }
                        // Caps the list at eight rows. Null entries are skipped but still use up
                        // one of the eight indices.
                        for (int i = 0; i < Math.min(items.length(), 8); i++) {
                            final JSONObject u = items.optJSONObject(i);
                            if (u == null) continue;
                            View row = Common.userRow(act, u,
                                    "@" + u.optString("username", "") + " · "
                                    + Ui.bn(u.optInt("points")) + " পয়েন্ট",
                                    Common.smallBtn(act, "বেছে নিন", true));
                            LinearLayout.LayoutParams rp = Ui.lpMatchWrap();
                            rp.topMargin = Ui.dp(act, 8);
                            results.addView(row, rp);
                            row.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The holder must have at least one slot; the caller reads the
                                    // selection from holder[0].
                                    holder[0] = u;
                                    chosen.setText("বেছে নেওয়া হয়েছে: " + u.optString("name")
                                            + " (@" + u.optString("username") + ")");
                                    chosen.setTextColor(-16232390);
                                    results.removeAllViews();
                                    // Clearing the field fires afterTextChanged with an empty
                                    // query, which takes the short-query branch and makes no
                                    // request.
                                    search.setText("");
                                    if (cb != null) cb.picked(u);
                                }
                            });
                        }
                    }
                    // Failures are ignored and the previous results stay on screen.
                    public void err(String m, int s) {}
                });
            }
        });
        return col;
    }

    /**
     * Returns the input unchanged if encoding throws.
     */
    public static String UriEncode(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    /** Labeled field; delegates to Writer.labeledField. */
    public static EditText labeled(Activity act, LinearLayout parent, String label,
                                   String hint, String prefill, boolean multiline,
                                   boolean bn) {
        return Writer.labeledField(act, parent, label, hint, prefill, multiline, bn);
    }
}
