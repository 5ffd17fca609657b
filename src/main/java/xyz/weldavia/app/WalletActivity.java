/*
 * Shows the user's points and money balances, lets them convert points into balance or ask for a
 * withdrawal, and lists past transactions. onCreate builds a fixed frame: a top bar over a
 * scrolling body. Only when AppLock.gateWallet runs its callback does load fetch /wallet. The
 * response is kept in wallet, and render rebuilds the whole body from it. settings() gives render,
 * the live previews and the validators the same nested settings object, and method persists across
 * rebuilds so the chosen payout option survives a re-render. A successful convert or withdraw
 * calls load again, so balances and history are refreshed from the server.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletActivity extends Activity {
  /**
   * Scrolling container that load and render clear and refill; every rebuild starts with
   * removeAllViews, so views added here do not survive a reload.
   */
  private LinearLayout body;
  /**
   * Last successful /wallet response, null until the first load succeeds; render and the
   * validators read points, balance, history and settings from it.
   */
  private JSONObject wallet;

  /**
   * These input and preview views are recreated on every render, so the references always point at
   * the current views, and typed text is lost whenever render runs again, for example after a
   * method tap.
   */
  private EditText convertField;
  private TextView convertPreview;
  /**
   * Key sent as "method" in the withdraw request; render replaces it with the first server-listed
   * method when the current value is not in that list.
   */
  private String method = "bkash";
  private EditText amountField;
  private EditText accountField;
  private TextView feePreview;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    Ui.initFonts(this);
    Session.restore(this);

    LinearLayout root = Ui.col(this);
    root.setBackgroundColor(0xFFF7F3EA);
    Ui.applyInsets(root, true, false, true);

    root.addView(Ui.topBar(this, "ওয়ালেট ও উইথড্র"), Ui.lpMatchWrap());

    ScrollView scroll = new ScrollView(this);
    // fillViewport stretches the body to the visible height even when its content is short.
    scroll.setFillViewport(true);
    body = Ui.col(this);
    body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 30));
    scroll.addView(body, Ui.lpMatchWrap());
    // Height 0 with weight 1 makes the scroll view take all the height left below the top bar.
    LinearLayout.LayoutParams slp = Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0);
    slp.weight = 1f;
    root.addView(scroll, slp);

    setContentView(root);

    // The wallet is fetched only inside this callback; if gateWallet never runs it, the body stays
    // empty.
    AppLock.gateWallet(this, new Runnable() {
      @Override
      public void run() {
        load();
      }
    });
  }

  private void load() {
    body.removeAllViews();
    // The spinner replaces any earlier content while the request is in flight.
    body.addView(Ui.spinner(this));
    Api.get("/wallet", new Api.Cb() {
      @Override
      public void ok(JSONObject data) {
        wallet = data;
        AppData.setPoints(data.optInt("points"));
        render();
      }

      @Override
      public void err(String msg, int status) {
        body.removeAllViews();
        body.addView(Ui.errorBox(WalletActivity.this, msg, new View.OnClickListener() {
          @Override public void onClick(View v) { load(); }
        }));
      }
    });
  }

  /**
   * Returns an empty object instead of null so callers' optX defaults apply, e.g. rate reads as 0
   * when wallet is not loaded yet or has no settings.
   */
  private JSONObject settings() {
    JSONObject st = wallet != null ? wallet.optJSONObject("settings") : null;
    return st != null ? st : new JSONObject();
  }

  private void render() {
    body.removeAllViews();
    JSONObject st = settings();
    double rate = st.optDouble("rate", 0);
    double minAmt = st.optDouble("min_amount", 0);
    double feePct = st.optDouble("fee_percent", 0);
    String status = st.optString("status", "open");
    // A missing status defaults to "open"; only "closed" or "off", in any case, count as closed,
    // and in this method that flag only decides whether the banner is added.
    final boolean closed = "closed".equalsIgnoreCase(status) || "off".equalsIgnoreCase(status);

    // ---------- Balance cards ----------
    LinearLayout balRow = Ui.row(this);
    // The two balance cards share the row equally through width 0 and weight 1 each.
    LinearLayout.LayoutParams b1 = Ui.lpMatchWrap();
    b1.topMargin = Ui.dp(this, 8);
    body.addView(balRow, b1);

    // points card
    LinearLayout pCard = Ui.col(this);
    pCard.setBackground(Ui.gradient(0xFF0B6E4F, 0xFF063B2A, Ui.dp(this, 18)));
    pCard.setElevation(Ui.dp(this, 3));
    pCard.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
    LinearLayout.LayoutParams pl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
    pl.weight = 1f;
    balRow.addView(pCard, pl);
    pCard.addView(Ui.icon(this, R.drawable.ic_star, 26, 0xFFF6EBCB));
    TextView pVal = Ui.text(this, Ui.bn(wallet.optInt("points")), 22, 0xFFFFFFFF, Ui.serifBold());
    LinearLayout.LayoutParams pvl = Ui.lpMatchWrap();
    pvl.topMargin = Ui.dp(this, 8);
    pCard.addView(pVal, pvl);
    pCard.addView(Ui.text(this, "পয়েন্ট ব্যালান্স", 12.5f, Ui.alpha(0xFFFFFFFF, 210), Ui.sans()), Ui.lpMatchWrap());

    // taka card
    LinearLayout wCard = Ui.col(this);
    wCard.setBackground(Ui.gradient(0xFFB07D10, 0xFF8A6508, Ui.dp(this, 18)));
    wCard.setElevation(Ui.dp(this, 3));
    wCard.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
    LinearLayout.LayoutParams wl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
    wl.weight = 1f;
    // Only the second card gets a left margin, which forms the gap between them.
    wl.leftMargin = Ui.dp(this, 12);
    balRow.addView(wCard, wl);
    wCard.addView(Ui.icon(this, R.drawable.ic_wallet, 26, 0xFFFFFFFF));
    TextView wVal = Ui.text(this, Ui.bnMoney(wallet.optDouble("balance")) + " টাকা", 22, 0xFFFFFFFF, Ui.serifBold());
    LinearLayout.LayoutParams wvl = Ui.lpMatchWrap();
    wvl.topMargin = Ui.dp(this, 8);
    wCard.addView(wVal, wvl);
    wCard.addView(Ui.text(this, "ওয়ালেট ব্যালান্স", 12.5f, Ui.alpha(0xFFFFFFFF, 220), Ui.sans()), Ui.lpMatchWrap());

    // ---------- Closed banner ----------
    if (closed) {
      TextView banner = Ui.text(this,
          "উইথড্র এখন সাময়িকভাবে বন্ধ আছে। পরে আবার চেষ্টা করুন।", 14, 0xFFB07D10,
          Ui.sansBold());
      banner.setBackground(Ui.round(this, 0xFFF6EBCB, 14));
      banner.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16),
          Ui.dp(this, 14));
      banner.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams bl = Ui.lpMatchWrap();
      bl.topMargin = Ui.dp(this, 16);
      body.addView(banner, bl);
    }

    // ---------- Convert ----------
    body.addView(Ui.sectionHeader(this, "পয়েন্ট থেকে টাকা করুন", R.drawable.ic_swap_horiz));
    LinearLayout convCard = Ui.card(this);
    convCard.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
    LinearLayout.LayoutParams ccl = Ui.lpMatchWrap();
    ccl.topMargin = Ui.dp(this, 12);
    body.addView(convCard, ccl);

    // The rate line is shown only for a positive rate, the same condition updateConvertPreview
    // needs before it divides.
    if (rate > 0) {
      convCard.addView(Ui.text(this, "হার: " + Ui.bnMoney(rate) + " পয়েন্ট = ১ টাকা", 13.5f,
          0xFF64736A, Ui.sansSemi()), Ui.lpMatchWrap());
    }

    convertField = Ui.field(this, "কত পয়েন্ট বদলাবেন?", false, true);
    // A plain number input type takes digits only, which matches the Integer.parseInt in
    // doConvert.
    convertField.setInputType(InputType.TYPE_CLASS_NUMBER);
    LinearLayout.LayoutParams cf = Ui.lpMatchWrap();
    cf.topMargin = Ui.dp(this, 12);
    convCard.addView(convertField, cf);

    convertPreview = Ui.text(this, "", 13.5f, 0xFF08503A, Ui.sansSemi());
    LinearLayout.LayoutParams cpl = Ui.lpMatchWrap();
    cpl.topMargin = Ui.dp(this, 8);
    convCard.addView(convertPreview, cpl);
    convertField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence cs, int a, int b, int c) {
      }

      @Override public void onTextChanged(CharSequence cs, int a, int b, int c) {
      }

      @Override public void afterTextChanged(Editable e) {
        updateConvertPreview();
      }
    });

    TextView convBtn = Ui.primaryBtn(this, "টাকায় বদলান");
    LinearLayout.LayoutParams cbl = Ui.lpMatchWrap();
    cbl.topMargin = Ui.dp(this, 14);
    convCard.addView(convBtn, cbl);
    convBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { doConvert(); }
    });

    // ---------- Withdraw ----------
    body.addView(Ui.sectionHeader(this, "টাকা তুলুন (উইথড্র)", R.drawable.ic_wallet));
    LinearLayout wdCard = Ui.card(this);
    wdCard.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16));
    LinearLayout.LayoutParams wdl = Ui.lpMatchWrap();
    wdl.topMargin = Ui.dp(this, 12);
    body.addView(wdCard, wdl);

    // Builds one info line from the positive settings only, e.g. min 50 and fee 2 give both parts
    // joined by a dot separator; if both are 0 the line is left out.
    StringBuilder info = new StringBuilder();
    if (minAmt > 0) {
      info.append("সর্বনিম্ন ").append(Ui.bnMoney(minAmt)).append(" টাকা");
    }
    if (feePct > 0) {
      if (info.length() > 0) {
        info.append("  ·  ");
      }
      info.append("ফি ").append(Ui.bnMoney(feePct)).append("%");
    }
    if (info.length() > 0) {
      wdCard.addView(Ui.text(this, info.toString(), 13.5f, 0xFF64736A, Ui.sansSemi()),
          Ui.lpMatchWrap());
    }

    // method buttons
    JSONArray methods = st.optJSONArray("methods");
    LinearLayout methodRow = Ui.row(this);
    LinearLayout.LayoutParams mrl = Ui.lpMatchWrap();
    mrl.topMargin = Ui.dp(this, 14);
    wdCard.addView(methodRow, mrl);
    // With no methods listed, no buttons are drawn and method keeps its value. Otherwise an
    // unlisted method falls back to entry 0, e.g. a list of ["x","y"] with a stale "z" selects
    // "x".
    if (methods != null && methods.length() > 0) {
      boolean found = false;
      for (int i = 0; i < methods.length(); i++) {
        if (method.equals(methods.optString(i))) {
          found = true;
        }
      }
      if (!found) {
        method = methods.optString(0, "bkash");
      }
      // Each button gets an equal share of the row and the selected one is filled. A tap stores
      // the method and re-renders everything, which also updates the account hint but clears typed
      // amounts.
      for (int i = 0; i < methods.length(); i++) {
        final String m = methods.optString(i);
        boolean sel = m.equals(method);
        TextView mb = Ui.text(this, methodLabel(m), 14.5f,
            sel ? 0xFFFFFFFF : 0xFF08503A, Ui.sansBold());
        mb.setGravity(Gravity.CENTER);
        mb.setBackground(sel ? Ui.round(this, 0xFF0B6E4F, 12)
            : Ui.roundStroke(this, 0xFFFFFFFF, 12, 0xFFE2DAC6, 1));
        mb.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10),
            Ui.dp(this, 12));
        LinearLayout.LayoutParams mbl = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        mbl.weight = 1f;
        // Margin only between buttons, not before the first.
        if (i > 0) {
          mbl.leftMargin = Ui.dp(this, 10);
        }
        methodRow.addView(mb, mbl);
        mb.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            method = m;
            render();
          }
        });
      }
    }

    amountField = Ui.field(this, "টাকার পরিমাণ", false, true);
    LinearLayout.LayoutParams af = Ui.lpMatchWrap();
    af.topMargin = Ui.dp(this, 14);
    wdCard.addView(amountField, af);

    // The hint is built from the current method, so it changes after switching method.
    accountField = Ui.field(this, methodLabel(method) + " নম্বর", false, true);
    accountField.setInputType(InputType.TYPE_CLASS_PHONE);
    LinearLayout.LayoutParams ag = Ui.lpMatchWrap();
    ag.topMargin = Ui.dp(this, 12);
    wdCard.addView(accountField, ag);

    feePreview = Ui.text(this, "", 13.5f, 0xFF08503A, Ui.sansSemi());
    LinearLayout.LayoutParams fpl = Ui.lpMatchWrap();
    fpl.topMargin = Ui.dp(this, 8);
    wdCard.addView(feePreview, fpl);
    amountField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence cs, int a, int b, int c) {
      }

      @Override public void onTextChanged(CharSequence cs, int a, int b, int c) {
      }

      @Override public void afterTextChanged(Editable e) {
        updateFeePreview();
      }
    });

    TextView wdBtn = Ui.primaryBtn(this, "উইথড্র অনুরোধ পাঠান");
    LinearLayout.LayoutParams wbl = Ui.lpMatchWrap();
    wbl.topMargin = Ui.dp(this, 14);
    wdCard.addView(wdBtn, wbl);
    wdBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { confirmWithdraw(); }
    });

    // ---------- History ----------
    JSONArray history = wallet.optJSONArray("history");
    if (history != null && history.length() > 0) {
      body.addView(Ui.sectionHeader(this, "লেনদেনের ইতিহাস", R.drawable.ic_schedule));
      for (int i = 0; i < history.length(); i++) {
        JSONObject h = history.optJSONObject(i);
        if (h == null) {
          continue;
        }
        View hrow = historyCard(h);
        LinearLayout.LayoutParams hrl = Ui.lpMatchWrap();
        hrl.topMargin = Ui.dp(this, 12);
        body.addView(hrow, hrl);
      }
    }
  }

  /**
   * Preview = points / rate, e.g. rate 100 and 250 points give about 2.5. Empty input or a rate of
   * 0 or less clears the preview instead of dividing, and unparsable text also clears it.
   */
  private void updateConvertPreview() {
    double rate = settings().optDouble("rate", 0);
    String raw = convertField.getText().toString().trim();
    if (raw.isEmpty() || rate <= 0) {
      convertPreview.setText("");
      return;
    }
    try {
      double pts = Double.parseDouble(raw);
      double result = pts / rate;
      convertPreview.setText("পাবেন প্রায় " + Ui.bnMoney(result) + " টাকা");
    } catch (NumberFormatException e) {
      convertPreview.setText("");
    }
  }

  /**
   * Fee = amount × percent / 100, e.g. 500 at 2% gives fee 10 and 490 received. With no fee only
   * the full amount is shown. Minimum and balance are checked later, in confirmWithdraw.
   */
  private void updateFeePreview() {
    double feePct = settings().optDouble("fee_percent", 0);
    String raw = amountField.getText().toString().trim();
    if (raw.isEmpty()) {
      feePreview.setText("");
      return;
    }
    try {
      double amt = Double.parseDouble(raw);
      double fee = amt * feePct / 100.0;
      if (feePct > 0) {
        feePreview.setText("ফি " + Ui.bnMoney(fee) + " টাকা কেটে পাবেন " + Ui.bnMoney(amt - fee)
            + " টাকা");
      } else {
        feePreview.setText("পাবেন " + Ui.bnMoney(amt) + " টাকা");
      }
    } catch (NumberFormatException e) {
      feePreview.setText("");
    }
  }

  // ---------- Actions ----------

  private void doConvert() {
    // An empty field also throws NumberFormatException, as does a value beyond int range, so both
    // get the same prompt as a non-positive number.
    String raw = convertField.getText().toString().trim();
    int pts;
    try {
      pts = Integer.parseInt(raw);
    } catch (NumberFormatException e) {
      Toast.makeText(this, "পয়েন্টের পরিমাণ লিখুন", Toast.LENGTH_LONG).show();
      return;
    }
    if (pts <= 0) {
      Toast.makeText(this, "পয়েন্টের পরিমাণ লিখুন", Toast.LENGTH_LONG).show();
      return;
    }
    // The check uses the points from the last load, so the server still has the final say.
    if (pts > wallet.optInt("points")) {
      Toast.makeText(this, "আপনার পয়েন্ট কম আছে", Toast.LENGTH_LONG).show();
      return;
    }
    // Nothing is sent until the user accepts this dialog.
    Ui.confirm(this, "পয়েন্ট বদলান",
        Ui.bn(pts) + " পয়েন্ট ওয়ালেটের টাকায় বদলাবেন?", "বদলান", new Runnable() {
          @Override public void run() {
            // A local payload that shadows the body field; a failure in put is ignored.
            JSONObject body = new JSONObject();
            try {
              body.put("points", pts);
            } catch (Exception e) {
            }
            Api.post("/wallet/convert", body, new Api.Cb() {
              @Override
              public void ok(JSONObject r) {
                String msg = r.optString("message", "");
                Toast.makeText(WalletActivity.this,
                    msg.isEmpty() ? "পয়েন্ট টাকায় বদলানো হয়েছে" : msg,
                    Toast.LENGTH_LONG).show();
                // Reloading refreshes balances, points and history; on error only a toast is shown
                // and the form keeps its input.
                load();
              }

              @Override
              public void err(String msg, int status) {
                Toast.makeText(WalletActivity.this, msg, Toast.LENGTH_LONG).show();
              }
            });
          }
        });
  }

  /**
   * The checks run in a fixed order, and the first failure shows its toast and stops: amount
   * parses, amount is positive, account has at least 6 characters, amount meets the minimum,
   * amount does not exceed balance.
   */
  private void confirmWithdraw() {
    double amt;
    try {
      amt = Double.parseDouble(amountField.getText().toString().trim());
    } catch (NumberFormatException e) {
      Toast.makeText(this, "টাকার পরিমাণ লিখুন", Toast.LENGTH_LONG).show();
      return;
    }
    String account = accountField.getText().toString().trim();
    if (amt <= 0) {
      Toast.makeText(this, "টাকার পরিমাণ লিখুন", Toast.LENGTH_LONG).show();
      return;
    }
    // This checks length only, so any text of 6 or more characters passes.
    if (account.length() < 6) {
      Toast.makeText(this, methodLabel(method) + " নম্বরটি ঠিকমতো লিখুন", Toast.LENGTH_LONG).show();
      return;
    }
    double minAmt = settings().optDouble("min_amount", 0);
    // A minimum of 0 disables the check; e.g. with a minimum of 50, an amount of 40 is rejected.
    if (minAmt > 0 && amt < minAmt) {
      Toast.makeText(this, "সর্বনিম্ন " + Ui.bnMoney(minAmt) + " টাকা তুলতে হবে", Toast.LENGTH_LONG)
          .show();
      return;
    }
    // The gross amount is compared, because the fee is deducted from the amount, not added to it.
    if (amt > wallet.optDouble("balance")) {
      Toast.makeText(this, "ওয়ালেটে যথেষ্ট টাকা নেই", Toast.LENGTH_LONG).show();
      return;
    }
    double feePct = settings().optDouble("fee_percent", 0);
    // The fee is used only for the confirmation text; the request carries the gross amount, e.g.
    // 500 at 2% tells the user they receive 490.
    double fee = amt * feePct / 100.0;

    StringBuilder msg = new StringBuilder();
    msg.append(methodLabel(method)).append(" নম্বর ").append(Ui.bn(account)).append("-এ ")
        .append(Ui.bnMoney(amt)).append(" টাকা");
    if (fee > 0) {
      msg.append(" (ফি বাদে পাবেন ").append(Ui.bnMoney(amt - fee)).append(" টাকা)");
    }
    msg.append(" পাঠানোর অনুরোধ করবেন?");

    Ui.confirm(this, "উইথড্র অনুরোধ", msg.toString(), "অনুরোধ পাঠান", new Runnable() {
      // amt and account are captured as they were when validated, so later edits do not change the
      // request.
      @Override public void run() { doWithdraw(amt, account); }
    });
  }

  private void doWithdraw(double amt, String account) {
    JSONObject body = new JSONObject();
    try {
      // method is read when the user confirms, which is the value shown on the selected button.
      body.put("method", method);
      body.put("amount", amt);
      body.put("account", account);
    } catch (Exception e) {
    }
    Api.post("/wallet/withdraw", body, new Api.Cb() {
      @Override
      public void ok(JSONObject r) {
        String msg = r.optString("message", "");
        Toast.makeText(WalletActivity.this,
            msg.isEmpty() ? "উইথড্র অনুরোধ পাঠানো হয়েছে" : msg, Toast.LENGTH_LONG).show();
        load();
      }

      @Override
      public void err(String msg, int status) {
        Toast.makeText(WalletActivity.this, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  // ---------- History item ----------

  private View historyCard(JSONObject h) {
    // Only type "convert" is drawn as a conversion; every other type, including a missing one, is
    // drawn as a withdrawal.
    String type = h.optString("type");
    boolean convert = "convert".equals(type);

    LinearLayout row = Ui.row(this);
    row.setBackground(Ui.cardBg(this));
    row.setElevation(Ui.dp(this, 2));
    row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14),
        Ui.dp(this, 12));
    row.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout iconWrap = Ui.col(this);
    iconWrap.setGravity(Gravity.CENTER);
    iconWrap.setBackground(Ui.round(this, convert ? 0xFFDFEEE5 : 0xFFF6EBCB, 12));
    iconWrap.addView(Ui.icon(this, convert ? R.drawable.ic_swap_horiz : R.drawable.ic_wallet,
        22, convert ? 0xFF0B6E4F : 0xFFB07D10));
    row.addView(iconWrap, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));

    LinearLayout info = Ui.col(this);
    LinearLayout.LayoutParams il = Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
    il.weight = 1f;
    il.leftMargin = Ui.dp(this, 12);
    row.addView(info, il);

    String title;
    if (convert) {
      // Conversions read points and amount; withdrawals read method and amount, and the method
      // goes through methodLabel.
      title = Ui.bn(Integer.valueOf(h.optInt("points"))) + " পয়েন্ট → "
          + Ui.bnMoney(h.optDouble("amount")) + " টাকা";
    } else {
      title = methodLabel(h.optString("method")) + " উইথড্র · "
          + Ui.bnMoney(h.optDouble("amount")) + " টাকা";
    }
    info.addView(Ui.text(this, title, 14.5f, 0xFF17211C, Ui.sansBold()),
        Ui.lpMatchWrap());

    StringBuilder sub = new StringBuilder();
    // A missing date is read as 0 by optLong before it is passed to relTime.
    sub.append(Ui.relTime(h.optLong("date")));
    if (!convert) {
      String account = h.optString("account", "");
      if (!account.isEmpty()) {
        sub.append("  ·  ").append(Ui.bn(account));
      }
    }
    // A missing fee reads as NaN, and NaN > 0 is false, so the fee part is left out.
    if (h.optDouble("fee") > 0) {
      sub.append("  ·  ফি ").append(Ui.bnMoney(h.optDouble("fee"))).append(" টাকা");
    }
    TextView subTv = Ui.text(this, sub.toString(), 12.5f, 0xFF64736A, Ui.sans());
    LinearLayout.LayoutParams sl = Ui.lpMatchWrap();
    sl.topMargin = Ui.dp(this, 2);
    info.addView(subTv, sl);

    String status = h.optString("status", "");
    if (!status.isEmpty()) {
      // The status chip is added only when the entry has a status.
      row.addView(Cards.chip(this, statusLabel(status), statusBg(status), statusFg(status)));
    }
    return row;
  }

  /**
   * Case-insensitive substring match in which the first matching keyword wins; null gives an empty
   * string and an unknown key is returned unchanged.
   */
  public static String methodLabel(String m) {
    if (m == null) {
      return "";
    }
    String lower = m.toLowerCase();
    if (lower.contains("bkash")) {
      return "বিকাশ";
    }
    if (lower.contains("nagad")) {
      return "নগদ";
    }
    if (lower.contains("rocket")) {
      return "রকেট";
    }
    return m;
  }

  /**
   * The keyword groups are checked in order, so a status containing both "pend" and "cancel" is
   * labelled pending; unrecognised text is returned as-is.
   */
  private String statusLabel(String s) {
    String t = s.toLowerCase();
    if (t.contains("pend")) {
      return "অপেক্ষমাণ";
    }
    if (t.contains("approv") || t.contains("paid") || t.contains("complete") || t.contains("success")
        || t.contains("done")) {
      return "সম্পন্ন";
    }
    if (t.contains("reject") || t.contains("fail") || t.contains("cancel")) {
      return "বাতিল";
    }
    if (t.contains("convert")) {
      return "বদলানো হয়েছে";
    }
    return s;
  }

  /**
   * Same keyword groups as statusLabel, reduced to three colour buckets: pending, failed, and
   * everything else, including completed, converted and unknown statuses.
   */
  private int statusBg(String s) {
    String t = s.toLowerCase();
    if (t.contains("pend")) {
      return 0xFFF6EBCB;
    }
    if (t.contains("reject") || t.contains("fail") || t.contains("cancel")) {
      return 0xFFFDECEA;
    }
    return 0xFFDFEEE5;
  }

  /**
   * Must stay in step with statusBg so each chip's text colour matches its background bucket.
   */
  private int statusFg(String s) {
    String t = s.toLowerCase();
    if (t.contains("pend")) {
      return 0xFFB07D10;
    }
    if (t.contains("reject") || t.contains("fail") || t.contains("cancel")) {
      return 0xFFC93A26;
    }
    return 0xFF08503A;
  }
}
