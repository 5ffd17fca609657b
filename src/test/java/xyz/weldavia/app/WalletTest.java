/*
 * Area F through its screens: the wallet behind the biometric gate (convert, withdraw with the fee), the
 * points shop (buy, wear, take off; the author profile shows what is worn), membership bought then extended
 * (and then no ads), the referral page with its QR shared through the FileProvider, support tickets,
 * appeals, the newsletter, the premium card saved to the gallery and the rewarded ad's ad-free window; then
 * the rules the jobs rest on (wallet minimum and balance, no spending beyond the points, one open appeal).
 * Redeem-once, the refund of a rejected withdrawal and members' free chapters are in AdminSettingsTest,
 * AdminTest and StoriesTest.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xyz.weldavia.server.StubServer;

public class WalletTest extends AppTestBase {

    /**
     * Sets app lock on and makes the shadow BiometricManager report weak biometrics plus device
     * credential. The wallet must then show a prompt and hide the balance until the prompt
     * succeeds. Balance arithmetic: 6000 points, and 5000 are converted to 50 taka (100 points per
     * taka). The full 50 is then withdrawn through bKash, which leaves 1000 points and a balance
     * of 0.
     */
    @Test public void walletOpensAfterUnlockConvertsPointsAndAsksForWithdrawal() throws Exception {
        JSONObject u = signIn("সঞ্চয়ী");
        server.points(u, 6000, "test");
        Prefs.setAppLock(RuntimeEnvironment.getApplication(), true);
        BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager sb = Shadow.extract(bm);
        sb.setCanAuthenticate(true);
        sb.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        Activity w = start(WalletActivity.class, null);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(find(w.getWindow().getDecorView(), "পয়েন্ট ব্যালান্স"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitText(w, "৬০০০");
        fill(w, "5000");
        tap(w, "টাকায় বদলান");
        dialogOk();
        waitText(w, "৫০০০ পয়েন্ট → ৫০ টাকা");
        // The null skips the first field; the amount and the account number go into the next two.
        fill(w, null, "50", "01712345678");
        tap(w, "উইথড্র অনুরোধ পাঠান");
        dialogOk();
        waitText(w, "বিকাশ উইথড্র · ৫০ টাকা");
        waitText(w, "অপেক্ষমাণ");
        // The withdrawal row holds a fee of 1 on 50 taka, yet the balance still falls by exactly
        // the 50 asked for.
        JSONObject row = server.where("withdrawals", x -> x.optInt("user_id") == u.optInt("id")).get(0);
        assertEquals(1.0, row.getDouble("fee"), 0.001);
        assertEquals(0.0, u.getDouble("balance"), 0.001);
        assertEquals(1000, u.getInt("points"));
    }

    /**
     * Each refusal is checked to leave the balance at 100 and to create no withdrawal row. Only
     * then is a valid request made.
     */
    @Test public void withdrawalNeedsTheMinimumAndTheBalance() throws Exception {
        JSONObject u = signIn("তাড়াহুড়ো").put("balance", 100.0);
        // 40 taka is refused even though the balance of 100 covers it.
        assertTrue(call("/wallet/withdraw", Common.obj("method", "nagad", "amount", 40, "account", "01812345678")).has("error"));
        // 150 taka is refused because it is more than the balance of 100.
        assertTrue(call("/wallet/withdraw", Common.obj("method", "nagad", "amount", 150, "account", "01812345678")).has("error"));
        assertTrue(call("/wallet/convert", Common.obj("points", 10)).has("error"));
        assertEquals(100.0, u.getDouble("balance"), 0.001);
        assertTrue(server.where("withdrawals", x -> x.optInt("user_id") == u.optInt("id")).isEmpty());
        call("/wallet/withdraw", Common.obj("method", "nagad", "amount", 100, "account", "01812345678"));
        // The fee grows with the amount: 100 taka gives 2, as 50 gave 1 above.
        assertEquals(2.0, server.where("withdrawals", x -> x.optInt("user_id") == u.optInt("id")).get(0).getDouble("fee"), 0.001);
    }

    /**
     * The frame costs 300 of the 500 points, leaving the 200 the shop then shows. The author
     * endpoint reports the frame as equipped while worn and drops it once taken off.
     */
    @Test public void shopBuysWearsAndTakesOffAFrameShownOnTheProfile() throws Exception {
        JSONObject u = signIn("সাজুনি");
        server.points(u, 500, "test");
        Activity shop = start(ShopActivity.class, null);
        clickIn(shop, "সোনালি মুকুট ফ্রেম", "কিনুন");
        dialogOk();
        waitText(shop, "পরা আছে");
        waitText(shop, "২০০");
        assertEquals("frame-gold", call("/author/" + u.getInt("id"), null).getJSONObject("equipped").getJSONObject("frame").getString("id"));
        tap(shop, "খুলে ফেলুন");
        waitText(shop, "কেনা আছে");
        assertFalse(call("/author/" + u.getInt("id"), null).getJSONObject("equipped").has("frame"));
        // A second buy is refused, and the assertion after it shows that the refusal spends
        // nothing.
        assertTrue(call("/shop/buy", Common.obj("item", "cover-night")).has("error"));
        assertEquals(200, u.getInt("points"));
    }

    /**
     * Membership end times are in seconds. The first purchase ends about 30 days from the server's
     * now, within 5 seconds. The extension adds 30 days to that old end rather than to now. The
     * two purchases together use all 2000 points.
     */
    @Test public void membershipBoughtThenExtendedHidesAds() throws Exception {
        JSONObject u = signIn("নিয়মিত সদস্য");
        server.points(u, 2000, "test");
        Activity m = start(MembershipActivity.class, null);
        tap(m, "এই প্ল্যান কিনুন");
        dialogOk();
        idleUntil(() -> server.isMember(u));
        long until = u.getLong("member_until");
        assertEquals(server.now() + 30 * 86400L, until, 5);
        tap(m, "মেয়াদ বাড়ান");
        dialogOk();
        idleUntil(() -> u.optLong("member_until") > until);
        assertEquals(until + 30 * 86400L, u.getLong("member_until"));
        assertEquals(0, u.getInt("points"));
        // Tab 4 of the main screen carries the membership note. Ads.shouldShowAds must agree with
        // it.
        MainActivity main = start(MainActivity.class, null);
        main.switchTab(4);
        waitText(main, "মেম্বারশিপ সক্রিয় থাকায় আপনার জন্য বিজ্ঞাপন বন্ধ আছে।");
        assertFalse(Ads.shouldShowAds(main));
    }

    /**
     * One referral is released and one is pending, and the page counts only the released one as
     * successful. The share tap starts a chooser whose EXTRA_INTENT is the send intent. Its stream
     * URI must be readable through the ContentResolver and yield image bytes. Its text must end
     * with the referral link built from the username.
     */
    @Test public void referralShowsCodeStatsAndSharesTheQr() throws Exception {
        JSONObject u = signIn("আমন্ত্রক"), friend = user("নতুন বন্ধু");
        server.insert("referrals", StubServer.obj("referrer_id", u.getInt("id"), "user_id", friend.getInt("id"), "points", 50, "xp", 20, "status", "released"));
        server.insert("referrals", StubServer.obj("referrer_id", u.getInt("id"), "user_id", user("অপেক্ষক").getInt("id"), "points", 50, "xp", 20, "status", "pending"));
        Activity r = start(ReferralActivity.class, null);
        waitText(r, u.getString("username"));
        waitText(r, "নতুন বন্ধু");
        waitText(r, "১টি সফল রেফার");
        click(r, "QR ছবি শেয়ার করুন");
        Intent send = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = r.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertTrue(in.read(new byte[64]) > 0);
        }
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/?ref=" + u.getString("username")));
        tap(r, "প্রতিযোগিতা");
        assertEquals(ContestsActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A new ticket is opened with a subject and a first message, and then opened again from the
     * list to add a reply. The two messages must be stored on the ticket while its status stays
     * open.
     */
    @Test public void supportTicketOpenedThenReplied() throws Exception {
        JSONObject u = signIn("অসুবিধায় পাঠক");
        Activity s = start(SupportActivity.class, null);
        click(s, "＋ নতুন টিকিট খুলুন");
        dialogOk("পয়েন্ট যোগ হয়নি", "কুইজের পয়েন্ট আসেনি।");
        click(s, "পয়েন্ট যোগ হয়নি");
        dialogOk("আজও আসেনি।");
        JSONObject t = server.where("support_tickets", x -> x.optInt("user_id") == u.optInt("id")).get(0);
        await(() -> t.optJSONArray("messages").length() == 2);
        assertEquals("open", t.getString("status"));
    }

    /**
     * After one appeal, the screen shows that an appeal is already running. A second submit
     * straight to the endpoint is refused, so exactly one appeal row exists for the story.
     */
    @Test public void rejectedStoryIsAppealedOnce() throws Exception {
        JSONObject u = signIn("আপিলকারী");
        JSONObject st = story(u, unique("ফেরত গল্প"), "status", "rejected", "reject_reason", "বানান ভুল বেশি");
        Activity a = start(AppealsActivity.class, null);
        waitText(a, "বানান ভুল বেশি");
        fill(a, "বানান ঠিক করে দিয়েছি।");
        tap(a, "আপিল পাঠান");
        waitText(a, "এই লেখার আপিল ইতিমধ্যে চলছে");
        waitText(a, "অপেক্ষমাণ");
        assertTrue(call("/appeals/submit", Common.obj("type", "post", "oid", st.getInt("id"), "msg", "আবার দেখুন দয়া করে")).has("error"));
        assertEquals(1, server.where("appeals", x -> x.optInt("oid") == st.optInt("id")).size());
    }

    @Test public void newsletterSubscribesTheUsersEmail() throws Exception {
        JSONObject u = signIn("খবরপ্রিয়");
        // The signed-in row is placed in AppData.user before the screen starts. The test then
        // waits for a newsletter row carrying that row's email.
        AppData.user = u;
        Activity n = start(NewsletterActivity.class, null);
        tap(n, "সাবস্ক্রাইব করুন");
        String email = u.getString("email");
        await(() -> !server.where("newsletter", x -> email.equals(x.optString("email"))).isEmpty());
    }

    @Test public void premiumCardIsSavedToTheGallery() throws Exception {
        signIn("কার্ডপ্রেমী");
        Activity a = start(StatsCardActivity.class, null);
        tap(a, "গ্যালারিতে ডাউনলোড করুন");
        waitToast("প্রিমিয়াম কার্ড গ্যালারিতে সেভ হয়েছে");
    }

    /**
     * The banner is the parent of the first AdView found on the main screen. The hub's rewarded
     * video makes the app ad-free, and the profile tab's video must then push the end at least 24
     * hours further. Times here are milliseconds (24 * 3600_000), unlike the server's seconds. The
     * same banner view must end up GONE.
     */
    @Test public void rewardedVideosFromHubAndProfileExtendTheAdFreeWindowAndHideTheBanner() throws Exception {
        signIn("বিজ্ঞাপনবিরোধী");
        MainActivity main = start(MainActivity.class, null);
        List<AdView> ads = new ArrayList<>();
        await(() -> !all(main.getWindow().getDecorView(), AdView.class, ads).isEmpty());
        View banner = (View) ads.get(0).getParent();
        assertEquals(View.VISIBLE, banner.getVisibility());
        Activity hub = start(HubActivity.class, null);
        click(hub, "ভিডিও দেখুন, ২৪ ঘণ্টা বিজ্ঞাপনমুক্ত");
        await(() -> Ads.isAdFree(hub));
        long until = Ads.adFreeUntil(main);
        main.switchTab(4);
        tap(main, "ভিডিও দেখে আরও ২৪ ঘণ্টা বাড়ান");
        await(() -> Ads.adFreeUntil(main) >= until + 24 * 3600_000L);
        waitText(main, "আপনি এখন বিজ্ঞাপনমুক্ত আছেন");
        assertEquals(View.GONE, banner.getVisibility());
    }
}
