/*
 * Computes the MD5 of the content with "&key=" and the key appended, encoded as UTF-8, and returns
 * it as 32 lowercase hex digits. getInstance creates one shared instance on first use.
 */
package cn.dravinia.maoapplication.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5签名：对 待签名串&key=密钥 取MD5，小写十六进制
 */
public class Md5Algorithm {
    private static Md5Algorithm instance;

    public static synchronized Md5Algorithm getInstance() {
        if (instance == null) {
            instance = new Md5Algorithm();
        }
        return instance;
    }

    public String sign(String content, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((content + "&key=" + key).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a negative byte into 0-255, and %02x pads it to two digits: byte
                // -1 gives "ff" and byte 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // An empty string means the digest could not be computed.
            return "";
        }
    }
}
