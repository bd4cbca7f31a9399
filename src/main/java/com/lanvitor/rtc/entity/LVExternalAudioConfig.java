package com.lanvitor.rtc.entity;

/**
 * The PCM format of the audio fed through LVRTCEngine.sendAudioFrame: 16 bit samples, interleaved.
 */
public class LVExternalAudioConfig {
    /**
     * 采样率
     */
    public int sampleRate = 48000;
    /**
     * 声道数
     */
    public int channels = 1;

    @Override
    public String toString() {
        return "LVExternalAudioConfig{" + "sampleRate=" + sampleRate + ", channels=" + channels + '}';
    }
}
