/*
 * Draws a press-and-drag unlock effect with OpenGL ES 2.0. A press centres a circle on the finger,
 * or on an icon set through setIcon, and dragging widens it; the release either grows the circle
 * past the screen's corners or shrinks it and fades it out. The touch methods only set flags and
 * hand their work through queueEvent to onPress, dragTo and release. drawFrame then uploads
 * pending bitmaps, steps the cancel fade and draws five layers, while four Animators share
 * currentRadius and animMode with those methods. No press starts until setLockScreenImage has
 * supplied a bitmap, and an EffectCallback decides when the particle overlay may appear.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.obvalix.common.renderer.base.BaseRenderer;
import com.obvalix.common.gl.Animator;
import com.obvalix.common.gl.AnimatorListener;
import com.obvalix.common.gl.AnimValue;
import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.gl.LayerSettings.Background;
import com.obvalix.common.gl.LayerSettings.DepthMode;
import com.obvalix.common.gl.LayerSettings.Projection;
import com.obvalix.common.gl.LayerSettings.Shape;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.TextureLayer;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.particle.R;
import com.obvalix.particle.render.ParticleConfig.UnlockState;
import com.xlocker.core.sdk.LogUtil;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * 粒子渲染器
 */
public class ParticleRenderer extends BaseRenderer {

    /**
     * 解锁动画模式
     */
    private UnlockState animMode = UnlockState.NONE;
    /**
     * 视图宽
     */
    private int viewWidth;
    /**
     * 视图高
     */
    private int viewHeight;

    /**
     * 粒子层
     */
    private ShockwaveProgram particleLayer = null;
    /**
     * 镂空图片
     */
    private BlendedTextureProgram holeLayer = null;
    /**
     * 粒子效果管理器
     */
    private ParticleEffectManager overlayLayer = null;
    /**
     * 快捷方式背景层
     */
    private ParticleSprite shortcutLayer = null;
    /**
     * 解锁音效播放器
     */
    private UnlockSoundPlayer unlockSound = null;
    /**
     * 图标图层
     */
    private TextureLayer iconLayer = null;
    /**
     * 图标位置x
     */
    private float iconX = 0.0F;
    /**
     * 图标位置y
     */
    private float iconY = 0.0F;
    /**
     * 图标或接触是否改变
     */
    private boolean iconChanged = false;
    /**
     * 是否需要重置
     */
    private boolean resetPending = true;

    /**
     * 锁屏背景图片
     */
    private Bitmap lockImage = null;
    /**
     * 锁屏背景图片已经修改
     */
    private boolean lockImageDirty = false;
    /**
     * 锁屏背景图片是否已经设置
     */
    private boolean lockImageSet = false;
    /**
     * 接触是否有效
     */
    private boolean touchActive = false;
    /**
     * 解锁时镂空扩展到的半径
     */
    private float unlockRadius = 0.0F;
    /**
     * 手指按下时候的镂空半径
     */
    private float minRadius = 0.0F;

    /**
     * Gives one extra redraw once the finger is up and no animator runs; onPress and reset set it,
     * and drawFrame clears it.
     */
    private boolean needsRedraw = true;
    /**
     * animStartTime and animPhase drive updateAnimation: phase 1 is the 450 ms particle fade after
     * a cancel, and phase 0 is idle.
     */
    private long animStartTime;
    private int animPhase;

    /**
     * Each animator keeps its listener in a field, and createAnimators also adds all four
     * animators to the animators list.
     */
    private Animator radiusAnim = null;
    private AnimatorListener radiusListener = null;

    private Animator finishAnim = null;
    private AnimatorListener finishListener = null;

    private Animator fadeAnim = null;
    private AnimatorListener fadeListener = null;

    private Animator shrinkAnim = null;
    private AnimatorListener shrinkListener = null;

