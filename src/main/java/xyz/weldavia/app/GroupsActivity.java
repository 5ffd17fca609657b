/*
 * Lists groups and lets the user create, join, leave or open the chat of a group. load() fetches
 * "/groups" through Common.fetch, and renderAll builds the page: a create button, then the items
 * split into the user's own or joined groups and the rest, each section drawn with groupCard. Join
 * and leave go through act(), and creation goes through createDialog(). Both post to the server
 * and call load() again, so the list always reflects the server's reply instead of changing cards
 * locally. openChat hands a group to GroupChatActivity with the same extras that
 * GroupRoomsActivity sends.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public and private groups: list with Join / Leave / Open chat. */
public class GroupsActivity extends Activity {

    /**
     * Page container from Common.scaffold; all cards and sections are added here.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = Common.scaffold(this, "আমার গ্রুপ");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so the groups are fetched on first open and again whenever
        // the user comes back, for example from a chat.
        load();
    }

    private void load() {
        Common.fetch(this, body, "/groups", new Common.Reload() {
            public void load() { GroupsActivity.this.load(); }
        }, new Common.BodyCb() {
            public void render(JSONObject res) {
                renderAll(res);
            }
        });
    }

    /**
     * The create button is always added first, even when the list is empty.
     */
    private void renderAll(JSONObject res) {
        // ── Create new group button ──────────────────────────────
        TextView create = Ui.primaryBtn(this, "＋ নতুন গ্রুপ তৈরি করুন");
        body.addView(create, Ui.lpMatchWrap());
        create.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { createDialog(); }
        });

        // A missing "items" array leaves both lists empty, which leads to the empty-state text
        // below.
        JSONArray a = res.optJSONArray("items");
        JSONArray mine = new JSONArray();
        JSONArray other = new JSONArray();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject g = a.optJSONObject(i);
                if (g == null) { continue; }
                // A group goes to the first section if the user owns it or has joined it; for
                // example {"mine":true,"joined":false} counts as the user's own.
                if (g.optBoolean("mine", false) || g.optBoolean("joined", false)) {
                    mine.put(g);
                } else {
                    other.put(g);
                }
            }
        }

        // ── My groups section ────────────────────────────────────
        if (mine.length() > 0) {
            body.addView(Ui.sectionHeader(this, "আমার গ্রুপ", R.drawable.ic_groups),
                    Ui.lpMatchWrap());
            for (int i = 0; i < mine.length(); i++) {
                JSONObject g = mine.optJSONObject(i);
                if (g != null) { Common.add(body, groupCard(g), 12); }
            }
        }

        // ── Discover section ─────────────────────────────────────
        if (other.length() > 0) {
            body.addView(Ui.sectionHeader(this, "আরও গ্রুপ", R.drawable.ic_forum),
                    Ui.lpMatchWrap());
            for (int i = 0; i < other.length(); i++) {
                JSONObject g = other.optJSONObject(i);
                if (g != null) { Common.add(body, groupCard(g), 12); }
            }
        }

        // The empty notice appears only when neither section has a single group.
        if (mine.length() == 0 && other.length() == 0) {
            body.addView(Ui.emptyText(this,
                    "কোনো গ্রুপ নেই এখনো — আপনিই প্রথম গ্রুপটি তৈরি করুন!"), Ui.lpMatchWrap());
        }
    }

    /** ── single group card ───────────────────────────────────────────── */
    private View groupCard(final JSONObject g) {
        boolean priv = g.optBoolean("private", false);
        // Owners count as joined even if the server sends "joined": false, so they get the chat
        // button instead of Join.
        boolean joined = g.optBoolean("joined", false) || g.optBoolean("mine", false);

        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));

        // Header: icon + name + privacy chip
        LinearLayout head = Ui.row(this);
        LinearLayout icon = Ui.col(this);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(priv ? Premium.goldSurface(this, 14)
                : Ui.round(this, 0xFFDFEEE5, 14));
        icon.addView(Ui.icon(this, priv ? R.drawable.ic_lock : R.drawable.ic_groups,
                24, priv ? 0xFF0B3D24 : 0xFF0B6E4F));
        head.addView(icon, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));

        LinearLayout text = Ui.col(this);
        LinearLayout.LayoutParams tlp = Ui.lp(0, -2);
        tlp.weight = 1;
        tlp.leftMargin = Ui.dp(this, 12);
        head.addView(text, tlp);
        text.addView(Ui.text(this, g.optString("name"), 16.5f, 0xFF17211C,
                Ui.serifBold()), Ui.lpMatchWrap());
        String owner = g.optString("owner", "");
        // The owner part is left out when "owner" is missing; for example owner "Rafi" with 5
        // members gives "তৈরি করেছেন: Rafi · " followed by Ui.bn(5) and " সদস্য".
        String sub = (owner.isEmpty() ? "" : "তৈরি করেছেন: " + owner + " · ")
                + Ui.bn(g.optInt("members")) + " সদস্য";
        text.addView(Ui.text(this, sub, 12.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());

        head.addView(Cards.chip(this, priv ? "প্রাইভেট" : "পাবলিক",
                priv ? 0xFFF6EBCB : 0xFFDFEEE5, priv ? 0xFFB07D10 : 0xFF08503A));
        card.addView(head, Ui.lpMatchWrap());

        // Desc
        String desc = g.optString("desc", "");
        // Android's org.json turns a JSON null into the text "null" through optString, so that
        // value is skipped the same as an empty description.
        if (!desc.isEmpty() && !"null".equals(desc)) {
            TextView d = Ui.text(this, desc, 13.5f, 0xFF64736A, Ui.sans());
            LinearLayout.LayoutParams dlp = Ui.lpMatchWrap();
            dlp.topMargin = Ui.dp(this, 8);
            card.addView(d, dlp);
        }

        // Privacy notice
        if (priv && !joined) {
            // Only private groups the user is not in show this notice about the hidden chat.
            TextView note = Ui.text(this,
                    "🔒 প্রাইভেট গ্রুপ — যোগ না দিলে চ্যাট দেখা যাবে না।",
                    13f, 0xFFB07D10, Ui.sansSemi());
            LinearLayout.LayoutParams nlp = Ui.lpMatchWrap();
            nlp.topMargin = Ui.dp(this, 8);
            card.addView(note, nlp);
        }

        // Action row
        LinearLayout actions = Ui.row(this);
        LinearLayout.LayoutParams albp = Ui.lpMatchWrap();
        albp.topMargin = Ui.dp(this, 12);
        // Joined groups get Open chat. Members also get Leave, behind a confirmation, while the
        // owner sees an ownership chip instead, so the owner can't leave from here.
        if (joined) {
            TextView open = Common.smallBtn(this, "চ্যাট খুলুন", true);
            actions.addView(open);
            open.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openChat(g); }
            });
            if (!g.optBoolean("mine", false)) {
                TextView leave = Ui.text(this, "গ্রুপ ছাড়ুন", 14f, 0xFFC93A26, Ui.sansBold());
                leave.setPadding(Ui.dp(this, 16), Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9));
                actions.addView(leave);
                leave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Ui.confirm(GroupsActivity.this, "গ্রুপ ছাড়বেন?",
                                g.optString("name") + " থেকে বেরিয়ে যাবেন।", "ছাড়ুন",
                                new Runnable() { public void run() { act("/groups/leave", g); } });
                    }
                });
            } else {
                TextView tag = Cards.chip(this, "আপনার গ্রুপ", 0xFFF6EBCB, 0xFFB07D10);
                LinearLayout.LayoutParams tat = Ui.lp(-2, -2);
                tat.leftMargin = Ui.dp(this, 10);
                actions.addView(tag, tat);
            }
        } else {
            // Non-members always get Join, which posts to "/groups/join" and then reloads.
            TextView join = Common.smallBtn(this, "যোগ দিন", true);
            actions.addView(join);
            join.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { act("/groups/join", g); }
            });
            // Only public groups offer a read-only chat view before joining; private groups show
            // just Join.
            if (!priv) {
                TextView view = Common.smallBtn(this, "চ্যাট দেখুন", false);
                LinearLayout.LayoutParams vlp = Ui.lp(-2, -2);
                vlp.leftMargin = Ui.dp(this, 10);
                actions.addView(view, vlp);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openChat(g); }
                });
            }
        }
        card.addView(actions, albp);
        return card;
    }

    private void openChat(JSONObject g) {
        Intent it = new Intent(this, GroupChatActivity.class);
        // Uses the group's "room" id when present, otherwise the group "id"; group_id is always
        // the group "id".
        String room = g.optString("room", "");
        it.putExtra("room", room.isEmpty() ? g.optString("id") : room);
        it.putExtra("name", g.optString("name"));
        it.putExtra("group_id", g.optString("id"));
        it.putExtra("private", g.optBoolean("private", false));
        // joined is true for owners too, matching the rule in groupCard.
        it.putExtra("joined", g.optBoolean("joined", false) || g.optBoolean("mine", false));
        startActivity(it);
    }

    /**
     * Posts {"id": group id} to the given path. A non-empty server "message" is shown as a toast,
     * and the list is reloaded in every case to show the new membership.
     */
    private void act(String path, JSONObject g) {
        Common.post(this, path, Common.obj("id", g.optString("id")), new Common.BodyCb() {
            public void render(JSONObject res) {
                String m = res.optString("message", "");
                if (!m.isEmpty()) { Common.toast(GroupsActivity.this, m); }
                load();
            }
        });
    }

    /**
     * Builds a form with name and description fields and a private switch, then shows it in an
     * AlertDialog.
     */
    private void createDialog() {
        LinearLayout form = Ui.col(this);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8),
                Ui.dp(this, 20), Ui.dp(this, 4));
        final EditText name = Writer.labeledField(this, form, "গ্রুপের নাম", "",
                "যেমন: কবিতা আড্ডা", false, false);
        final EditText desc = Writer.labeledField(this, form, "বর্ণনা", "",
                "গ্রুপ সম্পর্কে লিখুন…", true, false);
        // Private toggle
        LinearLayout rowPriv = Ui.row(this);
        LinearLayout.LayoutParams rlp = Ui.lpMatchWrap();
        rlp.topMargin = Ui.dp(this, 14);
        LinearLayout pcol = Ui.col(this);
        LinearLayout.LayoutParams pclp = Ui.lp(0, -2);
        pclp.weight = 1;
        rowPriv.addView(pcol, pclp);
        pcol.addView(Ui.text(this, "প্রাইভেট গ্রুপ", 15f, 0xFF17211C, Ui.sansSemi()),
                Ui.lpMatchWrap());
        pcol.addView(Ui.text(this, "যোগ না দিলে কেউ চ্যাট দেখতে পারবে না",
                12.5f, 0xFF64736A, Ui.sans()), Ui.lpMatchWrap());
        final Switch sw = new Switch(this);
        rowPriv.addView(sw);
        form.addView(rowPriv, rlp);

        new AlertDialog.Builder(this)
                .setTitle("নতুন গ্রুপ তৈরি করুন")
                .setView(form)
                .setPositiveButton("তৈরি করুন", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The name is trimmed, so whitespace alone counts as empty and only shows
                        // a toast without sending any request.
                        String n = name.getText().toString().trim();
                        if (n.isEmpty()) { Common.toast(GroupsActivity.this, "গ্রুপের নাম লিখুন"); return; }
                        // Sends the trimmed name and description and the switch state as
                        // "private". On success it toasts the server's message, or a default text
                        // when that is empty, then reloads the list.
                        Common.post(GroupsActivity.this, "/groups/create",
                                Common.obj("name", n, "desc", desc.getText().toString().trim(),
                                        "private", sw.isChecked()),
                                new Common.BodyCb() {
                                    public void render(JSONObject res) {
                                        String m = res.optString("message", "");
                                        Common.toast(GroupsActivity.this,
                                                m.isEmpty() ? "গ্রুপ তৈরি হয়েছে 🎉" : m);
                                        load();
                                    }
                                });
                    }
                })
                .setNegativeButton("বাতিল", null)
                .show();
    }
}
