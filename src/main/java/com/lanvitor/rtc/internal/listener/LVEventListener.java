package com.lanvitor.rtc.internal.listener;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Callbacks for room, member, stream, audio and frame events.
 */
public interface LVEventListener {

    void onError(int reason);

    void onRoomDisconnect(int reason);

    void onRoomReconnected();

    void onEnterRoomComplete(int code, ArrayList<LVUser> userList);

    void onExitRoomComplete();

    void onPublishStateUpdate(String streamId, int errorCode);

    void onPlayStateUpdate(String streamId, String userId, int state);

    /**
     * Publish quality carries no stream id, unlike play quality, which names the stream played.
     */
    void onPublishQualityUpdate(LVVideoStatistic statics);

    void onPlayQualityUpdate(LVVideoStatistic statics, String streamId);

    void onAudioVolume(ArrayList<LVAudioVolume> volumeList);

    /**
     * Members join with a full LVUser but leave by user id alone, so keep enough state to match
     * the id.
     */
    void onAddMember(LVUser user);

    void onRemoveMember(String userId);

    void onKickOff(int reason, String message);

    /**
     * 麦克风模式变更回调
     * @param mode    麦克风模式
     */
    void onAudioModeChange(int mode);

    /**
     * 本地麦克风录音裸流采集回调
     * @param buffer       音频帧数据
     * @param length       帧数据长度
     * @param sampleRate   采样率
     * @param channelNum   通道数
     * @param bitDepth     采样精度
     * @param type         原始录音类型
     */
    void onAudioRecordFrame(ByteBuffer buffer, int length, int sampleRate, int channelNum, int bitDepth, LVConstants.AudioRecordType type);

    /**
     * 本地码流渲染监听
     * @param buffer        原始码流
     * @param width         宽
     * @param height        高
     * @param stride        行跨度
     * @param userId        用户id
     * @param streamId      码流id
     * @return              返回渲染buffers
     */
    long onDisplayFrame(ByteBuffer buffer, int width, int height, int stride, String userId, String streamId);
}
