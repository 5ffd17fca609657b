/*
 * The account jobs through their screens against the stub server: sign-up with the mailed code (and a
 * referral code), resending the code, log in good and bad, password reset, log out, a 401 on /me, and the
 * profile settings saved and read back.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Drives real activities by their visible labels through helpers from AppTestBase, and checks the
 * outcome both on screen and in the stub server's records and outbox. Codes are read from the
 * newest mailed message, so each one is read after the mail carrying it is sent. Usernames get a
 * nanoTime suffix so repeated sign-ups are unlikely to clash on the shared server. Session,
 * Api.token and Prefs are global state that some tests set and then restore.
 */
public class AccountTest extends AppTestBase {

    private static String mailedCode() throws Exception {
        // Takes the newest outbox mail and keeps only its digits, which works only while that body
        // has no digits other than the code.
        return server.outbox.get(server.outbox.size() - 1).getString("body").replaceAll("\\D", "");
    }

    private static Activity signUpForm(String username, String ref) throws Exception {
        Activity reg = after(clicked(start(LoginActivity.class, null), "নতুন অ্যাকাউন্ট খুলুন"));
        // Fields in order are name, username, email, password, confirmation and referral code;
        // indexes 3 and 4 are the two password fields checked for masking.
        fill(reg, "সুমন দাস", username, username + "@weldavia.test", "secret123", "secret123", ref);
        assertTrue(masked(reg, 3) && masked(reg, 4));
        tap(reg, "অ্যাকাউন্ট খুলুন");
        return after(reg);
    }

    /**
     * Returns the same activity so that a click can be chained into after().
     */
    private static Activity clicked(Activity a, String text) { click(a, text); return a; }

    private static boolean masked(Activity a, int field) {
        // The index counts EditTexts in the order all() collects them under the root view.
        return all(root(a), EditText.class, new ArrayList<>()).get(field).getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    @Test public void signUpWithMailedCodeLogsInAndRecordsReferral() throws Exception {
        JSONObject referrer = signIn("রেফারকারী");
        // The modulo keeps the suffix to at most five digits; the referrer is given by username.
        Activity otp = signUpForm("suman_" + System.nanoTime() % 100000, referrer.getString("username"));
        waitText(otp, "@weldavia.test");
        fill(otp, mailedCode());
        tap(otp, "যাচাই করে অ্যাকাউন্ট খুলুন");
        Activity main = after(otp);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("সুমন দাস", Session.user(main).getString("name"));
        // The referral is found by the referrer's id. It should still be pending, and it should
        // point at the newly created user's id.
        JSONObject ref = server.where("referrals", r -> r.optInt("referrer_id") == referrer.optInt("id")).get(0);
        assertEquals("pending", ref.getString("status"));
        assertEquals(Session.user(main).getInt("id"), ref.getInt("user_id"));
    }

    @Test public void resendMailsANewCodeThatVerifies() throws Exception {
        Activity otp = signUpForm("mitu_" + System.nanoTime() % 100000, "");
        String first = mailedCode();
        int mails = server.outbox.size();
        // Advances the main looper clock by 61 seconds before the resend is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(otp, "কোড পাননি? আবার পাঠান");
        idleUntil(() -> server.outbox.size() > mails);
        // The first code is expected to be refused once a new one has been mailed; only the newest
        // code then verifies.
        fill(otp, first);
        tap(otp, "যাচাই করে অ্যাকাউন্ট খুলুন");
        waitText(otp, "কোডটি সঠিক নয়");
        fill(otp, mailedCode());
        tap(otp, "যাচাই করে অ্যাকাউন্ট খুলুন");
        assertEquals(MainActivity.class, after(otp).getClass());
    }

    @Test public void wrongPasswordShowsServerMessageThenLoginWorks() throws Exception {
        JSONObject u = user("রুমা");
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "wrong-pass");
        assertTrue(masked(login, 1));
        tap(login, "লগইন করুন");
        waitText(login, "ইউজারনেম বা পাসওয়ার্ড সঠিক নয়।");
        fill(login, null, "secret123");
        tap(login, "লগইন করুন");
        assertEquals(MainActivity.class, after(login).getClass());
        assertTrue(Session.loggedIn(login));
    }

    @Test public void suspendedUserCannotLogIn() throws Exception {
        JSONObject u = user("স্থগিত");
        // Setting the flag directly on u, with no request, only works because the test treats u as
        // the server's own stored record.
        u.put("suspended", true);
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "secret123");
        tap(login, "লগইন করুন");
        waitText(login, "আপনার অ্যাকাউন্ট স্থগিত আছে।");
        assertFalse(Session.loggedIn(login));
    }

    @Test public void passwordResetWithMailedCodeSetsNewPassword() throws Exception {
        JSONObject u = user("ভুলো মন");
        Activity reset = after(clicked(start(LoginActivity.class, null), "পাসওয়ার্ড ভুলে গেছেন?"));
        fill(reset, u.getString("email"));
        tap(reset, "যাচাই কোড পাঠান");
        Activity otp = after(reset);
        fill(otp, mailedCode(), "newpass77", "newpass77");
        assertTrue(masked(otp, 1));
        tap(otp, "পাসওয়ার্ড বদলে লগইন করুন");
        assertEquals(MainActivity.class, after(otp).getClass());
        Session.clear(otp);
        Activity login = start(LoginActivity.class, null);
        fill(login, u.getString("username"), "newpass77");
        tap(login, "লগইন করুন");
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
        // Putting the old token back after logout shows the server revoked it: /me with that token
        // must return 401. The token is cleared again afterwards.
        Api.token = token;
        // A one-element array lets the anonymous callback write the status that idleUntil waits
        // on.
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
        // A token the server doesn't know makes the main screen's /me call fail, and the app is
        // expected to return to the login screen.
        Session.save(RuntimeEnvironment.getApplication(), "not-a-token", null);
        MainActivity main = start(MainActivity.class, null);
        assertEquals(LoginActivity.class, after(main).getClass());
        assertFalse(Session.loggedIn(main));
    }

    @Test public void settingsSavedAndReadBack() throws Exception {
        JSONObject u = signIn("নাসিমা");
        Activity s = start(SettingsActivity.class, null);
        waitText(s, "@" + u.getString("username"));
        // The twelfth field is the new password; nulls are passed for the fields this test doesn't
        // change.
        fill(s, "নাসিমা খাতুন", null, "কবিতা লিখি", null, null, null, null, null, null, null, null, "newpass88");
        // Toggling the first switch is expected to turn on the data saver checked below.
        all(s.getWindow().getDecorView(), Switch.class, new ArrayList<>()).get(0).performClick();
        tap(s, "সেভ করুন");
        idleUntil(() -> "সেভ হয়েছে, পাসওয়ার্ডও বদলেছে".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("সেভ হয়েছে, পাসওয়ার্ডও বদলেছে", ShadowToast.getTextOfLatestToast());
        // Reads the password on u to see the change recorded on the server.
        assertEquals("newpass88", u.getString("password"));
        assertTrue(Prefs.dataSaver(s));
        // A fresh settings screen with an empty intent has to load the saved name and bio again.
        Activity again = start(SettingsActivity.class, new Intent());
        waitText(again, "কবিতা লিখি");
        waitText(again, "নাসিমা খাতুন");
    }
}
