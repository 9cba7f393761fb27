/*
 * Reports whether a remote storage management server is reachable and accepts the given
 * credentials, as a status code that becomes the process exit code. main builds an instance, whose
 * constructor attaches a file log handler to the shared logger and locates the director home.
 * execute then parses options in checkArgs and calls getTPCServerStatus. That method fills any
 * blank option from database.properties or fixed defaults, binds to DiskManagerService, and turns
 * the outcome of one getAPIVersion call into a code. With -r, execute keeps polling every five
 * seconds and prints only changed states.
 */
import com.ibm.lwi.security.crypto.PasswordUtil;
import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.IDiskManagerService;
import com.tivoli.sanmgmt.middleware.data.NotAuthorizedException;
import com.tivoli.sanmgmt.middleware.data.ServiceRegistry;
import com.tivoli.sanmgmt.middleware.data.UserSecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Class SCStatus 
 *
 * This java source is the implementation of TPC Storage Control
 * custom task to get the TPC server status.
 *
 */
@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2012 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")

public class SCStatus
{
	/**
	 * Static logger shared by every instance; the constructor inspects its handlers so that
	 * building a second instance in one JVM adds no second file handler.
	 */
	private static Logger logger= Logger.getLogger("com.ibm.director.storagecontrol");
	private static final String CLASSNAME = "SCStatus";
	/**
	 * Chosen in the constructor from os.name: a file under C:\Windows on Windows, otherwise
	 * /var/log/SCruntime.log.
	 */
	private String LogFileName = "";
	private final DisplayMessage SCDisplayMessage = new DisplayMessage(logger.getName());

	// User input from command line
	private String userid = "";
	// Password as given on the command line
	private String decryptedPassword = "";
	/**
	 * Blank until checkArgs fills them. getTPCServerStatus replaces blanks only in its own
	 * parameters, so these fields stay blank and the defaults are recomputed on every poll.
	 */
	private String ipaddress = "";
	private String port = "";
	private String dirHome = "";
	/**
	 * Set by -r and -silent; nothing in this class clears refresh, so once it is set execute keeps
	 * polling.
	 */
	private boolean refresh = false;
	private boolean silent = false;
	/**
	 * Last reported status, starting as inactive; execute compares each new poll with it so that
	 * only changes are printed.
	 */
	private int SCStatus = SCSTATUS_INACTIVE;
	private static final String SCSTATUS_ACTIVE_MSG = "Active";
	private static final String SCSTATUS_INACTIVE_MSG = "Inactive";
	private static final String SCSTATUS_PENDING_MSG = "Pending";
	private static final String SCSTATUS_BAD_USERID_OR_PASSWORD_MSG = "Bad userid or password";
	private static final String SCSTATUS_ERROR_MSG = "Error";

	/**
	 * Returned by execute and passed to System.exit by main, so a non-numeric port, for example,
	 * exits with 4.
	 */
	public static final int SCSTATUS_ACTIVE = 0;
	public static final int SCSTATUS_INACTIVE = 1;
	public static final int SCSTATUS_PENDING = 2;
	public static final int SCSTATUS_BAD_USERID_OR_PASSWORD = 3;
	public static final int SCSTATUS_ERROR = 4;
	
	public SCStatus()
	{
		// contains("Win") matches any Windows os.name; all other systems log under /var/log.
		if (System.getProperty("os.name").contains("Win"))
			LogFileName = "C:\\Windows\\SCruntime.log";
		else
			LogFileName = "/var/log/SCruntime.log";

		// With parent handlers disabled, records go only to the handlers attached here and not
		// through the root logger's console handler.
		logger.setUseParentHandlers(false);

		// Compares class names rather than instances, so an existing handler of LogFileHandler's
		// class counts as present and no duplicate is added.
		ArrayList<String> logFileHandlers = new ArrayList<String>();
		logFileHandlers.add(LogFileHandler.class.getName());
		Handler[] handlers = logger.getHandlers();
		ArrayList<String> loggerHandlers = new ArrayList<String>();
		// Get names of all handlers registered with the logger
		for (int loop = 0; loop < handlers.length; loop++)
			loggerHandlers.add(handlers[loop].getClass().getName());
		
		// Determine if logger has the Log File Handler we want
		if (!loggerHandlers.containsAll(logFileHandlers)) {
			LogFileHandler logFileHandler;
			try {
				// Create a new instance of logFileHandler
				logFileHandler = new LogFileHandler(LogFileName, true);
				try {
					// Register logFileHandler with the logger
					logger.addHandler(logFileHandler);
				} catch (SecurityException e) {
					SCDisplayMessage.executeWithoutLogging(new String[] {"LOG_FILE_HANDLER_NOT_CREATED", e.getMessage()});
				}
			} catch (IOException e) {
				// If the handler cannot be created or attached, the message is shown without
				// logging and construction carries on without a file handler.
				SCDisplayMessage.executeWithoutLogging(new String[] {"LOG_FILE_HANDLER_NOT_CREATED", e.getMessage()});			
			}
			// INFO is set only when a handler was missing, so a later instance leaves the logger
			// level as it found it.
			logger.setLevel(Level.INFO);
		}
	    // dirHome is where each status check looks for lwi/conf/overrides/database.properties.
	    dirHome = GetHome.GetDirHome();
	}

