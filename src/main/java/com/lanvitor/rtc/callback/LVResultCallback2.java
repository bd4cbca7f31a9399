/*
 * Single-method callback delivering two results at once, usable as a lambda.
 */
package com.lanvitor.rtc.callback;

public interface LVResultCallback2<T, U> {
    void onResult(T result1, U result2);
}
