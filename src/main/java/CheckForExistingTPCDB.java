import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is intended to check for an existing TPCDB database and,
 * if allowed, drop it.
 *
 */
@Copyright(Copyright.HEADER + "2011" + Copyright.FOOTER)
public class CheckForExistingTPCDB {

	private Logger logger = null;
	private String DIR_HOME = "";
	private boolean SILENT = false;
	private boolean FORCE_DROP_TPCDB = false;
	
	/**
	 * Constructor for CheckForExistingTPCDB
	 * @param loggerName 
	 * @param DIR_HOME
	 * @param SILENT
	 * @param FORCE_DROP_TPCDB
	 */
	public CheckForExistingTPCDB(String loggerName, String DIR_HOME, boolean SILENT, boolean FORCE_DROP_TPCDB) {
		this.DIR_HOME = DIR_HOME;
		this.SILENT = SILENT;
		this.FORCE_DROP_TPCDB = FORCE_DROP_TPCDB;
		logger = Logger.getLogger(loggerName);
	}
	
	/**
	 * Check if a TPCDB database exists.  If it is found, ask the user if 
	 * it should be removed.  Then, if allowed, drop the TPCDB database.
	 * @return integer 0 = success (dropped successfully, or not found) 1 = error
	 * 2 = user has chosen not to drop the TPCDB database
	 */
	public int execute() {
		String methodName = "CheckForExistingTPCDB";
		int ret_code = 0;
		// Messages are shown under the same logger name, so they land in the same log as this
		// class.
		DisplayMessage message_display = new DisplayMessage(logger.getName());
		
		// Resolves to DIR_HOME/lwi/conf/overrides/database.properties using the platform
		// separator. For example, "/opt/x" gives "/opt/x/lwi/conf/overrides/database.properties".
		String propertyfile = DIR_HOME + System.getProperty("file.separator") + "lwi"
			+ System.getProperty("file.separator") + "conf" + System.getProperty("file.separator")
			+ "overrides" + System.getProperty("file.separator") + "database.properties";
		logger.logp(Level.INFO, this.getClass().getName(), methodName, "database.properties path = " + propertyfile);
		
		// Read the database.properties file into a String
		String properties = "";
		// A missing or unreadable file ends the check with 1 before any database command runs.
		try (BufferedReader r = new BufferedReader( new FileReader(propertyfile) )) {
			String s;
			while ((s = r.readLine()) != null) {
				properties = properties + s + System.getProperty("line.separator");
			}
		} catch (IOException ioe) {
			logger.logp(Level.SEVERE, this.getClass().getName(), methodName, "Error reading database.properties file: " + ioe.getMessage());
			return 1;
		}
		
		
		// The properties file will be used to get the DB home directory and dbuser
		String DB_HOME = "";
		String DB_USER = "";
		Scanner scan_properties = new Scanner(properties);
		while ( scan_properties.hasNextLine() ) {
			String linestr = scan_properties.nextLine();
			// Matching is by substring, so a later matching line overwrites an earlier one. The
			// prefix is removed only when written exactly with one space on each side of '='.
			// Otherwise the whole line is kept as the value. With no matching line the value stays
			// empty.
			if (linestr.contains("rcs.DbmsDatabaseAppHome")) {
				DB_HOME = linestr.replace("rcs.DbmsDatabaseAppHome = ", "");
				logger.logp(Level.INFO, this.getClass().getName(), methodName, "DbmsDatabaseAppHome = " + DB_HOME);
			}
			if (linestr.contains("rcs.dbuser")) {
				DB_USER = linestr.replace("rcs.dbuser = ", "");
				logger.logp(Level.INFO, this.getClass().getName(), methodName, "dbuser = " + DB_USER);
			}
		}
		
		
		// Do a DB2 list database directory, and parse the output to find out if there is an
		// existing TPCDB database.
		logger.logp(Level.INFO, this.getClass().getName(), methodName, "Checking for existing TPCDB...");
		String[] cmd = null;
		if (System.getProperty("os.name").contains("Win")) {
			// Windows
			cmd = new String[] { DB_HOME + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "db2cmd", "/w", "/i", "/c", "db2 list database directory" };
		} else {
			// Unix or Linux
			cmd = new String[] { "/bin/su", "-", DB_USER, "-c",
					DB_HOME + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "db2 list database directory" };
		}
		ShellCommand dblist_cmd = new ShellCommand(cmd, logger.getName());
		ShellCommand.ProcessResult pr = dblist_cmd.execute();
		boolean existing_TPCDB = false;
		
		Scanner scan_output = new Scanner(pr.OutputStream);
		while ( scan_output.hasNextLine() ) {
			String linestr = scan_output.nextLine();
			// Only a line naming the database and ending exactly in "= TPCDB" counts. "= TPCDB2",
			// lowercase or trailing spaces do not match.
			if (linestr.contains("Database name") && linestr.matches(".*= TPCDB$")) {
				existing_TPCDB = true;
			}
		}
		
		// If there is an existing TPCDB database...
		if ( existing_TPCDB ) {
			logger.logp(Level.INFO, this.getClass().getName(), methodName, "Found existing TPCDB database.");
			// Defaults to "n", so a failed read, or end of input where readLine gives null, is
			// treated as declining.
			String response = "n";
			
			// Outcomes: interactive without force prompts; interactive with force drops without
			// asking; silent without force returns 1; silent with force drops.
			if ( !SILENT ) {
				// If we're not in "silent" mode then we can ask the user.
				if ( ! FORCE_DROP_TPCDB ) {
					
					message_display.executeWithLogging(new String[]{"EXISTING_TPCDB"});
					InputStreamReader istream = new InputStreamReader( System.in);
					BufferedReader bufRead = new BufferedReader( istream );

					try {
						response = bufRead.readLine();
					} catch (Exception e) {
						logger.logp(Level.SEVERE, this.getClass().getName(), methodName, "Exception while reading user input: " + e.getMessage());
					}
				}
			} else {
				// If we were called with -S to run in non-interactive mode, we have to make sure the
				// caller also specified the -f (to force) and allow the script to remove the 
				// existing TPCDB.
				if ( ! FORCE_DROP_TPCDB ) {
					message_display.executeWithLogging(new String[]{"SILENT_NO_FORCE_FLAG"});
					logger.logp(Level.SEVERE, this.getClass().getName(), methodName, "Installation running in non-interactive mode, but -f was not specified to remove existing database.");
					return 1;
				}
			}
			
			// If the user gave "y" to drop the existing TPCDB, or if "-f" was specified...
			if ( "y".equals(response) || FORCE_DROP_TPCDB ) {
				
				
				// Check to see if TPC server process is running.  If running, kill it so
				// database can be dropped.
				logger.logp(Level.INFO, this.getClass().getName(), methodName, "Checking for TPC Server Process...");
				
				String pid = ""; // If this String stays blank, then we know TPC isn't running.
				
				if (System.getProperty("os.name").contains("Win")) {
					
					// Windows----
					String[] ps_cmd = new String[] {"wmic", "PROCESS", "where", "name=\"java.exe\"", "get", "ProcessId,CommandLine"};
					ShellCommand shcmd = new ShellCommand(ps_cmd, logger.getName());
					pr = shcmd.execute();
					logger.logp(Level.INFO, this.getClass().getName(), methodName, pr.toString());
					
					// Scan the command output for the TPC process.
					scan_output = new Scanner(pr.OutputStream);
					while ( scan_output.hasNextLine() ) {
						String linestr = scan_output.nextLine();
						// Case-sensitive substring match on the command line. Only the first
						// matching process is used because of the break below.
						if (linestr.contains("TPC\\device\\apps\\was")) {
							
							// The pid is the last field of this line.  Use a 2nd scanner to grab the last token.
							Scanner scan_ps_out = new Scanner(linestr);
							while ( scan_ps_out.hasNext() ) {
								pid = scan_ps_out.next();
							}
							break;
						}
					}
				} else {
					// Unix---- Do ps -ef
					String[] ps_cmd = new String[] {"/bin/ps", "-ef"};
					ShellCommand shcmd = new ShellCommand(ps_cmd, logger.getName());
					pr = shcmd.execute();
					logger.logp(Level.INFO, this.getClass().getName(), methodName, pr.toString());
					
					// Scan the command output for the TPC process.
					scan_output = new Scanner(pr.OutputStream);
					while ( scan_output.hasNextLine() ) {
						String linestr = scan_output.nextLine();
						if (linestr.contains("TPC/device/apps/was")) {
							// The pid is the 2nd field of "ps -ef" output.  Use a 2nd scanner to skip
							// the first token and grab the second.
							Scanner scan_ps_out = new Scanner(linestr);
							if ( scan_ps_out.hasNext() ) {
								scan_ps_out.next();
							}
							if ( scan_ps_out.hasNext() ) {
								pid = scan_ps_out.next();
							}
							break;
						}
					}
				}
				
				// If pid isn't still blank, then we found the TPC process above.
				if (! pid.equals("")) {
					
					// Kill the TPC server process.
					logger.logp(Level.INFO, this.getClass().getName(), methodName, "Attempting to kill TPC Server process " + pid);
					ShellCommand.ProcessResult kill_pr = null;
					
					// Windows or Unix?
					if (System.getProperty("os.name").contains("Win")) {
						// Both platforms end the process forcibly, with no graceful shutdown.
						String[] kill_cmd = new String[] {"tskill", pid};
						ShellCommand kill_shcmd = new ShellCommand(kill_cmd, logger.getName());
						kill_pr = kill_shcmd.execute();
					} else {
						String[] kill_cmd = new String[] {"kill", "-9", pid };
						ShellCommand kill_shcmd = new ShellCommand(kill_cmd, logger.getName());
						kill_pr = kill_shcmd.execute();
					}
					
					logger.logp(Level.INFO, this.getClass().getName(), methodName, kill_pr.toString());
					
					// Only a positive return code is reported. In every case the drop is still
					// attempted.
					if (kill_pr.Return_Code > 0) {
						// We could not kill the TPC server process.  Still, try to drop
						// the TPCDB below.
						logger.logp(Level.WARNING, this.getClass().getName(), methodName, "Warning:  Could not kill the TPC server process.");
					}
				} else {
					logger.logp(Level.INFO, this.getClass().getName(), methodName, "No TPC Server process running.  OK to continue.");
				}

				
				// Do a DB2 drop TPCDB
				logger.logp(Level.INFO, this.getClass().getName(), methodName, "Dropping the existing TPCDB...");
				
				if (System.getProperty("os.name").contains("Win")) {
					// Windows
					cmd = new String[] { DB_HOME + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "db2cmd", "/w", "/i", "/c", "db2 drop database TPCDB" };
				} else {
					// Unix or Linux
					cmd = new String[] { "/bin/su", "-", DB_USER, "-c",
							DB_HOME + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "db2 drop database TPCDB" };
				}
				ShellCommand dropdb_cmd = new ShellCommand(cmd, logger.getName());
				pr = dropdb_cmd.execute();
				logger.logp(Level.INFO, this.getClass().getName(), methodName, pr.toString());
				
				// A failed kill does not change ret_code; a failed drop returns 1.
				if (pr.Return_Code > 0) {
					
					// We could not drop the existing TPCDB.  Still, continue
					// with the cleanup below, then report the error.
					logger.logp(Level.WARNING, this.getClass().getName(), methodName, "Warning:  Could not drop the existing database.");
					ret_code = 1;
				}
				
				// Now delete the TPC install directory
				String install_dir = "";
				if (System.getProperty("os.name").contains("Win")) {
					// Windows
					install_dir = "C:\\Program Files\\IBM\\TPC";
				} else {
					// Unix or Linux
					install_dir = "/opt/IBM/TPC";
				}
				File install_dir_file = new File(install_dir);
				
				logger.logp(Level.INFO, this.getClass().getName(), methodName, "Attempting to delete directory " + install_dir);
				if (install_dir_file.exists()){
					
					 // Recursively delete the whole directory
					boolean deleted_ok = deleteDirectory(install_dir_file);
					if (! deleted_ok){
						logger.logp(Level.WARNING, this.getClass().getName(), methodName, "Unable to delete all contents of " + install_dir);
					}
				}else{
					logger.logp(Level.INFO, this.getClass().getName(), methodName, "Directory " + install_dir + " does not exist.  Ok to continue.");
				}

			} else {
				
				// The user chose not to remove the existing TPCDB database.
				logger.logp(Level.WARNING, this.getClass().getName(), methodName, "User selected not to remove an existing TPCDB.  Aborting Storage Control Install.");
				// 2 is returned only when TPCDB was found and the user did not answer "y".
				ret_code = 2;
			}	
		}
		return ret_code;
	}
	
	/**
	 * Recursively delete a directory.
	 * 
	 * @param path - The entire path of the directory to be deleted.
	 * @return <code>true</code> if the directory was successfully deleted.
	 */
	private boolean deleteDirectory(File path) {
	    String methodName = "deleteDirectory";
		// path must be a directory, since listFiles returns null for anything else. Children are
		// deleted first because File.delete fails on a non-empty directory.
		File[] files = path.listFiles();
	    for(int i=0; i<files.length; i++){
	       
	       	if(files[i].isDirectory()){
	       		logger.logp(Level.INFO, this.getClass().getName(), methodName, "Entering " + files[i].getAbsolutePath() + " directory.");
	       		// Results of nested deletes are ignored. Anything left behind makes the final
	       		// path.delete() fail, so false means some content remained.
	       		deleteDirectory(files[i]);
	       	}
	       	else{
	       		logger.logp(Level.INFO, this.getClass().getName(), methodName, "Deleting file " + files[i].getAbsoluteFile());
	         	files[i].delete();
	       	}
	    }
	    logger.logp(Level.INFO, this.getClass().getName(), methodName, "Deleting directory " + path.getAbsolutePath());
	    return( path.delete() );
	}
}
