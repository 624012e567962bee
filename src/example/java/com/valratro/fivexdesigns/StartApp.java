/*
 * Runs the app's start in Robolectric with native graphics, so the window can be drawn into real
 * pixels. The test starts the server through its base class, builds StartActivity, moves the main
 * looper past its delay, and then builds the next screen from the intent it captured. A short wait
 * in real time lets background answers arrive before the screen is printed and drawn.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example, not part of the test run: starts the image server stand-in at the
 * server_url setting, launches StartActivity, lets its one-second delay run into the screen it
 * opens, prints that screen and writes a picture of its window to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        startServer();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Only the paused main looper's clock moves here, so the start screen's delayed task runs
        // at once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(start).getNextStartedActivity();
        // Robolectric records a started activity but does not launch it, so the next screen is
        // built from that intent and keeps its extras.
        Activity screen = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // Forty rounds of 50 ms give about two seconds for network threads, and each idle runs
        // whatever they posted to the main thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("StartActivity finished: " + start.isFinishing()
                + "; reached " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        // The decor view already has its laid-out size, because setup() took the activity through
        // to resumed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
