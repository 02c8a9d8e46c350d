/*
 * Builds a minimal lockscreen screen around the particle plug-in and relays touches to it.
 * onCreate gets the effect container and bridge from ParticleLockscreen, stacks cover, lock view,
 * effect view and drag layer in one FrameLayout, then attaches the bridge to the container's view
 * and renderer. From then on the drag layer passes each down, move and up to the bridge and, after
 * each of its draws, calls the container's postDispatchDraw. onDestroy releases the bridge, the
 * container's state and the lock sound.
 */
package com.obvalix.particle.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.particle.ParticleLockscreen;
import com.obvalix.particle.R;

/**
 * An example host that does the lockscreen host app's part and no more: it lays out a wallpaper
 * cover, a lock view and a drag layer, shows the plug-in's effect view over the cover and feeds it
 * the drag layer's touches.
 */
public class ExampleHostActivity extends Activity {
    /** The drag distance past which a release unlocks. */
    private static final float UNLOCK_THRESHOLD_DP = 150.0f;

    /**
     * Package-private so that the tests in this package can reach the container, bridge and drag
     * layer directly.
     */
    EffectContainer container;
    EffectBridge bridge;
    DragLayer dragLayer;
    private SoundPool lockSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParticleLockscreen lockscreen = new ParticleLockscreen(this, this);

        View cover = new View(this);
        Bitmap wallpaper = CommonUtil.createBitmap(CommonUtil.getScreenWidth(this), CommonUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888, Color.rgb(30, 60, 110));
        cover.setBackground(new BitmapDrawable(getResources(), wallpaper));
        TextView lockView = new TextView(this);
        lockView.setText(R.string.example_lock_text);
        lockView.setTextColor(Color.WHITE);
        lockView.setTextSize(24.0f);
        dragLayer = new DragLayer(this);

        // The container takes the cover and lock view before they are added to the layout; the
        // last argument before the cover is the unlock threshold in pixels.
        container = lockscreen.getEffectContainer(this, lockView, 0.0f, CommonUtil.dpToPx(this, UNLOCK_THRESHOLD_DP), cover);
        FrameLayout root = new FrameLayout(this);
        // The views are added bottom to top, so the drag layer ends up above everything and
        // receives all touches, and the effect view sits over both the cover and the lock view.
        root.addView(cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(lockView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(container.getEffectView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(dragLayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);

        // The bridge is handed the drag layer so it can post that layer's draw-callback runnables,
        // and is attached only after the effect view is in the layout.
        bridge = lockscreen.getEffectBridge(dragLayer, container.getRenderer());
        bridge.attach(container.getEffectView(), container.getRenderer());

        lockSound = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        // The sound plays as soon as loading finishes, so the lock sound is heard once each time
        // the activity is created.
        lockSound.setOnLoadCompleteListener((pool, soundId, status) -> pool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f));
        lockSound.load(this, lockscreen.getLockSoundResourceId(), 1);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs bridge, then container, then sound pool, all before super.onDestroy().
        bridge.release();
        container.clearState();
        lockSound.release();
        super.onDestroy();
    }

    /** The host's drag layer: hands its touches to the bridge and tells the container it drew. */
    class DragLayer extends LockDragLayerEffect {
        DragLayer(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    bridge.emitAt(event.getX(), event.getY(), event.getPressure());
                    break;
                case MotionEvent.ACTION_MOVE:
                    bridge.moveTo(event.getX(), event.getY(), event.getPressure());
                    break;
                case MotionEvent.ACTION_UP:
                    bridge.stopAt(event.getX(), event.getY(), event.getPressure());
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // super.draw runs any listener queued through enqueueRunnable first, so the container
            // hears of the draw only after that listener has run.
            super.draw(canvas);
            container.postDispatchDraw(canvas, 0);
        }
    }
}
