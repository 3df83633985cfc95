/*
 * Decrypts a Base64 string with AES in ECB mode and PKCS5 padding, using the key's UTF-8 bytes as
 * the AES key, and returns the plaintext as UTF-8. Those key bytes must number 16, 24 or 32, or
 * init throws.
 */
package com.dravevel.healthpassportpad.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 后台下发的用户信息是AES加密（AES/ECB/PKCS5Padding，Base64）的
 */
public class AESOperator {
    public static final String KM_ = "dravevelhealthpp";

    public static String decrypt(String src, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(Base64.decode(src, Base64.DEFAULT)), "UTF-8");
    }
}
