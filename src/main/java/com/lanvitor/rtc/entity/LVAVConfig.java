/*
 * Holds the video encoding settings as public fields, seeded from a resolution profile and then
 * adjusted with chainable setters that return this. The profile constructor sets the encode and
 * capture sizes to the same dimensions and picks a target and a minimum bitrate. Frame rate (15)
 * and degradation preference (DISABLED) come from the field initializers. equals, hashCode,
 * toString and clone all cover the same eight fields, so a new field must be added to all four to
 * keep copies and comparisons consistent.
 */
package com.lanvitor.rtc.entity;

import androidx.annotation.IntDef;

import java.util.Objects;

/**
 * 音视频配置
 */
public class LVAVConfig {

    public int videoEncodeWidth;
    public int videoEncodeHeight;
    public int videoCaptureWidth;
    public int videoCaptureHeight;

    /**
     * Field initializers run before the constructor body, so every profile starts at 15 fps and no
     * profile case changes it.
     */
    public int videoFrameRate = 15;
    /**
     * Bitrates are in bits per second, so the 800000 set for PROFILE_360P is the 800 kbps quoted
     * in its comment.
     */
    public int videoTargetBitrate;
    public int videoMinBitrate;
    public int videoDegradationPreference = DISABLED;

    /**
     * Delegates to PROFILE_360P, giving 640x360 with an 800000 target and a 300000 minimum
     * bitrate.
     */
    public LVAVConfig() {
        this(LVAVConfig.PROFILE_360P);
    }

    /**
     * The Profile annotation is only a lint check. An int outside 0 to 5 reaches the default
     * branch, which leaves all size and bitrate fields at 0 while frame rate stays 15 and
     * degradation stays DISABLED.
     */
    public LVAVConfig(@Profile int profile) {
        switch (profile) {
            case PROFILE_180P:
                videoEncodeWidth = 320;
                videoEncodeHeight = 180;
                videoCaptureWidth = 320;
                videoCaptureHeight = 180;
                videoTargetBitrate = 300000;
                videoMinBitrate = 100000;
                break;
            case PROFILE_270P:
                videoEncodeWidth = 480;
                videoEncodeHeight = 270;
                videoCaptureWidth = 480;
                videoCaptureHeight = 270;
                videoTargetBitrate = 500000;
                videoMinBitrate = 200000;
                break;
            case PROFILE_360P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 360;
                videoCaptureWidth = 640;
                videoCaptureHeight = 360;
                videoTargetBitrate = 800000;
                videoMinBitrate = 300000;
                break;
            // PROFILE_480P is 4:3 at 640x480, unlike the 16:9 profiles around it, so moving
            // between 360P and 480P changes the aspect ratio as well as the size.
            case PROFILE_480P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 480;
                videoCaptureWidth = 640;
                videoCaptureHeight = 480;
                videoTargetBitrate = 1000000;
                videoMinBitrate = 350000;
                break;
            case PROFILE_540P:
                videoEncodeWidth = 960;
                videoEncodeHeight = 540;
                videoCaptureWidth = 960;
                videoCaptureHeight = 540;
                videoTargetBitrate = 1200000;
                videoMinBitrate = 400000;
                break;
            case PROFILE_720P:
                videoEncodeWidth = 1280;
                videoEncodeHeight = 720;
                videoCaptureWidth = 1280;
                videoCaptureHeight = 720;
                videoTargetBitrate = 1800000;
                videoMinBitrate = 600000;
                break;
            default:
                break;
        }
    }

    /**
     * Restricts the profile argument at lint time to the six constants below, numbered 0 to 5.
     */
    @IntDef({PROFILE_180P, PROFILE_270P, PROFILE_360P, PROFILE_480P, PROFILE_540P, PROFILE_720P})
    public @interface Profile {
    }

    /**
     * 编码宽为320*编码高为180，与之对应的视频最小码率为100kbps，最大码率为300kbps
     */
    public final static int PROFILE_180P = 0;
    /**
     * 编码宽为480*编码高为270，与之对应的视频最小码率为200kbps，最大码率为500kbps
     */
    public final static int PROFILE_270P = 1;
    /**
     * 编码宽为640*编码高为360，与之对应的视频最小码率为300kbps，最大码率为800kbps
     */
    public final static int PROFILE_360P = 2;
    /**
     * 编码宽为640*编码高为480，与之对应的视频最小码率为350kbps，最大码率为1000kbps
     */
    public final static int PROFILE_480P = 3;
    /**
     * 编码宽为960*编码高为540，与之对应的视频最小码率为400kbps，最大码率为1200kbps
     */
    public final static int PROFILE_540P = 4;
    /**
     * 编码宽为1280*编码高为720，与之对应的视频最小码率为600kbps，最大码率为1800kbps
     */
    public final static int PROFILE_720P = 5;


