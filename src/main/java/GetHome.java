/*
 * Finds installation home directories for the installer tools. GetDirHome runs REG QUERY on
 * Windows and parses the Root value; on other systems it reads a twgserver properties file, taking
 * TWG_ROOTDIR on AIX and SERVER_HOME elsewhere. GetTPCHome returns a fixed path for each platform.
 * Both statics log through one shared static logger, whose file handler is attached only when a
 * GetHome instance is constructed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright(
        "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2012 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n"
        )
public class GetHome {

	// initialize the log.
	private static final Logger logger = Logger.getLogger("com.ibm.director.storagecontrol");

	/**
	 * The logger is static, so every construction adds one more handler to it, and two instances
	 * would write every record twice.
	 */
	public GetHome()
	{
	        String logFile = "";
        	if (System.getProperty("os.name").contains("Win")) {
        	    logFile = "C:\\Windows\\SCinst.log";
        	} else {
        	    logFile = "/var/log/SCinst.log";
        	}
        	try {
        	    LogFileHandler fh = new LogFileHandler(logFile, true);
        	    logger.addHandler(fh);
        	    logger.setUseParentHandlers(false);
        	} catch (Exception e) {
        	    System.out.println("Warning: Log File Handler could not be created: " + e.getMessage());
        	}

        	// Set outside the try so INFO applies even when the handler could not be created.
        	logger.setLevel(Level.INFO);
	}
	
    /**
     * Returns an empty string when the registry has no Root line or the file is absent, but null
     * when the file exists without the wanted key.
     */
    public static String GetDirHome()
    {
        final String methodName = "GetDirHome";
        String twgKey = "TWG_ROOTDIR";
        String serverKey = "SERVER_HOME";
            
        String dirHome = "";
        String[] args = null;
        if (System.getProperty("os.name").contains("Win")) {
            args = new String[] {
                "REG", "QUERY", "HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\IBM Director Server\\CurrentVersion", "/f", "Root"
            };
            ShellCommand.ProcessResult pr = new ShellCommand(args, logger.getName()).execute();
            // The first output line is skipped, then the first line containing Root is used. Its
            // first two tokens, the value name and type, are dropped, and the rest are joined with
            // single spaces. For example, Root REG_SZ C:\A  B gives C:\A B, with the run of spaces
            // collapsed.
            Scanner scanner = new Scanner(pr.OutputStream);
            // Skip the first line
            if (scanner.hasNextLine()) {
                scanner.nextLine();
            }
            // Find the line with the info we want
            String resultLine = null;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.contains("Root")) {
                    // remember this line then break out of the loop
                    resultLine = line;
                    break;
                }
            }
            if (resultLine != null) {
                scanner = new Scanner(resultLine);
                // Skip the first token
                if (scanner.hasNext()) {
                    scanner.next();
                }
                // Skip the second token
                if (scanner.hasNext()) {
                    scanner.next();
                }
                // then rest of the line is the file path     
                while(scanner.hasNext()){
		    dirHome += scanner.next();
		    if(scanner.hasNext())
		    	dirHome += " ";
		}
            }
        } else if (System.getProperty("os.name").contains("AIX")) {
            final File twgserver = new File("/etc/ibm/director/twgserver/twgserver");
            if (twgserver.exists()) {
                Properties p = new Properties();
                // On a read failure p stays empty, so the getProperty below returns null.
                try {
                    try (FileInputStream in = new FileInputStream(twgserver)) {
                        p.load(in);
                    }
                } catch (IOException e) {
                    logger.logp(Level.SEVERE, "GetHome", methodName, "Exception while reading twgserver properties file: " + e.getMessage());
                }
                dirHome = p.getProperty(twgKey);
            }
        } else {
            // Handle Linux type OS
            final File twgserver = new File("/etc/ibm/director/twgserver/twgserver");
            if (twgserver.exists()) {
                Properties p = new Properties();
                // Same handling as the AIX branch, except the home comes from SERVER_HOME.
                try (FileInputStream in = new FileInputStream(twgserver)) {
                    p.load(in);
                } catch (IOException e) {
                    logger.logp(Level.SEVERE, "GetHome", methodName, "Exception while reading twgserver properties file: " + e.getMessage());
                }
                dirHome = p.getProperty(serverKey);
            }
        }
        
        logger.logp(Level.INFO, "GetHome", methodName, "dirHome = "+dirHome);

        return dirHome;
    }

    /**
     * A fixed path, not looked up: the C: drive path on Windows and /opt/IBM/TPC everywhere else.
     */
    public static String GetTPCHome()
    {
        final String methodName = "GetTPCHome";
        String tpcHome = "";
        if (System.getProperty("os.name").contains("Win")) {
            tpcHome = "C:\\Program Files\\IBM\\TPC";
        } else {
            tpcHome = "/opt/IBM/TPC";
        }
        logger.logp(Level.INFO, "GetHome", methodName, "TPCHome = "+tpcHome);
        return tpcHome;
    }

}
