package com.obvalix.common.gl;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/** What a GLView needs of its renderer. */
public interface RenderConfig {
    /** The view whose GL thread runs this renderer. */
    void attachView(GLSurfaceView view);

    boolean touchDown(float x, float y, float pressure);

    boolean touchMove(float x, float y, float pressure);

    void touchUp(float x, float y, float pressure);

    boolean handleHoverEvent(MotionEvent event);

    /** Tears the renderer down once its view is gone. */
    void release();
}
