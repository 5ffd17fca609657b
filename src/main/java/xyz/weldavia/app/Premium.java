/*
 * Builds the app's emerald-and-gold reward visuals in two ways: as live Android views and as
 * fixed-size bitmaps drawn on a Canvas. The drawable factories (richGradient, emeraldGold,
 * goldSurface, tintedPremium) back the view builders framedAvatar, pointsCard and certificateCard,
 * and each of those builders ends by calling shine on its root FrameLayout. renderCertificates
 * fetches certificate JSON and appends one certificateCard per item to a caller's container. The
 * Canvas renderers share small helpers (paint, goldBorder, patternDots, fit), and their bitmaps
 * are then passed to saveToGallery or shareImage. Everything is static, and no state is kept
 * between calls.
 */
package xyz.weldavia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Gloss layer for reward surfaces: the points card, certificates, premium
 * avatar frames and the shareable bitmap cards.
 */
public final class Premium {

    /**
     * A private constructor with no body, so the class cannot be instantiated and is used only
     * through its static members.
     */
    private Premium() {
    }

    /**
     * Opaque ARGB palette shared by the drawables and the Canvas renderers; the three GOLD_ values
     * run from light to deep and are reused as gradient stops in borders, rings, glints and text
     * fills.
     */
    public static final int EMERALD = 0xFF0B3D24;
    public static final int EMERALD2 = 0xFF14532D;
    public static final int GOLD_LIGHT = 0xFFF6D97B;
    public static final int GOLD_MID = 0xFFD9A441;
    public static final int GOLD_DEEP = 0xFF8A6508;

    /**
     * Diagonal top-left to bottom-right gradient whose corner radius and stroke width are both
     * passed through Ui.dp; a strokeDp of zero or less leaves the drawable without an outline, and
     * the stroke colour is then ignored.
     */
    public static GradientDrawable richGradient(Context c, int[] colors, float radius, int stroke, float strokeDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        g.setCornerRadius(Ui.dp(c, radius));
        if (strokeDp > 0) g.setStroke(Ui.dp(c, strokeDp), stroke);
        return g;
    }

