/* Bare stand-in for a bundled plugin's internal type (the recorder's AudioRecord wrapper); only the members that the shared dispatchers touch. */
package recorder;

import android.media.AudioRecord;
import android.media.MediaFormat;

public class AudioRecorder {
    public AudioRecord audioRecord;

    public AudioRecorder(Object config, MediaFormat format) {
    }

    public byte[] read() {
        return new byte[0];
    }
}
