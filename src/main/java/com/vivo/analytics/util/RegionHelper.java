/*
 * Every region value is a fixed constant: REGION is null, each flag is false, and each lowercase
 * name repeats an uppercase one, so region checks always see no region set.
 */
package com.vivo.analytics.util;

/**
 * 机器的销售地区。地区来自 vivo 的系统属性，非 vivo 机器上为国内：REGION 为 null，其余为 false
 */
public final class RegionHelper {
    public static final String REGION = null;
    public static final boolean IS_GLOBAL = false;
    public static final boolean IS_RUSSIA = false;
    public static final boolean IS_INDIA = false;
    public static final boolean isOverseas = IS_GLOBAL;
    public static final boolean isRussia = IS_RUSSIA;
    public static final boolean isIndia = IS_INDIA;

    private RegionHelper() {
    }
}
