package com.zalvidor.shentu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MD5 工具, 结果为32位小写十六进制文本(与 full.txt / filelist.txt 中的写法一致)。
 * MD5 helpers; results are 32 lowercase hex digits, as the file lists write them.
 */
public class MD5Util {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // 每个Java平台都必须提供MD5 / every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
    }

    /**
     * 字符串UTF-8字节的MD5
     * MD5 of the string's UTF-8 bytes.
     */
    public static String getStrMD5(String str) {
        MessageDigest digest = newDigest();
        return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * 文件内容的MD5; 读取失败时返回 null
     * MD5 of the file's content; null when the file cannot be read.
     */
    public static String getFileMD5(File file) {
        MessageDigest digest = newDigest();
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    digest.update(buf, 0, len);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return null;
        }
        return toHex(digest.digest());
    }

    /**
     * 计算目录下(含子目录)每个文件的MD5。
     * Computes the MD5 of every file under dir, subfolders included.
     * <p>
     * 键为文件绝对路径中从第一次出现 from 的位置开始的部分, 并把 from 换成 to, 例如
     * getDirMD5(".../files/zip/res/", false, "zip/res", "/res") 中 ".../files/zip/res/a.zip" 的键是
     * "/res/a.zip", 与 full.txt 中的路径相同。路径中没有 from 的文件不计入。
     * The key is the part of the file's absolute path from the first occurrence of from on, with
     * from replaced by to; e.g. with from "zip/res" and to "/res", ".../files/zip/res/a.zip" is keyed
     * "/res/a.zip", the form full.txt uses. Files whose path does not hold from are left out.
     *
     * @param dir         要计算的目录 the folder to scan
     * @param isUpperCase MD5是否转成大写; false 保持小写(与列表文件一致)
     *                    whether the MD5s are given in uppercase; false keeps them lowercase, as
     *                    the list files carry them
     * @param from        路径中要替换的部分 the part of the path to replace
     * @param to          替换成的内容 what it is replaced with
     * @return 路径到MD5的映射; 目录不存在时返回 null
     * the map from key to MD5, or null when the folder does not exist
     */
    public static Map<String, String> getDirMD5(String dir, boolean isUpperCase, String from, String to) {
        File dirFile = new File(dir);
        if (!dirFile.isDirectory()) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        ArrayList<String> paths = FileUtil.getDirSubFileAbsolutPath(dir);
        for (String path : paths) {
            int index = path.indexOf(from);
            if (index < 0) {
                continue;
            }
            String md5 = getFileMD5(new File(path));
            if (md5 == null) {
                continue;
            }
            if (isUpperCase) {
                md5 = md5.toUpperCase(Locale.US);
            }
            String key = to + path.substring(index + from.length());
            map.put(key, md5);
        }
        return map;
    }
}
