/*
 * Checks the app.media sources and TraceUtil under Robolectric. A BytesSource serves its array
 * through the media data source it gives the player, and the low-latency player refuses it. A
 * UrlSource sets its path on a MediaPlayer and replaces the loaded sound on a MicrophoneStatus.
 * Trace labels over the limit come out cut.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.shadows.util.DataSource;

import app.trace.TraceUtil;
import audio.MicrophoneStatus;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void bytesSourceServesItsBytesToTheMediaPlayer() {
        BytesSource source = new BytesSource(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        MediaPlayer player = new MediaPlayer();
        // Robolectric's player must know the data source before setSource runs, or it cannot
        // accept it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source.dataSource), new ShadowMediaPlayer.MediaInfo());
        source.setSource(player);
        assertEquals(DataSource.toDataSource(source.dataSource), shadowOf(player).getDataSource());
        byte[] buffer = new byte[4];
        // Reading four bytes at position 8 of ten yields only the two left, 8 and 9, and leaves
        // the buffer's tail at zero. At position 10, the size, the read returns -1.
        assertEquals(2, source.dataSource.readAt(8, buffer, 0, 4));
        assertArrayEquals(new byte[]{8, 9, 0, 0}, buffer);
        assertEquals(-1, source.dataSource.readAt(10, buffer, 0, 4));
        assertEquals(10, source.dataSource.getSize());
        // Both the exception type and its exact message are fixed, so a change to either fails
        // here.
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> source.fallback(new MicrophoneStatus(new SoundPool.Builder().build())));
        assertEquals("Bytes sources are not supported on LOW_LATENCY mode yet.", refused.getMessage());
    }

    @Test
    public void urlSourceSetsItsUrlAndReloadsOnTheLowLatencyPlayer() {
        UrlSource first = new UrlSource("/sdcard/room/join.ogg", true);
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/room/join.ogg"), new ShadowMediaPlayer.MediaInfo());
        first.setSource(player);
        assertEquals(DataSource.toDataSource("/sdcard/room/join.ogg"), shadowOf(player).getDataSource());
        SoundPool pool = new SoundPool.Builder().build();
        MicrophoneStatus lowLatency = new MicrophoneStatus(pool);
        first.fallback(lowLatency);
        // Playing the loaded id lets the shadow pool report which path that id was loaded from.
        pool.play(lowLatency.soundId, 1f, 1f, 1, 0, 1f);
        assertTrue(shadowOf(pool).wasPathPlayed("/sdcard/room/join.ogg"));
        int firstId = lowLatency.soundId;
        // A second source on the same MicrophoneStatus must get a new id, and playing that id must
        // reach the new path.
        new UrlSource("/sdcard/room/leave.ogg", true).fallback(lowLatency);
        assertFalse(lowLatency.soundId == firstId);
        pool.play(lowLatency.soundId, 1f, 1f, 1, 0, 1f);
        assertTrue(shadowOf(pool).wasPathPlayed("/sdcard/room/leave.ogg"));
        // release unloads the sound and sets soundId to null, so a second release does nothing.
        lowLatency.release();
        assertNull(lowLatency.soundId);
    }

    @Test
    public void traceLabelsAreCutTo124CharactersPlusDots() {
        TraceUtil.beginSection("short");
        assertTrue(ShadowTrace.getCurrentSections().contains("short"));
        String label = "x".repeat(200);
        TraceUtil.beginSection(label);
        // A 200-character label becomes its first 124 characters plus three dots, 127 in all. A
        // 123-character label passes truncate unchanged.
        assertTrue(ShadowTrace.getCurrentSections().contains("x".repeat(124) + "..."));
        assertEquals("x".repeat(123), TraceUtil.truncate("x".repeat(123)));
    }
}
