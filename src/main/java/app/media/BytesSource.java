/*
 * Wraps raw bytes as a MediaSource: setSource hands a ByteArrayDataSource to a MediaPlayer, while
 * the fallback path rejects byte sources by throwing IllegalStateException.
 */
package app.media;

import audio.MicrophoneStatus;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class BytesSource implements MediaSource {
    public final ByteArrayDataSource dataSource;

    public BytesSource(byte[] bytes) {
        // The array is held by reference, not copied, so later writes to it are seen by reads.
        this.dataSource = new ByteArrayDataSource(bytes);
    }

    @Override
    public void setSource(MediaPlayer mediaPlayer) {
        Intrinsics.checkNotNullParameter(mediaPlayer, "mediaPlayer");
        mediaPlayer.setDataSource(dataSource);
    }

    @Override
    public void fallback(MicrophoneStatus ignored) {
        throw new IllegalStateException("Bytes sources are not supported on LOW_LATENCY mode yet.");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BytesSource)) {
            return false;
        }
        BytesSource that = (BytesSource) other;
        // ByteArrayDataSource does not override equals, so this compares data source instances;
        // each constructor call makes a new one, so two separately built BytesSource objects are
        // unequal even over the same array.
        return Intrinsics.areEqual(dataSource, that.dataSource);
    }

    @Override
    public int hashCode() {
        return dataSource.hashCode();
    }

    @Override
    public String toString() {
        return "BytesSource(dataSource=" + dataSource + ")";
    }
}
