package app.media;

import audio.MicrophoneStatus;

import android.media.MediaPlayer;

/// Represents the possible source values for Media.
public interface MediaSource {
    /// Sets the source of [this] on [mediaPlayer].
    void setSource(MediaPlayer mediaPlayer);

    /// Sets this source on the given player in low-latency mode.
    void fallback(MicrophoneStatus audioPlayer);
}
