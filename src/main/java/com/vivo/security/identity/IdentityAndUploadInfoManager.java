/*
 * Keeps two records for the device in memory: an upload record (UploadInfo) and an identity record
 * (IdentityInfo). Each record also has encrypted persistent copies. A record is serialized with
 * toString, encoded by SecurityCipher and stored as US-ASCII text in private preferences. The
 * upload record gets a second, external copy, either a file on the SD card or a system setting,
 * chosen by configuration.isSaveSDCard. synInfo loads the cached records lazily, then reconciles
 * the internal and external upload copies with UploadInfo.compareTo. updateInfo and
 * modifyIdentityInfo write changes through to storage, and clearInfo drops the caches so the next
 * synInfo reloads them.
 */
package com.vivo.security.identity;

import android.text.TextUtils;

import com.vivo.security.Configuration;
import com.vivo.security.JVQException;
import com.vivo.security.MobileAgentManager;
import com.vivo.security.Reporter;
import com.vivo.security.SecurityCipher;
import com.vivo.security.ic.VLog;
import com.vivo.security.identity.utils.CommonUtils;
import com.vivo.security.identity.utils.SystemSettingUtils;
import com.vivo.security.utils.SDCardUtils;
import com.vivo.security.utils.SettingSp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Identity and UploadInfo Manager class
 * 
 */
public class IdentityAndUploadInfoManager {

    /**
     * Private preferences stored key
     */
    private static final String UPLOAD_INFO = "param_new_2";
    private static final String IDENTITY_INFO = "param_new_1";

    /**
     * System settings stored key
     */
    private static final String SYS_UPLOAD_INFO = "security_info";
    private static final String SDCARD_DIR = "Identity";
    private static final String SDCARD_FILE = "identity_new.bin";
    private static final int READ_EXTERNAL_ERR_CODE = -6;
    private static final int READ_INTERNAL_ERR_CODE = -5;
    
    /**
     * Callback that hands back an upload result (the day-upload flag, the token key and the
     * identity that was sent) so it can be persisted.
     */
    public interface IListener {
        void onUpdateInfo(boolean isDayUpload, String tokenKey, IdentityInfo identityInfo);
    }

    /**
     * One cipher serves every stored copy: what encodeBinary writes here is read back by
     * decodeBinary on the same instance.
     */
    private SecurityCipher mSecurityCipher;
    private Configuration configuration;

    /**
     * Cached records; they stay null until synInfo loads or creates them, and clearInfo sets them
     * back to null.
     */
    private UploadInfo mUploadInfo;
    private IdentityInfo mIdentityInfo;

    public IdentityAndUploadInfoManager(Configuration configuration) {
        this.configuration = configuration;
        mSecurityCipher = new SecurityCipher(configuration.context);
    }

