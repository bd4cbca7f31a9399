/*
 * Wraps the platform AudioManager in a lazily created singleton and queues every mutating call on
 * one single-thread executor, so mode, speaker, Bluetooth SCO, focus and mute changes run one at a
 * time in the order they were submitted. lastMode is written by changeAudioMode and reapplied by
 * the speaker, wired-headset, Bluetooth and dispose paths. isMicMute and isSpeakerOn are seeded
 * from the device in the constructor and later updated on the caller's thread before the queued
 * platform call runs. Because of that, the getters report the last requested state, not a fresh
 * device query.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.lanvitor.rtc.internal.src.Logging;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LVAudioManager {
    public static final String TAG = "LVAudioManager";
    /**
     * 默认模式
     */
    public int lastMode = AudioManager.MODE_NORMAL;

    /**
     * 播放模式操作线程池：串行
     */
    public final Executor executor;

    /**
     * May be null if the system service lookup fails; every public method checks it before queuing
     * work, while the private helpers assume it is non-null.
     */
    public final AudioManager audioManager;

    public boolean isMicMute;
    public boolean isSpeakerOn;
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    public volatile static LVAudioManager instance;

    public LVAudioManager(Context context) {
        // Only the application context is used for the service lookup, and no context is kept
        // after the constructor returns.
        context = context.getApplicationContext();
        // A single worker thread is what keeps queued audio changes in submission order.
        executor = Executors.newSingleThreadExecutor();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            isSpeakerOn = audioManager.isSpeakerphoneOn();
            isMicMute = audioManager.isMicrophoneMute();
        }
    }

    /**
     * The context is read only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static LVAudioManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LVAudioManager.class) {
                if (instance == null) {
                    instance = new LVAudioManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 改变audio mode
     */
    public void changeAudioMode(final int mode) {
        Logging.d(TAG, "changeAudioMode  mode: " + mode);
        executor.execute(() -> {
            // lastMode is written inside the task, so any task queued after this one on the
            // executor sees the new mode.
            lastMode = mode;

            // Routing precedence: a wired headset wins over A2DP, and only with neither is the
            // mode set directly. The two helpers apply lastMode, which now equals mode.
            if (isWiredHeadsetOn()) {
                changeToWiredHeadSetInternal();
            } else if (isBluetoothA2DPsetOn()) {
                changeToBluetoothA2DPInternal();
            } else {
                // Reached only in the plain branch, because both device checks return false when
                // audioManager is null.
                if (audioManager == null) {
                    Logging.d(TAG, "changeAudioMode  audioManager is null.");
                    return;
                }
                audioManager.setMode(mode);
                Log.i(TAG, "changeAudioMode: " + mode);
            }
        });
    }

    public void changeToBluetoothA2DP() {
        if (audioManager == null) {
            Logging.d(TAG, "changeToBluetoothA2DP  audioManager is null.");
            return;
        }
        executor.execute(this::changeToBluetoothA2DPInternal);
    }

    /**
     * 修改音频播放方式为内置
     */
    public void changeToSpeaker() {
        if (audioManager == null) {
            Logging.d(TAG, "changeToSpeaker  audioManager is null.");
            return;
        }
        executor.execute(() -> {
            // Reapplies lastMode, then tears down SCO before turning the speaker on, so audio
            // leaves the Bluetooth headset.
            audioManager.setMode(lastMode);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
            Logging.d(TAG, "changeToSpeaker  mode: " + lastMode);
        });
    }

    /**
     * 修改音频播放方式为耳机
     */
    public void changeToWiredHeadSet() {
        if (audioManager == null) {
            Logging.d(TAG, "changeToWiredHeadSet  audioManager is null.");
            return;
        }
        executor.execute(this::changeToWiredHeadSetInternal);
    }

    /**
     * 恢复默认
     */
    public void dispose() {
        if (audioManager == null) {
            Logging.d(TAG, "dispose  audioManager is null.");
            return;
        }
        executor.execute(() -> {
            audioManager.setMode(lastMode);

            Logging.d(TAG, "dispose  lastMode: " + lastMode);
            // Restores lastMode rather than MODE_NORMAL, and forces the speaker on only when
            // neither a wired headset nor SCO is active.
            if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn()) {
                // 当前无蓝牙或者耳机，恢复外放
                audioManager.setSpeakerphoneOn(true);
            }
        });
    }

    /**
     * 获取麦克风是否已经静音
     */
    public boolean isMicMute() {
        // Returns the cached flag, which setMicMute updates before the device call runs.
        return isMicMute;
    }

    /**
     * 获取是否使用Speaker播放
     */
    public boolean isSpeakerphoneOn() {
        return isSpeakerOn;
    }

    /**
     * 请求音频焦点，触发音频焦点监听，主要处理排他性播放音频的事件。例如在直播过程，外部打电话或者播放其他音频的事件发生
     *
     * @param listener 焦点发生改变回调{@link AudioManager.OnAudioFocusChangeListener}
     */
    public void pauseMusic(final AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager == null) {
            Logging.d(TAG, "pauseMusic  audioManager is null.");
            return;
        }
        // Requests permanent focus for the music stream; the returned result is discarded, so
        // focus changes reach the caller only through the listener.
        executor.execute(() -> audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
    }

    /**
     * 麦克风静音
     *
     * @param isMicMute 是否静音
     */
    public void setMicMute(final boolean isMicMute) {
        if (audioManager == null) {
            Logging.d(TAG, "setMicMute  audioManager is null.");
            return;
        }
        this.isMicMute = isMicMute;
        executor.execute(() -> audioManager.setMicrophoneMute(isMicMute));
    }

    /**
     * 设置使用Speaker播放
     *
     * @param isSpeakerOn true：以Speaker播放，false：默认Modle下播放
     */
    public void setSpeakerphoneOn(final boolean isSpeakerOn) {
        if (audioManager == null) {
            Logging.d(TAG, "isSpeakerphoneOn  audioManager is null.");
            return;
        }
        // The cache records the request even when the queued task changes nothing. For example,
        // true with a headset plugged in leaves the speaker off while isSpeakerphoneOn() returns
        // true.
        this.isSpeakerOn = isSpeakerOn;
        executor.execute(() -> {
            // Turns the speaker on only if it is off and no A2DP or wired output is active.
            if (isSpeakerOn && !audioManager.isSpeakerphoneOn() && !audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
                // 使用外放方式播放
                audioManager.setSpeakerphoneOn(true);
                return;
            }
            // Turns the speaker off only if it is currently on; otherwise the call is a no-op.
            if (!isSpeakerOn && audioManager.isSpeakerphoneOn()) {
                // 取消外放方式播放
                audioManager.setSpeakerphoneOn(false);
            }
        });
    }

    public void stopBluetoothSco() {
        if (audioManager == null) {
            Logging.d(TAG, "stopBluetoothSco  audioManager is null.");
            return;
        }
        executor.execute(this::stopBluetoothScoInternal);
    }

    /**
     * Steps: apply lastMode, stop SCO if A2DP is on (which applies lastMode again), start SCO,
     * route to SCO, then speaker off. Any exception is logged and swallowed, which can leave
     * routing half changed.
     */
    private void changeToBluetoothA2DPInternal() {
        Logging.d(TAG, "changeToBluetoothA2DP  mode: " + lastMode);
        try {
            audioManager.setMode(lastMode);
            if (isBluetoothA2DPsetOn()) {
                //关闭蓝牙SCO
                stopBluetoothScoInternal();
            }
            //打开蓝牙SCO
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            Logging.d(TAG, "changeToBluetoothA2DP  打开蓝牙设备失败！ e:" + e.getMessage());
        }
    }

    private void changeToWiredHeadSetInternal() {
        // Turns the speaker off before the mode is applied, so the headset receives the audio.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(lastMode);
        Logging.d(TAG, "changeToWiredHeadSet  mode: " + lastMode);
    }

    private void stopBluetoothScoInternal() {
        // Applies lastMode before SCO is stopped; this helper is shared by stopBluetoothSco and
        // the A2DP switch.
        audioManager.setMode(lastMode);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * 判断当前输出设备是否是蓝牙设备
     *
     * @return true/false
     */
    private boolean isBluetoothA2DPsetOn() {
        if (audioManager == null) {
            Logging.d(TAG, "isBluetoothA2DPsetOn  audioManager is null.");
            return false;
        }
        return audioManager.isBluetoothA2dpOn();
    }

    private boolean isWiredHeadsetOn() {
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

}
