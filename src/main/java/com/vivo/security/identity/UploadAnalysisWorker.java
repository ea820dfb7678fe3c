/*
 * Decides when the device identity should be reported, and schedules the upload on one background
 * thread. sendAnalysisMsg builds an IdentityInfo from the current IMEI and phone model, throttles
 * by checkIdentityInfoMilliseconds, and posts the record to a HandlerThread. There handleMessage
 * runs synInfo and either starts an UploadInfoTask or only stores the identity. The worker is
 * given to each task as its listener, and onUpdateInfo persists a result and clears the manager's
 * cache. getToken triggers the check and returns the cached token key.
 */
package com.vivo.security.identity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.security.Configuration;
import com.vivo.security.JVQException;
import com.vivo.security.MobileAgentManager;
import com.vivo.security.ic.VLog;
import com.vivo.security.identity.utils.CommonUtils;
import com.vivo.security.identity.utils.DateUtils;
import com.vivo.security.identity.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Identity info report to server class
 * 
 */
public class UploadAnalysisWorker implements IdentityAndUploadInfoManager.IListener{
    /**
     * Message code for an identity check posted to the analysis thread.
     */
    private static final int DATA_ANALYSIS = 1;

    private Configuration configuration;

    private final Handler mhandler;

    private final IdentityAndUploadInfoManager mInfoManager;

    /**
     * volatile makes the double-checked locking in getInstance safe. Only the configuration passed
     * on the first call is used; later ones are ignored.
     */
    private static volatile UploadAnalysisWorker mInstance;
    
    /**
     * Starts at 0, so the first check sees a duration equal to the current time and is not
     * throttled.
     */
    private long mLastAnalysisTime;

    public static UploadAnalysisWorker getInstance (Configuration configuration) {
        if (mInstance == null) {
            synchronized (UploadAnalysisWorker.class) {
                if (mInstance == null) {
                    mInstance = new UploadAnalysisWorker(configuration);
                }
            }
        }
        return mInstance;
    }
    
    private UploadAnalysisWorker(Configuration configuration) {
    	this.configuration = configuration;

    	HandlerThread analysisThread = new HandlerThread(getClass().getSimpleName(), 1);
        analysisThread.start();
        mhandler = new UploadAlalysisHandler(analysisThread.getLooper());
        mInfoManager = new IdentityAndUploadInfoManager(configuration);
    }
    
    /**
     * True only when all of these hold: the stored identity is missing or older than the interval,
     * the last post was longer ago than that same interval, and the new identity is valid.
     * Example: with an interval of 60000 ms and a post 30000 ms ago, the result is false even with
     * no stored identity.
     */
    private boolean checkIdentityInfoValid(IdentityInfo identityInfo) {
        final IdentityInfo oldIdentityInfo = mInfoManager.getIdentityInfo();
        // Request frequency controls
        long duration = System.currentTimeMillis() - mLastAnalysisTime;
        // Identity info expired
        boolean isIdentityChanged = (oldIdentityInfo == null || oldIdentityInfo
                .isExpired(configuration.checkIdentityInfoMilliseconds))
                && duration > configuration.checkIdentityInfoMilliseconds;
        
        if(isIdentityChanged && identityInfo != null && identityInfo.isValid()){
        	return true;
        }
        
        return false;
    }

    /**
     * Posts the current identity info (IMEI / PhoneModel / CurTime) to the analysis thread
     */
    public synchronized void sendAnalysisMsg() {
    	
        // The method is synchronized, so the throttle check and the update of mLastAnalysisTime
        // happen atomically across calling threads.
        String imei = CommonUtils.getImei(configuration.context);
        if (TextUtils.isEmpty(imei)) {
            VLog.w(MobileAgentManager.TAG, "sendAnalysisMsg imei is empty!");
            // A fixed fallback keeps the record valid when no IMEI is available.
            imei = "123456789012345";
        }
        
        // imei change
        if (configuration.isChangeImei) {
            // Appending the current millis makes each call's IMEI distinct, so it never equals the
            // stored record.
            imei += System.currentTimeMillis();
		}
        
        String phoneModel = DeviceUtils.getPhoneModel();
        if (TextUtils.isEmpty(phoneModel)) {
            VLog.w(MobileAgentManager.TAG, "sendAnalysisMsg phoneModel is empty!");
            return;
        }

        // Once posted, the pooled record belongs to the analysis thread through the message.
        IdentityInfo identityInfo = IdentityInfo.obtainIdentityInfo(imei, phoneModel);
        if (checkIdentityInfoValid(identityInfo)) {
        	// Update last analysis time
            mLastAnalysisTime = System.currentTimeMillis();
            VLog.d(MobileAgentManager.TAG, "sendAnalysisMsg identityInfo：" + identityInfo.toString());

            Message message = Message.obtain();
            message.what = DATA_ANALYSIS;
            message.obj = identityInfo;
            mhandler.sendMessage(message);
        }
    }

