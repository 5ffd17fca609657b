/*
 * Builds the referral screen from a single GET /referral response. The request runs in load(), and
 * render() turns the JSON into stacked sections inside the scrollable body. Those sections are the
 * code and link card with copy and share buttons, an optional QR card, four stat boxes, a contests
 * shortcut, recent referrals, and a top-referrer list. Every load and render first clears body, so
 * a retry or a successful response replaces whatever was showing. rankRow is static and takes an
 * Activity, so other screens can build the same leaderboard row without this activity's state.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// ============================================================
//  ReferralActivity — referral link & code (copy + share via
//  native share sheet), QR invite, referral stats summary,
//  contests shortcut, Recent Referrals, Top Referrers.
//  Endpoint: GET /referral.
// ============================================================
public class ReferralActivity extends Activity {

    /**
     * Single container that load() and render() empty and refill; it is created in onCreate before
     * load() runs, so the callbacks can rely on it being set.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fonts and the stored session are set up before any view is built or the request is sent.
        Ui.initFonts(this);
        Session.restore(this);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFFF7F3EA);
        // The Ui.applyInsets flags are passed as true and false; what they select is decided
        // inside Ui.
        Ui.applyInsets(root, true, false);
        root.addView(Ui.topBar(this, "রেফার করুন"), Ui.lpMatchWrap());

        // setFillViewport stretches body to at least the visible height, so short content such as
        // the spinner or error box still fills the area under the top bar.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
        scroll.addView(body, Ui.lpMatchWrap());
        // Height 0 with weight 1 gives the ScrollView all the vertical space left below the top
        // bar in root.
        LinearLayout.LayoutParams sp = Ui.lp(-1, 0);
        sp.weight = 1;
        root.addView(scroll, sp);
        setContentView(root);

        load();
    }

    /**
     * Shows a spinner, then fetches /referral; success hands the JSON to render(), and failure
     * swaps in an error box whose retry button calls load() again.
     */
    private void load() {
        // Clearing first keeps repeated retries from stacking spinners or old error boxes.
        body.removeAllViews();
        body.addView(Ui.spinner(this));
        Api.get("/referral", new Api.Cb() {
            @Override public void ok(JSONObject r) { render(r); }
            // The status code s is not used; only the message m reaches the error box.
            @Override public void err(String m, int s) {
                body.removeAllViews();
                body.addView(Ui.errorBox(ReferralActivity.this, m, new View.OnClickListener() {
                    @Override public void onClick(View v) { load(); }
                }));
            }
        });
    }

    private void render(JSONObject r) {
        // Removes the spinner that load() added before any section is built.
        body.removeAllViews();
        // A missing "enabled" key counts as enabled; only an explicit false swaps the whole screen
        // for the closed-notice text.
        if (!r.optBoolean("enabled", true)) {
            body.addView(Ui.emptyText(this, "রেফারেল সিস্টেম এখন বন্ধ আছে।\nপরে আবার দেখুন।"));
            return;
        }
        // link is final because the copy, share and QR listeners capture it; they always use the
        // value from this render, and it may be empty.
        final String link = r.optString("link", "");
        String code = r.optString("code", "");

        // ── Referral code & link card ──
        LinearLayout card = Ui.col(this);
        // Both the card background and the link box below are shown even when link is empty; only
        // the code chip and the QR card depend on their values being present.
        card.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 20)));
        card.setElevation(Ui.dp(this, 3));
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 22), Ui.dp(this, 20), Ui.dp(this, 20));
        LinearLayout.LayoutParams cp = Ui.lpMatchWrap();
        cp.topMargin = Ui.dp(this, 8);
        body.addView(card, cp);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.icon(this, R.drawable.ic_group_add, 26, 0xFFF6EBCB));
        TextView t = Ui.text(this,
                "\u09ac\u09a8\u09cd\u09a7\u09c1\u0995\u09c7 \u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf\u09a4\u09c7 \u0986\u09a8\u09c1\u09a8",
                18, 0xFFFFFFFF, Ui.serifBold());
        // Width 0 with weight 1 lets the title take the row width left over after the icon.
        LinearLayout.LayoutParams tp = Ui.lp(0, -2);
        tp.weight = 1;
        tp.leftMargin = Ui.dp(this, 10);
        head.addView(t, tp);
        card.addView(head, Ui.lpMatchWrap());

        // The sentence ends with bonus_points and bonus_xp, each read with optInt, so a missing
        // key becomes 0 before it is passed to Ui.bn.
        TextView desc = Ui.text(this,
                "\u0986\u09aa\u09a8\u09be\u09b0 \u09b2\u09bf\u0982\u0995 \u09a6\u09bf\u09af\u09bc\u09c7 \u09af\u09cb\u0997 \u09a6\u09bf\u09af\u09bc\u09c7 \u09b8\u0995\u09cd\u09b0\u09bf\u09af\u09bc \u09b9\u09b2\u09c7\u0987 \u09aa\u09cd\u09b0\u09a4\u09bf \u09b8\u09ab\u09b2 \u09b0\u09c7\u09ab\u09be\u09b0\u09c7 \u09aa\u09be\u09ac\u09c7\u09a8 "
                        + Ui.bn(r.optInt("bonus_points")) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f + "
                        + Ui.bn(r.optInt("bonus_xp")) + " XP",
                13.5f, Ui.alpha(0xFFFFFFFF, 225), Ui.sans());
        LinearLayout.LayoutParams dp = Ui.lpMatchWrap();
        dp.topMargin = Ui.dp(this, 8);
        card.addView(desc, dp);

        // link box
        TextView linkView = Ui.text(this, link, 13.5f, 0xFF063B2A, Ui.sansSemi());
        linkView.setBackground(Ui.round(this, 0xFFFFFFFF, 12));
        linkView.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        // Long links are cut to two lines with a trailing ellipsis; the copy and share actions
        // still use the full string.
        linkView.setMaxLines(2);
        linkView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lkp = Ui.lpMatchWrap();
        lkp.topMargin = Ui.dp(this, 14);
        card.addView(linkView, lkp);

        // code chip
        if (!code.isEmpty()) {
            // Only added when the response carries a non-empty code.
            TextView chip = Ui.text(this, "আপনার রেফারেল কোড: " + code, 13.5f, 0xFFF6EBCB, Ui.sansBold());
            LinearLayout.LayoutParams chp = Ui.lpMatchWrap();
            chp.topMargin = Ui.dp(this, 10);
            card.addView(chip, chp);
        }

        // buttons: copy + share
        LinearLayout btns = Ui.row(this);
        LinearLayout.LayoutParams bp = Ui.lpMatchWrap();
        bp.topMargin = Ui.dp(this, 16);
        card.addView(btns, bp);
        LinearLayout copy = Ui.row(this);
        copy.setGravity(Gravity.CENTER);
        copy.setBackground(Ui.round(this, 0xFFB07D10, 12));
        copy.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        copy.addView(Ui.icon(this, R.drawable.ic_content_copy, 18, 0xFFFFFFFF));
        TextView ctl = Ui.text(this, "লিংক কপি করুন", 14.5f, 0xFFFFFFFF, Ui.sansBold());
        LinearLayout.LayoutParams ctp = Ui.lp(-2, -2);
        ctp.leftMargin = Ui.dp(this, 8);
        copy.addView(ctl, ctp);
        // Copy and share both use width 0 and weight 1, so they split the row equally; share also
        // has a 12dp left margin as the gap.
        LinearLayout.LayoutParams cb = Ui.lp(0, -2);
        cb.weight = 1;
        btns.addView(copy, cb);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // getSystemService can return null, so the copy and its confirmation toast happen
                // only when a clipboard service exists.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) {
                    // The clip label is a fixed name; the clip text is the full captured link, not
                    // the two-line display.
                    cm.setPrimaryClip(ClipData.newPlainText("WeldaVia referral", link));
                    Toast.makeText(ReferralActivity.this,
                            "\u09b0\u09c7\u09ab\u09be\u09b0\u09c7\u09b2 \u09b2\u09bf\u0982\u0995 \u0995\u09aa\u09bf \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayout share = Ui.row(this);
        share.setGravity(Gravity.CENTER);
        share.setBackground(Ui.roundStroke(this, Ui.alpha(0xFFFFFFFF, 40), 12,
                Ui.alpha(0xFFFFFFFF, 120), 1));
        share.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        share.addView(Ui.icon(this, R.drawable.ic_share, 18, 0xFFFFFFFF));
        TextView stl = Ui.text(this, "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8", 14.5f,
                0xFFFFFFFF, Ui.sansBold());
        LinearLayout.LayoutParams stp = Ui.lp(-2, -2);
        stp.leftMargin = Ui.dp(this, 8);
        share.addView(stl, stp);
        LinearLayout.LayoutParams sb = Ui.lp(0, -2);
        sb.weight = 1;
        sb.leftMargin = Ui.dp(this, 12);
        btns.addView(share, sb);
        // Sends plain text through the system chooser, so the user picks any app that accepts
        // ACTION_SEND text.
        share.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The message is a fixed Bangla sentence followed by the link; with an empty link,
                // the sentence is sent with nothing after it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,
                        "\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf\u09a4\u09c7 \u0997\u09b2\u09cd\u09aa \u09aa\u09a1\u09bc\u09c1\u09a8, \u09b2\u09bf\u0996\u09c1\u09a8 \u0986\u09b0 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f \u0986\u09af\u09bc \u0995\u09b0\u09c1\u09a8! "
                        + "\u0986\u09ae\u09be\u09b0 \u09b2\u09bf\u0982\u0995 \u09a6\u09bf\u09af\u09bc\u09c7 \u09af\u09cb\u0997 \u09a6\u09bf\u09a8: " + link);
                startActivity(Intent.createChooser(i,
                        "\u09b0\u09c7\u09ab\u09be\u09b0\u09c7\u09b2 \u09b2\u09bf\u0982\u0995 \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8"));
            }
        });

        // ── QR code card — scannable invite ──
        if (!link.isEmpty()) {
            // The QR card is skipped entirely when the link is empty, because there is nothing to
            // encode.
            LinearLayout qrCard = Ui.col(this);
            qrCard.setGravity(Gravity.CENTER_HORIZONTAL);
            qrCard.setBackground(Ui.round(this, 0xFFFFFFFF, 20));
            qrCard.setElevation(Ui.dp(this, 2));
            qrCard.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
            LinearLayout.LayoutParams qcp = Ui.lpMatchWrap();
            qcp.topMargin = Ui.dp(this, 16);
            body.addView(qrCard, qcp);

            LinearLayout qrHead = Ui.row(this);
            qrHead.setGravity(Gravity.CENTER);
            qrHead.addView(Ui.icon(this, R.drawable.ic_qr_code, 22, 0xFF0B6E4F));
            TextView qrTitle = Ui.text(this, "আমার রেফারেল QR কোড", 16, 0xFF17211C, Ui.serifBold());
            LinearLayout.LayoutParams qtp = Ui.lp(-2, -2);
            qtp.leftMargin = Ui.dp(this, 8);
            qrHead.addView(qrTitle, qtp);
            qrCard.addView(qrHead, Ui.lpMatchWrap());

            // The bitmap is 220dp square; it can be null, so both the image and the share handler
            // check for that.
            final Bitmap qrBmp = Qr.bitmap(link, Ui.dp(this, 220), 0xFF063B2A, 0xFFFFFFFF);
            if (qrBmp != null) {
                ImageView qrImage = new ImageView(this);
                qrImage.setImageBitmap(qrBmp);
                qrImage.setBackground(Ui.roundStroke(this, 0xFFFFFFFF, 14, 0xFFE2DAC6, 1));
                qrImage.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
                // The 240dp view minus 10dp padding on each side leaves 240 - 20 = 220dp, which
                // matches the bitmap size, so the code is drawn without scaling.
                LinearLayout.LayoutParams qip = Ui.lp(Ui.dp(this, 240), Ui.dp(this, 240));
                qip.topMargin = Ui.dp(this, 14);
                qip.gravity = Gravity.CENTER_HORIZONTAL;
                qrCard.addView(qrImage, qip);
            }

            // The hint and the share button are added even when qrBmp is null; the button then
            // does nothing when tapped.
            TextView qrHint = Ui.text(this, "বন্ধুকে স্ক্যান করতে বলুন — সরাসরি আপনার লিংকে যোগ দেবেন।",
                    13, 0xFF64736A, Ui.sans());
            qrHint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
            hp.topMargin = Ui.dp(this, 12);
            qrCard.addView(qrHint, hp);

            TextView qrShare = Ui.ghostBtn(this, "QR \u099b\u09ac\u09bf \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8");
            LinearLayout.LayoutParams qsp = Ui.lpMatchWrap();
            qsp.topMargin = Ui.dp(this, 12);
            qrCard.addView(qrShare, qsp);
            qrShare.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Guards the case where Qr.bitmap returned null; the tap is ignored with no
                    // message.
                    if (qrBmp == null) return;
                    try {
                        // A fixed file name in the cache directory means each share overwrites the
                        // previous image rather than piling up files.
                        File f = new File(getCacheDir(), "referral-qr.png");
                        FileOutputStream fos = new FileOutputStream(f);
                        qrBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        // The authority must match a FileProvider declared for this package; if it
                        // is missing, getUriForFile throws, and the catch below shows the failure
                        // toast.
                        Uri uri = FileProvider.getUriForFile(ReferralActivity.this,
                                getPackageName() + ".fileprovider", f);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("image/png");
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.putExtra(Intent.EXTRA_TEXT,
                                "\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf\u09a4\u09c7 \u09af\u09cb\u0997 \u09a6\u09bf\u09a8 \u0986\u09ae\u09be\u09b0 QR \u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8 \u0995\u09b0\u09c7! "
                                + link);
                        // Grants the chosen app read access to the content URI; without it, the
                        // receiver could not open the PNG.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(i,
                                "QR \u0995\u09cb\u09a1 \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8"));
                    } catch (Exception e) {
                        // Any failure in writing, building the URI or starting the chooser ends
                        // here as a single long toast.
                        Toast.makeText(ReferralActivity.this,
                                "QR \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // ── Referral stats (4 boxes) ──
        JSONObject st = r.optJSONObject("stats");
        // The whole stats row is skipped when "stats" is absent; missing numbers inside it show as
        // 0 through optInt.
        if (st != null) {
            LinearLayout statsRow = Ui.row(this);
            LinearLayout.LayoutParams srp = Ui.lpMatchWrap();
            srp.topMargin = Ui.dp(this, 16);
            body.addView(statsRow, srp);
            // Only the first box passes true, so it alone has no left margin; the four
            // equal-weight boxes share the width left after three 10dp gaps.
            statsRow.addView(statBox(Ui.bn(Integer.valueOf(st.optInt("total"))), "মোট রেফার", true));
            statsRow.addView(statBox(Ui.bn(Integer.valueOf(st.optInt("released"))), "সফল", false));
            statsRow.addView(statBox(Ui.bn(Integer.valueOf(st.optInt("pending"))), "অপেক্ষমাণ", false));
            statsRow.addView(statBox(Ui.bn(Integer.valueOf(st.optInt("points"))),
                    "\u0985\u09b0\u09cd\u099c\u09bf\u09a4 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", false));
        }

        // ── Contests shortcut ──
        LinearLayout earn = Ui.row(this);
        // The contests shortcut is always shown, whatever the response holds.
        earn.setBackground(Ui.round(this, 0xFFF6EBCB, 16));
        earn.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout.LayoutParams earnp = Ui.lpMatchWrap();
        earnp.topMargin = Ui.dp(this, 16);
        body.addView(earn, earnp);
        earn.addView(Ui.icon(this, R.drawable.ic_emoji_events, 26, 0xFFB07D10));
        LinearLayout ecol = Ui.col(this);
        LinearLayout.LayoutParams ecp = Ui.lp(0, -2);
        ecp.weight = 1;
        ecp.leftMargin = Ui.dp(this, 12);
        earn.addView(ecol, ecp);
        ecol.addView(Ui.text(this, "প্রতিযোগিতা", 15.5f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        ecol.addView(Ui.text(this,
                "\u099a\u09b2\u09ae\u09be\u09a8 \u09aa\u09cd\u09b0\u09a4\u09bf\u09af\u09cb\u0997\u09bf\u09a4\u09be \u0993 \u09a8\u09bf\u099c\u09c7\u09b0 \u09b0\u200c\u09cd\u09af\u09be\u0999\u09cd\u0995\u09bf\u0982 \u09a6\u09c7\u0996\u09c1\u09a8",
                12.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        earn.addView(Ui.icon(this, R.drawable.ic_chevron_right, 20, 0xFFB07D10));
        earn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ReferralActivity.this, ContestsActivity.class));
            }
        });

        // ── Recent Referrals ──
        JSONArray recent = r.optJSONArray("recent");
        // The header is added only when the array exists and has at least one entry.
        if (recent != null && recent.length() > 0) {
            body.addView(Ui.sectionHeader(this, "সাম্প্রতিক রেফার", R.drawable.ic_group_add));
            for (int i = 0; i < recent.length(); i++) {
                JSONObject rr = recent.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                if (rr == null) continue;
                View row = recentCard(rr);
                LinearLayout.LayoutParams rp = Ui.lpMatchWrap();
                rp.topMargin = Ui.dp(this, 12);
                body.addView(row, rp);
            }
        }

        // ── Top Referrers (leaderboard) ──
        JSONArray top = r.optJSONArray("top_referrers");
        // The leaderboard rows are placed inside one card instead of being separate cards like the
        // recent referrals.
        if (top != null && top.length() > 0) {
            body.addView(Ui.sectionHeader(this, "শীর্ষ রেফারার", R.drawable.ic_leaderboard));
            LinearLayout lb = Ui.card(this);
            lb.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
            LinearLayout.LayoutParams lbp = Ui.lpMatchWrap();
            lbp.topMargin = Ui.dp(this, 12);
            body.addView(lb, lbp);
            for (int i = 0; i < top.length(); i++) {
                JSONObject t2 = top.optJSONObject(i);
                if (t2 == null) continue;
                // The divider is chosen by index, not by how many rows have been added, so it goes
                // before every entry except the first position.
                if (i > 0) lb.addView(divider());
                // The suffix text is ref_count followed by a fixed Bangla word; rankRow passes the
                // whole string through Ui.bn.
                lb.addView(rankRow(t2, t2.optInt("ref_count") + "টি সফল রেফার"));
            }
        }
    }

    /**
     * Builds one recent-referral card: the avatar and name of the referred user, a time and points
     * line, and a status chip on the right.
     */
    private View recentCard(JSONObject rr) {
        // The "user" object is optional; without it the avatar gets an empty string, the name
        // falls back to a fixed label, and the card is not made tappable.
        JSONObject u = rr.optJSONObject("user");
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.cardBg(this));
        row.setElevation(Ui.dp(this, 2));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        row.setGravity(Gravity.CENTER_VERTICAL);

        row.addView(Cards.avatarView(this, u != null ? u.optString("avatar", "") : "", 44));
        LinearLayout col = Ui.col(this);
        LinearLayout.LayoutParams cp = Ui.lp(0, -2);
        cp.weight = 1;
        cp.leftMargin = Ui.dp(this, 12);
        row.addView(col, cp);
        col.addView(Ui.text(this, u != null ? u.optString("name") : "সদস্য", 15f, 0xFF17211C, Ui.sansBold()), Ui.lpMatchWrap());
        // The subline starts with Ui.relTime of "date"; a missing date is read as 0 by optLong.
        String sub = Ui.relTime(rr.optLong("date"));
        // Points are appended only when positive, and the dot separator only when a time text
        // exists. For example, empty time and 5 points give "+" plus Ui.bn(5) plus the points
        // word.
        if (rr.optInt("points") > 0) sub = sub + (sub.isEmpty() ? "" : "  ·  ")
                + "+" + Ui.bn(Integer.valueOf(rr.optInt("points"))) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f";
        // When there is neither a time text nor positive points, no subline view is added at all.
        if (!sub.isEmpty()) {
            TextView sv = Ui.text(this, sub, 12.5f, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams sp2 = Ui.lpMatchWrap();
            sp2.topMargin = Ui.dp(this, 2);
            col.addView(sv, sp2);
        }
        String status = rr.optString("status", "");
        String lbl = rr.optString("status_label", "");
        // A server-sent status_label always wins. Otherwise, "released" and "pending" map to fixed
        // labels, and any other status is shown raw, possibly as an empty chip.
        if (lbl.isEmpty()) lbl = "released".equals(status) ? "সফল" : ("pending".equals(status) ? "অপেক্ষমাণ" : status);
        // Only "released" gets the green chip colors; every other status, including unknown ones,
        // uses the gold pair.
        boolean released = "released".equals(status);
        row.addView(Cards.chip(this, lbl, released ? 0xFFDFEEE5 : 0xFFF6EBCB, released ? 0xFF08503A : 0xFFB07D10));
        // Cards.authorTap receives the user object only when one exists.
        if (u != null) Cards.authorTap(this, row, u);
        return row;
    }

    // rank, avatar, name and a suffix line; static so other screens can reuse the row.
    public static View rankRow(Activity a, JSONObject u, String sub) {
        // is_me defaults to false, so the highlight background and the extra chip appear only when
        // the server marks the row.
        boolean isMe = u.optBoolean("is_me", false);
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10));
        if (isMe) row.setBackground(Ui.round(a, 0xFFDFEEE5, 12));
        // A missing rank becomes 0; rank 1 alone gets the gold number color, and every other value
        // uses grey.
        int rank = u.optInt("rank");
        // The rank sits in a fixed 34dp column, so names and avatars line up across rows whatever
        // the digit count.
        TextView n = Ui.text(a, Ui.bn(rank), 16, rank == 1 ? 0xFFB07D10 : 0xFF64736A, Ui.sansBold());
        n.setGravity(Gravity.CENTER);
        row.addView(n, Ui.lp(Ui.dp(a, 34), -2));
        row.addView(Cards.avatarView(a, u.optString("avatar", ""), 40));
        LinearLayout col = Ui.col(a);
        LinearLayout.LayoutParams cp = Ui.lp(0, -2);
        cp.weight = 1;
        cp.leftMargin = Ui.dp(a, 10);
        row.addView(col, cp);
        LinearLayout topRow = Ui.row(a);
        TextView nm = Ui.text(a, u.optString("name"), 14.5f, 0xFF17211C, Ui.sansBold());
        // The name is kept to one line with an ellipsis, so a long name cannot push the chip or
        // the suffix off the row.
        nm.setMaxLines(1);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        topRow.addView(nm);
        if (isMe) {
            TextView me = Cards.chip(a, "আপনি", 0xFF0B6E4F, 0xFFFFFFFF);
            LinearLayout.LayoutParams mp = Ui.lp(-2, -2);
            mp.leftMargin = Ui.dp(a, 6);
            topRow.addView(me, mp);
        }
        col.addView(topRow, Ui.lpMatchWrap());
        // The suffix sits at the right end of the row, outside the weighted name column, so it
        // keeps its own width.
        TextView sc = Ui.text(a, Ui.bn(sub), 13, 0xFF08503A, Ui.sansSemi());
        LinearLayout.LayoutParams scp = Ui.lp(-2, -2);
        scp.leftMargin = Ui.dp(a, 8);
        row.addView(sc, scp);
        Cards.authorTap(a, row, u);
        return row;
    }

    /**
     * Shortcut for this activity's own leaderboard, passing itself as the Activity.
     */
    private View rankRow(JSONObject u, String sub) {
        return rankRow(this, u, sub);
    }

    /**
     * A 1dp full-width line placed between leaderboard rows in the card.
     */
    private View divider() {
        View d = new View(this);
        d.setBackgroundColor(0xFFE2DAC6);
        d.setLayoutParams(Ui.lp(-1, Ui.dp(this, 1)));
        return d;
    }

    /**
     * Builds one stat box, with the value on top and the label below. The first flag controls only
     * the left margin, so the caller must pass true for exactly the first box.
     */
    private View statBox(String value, String label, boolean first) {
        LinearLayout box = Ui.card(this);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 12));
        // The layout params are set on the box itself, so the caller's plain addView keeps the
        // zero width and weight 1.
        LinearLayout.LayoutParams bp = Ui.lp(0, -2);
        bp.weight = 1;
        if (!first) bp.leftMargin = Ui.dp(this, 10);
        box.setLayoutParams(bp);
        TextView v = Ui.text(this, value, 17, 0xFF17211C, Ui.sansBold());
        v.setGravity(Gravity.CENTER);
        box.addView(v, Ui.lpMatchWrap());
        TextView l = Ui.text(this, label, 11.5f, 0xFF64736A, Ui.sans());
        l.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
        lp.topMargin = Ui.dp(this, 3);
        box.addView(l, lp);
        return box;
    }
}