    /**
     * onPress cancels every animator in this list, and drawFrame counts the running ones to decide
     * whether to keep redrawing.
     */
    ArrayList<Animator> animators = new ArrayList<>();
    /**
     * The press centre, at the finger or at the icon. dragTo and release measure radii from it,
     * and touchMove reuses it when it has to start a press.
     */
    private float touchDownX = 0.0F;
    private float touchDownY = 0.0F;
    private float density = 0.0F;
    /**
     * A radius in touch-coordinate pixels, written by dragTo, release and three animator
     * listeners; touch input never sets it below minRadius.
     */
    private float currentRadius = 0.0F;
    private ShaderProgram bgProgram = null;
    private ShaderProgram particleProgram = null;
    private ShaderProgram solidProgram = null;
    private ShaderProgram overlayProgram = null;
    private EffectCallback effectCallback;
    /**
     * Set by the listener handed to effectCallback; while it is false, drawFrame keeps the effect
     * hidden.
     */
    private boolean drawingFinished = false;
    /**
     * True from a press until advanceEffect has counted its second frame.
     */
    private boolean effectPending = false;
    private boolean effectBusy = false;
    /**
     * Records that drawFrame hid the overlay, so that it is shown again only once.
     */
    private boolean overlayReset = false;
    private boolean iconPending = false;
    private Bitmap iconBitmap = null;
    private int effectStep = 0;
    /**
     * Compared with the release radius, in the same pixels as the touch coordinates.
     */
    private float unlockThreshold;
    private AccelerateInterpolator interpolator;

    public ParticleRenderer(final Context context, float unlockAreaX, float unlockThreshold) {
        super(context);
        this.interpolator = new AccelerateInterpolator();
        this.context = context;
        this.particleLayer = new ShockwaveProgram(context, true, false, Background.TRANPARENT);
        this.holeLayer = new BlendedTextureProgram(context, true, false, Background.TRANPARENT);
        this.overlayLayer = new ParticleEffectManager(context);
        this.shortcutLayer = new ParticleSprite(context, true, false, Background.TRANPARENT);
        this.iconLayer = new TextureLayer(context, true, false, Background.TRANPARENT);
        this.unlockSound = new UnlockSoundPlayer(context);
        this.createAnimators();
        this.minRadius = CommonUtil.dpToPx(context, 50.0F);
        this.unlockThreshold = unlockThreshold;
    }

    /**
     * 将镂空半径换算为镂空图片的缩放比例
     */
    private float radiusToScale(final float radius) {
        // The scale is linear in the radius and does not depend on the hole bitmap's size. With
        // dpToPx(1) = 2, a 100 px radius gives 1.5 * 100 / 468.43 ≈ 0.32, and a radius of 0 gives
        // 0.
        return 3.0F * (0.5F / (234.21313F * CommonUtil.dpToPx(this.context, 1.0F)) * radius);
    }

