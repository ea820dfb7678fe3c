/*
 * Reads SIM details from system properties and secure system settings. collectSimInfo copies
 * per-slot st and sn values plus ms into a params map, turning stored st values into elapsed time.
 * The private helpers split the comma-separated operator property into per-slot operator codes and
 * a SIM count, and use the hardware property to choose how to read it. getDefaultDataPhoneId
 * resolves the data SIM slot through reflection on SubscriptionManager.
 */
package com.vivo.analytics.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.security.identity.utils.SystemSettingUtils;

import java.lang.reflect.Method;
import java.util.Map;

public final class SimUtil {
    public static final String SIM_TYPE_1 = "sim_type_1";
    public static final String SIM_TYPE_2 = "sim_type_2";
    public static final String NET_STATE_CLASS_1 = "net_state_class_1";
    public static final String NET_STATE_CLASS_2 = "net_state_class_2";

    private static final String TAG = "SimUtil";


    /**
     * Results of getSimType, which also returns -1 when the hardware property is missing.
     */
    private static final int SIM_NONE = 0;
    private static final int SIM_SINGLE = 1;
    private static final int SIM_DUAL = 2;

    private static final String SIM_OPERATOR_PROP = "gsm.sim.operator.numeric";
    private static final String HARDWARE_PROP = "ro.boot.hardware";
    /**
     * Returned as "-99" by getDefaultDataPhoneId when the reflective lookup fails.
     */
    private static final int INVALID_PHONE_ID = -99;
    private static final int SIM_DUAL_COUNT = 2;
    /**
     * isEmptySim treats this value and NULL_VALUE, whatever their case, as no SIM.
     */
    private static final String NULL_STRING = "null";
    private static final String NULL_VALUE = "NULL";

    private SimUtil() {
    }

    private static String[] getSimOperators() {
        String s = PhoneUtils.getSystemProperty(SIM_OPERATOR_PROP, null);
        if (s != null && s.length() > 0) {
            // Splits on commas: "a,b" gives two entries, ",b" gives an empty first entry, and "a,"
            // gives just ["a"] because String.split drops trailing empty strings. A missing or
            // empty property gives null.
            return s.split(",");
        }
        return null;
    }

    /**
     * 获取第一个卡的运营商编号
     */
    private static String getSimOperator() {
        String simOperator = null;
        // When the hardware property is present, the first comma-separated entry is used, with an
        // empty entry becoming null.
        if ((PhoneUtils.getSystemProperty(HARDWARE_PROP, null)) != null) {
            String[] operators = getSimOperators();
            if (operators != null && operators.length > 0) {
                simOperator = operators[0];
                if (simOperator != null && simOperator.equals("")) {
                    simOperator = null;
                }
            }
        } else {
            // Without the hardware property the raw value is returned whole, commas included.
            simOperator = PhoneUtils.getSystemProperty(SIM_OPERATOR_PROP, null);
        }
        return simOperator;
    }

    /**
     * 获取第二个卡的运营商编号
     */
    private static String getSecondSimOperator() {
        String simOperator = null;
        if ((PhoneUtils.getSystemProperty(HARDWARE_PROP, null)) != null) {
            String[] operators = getSimOperators();
            if (operators != null && operators.length > 0) {
                // A single entry is reused for the second slot; more than two entries give null,
                // and so does a missing hardware property.
                if (operators.length == 1) {
                    simOperator = operators[0];
                } else if (operators.length == SIM_DUAL_COUNT) {
                    simOperator = operators[1];
                }

                if (simOperator != null && simOperator.equals("")) {
                    simOperator = null;
                }
            }
        }
        return simOperator;
    }

