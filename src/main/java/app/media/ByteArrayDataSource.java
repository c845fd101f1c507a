/*
 * Serves an in-memory byte array to Android's media framework as a MediaDataSource, with
 * synchronized reads that copy ranges straight out of the array.
 */
package app.media;

import android.media.MediaDataSource;

import kotlin.jvm.internal.Intrinsics;

public final class ByteArrayDataSource extends MediaDataSource {
    public final byte[] data;

    public ByteArrayDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public synchronized int readAt(long pos, byte[] buffer, int offset, int size) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        if (pos >= data.length) return -1;
        // Reads at or past the end return -1 for end of stream; otherwise the copy is clipped to
        // the bytes left, so with 10 bytes, pos 8 and size 4 it copies 2.
        int toRead = (int) Math.min(size, data.length - pos);
        System.arraycopy(data, (int) pos, buffer, offset, toRead);
        return toRead;
    }

    @Override
    public synchronized long getSize() {
        return data.length;
    }

    @Override
    public synchronized void close() {}
}