    /**
     * Restricts the degradation preference argument at lint time to the three constants below.
     */
    @IntDef({DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION})
    public @interface DegradationPreference {
    }

    public final static int DISABLED = 0;
    public final static int MAINTAIN_FRAMERATE = 1;
    public final static int MAINTAIN_RESOLUTION = 2;

    public int getVideoCaptureHeight() {
        return videoCaptureHeight;
    }

    /**
     * Setters store the value without checking its range or that capture and encode sizes agree.
     * They return this so calls can be chained, e.g. new
     * LVAVConfig(PROFILE_720P).setVideoFrameRate(30).
     */
    public LVAVConfig setVideoCaptureHeight(int videoCaptureHeight) {
        this.videoCaptureHeight = videoCaptureHeight;
        return this;
    }

    public int getVideoCaptureWidth() {
        return videoCaptureWidth;
    }

    public LVAVConfig setVideoCaptureWidth(int videoCaptureWidth) {
        this.videoCaptureWidth = videoCaptureWidth;
        return this;
    }

    public int getVideoDegradationPreference() {
        return videoDegradationPreference;
    }

    /**
     * 设置视频编码的数据类型，默认为{@link #DISABLED}
     *
     * @param videoDegradationPreference
     * @see DegradationPreference
     */
    public LVAVConfig setVideoDegradationPreference(@DegradationPreference int videoDegradationPreference) {
        this.videoDegradationPreference = videoDegradationPreference;
        return this;
    }

    public int getVideoEncodeHeight() {
        return videoEncodeHeight;
    }

    public LVAVConfig setVideoEncodeHeight(int videoEncodeHeight) {
        this.videoEncodeHeight = videoEncodeHeight;
        return this;
    }

    public int getVideoEncodeWidth() {
        return videoEncodeWidth;
    }

    public LVAVConfig setVideoEncodeWidth(int videoEncodeWidth) {
        this.videoEncodeWidth = videoEncodeWidth;
        return this;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public LVAVConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    public int getVideoMinBitrate() {
        return videoMinBitrate;
    }

    public LVAVConfig setVideoMinBitrate(int videoMinBitrate) {
        this.videoMinBitrate = videoMinBitrate;
        return this;
    }

    public int getVideoTargetBitrate() {
        return videoTargetBitrate;
    }

    public LVAVConfig setVideoTargetBitrate(int videoTargetBitrate) {
        this.videoTargetBitrate = videoTargetBitrate;
        return this;
    }

    @Override
    public String toString() {
        return "LVAVConfig{" +
                "videoEncodeWidth=" + videoEncodeWidth +
                ", videoEncodeHeight=" + videoEncodeHeight +
                ", videoCaptureWidth=" + videoCaptureWidth +
                ", videoCaptureHeight=" + videoCaptureHeight +
                ", videoFrameRate=" + videoFrameRate +
                ", videoTargetBitrate=" + videoTargetBitrate +
                ", videoMinBitrate=" + videoMinBitrate +
                ", videoDegradationPreference=" + videoDegradationPreference +
                '}';
    }

    /**
     * Hashes the same eight fields that equals compares, so equal configs always give equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(videoEncodeWidth, videoEncodeHeight, videoCaptureWidth, videoCaptureHeight,
                videoFrameRate, videoTargetBitrate, videoMinBitrate, videoDegradationPreference);
    }

    @Override
    public LVAVConfig clone() {
        // Runs the 360P constructor and then overwrites all eight fields, so none of the seeded
        // profile values survive in the copy.
        LVAVConfig copy = new LVAVConfig(PROFILE_360P);
        copy.videoEncodeWidth = this.videoEncodeWidth;
        copy.videoEncodeHeight = this.videoEncodeHeight;
        copy.videoCaptureWidth = this.videoCaptureWidth;
        copy.videoCaptureHeight = this.videoCaptureHeight;
        copy.videoFrameRate = this.videoFrameRate;
        copy.videoTargetBitrate = this.videoTargetBitrate;
        copy.videoMinBitrate = this.videoMinBitrate;
        copy.videoDegradationPreference = this.videoDegradationPreference;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals an LVAVConfig, even when every field matches.
        if (o == null || LVAVConfig.class != o.getClass())
            return false;
        LVAVConfig that = (LVAVConfig) o;
        return videoEncodeWidth == that.videoEncodeWidth &&
                videoEncodeHeight == that.videoEncodeHeight &&
                videoCaptureWidth == that.videoCaptureWidth &&
                videoCaptureHeight == that.videoCaptureHeight &&
                videoFrameRate == that.videoFrameRate &&
                videoTargetBitrate == that.videoTargetBitrate &&
                videoMinBitrate == that.videoMinBitrate &&
                videoDegradationPreference == that.videoDegradationPreference;
    }
}