    /**
     * 获取sim卡的类型，默认1张卡；无法读取硬件属性时返回-1
     */
    private static int getSimType() {
        int simType = SIM_NONE;
        if ((PhoneUtils.getSystemProperty(HARDWARE_PROP, null)) != null) {
            String[] operators = getSimOperators();
            if (operators != null && operators.length > 0) {
                // Any non-empty operator list counts as at least one SIM, which also covers lists
                // with more than two entries.
                simType = SIM_SINGLE;
                if (operators.length == 1) {
                    simType = SIM_SINGLE;
                } else if (operators.length == SIM_DUAL_COUNT) {
                    String simOperator1 = operators[0];
                    String simOperator2 = operators[1];
                    simType = SIM_SINGLE;
                    // Dual only when there are exactly two entries and both are non-empty, so ",b"
                    // counts as a single SIM.
                    if (simOperator1 != null && !simOperator1.equals("") && simOperator2 != null && !simOperator2.equals("")) {
                        simType = SIM_DUAL;
                    }
                }
            }
        } else {
            simType = -1;
        }
        return simType;
    }

    /**
     * 读取两张sim卡的状态信息以及ms，写入params
     */
    public static void collectSimInfo(Context context, Map<String, String> params) {
        // The values come from system settings read through SystemSettingUtils, not from telephony
        // APIs.
        ContentResolver cr = context.getContentResolver();
        long temp = SystemSettingUtils.getLong(cr, "st1");
        // 0 means unset and is passed through as "0". Any other value is treated as an
        // elapsedRealtime mark, so a mark of 20000 read at 50000 gives "30000".
        if (temp != 0) {
            temp = SystemClock.elapsedRealtime() - temp; // 转换为已经过的时间
        }
        String st1 = String.valueOf(temp);
        String sn1 = SystemSettingUtils.getString(cr, "sn1");

        temp = SystemSettingUtils.getLong(cr, "st2");
        if (temp != 0) {
            temp = SystemClock.elapsedRealtime() - temp; // 转换为已经过的时间
        }
        String st2 = String.valueOf(temp);
        String sn2 = SystemSettingUtils.getString(cr, "sn2");

        String ms = SystemSettingUtils.getString(cr, "ms");
        // A slot's st and sn are added only when its sn looks like a real SIM.
        if (!isEmptySim(sn1)) {
            params.put("st1", String.valueOf(st1));
            params.put("sn1", String.valueOf(sn1));
        }

        if (!isEmptySim(sn2)) {
            params.put("st2", String.valueOf(st2));
            params.put("sn2", String.valueOf(sn2));
        }
        // ms is always added; a null value becomes the string "null" through
        // String.valueOf(Object).
        params.put("ms", String.valueOf(ms));
    }

    /**
     * 获取默认数据sim卡id
     */
    private static String getDefaultDataPhoneId() {
        // Any exception during reflection, such as a missing class or method, an invoke failure or
        // a null result being unboxed, leaves sub at INVALID_PHONE_ID.
        int sub = INVALID_PHONE_ID;
        try {
            Class clazz = Class.forName("android.telephony.SubscriptionManager");
            Method getDefaultDataSubId = clazz.getDeclaredMethod("getDefaultDataSubId");
            getDefaultDataSubId.setAccessible(true);
            // Invoked with a null receiver because a static method is looked up.
            int id = (Integer) getDefaultDataSubId.invoke(null);
            Method getSlotId = clazz.getDeclaredMethod("getSlotId", Integer.class);
            getSlotId.setAccessible(true);
            sub = (Integer) getSlotId.invoke(null, id);
            LogUtil.i(TAG, "getDefaultDataPhoneId  id= " + sub);

        } catch (Exception e) {
            LogUtil.e(TAG, "Cannot found DefaultDataPhoneId : the difference of master and vice card");
        }

        return String.valueOf(sub);
    }

    private static boolean isEmptySim(String sim) {
        // True for null, empty, "NULL" and "null"; other spellings such as "Null" count as a real
        // SIM.
        return TextUtils.isEmpty(sim) || NULL_VALUE.equals(sim) || NULL_STRING.equals(sim);
    }
}
