/*
 * Lists stories saved for offline reading from OfflineStore, as a header and then one tappable
 * card per story. render clears the body and rebuilds it from scratch. It runs in onCreate, again
 * on every onResume, and again after a confirmed delete, so the screen always reflects the current
 * store. Tapping a card opens ReaderActivity with the story id, the title and an offline flag; the
 * trash icon removes the entry after a confirmation dialog.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/** Downloaded-for-offline stories, stored on-device. */
public class OfflineActivity extends Activity {

    /**
     * Container returned by Common.scaffold that render fills. It must be assigned in onCreate
     * before the first render call.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = Common.scaffold(this, "ডাউনলোড করা গল্প");
        render();
    }

    /**
     * onResume always follows onCreate, so on first launch the list is built twice; rebuilding
     * here picks up stories saved or removed on other screens.
     */
    @Override
    protected void onResume() { super.onResume(); render(); }

    private void render() {
        // Clearing first is what lets render run repeatedly without stacking duplicate headers and
        // cards.
        body.removeAllViews();
        // This list is empty when nothing is stored and also when the stored JSON cannot be
        // parsed, since OfflineStore.list swallows that error.
        List<JSONObject> items = OfflineStore.list(this);

        LinearLayout head = Ui.row(this);
        head.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
        head.setElevation(Ui.dp(this, 2));
        head.setPadding(Ui.dp(this, 18), Ui.dp(this, 16),
                Ui.dp(this, 18), Ui.dp(this, 16));
        body.addView(head, Ui.lpMatchWrap());

        LinearLayout iconBubble = Ui.col(this);
        iconBubble.setGravity(Gravity.CENTER);
        iconBubble.setBackground(Ui.round(this, Ui.alpha(0xFFFFFFFF, 36), 14));
        iconBubble.addView(Ui.icon(this, R.drawable.ic_download, 26, 0xFFF6EBCB));
        head.addView(iconBubble, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));
        LinearLayout headText = Ui.col(this);
        // Zero width with weight 1 makes the text column take all the width left beside the 48dp
        // icon bubble.
        LinearLayout.LayoutParams htLp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        htLp.weight = 1;
        htLp.leftMargin = Ui.dp(this, 12);
        head.addView(headText, htLp);
        // With no items this shows a generic caption; otherwise it shows the count formatted by
        // Ui.bn, so three items give Ui.bn(3) followed by the saved-stories wording.
        headText.addView(Ui.text(this,
                items.isEmpty() ? "অফলাইনে পড়ার গল্প" : Ui.bn(items.size()) + "টি গল্প সেভ করা",
                17, 0xFFFFFFFF, Ui.serifBold()), Ui.lpMatchWrap());
        headText.addView(Ui.text(this, "ইন্টারনেট ছাড়াই যেকোনো সময় পড়ুন",
                13, Ui.alpha(0xFFFFFFFF, 210), Ui.sans()), Ui.lpMatchWrap());

        // The empty state returns early, so neither cards nor the footer hint are added.
        if (items.isEmpty()) {
            body.addView(Ui.emptyText(this,
                    "এখনো কোনো গল্প ডাউনলোড করা হয়নি।\n"
                            + "যেকোনো গল্প খুলে \"অফলাইনে পড়ার জন্য সেভ করুন\" চাপলেই সেটি এখানে জমা হবে।"));
            return;
        }

        for (final JSONObject st : items) {
            View card = offlineCard(st);
            LinearLayout.LayoutParams lp = Ui.lpMatchWrap();
            // The 12dp top margin separates every card from the element above it, including the
            // first card from the header.
            lp.topMargin = Ui.dp(this, 12);
            body.addView(card, lp);
        }

