package com.vivo.security.ic.imei;

import android.content.Context;

public class ImeiUtil {

    /** the UFS storage id: vivo's system gives it, Android does not, so it is empty here */
    public static String getUsfid(Context context) {
        return "";
    }
}
