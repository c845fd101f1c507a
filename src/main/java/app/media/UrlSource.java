/*
 * Describes media played from a URL or path string. setSource passes the string to a MediaPlayer,
 * and fallback calls release and then loadSource(this) on the given MicrophoneStatus. Equality and
 * hashing cover both url and isLocal.
 */
package app.media;

import audio.MicrophoneStatus;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class UrlSource implements MediaSource {
    public final String url;
    public final boolean isLocal;

    public UrlSource(String url, boolean isLocal) {
        this.url = url;
        this.isLocal = isLocal;
    }

    @Override
    public void setSource(MediaPlayer mediaPlayer) {
        try {
            Intrinsics.checkNotNullParameter(mediaPlayer, "mediaPlayer");
            mediaPlayer.setDataSource(url);
        } catch (Throwable thrown) {
            // setDataSource(String) declares IOException; rethrow lets that checked exception
            // leave setSource unchanged without a throws clause. The throw keyword only satisfies
            // the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    @Override
    public void fallback(MicrophoneStatus mediaPlayer) {
        // release runs before loadSource, so the source is loaded again only after that player has
        // been released.
        mediaPlayer.release();
        mediaPlayer.loadSource(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UrlSource)) {
            return false;
        }
        UrlSource that = (UrlSource) other;
        if (!Intrinsics.areEqual(url, that.url)) {
            return false;
        }
        return isLocal == that.isLocal;
    }

    @Override
    public int hashCode() {
        // Combines both fields: for url "a" (hash 97) and isLocal true (Boolean hash 1231) the
        // result is 97 * 31 + 1231 = 4238.
        int result = url.hashCode() * 31;
        return Boolean.hashCode(isLocal) + result;
    }

    @Override
    public String toString() {
        return "UrlSource(url=" + url + ", isLocal=" + isLocal + ")";
    }

    // Passes checked exceptions on without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased to Throwable, so the original exception object is thrown as is,
        // checked or not.
        throw (T) thrown;
    }
}