    /**
     * Queued part of touchDown. It resets the gesture state, picks the press centre and restarts
     * the fade-in (0 to 1 over 500 ms) and the radius tween (35 px to minRadius over 300 ms).
     */
    private void onPress(float x, float y) {
        // Makes advanceEffect count frames from this press, and makes drawFrame hide the overlay
        // until the effect layer reports that it has drawn.
        this.effectPending = true;
        this.shortcutLayer.hide();
        this.iconLayer.hide();
        this.touchActive = true;
        this.animMode = UnlockState.NONE;
        this.setAnimPhase(0);

        // Cancelling first means a press during a release animation does not let that animation
        // keep writing the radius or the alpha.
        for (Animator animator : this.animators) {
            if (animator != null) {
                animator.cancel();
            }
        }

        // Starting at minRadius matches the lower clamp that dragTo and release apply.
        this.currentRadius = this.minRadius;
        LogUtil.i("quilt ParticleRenderer", "down, mIsIconChanged4Touch = " + this.iconChanged);
        // After setIcon the press is centred on the icon, not on the finger, and the icon with
        // its scaled background is shown.
        if (!this.iconChanged) {
            this.touchDownX = x;
            this.touchDownY = y;
        } else {
            this.touchDownX = this.iconX;
            this.touchDownY = this.iconY;
            // The background's scale grows with the radius. With the radius at 100 px it is 1 +
            // 0.1 * 100 = 11.
            float shortcutScale = 1.0F + 0.1F * this.currentRadius;
            this.shortcutLayer.setScale(shortcutScale, shortcutScale, 1.0F);
            this.shortcutLayer.show();
            this.iconLayer.show();
        }

        this.overlayLayer.updateAlpha(1.0F);
        this.overlayLayer.setCenter(this.touchDownX, this.touchDownY);
        this.overlayLayer.setProgress(0.0F, UnlockState.NONE);
        this.particleLayer.setDownPosition(this.touchDownX, this.touchDownY);
        // drawFrame overwrites this with 0 on every frame while the effect is pending; after that,
        // only dragTo and the animators set it again.
        this.particleLayer.setRadius(this.currentRadius);
        this.particleLayer.setAlpha(1.0F);
        this.holeLayer.setDownPosition(this.touchDownX, this.touchDownY);
        float scale = this.radiusToScale(this.currentRadius);
        this.holeLayer.setScale(scale, scale, 1.0F);
        // Half alpha is the base that fadeListener scales down during a cancel.
        this.holeLayer.setAlpha(0.5F);
        this.needsRedraw = true;
        this.resetPending = true;
        this.fadeAnim.setTiming(0L, 500L);
        this.fadeAnim.start(0.0F, 1.0F);
        this.radiusAnim.setTiming(0L, 300L);
        // The tween starts at 35 px whatever minRadius is, and its listener moves only
        // currentRadius and the overlay progress, not the particle or hole layers.
        this.radiusAnim.start(35.0F, this.minRadius);
        this.start();
        this.resume();
    }

    private void setAnimPhase(int phase) {
        this.animPhase = phase;
    }

    /**
     * Queued by touchMove during a press. With 3 px per dp, minRadius is 150 px, so a finger 40 px
     * from the centre still gives a radius of 150.
     */
    private void dragTo(float x, float y) {
        this.currentRadius = (float) Math.hypot(x - this.touchDownX, y - this.touchDownY);
        if (Float.compare(this.minRadius, this.currentRadius) > 0) {
            this.currentRadius = this.minRadius;
        }

        // NONE keeps the overlay in its drag state; only the animator listeners pass UNLOCK or
        // CANCEL.
        this.overlayLayer.setProgress(this.currentRadius, UnlockState.NONE);
        this.particleLayer.setRadius(this.currentRadius);
        float scale = this.radiusToScale(this.currentRadius);
        this.holeLayer.setScale(scale, scale, 1.0F);
        float shortcutScale = 1.0F + 0.1F * this.currentRadius;
        this.shortcutLayer.setScale(shortcutScale, shortcutScale, 1.0F);
    }

    /**
     * Queued by touchUp. The clamped final radius picks the outcome: with unlockThreshold at 300
     * px, a release 420 px from the centre unlocks, and one 20 px away is raised to minRadius and
     * cancels. Both branches run 400 ms animators whose listeners change the layers.
     */
    private void release(float x, float y) {
        // An icon set through setIcon centres only the next press. Afterwards presses follow the
        // finger again until a new icon is set.
        this.iconChanged = false;
        this.currentRadius = (float) Math.hypot(x - this.touchDownX, y - this.touchDownY);
        if (this.minRadius > this.currentRadius) {
            this.currentRadius = this.minRadius;
        }

        float scale = this.radiusToScale(this.currentRadius);
        this.holeLayer.setScale(scale, scale, 1.0F);
        if (this.currentRadius > this.unlockThreshold) {
            this.animMode = UnlockState.UNLOCK;
            this.unlockSound.play(0);
            this.finishAnim.setTiming(0L, 400L);
            // unlockRadius is the screen diagonal, so the radius reaches at least the farthest
            // screen corner wherever the centre lies on screen.
            this.finishAnim.start(this.currentRadius, this.unlockRadius);
            this.fadeAnim.setTiming(0L, 400L);
            this.fadeAnim.start(1.0F, 0.0F);
        } else {
            this.animMode = UnlockState.CANCEL;
            // On a cancel, finishAnim drives only the overlay progress to 0; shrinkAnim, started
            // with the same span and timing, shrinks the particle radius and the hole scale.
            this.finishAnim.setTiming(0L, 400L);
            this.finishAnim.start(this.currentRadius, 0.0F);
            this.fadeAnim.setTiming(0L, 400L);
            this.fadeAnim.start(1.0F, 0.0F);
            this.shrinkAnim.setTiming(0L, 400L);
            this.shrinkAnim.start(this.currentRadius, 0.0F);
        }

        this.touchActive = false;
    }

