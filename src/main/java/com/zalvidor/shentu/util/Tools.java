package com.zalvidor.shentu.util;

import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * 通用小工具: 日志、字符串处理、数字判断、模拟器判断等。
 * Small shared helpers: logging, string handling, number checks, emulator check.
 */
public class Tools {
    /**
     * 所有日志使用同一个标签
     * Every log line uses this one tag.
     */
    private static final String TAG = "shentu";

    /**
     * 多个URL之间的分隔符, 例如 "http://a/x.xml;http://b/x.xml"
     * Separator between several URLs in one config text, e.g. "http://a/x.xml;http://b/x.xml".
     */
    private static final String URL_SEPARATOR = ";";

    private static final double BYTES_PER_MB = 1024.0 * 1024.0;

    /**
     * 输出调试日志; null 会输出 "null" (Log 不接受 null 消息)
     * Logs one line; a null message (e.g. a null exception message) is logged as "null", since
     * Log refuses null.
     */
    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * 输出异常信息和调用栈
     * Logs the exception with its stack trace.
     */
    public static void printExceptionInfo(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * 去掉首尾空白; null 仍返回 null
     * Trims leading and trailing whitespace; null stays null.
     */
    public static String trimString(String str) {
        if (str == null) {
            return null;
        }
        return str.trim();
    }

    /**
     * 把以 ";" 分隔的URL文本拆分后加入列表, 每个URL去掉首尾空白, 空段跳过; null 或空文本不加入任何内容
     * Splits a ";"-separated URL text and appends each trimmed URL to list; empty pieces are
     * skipped, and null or empty text adds nothing.
     */
    public static void splitUrlToList(String text, List<String> list) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String[] urls = text.split(URL_SEPARATOR);
        for (String url : urls) {
            String trimmed = url.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
    }

    /**
     * 字节数转换为MB文本, 保留两位小数, 例如 1310720 -> "1.25"
     * Converts a byte count to megabytes with two decimals, e.g. 1310720 gives "1.25".
     */
    public static String convertByteToMB(long size) {
        return String.format(Locale.US, "%.2f", size / BYTES_PER_MB);
    }

    /**
     * 是否全部由数字 0-9 组成; null 或空串返回 false
     * True when the text is made of the digits 0-9 only; null or empty gives false.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据 android.os.Build 的字段判断是否运行在模拟器上
     * Guesses from the android.os.Build fields whether this runs on an emulator.
     */
    public static boolean isEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String manufacturer = String.valueOf(Build.MANUFACTURER);
        String brand = String.valueOf(Build.BRAND);
        String device = String.valueOf(Build.DEVICE);
        String product = String.valueOf(Build.PRODUCT);
        String hardware = String.valueOf(Build.HARDWARE);

        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || manufacturer.contains("Genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || product.equals("google_sdk")
                || product.startsWith("sdk")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu");
    }

    /**
     * 当前Unix时间(秒)的文本形式
     * The current Unix time in seconds, as text.
     */
    public static String getUnixTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 还原XML转义的文本(&quot; &apos; &lt; &gt; &amp;), 以便作为JSON解析; null 返回 null
     * Turns XML-escaped text (&quot; &apos; &lt; &gt; &amp;) back into plain text, so that a JSON
     * value stored escaped in the config parses; null gives null. &amp; is replaced last, so
     * "&amp;lt;" becomes "&lt;" and not "<".
     */
    public static String unescapeXml(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }
}
