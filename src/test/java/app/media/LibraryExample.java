/*
 * Runs the media and trace helpers once under Robolectric and prints what each does instead of
 * asserting it. A five-byte BytesSource is set on a MediaPlayer, read from, and refused by the
 * low-latency player. A UrlSource is set on a MediaPlayer and then loaded into a MicrophoneStatus.
 * An over-long label goes through TraceUtil.beginSection so that the section actually opened can
 * be measured.
 */
package app.media;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Trace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.shadows.util.DataSource;

import app.trace.TraceUtil;
import audio.MicrophoneStatus;

/**
 * Shows the library parts at work, which nothing in the app calls yet. Run it with the README's
 * library command.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() {
        BytesSource bytes = new BytesSource(new byte[]{10, 20, 30, 40, 50});
        // Robolectric's player is told what the media holds, as a real file would tell it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bytes.dataSource), new ShadowMediaPlayer.MediaInfo());
        bytes.setSource(new MediaPlayer());
        byte[] buffer = new byte[4];
        System.out.println("bytes set on a MediaPlayer: " + bytes);
        // Reads that run past the end stop short. LibraryTest checks this on ten bytes: a read
        // with fewer than four bytes left returns the count left, here 2 from position 3, and a
        // read at the size, here 5, returns -1.
        System.out.println("read 4 at 3: " + bytes.dataSource.readAt(3, buffer, 0, 4) + " bytes; read at 5: " + bytes.dataSource.readAt(5, buffer, 0, 4));
        try {
            // BytesSource has no path for SoundPool to load, and its fallback answers with an
            // IllegalStateException whose message is printed below.
            bytes.fallback(new MicrophoneStatus(new SoundPool.Builder().build()));
        } catch (IllegalStateException refused) {
            System.out.println("bytes on the low-latency player: " + refused.getMessage());
        }
        UrlSource url = new UrlSource("/sdcard/room/join.ogg", true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.url), new ShadowMediaPlayer.MediaInfo());
        url.setSource(new MediaPlayer());
        MicrophoneStatus lowLatency = new MicrophoneStatus(new SoundPool.Builder().build());
        // The source hands itself to the MicrophoneStatus, which loads its url into the pool and
        // keeps the returned id in soundId.
        url.fallback(lowLatency);
        System.out.println(url + " loaded on the low-latency player as sound " + lowLatency.soundId);
        // The label is 11 + 150 = 161 characters, over the 127 that android.os.Trace accepts, so
        // the printed length shows how TraceUtil cuts it.
        TraceUtil.beginSection("voice-room/" + "a".repeat(150));
        String section = ShadowTrace.getCurrentSections().peek();
        // Closes the section right after peeking, so none is left open on the trace stack.
        Trace.endSection();
        System.out.println("trace section of " + section.length() + " characters: " + section);
    }
}