    private void applyLockImage() {
        // The lock image is uploaded on the next drawn frame, not in setLockScreenImage.
        if (this.lockImageDirty) {
            this.lockImageDirty = false;
            this.particleLayer.updateTexture(this.lockImage, false, true);
        }
    }

    /**
     * 按下后第二帧起通知效果层，待其绘制完成后再显示粒子效果
     */
    private void advanceEffect() {
        if (this.effectPending) {
            // Counts the frames drawn while a press is pending: the first frame after onPress
            // leaves effectStep at 1, and the second reaches 2 and hands a listener to
            // effectCallback.
            ++this.effectStep;
            if (this.effectStep >= 2) {
                // Cleared before the enqueue so that the overlay stays hidden until this press's
                // listener runs, even if an earlier press had already finished drawing.
                this.drawingFinished = false;
                this.effectCallback.enqueue(new LockDragLayerEffect.OnFinishDrawingListener() {

                    @Override
                    public void onFinishDrawing() {
                        ParticleRenderer.this.drawingFinished = true;
                    }
                });
                // Clearing effectPending ends the counting, so drawFrame then waits only on
                // drawingFinished.
                this.effectStep = 0;
                this.effectPending = false;
                this.effectBusy = false;
            }
        }
    }

    private void applyIcon() {
        // The flag makes the bitmap from setIcon upload once, not on every frame.
        if (this.iconPending) {
            this.iconPending = false;
            this.iconLayer.updateTexture(this.iconBitmap);
        }
    }

