/*
 * Carries a numeric error code alongside the message given to LVHttpException, and adds the code
 * to getMessage.
 */
package com.lanvitor.rtc.internal.network;

public class LVRespErrCodeException extends LVHttpException {

    public static final long serialVersionUID = 5534878268376282140L;
    public int mErrCode;

    public LVRespErrCodeException(int errCode, String domain) {
        super(domain);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }

    /**
     * With superclass message "m" and code 500 this returns "m   mErrCode = 500"; with no
     * superclass message it returns "mErrCode = 500".
     */
    @Override
    public String getMessage() {
        String errStr = "";
        if (super.getMessage() != null) {
            errStr = super.getMessage() + "   mErrCode = " + mErrCode;
        } else {
            errStr = "mErrCode = " + getErrCode();
        }

        return errStr;
    }
}
