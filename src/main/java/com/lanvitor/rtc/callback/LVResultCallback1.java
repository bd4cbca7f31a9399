/*
 * Single-method callback delivering one result, so a lambda can be passed.
 */
package com.lanvitor.rtc.callback;

public interface LVResultCallback1<T> {
    void onResult(T result);
}