    /**
     * Builds the four animators with their listeners. The listeners read animMode to tell
     * pressing, unlocking and cancelling apart, and write currentRadius and the layer state
     * directly.
     */
    private void createAnimators() {
        this.radiusListener = new AnimatorListener() {

            @Override
            public void onFinished() {
            }

            @Override
            public void onUpdate(AnimValue animValue) {
                ParticleRenderer.this.currentRadius = animValue.value;
                ParticleRenderer.this.overlayLayer.setProgress(ParticleRenderer.this.currentRadius, ParticleRenderer.this.animMode);
            }
        };
        this.radiusAnim = new Animator(this.radiusListener);
        this.animators.add(this.radiusAnim);
        this.finishListener = new AnimatorListener() {

            @Override
            public void onFinished() {
                LogUtil.i("quilt ParticleRenderer", "onFinished, mAnimMode = " + ParticleRenderer.this.animMode);
                // An unlock ends with stop, which hides every layer once the radius has grown.
                if (ParticleRenderer.this.animMode == UnlockState.UNLOCK) {
                    ParticleRenderer.this.stop();
                } else if (ParticleRenderer.this.animMode == UnlockState.CANCEL) {
                    // A cancel waits for the effect layer to draw before hiding layers. The
                    // particle layer stays visible and is faded by updateAnimation from
                    // animStartTime.
                    ParticleRenderer.this.effectCallback.enqueueImmediately(new LockDragLayerEffect.OnFinishDrawingListener() {

                        @Override
                        public void onFinishDrawing() {
                            LogUtil.i("quilt ParticleRenderer", "onFinishDrawing, hideAll");
                            ParticleRenderer.this.releaseLayers();
                            ParticleRenderer.this.setAnimPhase(1);
                            ParticleRenderer.this.animStartTime = System.currentTimeMillis();
                            // Starts the frames that step updateAnimation, since no animator may
                            // be left to request them.
                            ParticleRenderer.this.requestRedraw();
                        }
                    });
                }
            }

            @Override
            public void onUpdate(AnimValue animValue) {
                ParticleRenderer.this.currentRadius = animValue.value;
                ParticleRenderer.this.overlayLayer.setProgress(ParticleRenderer.this.currentRadius, ParticleRenderer.this.animMode);
                if (ParticleRenderer.this.animMode == UnlockState.UNLOCK) {
                    ParticleRenderer.this.particleLayer.setRadius(ParticleRenderer.this.currentRadius);
                    float scale = ParticleRenderer.this.radiusToScale(ParticleRenderer.this.currentRadius);
                    ParticleRenderer.this.holeLayer.setScale(scale, scale, 1.0F);
                    // Only the unlock growth scales the background by 0.25 per pixel; drags and
                    // presses use 0.1.
                    float shortcutScale = 1.0F + 0.25F * ParticleRenderer.this.currentRadius;
                    ParticleRenderer.this.shortcutLayer.setScale(shortcutScale, shortcutScale, 1.0F);
                }
            }
        };
        this.finishAnim = new Animator(this.finishListener);
        this.animators.add(this.finishAnim);
        this.fadeListener = new AnimatorListener() {
            private float alpha = 1.0F;

            @Override
            public void onFinished() {
            }

            @Override
            public void onUpdate(AnimValue animValue) {
                this.alpha = animValue.value;
                // Only a cancel fades the hole, from 0.5 toward 0; on an unlock the hole keeps the
                // 0.5 set in onPress while it grows.
                if (ParticleRenderer.this.animMode == UnlockState.CANCEL) {
                    ParticleRenderer.this.holeLayer.setAlpha(0.5F * this.alpha);
                }

                ParticleRenderer.this.overlayLayer.updateAlpha(this.alpha);
            }
        };
        this.fadeAnim = new Animator(this.fadeListener);
        this.animators.add(this.fadeAnim);
        // Used only on a cancel, where it moves the particle radius and the hole scale toward 0
        // alongside finishAnim.
        this.shrinkListener = new AnimatorListener() {

            @Override
            public void onFinished() {
            }

            @Override
            public void onUpdate(AnimValue animValue) {
                ParticleRenderer.this.currentRadius = animValue.value;
                ParticleRenderer.this.particleLayer.setRadius(ParticleRenderer.this.currentRadius);
                float value = ParticleRenderer.this.radiusToScale(ParticleRenderer.this.currentRadius);
                ParticleRenderer.this.holeLayer.setScale(value, value, 1.0F);
            }
        };
        this.shrinkAnim = new Animator(this.shrinkListener);
        this.animators.add(this.shrinkAnim);
    }

    /**
     * Called from onSurfaceCreated. The overlayProgram built here is later given to both holeLayer
     * and iconLayer.
     */
    private void loadShaders() {
        this.particleProgram = new ShaderProgram(this.context);
        this.particleProgram.load(R.raw.particle_vs, R.raw.particle_fs);
        this.bgProgram = new ShaderProgram(this.context);
        this.bgProgram.load(R.raw.particle_bg_vs, R.raw.particle_bg_fs);
        this.overlayProgram = new ShaderProgram(this.context);
        this.overlayProgram.load(R.raw.overlay_vs, R.raw.particle_transparent_fs);
        this.solidProgram = new ShaderProgram(this.context);
        this.solidProgram.load(R.raw.overlay_vs, R.raw.solid_fs);
    }

    /**
     * 取消解锁后在 450ms 内淡出粒子层
     */
    private void updateAnimation() {
        long time = System.currentTimeMillis();
        switch (this.animPhase) {
            case 0:
            default:
                break;
            case 1:
                // At 225 ms, progress is 0.5 and so is the alpha; past 450 ms the phase returns to
                // 0 and stop hides every layer.
                float progress = (time - this.animStartTime) / 450.0F;
                if (progress <= 1.0F) {
                    this.particleLayer.setAlpha(1.0F - progress);
                } else {
                    this.setAnimPhase(0);
                    this.stop();
                }

                // Requests a frame on every step of the fade, including the step that ends it.
                this.requestRedraw();
        }
    }