    /** A dark-green base with a gold glow fringe — the card recipe. */
    public static Drawable emeraldGold(Context c, float radius) {
        // The base is drawn first and the translucent glow second, so the glow tints the base:
        // light gold at the top-left, clear through the middle, and darkened toward the
        // bottom-right.
        GradientDrawable base = richGradient(c,
                new int[]{0xFF07281A, EMERALD, EMERALD2, 0xFF1E7A46},
                radius, GOLD_MID, 1.5f);
        // Diagonal gold glint fading into a darkened far corner.
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Ui.alpha(GOLD_LIGHT, 70),
                        Ui.alpha(GOLD_LIGHT, 0),
                        Ui.alpha(0xFF000000, 0),
                        Ui.alpha(0xFF000000, 55),
                });
        // The glow is given the same corner radius as the base so the overlay stays inside the
        // rounded corners instead of squaring them off.
        glow.setCornerRadius(Ui.dp(c, radius));
        // LayerDrawable paints its array in order, so the glow layer must come after the base to
        // sit on top of it.
        return new LayerDrawable(new Drawable[]{base, glow});
    }

    /** Gold surface with a white glint and a deep-gold edge. */
    public static Drawable goldSurface(Context c, float radius) {
        // Stops run from near-white cream to dark gold, and the outline uses GOLD_DEEP so the edge
        // stays visible against the lightest stop.
        GradientDrawable base = richGradient(c,
                new int[]{0xFFFFF3C4, GOLD_LIGHT, GOLD_MID, 0xFFB8860B},
                radius, GOLD_DEEP, 1.5f);
        // A white glint in the top-left fades out, and a GOLD_DEEP shadow builds in the
        // bottom-right; the same TL_BR direction as the base keeps highlight and shadow on the
        // diagonal.
        GradientDrawable glint = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Ui.alpha(0xFFFFFFFF, 110),
                        Ui.alpha(0xFFFFFFFF, 0),
                        Ui.alpha(GOLD_DEEP, 0),
                        Ui.alpha(GOLD_DEEP, 70),
                });
        glint.setCornerRadius(Ui.dp(c, radius));
        return new LayerDrawable(new Drawable[]{base, glint});
    }

    /** A colour-tinted premium surface with the shared glint on top. */
    public static Drawable tintedPremium(Context c, int base, int light, int deep, float radius) {
        // The gradient stops are base darkened to 55%, base, light, and deep darkened to 70%, so
        // the caller's three colours get darker ends automatically; the outline is GOLD_LIGHT at
        // alpha 200.
        GradientDrawable fill = richGradient(c,
                new int[]{shade(base, 0.55f), base, light, shade(deep, 0.7f)},
                radius, Ui.alpha(GOLD_LIGHT, 200), 1.2f);
        // This uses the same glint recipe as goldSurface, but with a black shadow corner so it
        // works over any tint.
        GradientDrawable glint = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Ui.alpha(0xFFFFFFFF, 80),
                        Ui.alpha(0xFFFFFFFF, 0),
                        Ui.alpha(0xFF000000, 0),
                        Ui.alpha(0xFF000000, 60),
                });
        glint.setCornerRadius(Ui.dp(c, radius));
        return new LayerDrawable(new Drawable[]{fill, glint});
    }

    /**
     * Scales each RGB channel by f and clamps it to 0..255; Color.rgb makes the result fully
     * opaque, so the input's alpha is dropped. For example, a red channel of 128 with f = 0.55
     * becomes round(70.4) = 70.
     */
    public static int shade(int color, float f) {
        return Color.rgb(
                Math.min(255, Math.max(0, Math.round(Color.red(color) * f))),
                Math.min(255, Math.max(0, Math.round(Color.green(color) * f))),
                Math.min(255, Math.max(0, Math.round(Color.blue(color) * f))));
    }

    /**
     * Moves each channel toward 255 by the fraction f, and the result is opaque. For example, a
     * channel of 100 with f = 0.35 becomes round(100 + 155 × 0.35) = 154; any f above 1 is capped
     * at 255 by the min.
     */
    public static int lighten(int color, float f) {
        return Color.rgb(
                Math.min(255, Math.round(Color.red(color) + (255 - Color.red(color)) * f)),
                Math.min(255, Math.round(Color.green(color) + (255 - Color.green(color)) * f)),
                Math.min(255, Math.round(Color.blue(color) + (255 - Color.blue(color)) * f)));
    }

    /**
     * Sweeps a light band across a FrameLayout {@code target}: once after a short
     * delay, then once more later. Does nothing if the target has no width yet
     * or is not a FrameLayout.
     */
    public static void shine(View target) {
        // The context is captured before posting so the runnable can build the sweep view later
        // without going back to the target.
        final Context c = target.getContext();
        // Posting defers the work until after the target's pending layout pass, so getWidth
        // reflects the measured size when the builders call this right after creating their views.
        target.post(new Runnable() {
            @Override
            public void run() {
                // A target still at zero width after the post gets no sweep at all; the method
                // does not retry.
                if (target.getWidth() == 0) return;
                final View sweep = new View(c);
                // The band fades from clear to a faint white and back to clear across its width,
                // which gives the soft highlight edge.
                sweep.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{
                                Ui.alpha(0xFFFFFFFF, 0),
                                Ui.alpha(0xFFFFFFFF, 55),
                                Ui.alpha(0xFFFFFFFF, 0),
                        }));
                // When the target is not a FrameLayout, the sweep view is created but never
                // attached, so nothing appears.
                if (target instanceof android.widget.FrameLayout) {
                    android.widget.FrameLayout.LayoutParams lp =
                            new android.widget.FrameLayout.LayoutParams(Ui.dp(c, 90),
                                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                    ((android.widget.FrameLayout) target).addView(sweep, lp);
                    // The band starts 120dp to the left; since it is only 90dp wide, it begins
                    // fully outside the target's left edge.
                    sweep.setTranslationX(-Ui.dp(c, 120));
                    // The band travels to the target's width plus 60dp so it leaves past the right
                    // edge. The first pass waits 900 ms and takes 2600 ms, and its end action
                    // schedules the single second pass.
                    sweep.animate().translationX(target.getWidth() + Ui.dp(c, 60))
                            .setDuration(2600)
                            .setStartDelay(900)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The band must be reset to its off-left start before the
                                    // second pass, because it is still parked past the right edge
                                    // after the first pass.
                                    sweep.setTranslationX(-Ui.dp(c, 120));
                                    sweep.animate().translationX(target.getWidth() + Ui.dp(c, 60))
                                            .setDuration(2600)
                                            .setStartDelay(4200)
                                            .start();
                                }
                            }).start();
                }
            }
        });
    }

    /** Horizontal three-colour gradient text fill with a soft shadow. */
    public static void gradientText(final TextView v, final int a, final int b, final int cEnd) {
        // The shader is built in a post because it needs the laid-out width to span the text from
        // left to right.
        v.post(new Runnable() {
            @Override
            public void run() {
                // The width is clamped to at least 1 so an unmeasured view still gets a
                // non-degenerate gradient, though in that case almost the whole text takes the
                // CLAMP end colour.
                int w = Math.max(1, v.getWidth());
                LinearGradient shader = new LinearGradient(0, 0, w, 0,
                        new int[]{a, b, cEnd}, null, Shader.TileMode.CLAMP);
                // Setting the shader on the TextView's paint overrides its text colour, and
                // invalidate forces a redraw with the new fill.
                v.getPaint().setShader(shader);
                v.invalidate();
            }
        });
        // The shadow is applied immediately rather than in the post, so it shows even before the
        // gradient is installed.
        v.setShadowLayer(6, 0, 2, Ui.alpha(0xFF000000, 90));
    }

    /** An avatar set inside a frame-specific ornamental ring. */
    public static View framedAvatar(android.app.Activity act, String name, org.json.JSONObject frame, int sizeDp) {
        // With no frame data, the plain avatar is returned, without the ring, ornaments or shine.
        if (frame == null) {
            return Cards.avatarView(act, name, sizeDp);
        }
        // Each missing or unparsable colour key falls back to a gold constant passed as the
        // default: c1 to GOLD_MID, c2 to GOLD_LIGHT and c3 to GOLD_DEEP.
        int c1 = Ui.parseColor(frame.optString("c1"), GOLD_MID);
        int c2 = Ui.parseColor(frame.optString("c2"), GOLD_LIGHT);
        int c3 = Ui.parseColor(frame.optString("c3"), GOLD_DEEP);
        boolean dbl = frame.optBoolean("dbl", false);
        boolean glow = frame.optBoolean("glow", false);
        String motif = frame.optString("motif", "");

        // The wrap is larger than the avatar by 18dp for a double frame and 13dp otherwise. For
        // example, sizeDp 64 gives a 82dp or 77dp square, leaving 9dp or 6.5dp of ring on each
        // side.
        int ringBase = sizeDp + (dbl ? 18 : 13);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(act);
        LinearLayout.LayoutParams wlp =
                Ui.lp(Ui.dp(act, ringBase), Ui.dp(act, ringBase));
        // The wrap is given LinearLayout parameters, so the sizing is meant for a LinearLayout
        // parent.
        wrap.setLayoutParams(wlp);
        // The glow option only raises the elevation, so its visible effect is the platform shadow
        // cast beneath the wrap.
        if (glow) wrap.setElevation(Ui.dp(act, 10));

        // Outer disc filled with the frame's colours.
        View ring = new View(act);
        // There are five stops: a lightened c2, then c1, c2 and c3, and finally a darkened c3,
        // which gives the disc a highlight at the top-left and depth at the bottom-right.
        GradientDrawable ringBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{lighten(c2, 0.35f), c1, c2, c3, shade(c3, 0.65f)});
        ringBg.setShape(GradientDrawable.OVAL);
        ringBg.setStroke(Ui.dp(act, 1.5f), Ui.alpha(GOLD_LIGHT, 230));
        ring.setBackground(ringBg);
        ring.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Children of a FrameLayout draw in the order they are added, so the outer disc must come
        // first to stay behind the band, the avatar and the ornaments.
        wrap.addView(ring);

        // Inner ring band.
        View inner = new View(act);
        // The fill is fully transparent, so only the stroke shows, as a thin cream circle drawn
        // over the outer disc.
        GradientDrawable innerBg = new GradientDrawable();
        innerBg.setShape(GradientDrawable.OVAL);
        innerBg.setColor(Ui.alpha(0xFF000000, 0));
        innerBg.setStroke(Ui.dp(act, 1.2f), Ui.alpha(0xFFFFF3C4, 235));
        inner.setBackground(innerBg);
        // The band is inset by 5dp for a double frame and 4dp otherwise, placing it partway
        // between the outer edge and the avatar.
        int m = Ui.dp(act, dbl ? 5 : 4);
        android.widget.FrameLayout.LayoutParams ilp =
                new android.widget.FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        ilp.setMargins(m, m, m, m);
        inner.setLayoutParams(ilp);
        wrap.addView(inner);

        // The avatar itself, centered, smaller than the wrap.
        ImageView av = Cards.avatarView(act, name, sizeDp);
        // The avatar keeps its requested size and is centred with Gravity.CENTER, so the extra
        // wrap size from ringBase becomes an even ring around it.
        android.widget.FrameLayout.LayoutParams alp =
                new android.widget.FrameLayout.LayoutParams(Ui.dp(act, sizeDp), Ui.dp(act, sizeDp),
                        Gravity.CENTER);
        av.setLayoutParams(alp);
        wrap.addView(av);

        // Motif ornaments placed around the ring.
        if ("crown".equals(motif)) {
            wrap.addView(ornament(act, R.drawable.ic_workspace_premium, Gravity.TOP | Gravity.CENTER_HORIZONTAL, -2));
        } else if ("flame".equals(motif)) {
            wrap.addView(ornament(act, R.drawable.ic_local_fire_department, Gravity.TOP | Gravity.CENTER_HORIZONTAL, -2));
        } else if ("wings".equals(motif)) {
            wrap.addView(ornament(act, R.drawable.ic_star, Gravity.CENTER_VERTICAL | Gravity.START, 0));
            wrap.addView(ornament(act, R.drawable.ic_star, Gravity.CENTER_VERTICAL | Gravity.END, 0));
        } else if ("laurel".equals(motif) || "corners".equals(motif)) {
            wrap.addView(ornament(act, R.drawable.ic_diamond, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 2));
        }

        // shine runs last, so its sweep band is added after every other child and passes over all
        // of them.
        shine(wrap);
        return wrap;
    }

    /**
     * Builds a 26dp gold disc with a 15dp emerald icon, positioned inside the FrameLayout by the
     * given gravity.
     */
    private static View ornament(android.app.Activity act, int iconRes, int gravity, int topMargDp) {
        LinearLayout o = Ui.col(act);
        o.setGravity(Gravity.CENTER);
        // A radius of 999 is far larger than the 26dp size, which makes the surface fully round.
        o.setBackground(goldSurface(act, 999));
        o.setElevation(Ui.dp(act, 4));
        o.addView(Ui.icon(act, iconRes, 15, EMERALD));
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                Ui.dp(act, 26), Ui.dp(act, 26), gravity);
        // A zero margin is skipped, and a negative value such as -2 for the top ornaments pulls
        // the disc up past the wrap's top edge.
        if (topMargDp != 0) lp.topMargin = Ui.dp(act, topMargDp);
        o.setLayoutParams(lp);
        return o;
    }

    /** Emerald-and-gold card showing a points total; clickable when {@code onOpen} is given. */
    public static View pointsCard(android.app.Activity act, int points, String label,
                                  View.OnClickListener onOpen) {
        // The card is a FrameLayout so that shine can add its sweep band over the content row.
        android.widget.FrameLayout card = new android.widget.FrameLayout(act);
        card.setBackground(emeraldGold(act, 20));
        card.setElevation(Ui.dp(act, 5));

        LinearLayout row = Ui.row(act);
        int p = Ui.dp(act, 16);
        // There is 18dp of horizontal padding and 16dp of vertical padding around the badge, the
        // text and the chevron.
        row.setPadding(Ui.dp(act, 18), p, Ui.dp(act, 18), p);

        // Gold badge with a star icon
        LinearLayout badge = Ui.col(act);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(goldSurface(act, 16));
        badge.setElevation(Ui.dp(act, 3));
        badge.addView(Ui.icon(act, R.drawable.ic_star, 28, EMERALD));
        // A fixed 54dp square badge keeps the star centred regardless of how long the label is.
        row.addView(badge, Ui.lp(Ui.dp(act, 54), Ui.dp(act, 54)));

        LinearLayout text = Ui.col(act);
        LinearLayout.LayoutParams tlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A zero width with weight 1 makes the text column take all of the row's space that the
        // badge and chevron leave over.
        tlp.weight = 1;
        tlp.leftMargin = Ui.dp(act, 14);
        row.addView(text, tlp);

        TextView sub = Ui.text(act, label, 12.5f, Ui.alpha(GOLD_LIGHT, 235),
                Ui.sansSemi());
        text.addView(sub, Ui.lpMatchWrap());

        // The count is formatted by Ui.bn and followed by a fixed suffix string; the initial white
        // colour is only the fallback until gradientText installs its shader.
        TextView num = Ui.text(act, Ui.bn(points) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", 24f, 0xFFFFFFFF,
                Ui.serifBold());
        gradientText(num, 0xFFFFF3C4, GOLD_LIGHT, GOLD_MID);
        text.addView(num, Ui.lpMatchWrap());

        // The chevron is always added, even when onOpen is null and the card does not respond to
        // taps.
        row.addView(Ui.icon(act, R.drawable.ic_chevron_right, 22, Ui.alpha(GOLD_LIGHT, 220)));

        card.addView(row, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // No listener is set for a null onOpen, so the card stays non-clickable.
        if (onOpen != null) card.setOnClickListener(onOpen);
        shine(card);
        return card;
    }

    /** A gold certificate card; tapping it opens {@link CertificateViewActivity}. */
    public static View certificateCard(final android.app.Activity act, final org.json.JSONObject c,
                                       final String ownerName) {
        // The gold surface is used here with dark-text colours, the light counterpart to the
        // emerald points card.
        android.widget.FrameLayout card = new android.widget.FrameLayout(act);
        card.setBackground(goldSurface(act, 18));
        card.setElevation(Ui.dp(act, 4));

        LinearLayout body = Ui.col(act);
        int p = Ui.dp(act, 16);
        body.setPadding(Ui.dp(act, 18), p, Ui.dp(act, 18), p);

        LinearLayout top = Ui.row(act);
        top.addView(Ui.icon(act, R.drawable.ic_workspace_premium, 26, EMERALD));
        TextView issued = Ui.text(act, "\u09b8\u09be\u09b0\u09cd\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u099f", 12f,
                GOLD_DEEP, Ui.sansBold());
        LinearLayout.LayoutParams ilp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.weight = 1;
        ilp.leftMargin = Ui.dp(act, 8);
        top.addView(issued, ilp);
        int pts = c.optInt("points");
        // The emerald points badge is added only for a positive "points" value; a missing key
        // reads as 0 through optInt and shows no badge.
        if (pts > 0) {
            TextView badgePts = Ui.text(act, "+" + Ui.bn(pts) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", 12.5f,
                    0xFFFFFFFF, Ui.sansBold());
            // A radius of 999 turns the padded text background into a pill whatever the text
            // length is.
            badgePts.setBackground(Ui.round(act, EMERALD2, 999));
            badgePts.setPadding(Ui.dp(act, 11), Ui.dp(act, 4), Ui.dp(act, 11), Ui.dp(act, 4));
            top.addView(badgePts);
        }
        body.addView(top, Ui.lpMatchWrap());

        TextView ctitle = Ui.text(act, c.optString("title"), 18f, 0xFF3D2E05, Ui.serifBold());
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(act, 8);
        body.addView(ctitle, tp);

        String desc = c.optString("desc", "");
        // The description is skipped both when it is empty and when it is the literal text "null",
        // which is how optString renders a JSON null value.
        if (!desc.isEmpty() && !"null".equals(desc)) {
            TextView cd = Ui.text(act, desc, 13.5f, 0xFF5C4A12, Ui.sans());
            // Long descriptions are cut to three lines and end with an ellipsis, which keeps every
            // card in the list about the same height.
            cd.setMaxLines(3);
            cd.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams dlp = Ui.lpMatchWrap();
            dlp.topMargin = Ui.dp(act, 4);
            body.addView(cd, dlp);
        }

        // The date row is shown only when Common.dateTs returns a non-empty string for the "time"
        // value.
        String when = Common.dateTs(c.optLong("time"));
        if (!when.isEmpty()) {
            TextView cwhen = Ui.text(act, when, 12f, GOLD_DEEP, Ui.sansSemi());
            LinearLayout.LayoutParams wlp = Ui.lpMatchWrap();
            wlp.topMargin = Ui.dp(act, 8);
            body.addView(cwhen, wlp);
        }

        card.addView(body, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, CertificateViewActivity.class);
                // The certificate is passed as its JSON text under "cert", and a null owner is
                // sent as an empty string so the extra is always present.
                i.putExtra("cert", c.toString());
                i.putExtra("owner", ownerName != null ? ownerName : "");
                act.startActivity(i);
            }
        });
        shine(card);
        return card;
    }

    /** Fetches the user's certificates and appends a header and one card per item to {@code container}. */
    public static void renderCertificates(final android.app.Activity act, final LinearLayout container,
                                          int userId, final String ownerName) {
        // The request is asynchronous, so this method returns before any view is added, and the
        // views appear only if the success callback runs.
        Api.get("/certificates?user=" + userId, new Api.Cb() {
            @Override
            public void ok(org.json.JSONObject r) {
                // The callback can arrive after the user has left the screen, so views are not
                // added to an activity that is finishing.
                if (act.isFinishing()) return;
                org.json.JSONArray items = r.optJSONArray("items");
                // When "items" is missing or empty, no header is added either, and the container
                // stays as it was.
                if (items == null || items.length() == 0) return;
                // The header is added once, before the loop, as soon as the array has at least one
                // entry, even if every entry later turns out to be a non-object.
                container.addView(Ui.sectionHeader(act,
                                "\u09b8\u09be\u09b0\u09cd\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u099f",
                                R.drawable.ic_workspace_premium),
                        Ui.lpMatchWrap());
                for (int i = 0; i < items.length(); i++) {
                    org.json.JSONObject c = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without stopping the loop.
                    if (c == null) continue;
                    View cc = certificateCard(act, c, ownerName);
                    LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
                    // Each card gets a 12dp top margin, which also separates the first card from
                    // the header.
                    lp.topMargin = Ui.dp(act, 12);
                    container.addView(cc, lp);
                }
            }

            @Override
            public void err(String msg, int code) {
            }
        });
    }

    // ---- Shareable cards, drawn to an offscreen Bitmap via Canvas

    private static android.graphics.Paint paint(int color, float textSizePx, Typeface tf,
                                                android.graphics.Paint.Align align) {
        // All Canvas text and shapes use anti-aliasing; the alignment also sets how drawText reads
        // its x coordinate, so CENTER makes x the text's midpoint.
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(textSizePx);
        // A null typeface leaves the paint's default font in place.
        if (tf != null) p.setTypeface(tf);
        p.setTextAlign(align);
        return p;
    }

    private static void roundRect(Canvas cv, float l, float t, float r, float b, float radius,
                                  android.graphics.Paint p) {
        cv.drawRoundRect(new RectF(l, t, r, b), radius, radius, p);
    }

    private static void goldBorder(Canvas cv, int w, int h, float inset, float radius) {
        android.graphics.Paint stroke = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(android.graphics.Paint.Style.STROKE);
        stroke.setStrokeWidth(4f);
        stroke.setShader(new LinearGradient(0, 0, w, h,
                new int[]{GOLD_LIGHT, GOLD_MID, GOLD_DEEP, GOLD_LIGHT}, null, Shader.TileMode.CLAMP));
        cv.drawRoundRect(new RectF(inset, inset, w - inset, h - inset), radius, radius, stroke);

        android.graphics.Paint inner = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        inner.setStyle(android.graphics.Paint.Style.STROKE);
        inner.setStrokeWidth(1.6f);
        inner.setColor(Ui.alpha(GOLD_LIGHT, 160));
        // The inner line's offset of inset plus 16 places it at the same 46px used by patternDots'
        // corner brackets on the stats card.
        float off = inset + 16;
        cv.drawRoundRect(new RectF(off, off, w - off, h - off), radius - 8, radius - 8, inner);
    }

    /** A faint repeating dot field plus gold brackets in the four corners. */
    private static void patternDots(Canvas cv, int w, int h, int color) {
        android.graphics.Paint dot = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        dot.setColor(color);
        int step = 90;
        // Dots start 60px from the top-left and repeat every 90px while they stay inside the
        // canvas. On the 1080×1350 stats card that gives x = 60..1050 and y = 60..1320, a 12 by 15
        // grid.
        for (int x = 60; x < w; x += step) {
            for (int y = 60; y < h; y += step) {
                cv.drawCircle(x, y, 3.2f, dot);
            }
        }
        android.graphics.Paint wire = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        wire.setStyle(android.graphics.Paint.Style.STROKE);
        wire.setStrokeWidth(3f);
        wire.setColor(Ui.alpha(GOLD_LIGHT, 200));
        android.graphics.Path corners = new android.graphics.Path();
        // Each corner gets an L-shaped bracket with 90px arms whose vertex sits 46px from both
        // edges; every moveTo starts a separate bracket, so all four are stroked in one drawPath.
        corners.moveTo(46, 46 + 90); corners.lineTo(46, 46); corners.lineTo(46 + 90, 46);
        corners.moveTo(w - 46 - 90, 46); corners.lineTo(w - 46, 46); corners.lineTo(w - 46, 46 + 90);
        corners.moveTo(w - 46, h - 46 - 90); corners.lineTo(w - 46, h - 46); corners.lineTo(w - 46 - 90, h - 46);
        corners.moveTo(46 + 90, h - 46); corners.lineTo(46, h - 46); corners.lineTo(46, h - 46 - 90);
        cv.drawPath(corners, wire);
    }

    /**
     * Shortens text to fit maxW, and a null input becomes an empty string.
     */
    private static String fit(String s, android.graphics.Paint p, float maxW) {
        if (s == null) return "";
        // Text that already fits is returned unchanged, with no ellipsis.
        if (p.measureText(s) <= maxW) return s;
        // Characters are removed one at a time from the end until the text plus the ellipsis fits.
        // The loop stops at a single character, so for a very narrow maxW the result can still be
        // wider than maxW.
        while (s.length() > 1 && p.measureText(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /** 1080x1350 points/stats card (4:5). */
    public static Bitmap renderStatsCard(Context ctx, org.json.JSONObject stats, Bitmap avatar) {
        // Fonts are set up before any Ui typeface getter is used for drawing.
        Ui.initFonts(ctx);
        // All coordinates below are raw pixels on this fixed canvas, so the output is the same on
        // every screen density.
        int w = 1080, h = 1350;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // Background — the card recipe, scaled up.
        android.graphics.Paint bg = new android.graphics.Paint();
        // This repeats emeraldGold's colour stops as a Canvas shader across the full card
        // diagonal.
        bg.setShader(new LinearGradient(0, 0, w, h,
                new int[]{0xFF07281A, EMERALD, EMERALD2, 0xFF1E7A46}, null, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, bg);
        android.graphics.Paint glow = new android.graphics.Paint();
        glow.setShader(new LinearGradient(0, 0, w, h,
                new int[]{
                        Ui.alpha(GOLD_LIGHT, 60),
                        Ui.alpha(GOLD_LIGHT, 0),
                        Ui.alpha(0xFF000000, 0),
                        Ui.alpha(0xFF000000, 70),
                }, null, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, glow);
        patternDots(cv, w, h, Ui.alpha(GOLD_LIGHT, 42));
        // The border is drawn after the background and dots so it sits on top of both.
        goldBorder(cv, w, h, 30, 44);

        paint(0xFFFFFFFF, 40f, Ui.sansSemi(), android.graphics.Paint.Align.CENTER);
        // goldLabel is reused for the subtitle line; the other text paints are created where they
        // are drawn.
        android.graphics.Paint goldLabel = paint(GOLD_LIGHT, 34f, Ui.sansBold(), android.graphics.Paint.Align.CENTER);

        cv.drawText("\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf", w / 2f, 118,
                paint(GOLD_LIGHT, 54f, Ui.serifBold(), android.graphics.Paint.Align.CENTER));
        cv.drawText("\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u09b8\u09a6\u09b8\u09cd\u09af \u0995\u09be\u09b0\u09cd\u09a1",
                w / 2f, 168, goldLabel);

        // Avatar ring
        float ringR = 128;
        // The ring centre is at (540, 360), and every later baseline is measured from ringCy +
        // ringR = 488.
        float ringCx = w / 2f, ringCy = 360;
        android.graphics.Paint ring = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        ring.setShader(new LinearGradient(ringCx - ringR, ringCy - ringR, ringCx + ringR, ringCy + ringR,
                new int[]{GOLD_LIGHT, GOLD_MID, GOLD_DEEP, GOLD_LIGHT}, null, Shader.TileMode.CLAMP));
        // A gradient disc of radius 142 with an emerald disc of radius 132 on top leaves a 10px
        // gold ring; the avatar then fills radius 128, which leaves a 4px emerald gap inside the
        // ring.
        cv.drawCircle(ringCx, ringCy, ringR + 14, ring);
        android.graphics.Paint hole = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        hole.setColor(EMERALD2);
        cv.drawCircle(ringCx, ringCy, ringR + 4, hole);

        if (avatar != null) {
            // save and restore limit the circular clip to the avatar, so the drawing that follows
            // is not clipped.
            cv.save();
            android.graphics.Path clip = new android.graphics.Path();
            clip.addCircle(ringCx, ringCy, ringR, android.graphics.Path.Direction.CW);
            cv.clipPath(clip);
            // The avatar is scaled to exactly 256×256 without keeping its aspect ratio, so a
            // non-square source is stretched before the circle clips it.
            Bitmap scaled = Bitmap.createScaledBitmap(avatar, (int) (ringR * 2), (int) (ringR * 2), true);
            cv.drawBitmap(scaled, ringCx - ringR, ringCy - ringR, null);
            cv.restore();
        } else {
            // The fallback letter is used when "name" is missing or empty; otherwise the first
            // character of the name is drawn.
            String initial = stats.optString("name", "\u0997");
            initial = initial.isEmpty() ? "\u0997" : initial.substring(0, 1);
            cv.drawText(initial, ringCx, ringCy + 52, paint(GOLD_LIGHT, 130f, Ui.serifBold(), android.graphics.Paint.Align.CENTER));
        }

        String name = stats.optString("name", "");
        android.graphics.Paint nameP = paint(0xFFFFFFFF, 66f, Ui.serifBold(), android.graphics.Paint.Align.CENTER);
        // Names are fitted to 860px (w - 220) and drawn at baseline 592.
        cv.drawText(fit(name, nameP, w - 220), ringCx, ringCy + ringR + 104, nameP);

        String username = stats.optString("username", "");
        // The username line at baseline 642 is drawn only when a username is present.
        if (!username.isEmpty()) {
            cv.drawText("@" + username, ringCx, ringCy + ringR + 154,
                    paint(Ui.alpha(0xFFFFFFFF, 205), 36f, Ui.sans(), android.graphics.Paint.Align.CENTER));
        }

        // Member/level pill
        String pillText = "\u09b2\u09c7\u09ad\u09c7\u09b2 " + Ui.bn(stats.optInt("level"));
        // The pill text is built from the level, then the level name and the member marker when
        // present, each added after the same separator.
        String ln = stats.optString("level_name", "");
        if (!ln.isEmpty()) pillText += " \u00b7 " + ln;
        if (stats.optBoolean("is_member", false)) pillText += " \u00b7 \u09ae\u09c7\u09ae\u09cd\u09ac\u09be\u09b0";
        android.graphics.Paint pillP = paint(EMERALD, 34f, Ui.sansBold(), android.graphics.Paint.Align.CENTER);
        // The pill is 32px wider than the text on each side. With a height of 64 (672 to 736) and
        // a radius of 32, the ends are full semicircles.
        float ptw = pillP.measureText(pillText) + 64;
        android.graphics.Paint pillFill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        pillFill.setShader(new LinearGradient(w / 2f - ptw / 2, 0, w / 2f + ptw / 2, 0,
                new int[]{0xFFFFF3C4, GOLD_LIGHT, GOLD_MID}, null, Shader.TileMode.CLAMP));
        roundRect(cv, w / 2f - ptw / 2, ringCy + ringR + 184, w / 2f + ptw / 2, ringCy + ringR + 248, 32, pillFill);
        cv.drawText(pillText, w / 2f, ringCy + ringR + 228, pillP);

        // Big points number
        int points = stats.optInt("points");
        // The points total is drawn large at baseline 848, between the pill and the grid.
        android.graphics.Paint pointsP = paint(GOLD_LIGHT, 84f, Ui.serifBold(), android.graphics.Paint.Align.CENTER);
        cv.drawText(Ui.bn(Integer.valueOf(points)) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f", w / 2f,
                ringCy + ringR + 360, pointsP);

        // Stats 2x3 grid
        String[][] grid = {
                {"\u09b2\u09c7\u0996\u09be", Ui.bn(stats.optInt("posts"))},
                {"\u09ac\u0987", Ui.bn(stats.optInt("books"))},
                {"\u09ad\u09bf\u0989", Ui.bn(stats.optInt("views"))},
                {"\u09ad\u09be\u09b2\u09cb\u09ac\u09be\u09b8\u09be", Ui.bn(stats.optInt("loves"))},
                {"\u09ab\u09b2\u09cb\u09af\u09bc\u09be\u09b0", Ui.bn(stats.optInt("followers"))},
                {"\u09ac\u09cd\u09af\u09be\u099c", Ui.bn(stats.optInt("badges"))},
        };
        // The grid starts at y = 902. Two rows of 148px with a 22px gap end at 1220, which leaves
        // room for the joined line and the footer.
        float gridY = ringCy + ringR + 414;
        // The cells share the same 860px span as the name limit, so each column is 860 / 3 ≈
        // 286.7px wide, starting at x = 110.
        float cellW = (w - 220) / 3f, cellH = 148;
        android.graphics.Paint cellFill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        cellFill.setColor(Ui.alpha(0xFFFFFFFF, 26));
        android.graphics.Paint cellStroke = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        cellStroke.setStyle(android.graphics.Paint.Style.STROKE);
        cellStroke.setStrokeWidth(1.6f);
        cellStroke.setColor(Ui.alpha(GOLD_LIGHT, 110));
        for (int i = 0; i < 6; i++) {
            // Index i maps to column i % 3 and row i / 3, so the first three labels fill the top
            // row in array order.
            int col = i % 3, row = i / 3;
            float cx = 110 + col * cellW, cy = gridY + row * (cellH + 22);
            // The rounded rect is inset 8px on each side of its column to leave gutters between
            // cells; the value baseline is 72px and the label baseline 118px below the cell top.
            RectF r = new RectF(cx + 8, cy, cx + cellW - 8, cy + cellH);
            cv.drawRoundRect(r, 26, 26, cellFill);
            cv.drawRoundRect(r, 26, 26, cellStroke);
            cv.drawText(grid[i][1], cx + cellW / 2, cy + 72, paint(0xFFFFFFFF, 52f, Ui.sansBold(), android.graphics.Paint.Align.CENTER));
            cv.drawText(grid[i][0], cx + cellW / 2, cy + 118,
                    paint(Ui.alpha(GOLD_LIGHT, 225), 32f, Ui.sansSemi(), android.graphics.Paint.Align.CENTER));
        }

        // A joined time of zero or less, including a missing key, leaves the text empty and the
        // line is not drawn.
        long joined = stats.optLong("joined");
        String joinedText = joined > 0
                ? "\u09b8\u09a6\u09b8\u09cd\u09af \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u09a8: " + Common.dateTs(joined)
                : "";
        if (!joinedText.isEmpty()) {
            // The joined line sits at 902 + 2 × 170 + 26 = 1268, just below the grid.
            cv.drawText(joinedText, w / 2f, gridY + 2 * (cellH + 22) + 26,
                    paint(Ui.alpha(0xFFFFFFFF, 200), 32f, Ui.sans(), android.graphics.Paint.Align.CENTER));
        }
        // The footer text is drawn 38px above the bottom edge.
        cv.drawText("storyhome.example", w / 2f, h - 38,
                paint(Ui.alpha(GOLD_LIGHT, 200), 28f, Ui.sansSemi(), android.graphics.Paint.Align.CENTER));
        return bmp;
    }

    /** 1350x1080 certificate card (5:4). */
    public static Bitmap renderCertificate(Context ctx, org.json.JSONObject cert, String ownerName) {
        Ui.initFonts(ctx);
        // The canvas is landscape at 1350×1080, the stats card's dimensions swapped, and again all
        // positions are fixed pixels.
        int w = 1350, h = 1080;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // Cream-to-gold background, the light counterpart to the stats card.
        android.graphics.Paint bg = new android.graphics.Paint();
        bg.setShader(new LinearGradient(0, 0, w, h,
                new int[]{0xFFFFF8E1, 0xFFFFF3C4, GOLD_LIGHT, GOLD_MID}, null, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, bg);
        // The dots and brackets use translucent GOLD_DEEP here, because light gold would not show
        // against the cream background.
        patternDots(cv, w, h, Ui.alpha(GOLD_DEEP, 36));
        goldBorder(cv, w, h, 34, 40);

        cv.drawText("\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf", w / 2f, 150,
                paint(EMERALD2, 58f, Ui.serifBold(), android.graphics.Paint.Align.CENTER));
        cv.drawText("\u09b8\u09be\u09b0\u09cd\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u099f", w / 2f, 232,
                paint(GOLD_DEEP, 44f, Ui.sansBold(), android.graphics.Paint.Align.CENTER));

        // Star medallion
        float mc = w / 2f, mcy = 340, mr = 66;
        // The medallion is a gold disc of radius 66 at (675, 340) with a cream ring of radius 50
        // and a star drawn on top.
        android.graphics.Paint med = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        med.setShader(new LinearGradient(mc - 70, mcy - 70, mc + 70, mcy + 70,
                new int[]{GOLD_LIGHT, GOLD_MID, GOLD_DEEP}, null, Shader.TileMode.CLAMP));
        cv.drawCircle(mc, mcy, mr, med);
        android.graphics.Paint ringT = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        ringT.setStyle(android.graphics.Paint.Style.STROKE);
        ringT.setStrokeWidth(3f);
        ringT.setColor(Ui.alpha(0xFFFFF8E1, 220));
        cv.drawCircle(mc, mcy, mr - 16, ringT);
        cv.drawText("★", mc, mcy + 26, paint(0xFFFFF8E1, 64f, Ui.sansBold(), android.graphics.Paint.Align.CENTER));

        // The owner line at baseline 512 is drawn only for a non-empty name and is fitted to
        // 1090px.
        if (ownerName != null && !ownerName.isEmpty()) {
            android.graphics.Paint onP = paint(0xFF3D2E05, 56f, Ui.serifBold(), android.graphics.Paint.Align.CENTER);
            cv.drawText(fit(ownerName, onP, w - 260), w / 2f, 512, onP);
        }

        android.graphics.Paint titleP = paint(EMERALD, 62f, Ui.serifBold(), android.graphics.Paint.Align.CENTER);
        // A missing title is drawn as an empty string; the title is fitted to 1110px at baseline
        // 606.
        cv.drawText(fit(cert.optString("title"), titleP, w - 240), w / 2f, 606, titleP);

        String desc = cert.optString("desc", "");
        if (!desc.isEmpty() && !"null".equals(desc)) {
            android.graphics.Paint descP = paint(0xFF5C4A12, 38f, Ui.sans(), android.graphics.Paint.Align.CENTER);
            // Word-wrap: up to two full lines, then the remainder fitted onto one more.
            String[] words = desc.split("\\s+");
            // Words are added greedily to the current line while the line stays within 1030px (w -
            // 320), starting at baseline 682 and moving down 54px for each drawn line.
            int lines = 0;
            StringBuilder line = new StringBuilder();
            float y = 682;
            for (String wd : words) {
                String test = line.length() == 0 ? wd : line + " " + wd;
                // An empty line always takes the next word, so a single word wider than the limit
                // still starts a line instead of looping without progress.
                if (descP.measureText(test) <= w - 320 || line.length() == 0 || lines >= 2) {
                    line = new StringBuilder(test);
                } else {
                    cv.drawText(line.toString(), w / 2f, y, descP);
                    // After a line is drawn, the word that overflowed starts the next line; once
                    // two lines have been drawn, every remaining word collects on the last line.
                    y += 54; lines++; line = new StringBuilder(wd);
                }
            }
            // Whatever remains in the line buffer is drawn last, passed through fit so it cannot
            // run past the width limit.
            if (line.length() > 0) cv.drawText(fit(line.toString(), descP, w - 320), w / 2f, y, descP);
        }

        int points = cert.optInt("points");
        // The emerald pill is 70px tall at y = 842 and 36px wider than its text on each side; the
        // 35px radius gives fully round ends.
        if (points > 0) {
            String ptxt = "\u09b8\u09ae\u09cd\u09ae\u09be\u09a8\u09a8\u09be \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f: +"
                    + Ui.bn(points) + " \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f";
            android.graphics.Paint pp = paint(0xFFFFFFFF, 36f, Ui.sansBold(), android.graphics.Paint.Align.CENTER);
            float pw = pp.measureText(ptxt) + 72;
            android.graphics.Paint pf = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            pf.setColor(EMERALD2);
            roundRect(cv, w / 2f - pw / 2, 842, w / 2f + pw / 2, 842 + 70, 35, pf);
            cv.drawText(ptxt, w / 2f, 842 + 48, pp);
        }

        // The date at h - 102 = 978 is drawn only when dateTs returns text; the footer sits below
        // it at h - 56.
        String when = Common.dateTs(cert.optLong("time"));
        if (!when.isEmpty()) {
            cv.drawText(when, w / 2f, h - 102, paint(GOLD_DEEP, 32f, Ui.sansSemi(), android.graphics.Paint.Align.CENTER));
        }
        cv.drawText("storyhome.example", w / 2f, h - 56,
                paint(Ui.alpha(GOLD_DEEP, 200), 28f, Ui.sansSemi(), android.graphics.Paint.Align.CENTER));
        return bmp;
    }

    // ---- Gallery save + share

    /** Saves a bitmap to the public Pictures directory; returns true on success. */
    public static boolean saveToGallery(Context ctx, Bitmap bmp, String baseName) {
        try {
            // A millisecond timestamp makes each file name unique, so repeated saves do not
            // overwrite one another.
            String filename = baseName + "-" + System.currentTimeMillis() + ".png";
            // API 29 and later saves through MediaStore with a relative path, which needs no
            // direct file access; older versions write straight into the public Pictures
            // directory.
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf");
                Uri uri = ctx.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A null URI or stream from the content resolver is reported as a failed save.
                if (uri == null) return false;
                java.io.OutputStream out = ctx.getContentResolver().openOutputStream(uri);
                if (out == null) return false;
                // PNG is lossless, so the quality value of 100 does not change the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return true;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf");
                // The mkdirs result is not checked; if the folder could not be made, the write
                // that follows throws and the save reports false.
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, filename);
                java.io.FileOutputStream out = new java.io.FileOutputStream(f);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // The media-scanner broadcast asks the system to index the new file so it shows up
                // in gallery apps on older versions.
                ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(f)));
                return true;
            }
        } catch (Exception e) {
            // Any failure on either path, such as missing storage permission on older versions or
            // an I/O error, becomes a false return instead of an exception.
            return false;
        }
    }

    /** Writes a bitmap to the app cache and opens the system share sheet. */
    public static void shareImage(android.app.Activity act, Bitmap bmp, String baseName, String sharePageUrl) {
        try {
            // The image goes to the app's cache directory, which other apps cannot read directly,
            // hence the content URI below.
            File file = new File(act.getCacheDir(), baseName + "-" + System.currentTimeMillis() + ".png");
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // FileProvider throws if this authority or the cache path is not declared in the app's
            // provider setup; that exception lands in the catch below.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    act, "xyz.weldavia.app.fileprovider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The page URL is attached as text only when it is non-empty, so a share without it
            // carries only the image.
            if (sharePageUrl != null && !sharePageUrl.isEmpty()) {
                share.putExtra(Intent.EXTRA_TEXT, sharePageUrl);
            }
            // The grant flag lets the app the user picks read the cache file through the content
            // URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(share, "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09c1\u09a8"));
        } catch (Exception e) {
            // Any failure, from writing the PNG to finding a target activity, shows a long toast
            // instead of crashing.
            Common.toastLong(act,
                    "\u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964");
        }
    }
}
