/*
 * Formats millisecond timestamps, given as strings, into dates, weekdays and day-of-year values
 * using the device's default Calendar and time zone. Each string method parses with Long.parseLong
 * and falls back to 0, the epoch, when parsing fails, so bad input gives an epoch-based answer
 * rather than an exception. The weekday table is built on first use and shared by later calls.
 */
package com.branovel.branovel.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class DateUtil {

    /**
     * Keys 1 to 7 follow Calendar.DAY_OF_WEEK, where SUNDAY is 1, so a DAY_OF_WEEK value can be
     * looked up directly.
     */
    static HashMap<Integer,String> weekdayNames;
    public static HashMap<Integer,String> getWeekdayNames(){
        if(weekdayNames == null){
            weekdayNames = new HashMap<>();
            weekdayNames.put(1,"日");
            weekdayNames.put(2,"一");
            weekdayNames.put(3,"二");
            weekdayNames.put(4,"三");
            weekdayNames.put(5,"四");
            weekdayNames.put(6,"五");
            weekdayNames.put(7,"六");
        }
        return weekdayNames;
    }

    /**
     * 格式化日期格式化输出,格式  08月04日 	周五
     * @param timestamp 毫秒时间戳
     */
    public static String formatDateWithWeekday(String timestamp){
        long date = 0l;
        try {
            date = Long.parseLong(timestamp);
        }catch (Exception e){}
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        StringBuilder sb = new StringBuilder();
        // The pattern leaves a space after 日, so that space comes before the tab added below.
        sb.append(new SimpleDateFormat("MM月dd日 ").format(calendar.getTime()));
        sb.append("\t周"+getWeekdayNames().get(calendar.get(Calendar.DAY_OF_WEEK)));
        return sb.toString();
    }

    /**
     * 格式化时间戳格式化输出
     * @param timestamp 毫秒时间戳
     * @param pattern 格式化格式
     */
    public static String formatTimestamp(String timestamp,String pattern){
        long date = 0l;
        try {
            date = Long.parseLong(timestamp);
        }catch (Exception e){}
        return formatMillis(date,pattern);
    }

    public static String formatMillis(long timestamp,String pattern){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // A new SimpleDateFormat per call means calls share no formatter state; an invalid pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /**
     * 获取 day of year，无法解析或为 0 时返回 0
     * @param timestamp 毫秒时间戳
     */
    public static int getDayOfYear(String timestamp){
        long date = 0l;
        try {
            date = Long.parseLong(timestamp);
        }catch (Exception e){}
        if(date == 0){
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(String timestamp1,String timestamp2){
        long date1 = 0l;
        long date2 = 0l;
        // One try covers both parses: if timestamp1 fails, timestamp2 is never parsed and both
        // stay 0, so the epoch is compared with itself and the result is true.
        try {
            date1 = Long.parseLong(timestamp1);
            date2 = Long.parseLong(timestamp2);
        }catch (Exception e){}
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(date2);
        // Day of year repeats every year, so the 60th day of two different years matches here and
        // the year check below is what separates them.
        boolean sameDay = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) ? true : false;
        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) ? true: false;
        return  sameDay && sameYear;

    }


}
