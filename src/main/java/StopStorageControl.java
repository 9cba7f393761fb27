/*
 * Entry point that shuts down the storage control server, following StartStorageControl but
 * without the logging level step. On non-Windows systems execute looks for a running server in a
 * ps -ef listing; when none is found it logs and returns, otherwise it runs a stop script. AIX
 * uses only the script under TPCHome. The other branch tries a fixed absolute linux script path
 * first and falls back to the one under TPCHome. On Windows it runs net stop for the service with
 * no running check.
 */
import java.io.File;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Acme\n\n(C) Copyright Acme Corp. 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n\n")
public class StopStorageControl {
	
	// Logging
    private static Logger logger = Logger.getLogger("com.ibm.director.storagecontrol");
	
	public StopStorageControl()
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
		// Set after the try, so INFO applies even if the file handler could not be created.
		logger.setLevel(Level.INFO);
    }
	
	public void execute()
	{
		
		String TPCHome = GetHome.GetTPCHome();
		String methodName = "execute";
		// Placeholder; each branch that uses it assigns a real path before calling exists.
		File stopscript = new File("");
		
		if (!System.getProperty("os.name").contains("Win")){
		
			if (System.getProperty("os.name").contains("AIX")){
				logger.logp(Level.INFO, getClass().getName(), methodName, "Stopping Storage Control for AIX.");	
				String[] cmdargs = {"/bin/ps", "-ef"};
			  	// The empty logger name mutes the root logger during the ps run, keeping the
			  	// listing out of the log.
			  	ShellCommand.ProcessResult ps = new ShellCommand(cmdargs, "").execute();
			  	Scanner psin = new Scanner (ps.OutputStream);
			  	boolean serverstarted = false;
			  	while (psin.hasNextLine()){
			  		String line = psin.nextLine();
			  		// A line containing this path fragment marks the server as running; the first
			  		// match ends the scan.
			  		if (line.contains("TPC/device/apps/was")) {
			  			serverstarted = true;
			  			break;
			  		}
			  	}
			  	if (serverstarted) {		
			  		stopscript = new File(TPCHome + "/device/bin/aix/stopTPCF.sh");
			  		// A missing script is skipped without running anything or logging.
			  		if (stopscript.exists()){
			  			String[] stopcmd = {TPCHome + "/device/bin/aix/stopTPCF.sh"};
						ShellCommand stop = new ShellCommand(stopcmd, logger.getName());
						stop.execute();
			  		}
			  	}
			  	else{
			  		logger.logp(Level.INFO, getClass().getName(), methodName, "Acme Systems Director Storage Control server already stopped.");
			  		return;
			  	}
			}
			else // not aix, assume linux
			{
				logger.logp(Level.INFO, getClass().getName(), methodName, "Stopping Storage Control for Linux.");
			  	// check if TPC cell is running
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
			  	// The fixed absolute path is checked before any path built from TPCHome, so a
			  	// script there is used even when TPCHome points elsewhere.
			  	stopscript = new File("/usr/IBM/TPC/device/bin/linux/stopTPCF.sh");
			  	if (serverstarted) {
			  		if (stopscript.exists()) { 
						String[] stopcmd = {"/usr/IBM/TPC/device/bin/linux/stopTPCF.sh"};
						ShellCommand stop = new ShellCommand(stopcmd, logger.getName());
						stop.execute();
			  		}
					else{
						// Reached only when the fixed path has no script; if this one is missing
						// too, nothing runs.
						String tpcstopscript = TPCHome + "/device/bin/linux/stopTPCF.sh";
						stopscript = new File(tpcstopscript);
						if (stopscript.exists()){
			  				String[] newcmdargs = {tpcstopscript};
			 				ShellCommand cmd = new ShellCommand(newcmdargs, logger.getName());
			 				cmd.execute();
						}
					}
						
				}
			  	else{
			  		logger.logp(Level.INFO, getClass().getName(), methodName, "Acme Systems Director Storage Control server already stopped.");
			  		return;
			  	}
			}
		}
			else{	// WINDOWS
					logger.logp(Level.INFO, getClass().getName(), methodName, "Stopping Storage Control for Windows.");
				 	// No running check is made here, so a service that is already stopped shows up
				 	// only in the net command's exit code, which ShellCommand logs as a warning.
				 	String[] stopTPCcmd = {"net", "stop", "\"IBMWAS61Service - DeviceServer\""};
					ShellCommand cmd1 = new ShellCommand(stopTPCcmd, logger.getName());
					cmd1.execute();
			}
			
	}	
	
	public static void main(String[] args) 
    {
		
		StopStorageControl r = new StopStorageControl();
  	   	r.execute();
	}

}
