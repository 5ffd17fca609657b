/*
 * Lists recent comments left on the user's stories and lets the user reply to each one without
 * leaving the list. load fetches /comments-inbox through Common.fetch and either shows an
 * empty-state card or a count line followed by one card per comment. Each card holds its own
 * hidden reply box, which the reply action toggles. Sending posts a child comment to the story the
 * comment belongs to. The retry hook passed to Common.fetch calls load again.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** মন্তব্যের ইনবক্স — comments on the user's stories + in-place reply. */
public class CommentsInboxActivity extends Activity {
  private LinearLayout body;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    body = Common.scaffold(this, "মন্তব্যের ইনবক্স");
    load();
  }

  private void load() {
    Common.fetch(this, body, "/comments-inbox", new Common.Reload() {
      @Override public void load() { CommentsInboxActivity.this.load(); }
    }, new Common.BodyCb() {
      @Override public void render(JSONObject d) {
        JSONArray arr = d.optJSONArray("items");
        if (arr == null || arr.length() == 0) {
          body.addView(Common.infoCard(CommentsInboxActivity.this, "এখনো কোনো মন্তব্য আসেনি",
              "আপনার লেখায় কেউ মন্তব্য করলেই এখানে দেখতে পাবেন, আর এখান থেকেই উত্তর দিতে পারবেন।"),
              Ui.lpMatchWrap());
          return;
        }
        // The count is the number of items the server returned, written with Ui.bn.
        body.addView(Ui.text(CommentsInboxActivity.this, "আপনার লেখায় আসা সর্বশেষ " + Ui.bn(arr.length()) + "টি মন্তব্য", 13.5f, 0xff64736a, Ui.sansSemi()), Ui.lpMatchWrap());
        for (int i = 0; i < arr.length(); i++) {
          final JSONObject c = arr.optJSONObject(i);
          // Null entries are skipped but are still included in the count shown above.
          if (c != null) Common.add(body, commentCard(c), 12);
        }
      }
    });
  }

  /**
   * Builds one comment card: a header with the avatar, the author, and the story title plus
   * relative time, then the comment text, a hidden reply composer and an actions row. Every
   * listener captures c, so the comment and story ids are read when the user taps.
   */
  private View commentCard(final JSONObject c) {
    LinearLayout card = Ui.card(this);
    card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));

    LinearLayout head = Ui.row(this); head.setGravity(Gravity.TOP);
    head.addView(Cards.avatarView(this, c.optString("avatar", ""), 42));
    LinearLayout headTxt = Ui.col(this); LinearLayout.LayoutParams hp = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.weight = 1; hp.leftMargin = Ui.dp(this, 11); head.addView(headTxt, hp);
    headTxt.addView(Ui.text(this, c.optString("author"), 15f, 0xff17211c, Ui.sansBold()), Ui.lpMatchWrap());
    String sub = "“" + c.optString("post_title") + "” লেখায়";
    // A missing "time" reads as 0, so the relative-time part is only added for positive
    // timestamps.
    long t = c.optLong("time");
    if (t > 0) sub += "  ·  " + Ui.relTime(t);
    TextView subTv = Ui.text(this, sub, 12.5f, 0xff64736a, Ui.sans()); subTv.setMaxLines(2); subTv.setEllipsize(TextUtils.TruncateAt.END);
    headTxt.addView(subTv, Ui.lpMatchWrap());
    card.addView(head, Ui.lpMatchWrap());

    TextView txt = Ui.text(this, c.optString("text"), 15f, 0xff17211c, Ui.sans()); txt.setLineSpacing(0, 1.45f);
    // The 53 dp left margin equals the 42 dp avatar plus the header text's 11 dp left margin, so
    // the body lines up with the author name. The reply box uses the same indent.
    LinearLayout.LayoutParams cp = Ui.lpMatchWrap(); cp.topMargin = Ui.dp(this, 10); cp.leftMargin = Ui.dp(this, 53);
    card.addView(txt, cp);

    // inline reply composer (hidden until "উত্তর দিন")
    final LinearLayout replyBox = Ui.col(this); replyBox.setVisibility(View.GONE);
    LinearLayout.LayoutParams rp = Ui.lpMatchWrap(); rp.topMargin = Ui.dp(this, 10); rp.leftMargin = Ui.dp(this, 53); card.addView(replyBox, rp);
    final EditText ed = Ui.field(this, c.optString("author") + "-কে উত্তর লিখুন…", true, false);
    ed.setMinLines(2); replyBox.addView(ed, Ui.lpMatchWrap());
    LinearLayout rrow = Ui.row(this); rrow.setGravity(Gravity.END);
    LinearLayout.LayoutParams rrp = Ui.lpMatchWrap(); rrp.topMargin = Ui.dp(this, 8); replyBox.addView(rrow, rrp);
    TextView cancel = Ui.text(this, "বাতিল", 13.5f, 0xff64736a, Ui.sansBold()); cancel.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
    // Cancel only hides the box and leaves the draft text in the field, so reopening shows it
    // again.
    rrow.addView(cancel); cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { replyBox.setVisibility(View.GONE); } });
    TextView send = Common.smallBtn(this, "উত্তর পাঠান", true); rrow.addView(send);
    send.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      // Text that is empty after trimming is rejected with a toast and nothing is sent.
      String reply = ed.getText().toString().trim();
      if (reply.isEmpty()) { Common.toast(CommentsInboxActivity.this, "উত্তর লিখুন"); return; }
      JSONObject payload = Common.obj("text", reply);
      // Sets the parent to this comment's id so the server stores the post as a reply. The put
      // inside try is there because JSONObject.put declares a checked exception.
      try { payload.put("parent", c.optInt("id")); } catch (Exception ignored) {}
      Common.post(CommentsInboxActivity.this, "/story/" + c.optInt("post_id") + "/comments", payload, new Common.BodyCb() {
        @Override public void render(JSONObject r) {
          Common.toast(CommentsInboxActivity.this, "উত্তর প্রকাশিত হয়েছে");
          // The field is cleared and the box hidden only after the post succeeds; on failure the
          // draft stays in place.
          ed.setText(""); replyBox.setVisibility(View.GONE);
        }
      });
    }});

    // actions row
    LinearLayout actions = Ui.row(this); actions.setGravity(Gravity.END);
    LinearLayout.LayoutParams ap = Ui.lpMatchWrap(); ap.topMargin = Ui.dp(this, 8); card.addView(actions, ap);
    TextView read = actionText("লেখাটি খুলুন", 0xff64736a);
    actions.addView(read); read.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      Cards.openStoryById(CommentsInboxActivity.this, c.optInt("post_id"), c.optString("post_title"));
    }});
    TextView rep = actionText("উত্তর দিন", 0xff08503a);
    actions.addView(rep); rep.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      // Toggles the composer and moves focus to the field only when the toggle has just made it
      // visible.
      replyBox.setVisibility(replyBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      if (replyBox.getVisibility() == View.VISIBLE) ed.requestFocus();
    }});
    return card;
  }

  /**
   * Builds a bold 13.5 sp action label in the given colour, padded to give a larger touch area.
   */
  private TextView actionText(String s, int c) { TextView t = Ui.text(this, s, 13.5f, c, Ui.sansBold()); t.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6)); return t; }
}
