package com.obvalix.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;

/**
 * A lockscreen theme plug-in as the host app loads it: the host gets the effect container and the
 * bridge it drives the effect through.
 */
public abstract class BaseLockscreen {
    protected final Context context;
    /** The host app's context. */
    protected final Context remoteContext;

    public BaseLockscreen(Context context, Context remoteContext) {
        this.context = context;
        this.remoteContext = remoteContext;
    }

    /**
     * @param dragLockView the host's lock view, drawn into the captured background
     * @param unlockAreaY  the drag distance in pixels past which a release unlocks
     * @param coverView    the view whose bitmap background is the wallpaper behind the lock screen
     */
    public abstract EffectContainer getEffectContainer(Context context, View dragLockView, float unlockAreaX, float unlockAreaY, View coverView);

    public abstract EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayerEffect, GLSurfaceView.Renderer renderer);
}
