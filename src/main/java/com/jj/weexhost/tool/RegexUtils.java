package com.jj.weexhost.tool;

import android.text.TextUtils;

/**
 * @类说明  正则表达式需要检测的字符串 工具类
 */
public class RegexUtils {

    /**
     * 校验是否是手机号
     */
    public static boolean  isPhoneNumber(String telephoneNumbers){
        if (TextUtils.isEmpty(telephoneNumbers)){
            return false;
        }
        // Eleven digits: 1, then a second digit allowed by the listed ranges, then 8 more.
        // 13812345678 matches, 12012345678 does not.
        String regex =  "^1(3[0-9]|4[57]|5[0-35-9]|7[0135678]|8[0-9])\\d{8}$";
       return telephoneNumbers.matches(regex);
    }

    /**
     * 校验一卡通二维码规则
     */
    public static boolean checkIcCardRule(String iccard){

        if (TextUtils.isEmpty(iccard)){
            return false;
        }
        // QY 开头 +18个数字
        String regex =  "^[Q][Y][\\d]{18}$";
        // Matches 20 characters in all. A lowercase "qy" prefix fails.
        return iccard.matches(regex);
    }


    public static boolean checkTime(String time){
        if (TextUtils.isEmpty(time)){
            return false;
        }
        // HH:mm, 24-hour clock
        String regex =  "^([01]\\d|2[0123]):([0-5]\\d)$";
        // Accepts 00:00 through 23:59. "24:00" and "9:05" are rejected.
        return time.matches(regex);
    }
}
