/*
 * Tests the I420 conversion and centre-crop helpers against hand-computed pixels. The first test
 * packs a padded 4x2 RGBA image into a direct buffer, converts it, and compares every output byte.
 * The second builds I420 buffers whose Y byte encodes its own column and row, so a crop's offset
 * can be read back from the output. It also checks that the source is released only when a new
 * buffer is produced.
 */
package com.lanvitor.rtc.internal.src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class YuvHelperTest {

    @Test
    public void rgbaToI420ConvertsAKnownImage() {
        // 4x2 RGBA, rows 20 bytes apart (4 bytes of padding): red green blue white / black white cyan gray.
        int[][] rgb = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255},
                {0, 0, 0}, {255, 255, 255}, {0, 255, 255}, {128, 128, 128}};
        // Two rows at a stride of 20 bytes give 40 bytes.
        ByteBuffer src = ByteBuffer.allocateDirect(40);
        for (int i = 0; i < 8; i++) {
            // Byte offset of pixel i: for example, i = 5 is row 1, column 1, so 1 * 20 + 1 * 4 =
            // 24.
            int p = (i / 4) * 20 + (i % 4) * 4;
            src.put(p, (byte) rgb[i][0]).put(p + 1, (byte) rgb[i][1]).put(p + 2, (byte) rgb[i][2]).put(p + 3, (byte) 255);
        }
        // 8 Y bytes, then 2 U and 2 V bytes, one of each per 2x2 block.
        ByteBuffer dst = ByteBuffer.allocateDirect(12);
        YuvHelper.RGBAToI420(dst, src, 20, 4, 2);
        byte[] out = new byte[12];
        dst.get(out);
        // Y per pixel, then U and V of the two 2x2 blocks (from their rounded mean RGB 128,128,64 and 96,160,223).
        assertArrayEquals(new byte[]{82, (byte) 144, 41, (byte) 235, 16, (byte) 235, (byte) 169, 126,
                100, (byte) 165, (byte) 133, 96}, out);
    }

    @Test
    public void cropAndScaleKeepsTheCentreOfAWiderOrTallerFrame() {
        // 8x4 to 4x4: columns 2..5 kept; 4x8 to 4x4: rows 2..5 kept. Y holds column * 10 + row.
        assertCentreCrop(8, 4, 2, 0);
        assertCentreCrop(4, 8, 0, 2);
        // Same size with the sides swapped: the buffer itself comes back, not released.
        AtomicBoolean released = new AtomicBoolean();
        I420BufferImpl same = pattern(4, 8, released);
        assertSame(same, LVJNIBridge.cropAndScale(8, 4, same));
        assertFalse(released.get());
    }

    private static void assertCentreCrop(int w, int h, int x0, int y0) {
        AtomicBoolean released = new AtomicBoolean();
        I420BufferImpl src = pattern(w, h, released);
        VideoFrame.I420Buffer out = LVJNIBridge.cropAndScale(4, 4, src).toI420();
        assertNotSame(src, out);
        // A new buffer was returned, so the source must have been handed back through release.
        assertTrue(released.get());
        assertEquals(4, out.getWidth());
        assertEquals(4, out.getHeight());
        ByteBuffer y = out.getDataY();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Values peak at 7 * 10 + 7 = 77, so the signed byte compares equal without
                // masking.
                assertEquals((col + x0) * 10 + row + y0, y.get(row * out.getStrideY() + col));
            }
        }
    }

    private static I420BufferImpl pattern(int w, int h, AtomicBoolean released) {
        I420BufferImpl a = I420BufferImpl.allocate(w, h);
        // This subclass shares the planes of a but only records the release, so the test can see
        // whether it was called.
        I420BufferImpl b = new I420BufferImpl(w, h, a.mDataY, a.mStrideY, a.mDataU, a.mStrideU, a.mDataV, a.mStrideV) {
            @Override
            public void release() {
                released.set(true);
            }
        };
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Rows are addressed as w bytes apart.
                b.mDataY.put(row * w + col, (byte) (col * 10 + row));
            }
        }
        return b;
    }
}
