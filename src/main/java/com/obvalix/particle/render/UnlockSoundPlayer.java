/*
 * Plays one unlock sound through a SoundPool on the system stream. Loading starts in the
 * constructor and finishes asynchronously. A release before loading completes only sets
 * releasePending, and onLoadComplete then performs the release. play stays silent until
 * refreshSoundEnabled has read the global setting.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.obvalix.particle.R;
import com.xlocker.core.sdk.GlobalSettings;

/**
 * 激活音效（解锁音效）
 */
public class UnlockSoundPlayer implements SoundPool.OnLoadCompleteListener {
    private Context context = null;
    private boolean soundLoaded = false;
    private boolean releasePending = false;
    private SoundPool soundPool = null;
    /**
     * False until refreshSoundEnabled runs, so play does nothing before that.
     */
    private boolean soundEnabled;
    private int soundId = 0;

    public UnlockSoundPlayer(Context context) {
        this.context = context;
        this.loadSound();
    }

    private void loadSound() {
        this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        this.soundPool.setOnLoadCompleteListener(this);
        this.soundId = this.soundPool.load(this.context, R.raw.particle_unlock, 1);
    }

    public void refreshSoundEnabled() {
        this.soundEnabled = GlobalSettings.isSoundEnabled(this.context.getApplicationContext());
    }

    /**
     * Only index 0 plays anything. Both channels use the global volume, with no loop and normal
     * rate.
     */
    public void play(int soundIndex) {
        if (this.soundPool != null && this.soundEnabled) {
            switch (soundIndex) {
                case 0:
                    this.soundPool.play(this.soundId, GlobalSettings.getSoundVolume(this.context.getApplicationContext()), GlobalSettings.getSoundVolume(this.context.getApplicationContext()), 0, 0, 1.0F);
            }
        }
    }

    public void release() {
        if (this.soundLoaded) {
            if (this.soundPool != null) {
                this.soundPool.release();
                this.soundPool.setOnLoadCompleteListener(null);
                this.soundPool = null;
            }

            this.releasePending = false;
        } else {
            // Deferred: onLoadComplete calls release again once soundLoaded is true.
            this.releasePending = true;
        }

    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        // Completions for any other sound id are ignored.
        if (this.soundId == soundId) {
            this.soundLoaded = true;
            if (this.releasePending) {
                this.release();
            }
        }

    }
}
