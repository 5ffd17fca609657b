/*
 * The account jobs through their screens against the stub server: sign-up with the mailed code (and a
 * referral code), resending the code, log in good and bad, password reset, log out, a 401 on /me, and the
 * profile settings saved and read back. Also holds the small form helpers the main-screen tests share.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import xyz.weldavia.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AccountTest extends AppTestBase {

    /** Every view of class `cls` under `root`, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> cls, List<T> out) {
        if (cls.isInstance(root) && root.isShown()) out.add(cls.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), cls, out);
        return out;
    }

    /** Types `values` into the screen's text fields in order; null leaves a field as it is. */
    static void fill(Activity a, String... values) {
        List<EditText> f = all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        for (int i = 0; i < values.length; i++) if (values[i] != null) f.get(i).setText(values[i]);
    }

    /** Clicks the view whose whole text is `label` (a button, where a longer text may also contain it). */
    static void press(Activity a, String label) {
        View root = a.getWindow().getDecorView();
        idleUntil(() -> exact(root, label) != null);
        exact(root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView exact(View root, String label) {
        for (TextView t : all(root, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(label)) return t;
        return null;
    }

    /** The screen `a` starts once its request has answered. */
    static Activity after(Activity a) throws Exception {
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    private static String mailedCode() throws Exception {
        return server.outbox.get(server.outbox.size() - 1).getString("body").replaceAll("\\D", "");
    }

    private static Activity signUpForm(String username, String ref) throws Exception {
        Activity reg = after(tap(start(LoginActivity.class, null), "নতুন অ্যাকাউন্ট খুলুন"));
        fill(reg, "সুমন দাস", username, username + "@weldavia.test", "secret123", "secret123", ref);
        press(reg, "অ্যাকাউন্ট খুলুন");
        return after(reg);
    }

    private static Activity tap(Activity a, String text) { click(a, text); return a; }

    @Test public void signUpWithMailedCodeLogsInAndRecordsReferral() throws Exception {
        JSONObject referrer = signIn("রেফারকারী");
        Activity otp = signUpForm("suman_" + System.nanoTime() % 100000, referrer.getString("username"));
        waitText(otp, "@weldavia.test");
        fill(otp, mailedCode());
        press(otp, "যাচাই করে অ্যাকাউন্ট খুলুন");
        Activity main = after(otp);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("সুমন দাস", Session.user(main).getString("name"));
        JSONObject ref = server.where("referrals", r -> r.optInt("referrer_id") == referrer.optInt("id")).get(0);
        assertEquals("pending", ref.getString("status"));
        assertEquals(Session.user(main).getInt("id"), ref.getInt("user_id"));
    }

    @Test public void resendMailsANewCodeThatVerifies() throws Exception {
        Activity otp = signUpForm("mitu_" + System.nanoTime() % 100000, "");
        String first = mailedCode();
        int mails = server.outbox.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(otp, "কোড পাননি? আবার পাঠান");
        idleUntil(() -> server.outbox.size() > mails);
        fill(otp, first);
        press(otp, "যাচাই করে অ্যাকাউন্ট খুলুন");
        waitText(otp, "কোডটি সঠিক নয়");
        fill(otp, mailedCode());
        press(otp, "যাচাই করে অ্যাকাউন্ট খুলুন");
        assertEquals(MainActivity.class, after(otp).getClass());
    }

    @Test public void wrongPasswordShowsServerMessageThenLoginWorks() throws Exception {
        JSONObject u = user("রুমা");
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "wrong-pass");
        press(login, "লগইন করুন");
        waitText(login, "ইউজারনেম বা পাসওয়ার্ড সঠিক নয়।");
        fill(login, null, "secret123");
        press(login, "লগইন করুন");
        assertEquals(MainActivity.class, after(login).getClass());
        assertTrue(Session.loggedIn(login));
    }

    @Test public void suspendedUserCannotLogIn() throws Exception {
        JSONObject u = user("স্থগিত");
        u.put("suspended", true);
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "secret123");
        press(login, "লগইন করুন");
        waitText(login, "আপনার অ্যাকাউন্ট স্থগিত আছে।");
        assertFalse(Session.loggedIn(login));
    }

    @Test public void passwordResetWithMailedCodeSetsNewPassword() throws Exception {
        JSONObject u = user("ভুলো মন");
        Activity reset = after(tap(start(LoginActivity.class, null), "পাসওয়ার্ড ভুলে গেছেন?"));
        fill(reset, u.getString("email"));
        press(reset, "যাচাই কোড পাঠান");
        Activity otp = after(reset);
        fill(otp, mailedCode(), "newpass77", "newpass77");
        press(otp, "পাসওয়ার্ড বদলে লগইন করুন");
        assertEquals(MainActivity.class, after(otp).getClass());
        Session.clear(otp);
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "newpass77");
        press(login, "লগইন করুন");
        assertEquals(MainActivity.class, after(login).getClass());
    }

    @Test public void logoutDropsTheTokenAndOpensLogin() throws Exception {
        signIn("বিদায়ী");
        String token = Api.token;
        MainActivity main = start(MainActivity.class, null);
        main.switchTab(4);
        click(main, "লগআউট করুন");
        assertEquals(LoginActivity.class, after(main).getClass());
        assertFalse(Session.loggedIn(main));
        Api.token = token;
        int[] status = {-1};
        Api.get("/me", new Api.Cb() {
            public void ok(JSONObject j) { status[0] = 200; }
            public void err(String m, int c) { status[0] = c; }
        });
        idleUntil(() -> status[0] != -1);
        Api.token = null;
        assertEquals(401, status[0]);
    }

    @Test public void unauthorizedMeLogsOut() throws Exception {
        Session.save(RuntimeEnvironment.getApplication(), "not-a-token", null);
        MainActivity main = start(MainActivity.class, null);
        assertEquals(LoginActivity.class, after(main).getClass());
        assertFalse(Session.loggedIn(main));
    }

    @Test public void settingsSavedAndReadBack() throws Exception {
        JSONObject u = signIn("নাসিমা");
        Activity s = start(SettingsActivity.class, null);
        waitText(s, "@" + u.getString("username"));
        fill(s, "নাসিমা খাতুন", null, "কবিতা লিখি", null, null, null, null, null, null, null, null, "newpass88");
        all(s.getWindow().getDecorView(), Switch.class, new ArrayList<>()).get(0).performClick();
        press(s, "সেভ করুন");
        idleUntil(() -> "সেভ হয়েছে, পাসওয়ার্ডও বদলেছে".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("সেভ হয়েছে, পাসওয়ার্ডও বদলেছে", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass88", u.getString("password"));
        assertTrue(Prefs.dataSaver(s));
        Activity again = start(SettingsActivity.class, new Intent());
        waitText(again, "কবিতা লিখি");
        waitText(again, "নাসিমা খাতুন");
    }

    /** A new user on the server, not signed in, with the password "secret123". */
    private static JSONObject user(String name) throws Exception {
        String u = "acc" + System.nanoTime() % 1000000;
        return server.addUser(StubServer.obj("username", u, "password", "secret123", "name", name, "email", u + "@weldavia.test", "verified", true));
    }
}
