/*
 * Short JSON keys for the device-info upload payload and for the fields read from the server's
 * reply, plus two keys for a stored upload time and count. Each constant's value is the literal
 * key that appears in the JSON, so changing a value changes the data the server receives or the
 * field read from its reply.
 */
package com.vivo.security.identity.utils;

public class Constants {
    //==========================上报参数key==========================
    public static final String EMMC_ID = "ei";
    /**
     * Key for the value from ImeiUtil.getUsfid.
     */
    public static final String UFS_ID = "ui";
    
    public static final String CPU_NAME = "ca"; // 处理器信息
    public static final String CPU_MAX_FREQ = "cmaf"; // CPU最大频率
    public static final String CPU_MIN_FREQ = "cmif"; // CPU最小频率
    public static final String CPU_CUR_FREQ = "ccf"; // CPU当前频率

    public static final String SDCARD_TOTAL_SIZE = "sdcard_total_size"; //SD卡总空间
    public static final String SDCARD_FREE_SIZE = "sdcard_free_size"; //SD卡剩余空间
    public static final String DISK_TOTAL_SIZE = "dts"; //磁盘总空间
    public static final String DISK_FREE_SIZE = "dfs"; //磁盘剩余空间
    public static final String MEMORY_TOTAL_SIZE = "mt"; //系统总内存
    public static final String MEMORY_FREE_SIZE = "mu"; //系统剩余内存

    public static final String APP_NAME = "an"; //App 名称
    public static final String APP_VERSION = "apv"; //App 版本号
    public static final String SDK_VERSION = "sdv"; //sdk 版本号
    public static final String SYS_VERSION = "syv"; //系统版本号
    public static final String ANDROID_VERSION = "av"; //android 版本号
    public static final String ANDROID_VER_CODE = "avc"; //android 版本号
    public static final String PHONE_BRAND = "mf"; //手机品牌
    public static final String PHONE_MODEL = "mo"; //手机型号
    public static final String STARTUP_TOYAL_TIME = "et"; //开机时间
    public static final String IMEI = "i"; //手机imei号
    public static final String MAC = "ma"; //MAC地址
    public static final String SCREEN_RESOLUTION = "rl"; //分辨率
    public static final String SCREEN_DENSITY = "sd"; //屏幕密度
    public static final String SCREEN_BRIGHT = "sb"; //屏幕亮度

    public static final String NET_TYPE = "nt"; //网络类型
    public static final String LOCAL_IP = "li"; //网络地址
    public static final String IMSI = "im"; //SIM卡IMSI
    /**
     * Key for the value from NetWorkUtils.getProvidersName.
     */
    public static final String PROVIDERS_NAME = "co";

    public static final String BATTERY_LEVEL = "bl"; //电池电量百分比

    public static final String COUNTRY = "cou"; //国家
    public static final String LANGUAGE = "la"; //语言
    public static final String TIMEZONE = "tz"; //时区
    public static final String CUR_TIME = "cd"; //时间

    /**
     * Key for the device id, or for the fixed constant id string used when no stored id exists.
     */
    public static final String DEVICE_ID = "di";
    /**
     * Key of the token string read from a reply whose status is 200.
     */
    public static final String TOKEN_KEY = "tk";
    /**
     * Key of an integer in the reply; nonzero means uploads are allowed.
     */
    public static final String ALLOW_REPORT = "ar";
    public static final String UPLOAD_TIME = "upload_time"; //上次上报时间
    public static final String UPLOAD_NUM = "upload_num"; //上次上报次数
}
