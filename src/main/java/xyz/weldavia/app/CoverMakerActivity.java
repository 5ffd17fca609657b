/*
 * Builds a cover-making screen with a fixed-size preview, eight template tiles and three text
 * fields, and redraws the whole cover whenever a tile is tapped or any field's text changes. Every
 * redraw goes through render, which reads the trimmed field text and the selected template index,
 * calls the static drawCover to paint a new 600x900 bitmap, and shows it in the preview. The
 * confirm button needs a non-empty title. It renders once more, then stores the bitmap and its
 * Base64 form in static Writer fields, returns RESULT_OK and finishes.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Cover maker — renders the book title, an optional subtitle and the author name onto a
 * styled cover image using Canvas. The finished bitmap is handed to Writer.
 */
public class CoverMakerActivity extends Activity {

    // [name, colorTop, colorBottom, accent, style]  style: 1 circles, 2 lines, 3 frame, other: none
    private static final Object[][] TEMPLATES = {
        {"সবুজ বন", 0xFF1E7A46, 0xFF0F3D22, 0xFFF6ECD4, 1},
        {"সোনালি সন্ধ্যা", 0xFFB8860B, 0xFF6B4E05, 0xFFFFF8E7, 3},
        {"রাতের আকাশ", 0xFF1B2A4A, 0xFF0B1226, 0xFFF6ECD4, 1},
        {"গোলাপি ভোর", 0xFFC24B6A, 0xFF7A2440, 0xFFFFF0F3, 2},
        {"নদীর নীল", 0xFF1F6F8B, 0xFF0E3A4D, 0xFFE6F4F8, 2},
        {"মাটির গন্ধ", 0xFF8A5A33, 0xFF4A2E17, 0xFFF3E7D3, 3},
        {"বেগুনি স্বপ্ন", 0xFF5B3A8E, 0xFF2E1B4D, 0xFFF0E9FA, 1},
        {"কালো-সাদা", 0xFF2B2B2B, 0xFF0D0D0D, 0xFFF6ECD4, 3}
    };
    /**
     * Pixel size of every cover bitmap. The drawing coordinates in drawCover are fixed numbers
     * laid out for 600x900, so changing these alone would misplace the motifs, ornament and text.
     */
    private static final int W = 600, H = 900;

    /**
     * Index into TEMPLATES, set only by tile clicks. drawCover clamps it anyway, so an
     * out-of-range value cannot throw.
     */
    private int template = 0;
    /**
     * The most recent render result, replaced on every render. The confirm handler re-renders
     * first so that the bitmap it hands over matches the fields as they are now.
     */
    private Bitmap current;
    private EditText titleF, subtitleF, authorF;
    private ImageView preview;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Common.scaffold(this, "কভার মেকার");

        // --- Live preview ---
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackground(Ui.cardBg(this));
        preview.setElevation(Ui.dp(this, 3));
        // 220x330 dp keeps the 2:3 ratio of the 600x900 bitmap, so FIT_CENTER scales it without
        // letterboxing.
        LinearLayout.LayoutParams pp = Ui.lp(Ui.dp(this, 220), Ui.dp(this, 330));
        pp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(preview, pp);

