package com.zalvidor.shentu.util;

import java.nio.charset.StandardCharsets;

/**
 * RC4 流加密。加密和解密是同一个运算。
 * RC4 stream cipher; encrypting and decrypting are the same operation.
 */
public class RC4 {

    /**
     * 用 key 的UTF-8字节对 data 做RC4运算, 返回新数组(data 不变)
     * Runs RC4 (key scheduling, then the keystream XOR) over data with the UTF-8 bytes of key,
     * and returns a new array; data is left unchanged.
     */
    public static byte[] RC4Base(byte[] data, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        // 密钥调度 KSA
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + (keyBytes[i % keyBytes.length] & 0xff)) & 0xff;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
        }

        // 伪随机生成 PRGA, 与数据逐字节异或
        byte[] result = new byte[data.length];
        int i = 0;
        j = 0;
        for (int n = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return result;
    }
}
