/*
 * Admin screen for writing prompts that fetches the prompt list from the server, draws one card
 * per prompt and sends saves and deletes back to it. load() feeds Common.fetch, which hands the
 * response to renderAll; renderAll builds each card with promptCard. The card's edit button and
 * the add button both open editDialog, which collects the fields into a JSON body and posts it.
 * Every successful save or delete calls load() again, and so does onResume, so the list is rebuilt
 * from the server rather than patched in place.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin-only writing-prompt manager. Lists prompts from {@code /admin/prompts}:
 * new/edit opens a dialog (type picker as a tap-to-pick list; title; description;
 * bonus; optional start/end date-time via {@link Writer#pickDateTime})
 * → POST {@code /admin/prompts/save}; per card a type/status chip row + desc line
 * + bonus·start·end meta line + edit; delete asks {@link Ui#confirm} then POSTs
 * {@code /admin/prompts/delete}. Nothing is posted until the admin confirms.
 */
public class AdminPromptsActivity extends Activity {

    /**
     * Container returned by Common.scaffold. renderAll and promptCard add every row and card here,
     * so it must be set in onCreate before the first load().
     */
    private LinearLayout body;

    /**
     * The scaffold is built first so that body exists before load() needs it as the target for
     * fetched content.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09ae\u09cd\u09af\u09be\u09a8\u09c7\u099c\u09be\u09b0");
        load();
    }

    /**
     * Refetches each time the activity returns to the foreground, for example after coming back
     * from another screen.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        // Passes a Reload that calls this same method, plus a BodyCb that forwards the parsed
        // response object to renderAll.
        Common.fetch(this, body, "/admin/prompts", new Common.Reload() {
            public void load() { AdminPromptsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject d) { renderAll(d); }
        });
    }

    /**
     * Adds rows in a fixed order: the refresh row, then the add button, then either the empty
     * message or the cards. The add button is always added, so a prompt can be created even when
     * the list is empty.
     */
    private void renderAll(JSONObject d) {
        Common.add(body, Admin.refreshRow(this, new View.OnClickListener() {
            public void onClick(View v) { load(); }
        }), 6);

        TextView add = Ui.primaryBtn(this, "\uff0b \u09a8\u09a4\u09c1\u09a8 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8");
        Common.add(body, add, 12);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { editDialog(null); }
        });

        // optJSONArray returns null when "items" is missing or is not an array, and that case is
        // treated the same as an empty list.
        JSONArray items = d.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.emptyText(this, "\u0995\u09cb\u09a8\u09cb \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09a8\u09c7\u0987 \u2014 \u0997\u09b2\u09cd\u09aa \u09ac\u09be \u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8\u0964"),
                    Ui.lpMatchWrap());
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped, not drawn as blank cards.
            if (p == null) continue;
            Common.add(body, promptCard(p), 12);
        }
    }

    /** One prompt card: title + type chip + status chip, desc line, bonus·start·end
     *  meta line, and edit/delete actions. */
    private View promptCard(final JSONObject p) {
        // Only the exact string "book" gives the book chip; any other or missing type is drawn as
        // a story.
        boolean isBook = "book".equals(p.optString("type"));
        // A missing "active" counts as enabled and a missing "live" counts as not live, so a bare
        // item renders with the enabled chip.
        boolean active = p.optBoolean("active", true);
        boolean live = p.optBoolean("live", false);

        LinearLayout card = Admin.card(this);

        LinearLayout topRow = Ui.row(this);
        TextView title = Ui.text(this, p.optString("title"), 16.5f, -15261412, Ui.serifBold());
        LinearLayout.LayoutParams tlp = Ui.lp(0, -2); tlp.weight = 1f;
        topRow.addView(title, tlp);
        // type chip (book vs story), then status chip (live / active / disabled)
        topRow.addView(Cards.chip(this, isBook ? "\u09ac\u0987" : "\u0997\u09b2\u09cd\u09aa",
                -2101531, -16232390));
        LinearLayout.LayoutParams scp = Ui.lp(-2, -2); scp.leftMargin = Ui.dp(this, 6);
        // "live" wins over "active". For example, live=true with active=false still gets the live
        // label and colours. The three ternaries must keep the same branch order so the label and
        // colours match.
        String statusLabel = live ? "\u09b2\u09be\u0987\u09ad" : (active ? "\u099a\u09be\u09b2\u09c1" : "\u09ac\u09a8\u09cd\u09a7");
        int statusBg = live ? -594997 : (active ? -2101531 : -135958);
        int statusFg = live ? -5210864 : (active ? -16232390 : -3589594);
        topRow.addView(Cards.chip(this, statusLabel, statusBg, statusFg), scp);
        card.addView(topRow, Ui.lpMatchWrap());

        // org.json's optString turns a JSON null into the text "null", so that text is filtered
        // out along with the empty string.
        String desc = p.optString("desc", "");
        if (!desc.isEmpty() && !"null".equals(desc)) {
            TextView de = Ui.text(this, desc, 13.5f, -10194070, Ui.sans());
            LinearLayout.LayoutParams dlp = Ui.lpMatchWrap(); dlp.topMargin = Ui.dp(this, 6);
            card.addView(de, dlp);
        }

        // Bonus is always shown, and dates are added only when positive. For example, bonus=100,
        // start_ts=0 and end_ts>0 gives the bonus part followed by the end part only.
        String meta = "\u09ac\u09cb\u09a8\u09be\u09b8 " + Ui.bn(p.optInt("bonus")) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f";
        // optLong falls back to 0 for absent fields, and 0 means "not set" throughout this class.
        long startTs = p.optLong("start_ts"), endTs = p.optLong("end_ts");
        if (startTs > 0) meta += " \u00b7 \u09b6\u09c1\u09b0\u09c1 " + Writer.dateTimeText(startTs);
        if (endTs > 0) meta += " \u00b7 \u09b6\u09c7\u09b7 " + Writer.dateTimeText(endTs);
        TextView ml = Ui.text(this, meta, 12.5f, -10194070, Ui.sansSemi());
        LinearLayout.LayoutParams mlp = Ui.lpMatchWrap(); mlp.topMargin = Ui.dp(this, 8);
        card.addView(ml, mlp);

        LinearLayout acts = Ui.row(this);
        LinearLayout.LayoutParams alp = Ui.lpMatchWrap(); alp.topMargin = Ui.dp(this, 12);
        TextView edit = Common.smallBtn(this, "\u098f\u09a1\u09bf\u099f \u0995\u09b0\u09c1\u09a8", true); acts.addView(edit);
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { editDialog(p); }
        });
        // Delete is plain styled text, unlike the edit button made with Common.smallBtn. Its
        // padding makes the tap area larger than the text.
        TextView del = Ui.text(this, "\u09a1\u09bf\u09b2\u09bf\u099f", 14f, -3589594, Ui.sansBold());
        del.setPadding(Ui.dp(this, 16), Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9));
        acts.addView(del);
        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is sent from the tap itself. The delete request runs only inside the
                // Runnable that Ui.confirm is given, after the admin accepts.
                Ui.confirm(AdminPromptsActivity.this, "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09a1\u09bf\u09b2\u09bf\u099f \u0995\u09b0\u09ac\u09c7\u09a8?",
                        p.optString("title") + " \u09b8\u09b0\u09bf\u09af\u09bc\u09c7 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09ac\u09c7\u0964", "\u09a1\u09bf\u09b2\u09bf\u099f \u0995\u09b0\u09c1\u09a8", new Runnable() {
                    public void run() {
                        // Only the prompt id is sent. When the server answers successfully, load()
                        // rebuilds the whole list, so the card disappears without local removal.
                        Admin.act(AdminPromptsActivity.this, "/admin/prompts/delete",
                                Common.obj("id", p.optString("id")), new Common.BodyCb() {
                            public void render(JSONObject res) { load(); }
                        });
                    }
                });
            }
        });
        card.addView(acts, alp);
        return card;
    }

    // ===================================================================
    //  new / edit dialog
    // ===================================================================
    private void editDialog(final JSONObject cur) {
        // A null cur means a new prompt: fields start empty, the type defaults to story, and no id
        // is added on save.
        final boolean isNew = cur == null;
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 4));

        // A one-element array lets the anonymous list listener change the chosen type, which a
        // captured local variable could not.
        final String[] typeR = { cur != null ? cur.optString("type", "story") : "story" };
        // plain TextView type picker, opening a tap-to-pick list
        Writer.label(this, col, "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f\u09c7\u09b0 \u09a7\u09b0\u09a8");
        final TextView typeBtn = Writer.categoryBtn(this,
                "book".equals(typeR[0]) ? "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f" : "\u0997\u09b2\u09cd\u09aa\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f");
        typeBtn.setTextColor(-15261412);
        LinearLayout.LayoutParams tlp = Ui.lpMatchWrap(); tlp.topMargin = Ui.dp(this, 6);
        col.addView(typeBtn, tlp);
        typeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String[] labels = { "\u0997\u09b2\u09cd\u09aa\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f", "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f" };
                new AlertDialog.Builder(AdminPromptsActivity.this)
                        .setTitle("\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f\u09c7\u09b0 \u09a7\u09b0\u09a8")
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Index 1 maps to "book" and any other index to "story". This
                                // depends on the order of the labels array above, so both must
                                // change together.
                                typeR[0] = (w == 1) ? "book" : "story";
                                typeBtn.setText(labels[w]);
                            }
                        })
                        .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null).show();
            }
        });

        final EditText titleF = Writer.labeledField(this, col, "\u09b6\u09bf\u09b0\u09cb\u09a8\u09be\u09ae",
                cur != null ? cur.optString("title") : "", "\u09af\u09c7\u09ae\u09a8: \u09ac\u09c3\u09b7\u09cd\u099f\u09bf\u09b0 \u09a6\u09bf\u09a8\u09c7\u09b0 \u0997\u09b2\u09cd\u09aa", false, false);
        final EditText descF = Writer.labeledField(this, col, "\u09ac\u09b0\u09cd\u09a3\u09a8\u09be",
                cur != null && !cur.isNull("desc") ? cur.optString("desc", "") : "",
                "\u09b2\u09c7\u0996\u0995\u0995\u09c7 \u09a8\u09bf\u09b0\u09cd\u09a6\u09c7\u09b6\u09a8\u09be \u09a6\u09bf\u09a8\u2026", true, false);
        // An existing prompt's bonus is filled in as a number, including 0. A new prompt leaves
        // the field empty.
        final EditText bonusF = Writer.labeledField(this, col, "\u09ac\u09cb\u09a8\u09be\u09b8 (\u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f)",
                cur != null ? String.valueOf(cur.optInt("bonus")) : "",
                "\u09af\u09c7\u09ae\u09a8: \u09e7\u09e6\u09e6", false, true);

        // optional start/end via the date-time picker (0 = not set)
        final long[] startTs = { cur != null ? cur.optLong("start_ts") : 0 };
        // Both timestamps live in arrays so the picker callbacks can update them. A field missing
        // on an existing prompt loads as 0, which means unset.
        final long[] endTs = { cur != null ? cur.optLong("end_ts") : 0 };
        Writer.label(this, col, "\u09b6\u09c1\u09b0\u09c1\u09b0 \u09b8\u09ae\u09af\u09bc (\u0990\u099a\u09cd\u099b\u09bf\u0995)");
        final TextView startBtn = Writer.categoryBtn(this,
                startTs[0] > 0 ? Writer.dateTimeText(startTs[0]) : "\u09b6\u09c1\u09b0\u09c1\u09b0 \u09b8\u09ae\u09af\u09bc \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8");
        // The darker text colour is applied only when a time is set. The placeholder keeps the
        // button's default colour until something is picked.
        if (startTs[0] > 0) startBtn.setTextColor(-15261412);
        LinearLayout.LayoutParams sblp = Ui.lpMatchWrap(); sblp.topMargin = Ui.dp(this, 6);
        col.addView(startBtn, sblp);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is seeded with the current value, which is 0 when unset. The callback
                // stores the chosen milliseconds and updates the button text and colour.
                Writer.pickDateTime(AdminPromptsActivity.this, startTs[0], new Writer.TsCb() {
                    public void picked(long ms) {
                        startTs[0] = ms;
                        startBtn.setText(Writer.dateTimeText(ms));
                        startBtn.setTextColor(-15261412);
                    }
                });
            }
        });

        Writer.label(this, col, "\u09b6\u09c7\u09b7\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc (\u0990\u099a\u09cd\u099b\u09bf\u0995)");
        final TextView endBtn = Writer.categoryBtn(this,
                endTs[0] > 0 ? Writer.dateTimeText(endTs[0]) : "\u09b6\u09c7\u09b7\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8");
        if (endTs[0] > 0) endBtn.setTextColor(-15261412);
        LinearLayout.LayoutParams eblp = Ui.lpMatchWrap(); eblp.topMargin = Ui.dp(this, 6);
        col.addView(endBtn, eblp);
        endBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same flow as the start picker, but it writes to endTs. There is no control to
                // clear a time back to 0 once one is picked.
                Writer.pickDateTime(AdminPromptsActivity.this, endTs[0], new Writer.TsCb() {
                    public void picked(long ms) {
                        endTs[0] = ms;
                        endBtn.setText(Writer.dateTimeText(ms));
                        endBtn.setTextColor(-15261412);
                    }
                });
            }
        });

        LinearLayout togRow = Ui.row(this);
        LinearLayout.LayoutParams togp = Ui.lpMatchWrap(); togp.topMargin = Ui.dp(this, 14);
        TextView tl = Ui.text(this, "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u099a\u09be\u09b2\u09c1 \u0986\u099b\u09c7", 15f, -15261412, Ui.sansSemi());
        LinearLayout.LayoutParams tll = Ui.lp(0, -2); tll.weight = 1f;
        togRow.addView(tl, tll);
        final Switch toggle = new Switch(this);
        // Checked for new prompts and for existing ones without an "active" field, matching the
        // card's default.
        toggle.setChecked(cur == null || cur.optBoolean("active", true));
        togRow.addView(toggle);
        col.addView(togRow, togp);

        // The form goes inside a ScrollView so every field stays reachable when the dialog is
        // taller than the screen.
        ScrollView sv = new ScrollView(this);
        sv.addView(col, Ui.lpMatchWrap());
        new AlertDialog.Builder(this)
                .setTitle(isNew ? "\u09a8\u09a4\u09c1\u09a8 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f" : "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u098f\u09a1\u09bf\u099f")
                .setView(sv)
                .setPositiveButton("\u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The title is required after trimming. When it is blank, a toast is shown
                        // and nothing is posted.
                        final String title = titleF.getText().toString().trim();
                        if (title.isEmpty()) { Common.toast(AdminPromptsActivity.this, "\u09b6\u09bf\u09b0\u09cb\u09a8\u09be\u09ae \u09b2\u09bf\u0996\u09c1\u09a8"); return; }
                        // The order check runs only when both times are set, and the end must be
                        // strictly later. For example, start=1000 and end=1000 is rejected, while
                        // start=0 with any end passes.
                        if (startTs[0] > 0 && endTs[0] > 0 && endTs[0] <= startTs[0]) {
                            Common.toastLong(AdminPromptsActivity.this, "\u09b6\u09c7\u09b7\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc \u09b6\u09c1\u09b0\u09c1\u09b0 \u09aa\u09b0\u09c7 \u09b9\u09a4\u09c7 \u09b9\u09ac\u09c7\u0964"); return;
                        }
                        // This local "body" hides the activity's layout field inside this
                        // listener, so here it always means the request JSON. Bonus text that
                        // fails to parse becomes 0, and negatives are clamped: "-5" becomes 0 and
                        // "abc" becomes 0.
                        JSONObject body = Common.obj(
                                "type", typeR[0],
                                "title", title,
                                "desc", descF.getText().toString().trim(),
                                "bonus", Math.max(0, Writer.parseInt(bonusF.getText().toString(), 0)),
                                "start_ts", startTs[0],
                                "end_ts", endTs[0],
                                "active", toggle.isChecked());
                        // The id is added only when editing, which lets the server tell an update
                        // from a create. put declares a checked JSONException, hence the try.
                        try { if (!isNew) body.put("id", cur.optString("id")); } catch (Exception ignore) {}
                        // A successful save reloads the list from the server, so the card shows
                        // the stored values.
                        Admin.act(AdminPromptsActivity.this, "/admin/prompts/save", body,
                                new Common.BodyCb() {
                            public void render(JSONObject res) { load(); }
                        });
                    }
                })
                .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null)
                .show();
    }
}
