/**
 * Turns command-line flags into an exit status for a calling script, checking the location before
 * the type. -l REMOTE exits 2. Otherwise -c followed by a database type exits 0 when the type
 * contains DB2 and 2 when it does not. No arguments, an unknown argument, or neither flag gives 0.
 */
@Copyright(value = "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n")
public class CheckDBProperties {

    private final static String DB2 = "DB2";
    private final static String REMOTE = "REMOTE";

    /**
     * *************************************************************************
     * Helper method for logging
     *
     ****************************************************************************
     */
    private static void logThis(String logText) {
        // Output appears only when the JVM is started with the SC_DEBUG system property, e.g.
        // -DSC_DEBUG=1.
        if (System.getProperty("SC_DEBUG") != null)
            System.out.println(logText);
    }

    /**
     * *************************************************************************
     *
     * Main
     *
     ****************************************************************************
     */
    public static void main(String[] Args) {

        int i = 0;
        int changeDB = 0;
        boolean isLocation = false;
        String dbType = "";
        String location = "";

        //Check the input arguments
        if (Args.length <= 0) {
            System.exit(0);
        }

        logThis("Arg length " + Args.length);

        // Each flag consumes the next argument as its value; a flag given last leaves its value
        // empty, so a bare -c exits 2.
        for (i = 0; i < Args.length; i++) {
            if (Args[i].equals("-c")) {
                logThis("Found -c flag");
                changeDB = 1;
                if ((i + 1) < Args.length) {
                    dbType = Args[i + 1];
                }
                i++;
            } else if (Args[i].equals("-l")) {
                logThis("Found -l flag");
                isLocation = true;
                if ((i + 1) < Args.length) {
                    location = Args[i + 1];
                }
                i++;
            } else {
                // An unknown argument exits 0 at once, even if earlier flags were already read.
                logThis("Not found valid options. Exiting with '0' ");
                System.exit(0);
            }
        }

        if (isLocation) {
            logThis("Local or remote " + isLocation);
            // The match is exact and case-sensitive; any other location value falls through to the
            // type check.
            if (location.equals(REMOTE)) {
                System.exit(2);
            }
        }

        if (changeDB != 0) {
            logThis("DBChange, dbtype is  " + dbType);
            if (dbType.contains(DB2)) {
                logThis("Returning DB2 success");
                System.exit(0);
            } else {
                logThis("Returning Error 2 for non-support");
                System.exit(2);
            }
        }

        System.exit(0);
    }
}
