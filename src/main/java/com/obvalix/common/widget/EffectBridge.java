package com.obvalix.common.widget;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

/** How the host drives an effect: attached to the effect view and renderer, then fed touches. */
public interface EffectBridge {
    void attach(View view, GLSurfaceView.Renderer renderer);

    void emitAt(float x, float y, float z);

    void moveTo(float x, float y, float z);

    void stopAt(float x, float y, float z);

    /** Shows the bitmap as an icon at x, y; the next press is centred on it. */
    void emitTexturedAt(Bitmap bitmap, float x, float y);

    boolean isActive();

    void release();
}
