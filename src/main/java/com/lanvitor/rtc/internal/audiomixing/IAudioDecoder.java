/*
 * Declares the accompaniment operations: start from a file path or a content Uri with a mixing
 * mode and play count, then stop, pause, resume, seek in milliseconds, change volume or mode, and
 * read position, total length and volume.
 */
package com.lanvitor.rtc.internal.audiomixing;

import android.net.Uri;

import com.lanvitor.rtc.LVConstants;

/**
 * Accompaniment (audio mixing) controls, offered by LVRTCEngine and carried out by LVAudioDecoder.
 */
public interface IAudioDecoder {
    int startAudioMixing(String filePath, LVConstants.LVAudioMixingMode mixingMode, int playCount);

    int startAudioMixing(Uri musicUri, LVConstants.LVAudioMixingMode mixingMode, int playCount);

    int stopAudioMixing();

    int pauseAudioMixing();

    int resumeAudioMixing();

    int adjustAudioMixingVolume(int volume);

    void setAudioMixingMode(LVConstants.LVAudioMixingMode mixingMode);

    int setAudioMixingPosition(int positionMs);

    long getAudioMixingCurrentPosition();

    long getAudioMixingTotalLength();

    int getAudioMixingVolume();
}
