/*
 * Turns a string into a 32-character lowercase hex MD5 digest.
 */
package com.branovel.branovel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件名用的 MD5 十六进制摘要
 */
public class HashUtil {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte prints
                // as exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // The fallback is the decimal hashCode, which may start with a minus sign.
            return String.valueOf(text.hashCode());
        }
    }
}
