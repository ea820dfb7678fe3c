/*
 * Holds one device's upload bookkeeping: when it last uploaded, how many uploads it has made, the
 * server-controlled upload switch and the token key the server returned. A record starts empty
 * from a device id, or is rebuilt from a string map using the same keys that toString writes as
 * key=value pairs joined by '&'. It is then advanced by updateInfo after each upload, cleared by
 * reset, copied by clone and ordered by compareTo.
 */
package com.vivo.security.identity;

import android.text.TextUtils;

import com.vivo.security.MobileAgentManager;
import com.vivo.security.ic.VLog;
import com.vivo.security.identity.utils.DateUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 每日上报一次 虚拟ID
 */
public class UploadInfo implements Serializable, Cloneable, Comparable<UploadInfo> {
    private static final long serialVersionUID = 1L;
    String deviceId; //用户设备唯一标识
    boolean isDayUpload; //云控开关
    /**
     * Epoch milliseconds from System.currentTimeMillis; 0 means no upload has been recorded yet.
     */
    long uploadTimestamp; //上次上报时间
    /**
     * Incremented once per updateInfo and set back to 0 by reset.
     */
    int uploadNum; //上报次数
    String tokenKey; //虚拟ID

    /**
     * A new record has no upload yet, so isValid returns false until updateInfo runs; the switch
     * starts on and the token starts empty.
     */
    public UploadInfo(String deviceId) {
        this.deviceId = deviceId;
        uploadTimestamp = 0;
        uploadNum = 0;
        isDayUpload = true;
        tokenKey = "";
    }

    /**
     * Expects the keys toString writes; if uploadTimestamp or uploadNum is missing or not numeric,
     * parsing throws NumberFormatException.
     */
    public UploadInfo(Map<String, String> map) {
        this.deviceId = map.get("deviceId");
        this.uploadTimestamp = Long.parseLong(map.get("uploadTimestamp"));
        this.uploadNum = Integer.parseInt(map.get("uploadNum"));
        this.isDayUpload = true;
        // Only the exact text "false" turns the switch off; a missing key or any other value
        // leaves it on.
        if ("false".equals(map.get("isDayUpload"))) {
            this.isDayUpload = false;
        }
        // Left null when the map has no tokenKey entry.
        this.tokenKey = map.get("tokenKey");
    }

    /**
     * 判断是否是有效的UploadInfo
     */
    public boolean isValid(){
        // A record counts as valid only with a non-empty device id and at least one recorded
        // upload with a positive timestamp.
        if(TextUtils.isEmpty(deviceId)){
            VLog.i(MobileAgentManager.TAG, "deviceId null");
            return false;
        }
        return (uploadNum > 0 && uploadTimestamp > 0);
    }

    /**
     * 更新UploadInfo
     * @param allowUpload  是否允许上传
     * @param tokenKey     虚拟ID
     */
    public void updateInfo(boolean allowUpload, String tokenKey) {
        // Records an upload as happening now and adds one to the count. An empty token leaves the
        // stored one unchanged, so a reply without a token keeps the earlier key.
        this.uploadTimestamp = System.currentTimeMillis();
        this.uploadNum++;
        this.isDayUpload = allowUpload;
        if (!TextUtils.isEmpty(tokenKey)) {
            this.tokenKey = tokenKey;
        }
    }

    /**
     * 获取当前的UploadInfo
     * @return  UploadInfo字符串
     */
    @Override
    public String toString() {
        // Values are written as they are, for example
        // deviceId=abc&uploadTimestamp=0&uploadNum=0&isDayUpload=true&tokenKey=.
        return "deviceId" + "=" + deviceId
                + "&" + "uploadTimestamp" + "=" + uploadTimestamp
                + "&" + "uploadNum" + "=" + uploadNum
                + "&" + "isDayUpload" +"=" + isDayUpload
                + "&" + "tokenKey" + "=" + tokenKey;
    }
    /**
     * 排序规则:
     * 1.两者都是今天上报的，按上报次数排序.
     * 2.否则按上次上报时间排序.
     */
    @Override
    public int compareTo(UploadInfo other) {
        // Example: if both records uploaded today with counts 3 and 1, the result is 1. If either
        // is not from today, the earlier timestamp sorts first.
        boolean isToday = DateUtils.isToday(this.uploadTimestamp);
        boolean isOtherToday = DateUtils.isToday(other.uploadTimestamp);
        
        if(isToday && isOtherToday) {
            long dif = this.uploadNum - other.uploadNum;
            if (dif > 0) {
                return 1;
            } else if (dif < 0) {
                return -1;
            } else {
                return 0;
            }
        }else{
            long dif = this.uploadTimestamp - other.uploadTimestamp;
            if (dif > 0) {
                return 1;
            } else if (dif < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Clears only the time and count; the device id, switch and token stay, and isValid becomes
     * false.
     */
    public void reset() {
        this.uploadTimestamp = 0;
        this.uploadNum = 0;
    }

    @Override
    public UploadInfo clone() {
        UploadInfo o = null;
        try {
            // The class implements Cloneable, so this gives a field-by-field copy; the fields are
            // primitives and immutable strings.
            o = (UploadInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
