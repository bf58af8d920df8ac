/*
 * Validates an 18-character resident ID number by checking, in order, emptiness, length, character
 * pattern, province prefix, the embedded birth date and the weighted checksum. It returns the
 * first failing reason, or an empty string when every check passes.
 */
package com.jj.weexhost.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * @类说明  18位居民身份证号码校验(GB 11643)
 */
public class IDCardUtil {

    /** 省级行政区划代码(号码前两位) */
    private static final Set<String> PROVINCE_CODES = new HashSet<String>(Arrays.asList(
            "11", "12", "13", "14", "15",
            "21", "22", "23",
            "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46",
            "50", "51", "52", "53", "54",
            "61", "62", "63", "64", "65",
            "71", "81", "82", "91"));

    /** 前17位的加权因子 */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /** 加权和模11对应的校验码 */
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 校验身份证号码
     * @return 合法时返回 ""，否则返回不合法的原因
     */
    public static String isValidate(String idCard) {
        if (idCard == null || idCard.length() == 0) {
            return "请填写身份证号码";
        }
        if (idCard.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        // The pattern is seventeen digits followed by a digit or X in either case, so every
        // charAt(i) - '0' below is 0 to 9.
        if (!idCard.matches("^\\d{17}[\\dXx]$")) {
            return "身份证号码前17位应为数字，最后一位应为数字或X";
        }
        if (!PROVINCE_CODES.contains(idCard.substring(0, 2))) {
            return "身份证地区编码错误";
        }

        // Characters 7 to 14 hold the birth date as yyyyMMdd. Non-lenient parsing rejects dates
        // such as 19990230 instead of rolling them into March.
        String birthday = idCard.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        Date birthDate;
        try {
            birthDate = format.parse(birthday);
        } catch (ParseException e) {
            return "身份证出生日期无效";
        }
        // A year before 1900 or a date after the current moment is out of range.
        if (Integer.parseInt(birthday.substring(0, 4)) < 1900 || birthDate.after(new Date())) {
            return "身份证出生日期不在有效范围";
        }

        // Each of the first 17 digits is multiplied by its weight. With digits at most 9 the sum
        // stays small, so the int cannot overflow.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // The sum mod 11 picks the expected check character, and a lowercase x is compared as X.
        // For example, a sum of 189 gives 189 % 11 = 2, so the last character must be X.
        if (CHECK_CODES[sum % 11] != Character.toUpperCase(idCard.charAt(17))) {
            return "身份证校验码错误，不是合法的身份证号码";
        }
        return "";
    }
}
