import com.ibm.lwi.security.crypto.PasswordUtil;
import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;

@Copyright(
        "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n"
        )
public class EncDirDbPasswd {

    /**
     * Decodes the Director-stored password in args[0], encrypts it and prints the result with =
     * written as &#61;. If either step throws, the exception message is printed first, followed by
     * INVALID.
     */
    public static void main(String[] args) {
        String passwd = args[0];

        String encryptedPasswd = "INVALID";
        try {
            // decode the password
            passwd = PasswordUtil.passwordDecode(passwd);

            // encrypt the password
            encryptedPasswd = SRMCrypto.encrypt(passwd);

            // replace = signs with character references
            encryptedPasswd = encryptedPasswd.replaceAll("=", "&#61;");
        } catch (Exception e) {
            System.out.println("Exception in main: "+e.getMessage());
        }
        System.out.println(encryptedPasswd);
    }
}