    @Override
    public void onRelease() {
        // Frees the sound pool, or defers that until its sound has loaded.
        this.unlockSound.release();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        this.particleLayer.setProjection(Projection.ORTHO, this.viewWidth, this.viewHeight);
        // The particle plane covers the whole view.
        this.particleLayer.setShape(Shape.PLANE, 0.0F, 0.0F, this.viewWidth, this.viewHeight, -1);
        this.overlayLayer.setProjection(Projection.ORTHO, this.viewWidth, this.viewHeight);
        this.overlayLayer.setViewSize(width, height);
        float holeBitmapWidth = this.holeLayer.getSize().getWidth();
        float holeBitmapHeight = this.holeLayer.getSize().getHeight();
        this.holeLayer.setProjection(Projection.ORTHO, this.viewWidth, this.viewHeight);
        // The hole quad uses the hole bitmap's own size, not the view size, so its scale comes
        // only from the values set through radiusToScale.
        this.holeLayer.setShape(Shape.PLANE, 0.0F, 0.0F, holeBitmapWidth, holeBitmapHeight, -1);
        this.shortcutLayer.setProjection(Projection.ORTHO, this.viewWidth, this.viewHeight);
        // Shortcut and icon use fixed 64 by 64 planes; only setScale, setOrigin and setPosition
        // change their size and place.
        this.shortcutLayer.setShape(Shape.PLANE, 0.0F, 0.0F, 64.0F, 64.0F, -1);
        this.shortcutLayer.setDepthMode(DepthMode.LOW_LEVEL_DEPTH);
        this.iconLayer.setProjection(Projection.ORTHO, this.viewWidth, this.viewHeight);
        this.iconLayer.setShape(Shape.PLANE, 0.0F, 0.0F, 64.0F, 64.0F, -1);
        // The sound setting is read again on each surface change; until the first read, play stays
        // silent.
        this.unlockSound.refreshSoundEnabled();
        this.overlayLayer.updateAlpha(1.0F);
        // The overlay layers start hidden, and the next press shows them.
        this.releaseLayers();
    }

    /**
     * Ignored before the renderer is initialized, and a null icon is only logged. Otherwise the
     * icon and its background are placed now, the upload is left to applyIcon, and iconChanged
     * centres only the next press on (x, y).
     */
    public void setIcon(Bitmap icon, float x, float y) {
        if (this.isInitialized()) {
            if (icon == null) {
                LogUtil.e("quilt ParticleRenderer", "setIcon() Bitmap is null");
            } else {
                this.iconX = x;
                this.iconY = y;
                this.iconLayer.setPosition(this.iconX, this.iconY);
                this.shortcutLayer.setOrigin(this.iconX, this.iconY);
                this.iconBitmap = icon;
                this.iconPending = true;
                this.iconChanged = true;
            }
        }
    }

