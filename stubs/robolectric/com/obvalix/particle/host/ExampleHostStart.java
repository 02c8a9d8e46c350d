/*
 * The start of the example host: Robolectric is the Android host here, and the GL-thread stand-in
 * (ShadowGLSurfaceViewStandIn) drives the renderer. It boots ExampleHostActivity, draws its window
 * as a display would, drags a finger past the unlock threshold and lets go, then prints the view
 * tree and what the renderer logged, and writes a screenshot of the activity.
 */
package com.obvalix.particle.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostStart {
    private static final String SCREENSHOT = "target/example-host.png";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleHostStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        ExampleHostActivity activity = controller.get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        frames(window, screen, 1);
        System.out.println("View tree:");
        printTree(window, "  ");

        float x = window.getWidth() * 0.5f;
        float y = window.getHeight() * 0.3f;
        touch(activity.dragLayer, MotionEvent.ACTION_DOWN, x, y);
        frames(window, screen, 10);
        for (int step = 1; step <= 10; step++) {
            touch(activity.dragLayer, MotionEvent.ACTION_MOVE, x, y + step * 25);
            frames(window, screen, 1);
        }
        touch(activity.dragLayer, MotionEvent.ACTION_UP, x, y + 250);
        frames(window, screen, 40);

        System.out.println("Pressed at (" + x + ", " + y + "), dragged 250 px down and let go. The renderer logged:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("quilt ParticleRenderer")) {
            System.out.println("  " + item.msg);
        }
        try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the activity (the GL surface stays empty: no GPU runs here): " + SCREENSHOT);
        controller.pause().stop().destroy();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Lets count vsyncs pass, drawing the window after each as the display does. */
    private static void frames(View window, Bitmap screen, int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(screen));
        }
    }

    private static void printTree(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + " at " + view.getLeft() + "," + view.getTop());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
