/*
 * Checked exception for the security SDK that carries a numeric error code alongside the usual
 * message and cause. Codes run from 501 to 510, plus 520 for unknown failures. Both
 * printStackTrace overrides print the code before the standard trace.
 */
package com.vivo.security;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * MobileAgent Exception
 */
public class JVQException extends Exception {

    /**
     * Codes 501–504 and 520 are protected, so they can only be referenced from this package or
     * from subclasses. Codes 505–510 are public.
     */
    protected static final int JVQ_ERROR_INVALID_INPUT  = 501;
    protected static final int JVQ_ERROR_NOT_INIT       = 502;
    protected static final int JVQ_ERROR_INIT_FAILED    = 503;
    protected static final int JVQ_ERROR_URL_LEN        = 504;
    public static final int JVQ_ERROR_CRYPTO_HEADER     = 505;
    public static final int JVQ_ERROR_CRYPTO_BODY       = 506;
    public static final int JVQ_ERROR_EK_ENCRYPT_INPUT_LEN      = 507;
    public static final int JVQ_ERROR_EK_DECRYPT_INPUT_LEN      = 508;
    public static final int JVQ_ERROR_ENCRYPT_TYPE      = 509;
    public static final int JVQ_ERROR_ENCRYPT_KEY       = 510;
    protected static final int JVQ_ERROR_UNKNOWN        = 520;

    /**
     * ErrorCode
     */
    private int mErrorCode;

    /**
     * @param errorCode
     */
    public JVQException(int errorCode) {
        // Sets no message or cause, so getMessage() returns null and only the code identifies the
        // error.
        this.mErrorCode = errorCode;
    }

    public JVQException(String message, int errorCode) {
        super(message);
        this.mErrorCode = errorCode;
    }

    public JVQException(Throwable cause, int errorCode) {
        super(cause);
        this.mErrorCode = errorCode;
    }

    public JVQException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * The code can be changed after construction, so a caught exception can be rethrown with a
     * different code.
     */
    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        // Throwable's no-argument printStackTrace delegates to this PrintStream overload, so that
        // form also prints the code line first.
        s.println("ErrorCode = " + getErrorCode());
        super.printStackTrace(s);
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        s.println("ErrorCode = " + getErrorCode());
        super.printStackTrace(s);
    }

}
