// Stand-in for the storage server's password cipher, written from its callers: AES-GCM with one
// fixed key of this stand-in's own, the random nonce ahead of the ciphertext, all as Base64 text.
package com.tivoli.itsrm.tools.eTPCinstaller;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SRMCrypto {

    private static final SecretKeySpec KEY =
            new SecretKeySpec("storage-ctl-key!".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String plain) throws Exception {
        byte[] nonce = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array());
    }

    /** Throws for any text that encrypt did not make. */
    public static String decrypt(String encrypted) throws Exception {
        byte[] all = Base64.getDecoder().decode(encrypted.trim());
        if (all.length <= NONCE_BYTES) {
            throw new IllegalArgumentException("not an encrypted password");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, all, 0, NONCE_BYTES));
        byte[] plain = cipher.doFinal(all, NONCE_BYTES, all.length - NONCE_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
