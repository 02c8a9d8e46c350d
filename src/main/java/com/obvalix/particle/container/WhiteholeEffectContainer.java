/*
 * Hosts the particle GL view and its renderer for the lockscreen effect, and gives the renderer
 * one snapshot of the screen. The constructor builds a ParticleRenderer and a ParticleView that
 * draws only on request. The first postDispatchDraw composes the background drawable, and the lock
 * view's drawing cache when allowed, into cachedBitmap. The first pass with imageUploaded false
 * uploads that bitmap to the renderer and requests a frame. reset clears the renderer and drops
 * the cached bitmap so the next draw captures again.
 */
package com.obvalix.particle.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.obvalix.particle.render.ParticleRenderer;
import com.obvalix.particle.render.ParticleView;
import com.xlocker.core.sdk.LogUtil;

public class WhiteholeEffectContainer extends com.obvalix.common.lockscreen.BaseEffectContainer {
    private ParticleView view;
    private ParticleRenderer renderer;
    /**
     * Null until a capture succeeds and again after reset; while set, postDispatchDraw skips
     * capturing.
     */
    private Bitmap cachedBitmap = null;

    public WhiteholeEffectContainer(Context context, View dragLockView, float unlockAreaX, float unlockAreaY, View coverView) {
        super(context, dragLockView, unlockAreaX, unlockAreaY, coverView);
        initView(context, unlockAreaX, unlockAreaY);
    }

    @Override
    public void reset() {
        super.reset();
        renderer.reset();
        cachedBitmap = null;
    }

    // Only an already cached bitmap is returned; a fresh capture is stored in cachedBitmap and null is returned.
    private Bitmap captureBackground(int position) {
        Bitmap capturedBitmap = null;
        if (cachedBitmap == null) {
            BitmapDrawable backData = getBackgroundDrawable();
            if (backData == null) {
                LogUtil.i("WhiteholeEffectContainerImpl", "postDispatchDraw - mBGDrawable is null");
            } else {
                Bitmap backBitmap = backData.getBitmap();
                Bitmap backgroundCopy = backBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Bitmap composedBitmap = Bitmap.createBitmap(backgroundCopy);
                // The lock view is layered on only for position 0 and only while it is flagged
                // visible; other positions cache the plain background.
                if (position == 0 && lockView != null && lockViewVisible) {
                    // The view is made visible so that buildDrawingCache produces a bitmap of its
                    // content.
                    lockView.setVisibility(View.VISIBLE);
                    lockView.buildDrawingCache();
                    Bitmap lockScreenBitmap = lockView.getDrawingCache(false);

                    if (lockScreenBitmap != null) {
                        Bitmap copyLockscreenBitmap = Bitmap.createBitmap(lockScreenBitmap);

                        Point lockScreenOffset = new Point();
                        // getViewOffset fills the point used as the lock view bitmap's top-left
                        // corner on the composed image.
                        getViewOffset(lockView, lockScreenOffset);
                        Canvas canvas = new Canvas(composedBitmap);

                        int flags = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
                        Paint paint = new Paint(flags);
                        canvas.drawBitmap(copyLockscreenBitmap, lockScreenOffset.x, lockScreenOffset.y, paint);

                        // Detaches the canvas from the composed bitmap once the lock view has been
                        // drawn into it.
                        canvas.setBitmap(null);
                    }
                    if (!lockViewVisible) {
                        lockView.setVisibility(View.INVISIBLE);
                    }
                }
                // Cached even when no lock view was drawn, so later passes reuse this exact image.
                cachedBitmap = composedBitmap;
            }
        } else {
            capturedBitmap = cachedBitmap;
        }

        return capturedBitmap;
    }

    @Override
    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    @Override
    public View getEffectView() {
        return view;
    }

    @Override
    public void postDispatchDraw(Canvas canvas, int position) {
        // Capture runs only while nothing is cached, so the screen is snapshotted once per reset
        // rather than on every draw.
        if (cachedBitmap == null) {
            captureBackground(position);
        }

        // imageUploaded is set even when no bitmap exists. If the background drawable was null,
        // nothing is uploaded on later passes while the flag stays true.
        if(!imageUploaded) {
            if (cachedBitmap != null) {
                renderer.setLockScreenImage(cachedBitmap);
                view.requestRender();
            }

            imageUploaded = true;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void clearState() {
        if( renderer != null ) {
            renderer.clearState();
        }
    }

    private boolean initView(Context context, float unlockAreaX, float unlockAreaY) {
        renderer = new ParticleRenderer(context, unlockAreaX, unlockAreaY);
        view = new ParticleView(context, renderer);

        if(view == null){
            LogUtil.i("WhiteholeEffectContainerImpl", "init() - mWhiteholeView is null");
        } else {
            // Requests an OpenGL ES 2.0 context, which the renderer's shader programs need.
            view.setEGLContextClientVersion(2);
            // 8 bits for each of red, green, blue and alpha, a 16-bit depth buffer and no stencil
            // buffer.
            view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // A translucent surface lets transparent GL pixels show the views beneath.
            view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            view.setRenderer(renderer);
            // Frames are drawn only on requestRender, as postDispatchDraw does after an upload.
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            view.setVisibility(View.VISIBLE);
            view.setWindowTypeEx(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        }

        return true;
    }
}
