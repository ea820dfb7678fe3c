/*
 * Keeps strings encrypted, either as key-value entries through SettingSp or as a file under the
 * 'Identity' directory through SDCardUtils. Every write encrypts with a new SecurityCipher built
 * on the stored context and every read decrypts with one. Empty keys, values or paths throw
 * JVQ_ERROR_INVALID_INPUT. Any other failure is logged and rethrown as JVQ_ERROR_UNKNOWN, so a
 * JVQException raised inside loses its original code.
 */
package com.vivo.security;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.security.ic.VLog;
import com.vivo.security.utils.SDCardUtils;
import com.vivo.security.utils.SettingSp;

import java.io.File;

public class SecurityStorage {
    private static final String SDCARD_DIR = "Identity";
    private static final String SDCARD_FILE = "identity.bin";
    /**
     * Application context, or null when the constructor received null.
     */
    private Context mContext;

    public SecurityStorage(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Only the ciphertext is stored. An empty value is rejected rather than written, so clearing a
     * key goes through removeString.
     */
    public void putString(String key, String value) throws JVQException {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        try {
            SecurityCipher cipher = new SecurityCipher(mContext);
            String encString = cipher.encryptString(value);
            SettingSp.getInstance(mContext).putString(key, encString);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "putStringToSettings", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * A missing or empty stored entry returns defaultValue without decrypting. A stored entry that
     * fails to decrypt raises JVQ_ERROR_UNKNOWN instead of falling back to the default.
     */
    public String getString(String key, String defaultValue) throws JVQException {
        if ((TextUtils.isEmpty(key))) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        String data = null;
        try {

            data = SettingSp.getInstance(mContext).getString(key, null);
            if (TextUtils.isEmpty(data)) {
                return defaultValue;
            }
            SecurityCipher cipher = new SecurityCipher(mContext);
            return cipher.decryptString(data);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "putStringToSettings", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    public void removeString(String key) throws JVQException {
        if (TextUtils.isEmpty(key)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        try {
            SettingSp.getInstance(mContext).remove(key);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "removeString", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * The UTF-8 bytes of data are encrypted and handed to SDCardUtils with SDCARD_DIR and
     * basePath; its boolean result is returned as it is.
     */
    public boolean saveToSDCard(String data, String basePath) throws JVQException {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(basePath)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        try {
            SecurityCipher cipher = new SecurityCipher(mContext);
            byte[] encData = cipher.encryptBinary(data.getBytes("utf-8"));
            return SDCardUtils.saveFileIntoSDCard(encData, SDCARD_DIR, basePath);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "saveToSDCard", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    public String getFromSDCard(String basePath) throws JVQException {
        if (TextUtils.isEmpty(basePath)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        try {
            // Reads SDCARD_DIR + separator + basePath; when SDCardUtils returns null, this returns
            // null instead of throwing.
            byte[] sdcardData = SDCardUtils.getFileFromSDCard(SDCARD_DIR + File.separator + basePath);
            if (sdcardData != null) {
                SecurityCipher cipher = new SecurityCipher(mContext);
                byte[] data = cipher.decryptBinary(sdcardData);
                return new String(data, "utf-8");
            }
            return null;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "getFromSDCard", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }
}
