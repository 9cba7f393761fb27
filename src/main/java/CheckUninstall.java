import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is intented to perform an uninstallation requirement
 * check.  The check is intended to look for cleanup items that 
 * should run prior to uninstalling.
 * Basically, the class will remove the existing TPCDB database.
 *
 */
@Copyright(Copyright.HEADER + "2011" + Copyright.FOOTER)
public class CheckUninstall{

	private Logger logger = null;
	private String DIR_HOME = "";
	private boolean SILENT = false;
	private boolean FORCE_DROP_TPCDB = false;
			
	/**
	 * Constructor for CheckUninstall
	 * @param args
	 */
	public CheckUninstall(String[] args) {

		// Same argument contract as the install check: home directory, silent flag and force flag.
		// Each flag is on only when it is exactly "1".
		DIR_HOME = args[0];
		
		if (args[1].equals("1")) {
			SILENT = true;
		}
		
		if (args[2].equals("1")) {
			FORCE_DROP_TPCDB = true;
		}
		
		// Hook up a logger for use during the rest of this class
		String log = "";

		// Writes to a separate SCuninst.log so uninstall records stay apart from the install log.
		if (System.getProperty("os.name").contains("Win")) {
			// Windows
			log = "C:\\Windows\\SCuninst.log";
		} else {
			// Unix or Linux
			log = "/var/log/SCuninst.log";
		}

		// Get the Logger, then attach the File Handler to it.
		logger = Logger.getLogger("StorageControlUninstallLogger");
		// On failure the logger keeps its parent handlers and default level, so records still go
		// to the console.
		try {
			LogFileHandler fh = new LogFileHandler(log, true);
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.INFO);
		} catch (Exception e) {
			System.out.println("Warning: Log File Handler could not be created: " + e.getMessage());
		}
	}
	
	/**
	 * This method runs checks that should be done before the uninstall
	 * process is executed.
	 * @return integer return code as follows:  0 = no issues, 1 = error, 
	 * 2 = uninstall was aborted by user
	 */
	public int execute() {
		int ret_code = 0;

		// Check for existing TPCDB database, and try to remove
		CheckForExistingTPCDB cftd = new CheckForExistingTPCDB(logger.getName(), DIR_HOME, SILENT, FORCE_DROP_TPCDB);
		// Uses the same drop logic as install, so codes 0, 1 and 2 mean the same here and become
		// the exit status.
		ret_code = cftd.execute();
		
		// If an error occurred, inform the user.
		if (ret_code == 1){
			DisplayMessage message_display = new DisplayMessage(logger.getName());
			if (System.getProperty("os.name").contains("Win")) {
				// Windows
				message_display.executeWithLogging(new String[]{"UNINSTALL_FAILED_WINDOWS"});
			} else {
				message_display.executeWithLogging(new String[]{"UNINSTALL_FAILED"});	    
			}
		}

		// If the user chose not to remove the existing TPCDB database,
		// inform the user why the uninstaller is ending.
		if (ret_code == 2){
			DisplayMessage message_display = new DisplayMessage(logger.getName());
			message_display.executeWithLogging(new String[]{"SC_UNINSTALL_ABORTED"});	    
		}

		return ret_code;
	}
	
	/**
	 * Main method for running CheckUninstall
	 * @param args
	 */
	public static void main(String[] args) {

	   	CheckUninstall ci = new CheckUninstall(args);
	   	System.exit(  ci.execute() );
	}
}