	/**
	 * Returns inactive (1) without contacting the server when the arguments are invalid; otherwise
	 * it returns the last status seen.
	 */
	public int execute(String[] args)
	{
		String logMethod = "execute";
		logger.entering(CLASSNAME, logMethod);
		if (!checkArgs(args)) {
			logger.exiting(CLASSNAME, logMethod);
			return SCSTATUS_INACTIVE;
		}
		SCStatus = getTPCServerStatus(userid, decryptedPassword, ipaddress, port);
		// The same code-to-message mapping is repeated in the polling loop; any code outside 0 to
		// 3 prints Error.
		if (!silent) {
			if (SCStatus == SCSTATUS_ACTIVE)
				System.out.println(SCSTATUS_ACTIVE_MSG);
			else if (SCStatus == SCSTATUS_INACTIVE)
				System.out.println(SCSTATUS_INACTIVE_MSG);
			else if (SCStatus == SCSTATUS_PENDING)
				System.out.println(SCSTATUS_PENDING_MSG);
			else if (SCStatus == SCSTATUS_BAD_USERID_OR_PASSWORD)
				System.out.println(SCSTATUS_BAD_USERID_OR_PASSWORD_MSG);
			else
				System.out.println(SCSTATUS_ERROR_MSG);
		}
		// Main logic to get TPC server status resides in this while loop
		if (refresh) {
			// Each pass polls, prints only on a change, then sleeps five seconds; an interrupt is
			// logged and the loop continues.
			int newStatus = SCStatus;
			while (refresh) {
				// Get new status every 5 seconds
				newStatus = getTPCServerStatus(userid, decryptedPassword, ipaddress, port);
				if (newStatus != SCStatus) {
					SCStatus = newStatus;
					if (!silent){
						if (SCStatus == SCSTATUS_ACTIVE)
							System.out.println(SCSTATUS_ACTIVE_MSG);
						else if (SCStatus == SCSTATUS_INACTIVE)
							System.out.println(SCSTATUS_INACTIVE_MSG);
						else if (SCStatus == SCSTATUS_PENDING)
							System.out.println(SCSTATUS_PENDING_MSG);
						else if (SCStatus == SCSTATUS_BAD_USERID_OR_PASSWORD)
							System.out.println(SCSTATUS_BAD_USERID_OR_PASSWORD_MSG);
						else
							System.out.println(SCSTATUS_ERROR_MSG);						
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
							"Thread was interrupted while sleeping: " + e.getMessage());
				}
			}
		}
		logger.exiting(CLASSNAME, logMethod);
		return SCStatus;
	}

