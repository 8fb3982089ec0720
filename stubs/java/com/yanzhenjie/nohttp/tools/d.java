// Stand-in for the HTTP library's stored-data transform (outside code): AES under a key derived
// from the given name, as Base64 text; b(String) reverses a(String).
package com.yanzhenjie.nohttp.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class d {
    private final SecretKeySpec a;

    public d(String key) {
        try {
            a = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String a(String input) {
        return Base64.encodeToString(c(Cipher.ENCRYPT_MODE, input.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String b(String stored) {
        return new String(c(Cipher.DECRYPT_MODE, Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private byte[] c(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, a);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
