/*
 * Static entry points that route to the MobileAgentManager singleton. They fetch the identity
 * token, re-run init with test flags, and reset external storage. The two test methods build a
 * fresh default Configuration from the application context. They also set only the IMEI and SD
 * card flags, so isUploadInfo stays false.
 */
package com.vivo.security;

import android.content.Context;

import com.vivo.security.ic.VLog;

import java.io.UnsupportedEncodingException;

/**
 *  身份识别
 */
public class IdentityRecognition {
    /**
     *  获取身份识别信息
     *
     *  @return
     */
    public static String getTokenKey() throws JVQException {
        String token = null;
        try {
            // Any failure here is logged with its cause. The caller only receives a JVQException
            // with code 501, not the original exception.
            token = MobileAgentManager.getInstance().getTokenKey();
        } catch (Exception ex) {
            VLog.e(MobileAgentManager.TAG, "IdentityRecognition getToken", ex);
            throw new JVQException(JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        return token;
    }

	 /**
     *  初始化时需要更换imei,测试使用.如果不需要中途更换imei,请勿调用！！！
     *  @param context
     *  @param isChangeImei
     */
	public static void testChangeImei(Context context, boolean isChangeImei, boolean isSaveSDCard) throws JVQException {
        // A null context makes the call do nothing, without any error.
        if (context != null) {
            Configuration config;
            context = context.getApplicationContext();
            if (isSaveSDCard) {
                config = new Configuration.Builder(context).isChangeImei(isChangeImei)
                        .isSaveSDCard().build();
            } else {
                config = new Configuration.Builder(context).isChangeImei(isChangeImei).build();
            }
            // If the manager already initialized successfully, init only copies isChangeImei and
            // isSaveSDCard onto the existing configuration. Otherwise it performs a full native
            // init with this new configuration.
            MobileAgentManager.getInstance().init(config);
        }
	}

    public static void testChangeSystemSave(Context context, boolean isSaveSDCard) throws JVQException {
        if (context != null) {
            Configuration config;
            context = context.getApplicationContext();
            if (isSaveSDCard) {
                config = new Configuration.Builder(context).isSaveSDCard().build();
            } else {
                // Passing false still goes through init. On an initialized manager this also
                // resets isChangeImei to false, because the default builder leaves it false.
                config = new Configuration.Builder(context).build();
            }
            MobileAgentManager.getInstance().init(config);
        }
    }

    /**
     * 如果担心应用有敏感信息保存在外部存储上面，可调用该接口进行重置
     * @throws JVQException
     * @throws UnsupportedEncodingException
     */
    public static void resetExterStorage() throws JVQException, UnsupportedEncodingException {
        // Exceptions from the worker reach the caller unwrapped, unlike in getTokenKey.
        MobileAgentManager.getInstance().resetExterStorage();
   }
}
