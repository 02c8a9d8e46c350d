package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

/**
 * Unit conversions and bitmap helpers. World units are the units of the layers' and the particle
 * group's projections, centred on the view with y pointing up; one is the size of a pixel, so the
 * particle systems may mix world radii with pixel sizes.
 */
public final class CommonUtil {
    private static final float PIXELS_PER_WORLD_UNIT = 1.0f;

    private CommonUtil() {
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pxToWorld(float px) {
        return px / PIXELS_PER_WORLD_UNIT;
    }

    /** A bitmap of the given size filled with color. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
