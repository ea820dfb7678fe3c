/*
 * Date and time helpers built on SimpleDateFormat in the default time zone and locale. Each call
 * creates its own formatter, so no formatter state is shared between threads.
 */
package com.vivo.security.identity.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /**
    * @param timeStamp 时间戳
    * @return 是否是今天
    */
    public static boolean isToday(long timeStamp) {
        // Compares calendar days as text in the default time zone. Yesterday 23:59 and now give
        // different strings, so the result is false. Timestamp 0 formats as a 1970 day, so an
        // UploadInfo that has never uploaded never counts as today.
        String inputDay = stampToDate(timeStamp, "yyyy-MM-dd");
        String today = stampToDate(System.currentTimeMillis(), "yyyy-MM-dd");
        if(!TextUtils.isEmpty(inputDay) && !TextUtils.isEmpty(today)) {
            return inputDay.equals(today);
        }
        return false;
    }
    
    /**
     * @param s 时间戳
     * @param format 日期格式，例如 yyyy-MM-dd hh:mm:ss
     * @return 按format格式化后的日期字符串
     */
    public static String stampToDate(long s, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(s));
    }
    
    /**
     * @param s  日期字符，例如2017-06-05 18:00:00
     * @param format 日期格式，例如 yyyy-MM-dd hh:mm:ss
     * @return 将字符串日期转成long型的时间戳
     */
    public static long dateToStamp(String s,String format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Throws ParseException when the text does not match the format.
        return sdf.parse(s).getTime();
    }
    
    /**
     * @return yyyyMMddHHmmss
     */
    public static String getCurrentTime(){
        // Gives 14 digits with a 24-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date);
    }
    
}
