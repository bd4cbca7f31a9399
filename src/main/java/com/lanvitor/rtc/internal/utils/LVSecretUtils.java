/*
 * Computes an HMAC-SHA1 of value under key and returns it as lowercase hex, two digits per byte,
 * so the 20-byte MAC becomes 40 characters.
 */
package com.lanvitor.rtc.internal.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LVSecretUtils {
    public static String hmacSha1(String value, String key) throws InvalidKeyException, NoSuchAlgorithmException {
        // Both key and value are encoded with the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(value.getBytes());
        StringBuilder result = new StringBuilder();
        for (int i = 0; rawHmac != null && i < rawHmac.length; i++) {
            String hex = Integer.toHexString(0xFF & rawHmac[i]);
            // Pads single-digit bytes; for example, 0x0A masks to 10, which gives "a" and is
            // written as "0a".
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex);
        }
        return result.toString();
    }
}
