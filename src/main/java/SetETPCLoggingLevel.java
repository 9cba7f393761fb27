/*
 * Keeps the tpc srm.level setting in DataStore.properties matched to the root .level of the
 * logging.properties override under dirhome. execute loads both files into Properties objects and
 * lower-cases the two values. It then maps each value to a rank through two lookup maps: 1 for
 * info and finer, 2 for warning, 3 for error or severe. areLevelsSame decides whether to stop;
 * otherwise the tpc name holding the dir rank is written back and the file is stored. The
 * constructor must run first, since it attaches the file handler and sets the level on the shared
 * named logger that every step here logs to.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs as part of startup: copies the dir root logging level into the tpc srm.level setting when
 * the two map to different ranks.
 *
 * This object will set the logging level at which eTPC will run. This is determined by the overridden
 * logging.properties from Director. It will then map the dir logging level
 * to the corresponding tpc logging level and modify the properties file accordingly.
 */
@Copyright("\n\nLicensed Materials - Property of Acme\n\n(C) Copyright Acme Corp. 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n\n")
public class SetETPCLoggingLevel {
    /** Logger */
    private Logger logger;

    /**
     * Loaded from database.properties by readDirectorPropertyFile.
     */
    private Properties dirProperties = new Properties();
    /**
     * Loaded from the logging.properties override; execute reads only its .level key.
     */
    private Properties logProperties = new Properties();

    /**
     * Constructor.  Set up the log file.
     */
    public SetETPCLoggingLevel()
    {
        String logpath = "";
        // Windows hosts log to a fixed file under C:\Windows and all others to /var/log; the test
        // is a plain substring match on os.name.
        if (System.getProperty("os.name").contains("Win")){
                logpath = "C:\\Windows\\SCruntime.log";
            }
        else{
                logpath = "/var/log/SCruntime.log";
            }
        // Logger.getLogger returns the same instance for this name across the process, so the
        // handler and level set here also apply to other classes that use this name.
        logger = Logger.getLogger("com.ibm.director.storagecontrol");
        try {
                LogFileHandler lfh = new LogFileHandler(logpath, true);
                logger.addHandler(lfh);
                // Parent handlers are turned off so records go only to the file and not also to
                // the root logger's console output.
                logger.setUseParentHandlers(false);
                logger.setLevel(Level.INFO);
            }
        catch (Exception e)
            {
                // If the handler cannot be built, the lines after it in the try are skipped, so
                // parent handlers stay enabled and the level is not set to INFO.
                System.out.println("Warning: Log File Handler could not be created: " + e.getMessage());
            }
        }

