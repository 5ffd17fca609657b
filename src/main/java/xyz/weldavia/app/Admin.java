/*
 * Admin screens share the helpers here: an admin check on the signed-in user, a static cache of
 * per-queue pending counts, and the posting of moderation actions through Common.post. Every act()
 * reply can refresh that cache, so count() and totalPending() read whatever the most recent reply
 * carried, and read zero before any reply. The remaining static methods build the views that queue
 * screens assemble into cards. They use Ui and Cards for layout, and reasonDialog collects an
 * optional or required reason before an action is posted.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/*
 * Admin — shared helpers for the admin screens: the admin check, the cached
 * per-queue pending counts, posting moderation actions, and the small
 * card-building primitives (authorLine / chipRow / refreshRow / card / addTop /
 * emptyView / actionPair / reasonDialog / methodBn).
 */
public final class Admin {
    private Admin() {}

    /** Soft red background for "red" chips. */
    public static final int RED_SOFT = 0xFFFDECEA;

    /**
     * Latest per-queue pending counts; replaced by the "counts" object of every
     * act() response that carries one.
     */
    public static JSONObject counts = null;

    /** Returns true if the current account may see the admin area at all. */
    public static boolean isAdmin() {
        // Both a missing user and a missing or non-boolean "is_admin" flag deny access.
        return AppData.user != null && AppData.user.optBoolean("is_admin", false);
    }

    /**
     * Returns the cached pending count for one queue key, or 0 when no reply has set the cache or
     * the key is absent.
     */
    public static int count(String key) {
        return counts != null ? counts.optInt(key, 0) : 0;
    }

    /** Sum of the pending counts of the 8 queue keys. */
    public static int totalPending() {
        // Keys missing from the cache add 0, so {"posts":3,"reports":2} gives 5.
        if (counts == null) return 0;
        final String[] keys = { "posts", "quotes", "messages", "withdraw", "referrals",
                "qna", "reports", "appeals" };
        int t = 0;
        for (String k : keys) t += counts.optInt(k, 0);
        return t;
    }

    public interface TextCb { void onText(String text); }

    /**
     * POST a moderation {@code action} to {@code path}. On success the response's
     * "counts" object (if any) replaces {@link #counts}, its "message" is toasted
     * with HTML stripped, and {@code onOk} runs.
     */
    public static void act(Activity a, String path, JSONObject action, Common.BodyCb onOk) {
        Common.post(a, path, action, new Common.BodyCb() {
            @Override
            public void render(JSONObject resp) {
                // The cache is replaced whole rather than merged, and a reply without "counts"
                // leaves the old object in place.
                JSONObject c = resp.optJSONObject("counts");
                if (c != null) counts = c;
                String m = resp.optString("message", "");
                if (!m.isEmpty()) Common.toastLong(a, Ui.stripHtml(m));
                // onOk runs last, so it already sees the updated counts through count() and
                // totalPending().
                if (onOk != null) onOk.render(resp);
            }
        });
    }

    /** Remove a processed card from its parent list; show the empty state when empty. */
    public static void removeCard(LinearLayout list, View card, String emptyMsg) {
        // The card is removed from its actual parent, which need not be list, while emptiness is
        // checked on list alone.
        if (card.getParent() instanceof LinearLayout)
            ((LinearLayout) card.getParent()).removeView(card);
        // The empty state is added only when the list has no children left and a message was
        // given; a null emptyMsg leaves the list blank.
        if (list.getChildCount() == 0 && emptyMsg != null)
            list.addView(emptyView(list.getContext() instanceof Activity ? (Activity) list.getContext() : null, emptyMsg));
    }

    /** A friendly empty state: celebration icon + message. */
    public static View emptyView(Activity a, String msg) {
        LinearLayout box = Ui.col(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(a,24), Ui.dp(a,46), Ui.dp(a,24), Ui.dp(a,24));
        box.addView(Ui.icon(a,R.drawable.ic_celebration,44,-5210864));
        TextView t = Ui.text(a, msg, 15.5f, -10194070, Ui.sansSemi());
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap(); lp.topMargin = Ui.dp(a,12);
        box.addView(t, lp);
        return box;
    }

