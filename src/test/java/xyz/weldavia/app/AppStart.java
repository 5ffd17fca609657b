/*
 * The app's start (README): plays Android's part under Robolectric. It starts the stub server, launches
 * the launcher activity from the launcher intent, follows each screen the app starts, saves a PNG of each
 * under target/screens/ and prints the texts on it. With -Dlogin=USER:PASSWORD it signs in through the
 * login form and shows each tab of the main screen and the hub. Runs only through the start command.
 */
package xyz.weldavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    private int shots;

    @Test public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity a = show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a = show(next(a));
        String login = System.getProperty("login", "");
        if (login.isEmpty()) return;
        fill(a, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        click(a, "লগইন করুন");
        Activity from = a;
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) show(next(a));
        for (int tab = 1; tab < 5; tab++) {
            main.switchTab(tab);
            show(main);
        }
        main.startActivity(new Intent(main, HubActivity.class));
        show(next(main));
    }

    /** Lets the screen load, then saves its PNG and prints its texts. */
    private Activity show(Activity a) throws Exception {
        idleUntil(() -> all(a.getWindow().getDecorView(), ProgressBar.class, new ArrayList<>()).stream().noneMatch(ProgressBar::isIndeterminate));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        List<TextView> texts = all(decor, TextView.class, new ArrayList<>());
        StringBuilder sb = new StringBuilder("== " + png + "\n");
        for (TextView t : texts) if (t.getText().length() > 0) sb.append("  ").append(t.getText()).append('\n');
        System.out.print(sb);
        return a;
    }
}
