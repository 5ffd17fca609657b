/*
 * The app's start and the shared screen plumbing: the launcher intent leads through the splash to the
 * login form, and a Common.fetch screen shows the error box when the server can't be reached, whose retry
 * loads the screen again.
 */
package xyz.weldavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class StartTest extends AppTestBase {
    @Test public void launcherLeadsThroughSplashToLogin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity login = next(splash);
        assertEquals(LoginActivity.class, login.getClass());
        waitText(login, "লগইন করুন");
    }

    @Test public void fetchShowsErrorBoxAndRetryLoadsAgain() throws Exception {
        signIn("রিতা");
        int port = Integer.parseInt(server.base().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        Activity a;
        try {
            a = start(SettingsActivity.class, null);
            waitText(a, "ইন্টারনেট সংযোগ পাওয়া যাচ্ছে না");
        } finally {
            server.start(port);
        }
        click(a, "আবার চেষ্টা করুন");
        waitText(a, "রিতা");
        assertNull(find(a.getWindow().getDecorView(), "আবার চেষ্টা করুন"));
    }
}
