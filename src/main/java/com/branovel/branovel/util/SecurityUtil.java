/*
 * Encrypts and decrypts text with RSA in ECB mode with PKCS#1 padding, using X.509 public keys
 * given as Base64. Long text is encrypted piece by piece, and the Base64 of each ciphertext is
 * joined with no separator; decryption cuts its input into fixed 172-character blocks and joins
 * the decoded UTF-8 text.
 */
package com.branovel.branovel.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class SecurityUtil {

    public static byte[] decodeBase64(String base64) {
        return Base64Codec.decode(base64);
    }



    public static String encryptLongText(String longText){
        // Null or empty input returns null rather than an empty string, as does a failed piece.
        if(longText == null || longText.length() == 0){
            return null;
        }
        // 117 is 128 − 11, the PKCS#1 v1.5 padding limit in bytes for a 128-byte RSA block: a piece
        // of up to 117 characters is cut back until its UTF-8 fits, never inside a surrogate pair.

        // 按 UTF-8 不超过 117 字节分段加密，每段结果 Base64 后拼接
        String base64Text = "";
        // For 100 CJK characters, each 3 bytes in UTF-8, end starts at 100 (300 bytes) and falls
        // to 39 (117 bytes), giving pieces of 39, 39 and 22 characters.
        for (int start = 0, end; start < longText.length(); start = end){
            end = Math.min(start + 117, longText.length());
            while (longText.substring(start, end).getBytes().length > 117
                    || end < longText.length() && Character.isSurrogatePair(longText.charAt(end - 1), longText.charAt(end))){
                end--;
            }
            String text = longText.substring(start,end);
            byte[] encText = new byte[0];
            try {
                String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCcVogGiE0tbx098+f8Q5J4bFR3 Su8UUVoa33MSHFDNVXCKFjxq" +
                        "00+AC5wloiyCuR/hHxZC685M1q/wQjlop49G3Kjf /dfNYDYW1CEsBO4Q+kFeLzw/2klqJogvAEb4jsW8Np7ax322Ubnve" +
                        "6oz991eal6b CbKcq9YsNvrMw4KY+wIDAQAB";
                encText = encryptRsa(text, rsaPublicKey);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // No separator is added, so a reader must split the result by the fixed Base64 length
            // of one ciphertext.
            base64Text += Base64Codec.encode(encText);

        }
        return base64Text;

    }

    /**
     * 长文本解密
     */
    public static String decryptLongText(String base64Text) throws Exception {
        String text = "";

        // 172 characters are the padded Base64 of 128 bytes (43 groups of 4); characters past the
        // last full block are not decoded, and null input throws.
        int blockCount = base64Text.length() / 172;
        for (int i = 0; i < blockCount; i ++){
            String base64 = base64Text.substring(i * 172, i * 172 + 172);
            byte[] decryptData = decryptRsa(decodeBase64(base64), "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCjNhm6p7cR7KddZWsxy0xusxnt03PWeatK" +
                    "5gsPP4qf9BzVKdKROcFAvTtVWw53FwaCAdRleCgo0Dk8rEZMjP3bGu3GFSKhVqfrXqH+xoFY" +
                    "IhhQJ7E89H1jiT1BTn1XciXjfbCxeIRfaO4yxZeC7bCVUIWdYMICf5SS1Seu2XlVmwIDAQAB");
            // Each block is decoded as UTF-8 on its own, which needs every block to hold whole
            // characters.
            text += new String(decryptData, "utf-8");
        }

        return text;

    }

    public static byte[] decryptRsa(byte[] decodeData, String key) throws Exception {
        // The key is parsed again on every call; a malformed key or bad data makes the call throw.
        byte[] keyBytes = decodeBase64(key);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(decodeData);
    }

    public static byte[] encryptRsa(String data,String key) throws Exception{
        byte[] keyBytes = decodeBase64(key);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(cipher.ENCRYPT_MODE,publicKey);
        // getBytes uses the platform default charset, the same one encryptLongText measures pieces
        // with, so the measured size is the size encrypted.
        return cipher.doFinal(data.getBytes());
    }




}
