package com.obvalix.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The host's drag layer. An effect stores a listener in pendingState and posts enqueueRunnable,
 * which has the listener called once the layer has drawn its next frame, or
 * enqueueImmediatelyRunnable, which calls it at once.
 */
public class LockDragLayerEffect extends View {
    public OnFinishDrawingListener pendingState;
    private OnFinishDrawingListener afterDrawListener;

    public final Runnable enqueueRunnable = new Runnable() {
        @Override
        public void run() {
            afterDrawListener = pendingState;
            invalidate();
        }
    };

    public final Runnable enqueueImmediatelyRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingState != null) {
                pendingState.onFinishDrawing();
            }
        }
    };

    public LockDragLayerEffect(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        OnFinishDrawingListener listener = afterDrawListener;
        afterDrawListener = null;
        if (listener != null) {
            listener.onFinishDrawing();
        }
    }

    public interface OnFinishDrawingListener {
        void onFinishDrawing();
    }
}