	/**
	 * Scans a copy of the arguments. Each recognised option and its value are removed, and loop is
	 * set to -1 so that, after the increment, the scan restarts from index 0. For example, [-r,
	 * -i, h]: -r is removed, then -i and h, which leaves an empty list and returns true. Options
	 * may come in any order, and a repeated option overwrites the earlier value.
	 */
	private boolean checkArgs(String args[])
	{
		String logMethod = "checkArgs";
		ArrayList<String> sc_args = new ArrayList<String>();
		for (int loop = 0; loop < args.length; loop++)
			sc_args.add(loop, args[loop]);
		for (int loop = 0; loop < sc_args.size(); loop++) {
			if (sc_args.get(loop).equals("-i")) {
				logger.logp(Level.INFO, CLASSNAME, logMethod, "-i option specified.");
				// An option that needs a value fails when it is the last element; the value is
				// taken by position, so "-u -r" sets userid to -r.
				if (sc_args.size() <= loop + 1) {
					logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
							"Required parameter for " + sc_args.get(loop) + " was not found.");
					return false;
				}
				ipaddress = sc_args.get(loop + 1);
				logger.logp(Level.INFO, CLASSNAME, logMethod, "ipaddress = " + ipaddress);
				sc_args.remove(loop + 1);
				sc_args.remove(loop);
				loop = -1;
			} else if (sc_args.get(loop).equals("-p")) {
				logger.logp(Level.INFO, CLASSNAME, logMethod, "-p option specified.");
				if (sc_args.size() <= loop + 1) {
					logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
							"Required parameter for " + sc_args.get(loop) + " was not found.");
					return false;
				}
				port = sc_args.get(loop + 1);
				logger.logp(Level.INFO, CLASSNAME, logMethod, "port = " + port);
				sc_args.remove(loop + 1);
				sc_args.remove(loop);
				loop = -1;
			} else if (sc_args.get(loop).equals("-u")) {
				logger.logp(Level.INFO, CLASSNAME, logMethod, "-u option specified.");
				if (sc_args.size() <= loop + 1) {
					logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
							"Required parameter for " + sc_args.get(loop) + " was not found.");
					return false;
				}
				userid = sc_args.get(loop + 1);
				logger.logp(Level.INFO, CLASSNAME, logMethod, "userid = " + userid);
				sc_args.remove(loop + 1);
				sc_args.remove(loop);
				loop = -1;
			} else if (sc_args.get(loop).equals("-pw")) {
				logger.logp(Level.INFO, CLASSNAME, logMethod, "-pw option specified.");
				if (sc_args.size() <= loop + 1) {
					logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
							"Required parameter for " + sc_args.get(loop) + " was not found.");
					return false;
				}
				// Unlike the other values, the password is not written to the log.
				decryptedPassword = sc_args.get(loop + 1);
				sc_args.remove(loop + 1);
				sc_args.remove(loop);
				loop = -1;
			} else if (sc_args.get(loop).equals("-silent")) {
				logger.logp(Level.INFO, CLASSNAME, logMethod, 
						"-silent option specified, will execute silently.");
				silent = true;
				sc_args.remove(loop);
				loop = -1;
			} else if (sc_args.get(loop).equals("-r")) {
				logger.logp(Level.INFO, CLASSNAME, logMethod, 
						"-r option specified, will continually refresh.");
				refresh = true;
				sc_args.remove(loop);
				loop = -1;
			} else {
				// Any unrecognised token, including a stray value, stops parsing and returns
				// false.
				SCDisplayMessage.executeWithLogging(new String[] {"INVALID_ARGUMENT", sc_args.get(loop)});
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the local host's IP address text rather than its name, or an empty string when the
	 * lookup fails.
	 */
	private String getLocalHostName()
	{
		String logMethod = "getLocalHostName";
		InetAddress localhost;
		String hostname = "";
		try {
			localhost = InetAddress.getLocalHost();
			logger.logp(Level.INFO, CLASSNAME, logMethod, "Local Host IP address = " + localhost);
			hostname = localhost.getHostAddress();
			logger.logp(Level.INFO, CLASSNAME, logMethod, "hostname = " + hostname);
		} catch (UnknownHostException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Exception while getting hostname: " + e.getMessage());		}
		return hostname;
	}
	
	/**
	 * Each call rereads database.properties; a load failure is logged and leaves the properties
	 * empty, so the defaults taken from them become null.
	 */
	public int getTPCServerStatus(String userid, String password, String ipaddress, String port)
	{
		String logMethod = "getTPCServerStatus";
		logger.entering(CLASSNAME, logMethod);
		int serverStatus = SCSTATUS_INACTIVE;
		Properties dirProperties = new Properties();
		String fileSeparator = System.getProperty("file.separator");
		File target = new File(dirHome + fileSeparator + "lwi" + fileSeparator+"conf" + fileSeparator + "overrides" + fileSeparator+ "database.properties");
		try (FileInputStream in = new FileInputStream(target)) {
			dirProperties.load(in);
		} catch (FileNotFoundException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Exception while loading database.properties file: " + e.getMessage());		
		} catch (IOException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Exception while loading database.properties file: " + e.getMessage());		
		}
		// Check variables to see if they were defined by user input, if not assign default values
		if (userid.isEmpty()) {
			userid = dirProperties.getProperty("rcs.dbuser");
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"userid was empty, using default value: " + userid);
			
		}
		if (password.isEmpty()) {
			// The stored rcs.dbpassword is decoded with PasswordUtil before it is used as the
			// connection password.
			String RCSPassword = dirProperties.getProperty("rcs.dbpassword");
			// Use the decoded RCS database password
			password = PasswordUtil.passwordDecode(RCSPassword);
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"password was empty, using default value from database.properties");
		}
		if (ipaddress.isEmpty()) {
			ipaddress = getLocalHostName();
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"ipaddress was empty, using default value: " + ipaddress);
		}
		if (port.isEmpty()) {
			port = "9550"; // default port
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"port was empty, using default value: " + port);
		}
		int portNumber;
		try {
			// A non-numeric port, e.g. -p abc, returns error (4) before any connection attempt.
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, "Port is not a number: " + port);
			logger.exiting(CLASSNAME, logMethod);
			return SCSTATUS_ERROR;
		}
		UserSecurityContext uc = null;
		// A runtime failure while building the security context counts as inactive (1), and no
		// bind is attempted.
		try {
			// Construct a security context using TPC Server username and password
			uc = new UserSecurityContext(userid, password);
		} catch (RuntimeException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Runtime Exception while creating User Security Context: " + e.getMessage());	
			// Connecting to the TPC Server failed, TPC Server is not active
			logger.logp(Level.INFO, CLASSNAME, logMethod, "TPC Server Status = " + SCSTATUS_INACTIVE_MSG);
			return SCSTATUS_INACTIVE;
		}
		// Obtain service directly, using security context
		logger.logp(Level.INFO, CLASSNAME, logMethod, 
				"bind service call -- ipaddress: " + ipaddress + " port: " + port + " userid: " + userid);
		// bind takes the host, the numeric port, the service name, the interface and the context;
		// whether the connection works is judged by the getAPIVersion call that follows.
		IDiskManagerService service = 
				(IDiskManagerService) ServiceRegistry.bind(ipaddress, portNumber, "DiskManagerService", IDiskManagerService.class, uc);
		logger.logp(Level.INFO, CLASSNAME, logMethod, "After bind service call.");
		// This call lets us determine if we can successfully connect to the TPC Server
		// or which error we get
		try {
			// Outcomes map as follows: success gives active (0), NullPointerException bad
			// credentials (3), TPCRemoteException inactive (1), and NotAuthorizedException,
			// UndeclaredThrowableException or any other Throwable pending (2). The Throwable catch
			// must stay last so that the specific catches remain reachable.
			service.getAPIVersion();
			logger.logp(Level.INFO, CLASSNAME, logMethod, "Get TPC API version was successful.");
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"TPC Server Status = " + SCSTATUS_ACTIVE_MSG);
			// If we get an API version from the TPC Server, success, TPC Sever is active
			serverStatus = SCSTATUS_ACTIVE;
		} catch (NullPointerException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Null Pointer Exception while trying to get TPC API version: " + e.getMessage());
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Null Pointer Exception indicates a bad userid or password connecting to the TPC server.");
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"TPC Server Status = " + SCSTATUS_BAD_USERID_OR_PASSWORD_MSG);
			serverStatus = SCSTATUS_BAD_USERID_OR_PASSWORD;
		} catch (TPCRemoteException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"TPC Remote Exception while trying to get TPC API version: " + e.getMessage());
			logger.logp(Level.INFO, CLASSNAME, logMethod, "TPC Server Status = " + SCSTATUS_INACTIVE_MSG);
			serverStatus = SCSTATUS_INACTIVE;
		} catch (NotAuthorizedException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"NotAuthorizedException while trying to get TPC API version: " + e.getMessage());
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"TPC Server Status = " + SCSTATUS_PENDING_MSG);
			serverStatus = SCSTATUS_PENDING;
		}  catch (UndeclaredThrowableException e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Undeclared Throwable Exception while trying to get TPC API version: " + e.getMessage());
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"TPC Server Status = " + SCSTATUS_PENDING_MSG);
			serverStatus = SCSTATUS_PENDING;
		} catch (Throwable e) {
			logger.logp(Level.SEVERE, CLASSNAME, logMethod, 
					"Throwable while trying to get TPC API version: " + e.getMessage());
			logger.logp(Level.INFO, CLASSNAME, logMethod, 
					"TPC Server Status = " + SCSTATUS_PENDING_MSG);
			serverStatus = SCSTATUS_PENDING;
		}
		logger.exiting(CLASSNAME, logMethod);
		return serverStatus;
	}
	
	/**
	 * The value returned by execute becomes the process exit code, e.g. 0 when the server answered
	 * and 3 for rejected credentials.
	 */
	public static void main(String[] args)
	{
		SCStatus SCStatusObj = new SCStatus();
		System.exit(SCStatusObj.execute(args));
	}
	
}
