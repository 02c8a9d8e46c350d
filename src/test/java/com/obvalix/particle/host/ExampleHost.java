package com.obvalix.particle.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.particle.render.ParticleRenderer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The example host under test: its activity, the display's frames and the finger. */
class ExampleHost {
    final ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class);
    ExampleHostActivity activity;
    ParticleRenderer renderer;
    private Bitmap screen;

    /** Runs onCreate only: the views are not laid out, so no surface exists yet. */
    ExampleHost create() {
        activity = controller.create().get();
        renderer = (ParticleRenderer) activity.container.getRenderer();
        return this;
    }

    /** Shows the activity; the GL-thread stand-in brings the surface up. */
    ExampleHost show() {
        controller.start().resume().visible();
        idle(16);
        return this;
    }

    View window() {
        return activity.getWindow().getDecorView();
    }

    /** Draws the window once, as the display does after a vsync. */
    void drawWindow() {
        if (screen == null) {
            screen = Bitmap.createBitmap(window().getWidth(), window().getHeight(), Bitmap.Config.ARGB_8888);
        }
        window().draw(new Canvas(screen));
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets vsyncs pass for about millis, drawing the window after each. */
    void frames(long millis) {
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            drawWindow();
        }
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A press at x, y whose overlay is shown, with the press animation over. */
    void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(400);
    }

    <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    <T> T layer(String name) {
        return field(renderer, name);
    }

    boolean visible(String layerName) {
        return field(layer(layerName), "visible");
    }
}
