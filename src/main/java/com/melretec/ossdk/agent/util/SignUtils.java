/*
 * Builds a lowercase MD5 hex sign from request parameters and a key, rethrowing checked encoding
 * and algorithm errors as RuntimeException.
 */
package com.melretec.ossdk.agent.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signing: sign = md5(toQueryString(params) + key), params sorted by name.
 */
public class SignUtils {

    /**
     * 32 位小写 MD5
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and every byte
                // takes exactly two digits.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For params {b="x y", a="1"} and key "k", the digested text is "a=1&b=x+yk".
     */
    public static String sign(TreeMap<String, String> params, String key) {
        try {
            return md5(toQueryString(params) + key);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * name=value pairs joined by '&', in name order, values URL-encoded as UTF-8
     */
    public static String toQueryString(TreeMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys are written as they are while values are encoded, which turns a space into '+';
            // a null value makes URLEncoder throw.
            sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
