/*
 * Holds the base address and preference keys for the PingAn screens, plus a set of input checks.
 * Each pattern check goes through matches, which turns a null value into false. Server replies
 * count as successful when their code equals "0".
 */
package com.neusoft.snap.pingan.utils;

import com.neusoft.nmaf.im.constant.UrlConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 平安相关的常量与校验工具<br>
 */
public class PingAnUtils {

    /**
     * 平安服务地址：与主服务同一主机，路径 pingan/，以 "/" 结尾。
     * Taken from the server setting (ConfigInfo via UrlConstant) when this class is first used.
     */
    public static final String Url_PingAn = UrlConstant.getServerRoot() + "pingan/";

    /** 平安数据的 SharedPreferences 文件名 */
    public static final String PingAnShare = "PingAnShare";
    /** 角色 (int) */
    public static final String Role = "Role";
    /** 登录时间戳 (long，单位秒) */
    public static final String LoginTime = "LoginTime";
    /** 行高 (int) */
    public static final String WindowHeight = "WindowHeight";
    /** 未选择日期时日期栏显示的文字 */
    public static final String setTime = "请选择时间";

    /**
     * Compared with equals called on the constant, so a null or missing code counts as failure.
     */
    private static final String SUCCESS_CODE = "0";

    /**
     * 当前时间戳，单位秒
     */
    public static long getTimeStamp() {
        // Integer division drops the milliseconds, e.g. 1500 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 接口返回的 code 是否表示成功（"0"）
     */
    public static boolean isNetSuccess(String code) {
        return SUCCESS_CODE.equals(code);
    }

    /** 手机号：1 开头的 11 位数字 */
    public static boolean isMobileNO(String mobile) {
        // The second digit must be 3 to 9, so an 11-digit number starting with 12 fails.
        return matches("^1[3-9]\\d{9}$", mobile);
    }

    public static boolean checkEmail(String email) {
        return matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
    }

    /** 固定电话：可带区号和分机号，如 010-12345678 */
    public static boolean isPhone(String phone) {
        // The area code and its dash are both optional, so 01012345678 and 12345678 pass too. An
        // extension needs a leading dash.
        return matches("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$", phone);
    }

    /** 密码：8到16位的数字加字母 */
    public static boolean checkPsd(String psd) {
        // The two lookaheads demand at least one digit and one letter anywhere. For example,
        // abcd1234 passes, abcdefgh fails, and any other character such as _ fails.
        return matches("^(?=.*\\d)(?=.*[A-Za-z])[0-9A-Za-z]{8,16}$", psd);
    }

    /** 组织机构代码：10 位，如 12345678-9 */
    public static boolean isComapny(String code) {
        // Letters must be upper case, and the check character after the dash is a digit or X.
        return matches("^[0-9A-Z]{8}-[0-9X]$", code);
    }

    /** 统一社会信用代码：18 位 */
    public static boolean isShehuiXinyong(String code) {
        // The letter classes leave out I, O, S, V and Z, and lower case fails.
        return matches("^[0-9A-HJ-NPQRTUWXY]{2}\\d{6}[0-9A-HJ-NPQRTUWXY]{10}$", code);
    }

    /**
     * 日期 (yyyy-MM-dd) later 不早于 earlier 时返回 true；无法解析时返回 false
     */
    public static boolean judgeDate(String later, String earlier) {
        if (later == null || earlier == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over, which makes the method return false.
        format.setLenient(false);
        try {
            Date laterDate = format.parse(later);
            Date earlierDate = format.parse(earlier);
            // Equal dates return true, since neither is before the other.
            return !laterDate.before(earlierDate);
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean matches(String regex, String value) {
        // Pattern.matches needs the whole string to match, and a null value short-circuits to
        // false.
        return value != null && Pattern.matches(regex, value);
    }
}
