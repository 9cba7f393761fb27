import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is intented to perform an installation requirement
 * check.  The check is intended to look for cleanup items that 
 * should run prior to installing.
 * Basically, the class determines if there is an existing TPCDB 
 * database.  If one exists, then the user is asked if it should be 
 * removed.  Then, subject to user approval, the class will remove 
 * the existing TPCDB database.
 *
 */
@Copyright(Copyright.HEADER + "2011" + Copyright.FOOTER)
public class CheckInstallRequirements{

	private Logger logger = null;
	private String DIR_HOME = "";
	private boolean SILENT = false;
	private boolean FORCE_DROP_TPCDB = false;
			
	/**
	 * Constructor for CheckInstallRequirements
	 * @param args
	 */
	public CheckInstallRequirements(String[] args) {

		// Three positional arguments are expected: home directory, silent flag and force flag.
		// Fewer throws ArrayIndexOutOfBoundsException. A flag is on only when it is exactly "1".
		DIR_HOME = args[0];
		
		if (args[1].equals("1")) {
			SILENT = true;
		}
		
		if (args[2].equals("1")) {
			FORCE_DROP_TPCDB = true;
		}
		
		// Hook up a logger for use during the rest of this class
		String log = "";

		if (System.getProperty("os.name").contains("Win")) {
			// Windows
			log = "C:\\Windows\\SCinst.log";
		} else {
			// Unix or Linux
			log = "/var/log/SCinst.log";
		}

		// Get the Logger, then attach the File Handler to it.
		logger = Logger.getLogger("StorageControlInstallLogger");
		// If the handler cannot be created, the three calls below are skipped. The logger then
		// keeps its default parent handlers and level.
		try {
			LogFileHandler fh = new LogFileHandler(log, true);
			logger.addHandler(fh);
			// Stops log records from also reaching the console through the root logger.
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.INFO);
		} catch (Exception e) {
			System.out.println("Warning: Log File Handler could not be created: " + e.getMessage());
		}
	}
	
	/**
	 * This method runs checks that should be done before the installation
	 * process is executed.
	 * @return integer return code as follows:  0 = no issues, 1 = error, 
	 * 2 = install was aborted by user
	 */
	public int execute() {
		int ret_code = 0;

		// Check for existing TPCDB database, and try to remove
		CheckForExistingTPCDB cftd = new CheckForExistingTPCDB(logger.getName(), DIR_HOME, SILENT, FORCE_DROP_TPCDB);
		// Codes 0, 1 and 2 pass through unchanged and become the process exit status in main.
		ret_code = cftd.execute();
		
		// If an error occurred, inform the user.
		if (ret_code == 1){
			DisplayMessage message_display = new DisplayMessage(logger.getName());
			if (System.getProperty("os.name").contains("Win")) {
				// Windows
				message_display.executeWithLogging(new String[]{"INSTALLATION_FAILED_WINDOWS"});
			} else {
				message_display.executeWithLogging(new String[]{"INSTALLATION_FAILED"});	    
			}
		}

		// If the user chose not to remove the existing TPCDB database,
		// inform the user why the installer is ending.
		if (ret_code == 2){
			DisplayMessage message_display = new DisplayMessage(logger.getName());
			message_display.executeWithLogging(new String[]{"SC_INSTALLATION_ABORTED"});	    
		}

		return ret_code;
	}
	
	/**
	 * Main method for running CheckInstallRequirements
	 * @param args
	 */
	public static void main(String[] args) {

	   	CheckInstallRequirements ci = new CheckInstallRequirements(args);
	   	System.exit(  ci.execute() );
	}
}
