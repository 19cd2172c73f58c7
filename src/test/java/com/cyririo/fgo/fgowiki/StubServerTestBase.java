package com.cyririo.fgo.fgowiki;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.io.FileOutputStream;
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
     * Native graphics sets up its JNI tables on first use, which fails on the app's download
     * threads: decode a file on the main thread first.
     */
    @Before
    public void warmUpGraphics() throws Exception {
        File png = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
    }

    /** Runs the main looper, where the app's callbacks land, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
