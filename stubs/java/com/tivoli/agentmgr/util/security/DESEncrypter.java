// Stand-in for the agent manager's password encrypter, written from its caller: DES with one
// fixed key of this stand-in's own, output as Base64 text.
package com.tivoli.agentmgr.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESEncrypter {

    private static final SecretKeySpec KEY =
            new SecretKeySpec("sc-des-k".getBytes(StandardCharsets.US_ASCII), "DES");

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
