/*
 * Describes a mixed output stream: its frame rate and bitrate, the size of the background canvas
 * and its colour or image, the URLs the mix is pushed to, and the input streams placed on the
 * canvas. The class only holds data in public fields and does no validation.
 */
package com.lanvitor.rtc.entity;

import java.util.List;

/**
 * 合屏配置信息
 */
public class LVMixStreamConfig {
    /**
     * 输出帧率
     */
    public int outputFps;
    /**
     * 输出码率
     */
    public int outputBitrate;
    /**
     * 背景视频宽
     */
    public int width;
    /**
     * 背景视频高
     */
    public int height;
    /**
     * 混流后推流地址列表
     */
    public List<String> pushUrls;
    /**
     * 参与混流的流信息
     */
    public List<LVMixStreamInput> inputStreamList;
    /**
     * 输出背景的十六进制颜色值: eg.0xffffff
     */
    public String outputBackgroundColor;
    /**
     * 输出背景的图片 url
     */
    public String outputBackgroundImage;

    /**
     * The lists are printed through their own toString, so a null list appears as null instead of
     * failing.
     */
    @Override
    public String toString() {
        return "LVMixStreamConfig{" +
                "outputFps=" + outputFps +
                ", outputBitrate=" + outputBitrate +
                ", width=" + width +
                ", height=" + height +
                ", pushUrls=" + pushUrls +
                ", inputStreamList=" + inputStreamList +
                ", outputBackgroundColor='" + outputBackgroundColor + '\'' +
                ", outputBackgroundImage='" + outputBackgroundImage + '\'' +
                '}';
    }
}
