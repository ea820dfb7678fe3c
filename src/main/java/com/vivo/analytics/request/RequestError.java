/*
 * Carries a request failure code to listeners. A message is filled in only for NETWORK_ERROR. The
 * sub-code and both setters are private, so callers can only read the code and message given at
 * construction.
 */
package com.vivo.analytics.request;

public final class RequestError {
    public static final int NETWORK_ERROR = 0;
    public static final int PARSE_ERROR = 1;
    public static final int SERVER_ERROR = 2;
    public static final int UNKNOWN = -1;
    public final static int HTTP_OK = 200;

    private String message;
    private int errorCode = -1;
    private int subCode = -1;

    /**
     * For any code other than NETWORK_ERROR, message stays null.
     */
    public RequestError(int errorCode){
        this.errorCode = errorCode;
        if (errorCode == NETWORK_ERROR){
            this.message = "网络异常";
        }
    }

    public final int getErrorCode(){
        return this.errorCode;
    }

    private void setSubCode(int subCode){
        this.subCode = subCode;
    }

    private int getSubCode(){
        return this.subCode;
    }

    private void setMessage(String message){
        this.message = message;
    }

    public final String getMessage(){
        return this.message;
    }
}
