/*
 * Shortens counts above 10000 to tenths of 万; other or unparseable input is returned unchanged.
 */
package com.branovel.branovel.util;

public class NumberFormatUtil {

    /**
     * 大于 10000 时以“万”为单位保留一位小数，否则原样返回
     */
    public static String formatCount(String num){
        try {
           int n = Integer.parseInt(num);
           if(n > 10000){
               // Integer division truncates first: 19999 gives 19, then 1.9万.
               return String.format("%.1f万", n / 1000 / 10.0F);
           }
           return num;
        }catch (Exception e){
            return num;
        }
    }
}
