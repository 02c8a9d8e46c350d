/*
 * Checks the particle effect manager, the ripple systems and the unlock sound player in isolation,
 * without a host activity. Each test builds its object from the application context, calls its
 * public methods and reads private fields through floatField or ReflectionHelpers. Because this
 * display has 1 px per dp, the expected radii are written directly in pixels.
 */
package com.obvalix.particle.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.provider.Settings;

import com.obvalix.common.gl.Texture;
import com.obvalix.particle.R;
import com.obvalix.particle.render.ParticleConfig.UnlockState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The rules the particle systems and the unlock sound rest on (1 px per dp on this display). */
@RunWith(RobolectricTestRunner.class)
public class ParticleRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a private float field by reflection, unboxing the Float.
     */
    private static float floatField(Object owner, String name) {
        return ReflectionHelpers.<Float>getField(owner, name);
    }

    @Test
    public void unlockSoundFollowsTheSettingAndReleasesOnlyOnceLoaded() {
        UnlockSoundPlayer player = new UnlockSoundPlayer(context);
        SoundPool pool = ReflectionHelpers.getField(player, "soundPool");
        Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        player.refreshSoundEnabled();
        // With sound effects off, the play call produces no playback.
        player.play(0);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.particle_unlock));

        Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        player.refreshSoundEnabled();
        // With sound effects on, these two calls together give exactly one playback.
        player.play(1);
        player.play(0);
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.particle_unlock).size());

        player.release();
        // Release frees nothing while the sound is still loading; the pool is dropped only once
        // loading is reported.
        assertSame(pool, ReflectionHelpers.getField(player, "soundPool"));
        shadowOf(pool).notifyResourceLoaded(R.raw.particle_unlock, true);
        assertNull(ReflectionHelpers.getField(player, "soundPool"));
    }

    @Test
    public void cancelReachesOnlyTheDustRingAndSendsItPastTheCorners() {
        ParticleEffectManager manager = new ParticleEffectManager(context);
        manager.setViewSize(320, 470);
        manager.setCenter(160, 235);
        List<Object> systems = ReflectionHelpers.getField(manager, "systems");
        Object dust = systems.get(16);
        Object pull = systems.get(32);
        Object ripple = systems.get(48);
        // The dust ring's outer radius: the 50 px minimum plus 30.
        float outerRadius = 50 + 30;

        manager.setProgress(60, UnlockState.NONE);
        // A progress of 60 pulls the ring in to 80 - (60 - 50) * 0.3 = 77; at 200 the ring simply
        // follows the progress.
        assertEquals(outerRadius - (60 - 50) * 0.3f, floatField(dust, "progress"), 0.01f);
        manager.setProgress(200, UnlockState.NONE);
        assertEquals(200, floatField(dust, "progress"), 0.01f);

        manager.setProgress(10, UnlockState.CANCEL);
        // A cancel sends the ring to 80 + 568.6 = 648.6 px, beyond every corner, and slows it to
        // 0.06; the pull, the ripple and system 0 stay at the last radius of 200.
        assertEquals(outerRadius + (float) Math.hypot(320, 470), floatField(dust, "progress"), 0.01f);
        assertEquals(0.06f, floatField(dust, "speedScale"), 0.0001f);
        assertEquals(200, floatField(pull, "pullRadius"), 0.01f);
        assertEquals(200, floatField(ripple, "radius"), 0.01f);
        assertEquals(200, floatField(systems.get(0), "radius"), 0.01f);

        manager.setCenter(100, 100);
        // Setting a new centre brings the ring's speed back to 1.
        assertEquals(1.0f, floatField(dust, "speedScale"), 0.0001f);
    }

    @Test
    public void ripplesKeepTheMinimumRadiusWhileNoneAndSoftRipplesOpenToTheMaximum() {
        Texture texture = new Texture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), true);
        RippleParticles ripple = new RippleParticles(context, 0, texture);
        // Under NONE a radius of 20 is raised to the 50 minimum while savedRadius keeps 20; 80 is
        // taken as given, and a later 30 is raised to 50 again with savedRadius still 20.
        ripple.updateRadius(20, UnlockState.NONE);
        assertEquals(50, floatField(ripple, "radius"), 0.01f);
        assertEquals(20, floatField(ripple, "savedRadius"), 0.01f);
        ripple.updateRadius(80, UnlockState.NONE);
        assertEquals(80, floatField(ripple, "radius"), 0.01f);
        ripple.updateRadius(30, UnlockState.NONE);
        assertEquals(50, floatField(ripple, "radius"), 0.01f);
        assertEquals(20, floatField(ripple, "savedRadius"), 0.01f);
        // Under UNLOCK the minimum no longer applies, so 30 stays 30.
        ripple.updateRadius(30, UnlockState.UNLOCK);
        assertEquals(30, floatField(ripple, "radius"), 0.01f);

        SoftRippleParticles soft = new SoftRippleParticles(context, 0, texture);
        soft.updateRadius(20, UnlockState.NONE);
        // A soft ripple under NONE opens to its 128 px maximum instead, while still saving the
        // given 20.
        assertEquals(128, floatField(soft, "radius"), 0.01f);
        assertEquals(20, floatField(soft, "savedRadius"), 0.01f);
    }
}
