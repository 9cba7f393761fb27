/*
 * Runs one installer helper action, chosen by name on the command line, and reports the outcome as
 * the process exit code. main needs at least two arguments. The first is a home directory whose
 * lwi/conf/overrides folder holds database.properties and logging.properties, and the second names
 * the action. The constructor attaches an appending file handler to a named logger, then execute
 * dispatches to one action method. Each action reads property or status files, or runs system
 * commands through ShellCommand, and returns 0 or 1; a few return a command's own code or -1
 * instead.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright(
        "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n"
        )
public class DosCommand {

    /**
     * Home directory taken from the first argument; the database.properties and logging.properties
     * paths are built under it.
     */
    private String dirHome = null;
    /**
     * Copy of the command-line arguments: index 0 is the home directory, index 1 the action name,
     * and index 2 an install directory that only seteTPCLoggingLevel reads.
     */
    private String[] OriginalArgs;
    /**
     * Filled by readDirectorPropertyFile; Properties.load adds to keys already present, so a
     * second load merges into the first rather than replacing it.
     */
    private Properties dirProperties;
    /**
     * Filled by readLWILoggingPropertiesFile and read only for the .level key in
     * seteTPCLoggingLevel.
     */
    private Properties logProperties;
    /**
     * Exit codes for the action methods; comparisons against FAIL match only the value 1, not
     * other nonzero codes passed through from commands.
     */
    final static private int FAIL = 1;
    final static private int SUCCESS = 0;
    private Logger logger;

    /**
     * Reads args[0] and args[1] later without checking length, so callers must pass at least two
     * elements, which main ensures.
     */
    public DosCommand(String[] args) {
        dirProperties = new Properties();
        logProperties = new Properties();

        dirHome = args[0];
        OriginalArgs = args.clone();

        // initialize the log.
        String logFile = "";
        // An os.name containing Win selects the Windows log path; every other platform logs under
        // /var/log.
        if (System.getProperty("os.name").contains("Win")) {
            logFile = "C:\\Windows\\SCinst.log";
        } else {
            logFile = "/var/log/SCinst.log";
        }
        String loggerName = "StorageControlInstallLogger";
        // Loggers are shared by name within a JVM, so each DosCommand built in the same process
        // adds one more handler to the same logger.
        logger = Logger.getLogger(loggerName);
        try {
            // Opened in append mode so each run adds to the same log file instead of replacing it;
            // records are formatted by LogRecordFormatter.
            LogFileHandler fh = new LogFileHandler(logFile, true);
            logger.addHandler(fh);
            // Turning off parent handlers keeps these records off the root console handler, so
            // they go only to the file.
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.INFO);
        } catch (Exception e) {
            // If the handler fails, the logger is still usable and parent handlers stay enabled,
            // so later logp calls go to the default console handler.
            System.out.println("Warning: Log File Handler could not be created: " + e.getMessage());
        }
    }

    public int execute() {


        logger.logp(Level.INFO, this.getClass().getName(), "execute", "Executing DosCommand for " + OriginalArgs[1]);


        // Action names are matched exactly and case-sensitively; createGroup has no entry here and
        // runs only through addUserGroup.
        if (OriginalArgs[1].equals("addUserGroup")) {
            return addUserGroup();
        } else if (OriginalArgs[1].equals("isManagedDB2")) {
            return isManagedDB2();
        } else if (OriginalArgs[1].equals("eTPCInstall")) {
            return eTPCInstall();
        } else if (OriginalArgs[1].equals("getInstallStatus")) {
            return getInstallStatus();
        } else if (OriginalArgs[1].equals("getLocalHostName")) {
            return getLocalHostName();
        } else if (OriginalArgs[1].equals("removeGroup")) {
            return removeGroup();
        } else if (OriginalArgs[1].equals("isRunningAsAdmin")) {
            return isRunningAsAdmin();
        } else if (OriginalArgs[1].equals("seteTPCLoggingLevel")) {
            return seteTPCLoggingLevel();
        }

        // An unknown action name, such as addusergroup in lower case, falls through to FAIL after
        // only the log entry above.
        return FAIL;
    }

    /**
     * Deletes the TPCAdmin local group. FAILED_REMOVING_USERGROUP is shown only when the command
     * exits with exactly 1, and the command's code is returned unchanged either way.
     */
    public int removeGroup() {
        logger.logp(Level.INFO, this.getClass().getName(), "removeGroup", "Removing TPCAdmin group...");
        String[] args = {
            "net", "localgroup", "TPCAdmin", "/delete"
        };
        ShellCommand.ProcessResult pr = new ShellCommand(args, logger.getName()).execute();
        if (pr.Return_Code == FAIL) {
            String[] MsgArgs = {
                "FAILED_REMOVING_USERGROUP"
            };
            DisplayMessage.main(MsgArgs);
        }

        return pr.Return_Code;
    }

    /**
     * Listing the group serves as an existence test. Exit code 0 means it already exists, so
     * nothing is added; any other code runs net localgroup TPCAdmin /add and returns that
     * command's code.
     */
    public int createGroup() {
        logger.logp(Level.INFO, this.getClass().getName(), "createGroup", "Creating TPCAdmin group...");
        String[] args = {
            "net", "localgroup", "TPCAdmin"
        };
        ShellCommand.ProcessResult pr = new ShellCommand(args, logger.getName()).execute();
        if (pr.Return_Code == SUCCESS) {
            return pr.Return_Code;
        } else {
            args = new String[]{
                        "net", "localgroup", "TPCAdmin", "/add"
                    };
            pr = new ShellCommand(args, logger.getName()).execute();
            return pr.Return_Code;
        }
    }

    /**
     * The property file must be loaded before rcs.dbuser can be read, and the group must exist
     * before members are added. The current JVM user and the database user are then added, in that
     * order.
     */
    public int addUserGroup() {
        String methodName = "addUserGroup";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Adding user group...");
        if (readDirectorPropertyFile() == FAIL) {
            return FAIL;
        }
        // Only a return of exactly 1 stops here; since createGroup passes the net command's code
        // through, other nonzero codes go on to the member additions.
        if (createGroup() == FAIL) {
            return FAIL;
        }
        String db2User = dirProperties.getProperty("rcs.dbuser");
        if (db2User == null) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "rcs.dbuser not found in database.properties");
            return FAIL;
        }
        // Names holding ; & or | are rejected before becoming a command argument; any other text,
        // spaces included, is passed as it is.
        if (db2User.contains(";") || db2User.contains("&") || db2User.contains("|")) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "db2user contains invalid characters: ';' or '&' or '|'");
            return FAIL;
        }
        String user = System.getProperty("user.name");
        String[] args = {
            "net", "localgroup", "TPCAdmin", user, "/add"
        };

        // This result is replaced by the next command's, so only the database user's addition
        // decides the return value.
        ShellCommand.ProcessResult pr = new ShellCommand(args, logger.getName()).execute();
        args = new String[]{
                    "net", "localgroup", "TPCAdmin",
                    db2User, "/add"
                };

        pr = new ShellCommand(args, logger.getName()).execute();
        // A code of 2 is accepted alongside 0; any other code shows FAILED_CREATING_GROUP and is
        // returned as the exit code.
        if ((pr.Return_Code == SUCCESS) || (pr.Return_Code == 2)) {
            return SUCCESS;
        }
        // if we get here there was a failure
        String[] MsgArgs = {
            "FAILED_CREATING_GROUP"
        };
        DisplayMessage.main(MsgArgs);

        return pr.Return_Code;
    }

    /**
     * Succeeds only when rcs.ManagedDB2 is present and equals true in any letter case, such as
     * TRUE or True. A missing key, any other text or an unreadable property file gives FAIL.
     */
    public int isManagedDB2() {
        String methodName = "isManagedDB2";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Checking for Managed DB2...");

        if (readDirectorPropertyFile() == FAIL) {
            return FAIL;
        }

        if (dirProperties.containsKey("rcs.ManagedDB2")) {
            String managedDB2 = dirProperties.getProperty("rcs.ManagedDB2");
            if (managedDB2 == null) {
                return FAIL;
            }
            if (!managedDB2.toLowerCase(Locale.US).equals("true")) {
                return FAIL;
            }
        } else {
            return FAIL;
        }
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Using Managed DB2.");
        return SUCCESS;
    }

    /**
     * Reads the same status file as getInstallStatus and succeeds under the same single condition,
     * an InstallStatus value of exactly 0.
     */
    public int isRunningAsAdmin() {
        String methodName = "isRunningAsAdmin";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Checking if running as Administrator...");
        String userName = System.getProperty("user.name");
        try {
            // Path is <home>/log/install/installeTPC.status, built from args[0], the same value
            // held in dirHome.
            File statusFile = new File(OriginalArgs[0] + File.separator + "log" + File.separator + "install" + File.separator + "installeTPC.status");

            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Install Status file " + statusFile);
            Properties status = new Properties();
            try (FileInputStream in = new FileInputStream(statusFile)) {
                status.load(in);
            }
            String sts = status.getProperty("InstallStatus");
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Status = " + sts);
            // A missing key gives FAIL here. A missing file is caught below, and any other value,
            // including 1 or 0 followed by trailing spaces, falls through to the final FAIL.
            if (sts == null) {
                return FAIL;
            }
            if (sts.equals("0")) {
                logger.logp(Level.INFO, this.getClass().getName(), methodName, "Running as Administrator.");
                return SUCCESS;
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Failed while reading installeTPC.status file: " + e.getMessage());
            return FAIL;
        }

        return FAIL;
    }

    /**
     * Exit code 0 only when InstallStatus in <home>/log/install/installeTPC.status reads exactly
     * 0. A missing file, a missing key or any other value gives FAIL.
     */
    public int getInstallStatus() {
        String methodName = "getInstallStatus";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Getting Install Status...");
        try {
            File statusFile = new File(OriginalArgs[0] + File.separator + "log" + File.separator + "install" + File.separator + "installeTPC.status");
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Install Status file = " + statusFile);
            Properties status = new Properties();
            try (FileInputStream in = new FileInputStream(statusFile)) {
                status.load(in);
            }
            String sts = status.getProperty("InstallStatus");
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Status = " + sts);
            if (sts == null) {
                return FAIL;
            }
            if (sts.equals("0")) {
                return SUCCESS;
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Failed while reading installeTPC.status file: " + e.getMessage());
            return FAIL;
        }

        return FAIL;
    }

    /**
     * Loads <home>/lwi/conf/overrides/database.properties into the shared dirProperties. Any
     * failure, including a missing file, is logged and returns FAIL. Properties.load treats
     * backslashes as escapes, so Windows paths are read through
     * readWindowsPathFromDirectorPropertyFile instead.
     */
    private int readDirectorPropertyFile() {
        String methodName = "readDirectorPropertyFile";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Reading Director Property File...");
        String propertyFile = dirHome + File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "database.properties";
        try {
            File f = new File(propertyFile);
            try (FileInputStream in = new FileInputStream(f)) {
                dirProperties.load(in);
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Failed while reading database.properties file: " + e.getMessage());
            return FAIL;
        }
        return SUCCESS;
    }

    /**
     * Read a property out of the Director database.properties file. Each line
     * is split at the = character and the trimmed text before and after it is
     * taken as key and value, so backslashes in Windows paths are kept as they
     * are.
     *
     * @param prop The property to read that must be windows paths
     * @return A string containing the property
     */
    public String readWindowsPathFromDirectorPropertyFile(String prop) {
        // Returns null both when the key is absent and when the file cannot be read, because a
        // read failure is only logged.
        String methodName = "readWindowsPathFromDirectorPropertyFile";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Reading Windows path from Director property file...");
        Properties p = new Properties();
        try {
            final String propertyFile = dirHome + File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "database.properties";
            DataInputStream dis = new DataInputStream(new FileInputStream(propertyFile));
            try (BufferedReader br = new BufferedReader(new InputStreamReader(dis))) {
                String line;
                String[] parts;
                while ((line = br.readLine()) != null) {
                    // Splitting happens at every =, and only the first two pieces are kept, so
                    // a=b=c yields key a and value b. A line like key= splits to one piece and is
                    // skipped, and a later duplicate key overwrites an earlier one.
                    parts = line.split("=");
                    if (parts.length > 1) {
                        p.put(parts[0].trim(), parts[1].trim());
                    }
                }
            }
        } catch (IOException ex) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Failed while reading database.properties file: " + ex.getMessage());
        }
        return p.getProperty(prop);
    }

    /**
     * Runs a silent setup through db2cmd.exe found under the path in rcs.DbmsDatabaseAppHome. The
     * whole setup.exe command line goes as one argument after /c, and setup.exe, setupISPC.iss and
     * logeTPC.txt are named without directories.
     */
    public int eTPCInstall() {
        String methodName = "eTPCInstall";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Entered eTPCInstall method.");
        String db2Home = readWindowsPathFromDirectorPropertyFile("rcs.DbmsDatabaseAppHome");
        if (db2Home == null) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "rcs.DbmsDatabaseAppHome not found in database.properties");
            return FAIL;
        }
        // The same ; & | filter as addUserGroup, applied before the path becomes the command's
        // executable.
        if (db2Home.contains(";") || db2Home.contains("&") || db2Home.contains("|")) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "db2Home path contains invalid characters: ';' or '&' or '|'");
            return FAIL;
        }
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "After getting property...");
        // For example a home of C:\db gives the executable C:\db\bin\db2cmd.exe.
        String[] args = {
            db2Home + "\\bin\\db2cmd.exe", "/w", "/i", "/c", "setup.exe -options setupISPC.iss -silent -is:log logeTPC.txt"
        };

        // The command's own return code is returned unchanged after its stdout and stderr are
        // logged.
        ShellCommand.ProcessResult pr = new ShellCommand(args, logger.getName()).execute();
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "After running command.");
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "STDOUT = " + pr.OutputStream);
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "STDERR = " + pr.ErrorStream);
        return pr.Return_Code;
    }

    /**
     * Loads logging.properties from the same overrides folder into logProperties; a failure is
     * logged and returns FAIL.
     */
    private int readLWILoggingPropertiesFile() {
        String methodName = "readLWILoggingPropertiesFile";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Reading LWI logging.properties file...");
        String propertyFile = dirHome + File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "logging.properties";
        try {
            File f = new File(propertyFile);
            try (FileInputStream in = new FileInputStream(f)) {
                logProperties.load(in);
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Failed while reading logging.properties file: " + e.getMessage());
            return FAIL;
        }
        return SUCCESS;
    }

    /*
     * Routine converts the director log level property and the TPC
     * DataStore.properties srm.level to numbers and then compares them. If
     * both belong to the same level, or either level is unknown, this method
     * returns true.
     */
    private boolean areLevelsSame(HashMap<String, Integer> dirLevels, HashMap<String, Integer> tpcLevels, String lvl1, String lvl2) {
        // Trace: dir fine and tpc info both map to 1, giving true; dir severe maps to 3 and tpc
        // warning to 2, giving false.
        String methodName = "areLevelsSame";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Checking if levels are the same...");
        
        /*
         * Convert the level names from dir and tpc to numbers so we can compare
         * them later.
         */
        Integer lvl_key1 = dirLevels.get(lvl1);
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "dir mapping value is " + lvl_key1);

        if (lvl_key1 == null) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "No corresponding dirlevel found for " + lvl1);
            return true;
        }
        Integer lvl_key2 = tpcLevels.get(lvl2);

        logger.logp(Level.INFO, this.getClass().getName(), methodName, "tpc mapping value is " + lvl_key2);
        if (lvl_key2 == null) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "No corresponding dirlevel for " + lvl2);
            return true;
        }
        // Comparing intValue results avoids == on Integer objects, which would compare references.
        return (lvl_key2.intValue() == lvl_key1.intValue());
    }

    /*
     * This function reads the director overrides/logging.properties file while
     * installing the eTPC. It picks up the .level property from
     * logging.properties. It will automatically set the eTPC's trace level
     * which is stored in tpc server conf folder named DataStore.properties.
     */
    public int seteTPCLoggingLevel() {
        // Requires a third argument; with only two, reading OriginalArgs[2] below throws outside
        // any try and ends the run.
        String methodName = "seteTPCLoggingLevel";
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "Setting eTPC logging level");

        // Both tables map level names to shared numbers. The dir table sends finest, finer, fine
        // and info all to 1, so they count as equal. The tpc table has one name per number, which
        // lets the reverse lookup below find a single name.
        final HashMap<String, Integer> dirLevels = new HashMap<>();
        final HashMap<String, Integer> tpcLevels = new HashMap<>();

        dirLevels.put("finest", 1);
        dirLevels.put("finer", 1);
        dirLevels.put("fine", 1);
        dirLevels.put("info", 1);
        dirLevels.put("warning", 2);
        dirLevels.put("error", 3);
        dirLevels.put("severe", 3);

        tpcLevels.put("info", 1);
        tpcLevels.put("warning", 2);
        tpcLevels.put("error", 3);

        String installDir = OriginalArgs[2]; // Get the installation path of eTPC.

        // Initialize variables.
        readDirectorPropertyFile();
        // The return codes of both reads are ignored; if logging.properties cannot be read,
        // logProperties has no .level and the check below returns FAIL.
        readLWILoggingPropertiesFile();

        /*
         * Read the tpc Property file (DataStore.properties) first.
         */

        Properties p = new Properties();
        // Path is <installDir>/device/conf/DataStore.properties; the same path is written back at
        // the end.
        String propertyFile = installDir + File.separator + "device" + File.separator + "conf" + File.separator + "DataStore.properties";
        try {
            File f = new File(propertyFile);
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }

        } catch (Exception e) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "Failed while reading TPC Properties file: " + e.getMessage());
            return FAIL;
        }

        String dirLevel = logProperties.getProperty(".level"); // Read the log property from director.
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "dir log property = " + dirLevel);
        // An empty value is rejected as well, since an empty name maps to no level.
        if (dirLevel == null || dirLevel.equals("")) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "dir log property is null.");
            return FAIL;
        }

        String tpc_srm_level = p.getProperty("srm.level");
        logger.logp(Level.INFO, this.getClass().getName(), methodName, "tpc log property = " + tpc_srm_level);
        if (tpc_srm_level == null || tpc_srm_level.equals("")) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "tpc log property is null.");
            return FAIL;
        }

        // Lowercasing lets WARNING or Warning match the lowercase keys in both tables.
        String lvl1 = dirLevel.toLowerCase(Locale.US);
        String lvl2 = tpc_srm_level.toLowerCase(Locale.US);
        // areLevelsSame also returns true when either name is unknown, so an unrecognized level on
        // either side leaves the file untouched and returns SUCCESS.
        if (areLevelsSame(dirLevels, tpcLevels, lvl1, lvl2)) {
            logger.logp(Level.INFO, this.getClass().getName(), methodName, "No need to do anything since log levels are same.");
            return SUCCESS;
        }

        String tpc_level_name = "";
        // Finds the TPC level name with the same number as lvl1.
        Iterator<Map.Entry<String, Integer>> lvName = tpcLevels.entrySet().iterator();
        // Reached only when both names are known and map to different numbers. The scan picks the
        // tpc name whose number equals lvl1's, so dir severe (3) selects error.
        while (lvName.hasNext()) {
            Map.Entry<String, Integer> pairs = lvName.next();
            if (pairs.getValue().equals(dirLevels.get(lvl1))) {
                tpc_level_name = pairs.getKey();
            }
        }

        /*
                 * Okay, the log levels are different. We need to set tpc log
                 * level to the value we got from the director.
                 */

        p.remove("srm.level"); // First remove the existing entry for srm.level
        // Trace: .level=FINE and srm.level=error map to 1 and 3, so srm.level becomes info.
        p.put("srm.level", tpc_level_name); // Add the new entry for the srm.level

        try {
            try (FileOutputStream out = new FileOutputStream(new File(propertyFile))) {
                // store rewrites the whole file. Earlier comments and key order are lost, values
                // are escaped by Properties rules, and a comment line and a timestamp line are
                // written at the top.
                p.store(out, ""); // Store the tpc property file with contents.
            }
        } catch (Exception e) {
            logger.logp(Level.SEVERE, this.getClass().getName(), methodName, "Writing TPC Properties file failed: " + e.getMessage());
            return FAIL;
        }
        return SUCCESS;
    }

    /**
     * Prints getHostAddress, the local address in text form, to stdout for the calling script.
     * Returns -1 when the local host cannot be resolved.
     */
    public int getLocalHostName() {
        logger.logp(Level.INFO, this.getClass().getName(), "getLocalHostName", "Getting LocalHost name...");

        String localHost = "";
        try {
            localHost = java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return -1;
        }
        System.out.println(localHost);

        return SUCCESS;
    }

    /**
     * Fewer than two arguments exits with FAIL before the logger is set up; otherwise the chosen
     * action's result becomes the exit code.
     */
    public static void main(String[] args) {
        if (args.length <= 1) {
            System.exit(FAIL);
        }
        DosCommand dc = new DosCommand(args);
        System.exit(dc.execute());
    }
}
