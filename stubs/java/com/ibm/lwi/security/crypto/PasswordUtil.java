// Stand-in for the management server's stored-password decoding, written from its callers:
// a stored password is the Base64 text of the UTF-8 password.
package com.ibm.lwi.security.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtil {

    /** Returns the password held in the stored text; text that is not Base64 throws. */
    public static String passwordDecode(String stored) {
        return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
    }
}
