/*
 * Helpers that the other tests reuse, plus one test of their own. launch runs the splash screen
 * under Robolectric until it starts the next activity, then builds that activity from the same
 * intent. screenOf renders a window to a bitmap. Robolectric keeps static fields between tests in
 * one JVM, so launch clears StageView's shared state first. The start test combines both helpers
 * and writes the picture to disk.
 */
package ar.com.ixreza.bananadressup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import ar.com.ixreza.bananadressup.library.DressUpActivitySVG;
import ar.com.ixreza.bananadressup.library.SplashScreen;
import ar.com.ixreza.bananadressup.view.StageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the launcher opens SplashScreen, which loads the items and the
 * sounds and opens the dress-up screen. Run alone, it saves that screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Kept so that tests can inspect the splash screen after launch returns.
     */
    public static SplashScreen splash;

    /** Starts the app from the splash screen, as a new process, and returns the dress-up screen. */
    public static DressUpActivitySVG launch() throws InterruptedException {
        // Cleared so that the splash screen loads the actor, the sound manager and the handler
        // again instead of reusing those of an earlier test.
        StageView.actor = null;
        ReflectionHelpers.setStaticField(StageView.class, "soundManager", null);
        ReflectionHelpers.setStaticField(StageView.class, "handler", null);

        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        // Polls up to 3000 times, about 30 s. The real sleep gives work off the main thread time
        // to run, and idle runs what was posted to the main looper. If nothing starts, next stays
        // null and the test fails.
        for (int wait = 0; next == null && wait < 3000; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(DressUpActivitySVG.class.getName(), next.getComponent().getClassName());
        // The intent the splash screen sent is passed on, so the dress-up screen receives whatever
        // extras it carried.
        return Robolectric.buildActivity(DressUpActivitySVG.class, next).setup().get();
    }

    /** Draws what the activity shows. */
    public static Bitmap screenOf(DressUpActivitySVG activity) {
        final View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height would make createBitmap
        // throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        final DressUpActivitySVG activity = launch();
        // The path is relative to the working directory.
        final FileOutputStream out = new FileOutputStream("target/start.png");
        screenOf(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
