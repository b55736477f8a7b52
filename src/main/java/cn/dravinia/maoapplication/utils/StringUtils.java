/*
 * Static string helpers that mask phone, user-name and bank-card text, check formats with regular
 * expressions, add size or color spans to each regex match in a Spannable, and format numbers and
 * millisecond durations. phoneNumChar and the two bank-card masks run their own check first and
 * return null when it fails. Every regex is compiled again on each call. getColorText and
 * getTimeDiff read resources through MaoApp.getContext().
 */
package cn.dravinia.maoapplication.utils;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import cn.dravinia.maoapplication.MaoApp;
import cn.dravinia.maoapplication.R;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String 类用的公共方法类
 */

public class StringUtils {
    /**
     * 获取userName 可以根据手机号或者userName
     *
     * @param str 手机号或者userName
     */
    public static String getUserName(String str) {
        // Null and empty input give an empty string; input passing isPhoneNum is masked by
        // phoneNumChar.
        String temp = "";
        if (TextUtils.isEmpty(str)) {
            temp = "";
        } else if (isPhoneNum(str)) {
            temp = phoneNumChar(str);
        } else {
            // The prefix is matched as plain text. For "abc", name is "ab" and the result is "*c".
            // A one-character name gives an empty prefix, and replaceAll then puts "*" between
            // every character.
            String name = str.substring(0, str.length() - 1);
            temp = str.replaceAll(Pattern.quote(name), "*");
        }
        return temp;
    }

    /**
     * 判断制定的字符串是否是手机号
     *
     * @param phoneNum 要判断的字符串
     * @return true 是手机号
     * false 不是手机号
     */
    public static boolean isPhoneNum(String phoneNum) {
        // Matches exactly 11 characters: a 1, one character from the bracket class, then nine
        // digits.
        Pattern p = Pattern.compile("^1[3,4,5,7,8]\\d{9}$");
        return p.matcher(phoneNum).matches();
    }

    /**
     * 将手机号中间四位替换为星号，非手机号返回null
     */
    public static String phoneNumChar(String phoneNum) {
        if (isPhoneNum(phoneNum)) {
            // Keeps characters 0-2 and 7-10 and drops 3-6, so "13812345678" becomes "138 ****
            // 5678", spaces included.
            return phoneNum.substring(0, 3) + " **** " + phoneNum.substring(7);
        } else {
            return null;
        }
    }