    /** Two half-width action buttons: a solid primary + an outline secondary, with click handlers. */
    public static LinearLayout actionPair(final Activity a, String okLabel, String altLabel,
                                          View.OnClickListener onOk, View.OnClickListener onAlt) {
        LinearLayout row = Ui.row(a);
        TextView ok = Common.smallBtn(a, okLabel, true);
        // Zero width with weight 1 on both buttons splits the row into equal halves whatever the
        // label lengths.
        LinearLayout.LayoutParams lo = Ui.lp(0, -2); lo.weight = 1;
        row.addView(ok, lo);
        ok.setOnClickListener(onOk);
        TextView alt = Ui.text(a, altLabel, 13.5f, -3589594, Ui.sansBold());
        alt.setGravity(Gravity.CENTER);
        alt.setBackground(Ui.roundStroke(a, -1, 999, -3589594, 1));
        alt.setPadding(Ui.dp(a,16), Ui.dp(a,9), Ui.dp(a,16), Ui.dp(a,9));
        // Only the second button gets a left margin, which makes the 10 dp gap between the two.
        LinearLayout.LayoutParams la = Ui.lp(0, -2); la.weight = 1; la.leftMargin = Ui.dp(a,10);
        row.addView(alt, la);
        alt.setOnClickListener(onAlt);
        return row;
    }

