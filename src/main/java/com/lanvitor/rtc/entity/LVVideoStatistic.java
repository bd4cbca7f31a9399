/*
 * Carries one snapshot of quality figures, the type the publish and play quality callbacks
 * receive. It covers sent frames, packets and kilobytes, frame rate, packet-loss counts and
 * percentages, round-trip times, bitrates, available send bandwidth, average encode time and frame
 * size, with separate audio figures for loss, bitrate and round-trip time. Its single constructor
 * takes all sixteen values in field order, and toString prints every one of them.
 */
package com.lanvitor.rtc.entity;

public class LVVideoStatistic {
    public int videoEncodeFrames;
    public int videoSentPackets;
    /**
     * Only this counter is a long, so the kilobyte total can grow past the int range, and the
     * constructor parameter is a long as well.
     */
    public long videoSentKBytes;
    public int videoFps;
    public int videoLostPackets;
    public int audioLostPackets;

    public int availableSendBandwidth;
    public int videoAvgEncodeCostMs;
    /**
     * By their names the bitrates are in bits per second, while the sent total above is in
     * kilobytes.
     */
    public int videoBitratebps;
    public int audioBitratebps;

    public int videoRtt;
    public int audioRtt;
    public int videoLostPercent;
    public int audioLostPercent;
    public int frameWidth;
    public int frameHeight;

    /**
     * Most of the sixteen parameters share the int type and are matched by position, so swapping
     * two of them, such as videoRtt and audioRtt, still compiles. Callers must pass them in
     * exactly the order of the fields.
     */
    public LVVideoStatistic(int videoEncodeFrames, int videoSentPackets, long videoSentKBytes, int videoFps, int videoLostPackets, int audioLostPackets, int availableSendBandwidth, int videoAvgEncodeCostMs, int videoBitratebps, int audioBitratebps, int videoRtt, int audioRtt, int videoLostPercent, int audioLostPercent, int frameWidth, int frameHeight) {
        this.videoEncodeFrames = videoEncodeFrames;
        this.videoSentPackets = videoSentPackets;
        this.videoSentKBytes = videoSentKBytes;
        this.videoFps = videoFps;
        this.videoLostPackets = videoLostPackets;
        this.audioLostPackets = audioLostPackets;

        this.availableSendBandwidth = availableSendBandwidth;
        this.videoAvgEncodeCostMs = videoAvgEncodeCostMs;
        this.videoBitratebps = videoBitratebps;
        this.audioBitratebps = audioBitratebps;

        this.videoRtt = videoRtt;
        this.audioRtt = audioRtt;
        this.videoLostPercent = videoLostPercent;
        this.audioLostPercent = audioLostPercent;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    @Override
    public String toString() {
        return "LVVideoStatistic{" +
                "videoEncodeFrames=" + videoEncodeFrames +
                ", videoSentPackets=" + videoSentPackets +
                ", videoSentKBytes=" + videoSentKBytes +
                ", videoFps=" + videoFps +
                ", videoLostPackets=" + videoLostPackets +
                ", audioLostPackets=" + audioLostPackets +
                ", availableSendBandwidth=" + availableSendBandwidth +
                ", videoAvgEncodeCostMs=" + videoAvgEncodeCostMs +
                ", videoBitratebps=" + videoBitratebps +
                ", audioBitratebps=" + audioBitratebps +
                ", videoRtt=" + videoRtt +
                ", audioRtt=" + audioRtt +
                ", videoLostPercent=" + videoLostPercent +
                ", audioLostPercent=" + audioLostPercent +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                '}';
    }
}
