package com.branovel.branovel.util;

import android.util.Base64;

/**
 * Base64 for SecurityUtil: decoding skips white space, encoding adds no line breaks.
 */
public class Base64Codec {

    public static byte[] decode(String text) {
        // Stripping white space first lets line-wrapped or indented Base64 text decode as one
        // block.
        return Base64.decode(text.replaceAll("\\s", ""), Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
