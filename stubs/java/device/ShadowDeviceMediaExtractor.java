package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stands in for the device's MediaExtractor (set in robolectric.properties). Robolectric's
 * ShadowMediaExtractor reads the bytes registered with addTrack; on a device, as here, unselecting
 * a track that is not selected does nothing (the stock shadow throws), seekTo moves the read
 * position and getSampleTime reports it (-1 past the end). Byte offset and time are linear over
 * the track's KEY_DURATION. getSampleFlags stays Robolectric's default (0).
 */
@Implements(MediaExtractor.class)
public class ShadowDeviceMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    protected void unselectTrack(int index) {
        if (selected() == index) super.unselectTrack(index);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int i = selected();
        if (i < 0) return;
        long len = data(i).length, dur = duration(i);
        long pos = dur <= 0 ? 0 : Math.min(len, Math.max(0, timeUs) * len / dur);
        positions()[i] = (int) pos;
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[i] = 0;
    }

    @Implementation
    protected long getSampleTime() {
        int i = selected();
        if (i < 0 || positions()[i] >= data(i).length) return -1;
        return (long) positions()[i] * duration(i) / data(i).length;
    }

    @Resetter
    public static void reset() {
        ShadowMediaExtractor.reset();
    }

    private int selected() {
        return ReflectionHelpers.getField(this, "selectedTrackIndex");
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private Object track(int i) {
        return ReflectionHelpers.<List<?>>getField(this, "tracks").get(i);
    }

    private byte[] data(int i) {
        return ReflectionHelpers.getField(track(i), "sampleData");
    }

    private long duration(int i) {
        MediaFormat f = ReflectionHelpers.getField(track(i), "format");
        return f.containsKey(MediaFormat.KEY_DURATION) ? f.getLong(MediaFormat.KEY_DURATION) : 0;
    }
}
