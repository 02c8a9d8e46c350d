package com.obvalix.common.lockscreen;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

/** What the host holds of an effect: its view and renderer, and the calls it makes on them. */
public interface EffectContainer {
    GLSurfaceView.Renderer getRenderer();

    View getEffectView();

    /** Called by the host after its drag layer has drawn; position 0 is the lock screen. */
    void postDispatchDraw(Canvas canvas, int position);

    void reset();

    void onPause();

    void clearState();
}
