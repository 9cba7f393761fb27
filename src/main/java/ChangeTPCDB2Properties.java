/*
 * Brings the DB2 connection settings kept in two TPC properties files into line with a director
 * database properties file. main takes the director and TPC home directories plus optional flags,
 * reads the director file, and stops with status 0 unless the TPC version file exists and the
 * director provider names DB2. It then loads the install-variable and TSNM files into the shared
 * Properties fields. checkForChanges compares each enabled setting with the director values, edits
 * those in-memory sets, and runs a platform script to reset the WAS admin password when the
 * password or user changes. It writes both files back if anything changed, and read failures end
 * the process with status 10.
 */
import com.ibm.lwi.security.crypto.PasswordUtil;
import com.tivoli.agentmgr.util.security.DESEncrypter;
import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright(value = "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n")
public class ChangeTPCDB2Properties {

    /**
     * The constructor replaces this with a logger that writes to the log file; if creating the
     * file handler throws, this logger is kept with its default handlers.
     */
    private Logger logger = Logger.getLogger("ChangeTPCDB2PropertiesLogger");
    /**
     * Both homes stay null until main assigns them right after construction, so the read methods
     * must not run before that; every file path below is formed by appending a separator-led
     * constant to one of them.
     */
    private String tpcHome = null;
    private String dirHome = null;
    /**
     * Loaded once from the director file and only read afterwards; it is the source the other two
     * sets are compared against and copied from.
     */
    private Properties dirProperties = new Properties();
    /**
     * Loaded from the TSNM file, edited in memory by the change methods and written back whole by
     * checkForChanges.
     */
    private Properties tsnmProperties = new Properties();
    /**
     * Same life cycle as the TSNM set, for the install-variable file.
     */
    private Properties ivarProperties = new Properties();
    /**
     * Set by main from the command-line options; checkForChanges looks at a setting only when its
     * flag is true.
     */
    private boolean shouldChangePassword = false;
    private boolean shouldChangePort = false;
    private boolean shouldChangeHost = false;
    private boolean shouldChangeUser = false;
    /**
     * Relative paths: the TSNM and install-variable files sit under tpcHome, the director file
     * under dirHome.
     */
    private static final String TSNMFILE = File.separator + "device" + File.separator + "conf" + File.separator + "tsnmdbparms.properties";
    private static final String IVARFILE = File.separator + "config" + File.separator + "InstallVariable.properties";
    private static final String DIRPROPFILE = File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "database.properties";
    private static String tsnmPasswdProp = "tivoli.sanmgmt.jdbc.dbPassword";
    private static String iVarPasswdProp1 = "varDBAdmPW";
    private static String iVarPasswdProp2 = "varDBUsrPW";
    private static String dirPasswdProp = "rcs.dbpassword";
    private static String tsnmPortProp = "tivoli.sanmgmt.jdbc.dbURL";
    private static String iVarPortProp = "varDBPort";
    private static String dirPortProp = "rcs.dbport";
    private static String tsnmHostProp = "tivoli.sanmgmt.jdbc.dbURL";
    private static String iVarHostProp = "varDevSrvName";
    private static String dirHostProp = "rcs.dbservername";
    /**
     * The user is copied to two TSNM keys and three install-variable keys, but checkForUserChange
     * compares only the second TSNM key with the director user.
     */
    private static String tsnmUserProp1 = "tivoli.sanmgmt.jdbc.dbUser";
    private static String tsnmUserProp2 = "tivoli.sanmgmt.jdbc.dbAdmin";
    private static String iVarUserProp1 = "varDBAdmUsr";
    private static String iVarUserProp2 = "varDBUsrID";
    private static String iVarUserProp3 = "varWSAdmUsrID";
    private static String dirUserProp = "rcs.dbuser";