    /**
     * Must be set before a press reaches its second frame: advanceEffect and the cancel path call
     * it without a null check.
     */
    public void setEffectCallback(EffectCallback callback) {
        this.effectCallback = callback;
    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        // With LEQUAL, a fragment at the same depth as one already drawn passes, so later draws at
        // equal depth are not rejected.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        this.loadShaders();
        this.particleLayer.setProgram(this.bgProgram);
        this.overlayLayer.setProgram(this.particleProgram);
        this.holeLayer.setProgram(this.overlayProgram);
        this.shortcutLayer.setProgram(this.solidProgram);
        // A fully transparent 16 by 16 texture, which applyLockImage replaces with the lock image.
        Bitmap particleBgBitmap = CommonUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
        Bitmap holeBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.particle_hole);
        // defaultColor is read as r, g, b, a and reordered into Color.argb's order.
        Bitmap iconBgBitmap = CommonUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, Color.argb(ParticleConfig.defaultColor[3], ParticleConfig.defaultColor[0], ParticleConfig.defaultColor[1], ParticleConfig.defaultColor[2]));
        if (particleBgBitmap == null) {
            LogUtil.e("quilt ParticleRenderer", "onSurfaceCreated() bgBitmap is null");
        } else {
            this.particleLayer.loadTexture(particleBgBitmap, true, true);
            // A lock image set before this surface is uploaded again on the next frame.
            this.lockImageDirty = this.lockImageSet;
        }

        if (holeBitmap == null) {
            LogUtil.e("quilt ParticleRenderer", "onSurfaceCreated() holeBitmap is null");
        } else {
            this.holeLayer.loadTexture(holeBitmap, true, true);
        }

        if (iconBgBitmap == null) {
            LogUtil.e("quilt ParticleRenderer", "onSurfaceCreated() shortcutBGBitmap is null");
        } else {
            this.shortcutLayer.loadTexture(iconBgBitmap, true, true);
        }

        this.iconLayer.setProgram(this.overlayProgram);
        // A transparent placeholder that applyIcon replaces with the bitmap of setIcon, also one
        // supplied before this surface.
        Bitmap iconBitmap = CommonUtil.createBitmap(16, 16, Bitmap.Config.ARGB_8888, 0);
        this.iconLayer.loadTexture(iconBitmap, true);
        this.iconPending = this.iconBitmap != null;
        // Colour blends by source alpha, while destination alpha builds up as src + dst * (1 -
        // srcAlpha).
        this.overlayLayer.setBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, false);
        // The screen diagonal in pixels; 1080 by 1920 gives about 2203.
        this.unlockRadius = (float) Math.hypot(CommonUtil.getScreenWidth(this.context), CommonUtil.getScreenHeight(this.context));
        this.density = this.context.getResources().getDisplayMetrics().densityDpi / 160.0F;
        // Every layer but the particle layer stays hidden until a press.
        this.releaseLayers();
    }

    @Override
    public boolean touchDown(final float x, final float y, float pressure) {
        // Ignored until a lock image is set, but it still returns true. touchActive is set before
        // the queued onPress runs, so a move that arrives in between already drags.
        if (this.lockImageSet) {
            this.touchActive = true;
            this.queueEvent(new Runnable() {

                @Override
                public void run() {
                    ParticleRenderer.this.onPress(x, y);
                }
            });
            this.requestRedraw();
        }

        return true;
    }

    @Override
    public boolean handleHoverEvent(MotionEvent event) {
        return false;
    }

    /**
     * Only stores the bitmap, which applyLockImage uploads on the next frame. Nothing in this
     * class clears lockImageSet, so touch handling stays on once a bitmap is set.
     */
    public void setLockScreenImage(Bitmap bitmap) {
        if (bitmap == null) {
            LogUtil.e("quilt ParticleRenderer", "setLockScreenImage() Bitmap is null");
        } else {
            this.lockImage = bitmap;
            this.lockImageDirty = true;
            this.lockImageSet = true;
            onLockScreenImageChanged(bitmap);
        }
    }

    @Override
    public boolean touchMove(final float x, final float y, float pressure) {
        // A move without an active press starts one at the stored press point, not at (x, y), and
        // the move itself is dropped. With no lock image set, that press is refused and the error
        // logged.
        if (!this.touchActive) {
            this.touchDown(this.touchDownX, this.touchDownY, 0.0F);
            if (!this.lockImageSet) {
                LogUtil.e("quilt ParticleRenderer", "touchMove() LockScreenImage is not set");
            }
        } else {
            this.queueEvent(new Runnable() {

                @Override
                public void run() {
                    ParticleRenderer.this.dragTo(x, y);
                }
            });
            this.requestRedraw();
        }

        return true;
    }

    @Override
    public void stop() {
        super.stop();
        if (this.particleLayer != null) {
            this.particleLayer.hide();
        }

        if (this.holeLayer != null) {
            this.holeLayer.hide();
        }

        if (this.overlayLayer != null) {
            this.overlayLayer.hide();
        }

        if (this.shortcutLayer != null) {
            this.shortcutLayer.hide();
        }

        if (this.iconLayer != null) {
            this.iconLayer.hide();
        }

    }

    @Override
    public void touchUp(final float x, final float y, float pressure) {
        // Clearing touchActive here, not only in release, ends drawFrame's forced redraws and
        // makes a later move start a new press.
        if (this.touchActive && this.lockImageSet) {
            this.touchActive = false;
            this.queueEvent(new Runnable() {

                @Override
                public void run() {
                    ParticleRenderer.this.release(x, y);
                }
            });
            this.requestRedraw();
        }

    }

    @Override
    public void drawFrame() {
        // Pending work is applied before drawing, so each frame shows the latest lock image, icon
        // and cancel-fade alpha.
        this.advanceEffect();
        this.applyLockImage();
        this.applyIcon();
        this.updateAnimation();
        int activeCount = 0;

        for (Animator animator : this.animators) {
            if (animator != null && animator.isRunning()) {
                ++activeCount;
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // While a press waits for the effect layer, the particle radius and hole scale are forced
        // to 0 and the overlay is hidden on every frame. overlayReset then shows the overlay on
        // the first frame after drawingFinished.
        if (this.effectPending || !this.drawingFinished) {
            this.particleLayer.setRadius(0.0F);
            this.holeLayer.setScale(0.0F, 0.0F, 1.0F);
            this.overlayLayer.hide();
            this.overlayReset = true;
        } else if (this.overlayReset) {
            this.overlayReset = false;
            this.overlayLayer.show();
        }

        // Layers are drawn in this fixed order, with the overlay last.
        this.shortcutLayer.draw();
        this.particleLayer.draw();
        this.iconLayer.draw();
        this.holeLayer.draw();
        this.overlayLayer.draw();
        // Frames keep coming while a finger is down or any animator runs, and needsRedraw adds
        // exactly one more after that.
        if (this.touchActive || activeCount > 0) {
            this.requestRedraw();
        } else if (this.needsRedraw) {
            this.needsRedraw = false;
            this.requestRedraw();
        }

    }

    @Override
    public void start() {
        super.start();
        if (this.particleLayer != null) {
            this.particleLayer.show();
        }

        if (this.holeLayer != null) {
            this.holeLayer.show();
        }

        if (this.overlayLayer != null) {
            this.overlayLayer.show();
        }

    }

    @Override
    public void reset() {
        this.animMode = UnlockState.NONE;
        this.needsRedraw = true;
        this.touchActive = false;
        this.currentRadius = 0.0F;
        this.shortcutLayer.setOrigin(0.0F, 0.0F);
        this.iconLayer.setPosition(0.0F, 0.0F);
        this.holeLayer.setScale(0.0F, 0.0F, 1.0F);
        this.holeLayer.hide();
        this.particleLayer.setRadius(0.0F);
        this.resetPending = true;
    }

    /**
     * Hides every layer except the particle layer, which the cancel fade still draws.
     */
    public void releaseLayers() {
        if (this.holeLayer != null) {
            this.holeLayer.hide();
        }

        if (this.overlayLayer != null) {
            this.overlayLayer.hide();
        }

        if (this.shortcutLayer != null) {
            this.shortcutLayer.hide();
        }

        if (this.iconLayer != null) {
            this.iconLayer.hide();
        }

    }

    public boolean isReady() {
        return this.isInitialized();
    }

    public void clearState() {
    }

    /**
     * enqueue is used after a press's second frame and enqueueImmediately after a cancelled
     * release; in both, the listener's onFinishDrawing drives the next step.
     */
    public interface EffectCallback {
        void enqueue(LockDragLayerEffect.OnFinishDrawingListener listener);

        void enqueueImmediately(LockDragLayerEffect.OnFinishDrawingListener listener);
    }


}