        // --- Template grid (4 + 4) ---
        root.addView(Ui.sectionHeader(this, "ডিজাইন বেছে নিন", R.drawable.ic_palette), Ui.lpMatchWrap());
        LinearLayout r1 = Ui.row(this);
        LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 12); root.addView(r1, rp);
        LinearLayout r2 = Ui.row(this);
        rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 10); root.addView(r2, rp);

        // Tiles 0–3 go into the first row and 4–7 into the second. Only tiles with i % 4 != 0 get
        // a left margin, so the first tile in each row sits flush. Any template past index 7 would
        // also land in the second row.
        for (int i = 0; i < TEMPLATES.length; i++) {
            LinearLayout tile = Ui.col(this);
            tile.setGravity(Gravity.CENTER);
            tile.setBackground(Ui.gradient((int) TEMPLATES[i][1], (int) TEMPLATES[i][2], Ui.dp(this, 12)));
            tile.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10));
            TextView tl = Ui.text(this, (String) TEMPLATES[i][0], 11f, 0xFFFFFFFF, Ui.sansSemi());
            tl.setGravity(Gravity.CENTER);
            tile.addView(tl, Ui.lpMatchWrap());
            LinearLayout.LayoutParams tp = Ui.lp(0, Ui.dp(this, 56));
            tp.weight = 1; if (i % 4 != 0) tp.leftMargin = Ui.dp(this, 10);
            (i < 4 ? r1 : r2).addView(tile, tp);
            // Each listener captures its own copy of the loop index, so tile 5 always selects
            // template 5.
            final int idx = i;
            tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { template = idx; render(); } });
        }

        // --- Text fields ---
        LinearLayout tc = Ui.card(this);
        tc.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        titleF    = Writer.labeledField(this, tc, "বই / গল্পের নাম *", getIntent().getStringExtra("title"),
                "যেমন: শেষ ট্রেনের যাত্রী", false, false);
        subtitleF = Writer.labeledField(this, tc, "উপ-শিরোনাম (ঐচ্ছিক)", "", "যেমন: একটি ধারাবাহিক উপন্যাস", false, false);
        String defAuthor = getIntent().getStringExtra("author");
        // The author default is the "author" extra if it is non-empty. Otherwise it is the
        // logged-in user's "name" when AppData.user exists, and otherwise the extra as it came in,
        // which may be null or empty.
        authorF   = Writer.labeledField(this, tc, "লেখকের নাম",
                defAuthor != null && !defAuthor.isEmpty() ? defAuthor
                    : (AppData.user != null ? AppData.user.optString("name", "") : defAuthor),
                "আপনার নাম", false, false);
        Common.add(root, tc, 16);

        // One watcher is shared by all three fields. Every edit re-renders the full bitmap, and
        // that is what keeps the preview live.
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { render(); }
        };
        titleF.addTextChangedListener(tw); subtitleF.addTextChangedListener(tw); authorF.addTextChangedListener(tw);

        TextView use = Ui.primaryBtn(this, "এই কভারটি ব্যবহার করুন");
        Common.add(root, use, 18);
        use.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the title is required. An empty subtitle or author simply leaves that
                // element off the cover.
                if (titleF.getText().toString().trim().isEmpty()) {
                    Common.toastLong(CoverMakerActivity.this, "আগে বই / গল্পের নাম লিখুন।");
                    titleF.requestFocus(); return;
                }
                // This re-render ensures the handed-over bitmap reflects the current template and
                // text, even if no edit has happened since the last render.
                render();
                Writer.pendingCoverBitmap = current;
                Writer.pendingCoverBase64 = Writer.bitmapToBase64(current);
                Common.toast(CoverMakerActivity.this, "কভার তৈরি হয়েছে");
                setResult(RESULT_OK);
                finish();
            }
        });

        render();
    }

    /**
     * The null checks let render run before the fields exist and fall back to empty strings.
     * preview is dereferenced without a check, so render must not be called before the preview is
     * created.
     */
    private void render() {
        String t = titleF == null ? "" : titleF.getText().toString().trim();
        String s = subtitleF == null ? "" : subtitleF.getText().toString().trim();
        String a = authorF == null ? "" : authorF.getText().toString().trim();
        current = drawCover(template, t, s, a);
        preview.setImageBitmap(current);
    }

    // ----- Canvas renderer -----
    // Typesetting note: the title is flowed with StaticLayout and its font shrinks step by step
    // until it fits in at most 4 lines and 400px of height (or the smallest size is reached).
    static Bitmap drawCover(int tplIndex, String title, String subtitle, String author) {
        // Clamps the index into 0..7, so -3 draws template 0 and 20 draws template 7.
        Object[] T = TEMPLATES[Math.max(0, Math.min(TEMPLATES.length - 1, tplIndex))];
        int c1 = (int) T[1], c2 = (int) T[2], accent = (int) T[3], style = (int) T[4];

        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background gradient + decorative motif
        p.setShader(new LinearGradient(0, 0, 180, H, c1, c2, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, W, H, p);
        p.setShader(null);

        // The shared translucent accent colour (alpha 46 of 255) used by the circle and line
        // motifs.
        p.setColor(Ui.alpha(accent, 46));
        // The circle centres sit near the top-right and bottom-left corners, and their radii of
        // 150–280 push them past the canvas edges, so only partial arcs are visible.
        if (style == 1) {                           // big translucent circles
            cv.drawCircle(528, 90, 150, p);
            cv.drawCircle(36, 810, 190, p);
            p.setColor(Ui.alpha(accent, 30));
            cv.drawCircle(528, 90, 230, p);
            cv.drawCircle(36, 810, 280, p);
        } else if (style == 2) {                    // horizontal lines
            // Seven lines, 26px apart, from y=648 to y=648+6*26=804, spanning x 60–540.
            p.setStrokeWidth(3f);
            for (int i = 0; i < 7; i++) {
                float y = 648 + i * 26;
                cv.drawLine(60, y, 540, y, p);
            }
        } else if (style == 3) {                    // double frame
            // The frame switches the paint to STROKE and restores FILL afterwards. The diamond
            // drawn next relies on FILL.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f); p.setColor(Ui.alpha(accent, 160));
            cv.drawRoundRect(new RectF(34, 34, W - 34, H - 34), 18, 18, p);
            p.setStrokeWidth(1.5f);
            cv.drawRoundRect(new RectF(48, 48, W - 48, H - 48), 14, 14, p);
            p.setStyle(Paint.Style.FILL);
        }

        // Centre ornament (diamond + flanking bars)
        p.setColor(accent);
        // save/restore confines the translate and rotate to the diamond: a 26px square turned 45°
        // about (300,128). The two bars then end 34px either side of that centre.
        cv.save(); cv.translate(W / 2f, 128); cv.rotate(45); cv.drawRect(-13, -13, 13, 13, p); cv.restore();
        p.setStrokeWidth(2.5f);
        cv.drawLine(170, 128, 266, 128, p);
        cv.drawLine(334, 128, 430, 128, p);

        // ----- Title: shrink-to-fit, flowed with StaticLayout -----
        String t = title.isEmpty() ? "বইয়ের নাম" : title;
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(Ui.serifBold());
        tp.setColor(accent);
        StaticLayout titleLayout = null;
        // 600-130 = 470px wide. Drawing at x=65 centres the block, since 65 + 470/2 = 300.
        int titleWidth = W - 130;           // 65px margins each side
        int titleMaxH  = 400, maxLines = 4;
        // Tries 74, 68, 62, 56, 50, 44 and 38px; the next step, 32, is below 34. The first size
        // that fits 4 lines and 400px wins. If none fits, the 38px layout is kept and drawn even
        // though it exceeds those limits. titleLayout is always set, because the loop runs at
        // least once.
        for (float size = 74; size >= 34; size -= 6) {
            tp.setTextSize(size);
            // Line spacing is 1.25x with includePad false, so getHeight reflects just the spaced
            // lines, which is what the 400px test measures.
            StaticLayout sl = new StaticLayout(t, tp, titleWidth, Layout.Alignment.ALIGN_CENTER,
                    1.25f, 0, false);
            titleLayout = sl;
            if (sl.getLineCount() <= maxLines && sl.getHeight() <= titleMaxH) break;
        }
        cv.save();
        cv.translate(65, 210);
        if (titleLayout != null) titleLayout.draw(cv);
        cv.restore();

        // Canvas y of the title block's bottom edge. The subtitle is positioned relative to it, so
        // a shorter title pulls the subtitle up.
        float y = 210 + (titleLayout == null ? 0 : titleLayout.getHeight());

        // ----- Subtitle (wrapped with StaticLayout) -----
        if (!subtitle.isEmpty()) {
            TextPaint sp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            sp.setTypeface(Ui.sans());
            sp.setTextSize(31);
            sp.setColor(Ui.alpha(accent, 215));
            // The subtitle is 450px wide and drawn at x=75, which shares the title's centre line
            // at 75 + 450/2 = 300. It starts 34px below the title block.
            StaticLayout ssl = new StaticLayout(subtitle, sp, titleWidth - 20,
                    Layout.Alignment.ALIGN_CENTER, 1.3f, 0, false);
            cv.save(); cv.translate(75, y + 34); ssl.draw(cv); cv.restore();
        }

        // Lower divider + author
        if (!author.isEmpty()) {
            p.setColor(Ui.alpha(accent, 170)); p.setStrokeWidth(2f);
            cv.drawLine(230, 704, 370, 704, p);
            TextPaint ap = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            ap.setTypeface(Ui.sansBold());
            ap.setTextSize(38); ap.setColor(accent); ap.setTextAlign(Paint.Align.CENTER);
            // drawText draws a single line centred on x=300 by Align.CENTER. The author name is
            // not wrapped or shrunk.
            cv.drawText(author, W / 2f, 772, ap);
        }

        // Brand mark
        TextPaint bp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bp.setTypeface(Ui.sansSemi());
        bp.setTextSize(24); bp.setColor(Ui.alpha(accent, 180)); bp.setTextAlign(Paint.Align.CENTER);
        // The brand mark is always drawn, whatever the field contents or template.
        cv.drawText("গল্পবাড়ি", W / 2f, 838, bp);

        return bmp;
    }
}
