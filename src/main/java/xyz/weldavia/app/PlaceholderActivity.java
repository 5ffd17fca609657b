/*
 * Builds a fixed screen entirely in code: a top bar with a back icon and a one-line title, above a
 * centred body with an icon, a heading and a message. The title and message come from the
 * launching intent's "title" and "message" string extras, and each falls back to a built-in text
 * when its extra is absent. All views, colours and fonts come from Ui helpers. The back icon only
 * finishes the activity.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared "coming soon" screen; title and message come from the intent extras. */
public class PlaceholderActivity extends Activity {

    @Override
    protected void onCreate(Bundle ss) {
        super.onCreate(ss);
        // Runs before every Ui.text call below, which pass typefaces from Ui.serifBold and
        // Ui.sans.
        Ui.initFonts(this);
        // getStringExtra gives null when the extra was not supplied, and the null checks further
        // down then pick the default texts.
        String title = getIntent().getStringExtra("title");
        String msg = getIntent().getStringExtra("message");

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(-527382);
        Ui.applyInsets(root, true, true);

        // top bar with back + title
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 8), Ui.dp(this, 10),
                Ui.dp(this, 16), Ui.dp(this, 10));
        ImageView back = Ui.icon(this, R.drawable.ic_arrow_back, 26, -15261412);
        back.setPadding(Ui.dp(this, 8), Ui.dp(this, 8),
                Ui.dp(this, 8), Ui.dp(this, 8));
        back.setLayoutParams(Ui.lp(Ui.dp(this, 42), Ui.dp(this, 42)));
        back.setOnClickListener(v -> finish());
        top.addView(back);
        TextView tv = Ui.text(this,
                title == null ? "\u0997\u09b2\u09cd\u09aa\u09ac\u09be\u09a1\u09bc\u09bf" : title,
                17, -15261412, Ui.serifBold());
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title whatever space the back icon leaves, so a long
        // title is cut with an ellipsis instead of overflowing the bar.
        LinearLayout.LayoutParams tp = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.weight = 1;
        tp.leftMargin = Ui.dp(this, 4);
        top.addView(tv, tp);
        root.addView(top, Ui.lpMatchWrap());

        LinearLayout body = Ui.col(this);
        body.setGravity(Gravity.CENTER);
        body.setPadding(Ui.dp(this, 36), 0, Ui.dp(this, 36), Ui.dp(this, 60));
        // Zero height with weight 1 makes the body fill all height below the top bar, so CENTER
        // gravity centres the content in that space. The 60dp bottom padding lifts it slightly
        // above true centre.
        LinearLayout.LayoutParams bp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        bp.weight = 1;
        root.addView(body, bp);

        body.addView(Ui.icon(this, R.drawable.ic_bolt, 64, -5210864));
        TextView h = Ui.text(this, "শীঘ্রই আসছে", 24, -16232390, Ui.serifBold());
        h.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = Ui.lpMatchWrap();
        hp.topMargin = Ui.dp(this, 16);
        body.addView(h, hp);
        TextView m = Ui.text(this, msg == null
                ? "এই ফিচারটি শীঘ্রই আসছে।" : msg, 15, -10194070, Ui.sans());
        m.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = Ui.lpMatchWrap();
        mp.topMargin = Ui.dp(this, 10);
        body.addView(m, mp);

        // The whole tree is built first and then installed in one call.
        setContentView(root);
    }
}
