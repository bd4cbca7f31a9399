/*
 * Mutable holder for the settings used to enter a room: user and room ids, host and audio-only
 * flags, encoder and decoder flags, signal and media timeouts in seconds, and an external audio
 * config. Fields are public and the accessors add no checks, so unset ints stay 0, booleans false
 * and references null.
 */
package com.lanvitor.rtc.internal.entity;

import com.lanvitor.rtc.entity.LVExternalAudioConfig;

public class LVEnterRoomParams {

    @Override
    public String toString() {
        // Labels encoderFlag as softwareEncoder and decoderFlag as softwareDecoder, so log lines
        // show those names rather than the field names. externalAudioConfig is printed through its
        // own toString, or as null.
        return "LVEnterRoomParams{" +
                "userId='" + userId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", isHost=" + isHost +
                ", isAudioOnly=" + isAudioOnly +
                ", softwareEncoder=" + encoderFlag +
                ", softwareDecoder=" + decoderFlag +
                ", signalTimeoutSec=" + signalTimeoutSec +
                ", mediaTimeoutSec=" + mediaTimeoutSec +
                ", externalAudioConfig=" + externalAudioConfig +
                '}';
    }

    /**
     * Plain ints with no range check; any value the caller sets is kept as given.
     */
    public int encoderFlag;
    public int decoderFlag;
    public boolean isAudioOnly;
    public String userId;
    public String roomId;
    public boolean isHost;
    /**
     * Both timeouts are counted in seconds and default to 0 when never set.
     */
    public int signalTimeoutSec;
    public int mediaTimeoutSec;
    public LVExternalAudioConfig externalAudioConfig;

    public LVExternalAudioConfig getExternalAudioConfig() {
        return externalAudioConfig;
    }

    public void setExternalAudioConfig(LVExternalAudioConfig externalAudioConfig) {
        this.externalAudioConfig = externalAudioConfig;
    }

    public int getSignalTimeoutSec() {
        return signalTimeoutSec;
    }

    public void setSignalTimeoutSec(int signalTimeoutSec) {
        this.signalTimeoutSec = signalTimeoutSec;
    }

    public int getMediaTimeoutSec() {
        return mediaTimeoutSec;
    }

    public void setMediaTimeoutSec(int mediaTimeoutSec) {
        this.mediaTimeoutSec = mediaTimeoutSec;
    }

    public boolean isHost() {
        return isHost;
    }

    /**
     * Writes the isHost field; together with isHost() it forms the bean-style pair for this flag.
     */
    public void setHost(boolean host) {
        isHost = host;
    }

    public void setAudioOnly(boolean isAudioOnly) {
        this.isAudioOnly = isAudioOnly;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getEncoderFlag() {
        return encoderFlag;
    }

    public void setEncoderFlag(int encoderFlag) {
        this.encoderFlag = encoderFlag;
    }

    public int getDecoderFlag() {
        return decoderFlag;
    }

    public void setDecoderFlag(int decoderFlag) {
        this.decoderFlag = decoderFlag;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
