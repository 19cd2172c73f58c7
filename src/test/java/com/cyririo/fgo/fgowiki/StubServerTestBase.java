package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server once and routes the app's http:// requests to it.
 */
public abstract class StubServerTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0).routeJvm();
        }
    }

    /**
     * Starts each test on the seed's data. Native graphics sets up its JNI tables on first use,
     * which fails on the app's download threads: decode a file on the main thread first.
     */
    @Before
    public void warmUpGraphics() throws Exception {
        server.store.reset();
        File png = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
        // FileProvider keeps the folders it serves in a static cache, and each test has its own
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Lets the requests a test left running finish within it, so that no late reply hands its
     * session to the next test's client.
     */
    @After
    public void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The popup a screen keeps in the named field, as the user sees it open. */
    protected static android.widget.PopupWindow popup(Object screen, String field) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (android.widget.PopupWindow) f.get(screen);
    }

    /** Taps the text of a tab's search bar, which opens SearchActivity for a result. */
    protected static org.robolectric.shadows.ShadowActivity.IntentForResult tapSearchBar(MainActivity main, int bar) {
        android.widget.TextView text = main.findViewById(bar);
        long t = android.os.SystemClock.uptimeMillis();
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 200, 10, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 200, 10, 0));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Starts the app on a new install and logs the user in. */
    protected static ActivityController<MainActivity> startLoggedIn(String loginName, String password) throws Exception {
        UserInfo.instance = null;
        ActivityController<MainActivity> main = AppStartTest.launch();
        logIn(loginName, password);
        return main;
    }

    /** Lets the app run for the given time, as a user waits before the next tap. */
    protected static void pause(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Logs in through DataUser as LoginActivity does, and waits for the start-up check. */
    protected static void logIn(String loginName, String password) throws Exception {
        new DataUser().locLogin(loginName, password, "");
        waitFor(() -> UserInfo.shared().user != null);
    }

    /** Creates the activity of the given class that from started, as the system would. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().visible();
    }

    /** Runs the main looper, where the app's callbacks land, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // the app's clock goes on, so that layout passes and delayed work run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (org.json.JSONException notYet) {
                // what the condition reads of the server's store is not there yet
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
