/*
 * Scrambles a string by adding a repeating key's bytes to its UTF-8 bytes, Base64-encodes the
 * result, then replaces '/', '+' and '=' with the two-character codes _a, _b and _c so the output
 * contains none of those three characters.
 */
package com.melretec.ossdk.agent.util;

import java.io.UnsupportedEncodingException;

public class UrlSafeScrambler {
    public static String scramble(String data, String key) {
        try {
            byte[] _data = data.getBytes("utf-8");
            byte[] out = new byte[_data.length];
            // The key is converted with the platform default charset, while data uses UTF-8.
            byte[] _key = key.getBytes();
            for (int i = 0; i < _data.length; ++i) {
                // Byte addition wraps modulo 256, e.g. data byte 120 plus key byte 10 gives 130,
                // stored as -126; the key repeats, so with a 3-byte key index 5 uses key byte 2.
                out[i] = (byte) (_data[i] + _key[i % _key.length]);
            }

            String ret = new String(Base64Util.encodeBase64(out));
            // Standard Base64 never produces '_', so these codes cannot be mistaken for encoded
            // symbols.
            ret = ret.replaceAll("\\/", "_a");
            ret = ret.replaceAll("\\+", "_b");
            ret = ret.replaceAll("\\=", "_c");

            return ret;
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