    /**
     * 根据指定的内容和字体倍率高亮显示某一段字符串
     *
     * @param spanText         要高亮显示的字符串
     * @param regularExp       要高亮的指定内容
     * @param scaleTextProport 要设置字号和普通字号的比例
     */
    public static void highlightHotTitle(Spannable spanText, String regularExp, float scaleTextProport) {
        Pattern pattern = null;
        try {
            // regularExp is a regular expression matched case-insensitively; a syntax error is
            // caught and printed, and spanText is left unchanged.
            pattern = Pattern.compile(regularExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(spanText);
            // Each match gets its own span, as a span can sit at only one range, so every match
            // gets the size.
            while (matcher.find()) {
                RelativeSizeSpan highLight = new RelativeSizeSpan(scaleTextProport);
                int start = matcher.start();
                int end = matcher.end();
                // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of a match out of
                // the span.
                spanText.setSpan(highLight, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据指定的内容设置字符串颜色
     *
     * @param spanText   要高亮显示的字符串
     * @param regularExp 要高亮的指定内容
     * @param resId      资源Id
     */
    public static void getColorText(Spannable spanText, String[] regularExp, int resId) {
        if (regularExp == null || regularExp.length <= 0) {
            return;
        }
        Pattern pattern = null;
        try {
            // Expressions are applied in order; a bad one ends the loop, so later ones are skipped
            // while spans already set stay.
            for (String aRegularExp : regularExp) {
                pattern = Pattern.compile(aRegularExp, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(spanText);
                // resId names a color resource, resolved once per expression and shared by all of
                // its spans.
                int tempColor = MaoApp.getContext().getResources().getColor(resId);
                while (matcher.find()) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(tempColor);
                    int start = matcher.start();
                    int end = matcher.end();
                    spanText.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据指定的内容和字体倍率设置某一段字符串
     *
     * @param spanText         要设置字符串
     * @param regularExp       要设置的指定内容
     * @param scaleTextProport 要设置字号和普通字号的比例
     */
    public static void getCustomText(Spannable spanText, String regularExp, float scaleTextProport) {
        Pattern pattern = null;
        try {
            pattern = Pattern.compile(regularExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(spanText);
            // Each match gets its own span, as in highlightHotTitle, so every match gets the size.
            while (matcher.find()) {
                RelativeSizeSpan highLight = new RelativeSizeSpan(scaleTextProport);
                int start = matcher.start();
                int end = matcher.end();
                spanText.setSpan(highLight, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从字符串中提取数字
     *
     * @param str 要提取的字符串
     * @return 提取出来的数字
     */
    public static String getNumFromString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        } else {
            // Removes every character outside 0-9, so "a1b-2 3" becomes "123"; input without
            // digits gives an empty string.
            String regEx = "[^0-9]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(str);
            str = m.replaceAll("").trim();
        }
        return str;
    }

    /**
     * 验证银行卡（16位）
     */
    public static boolean isBankCardNum16(String str) {
        // Whole-string match of exactly 16 digits; isBankCardNum19 does the same for 19, so no
        // string passes both.
        String regex = "^(\\d{16})$";
        Pattern p = Pattern.compile(regex);
        return p.matcher(str).matches();
    }

    /**
     * 验证银行卡（19位）
     */
    public static boolean isBankCardNum19(String str) {
        String regex = "^(\\d{19})$";
        Pattern p = Pattern.compile(regex);
        return p.matcher(str).matches();
    }

    /**
     * 只显示末尾几位，其余的进行加密处理
     *
     * @param num 银行卡号
     * @return 返回加密处理的银行卡号
     */
    public static String bankCardForLast4Char(String num) {
        // The digit prefix used as a regex matches only itself: "1234567890123456789" gives " ****
        // **** **** **** 789" and "1234567890123456" gives " **** **** **** 3456".
        if (isBankCardNum19(num)) {
            String name = num.substring(0, 16);
            return num.replaceAll(name, " **** **** **** **** ");
        } else if (isBankCardNum16(num)) {
            String name = num.substring(0, 12);
            return num.replaceAll(name, " **** **** **** ");
        } else {
            return null;
        }
    }

    /**
     * 显示前四位和末尾几位，中间的进行加密处理
     *
     * @param num 银行卡号
     * @return 返回加密处理的银行卡号
     */
    public static String bankCardForMiddleChar(String num) {
        // Keeps the first four digits: "1234567890123456789" gives "1234 **** **** **** 789" and
        // "1234567890123456" gives "1234 **** **** 3456".
        if (isBankCardNum19(num)) {
            String name = num.substring(4, 16);
            return num.replaceAll(name, " **** **** **** ");
        } else if (isBankCardNum16(num)) {
            String name = num.substring(4, 12);
            return num.replaceAll(name, " **** **** ");
        } else {
            return null;
        }
    }

    /**
     * 判断是否是身份证号
     *
     * @param idCard 身份证号
     * @return true 身份证号
     * false 非身份证号
     */
    public static boolean isIDCardNum(String idCard) {
        if (TextUtils.isEmpty(idCard)) {
            return false;
        } else {
            // Accepts 15 characters (14 digits plus one letter or digit) or 18 (17 digits plus
            // one); matches() needs the whole string to fit.
            String regex = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(idCard);
            return matcher.matches();
        }
    }

    /**
     * 接收float作为参数 返回的时候返回两位小数为默认的返回格式
     */
    public static String getAfterPoinrTwo(float f) {
        // The float is widened to double and its exact binary value is rounded half-up, so 1.005f,
        // stored as 1.00499999..., gives "1.00".
        BigDecimal b = new BigDecimal(f);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * 接收double作为参数 返回的是两位小数以内的String类型
     */
    public static String getAfterPoinrTwo(double d) {
        // The exact binary value is rounded, so 2.675 gives "2.67" and 3.0 gives "3.00"; NaN or
        // infinity throws NumberFormatException.
        BigDecimal b = new BigDecimal(d);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * 根据两个时间的差 返回差距时间日：时：分：秒的格式
     */
    public static String getTimeDiff(long timeDiff) {
        if (timeDiff < 0) {
            return "";
        }
        // Each unit subtracts the larger ones: 90061000 ms is 1 day, 1 hour, 1 minute and 1
        // second, and leftover milliseconds are dropped.
        long day = timeDiff / (24 * 60 * 60 * 1000);
        long hour = (timeDiff / (60 * 60 * 1000) - day * 24);
        long min = ((timeDiff / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (timeDiff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        // Day, hour, minute and second are passed in that order to the last_time_for_project
        // format string.
        return MaoApp.getContext().getResources().getString(R.string.last_time_for_project, day, hour, min, s);
    }

    /**
     * 比如9456618 转化成 9,456,618 11111.123456  转化成 11,111.123456
     */
    public static String getNumberComma(String Num) {
        /* 返回变量 */
        String nStrReturn = "";
        String nStrTemp = "";
        String NumberAfterPoint = "";
        // Only the integer part is grouped; everything from the first dot is appended unchanged,
        // so "11111.123456" gives "11,111.123456".
        if (Num.contains(".")) {

            int index = Num.indexOf(".");
            NumberAfterPoint = Num.substring(index);
            Num = Num.substring(0, index);
        }
        // Reversing lets groups of three be cut from the right: "9456618" reverses to "8166549"
        // and is cut into "816,654,9".
        nStrTemp = new StringBuilder(Num).reverse().toString();
        for (int i = 0; i < nStrTemp.length(); i++) {
            if (((i * 3 + 3) > nStrTemp.length())) { /* 如果剩余不足三位 */
                nStrReturn += nStrTemp.substring(i * 3, nStrTemp.length()); /* 执行最后一次 */
                break;
            }
            nStrReturn += nStrTemp.substring(i * 3, i * 3 + 3) + ","; /* 其中的一次 */
        }
        // A length that is a multiple of three ends with an empty remainder after a comma: "456"
        // builds "654,", whose comma is dropped here.
        if (nStrReturn.endsWith(",")) {
            nStrReturn = nStrReturn.substring(0, nStrReturn.length() - 1);
        }
        // Reversing back restores digit order, "816,654,9" becoming "9,456,618", before the
        // fraction is reattached.
        nStrReturn = new StringBuilder(nStrReturn).reverse().toString() + NumberAfterPoint;
        return nStrReturn;
    }
}
