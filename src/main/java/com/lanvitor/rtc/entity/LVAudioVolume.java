/*
 * Plain mutable pair of a user id and a sound level, built through the constructor and printed
 * with toString for logging.
 */
package com.lanvitor.rtc.entity;

/**
 * One member's sound level in onAudioVolumeUpdate.
 */
public class LVAudioVolume {
    /**
     * 用户id
     */
    public String userId;
    /**
     * 音量, 0..100
     */
    public int volume;

    public LVAudioVolume(String userId, int volume) {
        this.userId = userId;
        this.volume = volume;
    }

    @Override
    public String toString() {
        return "LVAudioVolume{" + "userId='" + userId + '\'' + ", volume=" + volume + '}';
    }
}
