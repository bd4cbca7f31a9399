/*
 * Routes headset broadcasts to LVAudioManager. A connected Bluetooth headset switches to A2DP and
 * a plugged wired headset switches to the wired route, and both return early. A Bluetooth
 * disconnect first stops SCO, then joins wired unplug and audio-becoming-noisy at a shared dispose
 * call. Other actions and states are ignored.
 */
package com.lanvitor.rtc.internal.receiver;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

public class LVHeadsetReceiver extends BroadcastReceiver {

    public static final String TAG = "LVHeadsetReceiver";

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        String action = intent.getAction();
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing extra counts as disconnected, so it leads to stopBluetoothSco and then
            // dispose.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            Logging.d(TAG, "Bluetooth state changed. state: " + state);
            switch (state) {
                case BluetoothHeadset.STATE_CONNECTED:
                    LVAudioManager.getInstance(context).changeToBluetoothA2DP();
                    return;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    LVAudioManager.getInstance(context).stopBluetoothSco();
                    break;
                default:
                    return;
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The plug broadcast reports 0 for unplugged and 1 for plugged; a missing extra counts
            // as unplugged.
            int state = intent.getIntExtra("state", 0);
            Logging.d(TAG, "HeadSet state changed. state: " + state);
            switch (state) {
                case 0://拔出
                    break;
                case 1://插入
                    LVAudioManager.getInstance(context).changeToWiredHeadSet();
                    return;
                default:
                    return;
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            Logging.d(TAG, " ACTION_AUDIO_BECOMING_NOISY ");
        } else {
            return;
        }

        // Reached only after Bluetooth disconnect, wired unplug or becoming noisy.
        LVAudioManager.getInstance(context).dispose();
    }
}
