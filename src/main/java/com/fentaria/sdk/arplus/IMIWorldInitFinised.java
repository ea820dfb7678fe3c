/*
 * Callback for Session.IMIWorldInit; onFinish receives an integer state, where SUCCESS is 0 and
 * the error codes are negative.
 */
package com.fentaria.sdk.arplus;

public interface IMIWorldInitFinised {
    public static final int SUCCESS = 0;
    public static final int ERR_ParamDirPathIsNull = -1;
    public static final int ERR_OpenParamFail = -2;

    public void onFinish(int state);
}
