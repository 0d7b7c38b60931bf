/*
 * Finds the app's launcher activity through the package manager and starts it under Robolectric.
 * It then advances the paused main looper by seven seconds of simulated time, draws the window's
 * decor view into a bitmap and writes it as a PNG. The order matters: setup lays the view out,
 * which gives it its size, and the looper must run before drawing so that the picture shows the
 * screen as it is after the delay.
 */
package com.SytaRix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app from its manifest launcher, lets the loading screen end and writes
 * target/screens/start.png. Not part of the test run (its name does not end in Test):
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent names its activity only by class name, so the class is loaded by
        // reflection and narrowed with asSubclass, which throws ClassCastException if that class
        // is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // idleFor moves the main looper's clock forward and runs each message that falls due
        // within those seven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view's width or height is zero, so this depends on
        // setup having laid the view out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File out = new File("target/screens/start.png");
        // Creates target/screens when it is missing; otherwise the FileOutputStream below would
        // fail with FileNotFoundException.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Start screen written to " + out.getAbsolutePath());
    }
}
