// Stand-in for the account SDK's CloudCoder: a one-way hash, SHA-1 in Base64.
package com.xiaomi.accountsdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CloudCoder {
    public static String hashDeviceInfo(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