        // This footer says offline reading earns no points, loves or comments. It appears only
        // when at least one story is listed.
        TextView hint = Ui.text(this,
                "অফলাইনে পড়লে পয়েন্ট, লাভ বা মন্তব্য যোগ হবে না — সেগুলোর জন্য অনলাইনে খুলুন।",
                12.5f, 0xFF64736A, Ui.sans());
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hLp = Ui.lpMatchWrap();
        hLp.topMargin = Ui.dp(this, 18);
        body.addView(hint, hLp);
    }

    /**
     * The stored JSONObject is captured by both click listeners, so the id and title they use come
     * from this entry as it was when render ran.
     */
    private View offlineCard(final JSONObject st) {
        LinearLayout card = Ui.row(this);
        card.setBackground(Ui.cardBg(this));
        card.setElevation(Ui.dp(this, 2));
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12),
                Ui.dp(this, 12), Ui.dp(this, 12));
        card.setGravity(Gravity.CENTER_VERTICAL);

        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF08503A, Ui.dp(this, 12)));
        thumb.setClipToOutline(true);
        // Clips the thumbnail to a 12dp rounded rectangle sized from the view's current width and
        // height, so a loaded cover gets the same corners as the gradient placeholder.
        thumb.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(OfflineActivity.this, 12));
            }
        });
        card.addView(thumb, Ui.lp(Ui.dp(this, 76), Ui.dp(this, 96)));
        String cover = st.optString("cover", "");
        // Skips loading when the cover is empty or the literal text "null", which leaves the green
        // gradient showing as the placeholder.
        if (!cover.isEmpty() && !"null".equals(cover)) Img.load(cover, thumb, false);

        LinearLayout text = Ui.col(this);
        LinearLayout.LayoutParams tlp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.weight = 1;
        tlp.leftMargin = Ui.dp(this, 12);
        card.addView(text, tlp);

        LinearLayout chips = Ui.row(this);
        chips.addView(Cards.chip(this, "অফলাইন", 0xFFDFEEE5, 0xFF08503A));
        String cat = st.optString("category", "");
        // The category chip is added only when a category is present, placed 6dp after the fixed
        // offline chip.
        if (!cat.isEmpty()) {
            TextView catChip = Cards.chip(this, cat, 0xFFF6EBCB, 0xFFB07D10);
            LinearLayout.LayoutParams cp = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.leftMargin = Ui.dp(this, 6);
            chips.addView(catChip, cp);
        }
        text.addView(chips, Ui.lpMatchWrap());

        TextView title = Ui.text(this, st.optString("title"), 16.5f, 0xFF17211C, Ui.serifBold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = Ui.lpMatchWrap();
        tp.topMargin = Ui.dp(this, 6);
        text.addView(title, tp);

        JSONObject a = st.optJSONObject("author");
        // Joins the author name and the reading time. If there is no author object the name part
        // is empty, so for minutes 7 the line starts with the separator and then shows Ui.bn(7)
        // and the reading-time suffix.
        String meta = (a != null ? a.optString("name", "") : "") + "  ·  "
                + Ui.bn(st.optInt("minutes")) + " মিনিটে পড়া যাবে";
        TextView metaV = Ui.text(this, meta, 12.5f, 0xFF64736A, Ui.sans());
        metaV.setMaxLines(1);
        metaV.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(this, 4);
        text.addView(metaV, mp);

        // saved_at is written by OfflineStore.save in seconds; when it is 0 or missing, the saved
        // line is left out.
        long savedAt = st.optLong("saved_at");
        if (savedAt > 0) {
            TextView saved = Ui.text(this, "সেভ করেছেন " + Ui.relTime(savedAt),
                    12f, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams sp = Ui.lpMatchWrap();
            sp.topMargin = Ui.dp(this, 3);
            text.addView(saved, sp);
        }

        // Remove icon.
        ImageView del = Ui.icon(this, R.drawable.ic_delete, 21, 0xFF64736A);
        del.setPadding(Ui.dp(this, 7), Ui.dp(this, 7),
                Ui.dp(this, 7), Ui.dp(this, 7));
        // A 36dp square with 7dp padding on every side gives a larger tap area than the glyph
        // alone.
        del.setLayoutParams(Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)));
        card.addView(del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.confirm(OfflineActivity.this,
                        "ডাউনলোড মুছবেন?",
                        "\"" + st.optString("title") + "\" অফলাইন তালিকা থেকে মুছে যাবে।",
                        "মুছে ফেলুন",
                        new Runnable() {
                            @Override
                            public void run() {
                                // Removes the entry by id, then re-renders so the card disappears
                                // and the header count updates at once.
                                OfflineStore.remove(OfflineActivity.this, st.optInt("id"));
                                Common.toast(OfflineActivity.this, "মুছে ফেলা হয়েছে।");
                                render();
                            }
                        });
            }
        });

        // Tapping anywhere else on the card opens the reader; the delete icon handles its own
        // clicks.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OfflineActivity.this, ReaderActivity.class);
                i.putExtra("story_id", st.optInt("id"));
                i.putExtra("title", st.optString("title"));
                i.putExtra("offline", true);
                startActivity(i);
            }
        });
        return card;
    }
}
