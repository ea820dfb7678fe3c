/*
 * Holds a device's IMEI, phone model and the time the record was made. The obtain factories reuse
 * spare instances from a pool of at most 100, which releaseIdentityInfo refills. toString writes
 * an imei=…&phoneModel=…&timeStamp=… string, and the map factory reads those same three keys, so a
 * parsed toString round-trips. Equality uses IMEI and model only, while ordering and expiry use
 * the timestamp.
 */
package com.vivo.security.identity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * IdentityInformation: IMEI / phone-model 
 * 
 */
public class IdentityInfo implements Cloneable, Comparable<IdentityInfo>{

    /**
     * Once the pool holds this many, further released instances are simply not kept.
     */
    private static final int POOL_SIZE = 100;
    
    /**
     * Shared across threads; every access synchronizes on the list itself.
     */
    private static final List<IdentityInfo> identityInfoPool = new ArrayList<IdentityInfo>();

    // IMEI
    String imei;
    // Phone-Model
    String phoneModel;
    // Timestamp, IdentityInfo changed, need update-server
    long timeStamp;
    
    private IdentityInfo(String imei, String phoneModel) {
        this.imei = imei;
        this.phoneModel = phoneModel;
        this.timeStamp = System.currentTimeMillis();
    }
    
    private IdentityInfo(String imei, String phoneModel, long timeStamp) {
        this.imei = imei;
        this.phoneModel = phoneModel;
        this.timeStamp = timeStamp;
    }
    
    /**
     * Takes the last pooled instance, a cheap removal from the end of an ArrayList, and overwrites
     * every field, stamping the current time.
     */
    public static IdentityInfo obtainIdentityInfo(String imei, String phoneModel){
    	synchronized (identityInfoPool) {
    		final int size = identityInfoPool.size();
            if (size > 0) {
                IdentityInfo identityInfo = identityInfoPool.remove(size - 1);
                identityInfo.imei = imei;
                identityInfo.phoneModel = phoneModel;
                identityInfo.timeStamp = System.currentTimeMillis();
                return identityInfo;
            }
		}
    	return new IdentityInfo(imei, phoneModel);
    }
    
    /**
     * The timestamp is parsed with Long.parseLong, so a missing or non-numeric "timeStamp" entry
     * throws NumberFormatException to the caller.
     */
    public static IdentityInfo obtainIdentityInfo (Map<String, String> map){
    	synchronized (identityInfoPool) {
    		final int size = identityInfoPool.size();
            if (size > 0) {
                IdentityInfo identityInfo = identityInfoPool.remove(size - 1);
                identityInfo.imei = map.get("imei");
                identityInfo.phoneModel = map.get("phoneModel");
                identityInfo.timeStamp = Long.parseLong(map.get("timeStamp"));
                return identityInfo;
            }
		}
    	return new IdentityInfo(map.get("imei"), map.get("phoneModel"), Long.parseLong(map.get("timeStamp")));
    }

    /**
     * Fields are cleared before pooling, so a pooled instance fails isValid. The caller must not
     * use the object afterwards, since a later obtain call may hand it out again.
     */
    static void releaseIdentityInfo(IdentityInfo identityInfo) {
    	identityInfo.imei = null;
    	identityInfo.phoneModel = null;
    	identityInfo.timeStamp = 0;
        synchronized (identityInfoPool) {
            if (identityInfoPool.size() < POOL_SIZE) {
                identityInfoPool.add(identityInfo);
            }
        }
    }

    public boolean isValid() {
        if (TextUtils.isEmpty(imei) || TextUtils.isEmpty(phoneModel)) {
            return false;
        }
        return true;
    }

    /**
     * Check Timestamp is expired
     */
    public boolean isExpired(long millis) {
        // Example: a record made 1000 ms ago, checked with millis 500, gives diff 1000 > 500, so
        // it is expired; a diff exactly equal to millis is not.
        long diff = System.currentTimeMillis() - timeStamp;
        if (diff > millis) {
            return true;
        }
        return false;
    }
    
	@Override
	public boolean equals(Object o) {
		if (this == o){
	        return true;
		}
	        
        // Requires the exact class and ignores the timestamp, so two records for the same device
        // made at different times are equal.
        if (o.getClass() == IdentityInfo.class) {
        	IdentityInfo other = (IdentityInfo)o;
            return !other.imei.equals(imei) ? false : !other.phoneModel.equals(phoneModel) ? false : true;
        }
		return false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();
		try {
			sBuilder.append("imei").append("=").append(imei).append("&")
			.append("phoneModel").append("=").append(phoneModel).append("&")
			.append("timeStamp").append("=").append(timeStamp);
		} catch (Exception  e) {
			e.printStackTrace();
		}
		
		return new String(sBuilder);
	}

	@Override
	public int compareTo(IdentityInfo another) {
		// Only the sign of the difference is returned, so the result is always -1, 0 or 1.
		long diff = timeStamp - another.timeStamp;
		if (diff > 0) {
			return 1;
		}
		return diff < 0 ? -1 : 0;
	}
	
	@Override
	public IdentityInfo clone() {
	    try {
			return (IdentityInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	    return null;
	}
}
