package com.jj.weexhost.tool;

import org.joda.time.DateTime;

public class TimeUtils {
    public static String getCurrentDateTime(String pattern) {
        return new DateTime().toLocalDateTime().toString(pattern);
    }
    /**
     * Gives a 14-digit string, from year down to second, in the default time zone.
     */
    public static String getCurTime(){
       return getCurrentDateTime("yyyyMMddHHmmss");
    }
}
