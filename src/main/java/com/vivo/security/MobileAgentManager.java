/*
 * Process-wide singleton that holds the active Configuration and initializes the native security
 * module from the app's raw resource "security_data". After init, token, identity-upload and
 * storage-reset calls are handed to UploadAnalysisWorker with the stored configuration. Two fields
 * record the state: configuration set means init was attempted, and mIsInitSuccess means the
 * native init returned zero. checkInited requires both. Native init failures from the default init
 * path are also reported asynchronously through Reporter.
 */
package com.vivo.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.vivo.security.ic.VLog;
import com.vivo.security.identity.UploadAnalysisWorker;
import com.vivo.security.jni.SecurityCryptor;

import java.io.UnsupportedEncodingException;

/**
 * 
 *  MobileAgentManager
 */
public class MobileAgentManager {

    /**
     * Also used as the log tag by IdentityRecognition and Reporter.
     */
    public static String TAG = "MobileAgentManager";

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile MobileAgentManager mInstance = null;
    private Configuration configuration = null;
    /**
     * Records which init overload was used; only when it is true are native init failures
     * reported.
     */
    private boolean isActiveCall;
    private boolean mIsInitSuccess = false;

    private MobileAgentManager() {
    };
    
    /**
     * getInstance
     * @return MobileAgentManager
     */
    static MobileAgentManager getInstance() {
        // The first null check avoids locking on every call. The second check, made inside the
        // lock, stops two racing threads from each creating an instance.
        if (mInstance == null) {
            synchronized (MobileAgentManager.class) {
                if (mInstance == null) {
                    mInstance = new MobileAgentManager();
                }
            }
        }
        return mInstance;
    }
    
    /**
     * 在使用之前，需要先调用该方法进行初始化。<br/>
     * 推荐使用如下写法:<br/><br/>
     * <code>
     *      Configuration config = new Configuration.Builder(context).build();<br/>
     *      init(config);<br/>
     * </code>
     * @see Configuration
     * @param config
     * @return
     * @throws JVQException
     */
    boolean init(Configuration config) throws JVQException {
        // Uses isActiveCall true, so a failed native init is sent to Reporter.
        return init(config, true);
    }
    
    /**
     * @hide
     * init
     * @param config
     * @param isActiveCall
     * @return
     * @throws JVQException
     */
    boolean init(Configuration config, boolean isActiveCall) throws JVQException {

        if (config == null) {
            throw new JVQException("configuration is null!",
					JVQException.JVQ_ERROR_INVALID_INPUT);
        }

		// A repeat init after success keeps the old configuration and only takes the two mutable
		// test flags from the new one. After a failed init, mIsInitSuccess is false, so the code
		// falls through and retries with the new configuration.
		if (isInited() && mIsInitSuccess) {
            // 已经初始化
            this.configuration.isChangeImei = config.isChangeImei;
            this.configuration.isSaveSDCard = config.isSaveSDCard;
            return true;
        }

        try {
            this.isActiveCall = isActiveCall;
			// Assigned before the native call, so isInited() becomes true even if init fails.
			// reportInitError also relies on this field for its context.
			this.configuration = config;

            // getIdentifier returns 0 when the resource is missing. In that case openRawResourceFd
            // throws, and the catch below wraps the error with code 520.
            int resId = getResourceId(config.context, "security_data", "raw");
            
            AssetFileDescriptor sFd = config.context.getResources().openRawResourceFd(resId);
            // The raw resource sits inside the APK, so the native side receives the descriptor
            // together with the start offset and length. A return value of 0 means success.
            int errCode = SecurityCryptor.nativeSecurityInit(config.context, sFd.getFileDescriptor(), sFd.getStartOffset(), sFd.getLength());
            try {
                // A failure to close is ignored, so it cannot turn a completed native init into an
                // exception.
                sFd.close();
            } catch (Exception ex) {
                // ignore
            }
            if (errCode == 0) {
                // init success
				mIsInitSuccess = true;
            } else {
                mIsInitSuccess = false;
                VLog.i(TAG, "Security init err code=" + errCode);
                if (isActiveCall) {
                    // report error
                    reportInitError(errCode);
                }
                // Native failure is reported by returning false, not by throwing. Only exceptions
                // raised before or during the native call reach the catch below.
                return false;
            }
        }catch (Exception ex) {
			VLog.e(TAG, "initSecurityData failed! security_data.png not exist?", ex);
            // mIsInitSuccess is left false here, so checkInited keeps failing until a later init
            // succeeds.
            throw new JVQException(ex, JVQException.JVQ_ERROR_UNKNOWN);
        }
        
        return true;
    }

    /**
     * isInited
     * @return
     */
    boolean isInited() {
        // Only shows that init got as far as storing the configuration; it does not show that the
        // native init succeeded.
        return (configuration != null);
    }

    /**
     * checkInited
     * @return
     */
    boolean checkInited() {
        // Each failure case logs a distinct warning, so logs show whether init was never called or
        // was called and failed.
        if (configuration == null) {
            VLog.w(TAG, "checkInited SecuritySDK is not inited!");
            return false;
        }
        
        if(!mIsInitSuccess){
            VLog.w(TAG, "checkInited SecuritySDK init failed!");
            return false;
        }
        return true;
    }

    /**
     * get app resource id
     * @param context
     * @param name
     * @param defType
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    private static int getResourceId(Context context, String name, String defType) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        // Looks up the package's resources through PackageManager. This can throw
        // NameNotFoundException, which init wraps with code 520.
        Resources res = pm.getResourcesForApplication(pkgName);
        
        return res.getIdentifier(name, defType, pkgName);
        
    }

    /**
     *  核对身份信息,是Iden module的入口
     * @throws JVQException
     */
    void initIdentity() throws JVQException {
        if (configuration == null) {
            throw new JVQException("configuration is null!",
					JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        
        // When uploading is not enabled, the method returns quietly without starting the worker.
        if (!configuration.isUploadInfo) {
            // 用户不希望核对身份信息
            return;
        }
        
        //每一个接口,都只能用一个线程工作来控制频率
        UploadAnalysisWorker worker = UploadAnalysisWorker.getInstance(configuration);
        // The worker comes from a static getInstance, so repeated calls here reach that one
        // instance and do not start competing uploaders.
        worker.sendAnalysisMsg();
    }

    /**
     * 获取身份识别信息
     * @return
     */
    String getTokenKey() {
        // Does not check init first; the stored configuration is passed to the worker as it is.
        UploadAnalysisWorker worker = UploadAnalysisWorker.getInstance(configuration);
        return worker.getToken();
    }

    void resetExterStorage() throws JVQException, UnsupportedEncodingException {
        UploadAnalysisWorker worker = UploadAnalysisWorker.getInstance(configuration);
        worker.resetExterStorage();
    }

    /**
     * 释放native资源。<br/>
     */
    void freeResource() {
        // Logs only on success; a false result from the native call is not reported.
        if (SecurityCryptor.nativeFreeResource()) {
            VLog.i(TAG, "free resource success!");
        }
    }


    void reportInitError(int errCode) {
        // Passes -1 as the encryption type together with the fixed description "init err". The
        // send happens later on Reporter's own thread.
        Reporter.getInstance().reportError(configuration.context, "init err", -1, errCode);
    }
}
