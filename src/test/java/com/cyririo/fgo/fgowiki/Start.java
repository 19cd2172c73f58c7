/*
 * Renders the app as a user first sees it and saves one PNG for each main tab under target/. The
 * screen size comes from the qualifier in the Config annotation, and native graphics mode lets the
 * decor view be drawn to a bitmap. For each of the four tabs the pager switches without animation,
 * the test waits for that tab's list to fill, gives images time to arrive, then draws the window
 * and writes the file.
 */
package com.cyririo.fgo.fgowiki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): with the stub server running, launches SplashActivity as the
 * launcher does, follows it to MainActivity and writes a PNG of each tab under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends StubServerTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = AppStartTest.launch().get();
        ViewPager pager = main.findViewById(R.id.fragment_container);
        View decor = main.getWindow().getDecorView();
        String[] names = {"home", "codex", "forum", "user"};
        // The user tab has no list to wait for, so its entry is 0, which waitFor takes as already
        // done.
        int[] lists = {R.id.listview_article, R.id.grid_codex, R.id.listview_threads, 0};
        for (int i = 0; i < names.length; i++) {
            pager.setCurrentItem(i, false);
            final int list = lists[i];
            waitFor(() -> list == 0 || AppStartTest.listCount(decor, list) > 0);
            // Twenty rounds of 50 ms real sleep and 100 ms of looper time let downloads finish on
            // their threads and post their images before drawing.
            for (int n = 0; n < 20; n++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            // The bitmap matches the laid-out window size set by the qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The file is written under target/, which must already exist, or FileOutputStream
            // throws.
            try (FileOutputStream out = new FileOutputStream("target/start-" + names[i] + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote target/start-" + names[i] + ".png");
        }
    }
}
