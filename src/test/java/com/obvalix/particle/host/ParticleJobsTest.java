/*
 * Drives the particle plug-in end to end through ExampleHostActivity and checks the renderer's
 * private state by reflection after each step. Each test gets a fresh ExampleHost and builds it
 * with create() and show(), draws the window when the drag layer must have drawn, then sends
 * touches and lets frames pass. Coordinates are screen pixels; the renderer's positions are
 * relative to the screen centre with y pointing up, so a press at (100, 120) becomes (100 - 160,
 * 235 - 120) = (-60, 115).
 */
package com.obvalix.particle.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.obvalix.common.gl.TextureLayer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.particle.ParticleLockscreen;
import com.obvalix.particle.R;
import com.obvalix.particle.container.WhiteholeEffectContainer;
import com.obvalix.particle.controller.ParticleController;
import com.obvalix.particle.render.ParticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.List;

/** The plug-in's jobs, run through the example host as the host app would run them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticleJobsTest {
    // The default Robolectric display: 320 x 470 px at 1 px per dp.
    private static final float CENTER_X = 160.0f;
    private static final float CENTER_Y = 235.0f;
    /**
     * The smallest hole radius the renderer keeps while the finger is down.
     */
    private static final float MIN_RADIUS = 50.0f;
    /**
     * About 568.6 px; an unlock opens the hole to exactly this radius.
     */
    private static final float SCREEN_DIAGONAL = (float) Math.hypot(320, 470);

    /**
     * JUnit makes a new instance for each test, so every test starts from its own host.
     */
    private final ExampleHost host = new ExampleHost();

    /** A host whose drag layer has drawn once, so the lock image exists. */
    private ExampleHost shownWithLockImage() {
        host.create().show();
        host.drawWindow();
        return host;
    }

    private float holeRadius() {
        return host.field(host.layer("particleLayer"), "radius");
    }

    @Test
    public void loadsTheThemeAndComesUpReady() {
        host.create();
        assertTrue(host.activity.container instanceof WhiteholeEffectContainer);
        ParticleView view = (ParticleView) host.activity.container.getEffectView();
        assertSame(host.renderer, host.field(view, "renderer"));
        assertTrue(host.activity.bridge instanceof ParticleController);
        // False after create alone, because the views are not laid out and no surface exists yet;
        // show() brings the surface up.
        assertFalse(host.activity.bridge.isActive());

        host.show();
        assertTrue(host.activity.bridge.isActive());
    }

    @Test
    public void capturesTheWallpaperWithTheLockViewOnTopOncePerReset() {
        // Every pixel that differs from the cover's top-left pixel must lie inside the lock view,
        // and at least one must, so the image is the cover with the lock view drawn on top and
        // nothing else.
        shownWithLockImage();
        Bitmap image = host.field(host.renderer, "lockImage");
        View cover = host.field(host.activity.container, "coverView");
        View lockView = host.field(host.activity.container, "lockView");
        int wallpaper = ((BitmapDrawable) cover.getBackground()).getBitmap().getPixel(0, 0);
        Rect lockRect = new Rect(lockView.getLeft(), lockView.getTop(), lockView.getRight(), lockView.getBottom());
        int lockPixels = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getPixel(x, y) != wallpaper) {
                    assertTrue("changed pixel outside the lock view at " + x + "," + y, lockRect.contains(x, y));
                    lockPixels++;
                }
            }
        }
        assertTrue(lockPixels > 0);

        // Later frames keep the same bitmap object and clear the dirty flag, so the capture
        // happens once and not on every draw.
        host.frames(32);
        host.drawWindow();
        assertSame(image, host.field(host.renderer, "lockImage"));
        assertFalse(host.<Boolean>field(host.renderer, "lockImageDirty"));

        // A recreated surface, as after a pause, gets the lock image again on its next frame.
        host.renderer.onSurfaceCreated(null, null);
        host.renderer.onDrawFrame(null);
        // The recreated surface's particle layer has a texture as wide as the captured image, so
        // the image was uploaded again.
        assertEquals(image.getWidth(), ((TextureLayer) host.layer("particleLayer")).getSize().getWidth());

        // After reset the next draw produces a new bitmap and marks it dirty again.
        host.activity.container.reset();
        host.drawWindow();
        assertNotSame(image, host.field(host.renderer, "lockImage"));
        assertTrue(host.<Boolean>field(host.renderer, "lockImageDirty"));
    }

    @Test
    public void pressCentresTheEffectAndShowsTheOverlayOnlyAfterTheDragLayerDrew() {
        host.create().show();
        // The window has not been drawn yet, so this press leaves the renderer with no pending
        // effect and no active touch.
        host.touch(MotionEvent.ACTION_DOWN, 100, 120);
        host.idle(100);
        assertFalse(host.<Boolean>field(host.renderer, "effectPending"));
        assertFalse(host.<Boolean>field(host.renderer, "touchActive"));
        host.touch(MotionEvent.ACTION_UP, 100, 120);

        host.drawWindow();
        host.touch(MotionEvent.ACTION_DOWN, 100, 120);
        host.idle(100);
        // 100 ms after the press, with no window draw, the centre is already set but the overlay
        // is still hidden.
        assertFalse(host.visible("overlayLayer"));
        float[] holeCentre = host.field(host.layer("holeLayer"), "downPosition");
        float[] backgroundCentre = host.field(host.layer("particleLayer"), "downPosition");
        // The press at (100, 120) gives a centre of (-60, 115), and the hole and background layers
        // agree.
        assertEquals(100 - CENTER_X, holeCentre[0], 0.01f);
        assertEquals(CENTER_Y - 120, holeCentre[1], 0.01f);
        assertEquals(holeCentre[0], backgroundCentre[0], 0.01f);
        assertEquals(holeCentre[1], backgroundCentre[1], 0.01f);

        host.frames(400);
        assertTrue(host.visible("overlayLayer"));
        assertTrue(host.visible("holeLayer"));
        assertEquals(MIN_RADIUS, host.<Float>field(host.renderer, "currentRadius"), 0.01f);
        // Systems 16, 32 and 48 are the dust ring, the pulled particles and the ripple, as named
        // in ParticleRulesTest. Every system is centred on the press, and the pull and ripple
        // start at the minimum radius.
        List<Object> systems = host.field(host.layer("overlayLayer"), "systems");
        for (Object system : systems) {
            assertEquals(100 - CENTER_X, host.<Float>field(system, "centerX"), 0.01f);
            assertEquals(CENTER_Y - 120, host.<Float>field(system, "centerY"), 0.01f);
        }
        assertEquals(MIN_RADIUS, host.<Float>field(systems.get(32), "pullRadius"), 0.01f);
        // The ring and the pulled particles have left their park positions off screen.
        assertTrue(host.<FloatBuffer>field(systems.get(16), "positionBuffer").get(0) > -CENTER_X * 2);
        assertTrue(host.<FloatBuffer>field(systems.get(32), "positionBuffer").get(0) < CENTER_X * 2);
        assertEquals(MIN_RADIUS, host.<Float>field(systems.get(48), "radius"), 0.01f);
    }

    @Test
    public void dragSetsTheRadiusToTheDistanceFromThePressButNeverBelowTheMinimum() {
        shownWithLockImage().press(100, 120);
        // From (100, 120) to (160, 200) is hypot(60, 80) = 100 px, which becomes the radius.
        host.touch(MotionEvent.ACTION_MOVE, 160, 200);
        host.frames(32);
        assertEquals(100.0f, holeRadius(), 0.01f);

        // From (100, 120) to (110, 125) is about 11.2 px, under 50, so the radius stays at the
        // minimum.
        host.touch(MotionEvent.ACTION_MOVE, 110, 125);
        host.frames(32);
        assertEquals(MIN_RADIUS, holeRadius(), 0.01f);
    }

    @Test
    public void releasePastTheThresholdPlaysTheUnlockSoundAndOpensTheHoleToTheDiagonal() {
        host.create();
        // System sound effects are switched on before the activity is shown, since the unlock
        // sound follows that setting.
        Settings.System.putInt(host.activity.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        host.show().drawWindow();
        host.press(160, 100);
        // A 200 px drag, past the 150 px threshold, so the release unlocks.
        host.touch(MotionEvent.ACTION_MOVE, 160, 300);
        host.frames(32);
        host.touch(MotionEvent.ACTION_UP, 160, 300);
        host.frames(200);
        // After 200 ms the hole is still opening between 200 px and the diagonal; 400 ms later it
        // has reached the diagonal, every layer is hidden and the unlock sound has played once.
        assertTrue(holeRadius() > 200 && holeRadius() < SCREEN_DIAGONAL);

        host.frames(400);
        assertEquals(SCREEN_DIAGONAL, holeRadius(), 0.01f);
        for (String layer : new String[]{"particleLayer", "holeLayer", "overlayLayer", "shortcutLayer", "iconLayer"}) {
            assertFalse(layer, host.visible(layer));
        }
        SoundPool pool = host.field(host.field(host.renderer, "unlockSound"), "soundPool");
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.particle_unlock).size());
    }

    @Test
    public void releaseShortOfTheThresholdShrinksTheHoleAndFadesOut() throws InterruptedException {
        shownWithLockImage().press(160, 100);
        // A 100 px drag, short of the 150 px threshold, so the release cancels.
        host.touch(MotionEvent.ACTION_MOVE, 160, 200);
        host.frames(32);
        host.touch(MotionEvent.ACTION_UP, 160, 200);
        // No window draws from here: the drag layer is called at once, not after drawing.
        host.idle(440);
        assertEquals(0.0f, holeRadius(), 0.01f);
        assertFalse(host.visible("holeLayer"));
        assertFalse(host.visible("overlayLayer"));
        assertTrue(host.visible("particleLayer"));

        boolean faded = false;
        // The loop lets up to 3 s of real time pass as well as idling the looper, and checks that
        // some step saw an alpha strictly between 0 and 1, so the particle layer faded out rather
        // than vanishing at once.
        for (long end = System.currentTimeMillis() + 3000; host.visible("particleLayer") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            host.idle(16);
            float alpha = host.field(host.layer("particleLayer"), "alpha");
            faded |= alpha > 0.0f && alpha < 1.0f;
        }
        assertTrue(faded);
        assertFalse(host.visible("particleLayer"));
    }

    @Test
    public void iconCentresTheNextPressOnlyAndShowsItsBackground() {
        shownWithLockImage();
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        // The icon is set at (60, 80), then the surface is recreated before the press to show the
        // icon survives it.
        host.activity.bridge.emitTexturedAt(icon, 60, 80);
        host.frames(32);
        host.renderer.onSurfaceCreated(null, null);
        host.press(200, 300);
        float[] centre = host.field(host.layer("particleLayer"), "downPosition");
        // The press at (200, 300) is centred on the icon instead, at (60 - 160, 235 - 80) = (-100,
        // 155), and the icon layer keeps its 24 px width.
        assertEquals(60 - CENTER_X, centre[0], 0.01f);
        assertEquals(CENTER_Y - 80, centre[1], 0.01f);
        assertTrue(host.visible("shortcutLayer"));
        assertTrue(host.visible("iconLayer"));
        assertEquals(24, ((TextureLayer) host.layer("iconLayer")).getSize().getWidth());

        host.touch(MotionEvent.ACTION_UP, 200, 300);
        host.frames(500);
        // The press after that uses its own position and shows neither the shortcut nor the icon
        // layer.
        host.press(100, 120);
        centre = host.field(host.layer("particleLayer"), "downPosition");
        assertEquals(100 - CENTER_X, centre[0], 0.01f);
        assertFalse(host.visible("shortcutLayer"));
        assertFalse(host.visible("iconLayer"));
    }

    @Test
    public void bridgeIgnoresCallsBeforeAttachAndAfterReleaseAndTeardownReleasesTheSound() {
        host.create();
        EffectBridge bridge = host.activity.bridge;
        assertFalse(bridge.isActive());
        bridge.release();
        assertTrue(bridge.isActive());
        host.show();
        host.drawWindow();
        // Neither this emit on the released bridge nor the emit on a bridge that was never
        // attached makes the touch active.
        bridge.emitAt(100, 120, 0);
        EffectBridge unattached = new ParticleLockscreen(host.activity, host.activity).getEffectBridge(host.activity.dragLayer, host.renderer);
        unattached.emitAt(100, 120, 0);
        host.idle(100);
        assertFalse(host.<Boolean>field(host.renderer, "touchActive"));

        Object sound = host.field(host.renderer, "unlockSound");
        // The pool is marked loaded first, because the sound player frees its pool only once
        // loading has finished.
        shadowOf(host.<SoundPool>field(sound, "soundPool")).notifyResourceLoaded(R.raw.particle_unlock, true);
        host.controller.pause().stop().destroy();
        assertNull(host.field(sound, "soundPool"));
    }

    @Test
    public void lockSoundIsARawResourceThatOpens() throws Exception {
        host.create();
        int sound = new ParticleLockscreen(host.activity, host.activity).getLockSoundResourceId();
        try (InputStream in = host.activity.getResources().openRawResource(sound)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The first four bytes of the lock sound spell RIFF, so the raw resource opens and has
            // a RIFF header.
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void nullLockImageAndIconAreLoggedAndIgnored() {
        host.create().show();
        host.renderer.setLockScreenImage(null);
        host.renderer.setIcon(null, 10, 10);
        // Each null bitmap leaves its flag unset and logs one entry ending in "Bitmap is null"
        // under the renderer's tag, two in all.
        assertFalse(host.<Boolean>field(host.renderer, "lockImageSet"));
        assertFalse(host.<Boolean>field(host.renderer, "iconChanged"));
        assertEquals(2, ShadowLog.getLogsForTag("quilt ParticleRenderer").stream().filter(item -> item.msg.endsWith("Bitmap is null")).count());
    }
}
