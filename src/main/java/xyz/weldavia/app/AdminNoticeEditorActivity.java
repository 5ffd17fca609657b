/*
 * Shows an admin form for creating or editing a notice. onCreate reads an optional JSON notice
 * from the "notice_json" intent extra, fills every field from it, and builds the form below a live
 * preview box. refreshPreview turns the text, colour, icon and dismissible values into a one-item
 * notice array and renders it into previewBox; only text and colour edits, swatch taps and icon
 * picks call it. Icon, audience and the two schedule times live in fields, not views, and dialog
 * callbacks update them. save checks the inputs, posts the whole notice to "/admin/notice/save"
 * and closes the screen on success, using the saving flag to block a second submit.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminNoticeEditorActivity extends Activity {
    /**
     * 0 means a new notice; a positive id from the extra switches the title and save label to edit
     * mode and is sent back as "id" in the save body.
     */
    private int noticeId = 0;
    private EditText textF, linkF, colorF, sortF;
    private TextView iconBtn, audienceBtn, startBtn, endBtn;
    private Switch dismissibleSwitch, activeSwitch;
    /**
     * Icon key; replaced by the extra's icon or by a pickIcon choice, and sent as-is in the save
     * body.
     */
    private String icon = "campaign";
    private String audience = "all";
    /**
     * 0 means unset for either bound; save compares the two only when both are positive.
     */
    private long startTs = 0, endTs = 0;
    private LinearLayout previewBox;
    /**
     * Set just before the post and cleared in both callbacks, so repeated taps while a request is
     * pending do nothing.
     */
    private boolean saving = false;

    /**
     * Each pair is {key sent to the server, label shown in the picker}; pickAudience maps the
     * tapped index back to a key, so the row order is the dialog order.
     */
    private static final String[][] AUDIENCES = {
            {"all", "\u09b8\u09ac\u09be\u0987"},
            {"loggedin", "\u09b2\u0997\u0987\u09a8 \u0995\u09b0\u09be \u09b8\u09a6\u09b8\u09cd\u09af"},
            {"members", "\u09b6\u09c1\u09a7\u09c1 \u09ae\u09c7\u09ae\u09cd\u09ac\u09be\u09b0"},
            {"guests", "\u09b6\u09c1\u09a7\u09c1 \u0985\u09a4\u09bf\u09a5\u09bf"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject ex = null;
        String exJson = getIntent().getStringExtra("notice_json");
        if (exJson != null) {
            // Malformed JSON is swallowed and leaves ex null, so the screen opens as an empty
            // new-notice form instead of failing.
            try { ex = new JSONObject(exJson); } catch (Exception ignored) {}
        }
        // optInt yields 0 when "id" is absent, so such an extra still fills the fields but saves
        // as a new notice.
        if (ex != null) noticeId = ex.optInt("id");
        LinearLayout root = Common.scaffold(this,
                noticeId > 0 ? "\u09a8\u09cb\u099f\u09bf\u09b6 \u098f\u09a1\u09bf\u099f \u0995\u09b0\u09c1\u09a8" : "\u09a8\u09a4\u09c1\u09a8 \u09a8\u09cb\u099f\u09bf\u09b6");

        // live preview
        Writer.label(this, root, "\u09aa\u09cd\u09b0\u09bf\u09ad\u09bf\u0989 \u2014 \u09b8\u09a6\u09b8\u09cd\u09af\u09b0\u09be \u09af\u09c7\u09ad\u09be\u09ac\u09c7 \u09a6\u09c7\u0996\u09ac\u09c7\u09a8");
        // Built before any form field, so refreshPreview's null check on textF keeps it from
        // rendering until the form exists.
        previewBox = Ui.col(this);
        Common.add(root, previewBox, 4);

        LinearLayout form = Ui.card(this);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));

        // Existing text passes through stripHtml, so the field shows plain text and saving an
        // edited notice sends that stripped text back.
        textF = Writer.labeledField(this, form, "\u09a8\u09cb\u099f\u09bf\u09b6\u09c7\u09b0 \u09b2\u09c7\u0996\u09be *",
                ex != null ? Ui.stripHtml(ex.optString("text")) : "",
                "\u09af\u09c7\u09ae\u09a8: \u0988\u09a6 \u0989\u09aa\u09b2\u0995\u09cd\u09b7\u09c7 \u09b8\u09ac \u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u09aa\u09b0\u09cd\u09ac \u09ab\u09cd\u09b0\u09bf!",
                true, false);
        textF.setMinLines(2);

        linkF = Writer.labeledField(this, form, "\u09b2\u09bf\u0982\u0995 (\u0990\u099a\u09cd\u099b\u09bf\u0995)",
                ex != null ? ex.optString("link") : "",
                "https://portal.example/\u2026", false, false);

        // colour swatches
        Writer.label(this, form, "\u09b0\u0999");
        LinearLayout swatches = Ui.row(this);
        LinearLayout.LayoutParams swLp = Ui.lpMatchWrap();
        swLp.topMargin = Ui.dp(this, 8);
        // Each preset is {colour string, description}; tapping a dot copies the colour string into
        // colorF and redraws the preview.
        for (final String[] sw : Notices.COLOR_PRESETS) {
            View dot = new View(this);
            dot.setBackground(Ui.round(this, Ui.parseColor(sw[0], 0xFF0B6E4F), 999));
            LinearLayout.LayoutParams dp = Ui.lp(Ui.dp(this, 34), Ui.dp(this, 34));
            dp.rightMargin = Ui.dp(this, 8);
            dot.setLayoutParams(dp);
            dot.setContentDescription(sw[1]);
            dot.setOnClickListener(new View.OnClickListener() {
                // colorF is assigned only after this loop, which is fine because a click can only
                // arrive once onCreate has finished.
                public void onClick(View v) { colorF.setText(sw[0]); refreshPreview(); }
            });
            swatches.addView(dot);
        }
        form.addView(swatches, swLp);
        // An absent or empty stored colour falls back to "#1E7A46", the same default save and
        // refreshPreview use.
        colorF = Writer.labeledField(this, form, "\u09b0\u0999\u09c7\u09b0 \u0995\u09cb\u09a1 (hex)",
                ex != null && !ex.optString("color").isEmpty() ? ex.optString("color") : "#1E7A46",
                "#1E7A46", false, false);

        // icon picker
        Writer.label(this, form, "\u0986\u0987\u0995\u09a8");
        icon = ex != null && !ex.optString("icon").isEmpty() ? ex.optString("icon") : "campaign";
        // iconLabel shows the preset label for a known key and the raw key for an unknown one.
        iconBtn = Writer.categoryBtn(this, iconLabel(icon));
        iconBtn.setTextColor(0xFF17211C);
        LinearLayout.LayoutParams ip = Ui.lpMatchWrap();
        ip.topMargin = Ui.dp(this, 6);
        form.addView(iconBtn, ip);
        iconBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickIcon(); } });

        // audience
        Writer.label(this, form, "\u0995\u09be\u09a6\u09c7\u09b0 \u09a6\u09c7\u0996\u09be\u09ac\u09c7");
        audience = ex != null && !ex.optString("audience").isEmpty() ? ex.optString("audience") : "all";
        audienceBtn = Writer.categoryBtn(this, AdminNoticesActivity.audienceBn(audience));
        audienceBtn.setTextColor(0xFF17211C);
        LinearLayout.LayoutParams ap = Ui.lpMatchWrap();
        ap.topMargin = Ui.dp(this, 6);
        form.addView(audienceBtn, ap);
        audienceBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickAudience(); } });

        // schedule
        Writer.label(this, form, "\u09b6\u09c1\u09b0\u09c1\u09b0 \u09b8\u09ae\u09af\u09bc (\u0990\u099a\u09cd\u099b\u09bf\u0995)");
        // optLong yields 0 when the key is missing, which keeps the start unset.
        startTs = ex != null ? ex.optLong("start_ts") : 0;
        startBtn = Writer.categoryBtn(this,
                timeText(startTs, "\u098f\u0996\u09a8 \u09a5\u09c7\u0995\u09c7\u0987 \u09a6\u09c7\u0996\u09be\u09ac\u09c7"));
        // The darker text colour is applied only when a real time is shown; the fallback label
        // keeps the button's default styling.
        if (startTs > 0) startBtn.setTextColor(0xFF17211C);
        LinearLayout.LayoutParams stp = Ui.lpMatchWrap();
        stp.topMargin = Ui.dp(this, 6);
        form.addView(startBtn, stp);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the current value, and the callback both stores the new time
                // and relabels the button; the empty fallback means a non-positive result would
                // leave the label blank.
                Writer.pickDateTime(AdminNoticeEditorActivity.this, startTs, new Writer.TsCb() {
                    public void picked(long ts) {
                        startTs = ts; startBtn.setText(timeText(startTs, "")); startBtn.setTextColor(0xFF17211C);
                    }
                });
            }
        });
        Writer.label(this, form, "\u09b6\u09c7\u09b7\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc (\u0990\u099a\u09cd\u099b\u09bf\u0995)");
        endTs = ex != null ? ex.optLong("end_ts") : 0;
        endBtn = Writer.categoryBtn(this, timeText(endTs, "\u09ae\u09c7\u09af\u09bc\u09be\u09a6 \u099b\u09be\u09a1\u09bc\u09be\u0987 \u099a\u09b2\u09ac\u09c7"));
        if (endTs > 0) endBtn.setTextColor(0xFF17211C);
        LinearLayout.LayoutParams etp = Ui.lpMatchWrap();
        etp.topMargin = Ui.dp(this, 6);
        form.addView(endBtn, etp);
        endBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Writer.pickDateTime(AdminNoticeEditorActivity.this, endTs, new Writer.TsCb() {
                    public void picked(long ts) {
                        endTs = ts; endBtn.setText(timeText(endTs, "")); endBtn.setTextColor(0xFF17211C);
                    }
                });
            }
        });

        // A new notice starts at sort 1, but an existing notice without a "sort" key shows 0.
        sortF = Writer.labeledField(this, form,
                "\u0995\u09cd\u09b0\u09ae (\u099b\u09cb\u099f \u09b8\u0982\u0996\u09cd\u09af\u09be \u0986\u0997\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7)",
                String.valueOf(ex != null ? ex.optInt("sort") : 1), "\u09e7", false, true);

        // toggles
        dismissibleSwitch = new Switch(this);
        // Both switches default to on for a new notice and for any stored notice missing the key.
        dismissibleSwitch.setChecked(ex == null || ex.optBoolean("dismissible", true));
        LinearLayout.LayoutParams dp = Ui.lpMatchWrap();
        dp.topMargin = Ui.dp(this, 16);
        form.addView(switchRow("\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09be\u09b0 \u09ac\u09be\u099f\u09a8 (\u2715) \u09a5\u09be\u0995\u09ac\u09c7",
                "\u09b8\u09a6\u09b8\u09cd\u09af \u099a\u09be\u0987\u09b2\u09c7 \u09b8\u09c7\u09a6\u09bf\u09a8\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09b2\u09c1\u0995\u09be\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8",
                dismissibleSwitch), dp);

        activeSwitch = new Switch(this);
        activeSwitch.setChecked(ex == null || ex.optBoolean("active", true));
        LinearLayout.LayoutParams aw = Ui.lpMatchWrap();
        aw.topMargin = Ui.dp(this, 14);
        form.addView(switchRow("\u09a8\u09cb\u099f\u09bf\u09b6 \u099a\u09be\u09b2\u09c1 \u0986\u099b\u09c7",
                "\u09ac\u09a8\u09cd\u09a7 \u09b0\u09be\u0996\u09b2\u09c7 \u0995\u09c7\u0989 \u09a6\u09c7\u0996\u09ac\u09c7 \u09a8\u09be", activeSwitch), aw);
        Common.add(root, form, 14);

        TextView save = Ui.primaryBtn(this,
                noticeId > 0 ? "\u09a8\u09cb\u099f\u09bf\u09b6 \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8" : "\u09a8\u09cb\u099f\u09bf\u09b6 \u09aa\u09cd\u09b0\u0995\u09be\u09b6 \u0995\u09b0\u09c1\u09a8");
        Common.add(root, save, 18);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });

        // One watcher serves both fields; it only redraws the preview and never changes the text.
        TextWatcher w = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { refreshPreview(); }
        };
        textF.addTextChangedListener(w);
        colorF.addTextChangedListener(w);
        // Initial render, so the preview matches the prefilled values before any edit.
        refreshPreview();
    }

    /**
     * The text column gets width 0 with weight 1, so it takes all space the switch leaves and
     * pushes the switch to the row's end.
     */
    private LinearLayout switchRow(String title, String hint, Switch sw) {
        LinearLayout row = Ui.row(this);
        LinearLayout left = Ui.col(this);
        LinearLayout.LayoutParams leftLp = Ui.lp(0, -2);
        leftLp.weight = 1f;
        row.addView(left, leftLp);
        left.addView(Ui.text(this, title, 15, 0xFF17211C, Ui.sansSemi()), Ui.lpMatchWrap());
        left.addView(Ui.text(this, hint, 12.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        row.addView(sw);
        return row;
    }

    /**
     * A positive timestamp becomes the formatted date plus a tap-to-change hint; 0 or a negative
     * value returns the fallback unchanged.
     */
    private String timeText(long ts, String fallback) {
        return ts > 0 ? Writer.dateTimeText(ts) + "  (\u09ac\u09a6\u09b2\u09be\u09a4\u09c7 \u099f\u09cd\u09af\u09be\u09aa \u0995\u09b0\u09c1\u09a8)" : fallback;
    }

    /**
     * Linear scan of ICON_PRESETS matching on the key in slot 0.
     */
    private String iconLabel(String key) {
        for (String[] d : Notices.ICON_PRESETS) if (d[0].equals(key)) return d[1];
        return key;
    }

    private void pickIcon() {
        // labels is built in the same order as ICON_PRESETS, so the dialog's index picks both the
        // key and its label.
        String[] labels = new String[Notices.ICON_PRESETS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = Notices.ICON_PRESETS[i][1];
        new AlertDialog.Builder(this).setTitle("\u0986\u0987\u0995\u09a8 \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09a8").setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                icon = Notices.ICON_PRESETS[which][0];
                iconBtn.setText(labels[which]);
                refreshPreview();
            }
        }).setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null).show();
    }

    /**
     * The preview carries no audience, so this choice changes only the field and the button text.
     */
    private void pickAudience() {
        String[] labels = new String[AUDIENCES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = AUDIENCES[i][1];
        new AlertDialog.Builder(this).setTitle("\u0995\u09be\u09a6\u09c7\u09b0 \u09a6\u09c7\u0996\u09be\u09ac\u09c7").setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                audience = AUDIENCES[which][0];
                audienceBtn.setText(labels[which]);
            }
        }).setNegativeButton("\u09ac\u09be\u09a4\u09bf\u09b2", null).show();
    }

    private void refreshPreview() {
        // Also guards calls made before onCreate has created the preview box and text field.
        if (previewBox == null || textF == null) return;
        // Blank text is replaced by placeholder text and a missing colour field by the default
        // colour; audience, schedule and active are left out, so they never affect the preview.
        JSONObject p = Common.obj("id", 0, "text",
                textF.getText().toString().trim().isEmpty() ? "\u09a8\u09cb\u099f\u09bf\u09b6\u09c7\u09b0 \u09b2\u09c7\u0996\u09be \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7" : textF.getText().toString().trim(),
                "link", linkF != null ? linkF.getText().toString().trim() : "",
                "color", colorF != null ? colorF.getText().toString().trim() : "#1E7A46",
                "icon", icon,
                "dismissible", dismissibleSwitch == null || dismissibleSwitch.isChecked());
        // The draft goes through the same renderer as a one-element array, giving the preview the
        // look the render code produces for real notices.
        Notices.renderInto(this, previewBox, new JSONArray().put(p));
        previewBox.setVisibility(View.VISIBLE);
    }

    private void save() {
        // Drops the tap while a post is in flight.
        if (saving) return;
        String text = textF.getText().toString().trim();
        // Length is measured after trim, e.g. "  ab " becomes "ab" (2 characters) and is rejected.
        if (text.length() < 3) {
            Common.toastLong(this, "\u09a8\u09cb\u099f\u09bf\u09b6\u09c7\u09b0 \u09b2\u09c7\u0996\u09be \u0985\u09a8\u09cd\u09a4\u09a4 \u09e9 \u0985\u0995\u09cd\u09b7\u09b0\u09c7\u09b0 \u09b9\u09a4\u09c7 \u09b9\u09ac\u09c7\u0964");
            textF.requestFocus(); return;
        }
        String color = colorF.getText().toString().trim();
        if (!color.isEmpty()) {
            // A missing "#" is added only for the check, so "1E7A46" passes but is saved exactly
            // as typed; Color.parseColor throws on an unrecognised format, which lands in the
            // catch.
            try { Color.parseColor(color.startsWith("#") ? color : "#" + color); }
            catch (Exception e) {
                Common.toastLong(this, "\u09b0\u0999\u09c7\u09b0 \u0995\u09cb\u09a1 \u09a0\u09bf\u0995 \u09a8\u09af\u09bc\u0964 \u09af\u09c7\u09ae\u09a8: #1E7A46");
                colorF.requestFocus(); return;
            }
        }
        String link = linkF.getText().toString().trim();
        if (!link.isEmpty() && !link.startsWith("http://") && !link.startsWith("https://")) {
            Common.toastLong(this, "\u09b2\u09bf\u0982\u0995 http:// \u09ac\u09be https:// \u09a6\u09bf\u09af\u09bc\u09c7 \u09b6\u09c1\u09b0\u09c1 \u09b9\u09a4\u09c7 \u09b9\u09ac\u09c7\u0964");
            linkF.requestFocus(); return;
        }
        // Applies only when both times are set; equal times fail too, e.g. start 1000 and end
        // 1000.
        if (startTs > 0 && endTs > 0 && endTs <= startTs) {
            Common.toastLong(this, "\u09b6\u09c7\u09b7\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc \u09b6\u09c1\u09b0\u09c1\u09b0 \u09b8\u09ae\u09af\u09bc\u09c7\u09b0 \u09aa\u09b0\u09c7 \u09b9\u09a4\u09c7 \u09b9\u09ac\u09c7\u0964");
            return;
        }
        // Set only after every check passes, so a failed check never leaves the flag stuck on.
        saving = true;
        // An empty colour is saved as the default, and the sort text goes through Writer.parseInt
        // with 1 as the given fallback.
        JSONObject body = Common.obj(
                "id", noticeId,
                "text", text,
                "link", link,
                "color", color.isEmpty() ? "#1E7A46" : color,
                "icon", icon,
                "start_ts", startTs,
                "end_ts", endTs,
                "audience", audience,
                "dismissible", dismissibleSwitch.isChecked(),
                "active", activeSwitch.isChecked(),
                "sort", Writer.parseInt(sortF.getText().toString(), 1));
        Api.post("/admin/notice/save", body, new Api.Cb() {
            public void ok(JSONObject data) {
                // Cleared before the finishing check, so the flag is reset even if the screen is
                // already closing.
                saving = false;
                if (isFinishing()) return;
                // A server-supplied message wins; the built-in success text is used only when none
                // comes back.
                String msg = data.optString("message", "");
                Common.toastLong(AdminNoticeEditorActivity.this,
                        msg.isEmpty() ? "\u09a8\u09cb\u099f\u09bf\u09b6 \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7" : msg);
                finish();
            }
            public void err(String message, int code) {
                // On failure the screen stays open with its fields intact, and the cleared flag
                // allows another save attempt.
                saving = false;
                if (!isFinishing()) Common.toastLong(AdminNoticeEditorActivity.this, message);
            }
        });
    }
}
