/* Bare stand-in for a bundled plugin's internal type (the recorder's codec callback); only the members that the shared dispatchers touch. */
package encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class CodecCallback extends MediaCodec.Callback {
    public final AudioCodecSession session;

    public CodecCallback(AudioCodecSession session) {
        this.session = session;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }
}
