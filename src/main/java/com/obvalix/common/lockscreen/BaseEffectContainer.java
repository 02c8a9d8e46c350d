package com.obvalix.common.lockscreen;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/** The host's views that an effect container captures its background from. */
public abstract class BaseEffectContainer implements EffectContainer {
    protected final Context context;
    /** The drag lock view. */
    protected final View lockView;
    protected final View coverView;
    /** Whether the lock view is meant to be seen: it was visible when the container was made. */
    protected boolean lockViewVisible;
    /** Whether the captured background has been handed to the renderer since the last reset. */
    protected boolean imageUploaded;

    public BaseEffectContainer(Context context, View dragLockView, float unlockAreaX, float unlockAreaY, View coverView) {
        this.context = context;
        this.lockView = dragLockView;
        this.coverView = coverView;
        this.lockViewVisible = dragLockView != null && dragLockView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void reset() {
        imageUploaded = false;
    }

    /** The wallpaper behind the lock screen: the cover view's bitmap background, or null. */
    protected BitmapDrawable getBackgroundDrawable() {
        Drawable background = coverView != null ? coverView.getBackground() : null;
        return background instanceof BitmapDrawable ? (BitmapDrawable) background : null;
    }

    /** Where the view's pixels sit in the captured background: its offset from the cover view. */
    protected void getViewOffset(View view, Point offset) {
        int[] viewLocation = new int[2];
        int[] coverLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        coverView.getLocationInWindow(coverLocation);
        offset.set(viewLocation[0] - coverLocation[0], viewLocation[1] - coverLocation[1]);
    }
}