    /**
     * Returns true once the records are loaded and reconciled. Any exception is logged and turns
     * into false rather than being rethrown.
     */
    boolean synInfo() {
		try {
            VLog.i(MobileAgentManager.TAG, "synInfo");

            // The internal preferences hold both records, but they are reread only while the
            // identity cache is empty, so a cached identity also skips rereading the internal
            // upload copy.
            if (mIdentityInfo == null) {
                readInterInfo();
            }
            // The external copy is read on every call, whatever is cached.
            UploadInfo exterUploadInfo = readExterUploadInfo();
            if (mUploadInfo == null) {
                if (exterUploadInfo == null) {
                    // A new record is not written to preferences here. Because the external copy
                    // is null in this branch, the next step writes it externally, subject to the
                    // validity check in updateExterUploadInfo.
                    mUploadInfo = new UploadInfo(CommonUtils.generateUUID());
                    VLog.d(MobileAgentManager.TAG, "init deviceId: " + mUploadInfo.deviceId);
                } else {
                    VLog.d(MobileAgentManager.TAG, "sys exterUploadInfo");
                    mUploadInfo = exterUploadInfo;
                    updateInterUploadInfo();
                }
            }

            // The local record is pushed out when no external copy exists or when the local one
            // compares greater.
            if (exterUploadInfo == null || mUploadInfo.compareTo(exterUploadInfo) > 0) {
            	updateExterUploadInfo();
			}

            // A greater external record replaces the cache and is written internally. When the two
            // compare equal, nothing is written.
            if (exterUploadInfo != null && mUploadInfo.compareTo(exterUploadInfo) < 0) {
            	mUploadInfo = exterUploadInfo;
            	updateInterUploadInfo();
			}
            return true;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "IdentityAndUploadInfoManager synInfo", e);
        }
		return false;
    }

    /**
     * Only the caches are dropped; the stored copies stay, and the next synInfo reloads from them.
     */
    void clearInfo() {
    	mUploadInfo = null;
    	mIdentityInfo = null;
    }
    
    /**
     * The identity is stored only if valid. A clone is cached, so later changes to the caller's
     * object, such as the clearing done by releaseIdentityInfo, do not reach the cache.
     */
    void updateInfo(boolean isDayUpload, String tokenKey, IdentityInfo identityInfo) {
        try {
            if (isIdentityValid(identityInfo)) {
                mIdentityInfo = identityInfo.clone();
                updateIdentityInfo();
            }

            // The upload record changes only if it is already loaded. It is written to both
            // internal and external storage so the two copies hold the same content.
            if (mUploadInfo != null) {
                mUploadInfo.updateInfo(isDayUpload, tokenKey);
                updateInterUploadInfo();
                updateExterUploadInfo();
            }
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "IdentityAndUploadInfoManager updateInfo", e);
        }
    }

    void modifyIdentityInfo(IdentityInfo identityInfo) {
        try {
            if (isIdentityValid(identityInfo)) {
                mIdentityInfo = identityInfo.clone();
                updateIdentityInfo();
            }
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "IdentityAndUploadInfoManager modifyIdentityInfo", e);
        }
    }

    @SuppressWarnings("deprecation")
    private void readInterInfo() throws Exception {
        String uploadinfoString = SettingSp.getInstance(configuration.context).getString(UPLOAD_INFO, "");
        if (!TextUtils.isEmpty(uploadinfoString)) {
            // The stored string is the cipher output taken as US-ASCII, so getBytes with the same
            // charset restores the exact bytes to decode.
            byte[] encodeUploadinfo = uploadinfoString.getBytes("US-ASCII");
            byte[] respStr = mSecurityCipher.decodeBinary(encodeUploadinfo);
            if (respStr == null) {
            	Reporter.getInstance().reportError(configuration.context, 
                        "readInterInfo err:" + CommonUtils.bytesToHexString(respStr), -1, READ_INTERNAL_ERR_CODE); 
            } else {
                // The decoded text is a key=value&... string, the toString form of the record,
                // parsed back into a map.
                HashMap<String, String> reqMap = com.vivo.security.utils.CommonUtils.parseRequestParams(new String(respStr, "utf-8"));
                mUploadInfo = new UploadInfo(reqMap);
                if (mUploadInfo != null && !mUploadInfo.isValid()) {
                    mUploadInfo = null;
                }
            }
        }

        String identityInfoString = SettingSp.getInstance(configuration.context).getString(IDENTITY_INFO, "");
        if (!TextUtils.isEmpty(identityInfoString)) {
            byte[] encodeIdentityInfo = identityInfoString.getBytes("US-ASCII");
            byte[] respStr = mSecurityCipher.decodeBinary(encodeIdentityInfo);
            if (respStr != null) { // undecodable: as if none were stored
                HashMap<String, String> reqMap = com.vivo.security.utils.CommonUtils.parseRequestParams(new String(respStr, "utf-8"));
                mIdentityInfo = IdentityInfo.obtainIdentityInfo(reqMap);
                if (mIdentityInfo != null && !mIdentityInfo.isValid()) {
                    VLog.d(MobileAgentManager.TAG, "read identity info from app settings: " + mIdentityInfo);
                    mIdentityInfo = null;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private UploadInfo readExterUploadInfo() throws JVQException, UnsupportedEncodingException {
    	UploadInfo sysUploadInfo = null;
        if (configuration.isSaveSDCard) {
        	// The relative path is built from the same directory and file constants that
        	// updateExterUploadInfo passes to saveFileIntoSDCard.
        	byte[] uploadInfoBytes = SDCardUtils.getFileFromSDCard(SDCARD_DIR + File.separator + SDCARD_FILE);
        	if (uploadInfoBytes == null) {
        		return sysUploadInfo;
        	}
        	VLog.d(MobileAgentManager.TAG, "read upload info from sd card: " + new String(uploadInfoBytes, "US-ASCII"));
        	// The SD file holds raw cipher bytes, so no charset conversion comes before decoding,
        	// unlike the settings path.
        	byte[] respStr = mSecurityCipher.decodeBinary(uploadInfoBytes);
        	if (respStr == null) {
            	Reporter.getInstance().reportError(configuration.context, 
                        "READ_EXTERNAL_ERR_CODE err:" + CommonUtils.bytesToHexString(respStr), -1, READ_EXTERNAL_ERR_CODE); 
            	return sysUploadInfo;
            }
        	String respString = new String(respStr, "utf-8");
        	VLog.d(MobileAgentManager.TAG, "read upload info from After decode: " + respString);
        	HashMap<String, String> reqMap = com.vivo.security.utils.CommonUtils.parseRequestParams(respString);
			sysUploadInfo = new UploadInfo(reqMap);
			if (sysUploadInfo != null && !sysUploadInfo.isValid()) {
				VLog.w(MobileAgentManager.TAG, "uploadinfo from sd card is valid!");
				sysUploadInfo = null;
			}
		} else {
			String uploadinfoString = SystemSettingUtils.getString(
					configuration.context.getContentResolver(),
					SYS_UPLOAD_INFO);
			if (TextUtils.isEmpty(uploadinfoString)) {
				return sysUploadInfo;
			}
			byte[] encodeUploadinfo = uploadinfoString.getBytes("US-ASCII");
			byte[] respStr = mSecurityCipher.decodeBinary(encodeUploadinfo);
			if (respStr == null) {
				return sysUploadInfo;
			}
			HashMap<String, String> reqMap = com.vivo.security.utils.CommonUtils.parseRequestParams(new String(respStr, "utf-8"));
			sysUploadInfo = new UploadInfo(reqMap);
			if (sysUploadInfo != null && !sysUploadInfo.isValid()) {
				VLog.w(MobileAgentManager.TAG, "uploadinfo from system settings is valid!");
				sysUploadInfo = null;
			}
		}
        return sysUploadInfo;
    }

    @SuppressWarnings("deprecation")
    private void updateIdentityInfo() throws JVQException, UnsupportedEncodingException {
    	if (isIdentityValid(mIdentityInfo)) {
    		byte[] encryBytes = mSecurityCipher.encodeBinary(mIdentityInfo.toString().getBytes("utf-8"));
    		String encryString = new String(encryBytes, "US-ASCII");
    		SettingSp.getInstance(configuration.context).putString(IDENTITY_INFO, encryString);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateInterUploadInfo() throws JVQException, UnsupportedEncodingException {
    	if (isUploadValid(mUploadInfo)) {
    		byte[] encryBytes = mSecurityCipher.encodeBinary(mUploadInfo.toString().getBytes("utf-8"));
    		String encryString = new String(encryBytes, "US-ASCII");
            SettingSp.getInstance(configuration.context).putString(UPLOAD_INFO, encryString);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateExterUploadInfo() throws JVQException, UnsupportedEncodingException {
    	if (isUploadValid(mUploadInfo)) {
    		if (configuration.isSaveSDCard) {
    			SDCardUtils.saveFileIntoSDCard(mSecurityCipher.encodeBinary(
    					mUploadInfo.toString().getBytes("utf-8")), SDCARD_DIR, SDCARD_FILE);
			} else {
				byte[] encryBytes = mSecurityCipher.encodeBinary(mUploadInfo.toString().getBytes("utf-8"));
	    		String encryString = new String(encryBytes, "US-ASCII");
	    		SystemSettingUtils.putString(configuration.context.getContentResolver(), SYS_UPLOAD_INFO, encryString);
			}
        }
    }
    
    /**
     * Writes a reset clone of the cached upload record to external storage only; the cache and the
     * internal copy keep their values. mUploadInfo must be non-null (it is cloned first), so
     * synInfo has to have loaded it. Unlike updateExterUploadInfo, no validity check is made.
     */
    void resetExterUploadInfo() throws JVQException, UnsupportedEncodingException {
		UploadInfo tempUploadInfo = mUploadInfo.clone();
		tempUploadInfo.reset();

		if (configuration.isSaveSDCard) {
			SDCardUtils.saveFileIntoSDCard(
					mSecurityCipher.encodeBinary(tempUploadInfo.toString()
							.getBytes("utf-8")), SDCARD_DIR, SDCARD_FILE);
		} else {
			byte[] encryBytes = mSecurityCipher.encodeBinary(tempUploadInfo
					.toString().getBytes("utf-8"));
			String encryString = new String(encryBytes, "US-ASCII");
			SystemSettingUtils.putString(
					configuration.context.getContentResolver(),
					SYS_UPLOAD_INFO, encryString);
		}
	}

    /**
     * Returns the cached object itself, not a copy.
     */
    public IdentityInfo getIdentityInfo() {
    	if (mIdentityInfo != null) {
    		VLog.d(MobileAgentManager.TAG, "getIdentityInfo: " + mIdentityInfo);
		}
        return mIdentityInfo;
    }

    public UploadInfo getUploadInfo() {
        return mUploadInfo;
    }

    /**
     * Null counts as invalid, which lets callers pass possibly missing records directly.
     */
    private boolean isIdentityValid(IdentityInfo identityInfo) {
        if (identityInfo != null && identityInfo.isValid()) {
            return true;
        }
        return false;
    }

    private boolean isUploadValid(UploadInfo uploadInfo) {
        if (uploadInfo != null && uploadInfo.isValid()) {
            return true;
        }
        return false;
    }
}
