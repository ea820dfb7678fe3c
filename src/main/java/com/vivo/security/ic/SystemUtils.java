/*
 * Static helpers that read device identity: getImei asks TelephonyManager and falls back to
 * DEFAULT_IMEI when nothing usable comes back, while getSysVersion joins three system properties
 * read through PhoneUtils.
 */
package com.vivo.security.ic;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vivo.security.identity.utils.PhoneUtils;

public class SystemUtils {
    private static final String DEFAULT_IMEI = "123456789012345";

    /** the phone's IMEI where Android gives it to the app, else a default */
    public static String getImei(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            return TextUtils.isEmpty(imei) ? DEFAULT_IMEI : imei;
        } catch (Exception e) {
            // A null service or a refused permission (SecurityException) both end up here, so
            // callers get the default instead of an exception.
            return DEFAULT_IMEI;
        }
    }

    /** model_hardware_software from vivo's system properties, "" when one is missing */
    public static String getSysVersion() {
        String model = PhoneUtils.getSystemProperties("ro.product.model.bbk", "");
        String hardware = PhoneUtils.getSystemProperties("ro.hardware.bbk", "");
        String software = PhoneUtils.getSystemProperties("ro.build.version.bbk", "");
        // If any one property is empty, the whole result is empty; with model "A", hardware "B"
        // and software "C" the result is "A_B_C".
        if (model.isEmpty() || hardware.isEmpty() || software.isEmpty()) {
            return "";
        }
        return model + "_" + hardware + "_" + software;
    }
}
