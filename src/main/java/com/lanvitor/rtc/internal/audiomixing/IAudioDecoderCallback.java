package com.lanvitor.rtc.internal.audiomixing;

/**
 * What the decoder reports while an accompaniment plays.
 */
public interface IAudioDecoderCallback {
    void audioMixerCurrentPlayingTime(int time);

    void audioMixerPlayerDidFinished();
}
