package com.lanvitor.rtc.internal.network;

/**
 * A failed request as reported to HttpMsgListener.onError; LVRespErrCodeException adds the HTTP
 * status.
 */
public class LVHttpException extends Exception {

    public static final long serialVersionUID = -2419503752370917032L;

    public LVHttpException(String message) {
        super(message);
    }
}
