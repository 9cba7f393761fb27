import com.ibm.lwi.security.crypto.PasswordUtil;
import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Writes the setupISPC.iss response file to the working directory from Director's database
 * settings. Exit code 1 means a non-DB2 provider or a failed write, 10 means a read or decode
 * failure, and 0 means success.
 */
@Copyright(
        "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n"
        )
public class ETPCInstall {

    /*
     * This function returns the IP Address of the current machine.
     */
    private static String getLocalHostName()
    {
        String localHost = "";
        try {
            localHost = java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logThis("Exception in getLocalHostName: "+e.getMessage());
        }
        return localHost;
    }
    /*
     * This function sets up the response file with Database settings. This
     * response file will be used for installing the eTPC.
     */

    private static void createETPCISSFile(String dbuser, String dbpassword, String dbport, String devsrvname) {
        try {
            // The file is overwritten on every run. Autoflush is on, so each println is written
            // out immediately.
            PrintWriter out = new PrintWriter(new FileWriter(OwnerOnlyFile.create("setupISPC.iss")), true);
            out.println("-V varTPCSUGrp=TPCAdmin");
            out.println("-P installLocation=\"C:\\Program Files\\IBM\\TPC\"");
            out.println("-V varDBAdmUsr=" + dbuser);
            out.println("-V varDevSrvPort=9550");
            out.println("-V varSNMPTrapPort=49153");
            out.println("-V varDevSrvName=" + devsrvname);
            out.println("-V varCheckMemorySize=false");
            out.println("-V varDBPort=" + dbport);
            out.println("-V varNeverListenOnSnmpTrapPort=true");
            // Each = in the encrypted text is written as the character reference &#61;.
            String derivedpassword = SRMCrypto.encrypt(dbpassword).replaceAll("=", "&#61;"); //Derived 'encpassword' is used while installing eTPC. 
            out.println("-V varDBAdmPW=" + derivedpassword);

            out.close();

        } catch (Exception e) {
            logThis("Creating ETPC ISS file failed");
            System.exit(1);
        }
        logThis("Created response file");
    }

    /*
     * This function reads the Director's property file and picks up
     * database-related properties. This method returns an unsuccessful exit
     * code when the database configured in the director is not DB2.
     */
    private static void readDirectorPropertyFile(String dirhome) {
        try {
            String propertyFile = dirhome + File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "database.properties";

            File f = new File(propertyFile);
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
            /*
             * If the director database is accessed using any provider other
             * than the DB2 provider, then return an unsuccessful exit code. We
             * cannot install eTPC otherwise.
             */

            if (!p.getProperty("rcs.dbprovider").contains("DB2Provider")) {
                logThis("Invalid Database configuration found. ");
                System.exit(1);
            }

            // Pick up the database username and password, needed for creating
            // response file.
            String dbuser = p.getProperty("rcs.dbuser");
            String dbpassword = p.getProperty("rcs.dbpassword");
            String dbport = p.getProperty("rcs.dbport");

            // Only the owner may read the file that holds the stored password.
            PrintWriter fdir = new PrintWriter(new FileWriter(OwnerOnlyFile.create("encpfile")), true);
            fdir.println(dbpassword);
            fdir.close();
            // The stored value is decoded first, and then re-encrypted for the response file.
            dbpassword = PasswordUtil.passwordDecode(dbpassword);
            /* At this point, we need to create a response file */
            createETPCISSFile(dbuser, dbpassword, dbport, "localhost");
            logThis("Read director properties");
        } catch (Exception e) {
            logThis("Reading Director Response file failed: " + e.getMessage());
            System.exit(10);
        }
    }

    /*
     * This function prints trace to standard output when the "SC_DEBUG"
     * property is set in the system before running this program. It runs
     * without any trace output otherwise.
     */
    private static void logThis(String key) {
        // SC_DEBUG is a Java system property (-DSC_DEBUG), not an environment variable. Any value
        // turns the output on.
        if (System.getProperty("SC_DEBUG") != null) {
            System.out.println(key);
        }
    }

    /**
     * args[0] must be the Director home. Reaching exit(0) means the response file was written.
     */
    public static void main(String[] args) {
        readDirectorPropertyFile(args[0]);
        System.exit(0);
    }
}
