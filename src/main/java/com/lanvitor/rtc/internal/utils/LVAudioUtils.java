/*
 * Static helpers that change and query Android audio routing. Each method looks up the audio
 * service from the Context it is given and returns early when that lookup yields null.
 * changeAudioMode stores the requested mode in lastMode and then chooses the wired-headset, A2DP
 * or plain-mode path. The routing, dispose and SCO methods reapply that stored mode. Only
 * changeAudioMode, isMicMute, isSpeakerphoneOn, setMicMute and setSpeakerphoneOn check for a null
 * Context; the rest require a non-null one.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.media.AudioManager;

import com.lanvitor.rtc.internal.src.Logging;

/**
 * 音频工具类
 */
public class LVAudioUtils {
    /**
     * Static counterpart of LVAudioManager: every call runs on the caller's thread and looks up
     * AudioManager again. lastMode is shared static state without synchronization, so concurrent
     * callers can see each other's mode.
     */
    public static final String TAG = "LVAudioUtils";
    /**
     * 中转保存上一次的mode
     */
    public static int lastMode = AudioManager.MODE_NORMAL;

    /**
     * 改变audio mode
     *
     * @param context context
     * @param mode    mode
     */
    public static void changeAudioMode(Context context, int mode) {
        // The mode is logged before the null check, so it appears in the log even when the call
        // does nothing.
        Logging.d(TAG, "changeAudioMode  mode: " + mode);
        if (context == null) {
            return;
        }
        // Stored before routing because the headset and Bluetooth helpers read lastMode, not the
        // argument.
        lastMode = mode;
        // A wired headset takes precedence over A2DP. Only when neither is detected is the mode
        // set without touching speaker or SCO.
        if (isWiredHeadsetOn(context)) {
            changeToWiredHeadSet(context);
        } else if (isBluetoothA2DPsetOn(context)) {
            changeToBluetoothA2DP(context);
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                Logging.d(TAG, "changeAudioMode  audioManager is null.");
                return;
            }
            audioManager.setMode(mode);
        }
    }

    /**
     * 修改使用蓝牙设备播放
     */
    public static void changeToBluetoothA2DP(Context context) {
        // The lastMode logged here is the value this call will apply, whether it came from
        // changeAudioMode or from an earlier call.
        Logging.d(TAG, "changeToBluetoothA2DP  mode: " + lastMode);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            Logging.d(TAG, "changeToBluetoothA2DP  audioManager is null.");
            return;
        }

        // Any exception from the SCO calls is caught and logged, and the remaining steps in the
        // block are skipped.
        try {
            audioManager.setMode(lastMode);
            // When A2DP is on, SCO is stopped (which also reapplies lastMode) and then started
            // again, ending with SCO on and the speaker off.
            if (isBluetoothA2DPsetOn(context)) {
                //关闭蓝牙SCO
                stopBluetoothSco(context);
            }
            //打开蓝牙SCO
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            Logging.d(TAG, "changeToBluetoothA2DP  打开蓝牙设备失败！ e:" + e.getMessage());
        }
    }

    /**
     * 修改音频播放方式为内置
     */
    public static void changeToSpeaker(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "changeToSpeaker  audioManager is null.");
            return;
        }
        // Applies the mode first, then stops and disables SCO, then turns on the speaker, so
        // output moves off Bluetooth.
        audioManager.setMode(lastMode);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);
        Logging.d(TAG, "changeToSpeaker  mode: " + lastMode);
    }

    /**
     * 修改音频播放方式为耳机
     */
    public static void changeToWiredHeadSet(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "changeToWiredHeadSet  audioManager is null.");
            return;
        }
        // Speaker off comes before the mode change, matching the instance version in
        // LVAudioManager.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(lastMode);
        Logging.d(TAG, "changeToWiredHeadSet  mode: " + lastMode);
    }

    /**
     * 恢复默认
     */
    public static void dispose(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "dispose  audioManager is null.");
            return;
        }
        // Reapplies lastMode rather than resetting to MODE_NORMAL. The speaker is re-enabled only
        // when neither a wired headset nor SCO is active.
        audioManager.setMode(lastMode);
        Logging.d(TAG, "dispose  lastMode: " + lastMode);
        if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn()) {
            // 当前无蓝牙或者耳机，恢复外放
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * 判断当前输出设备是否是蓝牙设备
     *
     * @return true/false
     */
    public static boolean isBluetoothA2DPsetOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A missing service counts as no Bluetooth output, which sends changeAudioMode to the
        // plain-mode branch.
        if (audioManager == null) {
            Logging.d(TAG, "isBluetoothA2DPsetOn  audioManager is null.");
            return false;
        }

        return audioManager.isBluetoothA2dpOn();
    }

    /**
     * 返回麦克风是否已经静音
     */
    public static boolean isMicMute(Context context) {
        // A null context and a missing service both return false, so callers cannot tell "not
        // muted" from "unknown".
        if (context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "isMicMute  audioManager is null.");
            return false;
        }
        return audioManager.isMicrophoneMute();
    }

    /**
     * isSpeakerphoneOn
     *
     * @return true：Speaker播放，false：默认Modle下播放
     */
    public static boolean isSpeakerphoneOn(Context context) {
        if (context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "isSpeakerphoneOn  audioManager is null.");
            return false;
        }
        // Queries the device each time; no state is cached in this class.
        return audioManager.isSpeakerphoneOn();
    }

    public static boolean isWiredHeadsetOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing service counts as no headset.
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    /**
     * 请求音频焦点，触发音频焦点监听，主要处理排他性播放音频的事件。例如在直播过程，外部打电话或者播放其他音频的事件发生
     *
     * @param context  context
     * @param listener 焦点发生改变回调{@link AudioManager.OnAudioFocusChangeListener}
     */
    public static void pauseMusic(Context context, final AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "pauseMusic  audioManager is null.");
            return;
        }
        // The focus request result is ignored; the listener receives later focus changes.
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 设置是否静音状态
     *
     * @param context   context
     * @param isMicMute 是否静音
     */
    public static void setMicMute(Context context, final boolean isMicMute) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "setMicMute  audioManager is null.");
            return;
        }
        // Unlike the instance version, there is no cached flag, so isMicMute(context) reads the
        // device afterwards.
        audioManager.setMicrophoneMute(isMicMute);
    }

    /**
     * 设置使用Speaker播放
     *
     * @param context     context
     * @param isSpeakerOn true：以Speaker播放，false：默认Modle下播放
     */
    public static void setSpeakerphoneOn(Context context, final boolean isSpeakerOn) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "isSpeakerphoneOn  audioManager is null.");
            return;
        }

        // Turns the speaker on only when it is off and no A2DP or wired output is active. For
        // example, true with a wired headset plugged in changes nothing and returns.
        if (isSpeakerOn && !audioManager.isSpeakerphoneOn() && !audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
            // 使用外放方式播放
            audioManager.setSpeakerphoneOn(true);
            return;
        }
        // Turns the speaker off only when it is currently on.
        if (!isSpeakerOn && audioManager.isSpeakerphoneOn()) {
            // 取消外放方式播放
            audioManager.setSpeakerphoneOn(false);
        }
    }

    public static void stopBluetoothSco(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logging.d(TAG, "stopBluetoothSco  audioManager is null.");
            return;
        }
        // Reapplies lastMode before SCO is stopped and switched off. changeToBluetoothA2DP calls
        // this method before restarting SCO.
        audioManager.setMode(lastMode);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }
}
