/*
 * Stand-in for the lockscreen host app's SDK (no registry serves it): the sound settings are read
 * from the device, the system sound-effects switch and the system stream's volume.
 */
package com.xlocker.core.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

public final class GlobalSettings {
    private GlobalSettings() {
    }

    public static boolean isSoundEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
    }

    /** The system stream's volume as a fraction from 0 to 1. */
    public static float getSoundVolume(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        return max > 0 ? (float) audio.getStreamVolume(AudioManager.STREAM_SYSTEM) / max : 0.0f;
    }
}
