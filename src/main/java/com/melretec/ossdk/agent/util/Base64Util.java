/*
 * Wraps one shared Base64Encoder in static helpers that encode a byte array to Base64 bytes and
 * decode a Base64 string to bytes, collecting output in an in-memory stream and rethrowing any
 * IOException as a RuntimeException.
 */
package com.melretec.ossdk.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Util {
    final private static Base64Encoder encoder = new Base64Encoder();

    public static byte[] encodeBase64(final byte[] in) {
        // Sizes the buffer to the exact encoded length, e.g. 4 input bytes round up to 2 groups,
        // giving 8 symbols.
        int length = ((in.length + 2) / 3) * 4;
        ByteArrayOutputStream enc = new ByteArrayOutputStream(length);
        try {
            encoder.encode(in, 0, in.length, enc);
        }
        catch (IOException e) {
            throw new RuntimeException("exception encoding base64 string: " + e);
        }
        return enc.toByteArray();
    }

    public static byte[] decodeBase64(final String in) {
        // The decoded size is not computed up front, so the stream grows as bytes arrive.
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        try {
            encoder.decode(in, dec);
        }
        catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }
        return dec.toByteArray();
    }
}
