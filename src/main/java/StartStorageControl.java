/*
 * Entry point that brings up the storage control server. execute looks up the dir and tpc homes
 * through GetHome, syncs the tpc logging level with SetETPCLoggingLevel, then branches on os.name.
 * On AIX and on any other non-Windows system, it scans a ps -ef listing for a running server. Only
 * if none is found does it run the platform start script under TPCHome, and only when that script
 * exists. On Windows it issues net start for a service by name. The constructor must run before
 * execute because it attaches the file handler to the shared static logger.
 */
import java.io.File;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Acme\n\n(C) Copyright Acme Corp. 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n\n")
public class StartStorageControl {
	
	// Logging
    private static Logger logger = Logger.getLogger("com.ibm.director.storagecontrol");
	
	public StartStorageControl()
    {
		String logpath = "";
		if (System.getProperty("os.name").contains("Win")){
			logpath = "C:\\Windows\\SCruntime.log";
		}
		else{
			logpath = "/var/log/SCruntime.log";
		}
		try {
			LogFileHandler lfh = new LogFileHandler(logpath, true);
			logger.addHandler(lfh);
			logger.setUseParentHandlers(false);
		}
		catch (Exception e)
		{
			System.out.println("Warning: Log File Handler could not be created: " + e.getMessage());
		}	
		// Set after the try, so the level is INFO even when the file handler could not be created.
		logger.setLevel(Level.INFO);
    }
	
	public void execute()
	{
		String methodName = "execute";
		
		// location of director and tpc
		String DirHome = GetHome.GetDirHome();
		String TPCHome = GetHome.GetTPCHome();
		
		// Set log level
		new SetETPCLoggingLevel().execute(DirHome, TPCHome);
				
		// The return value of the level sync is not checked, so a failure there does not stop the
		// start.
		if (!System.getProperty("os.name").contains("Win")){

			// Execute startup script
			if (System.getProperty("os.name").contains("AIX")){
				logger.logp(Level.INFO, getClass().getName(), methodName, "Starting Storage Control for AIX.");
				String[] cmdargs = {"/bin/ps", "-ef"};
				  	// The empty logger name makes ShellCommand mute the root logger for this call,
				  	// keeping the full process listing out of the log.
				  	ShellCommand.ProcessResult ps = new ShellCommand(cmdargs, "").execute();
				  	Scanner psin = new Scanner (ps.OutputStream);
				  	boolean serverstarted = false;
				  	while (psin.hasNextLine()){
				  		String line = psin.nextLine();
				  		// Any line containing this path fragment counts as a running server; the
				  		// first match ends the scan.
				  		if (line.contains("TPC/device/apps/was")) {
				  			serverstarted = true;
				  			break;
				  		}
				  	}
				  	if (serverstarted){
				  		logger.logp(Level.INFO, getClass().getName(), methodName, "Acme Systems Director Storage Control server already started.");
				  		return;
				  	}
				File startscript = new File(TPCHome + "/device/bin/aix/startTPCF.sh");
				// When the script is missing, nothing is run and nothing is logged.
				if (startscript.exists()){
				 	String[] newcmdargs = {TPCHome + "/device/bin/aix/startTPCF.sh"};
				 	// Passing this class's logger name sends the command line and its output to
				 	// the same log file.
				 	ShellCommand cmd = new ShellCommand(newcmdargs, logger.getName());
				 	cmd.execute();
				}
				
			}
			else{  // LINUX
							// Any non-Windows system that is not AIX takes this branch; it runs
							// the same check with the linux script directory.
							logger.logp(Level.INFO, getClass().getName(), methodName, "Starting Storage Control for Linux.");
						String[] cmdargs = {"/bin/ps", "-ef"};
						  	ShellCommand.ProcessResult ps = new ShellCommand(cmdargs, "").execute();
						  	Scanner psin = new Scanner (ps.OutputStream);
						  	boolean serverstarted = false;
						  	while (psin.hasNextLine()){
						  		String line = psin.nextLine();
						  		if (line.contains("TPC/device/apps/was")) {
						  			serverstarted = true;
						  			break;
						  		}
						  	}
						  	if (serverstarted){
						  		logger.logp(Level.INFO, getClass().getName(), methodName, "Acme Systems Director Storage Control server already started.");
						  		return;
						  	}
						File startscript = new File(TPCHome + "/device/bin/linux/startTPCF.sh");
						if (startscript.exists()){
						 	String[] newcmdargs = {TPCHome + "/device/bin/linux/startTPCF.sh"};
						 	ShellCommand cmd = new ShellCommand(newcmdargs, logger.getName());
						 	cmd.execute();
						}
					}
			}
			else{   // Windows
					logger.logp(Level.INFO, getClass().getName(), methodName, "Starting Storage Control for Windows.");
				 	String[] startTPCcmd = {"net", "start", "\"IBMWAS61Service - DeviceServer\""};
				 	ShellCommand cmd1 = new ShellCommand(startTPCcmd, logger.getName());
				 	cmd1.execute();
			}
			
	}	
	
	public static void main(String[] args) 
    {
		
		// main ignores its arguments and ends when execute returns, or earlier through System.exit
		// inside ShellCommand if a command throws.
		StartStorageControl r = new StartStorageControl();
  	   	r.execute();
	}

}
