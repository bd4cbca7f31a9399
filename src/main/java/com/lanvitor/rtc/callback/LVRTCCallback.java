package com.lanvitor.rtc.callback;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implemented by the app to receive publish, play, room and audio events. Two methods hand data
 * back to the SDK rather than only reporting. onMediaSideInfoInPublishVideoFrame supplies the SEI
 * string sent while publishing. onDrawFrame returns a texture id as a long, although the incoming
 * textureId is an int. The audioRecordType passed to onAudioMixStream is one of the
 * AudioRecordType values, whose codes are 0, 1, 2 and 4.
 */
public interface LVRTCCallback {
    /**
     * 发布推流质量数据状况
     *
     * @param videoStatistic 视频数据统计参数
     */
    void onPublishQualityUpdate(LVVideoStatistic videoStatistic);

    /**
     * 发布推流状态更新
     *
     * @param state 发布状态
     */
    void onPublishStateUpdate(int state);

    /**
     * 拉流质量数据状态
     *
     * @param videoStatistic 视频数据统计
     * @param userId         用户ID
     */
    void onPlayQualityUpdate(LVVideoStatistic videoStatistic, String userId);

    /**
     * 拉流状态更新
     *
     * @param state  播放状态
     * @param userId 用户ID
     */
    void onPlayStateUpdate(int state, String userId);

    /**
     * 添加远端用户
     *
     * @param user 用户信息
     */
    void onAddRemoter(LVUser user);

    /**
     * 删除远端用户
     *
     * @param user 用户ID
     */
    void onDeleteRemoter(String user);

    /**
     * sdk 错误码返回
     *
     * @param error 错误码
     */
    void onError(int error);

    /**
     * 实现在SDK推流的时候设置SEI信息
     *
     * @return sei数据
     */
    String onMediaSideInfoInPublishVideoFrame();

    /**
     * 本地推流录音原生数据
     *
     * @param buffer         数据
     * @param sampleRate     采样率
     * @param channelCount   声道数
     * @param bitPerChannel  每个声道的位数
     * @param size           录制数据大小
     * @param audioRecordType 声音类型，见{@link com.lanvitor.rtc.LVConstants.AudioRecordType}
     */
    void onAudioMixStream(ByteBuffer buffer, int sampleRate, int channelCount, int bitPerChannel, int size, LVConstants.AudioRecordType audioRecordType);

    /**
     * 播放本地音乐混流进度
     *
     * @param percentage 百分比
     */
    void onAudioMixerPlayerProgress(int percentage);

    /**
     * 播放本地音乐文件结束
     */
    void onAudioMixerPlayerFinish();

    /**
     * 混音完成
     *
     * @param status  是否成功
     */
    void onMixComplete(boolean status);

    /**
     * 美颜渲染回调
     *
     * @param textureData 纹理数据
     * @param textureWidth 纹理宽度
     * @param textureHeight 纹理高度
     * @param textureId 纹理ID
     * @param userId 用户id
     * @param streamId 流id
     * @return 纹理id
     */
    long onDrawFrame(ByteBuffer textureData, int textureWidth, int textureHeight, int textureId, String userId, String streamId);

    /**
     * 音频能量输出
     */
    void onAudioVolumeUpdate(ArrayList<LVAudioVolume> audioVolumeArray);

    /**
     * 房间收到服务器踢出消息
     * @param reason 服务器踢出包含的 userinfo;
     * @param msg 服务器踢出包含的 message
     */
    void onKickOff(int reason, String msg);

    /**
     * 退出房间完成回调
     */
    void onExitRoomComplete();

    /**
     * 房间连接断开回调
     */
    void onRoomDisconnected(int result);

    /**
     * 房间重新连接成功
     */
    void onRoomReconnected();
}
