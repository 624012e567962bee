package com.valratro.fivexdesigns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fivex.sunset.photo.editor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import imageserver.ImageServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the image server stand-in at the server_url setting, and waiting for
 * work that the app's threads (HTTP, image loader, AsyncTask) post back to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ImageServer server;

    /** The port of the server_url setting. */
    protected static int port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
    }

    protected void startServer() throws IOException {
        server = ImageServer.start(new File("stubs/server/data"), port());
    }

    /** No active network, as a device has with its connections off. */
    protected static void goOffline() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The loader is a singleton set up by the first app of the run: each test's app sets it up
     * anew.
     */
    @After
    public void tearDownApp() {
        ImageLoader.getInstance().destroy();
        if (server != null) server.stop();
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
