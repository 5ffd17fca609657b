/*
 * Gates the app behind the system biometric or device-credential prompt, using static state shared
 * by three entry points. A one-time lifecycle hook re-locks after the app has spent at least 60
 * seconds in the background, lockOnStart prompts at once for a starting screen, and gateWallet
 * prompts before running wallet code. All three go through authenticate, which sets promptShowing
 * while a prompt is up so the entry points do not stack a second prompt. When the device cannot
 * authenticate, authenticate treats it as unlocked, and callers learn the outcome only through Cb.
 */
package xyz.weldavia.app;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class AppLock {
    private AppLock() {}

    /**
     * Reports whether the system says the device can authenticate right now; a missing service, an
     * exception or any result other than success counts as unavailable, which authenticate turns
     * into an immediate unlock.
     */
    public static boolean available(Activity a) {
        if (Build.VERSION.SDK_INT < 28) return false;
        try {
            BiometricManager bm = (BiometricManager) a.getSystemService("biometric");
            if (bm == null) return false;
            int r;
            // From API 30 the check matches what authenticate allows on the prompt, weak
            // biometrics or the screen-lock credential; older versions ask only about biometrics.
            if (Build.VERSION.SDK_INT >= 30) r = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            else r = bm.canAuthenticate();
            return r == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) { return false; }
    }

    /**
     * Receives the outcome of authenticate: onUnlocked on success or when no prompt can be shown,
     * onDenied on cancel, error or the negative button.
     */
    public interface Cb { void onUnlocked(); void onDenied(); }

    /**
     * Time the last started screen stopped, in epoch milliseconds; 0 means no re-lock is pending,
     * and each successful unlock resets it to 0.
     */
    private static long backgroundedAt = 0;
    private static boolean promptShowing = false;
    private static boolean lifecycleHooked = false;
    /**
     * Number of screens currently between start and stop; 0 means the app is in the background.
     */
    private static int startedCount = 0;

    /** App-wide lifecycle hook: if the app was backgrounded for at least 60 s, re-lock by
     *  prompting auth when any Activity next starts. Quick app-switches (< 60 s) never show the prompt. */
    public static void hookLifecycle(final Activity a) {
        // Register the app-wide ActivityLifecycleCallbacks only once.
        if (lifecycleHooked) return;
        lifecycleHooked = true;
        a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity act) {
                // The count is read before the increment below, so 0 here means the first screen
                // is returning from the background. Example: the last screen stopped at 1,000 ms
                // and one starts at 62,000 ms; 61,000 ≥ 60,000, so the prompt shows, while a start
                // at 50,000 ms would not.
                if (startedCount == 0 && backgroundedAt > 0 && (System.currentTimeMillis() - backgroundedAt) >= 60000
                    && Prefs.appLock(act) && !promptShowing) {
                    authenticate(act, "গল্পবাড়ি আনলক করুন", new Cb() {
                        public void onUnlocked() { backgroundedAt = 0; }
                        // Denial here closes every screen in the task, not just the one that
                        // started.
                        public void onDenied() { act.finishAffinity(); }
                    });
                }
                startedCount++;
            }
            public void onActivityStopped(Activity act) {
                // Clamped at 0 so an unmatched stop cannot drive the count negative and hide the
                // next return from the background.
                startedCount = Math.max(0, startedCount - 1);
                if (startedCount == 0) backgroundedAt = System.currentTimeMillis();
            }
            public void onActivityCreated(Activity a1, Bundle b) {}
            public void onActivityResumed(Activity a1) {}
            public void onActivityPaused(Activity a1) {}
            public void onActivitySaveInstanceState(Activity a1, Bundle b) {}
            public void onActivityDestroyed(Activity a1) {}
        });
    }

    /** Prompt right away if App Lock is enabled, stamping the background time until the unlock succeeds. */
    public static void lockOnStart(final Activity a) {
        if (!Prefs.appLock(a) || promptShowing) return;
        backgroundedAt = System.currentTimeMillis();
        authenticate(a, "গল্পবাড়ি আনলক করুন", new Cb() {
            public void onUnlocked() { backgroundedAt = 0; }
            // Unlike the lifecycle hook, denial here finishes only this screen.
            public void onDenied() { a.finish(); }
        });
    }

    /** Gate wallet access: no App Lock → run now; App Lock on → prompt first. */
    public static void gateWallet(final Activity a, final Runnable proceed) {
        // Without App Lock the action runs at once on the calling thread; with it, proceed runs
        // later from the prompt callback, and denial only shows a message.
        if (!Prefs.appLock(a)) { proceed.run(); return; }
        authenticate(a, "ওয়ালেট খুলতে যাচাই করুন", new Cb() {
            public void onUnlocked() { proceed.run(); }
            public void onDenied() { Common.toast(a, "যাচাই হয়নি — ওয়ালেট খোলা হয়নি"); }
        });
    }

    /** Show the system biometric / device-credential prompt. Calls cb.onUnlocked on success OR whenever
     *  biometrics are unavailable (so the app never hard-locks the user out). */
    public static void authenticate(final Activity a, String title, final Cb cb) {
        // Both unavailable paths call onUnlocked immediately without ever setting promptShowing.
        if (Build.VERSION.SDK_INT < 28 || !available(a)) { cb.onUnlocked(); return; }
        promptShowing = true;
        // Runs every prompt callback on the activity's UI thread, so Cb implementations may touch
        // views.
        final Executor ex = new Executor() { public void execute(Runnable r) { a.runOnUiThread(r); } };
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
            .setTitle(title)
            .setSubtitle("ফিঙ্গারপ্রিন্ট / মুখ বা ফোনের PIN দিয়ে যাচাই করুন");
        // From API 30 device credentials are allowed and no negative button is set, since the
        // platform rejects one combined with device credential; before 30 the builder needs a
        // negative button, and a tap on it counts as denial.
        if (Build.VERSION.SDK_INT >= 30) b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        else b.setNegativeButton("বাতিল", ex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { promptShowing = false; cb.onDenied(); }
        });
        try {
            b.build().authenticate(new CancellationSignal(), ex, new BiometricPrompt.AuthenticationCallback() {
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { promptShowing = false; cb.onUnlocked(); }
                // Any error, including the user cancelling the prompt, clears promptShowing and
                // counts as denial.
                public void onAuthenticationError(int code, CharSequence msg) { promptShowing = false; cb.onDenied(); }
            });
        } catch (Exception e) { promptShowing = false; cb.onUnlocked(); } // prompt failed to show → don't trap the user
    }
}