    /**
     * *************************************************************************
     *
     * This constructor sets up the log file handler.
     *
     ****************************************************************************
     */
    public ChangeTPCDB2Properties(String dirHome) {
        try {
            // The log goes to <dirHome>/log/ChangeTPCDB2Properties.log; this uses the constructor
            // argument, since the dirHome field is still null at this point.
            LogFileHandler lfh = new LogFileHandler(dirHome + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "ChangeTPCDB2Properties.log");
            this.logger = Logger.getLogger("StorageManagerBVTLogger");
            logger.addHandler(lfh);
            // Keeping records away from parent handlers sends log output only to the file handler,
            // not to the console.
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.INFO);
        } catch (Exception e) {
            System.out.println("Exception while creating Log File Handler.");
        }
    } //ChangeTPCDB2Properties

    /**
     * *************************************************************************
     *
     * This method is called to read the director property file.
     *
     ****************************************************************************
     */
    private void readDirectorPropertyFile() {

        //The actual method name
        final String METHODNAME = "readDirectorPropertyFile";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        try {
            // Properties.load adds to whatever the set already holds, so calling this twice merges
            // rather than replaces.
            String dirPropFileName = dirHome + DIRPROPFILE;
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Director Properties file: " + dirHome + DIRPROPFILE);
            File propertiesFile = new File(dirPropFileName);
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                dirProperties.load(in);
            }
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read director properties");
        } catch (Exception e) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Reading Director Response file failed -" + e.getMessage());
            // Any failure here, such as a missing file, ends the whole run with status 10 before
            // any file is written.
            System.exit(10);
        }

        logger.exiting(getClass().getName(), METHODNAME);

    } //readDirectorPropertyFile

    /**
     * *************************************************************************
     *
     * This method is called to read the tpc install variables
     *
     ****************************************************************************
     */
    private void readTPCIVarFile() {

        //The actual method name
        final String METHODNAME = "readTPCIVarFile";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        try {
            // Needs tpcHome set; checkForChanges later rewrites this file, so what is loaded here
            // is the base for that rewrite.
            String ivarPropFileName = tpcHome + IVARFILE;
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Install Variables File: " + tpcHome + IVARFILE);
            File propertiesFile = new File(ivarPropFileName);
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                ivarProperties.load(in);
            }
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read InstallVariable properties");
        } catch (Exception e) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Reading Install Variable properties file -" + e.getMessage());
            System.exit(10);
        }

        logger.exiting(getClass().getName(), METHODNAME);

    } //readTPCIVarFile

    /**
     * *************************************************************************
     *
     * This method is called to read the TSNM file.
     *
     ****************************************************************************
     */
    private void readTPCTSNMFile() {

        //The actual method name
        final String METHODNAME = "readTPCTSNMFile";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        try {
            // Loaded after the install-variable file; both must be present before checkForChanges
            // compares and saves them.
            String tsnmPropFileName = tpcHome + TSNMFILE;
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "TPCTSNM File: " + tpcHome + TSNMFILE);
            File propertiesFile = new File(tsnmPropFileName);
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                tsnmProperties.load(in);
            }
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read TSNM properties");
        } catch (Exception e) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed to read TSNM file - " + e.getMessage());
            System.exit(10);
        }

        logger.exiting(getClass().getName(), METHODNAME);

    } //readTPCTSNMFile

    /**
     * *************************************************************************
     *
     * This method is called to check for changes
     *
     ****************************************************************************
     */
    private void checkForChanges() {

        //The actual method name
        final String METHODNAME = "checkForChanges";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        // These results decide whether the two files are saved; each stays false unless its branch
        // below runs.
        boolean isPasswdChanged = false;
        boolean isPortChanged = false;
        boolean isHostChanged = false;
        boolean isUserChanged = false;

        //Check for password change
        if (shouldChangePassword && checkForPasswordChange()) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Password has changed. Changing password...");
            // Only the password branch takes its result from the change method; the port, host and
            // user branches count as changed as soon as their change method returns.
            isPasswdChanged = changePassword();
        } else {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Password has NOT changed.");
        }

        //Check for port change
        if (shouldChangePort && checkForPortChange()) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Port has changed. Changing port...");
            // changePort runs before changeHost and both rewrite the same JDBC URL property, so
            // when both run, the URL built by changeHost is the one saved.
            changePort();
            isPortChanged = true;
        } else {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Port has NOT changed.");
        }

        //Check for host change
        if (shouldChangeHost && checkForHostChange()) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Host has changed. Changing Host..");
            changeHost();
            isHostChanged = true;
        } else {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Host has NOT changed.");
        }

        //Check for User change
        if (shouldChangeUser && checkForUserChange()) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "User has changed. Changing User...");
            changeUser();
            isUserChanged = true;
        } else {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "User has NOT changed.");
        }

        // All changes share the same in-memory sets. When any one branch counts as changed, every
        // value set in memory so far is written, including a password that changePassword set
        // before its script failed.
        if ((shouldChangePassword && isPasswdChanged) || (shouldChangePort && isPortChanged) || (shouldChangeHost && isHostChanged) || (shouldChangeUser && isUserChanged)) {
            try {
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "One of the properties has changed, saving TSNM file.");
                // Properties.store rewrites each file from the set's contents with a header
                // comment and timestamp, so the original file's comments and key order are not
                // kept; the director file is never written.
                String propPath = tpcHome + TSNMFILE;
                File propFile = new File(propPath);
                try (FileOutputStream out = new FileOutputStream(propFile)) {
                    tsnmProperties.store(out, "Change Properties");
                }
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "One of the properties has changed, saving Install Variables file. ");
                propPath = tpcHome + IVARFILE;
                propFile = new File(propPath);
                try (FileOutputStream out = new FileOutputStream(propFile)) {
                    ivarProperties.store(out, "Change Properties");
                }
            } catch (Exception e) {
                // If writing the TSNM file throws, the install-variable file is not written
                // either; the error is only logged and main still exits with 0.
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Exception creating files " + e.getMessage());
            }
        }

        logger.exiting(getClass().getName(), METHODNAME);

    } //checkForChanges

    /**
     * *************************************************************************
     *
     * This method is called to change the WS password. Returns true on success
     * false on failure.
     *
     ****************************************************************************
     */
    private boolean changeWSPassword(String password) {

        //The actual method name
        final String METHODNAME = "changeWSPassword";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        // The script is chosen by a substring of os.name; on any other system command stays null
        // and the method returns false without running anything.
        String osName = System.getProperty("os.name");
        boolean bSuccess = false;
        String[] command = null;
        // The director user and the clear password are passed as the script's two arguments.
        String dirUser = dirProperties.getProperty(dirUserProp);

        if (osName.indexOf("Linux") != -1)
            command = new String[]{tpcHome + "/device/bin/linux/ChangeWASAdminPass.sh", dirUser, password};
        else if (osName.indexOf("AIX") != -1)
            command = new String[]{tpcHome + "/device/bin/aix/ChangeWASAdminPass.sh", dirUser, password};
        else if (osName.indexOf("Windows") != -1)
            command = new String[]{tpcHome + "\\device\\bin\\w32-ix86\\ChangeWASAdminPass.bat", dirUser, password};

        if (command != null) {
            try {
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Running Process in it's own thread...");
                Process process = Runtime.getRuntime().exec(command);
                // Both output streams are handed to StreamEmptier threads started before waitFor,
                // so the script's output can be consumed while it runs; a child process writing to
                // a full pipe that nobody reads can stall.
                StreamEmptier outEmptier = new StreamEmptier(process.getInputStream(), "OUTPUT");
                StreamEmptier errEmptier = new StreamEmptier(process.getErrorStream(), "ERROR");
                outEmptier.start();
                errEmptier.start();
                int processRC = process.waitFor();
                // Only exit code 0 counts as success; an exception before this line leaves the
                // result false.
                bSuccess = (processRC == 0);
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Process returnCode = " + processRC);
                // Joining after waitFor lets the stream threads finish with output left in the
                // pipes before the method goes on.
                outEmptier.join();
                errEmptier.join();

                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Need to change soap file if user is changed");
                //Need to change soap client file if user is changed 
                if (bSuccess && shouldChangeUser) {
                    String scUserPath = tpcHome + File.separator + "device" + File.separator + "apps" + File.separator + "was" + File.separator + "profiles" + File.separator + "deviceServer" + File.separator + "properties" + File.separator +
                            "soap.client.props";
                    logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Soap file " + scUserPath);
                    String fileText = "";

                    try (BufferedReader inp = new BufferedReader(new FileReader(scUserPath))) {
                        String line;
                        while ((line = inp.readLine()) != null) {
                            // The file is read into one string with the platform line separator
                            // after each line, so the rewritten text also ends with a separator.
                            fileText += line + System.getProperty("line.separator");
                        }
                    } catch (IOException e) {
                        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed while reading SOAP file - " + e.getMessage());
                    }

                    String newFileText = "";

                    Scanner textScanner = new Scanner(fileText);

                    while (textScanner.hasNextLine()) {
                        String line = textScanner.nextLine();
                        // A line containing the login key is replaced whole, e.g.
                        // com.ibm.SOAP.loginUserid=olduser becomes com.ibm.SOAP.loginUserid=
                        // followed by the director user; other lines are copied unchanged.
                        if (line.contains("com.ibm.SOAP.loginUserid=")) line = "com.ibm.SOAP.loginUserid=" + dirUser;
                        newFileText += line + System.getProperty("line.separator");
                    }

                    try {
                        // FileWriter opens the file for overwriting, so the new text replaces the
                        // old content completely.
                        FileWriter fstream = new FileWriter(new File(scUserPath));
                        PrintWriter out = new PrintWriter(fstream);
                        // The text already ends with a line separator.
                        out.print(newFileText);
                        out.close();
                    } catch (IOException e) {
                        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed while writing SOAP file - " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Failures to start or wait for the script land here and are only logged; the
                // caller gets the current bSuccess value.
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed to change WS password - " + e.getMessage());
            }
        }

        logger.exiting(getClass().getName(), METHODNAME);
        return bSuccess;

    } //changeWSPassword

    /**
     * *************************************************************************
     *
     * This method is called to change the user.
     *
     ****************************************************************************
     */
    private void changeUser() {

        //The actual method name
        final String METHODNAME = "changeUser";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        String encrPassword = "";
        // checkForChanges reaches this method only after checkForUserChange found a non-null
        // director user that differs from the TSNM admin user.
        String dirUser = dirProperties.getProperty(dirUserProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "director user is " + dirUser);

        //First thing is to set the properties
        try {
            // All five keys get the same director user; Properties.setProperty throws on a null
            // value, and the catch turns that into exit status 10.
            tsnmProperties.setProperty(tsnmUserProp1, dirUser);
            tsnmProperties.setProperty(tsnmUserProp2, dirUser);
            ivarProperties.setProperty(iVarUserProp1, dirUser);
            ivarProperties.setProperty(iVarUserProp2, dirUser);
            ivarProperties.setProperty(iVarUserProp3, dirUser);
        } catch (Exception e) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed to change user - " + e.getMessage());
            System.exit(10);
        }

        //Decode the director db password, needed to change the WS user
        encrPassword = dirProperties.getProperty(dirPasswdProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read encrypted director password");
        // The WAS script needs the clear director password together with the new user, so the
        // stored encoded password is decoded first.
        String passwd = PasswordUtil.passwordDecode(encrPassword);
        // A script failure is only logged. The new user values stay in the in-memory sets, and
        // checkForChanges still saves them because it treats the user branch as changed
        // regardless.
        if (!changeWSPassword(passwd)) { //Need to change the WS user
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed to change WS user");
            logger.exiting(getClass().getName(), METHODNAME);
        }

        logger.exiting(getClass().getName(), METHODNAME);
    } //changeUser
    
    /**
     * *************************************************************************
     *
     * This method is called to changePassword. Returns true on success false on
     * failure.
     *
     ****************************************************************************
     */
    private boolean changePassword() {

        //The actual method name
        final String METHODNAME = "changePassword";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        String encrPassword = "";
        String decrPassword = "";
        String tsnmPasswd = "";

        //Read and decode the director db password
        encrPassword = dirProperties.getProperty(dirPasswdProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read encrypted director password");
        // PasswordUtil.passwordDecode turns the director's stored form back into the clear
        // password, which is then re-encoded in the two formats the TPC files use.
        decrPassword = PasswordUtil.passwordDecode(encrPassword);

        //The properties file does not have the right password
        try {
            //Encrypt the director db password
            tsnmPasswd = SRMCrypto.encrypt(decrPassword);
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Encrypted TSNM Password");
            // The install-variable file takes a DESEncrypter form rather than the SRMCrypto form
            // used for TSNM; the same value goes into both the admin and the user password keys.
            String ivarPasswd = DESEncrypter.encrypt(decrPassword);
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Encrypted Install Variables Password");
            //Set the TSNM password property
            tsnmProperties.setProperty(tsnmPasswdProp, tsnmPasswd);
            //Set the IVAR password properties
            ivarProperties.setProperty(iVarPasswdProp1, ivarPasswd);
            ivarProperties.setProperty(iVarPasswdProp2, ivarPasswd);
            // The properties are set before the script runs, so a false return leaves the new
            // password in memory while checkForChanges does not count the password as changed.
            if (!changeWSPassword(decrPassword)) {
                logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed to change WS password");
                logger.exiting(getClass().getName(), METHODNAME);
                return false;
            }
        } catch (Exception e) {
            // Any exception from the encryption calls ends the run with status 10 before either
            // file is saved.
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Failed to changing password - " + e.getMessage());
            System.exit(10);
            logger.exiting(getClass().getName(), METHODNAME);
            return false;
        }
        logger.exiting(getClass().getName(), METHODNAME);
        return true;

    } //changePassword

    /**
     * *************************************************************************
     *
     * This method is called to change the port
     *
     ****************************************************************************
     */
    private void changePort() {

        //The actual method name
        final String METHODNAME = "changePort";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        //First thing is to set the properties
        String dirPort = dirProperties.getProperty(dirPortProp);
        // The install-variable port is the old text to find in the URL and the director port is
        // the new one; checkForPortChange has already required the director port to be non-null.
        String configPort = ivarProperties.getProperty(iVarPortProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "DIR PORT " + dirPort);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "IVAR PORT " + configPort);
        String url = tsnmProperties.getProperty(tsnmPortProp);
        String newUrl = url.replace(configPort, dirPort);

        //Set the URL and IVAR properties
        tsnmProperties.setProperty(tsnmPortProp, newUrl);
        ivarProperties.setProperty(iVarPortProp, dirPort);

        logger.exiting(getClass().getName(), METHODNAME);
    } //changePort

    /**
     * Returns the IP address of the given host, or of the local host when host
     * is null. Returns an empty string if the address cannot be determined.
     */
    private String getIP(String host) {

        //The actual method name
        final String METHODNAME = "getIP";

        /** Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        // Stays empty when the name cannot be resolved, and callers treat the empty string as no
        // address.
        String IP = "";
        InetAddress inetObject;

        //determine the IP address
        try {
            // A null host means this machine's own address; otherwise the given name is resolved,
            // which may need a DNS lookup.
            if (host == null)
                inetObject = InetAddress.getLocalHost();
            else
                inetObject = InetAddress.getByName(host);

            IP = inetObject.getHostAddress();

        }// end of try
        catch (UnknownHostException uhe) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Exception in getIP" + uhe.getMessage());
            logger.logp(Level.SEVERE, getClass().getName(), METHODNAME, uhe.getMessage());
        }// end of catch

        logger.exiting(getClass().getName(), METHODNAME);

        return IP;
    } //getIP

    /**
     * *************************************************************************
     *
     * This method is called to change the host
     *
     ****************************************************************************
     */
    private void changeHost() {

        //The actual method name
        final String METHODNAME = "changeHost";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        //First thing is to set the properties
        String dirhost = dirProperties.getProperty(dirHostProp);
        String dirPort = dirProperties.getProperty(dirPortProp);
        // The new host is this machine's IP address, not the director host name; the director name
        // is used only when the lookup fails and getIP returns an empty string.
        String newHost = this.getIP(null);

        //Fall back to the director host if the local IP could not be determined
        newHost = newHost.equals("") ? dirhost : newHost;
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "LocalHost is " + newHost);
        ivarProperties.setProperty(iVarHostProp, newHost);
        String url = "jdbc:db2://" + newHost + ":" + dirPort + "/TPCDB";

        tsnmProperties.setProperty(tsnmHostProp, url);

        logger.exiting(getClass().getName(), METHODNAME);
    } //changeHost

    /**
     * *************************************************************************
     *
     * This method is called check for a port change. If a change is found true if
     * returned, else false is returned.
     *
     ****************************************************************************
     */
    private boolean checkForPortChange() {

        //The actual method name
        final String METHODNAME = "checkForPortChange";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        boolean isPortChanged = false;
        // The director port is compared with the JDBC URL, not with the install-variable port.
        String dirDBPort = dirProperties.getProperty(dirPortProp);
        String tsnmDBPort = tsnmProperties.getProperty(tsnmPortProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Dir DB Port: " + dirDBPort);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "TSNM DB Port: " + tsnmDBPort);
        // A port change is reported only when the TSNM URL does not hold ":<director port>/". If
        // either value is missing, no change is reported.
        if ((dirDBPort != null) && (tsnmDBPort != null)) {
            isPortChanged = (tsnmDBPort.indexOf(":" + dirDBPort + "/") == -1);
        }

        logger.exiting(getClass().getName(), METHODNAME);
        return isPortChanged;
    } //checkForPortChange

    /**
     * *************************************************************************
     *
     * This method is called check for a host change. If a change is found true if
     * returned, else false is returned.
     *
     ****************************************************************************
     */
    private boolean checkForHostChange() {

        //The actual method name
        final String METHODNAME = "checkForHostChange";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        boolean isHostChanged = false;
        String dirDBHost = dirProperties.getProperty(dirHostProp);
        String ivarDBHost = ivarProperties.getProperty(iVarHostProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Dir DB Host: " + dirDBHost);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "IVAR DB Host: " + ivarDBHost);
        if ((dirDBHost != null) && (ivarDBHost != null)) {
            // Both lookups only feed the log lines below; the decision does not use them.
            String localIP = this.getIP(null);
            String dirDBHostIP = this.getIP(dirDBHost);
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Dir DB IP: " + localIP);
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "IVAR DB IP: " + dirDBHostIP);
            // A plain case-sensitive string comparison, so a host name and the IP address of the
            // same machine still count as a change.
            isHostChanged = !dirDBHost.equals(ivarDBHost);
        }

        logger.exiting(getClass().getName(), METHODNAME);
        return isHostChanged;
    } //checkForHostChange

    /**
     * *************************************************************************
     *
     * This method is called check for a password change. If a change is found
     * true if returned, else false is returned.
     *
     ****************************************************************************
     */
    private boolean checkForPasswordChange() {

        //The actual method name
        final String METHODNAME = "checkForPasswordChange";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        boolean isPasswdChanged = false;
        String encrPassword = dirProperties.getProperty(dirPasswdProp);
        String encrTSNMPassword = tsnmProperties.getProperty(tsnmPasswdProp);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read Dir Encrypted Password");
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Read Tsnm Encrypted Password");
        try {
            // Both stored passwords are decoded to clear text before comparing, since the two
            // files use different encodings; an exception thrown by either decoder leaves the
            // result false, so an unreadable TSNM password reports no change.
            String dirClearPassword = PasswordUtil.passwordDecode(encrPassword);
            String tsnmClearPassword = SRMCrypto.decrypt(encrTSNMPassword);
            if ((dirClearPassword != null) && (tsnmClearPassword != null)) {
                isPasswdChanged = !dirClearPassword.equals(tsnmClearPassword);
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Exception received in checkForPasswordChange: " + e.getMessage());
        }

        logger.exiting(getClass().getName(), METHODNAME);
        return isPasswdChanged;
    } //checkForPasswordChange

    /**
     * *************************************************************************
     *
     * This method is called check for a user change. If a change is found
     * true if returned, else false is returned.
     *
     ****************************************************************************
     */
    private boolean checkForUserChange() {

        //The actual method name
        final String METHODNAME = "checkForUserChange";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        boolean isUserChanged = false;
        String dirUser = dirProperties.getProperty(dirUserProp);
        // Only the TSNM admin key is compared, and equals is case-sensitive, so user names that
        // differ only in case count as a change.
        String tsnmUser = tsnmProperties.getProperty(tsnmUserProp2);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Director DB UserID: " + dirUser);
        logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Tsnm DB UserID: " + tsnmUser);
        try {
            if ((dirUser != null) && (tsnmUser != null)) {
                isUserChanged = !dirUser.equals(tsnmUser);
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Exception received in checkForPasswordChange: " + e.getMessage());
        }

        logger.exiting(getClass().getName(), METHODNAME);
        return isUserChanged;
    } //checkForUserChange

    /**
     * Returns true only when the version file exists under tpcHome and the director provider names
     * DB2; either miss makes main exit with 0 before the TPC files are read.
     */
    private boolean isValidConfiguration() {
        //The actual method name
        final String METHODNAME = "isValidConfiguration";

        /* Log the method entry */
        logger.entering(getClass().getName(), METHODNAME);

        //First thing is to check is Storage Control is installed on the system.
        File versionFile = new File(tpcHome + File.separator + "version.txt");
        // A missing version.txt under tpcHome is taken to mean the storage product is not
        // installed.
        if (!versionFile.exists()) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Storage Control is not installed.  No Need to continue.");
            logger.exiting(getClass().getName(), METHODNAME);
            return false;
        }


        //Now check to see if DB2 is the director DB
        String dbProvider = dirProperties.getProperty("rcs.dbprovider");
        // Needs dirProperties loaded, which is why main reads the director file before this check;
        // any provider text containing DB2Provider passes.
        if ((dbProvider != null) && (dbProvider.indexOf("DB2Provider") != -1)) {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Director DB is DB2.  This is a valid configuration.");
        } else {
            logger.logp(Level.INFO, getClass().getName(), METHODNAME, "Did not find a valid configuration.");
            logger.exiting(getClass().getName(), METHODNAME);
            return false;
        }

        logger.exiting(getClass().getName(), METHODNAME);
        return true;
    } //isValidConfiguration

    /**
     * *************************************************************************
     *
     * Main
     *
     ****************************************************************************
     */
    public static void main(String[] Args) {

        final String METHODNAME = "main";

        //Check the input arguments
        if (Args.length < 2) {
            System.out.println("Error: Invalid number of parameters");
            System.exit(-1);
        }
        // The first argument serves both as the log location and as the director home; the second
        // is the TPC home.
        ChangeTPCDB2Properties ChangeTPCDB2PropertiesObj = new ChangeTPCDB2Properties(Args[0]);
        ChangeTPCDB2PropertiesObj.dirHome = Args[0];
        ChangeTPCDB2PropertiesObj.tpcHome = Args[1];

        ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Dir home is " + ChangeTPCDB2PropertiesObj.dirHome);
        ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Tpc home is " + ChangeTPCDB2PropertiesObj.tpcHome);

        // Extra arguments are option flags: -p for password, -v for port, -u for user, and any
        // other text is ignored. Without extra arguments, password, port and user are all enabled.
        if (Args.length > 2) {

            //Need to find the arguments
            for (int count = 2; count < Args.length; count++) {
                if (Args[count].equals("-p")) {
                    ChangeTPCDB2PropertiesObj.shouldChangePassword = true;
                    ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Found -p argument.  Should Change Password: " + ChangeTPCDB2PropertiesObj.shouldChangePassword);
                } else if (Args[count].equals("-v")) {
                    ChangeTPCDB2PropertiesObj.shouldChangePort = true;
                    ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Found -v argument.  Should Change Port: " + ChangeTPCDB2PropertiesObj.shouldChangePort);
                } else if (Args[count].equals("-u")) {
                    ChangeTPCDB2PropertiesObj.shouldChangeUser = true;
                    ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Found -u argument.  Should Change User: " + ChangeTPCDB2PropertiesObj.shouldChangeUser);
                }
            }
        } else {
            ChangeTPCDB2PropertiesObj.shouldChangePassword = true;
            ChangeTPCDB2PropertiesObj.shouldChangePort = true;
            ChangeTPCDB2PropertiesObj.shouldChangeUser = true;
            ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Should Change Password: " + ChangeTPCDB2PropertiesObj.shouldChangePassword);
            ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Should Change Port: " + ChangeTPCDB2PropertiesObj.shouldChangePort);
            ChangeTPCDB2PropertiesObj.logger.logp(Level.INFO, "ChangeTPCDB2Properties", METHODNAME, "Should Change User: " + ChangeTPCDB2PropertiesObj.shouldChangeUser);
        }

        // Order matters: the director file must be loaded before isValidConfiguration reads its
        // provider, and both TPC files before checkForChanges compares and saves them.
        ChangeTPCDB2PropertiesObj.readDirectorPropertyFile();

        //Check for a valid configuration
        if (!ChangeTPCDB2PropertiesObj.isValidConfiguration()) System.exit(0);
        ChangeTPCDB2PropertiesObj.readTPCIVarFile();
        ChangeTPCDB2PropertiesObj.readTPCTSNMFile();
        ChangeTPCDB2PropertiesObj.checkForChanges();
        // The exit status is 0 whether or not any change was made or saved; only read failures and
        // failures in changePassword or changeUser produce 10.
        System.exit(0);
    } //Main
} //ChangeTPCDB2Properties
