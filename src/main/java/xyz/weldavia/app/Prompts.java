/*
 * Turns the server's prompt list into views for choosing and starting prompted writing. fetchLive
 * filters GET /prompts down to live entries of one type. pickerButton calls it again on every tap
 * and writes the choice into a one-element array that the caller owns, using label to render that
 * choice. card builds a standalone view whose button hands the prompt's id and full JSON to the
 * matching editor. Nothing is kept here between calls: the selected prompt lives only in the
 * caller's holder.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for writing prompts: fetching the live ones, a picker button for the
 * editors and the prompt card that opens an editor for the chosen prompt.
 */
public final class Prompts {
    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private Prompts() {}

    /** Callback receiving a JSON array of live prompts (may be empty on error). */
    public interface ListCb { void got(JSONArray items); }

    /** Callback for a chosen prompt, or null when "no prompt" is picked. */
    public interface PickCb { void picked(JSONObject prompt); }

    /**
     * Fetch live prompts of a given type: GET /prompts returns all prompts; keep
     * those matching {@code type} (any type when null), not inactive, and not
     * explicitly flagged as not live. Errors give an empty array.
     */
    public static void fetchLive(String type, final ListCb cb) {
        // cb receives exactly one array for whichever of ok or err the request reports: the
        // filtered list on success, or a fresh empty array on error.
        Api.get("/prompts", new Api.Cb() {
            @Override public void ok(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                JSONArray out = new JSONArray();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject p = items.optJSONObject(i);
                        if (p == null) continue;
                        // A null type skips this check; a prompt without a "type" key reads as an
                        // empty string, so it passes only when type is null or empty.
                        if (type != null && !type.equals(p.optString("type"))) continue;
                        // A missing "active" key counts as active, so only an explicit false drops
                        // the prompt.
                        if (!p.optBoolean("active", true)) continue;
                        // An absent "live" key keeps the prompt. When present, anything optBoolean
                        // cannot read as true, such as JSON null or the string "yes", falls back
                        // to false and drops it.
                        if (p.has("live") && !p.optBoolean("live", false)) continue;
                        out.put(p);
                    }
                }
                cb.got(out);
            }
            @Override public void err(String m, int s) { cb.got(new JSONArray()); }
        });
    }

    /**
     * Build a "choose prompt" button styled like Writer.categoryBtn(). Tapping it
     * fetches live prompts of {@code type} and opens a picker (the no-prompt
     * choice first). When a prompt is picked, holder[0] is set, the button's
     * label updates, and {@code onChange} (if non-null) is run.
     */
    public static TextView pickerButton(final Activity act, final String type,
                                        final JSONObject[] holder, final Runnable onChange) {
        // holder must have at least one slot. Its current value sets the starting label, so a
        // rebuilt button shows an earlier pick.
        final TextView btn = Writer.categoryBtn(act, label(holder[0], type));
        // Same color the dialog handler applies when a prompt is chosen, so the initial and
        // post-pick styling match.
        if (holder[0] != null) btn.setTextColor(0xFF17211C);
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The toast comes before the request, since the dialog can only appear once fetchLive
            // answers.
            Common.toast(act, "\u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
            // Each tap fetches again, so the list reflects prompts that started or ended after the
            // button was built.
            fetchLive(type, new ListCb() { @Override public void got(final JSONArray items) {
                // The reply may arrive after the user has left; no dialog is shown on a finishing
                // activity.
                if (act.isFinishing()) return;
                final List<JSONObject> rows = new ArrayList<JSONObject>();
                final List<String> labels = new ArrayList<String>();
                // rows and labels stay index-aligned, with slot 0 a null "no prompt" row, so the
                // dialog's which maps directly to rows.get(which). Null items are added to neither
                // list, which keeps the alignment.
                rows.add(null);
                labels.add("\u0995\u09cb\u09a8\u09cb \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09a8\u09af\u09bc");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject p = items.optJSONObject(i);
                    if (p == null) continue;
                    rows.add(p);
                    String t = p.optString("title");
                    int bonus = p.optInt("bonus");
                    // Same title-plus-bonus format as label(). With bonus 50 the separator and
                    // Ui.bn(50) are appended; a bonus of 0 or a missing bonus leaves the bare
                    // title.
                    if (bonus > 0) t += "  \u00b7  \u09ac\u09cb\u09a8\u09be\u09b8 " + Ui.bn(bonus) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f";
                    labels.add(t);
                }
                // Only the null row exists, either because no prompts are live or because the
                // fetch failed and gave an empty array. A long toast replaces the dialog and
                // holder is left unchanged.
                if (rows.size() == 1) {
                    Common.toastLong(act, "\u098f\u0996\u09a8 \u0995\u09cb\u09a8\u09cb \u099a\u09b2\u09ae\u09be\u09a8 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09a8\u09c7\u0987\u0964");
                    return;
                }
                // Only a type of exactly "book" gets the book title; null and every other type get
                // the story title.
                new AlertDialog.Builder(act)
                        .setTitle("book".equals(type)
                                ? "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8"
                                : "\u0997\u09b2\u09cd\u09aa\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8")
                        .setItems(labels.toArray(new String[0]),
                                new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int which) {
                                    // Picking index 0 stores null, which clears any earlier
                                    // choice.
                                    holder[0] = rows.get(which);
                                    btn.setText(label(holder[0], type));
                                    btn.setTextColor(holder[0] != null ? 0xFF17211C : 0xFF64736A);
                                    // onChange runs after holder and the button are updated, so it
                                    // reads the new value.
                                    if (onChange != null) onChange.run();
                                }})
                        .setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null)
                        .show();
            }});
        }});
        return btn;
    }

    /** Field label used by the pickers: the title plus bonus, or an optional-choice hint. */
    public static String label(JSONObject p, String type) {
        // A null prompt gives the placeholder hint: the book variant when type is "book",
        // otherwise the story variant, including when type is null.
        if (p == null) {
            return "book".equals(type) ? "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8 (\u0990\u099a\u09cd\u099b\u09bf\u0995)"
                                       : "\u0997\u09b2\u09cd\u09aa\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8 (\u0990\u099a\u09cd\u099b\u09bf\u0995)";
        }
        // A missing title yields an empty string, so a titleless prompt with a bonus shows only
        // the bonus suffix.
        String t = p.optString("title");
        int bonus = p.optInt("bonus");
        if (bonus > 0) t += "  \u00b7  \u09ac\u09cb\u09a8\u09be\u09b8 " + Ui.bn(bonus) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f";
        return t;
    }

    /**
     * Build a prompt card: eyebrow with a book/bulb icon, serif title, optional
     * desc, bonus chip + remaining-time text, and a button that opens the
     * editor carrying the prompt id and JSON.
     */
    public static View card(final Activity act, final JSONObject p) {
        // Anything other than "book", including a missing type, is treated as a story prompt; that
        // one flag picks the colors, the icon, the eyebrow text, the button text and
        // PostEditorActivity.
        final boolean isBook = "book".equals(p.optString("type"));
        LinearLayout card = Ui.col(act);
        card.setBackground(Premium.tintedPremium(act,
                isBook ? 0xFF14532D : 0xFF1E7A46,
                isBook ? 0xFF1E7A46 : 0xFF2E9E63,
                0xFF8A6508, 18));
        card.setElevation(Ui.dp(act, 3));
        card.setPadding(Ui.dp(act, 18), Ui.dp(act, 16), Ui.dp(act, 18), Ui.dp(act, 16));

        LinearLayout top = Ui.row(act);
        LinearLayout icn = Ui.col(act);
        icn.setGravity(Gravity.CENTER);
        icn.setBackground(Premium.goldSurface(act, 12));
        icn.addView(Ui.icon(act,
                isBook ? R.drawable.ic_library_books : R.drawable.ic_lightbulb, 22, 0xFF0B3D24));
        top.addView(icn, Ui.lp(Ui.dp(act, 44), Ui.dp(act, 44)));
        LinearLayout heading = Ui.col(act);
        // Width 0 with weight 1 lets the heading fill whatever row width remains after the fixed
        // 44dp icon and its 12dp margin.
        LinearLayout.LayoutParams h = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.weight = 1;
        h.leftMargin = Ui.dp(act, 12);
        top.addView(heading, h);
        heading.addView(Ui.text(act,
                isBook ? "\u09ac\u0987\u09af\u09bc\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f" : "\u0997\u09b2\u09cd\u09aa\u09c7\u09b0 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f", 12, 0xFFF6D97B, Ui.sansBold()),
                Ui.lpMatchWrap());
        heading.addView(Ui.text(act, p.optString("title"), 18, 0xFFFFFFFF, Ui.serifBold()),
                Ui.lpMatchWrap());
        card.addView(top, Ui.lpMatchWrap());

        String desc = p.optString("desc", "");
        // optString can return the text "null" for a JSON null, so that value is treated like an
        // empty description and skipped.
        if (!desc.isEmpty() && !"null".equals(desc)) {
            LinearLayout.LayoutParams dp = Ui.lpMatchWrap();
            dp.topMargin = Ui.dp(act, 10);
            card.addView(Ui.text(act, desc, 13.5f, Ui.alpha(0xFFFFFFFF, 225), Ui.sans()), dp);
        }

        // meta is always added, even when it holds neither a chip nor a countdown, so its top
        // margin still takes space.
        LinearLayout meta = Ui.row(act);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(act, 12);
        int bonus = p.optInt("bonus");
        if (bonus > 0) {
            TextView chip = Ui.text(act, "\u09ac\u09cb\u09a8\u09be\u09b8 +" + Ui.bn(bonus) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", 12.5f, 0xFF0B3D24, Ui.sansBold());
            chip.setBackground(Premium.goldSurface(act, 999));
            chip.setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5));
            meta.addView(chip);
        }
        // A missing or non-positive end_ts skips the remaining-time text.
        long endTs = p.optLong("end_ts");
        if (endTs > 0) {
            LinearLayout.LayoutParams cp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.leftMargin = Ui.dp(act, 10);
            meta.addView(Ui.text(act, Ui.remainingText(endTs), 12.5f, Ui.alpha(0xFFFFFFFF, 220), Ui.sansSemi()), cp);
        }
        card.addView(meta, mp);

        TextView btn = Ui.text(act,
                isBook ? "\u098f\u0987 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f\u09c7 \u09ac\u0987 \u09b2\u09bf\u0996\u09c1\u09a8" : "\u098f\u0987 \u09aa\u09cd\u09b0\u09ae\u09cd\u09aa\u099f\u09c7 \u0997\u09b2\u09cd\u09aa \u09b2\u09bf\u0996\u09c1\u09a8",
                15, 0xFF0B3D24, Ui.sansBold());
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Premium.goldSurface(act, 14));
        btn.setElevation(Ui.dp(act, 2));
        btn.setPadding(Ui.dp(act, 18), Ui.dp(act, 13), Ui.dp(act, 18), Ui.dp(act, 13));
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap();
        bp.topMargin = Ui.dp(act, 14);
        card.addView(btn, bp);
        // The intent carries both the id and the prompt serialized as it was when the card was
        // built, so the editor gets the full prompt data along with its id.
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent i = new Intent(act, isBook ? BookEditorActivity.class : PostEditorActivity.class);
            i.putExtra("prompt_id", p.optString("id"));
            i.putExtra("prompt_json", p.toString());
            // Set to true on every launch from a card, together with the two prompt extras.
            i.putExtra("for_prompt", true);
            act.startActivity(i);
        }});
        return card;
    }
}