    /**
     * Main execute method for SetETPCLoggingLevel
     */
    public int execute(String dirhome, String tpchome)
    {
        // Returns 0 when the levels already match, when either value has no rank, or after a
        // successful write; returns 1 when the tpc file cannot be read or written, or when either
        // level is missing or empty.
        String methodName = "execute";

        logger.logp(Level.INFO, getClass().getName(), methodName, "Setting eTPC logging level");

        // Create levels for dir and tpc
        HashMap<String, Integer> dirHm = new HashMap<>();
        // Ranks are compared by value, and the tpc map holds each rank once, so the reverse lookup
        // below finds exactly one name.
        HashMap<String, Integer> tpcHm = new HashMap<>();

        // finest, finer, fine ==> FINE (1)
        // info ==> 1
        // warning ==> 2
        // error, severe ==> 3
        dirHm.put("finest", 1);
        dirHm.put("finer", 1);
        dirHm.put("fine", 1);
        dirHm.put("info", 1);
        dirHm.put("warning", 2);
        dirHm.put("error", 3);
        dirHm.put("severe", 3);

        // info ==> 1
        // warning ==> 2
        // error ==> 3
        tpcHm.put("info", 1);
        tpcHm.put("warning", 2);
        tpcHm.put("error", 3);


        // The return codes of both reads are ignored; a failed logging.properties read leaves
        // logProperties empty, so .level comes back null below and execute returns 1.
        readDirectorPropertyFile(dirhome);
        readLWILoggingPropertiesFile(dirhome);

        // Load tpc properties file
        Properties tpcProps = new Properties();
        // Built as tpchome/device/conf/DataStore.properties with the platform separator; the same
        // path is reused for the write.
        String tpcfstr = tpchome + File.separator + "device" + File.separator + "conf" + File.separator + "DataStore.properties";
        try {
            File tpcf = new File (tpcfstr);
            try (FileInputStream in = new FileInputStream(tpcf)) {
                tpcProps.load(in);
            }
        }
        catch (Exception e)
        {
            logger.logp(Level.INFO, getClass().getName(), methodName, "Failed while reading TPC Properties file: " + e.getMessage());
            return 1;
        }

        // .level is the root logger level key in java.util.logging property files.
        String dirprop = logProperties.getProperty(".level");
        logger.logp(Level.INFO, getClass().getName(), methodName, "dir log property = " + dirprop);
        if (dirprop == null || dirprop.equals("")){
            logger.logp(Level.INFO, getClass().getName(), methodName, "dir log property is null.");
            return 1;
        }
        String etpcprop = tpcProps.getProperty("srm.level");
        logger.logp(Level.INFO, getClass().getName(), methodName, "tpc log property = " + etpcprop);
        if (etpcprop == null || etpcprop.equals("")){
            logger.logp(Level.INFO, getClass().getName(), methodName, "tpc log property is null.");
            return 1;
        }

        // Get mapped value of dir property from tpc.
        dirprop = dirprop.toLowerCase(Locale.US);
        etpcprop = etpcprop.toLowerCase(Locale.US);
        // Worked case: .level FINE becomes fine, rank 1, and srm.level WARNING becomes warning,
        // rank 2; the ranks differ, so execution goes on to the rewrite.
        boolean same = areLevelsSame(dirHm, tpcHm, dirprop, etpcprop);
        if (same){
            logger.logp(Level.INFO, getClass().getName(), methodName, "No need to do anything since log levels are same.");
            return 0;
        }

        String replacedloglevel = "";

        // The tpc name with the same rank as the dir level is written.
        for (Map.Entry<String, Integer> e : tpcHm.entrySet()){
            // Continuing the example, only info has rank 1, so srm.level becomes info;
            // dirHm.get(dirprop) is non-null here because areLevelsSame has already returned true
            // for unknown names.
            if (e.getValue().equals(dirHm.get(dirprop))) replacedloglevel = e.getKey();
        }

        tpcProps.remove("srm.level");
        tpcProps.put("srm.level", replacedloglevel);

        // Write the above properties to the file
        try {
            File tpcf = new File (tpcfstr);
            try (FileOutputStream out = new FileOutputStream(tpcf)) {
                // store writes every key of tpcProps back over the whole file, so comments and key
                // order from the original file are not kept.
                tpcProps.store(out, "");
            }
        }
        catch (Exception e)
        {
            logger.logp(Level.SEVERE, getClass().getName(), methodName, "Writing TPC Properties file failed: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Reads the database.properties file located at %DIR%\lwi\conf\overrides
     */
    private int readDirectorPropertyFile(String dirhome)
    {
        String methodName = "readDirectorPropertyFile";
        logger.logp(Level.INFO, getClass().getName(), methodName, "Reading Director Property File...");

        String str = dirhome + File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "database.properties";
        try {
            File f = new File (str);
            try (FileInputStream in = new FileInputStream(f)) {
                dirProperties.load(in);
            }
        }
        catch (Exception e)
        {
            logger.logp(Level.INFO, getClass().getName(), methodName, "Failed while reading database.properties file: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Reads the logging.properties file located at %DIR%\lwi\conf\overrides
     */
    private int readLWILoggingPropertiesFile(String dirhome)
    {
        String methodName = "readLWILoggingPropertiesFile";

        logger.logp(Level.INFO, getClass().getName(), methodName, "Reading LWI logging.properties file...");
        try {
            String str = dirhome + File.separator + "lwi" + File.separator + "conf" + File.separator + "overrides" + File.separator + "logging.properties";
            File f = new File (str);
            try (FileInputStream in = new FileInputStream(f)) {
                logProperties.load(in);
            }
        }
        catch (Exception e)
        {
            logger.logp(Level.INFO, getClass().getName(), methodName, "Failed while reading logging.properties file: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Answers true both for equal ranks and when either name is absent from its map, so an
     * unranked level such as config or all leaves the tpc file untouched.
     */
    private boolean areLevelsSame(HashMap<String, Integer> dirhm, HashMap<String, Integer> tpchm, String dir, String tpc){
        String methodName = "areLevelsSame";
        logger.logp(Level.INFO, getClass().getName(), methodName, "Checking if levels are the same...");

        Integer dm = dirhm.get(dir);
        logger.logp(Level.INFO, getClass().getName(), methodName, "dir mapping value is " + dm);
        if (dm == null){
            logger.logp(Level.INFO, getClass().getName(), methodName, "No corresponding dirlevel found for " + dir);
            return true;
        }
        Integer tm = tpchm.get(tpc);
        logger.logp(Level.INFO, getClass().getName(), methodName, "tpc mapping value is " + tm);
        if (tm == null){
            logger.logp(Level.INFO, getClass().getName(), methodName, "No corresponding dirlevel for " + tpc);
            return true;
        }

        // intValue is compared rather than the Integer objects, so the result does not depend on
        // which boxed instance each map returned.
        if (tm.intValue() == dm.intValue()) return true;
        else return false;
    }

}
