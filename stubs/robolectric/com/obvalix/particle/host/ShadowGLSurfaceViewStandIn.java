/*
 * Stand-in for the GL thread and the surface of a GLSurfaceView under Robolectric, where no GPU
 * runs and the real GLThread never calls its renderer. Once the view has a size it calls the
 * renderer's onSurfaceCreated and onSurfaceChanged once; queued events run in order before the
 * next frame; requestRender schedules one onDrawFrame a vsync later on the main looper. GLES20
 * stays Robolectric's, whose calls do nothing.
 */
package com.obvalix.particle.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewStandIn extends ShadowGLSurfaceView {
    private static final long VSYNC_MS = 16;

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> events = new ArrayList<>();
    private boolean surfaceReady;
    private boolean renderRequested;
    private boolean frameScheduled;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!surfaceReady && right > left && bottom > top) {
                    surfaceReady = true;
                    handler.post(() -> createSurface(right - left, bottom - top));
                }
            }
        });
    }

    private void createSurface(int width, int height) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        // Like the real GL thread, the first frame is drawn once the surface has its size.
        requestRender();
    }

    /** Frames are drawn on request only, as in RENDERMODE_WHEN_DIRTY, which the project sets. */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        events.add(event);
        scheduleFrame();
    }

    @Implementation
    protected void requestRender() {
        renderRequested = true;
        scheduleFrame();
    }

    private void scheduleFrame() {
        if (!frameScheduled) {
            frameScheduled = true;
            handler.postDelayed(this::frame, VSYNC_MS);
        }
    }

    private void frame() {
        frameScheduled = false;
        if (!surfaceReady) {
            return;
        }
        while (!events.isEmpty()) {
            events.remove(0).run();
        }
        if (renderRequested) {
            renderRequested = false;
            renderer.onDrawFrame(null);
        }
    }
}