    /**
     * The analysis runs asynchronously, so the token returned reflects the cache before this
     * call's check. It is null until synInfo has loaded an upload record.
     */
    public String getToken() {
    	// Trigger identity analysis
        sendAnalysisMsg();

        String token = null;
        UploadInfo uploadInfo = mInfoManager.getUploadInfo();
        if (uploadInfo != null) {
        	token = uploadInfo.tokenKey;
        }
        
        VLog.d(MobileAgentManager.TAG, "getTokenKey: " + (token != null ? "***" : null));
        return token;
    }

    public void resetExterStorage() throws JVQException, UnsupportedEncodingException {
        mInfoManager.resetExterUploadInfo();
    }

    /**
     * Runs on the analysis thread. The rules are checked in order: no valid upload record, then a
     * new day, then the server refusing uploads today, then the daily count limit, then an
     * identity change.
     */
    public void handleMessage(Message msg) {
        if (msg.what == DATA_ANALYSIS) {
            IdentityInfo identityInfo = (IdentityInfo) msg.obj;

            boolean ret = mInfoManager.synInfo();
            if (!ret) {
            	VLog.e(MobileAgentManager.TAG, "synInfo err");
                return;
            }

            UploadInfo uploadInfo = mInfoManager.getUploadInfo();
            if (uploadInfo == null || !uploadInfo.isValid()) {
                VLog.d(MobileAgentManager.TAG, "Phone first upload!");
                // excute upload task
                startUploadTask(identityInfo, uploadInfo);
                return;
            }

            // Upload info not today   
            if (!DateUtils.isToday(uploadInfo.uploadTimestamp)) {
                VLog.d(MobileAgentManager.TAG, "In today, phone first upload!");
                // The count is reset on the cached record, so a new day starts counting from zero.
                uploadInfo.uploadNum = 0;
                startUploadTask(identityInfo, uploadInfo);
                return;
            }
            
            // Upload info is today
            if (!uploadInfo.isDayUpload) {
                // Today server not allow upload
                VLog.d(MobileAgentManager.TAG, "In today, server not allow upload!");
                IdentityInfo.releaseIdentityInfo(identityInfo);
                return;
            }
            
            if (uploadInfo.uploadNum >= configuration.dayUploadMaxCount) {
                // Today upload too many times
                VLog.d(MobileAgentManager.TAG, "In today, phone upload num >= " + configuration.dayUploadMaxCount);
                IdentityInfo.releaseIdentityInfo(identityInfo);
                return;
            }
            
            // Check identity-info is expired or changed
            IdentityInfo localIdentityInfo = mInfoManager.getIdentityInfo();
            // An upload happens only when the stored identity is valid, older than the interval,
            // and differs in IMEI or model. Otherwise modifyIdentityInfo stores a clone, which is
            // why the original can be returned to the pool right after.
            if (localIdentityInfo != null && localIdentityInfo.isValid() && localIdentityInfo
                    .isExpired(configuration.checkIdentityInfoMilliseconds) && !identityInfo
                    .equals(localIdentityInfo)) {
                VLog.d(MobileAgentManager.TAG, "identityInfo is expired or changed!");
                startUploadTask(identityInfo, uploadInfo);
            } else {
            	// only update identity-info
            	mInfoManager.modifyIdentityInfo(identityInfo);
            	IdentityInfo.releaseIdentityInfo(identityInfo);
			}
        }
    }

    /**
     * nextInt(50) yields 0 to 49, and multiplying by 100 gives a delay of 0 to 4900 ms in 100 ms
     * steps; for example, 37 gives 3700 ms. ACTION_BATTERY_CHANGED is a sticky broadcast, so the
     * receiver gets the current battery status when registered, and the receiver is handed to the
     * task.
     */
    private void startUploadTask(IdentityInfo identityInfo, UploadInfo uploadInfo) {
        // wait a random time to upload
        SecureRandom secureRandom = new SecureRandom();
        int randomLen = secureRandom.nextInt(50);
        long randomTime = randomLen * 100;

        // Get current battery status
        IntentFilter bIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        BatteryReceiver batteryReceiver = new BatteryReceiver();
        configuration.context.registerReceiver(batteryReceiver, bIntentFilter);

        mhandler.postDelayed(new UploadInfoTask(configuration, identityInfo, uploadInfo, batteryReceiver, this), randomTime);
    }

    @Override
    public void onUpdateInfo(boolean isDayUpload, String tokenKey, IdentityInfo identityInfo) {
        // The result is persisted first; clearInfo then makes the next synInfo reread both copies
        // from storage.
        mInfoManager.updateInfo(isDayUpload, tokenKey, identityInfo);
        
        mInfoManager.clearInfo();
    }

    /**
     * Forwards each message to the outer handleMessage on the analysis looper's thread.
     */
    class UploadAlalysisHandler extends Handler {
        public UploadAlalysisHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	UploadAnalysisWorker.this.handleMessage(msg);
        }
    }
}
