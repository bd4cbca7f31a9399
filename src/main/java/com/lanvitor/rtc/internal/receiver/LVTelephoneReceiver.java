/*
 * On phone-state broadcasts, reads the current call state from TelephonyManager rather than from
 * the intent and passes it to the callback. Other actions, a null context at construction, or a
 * null callback lead to no call.
 */
package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class LVTelephoneReceiver extends BroadcastReceiver {

    public TelephonyManager mTelephonyManager;
    public TelephoneReceiverCallback mCallback;

    public LVTelephoneReceiver(Context context, TelephoneReceiverCallback callback) {
        this.mCallback = callback;
        if (context != null) {
            // Left null when no context is given; onReceive then never reaches the callback.
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        Log.e("phone_test", " action: " + action);
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            if (mTelephonyManager != null) {
                // One of the TelephonyManager CALL_STATE_* values.
                int phoneState = mTelephonyManager.getCallState();
                Log.e("phone_test", " phone state: " + phoneState);

                if (mCallback != null) {
                    mCallback.onPhoneStateChange(phoneState);
                }
            }
        }
    }

    public interface TelephoneReceiverCallback {
        void onPhoneStateChange(int phoneState);
    }
}
