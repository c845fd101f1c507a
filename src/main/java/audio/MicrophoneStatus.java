package audio;

import android.media.SoundPool;

import app.media.UrlSource;

/**
 * The low-latency player that app.media sources hand themselves to: one sound in a SoundPool.
 */
public final class MicrophoneStatus {
    public final SoundPool soundPool;
    public Integer soundId;

    public MicrophoneStatus(SoundPool soundPool) {
        this.soundPool = soundPool;
    }

    public void release() {
        if (soundId != null) {
            soundPool.unload(soundId);
            soundId = null;
        }
    }

    public void loadSource(UrlSource source) {
        soundId = soundPool.load(source.url, 1);
    }
}
