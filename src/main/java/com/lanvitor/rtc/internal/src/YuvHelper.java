package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/**
 * Plain Java pixel format conversion.
 */
public class YuvHelper {

    /**
     * Converts w x h RGBA_8888 pixels (rows rowStride bytes apart in src, from index 0) to I420
     * planes back to back in dst from index 0: Y (w*h), then U, then V, each chroma plane
     * ((w+1)/2)*((h+1)/2), the layout of I420Frame (for even sizes (w/2)*(h/2)). Positions are not
     * moved.
     */
    public static void RGBAToI420(ByteBuffer dst, ByteBuffer src, int rowStride, int w, int h) {
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        int uOffset = w * h;
        int vOffset = uOffset + cw * ch;
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int sr = 0;
                int sg = 0;
                int sb = 0;
                // The 2x2 block of this chroma sample; at an odd edge the last row/column repeats.
                for (int k = 0; k < 4; k++) {
                    int x = Math.min(2 * cx + (k & 1), w - 1);
                    int y = Math.min(2 * cy + (k >> 1), h - 1);
                    int p = y * rowStride + x * 4;
                    int r = src.get(p) & 0xff;
                    int g = src.get(p + 1) & 0xff;
                    int b = src.get(p + 2) & 0xff;
                    // BT.601 studio swing: Y=((66R+129G+25B+128)>>8)+16, U=((-38R-74G+112B+128)>>8)+128,
                    // V=((112R-94G-18B+128)>>8)+128, U/V from the 2x2 RGB mean (sum+2)>>2.
                    dst.put(y * w + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                    sr += r;
                    sg += g;
                    sb += b;
                }
                sr = (sr + 2) >> 2;
                sg = (sg + 2) >> 2;
                sb = (sb + 2) >> 2;
                dst.put(uOffset + cy * cw + cx, (byte) (((-38 * sr - 74 * sg + 112 * sb + 128) >> 8) + 128));
                dst.put(vOffset + cy * cw + cx, (byte) (((112 * sr - 94 * sg - 18 * sb + 128) >> 8) + 128));
            }
        }
    }
}