    /**
     * A reason prompt: an AlertDialog with a reason field, a confirm button, and a
     * বাতিল cancel. When {@code requireReason} is true an empty reason is rejected
     * with a toast; otherwise the trimmed text (possibly empty) is handed to
     * {@code cb.onText}.
     */
    public static void reasonDialog(final Activity a, String title, String hint,
                                    String confirmLabel, final boolean requireReason, final TextCb cb) {
        final EditText reason = Ui.field(a, hint, true, false);
        LinearLayout box = Ui.col(a);
        box.setPadding(Ui.dp(a,20), Ui.dp(a,10), Ui.dp(a,20), 0);
        box.addView(reason, Ui.lpMatchWrap());
        new AlertDialog.Builder(a)
                .setTitle(title)
                .setView(box)
                .setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed, so a reason of only spaces counts as
                        // empty.
                        String t = reason.getText().toString().trim();
                        if (requireReason && t.isEmpty()) {
                            Common.toast(a, "কারণ লিখতে হবে");
                            // Returning here skips the callback, but the positive button of an
                            // AlertDialog still dismisses the dialog, so the action is not posted.
                            return;
                        }
                        cb.onText(t);
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    /** The author line used by submitter cards: avatar + name (crown for members) + "@username · time". */
    public static LinearLayout authorLine(Activity a, JSONObject o, long ts) {
        LinearLayout row = Ui.row(a);
        String avatar = o != null ? o.optString("avatar", "") : "";
        row.addView(Cards.avatarView(a, avatar, 34));
        LinearLayout texts = Ui.col(a);
        LinearLayout.LayoutParams lt = Ui.lp(0, -2); lt.weight = 1; lt.leftMargin = Ui.dp(a,10);
        row.addView(texts, lt);
        String name = o != null ? o.optString("name", "") : "";
        // The crown is appended after the name, so a member with no name still gets the fallback
        // label shown in place of the name.
        if (o != null && o.optBoolean("is_member", false))
            name = (name.isEmpty() ? "অজানা সদস্য" : name) + "  \uD83D\uDC51";
        texts.addView(Ui.text(a, name.isEmpty() ? "অজানা সদস্য" : name, 14.5f, -15261412, Ui.sansBold()),
                Ui.lpMatchWrap());
        // Example: username "abc" with ts > 0 gives "@abc  ·  " followed by the relative time.
        // With no username only the time is shown, without a separator, and with neither the
        // second line is left out.
        String sub = o != null && !o.optString("username", "").isEmpty() ? "@" + o.optString("username") : "";
        if (ts > 0) sub += (sub.isEmpty() ? "" : "  ·  ") + Ui.relTime(ts);
        if (!sub.isEmpty())
            texts.addView(Ui.text(a, sub, 12.5f, -10194070, Ui.sans()), Ui.lpMatchWrap());
        // Tapping anywhere on the row goes through Cards.authorTap with the same object, which may
        // be null.
        Cards.authorTap(a, row, o);
        return row;
    }

    /**
     * A row of info chips. Each entry needs at least three elements with a
     * non-empty label at [0]; [1] is the tone: "gold", "red", anything else = blue.
     */
    public static LinearLayout chipRow(Activity a, String[][] items) {
        LinearLayout row = Ui.row(a);
        boolean first = true;
        for (String[] it : items) {
            // Only [0] and [1] are read, yet entries shorter than three elements are skipped too.
            // Skipped entries leave first unchanged, so the next shown chip still has no leading
            // margin.
            if (it == null || it.length < 3 || it[0] == null || it[0].isEmpty()) continue;
            int bg, fg;
            // A null tone fails both equals checks and falls through to blue.
            if ("gold".equals(it[1])) { bg = -594997; fg = -5210864; }
            else if ("red".equals(it[1])) { bg = RED_SOFT; fg = -3589594; }
            else { bg = -2101531; fg = -16232390; }
            View chip = Cards.chip(a, it[0], bg, fg);
            LinearLayout.LayoutParams lc = Ui.lp(-2, -2);
            // The 6 dp margin is set only between chips, never before the first.
            if (!first) lc.leftMargin = Ui.dp(a,6);
            row.addView(chip, lc);
            first = false;
        }
        return row;
    }

    /** The padded card container used for queue list items. */
    public static LinearLayout card(Activity a) {
        LinearLayout card = Ui.card(a);
        // Padding is set after Ui.card, so it replaces whatever padding that helper applied.
        card.setPadding(Ui.dp(a,16), Ui.dp(a,14), Ui.dp(a,16), Ui.dp(a,14));
        return card;
    }

    /** Append {@code v} to {@code parent} with a top margin of {@code topDp} dp. */
    public static void addTop(LinearLayout parent, View v, int topDp) {
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        // The dp conversion uses the parent's context, so callers need not pass an Activity.
        lp.topMargin = Ui.dp(parent.getContext(), topDp);
        parent.addView(v, lp);
    }

    /** A right-aligned "রিফ্রেশ" control row — refresh icon + bold label, pill button. */
    public static View refreshRow(final Activity a, View.OnClickListener onRefresh) {
        LinearLayout row = Ui.row(a);
        View spacer = new View(a);
        // The weighted spacer takes all free width and pushes the pill button to the right edge.
        LinearLayout.LayoutParams ls = Ui.lp(0, 1); ls.weight = 1;
        row.addView(spacer, ls);
        LinearLayout btn = Ui.row(a);
        btn.setBackground(Ui.roundStroke(a, -1, 999, -1910074, 1));
        btn.setPadding(Ui.dp(a,13), Ui.dp(a,7), Ui.dp(a,15), Ui.dp(a,7));
        btn.addView(Ui.icon(a,R.drawable.ic_refresh,16,-16028081));
        TextView t = Ui.text(a, "রিফ্রেশ", 13f, -16232390, Ui.sansBold());
        LinearLayout.LayoutParams tl = Ui.lp(-2, -2); tl.leftMargin = Ui.dp(a,6);
        btn.addView(t, tl);
        // The listener is set on the whole pill, so the icon and the label both trigger it.
        btn.setOnClickListener(onRefresh);
        row.addView(btn);
        return row;
    }

    /** bkash/nagad/rocket → Bengali; anything else passes through unchanged. */
    public static String methodBn(String m) {
        if (m == null) return "";
        // Matching ignores case and surrounding spaces, so " BKash " maps to বিকাশ. An unmatched
        // value is returned as given, untrimmed.
        String k = m.trim().toLowerCase();
        if (k.equals("bkash")) return "বিকাশ";
        if (k.equals("nagad")) return "নগদ";
        if (k.equals("rocket")) return "রকেট";
        return m;
    }
}
