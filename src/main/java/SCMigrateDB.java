/*
 * Writes two option files, one for a database backup and one for a restore, for a separate
 * migration step to read. main reads database.properties under the first argument's directory. It
 * then stops with exit code 0 unless version.txt exists under the second argument's directory and
 * the provider property contains DB2Provider. After that it reads tsnmdbparms.properties and
 * writes both files. Backup settings and password come from the tsnmdb properties, and restore
 * settings and password from database.properties, so both reads must finish before processMigrate
 * runs. Linux and AIX hosts get Java properties files; every other system gets lines of SET
 * commands.
 */
import com.ibm.lwi.security.crypto.PasswordUtil;
import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

/*
 * Class SCMigrateDB
 *
 * This class is responsible for generating Backup and Restore Migrate properties files,
 * which would be used by db2 to perform migration.
 *
 */
@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")

public class SCMigrateDB {
    
	    /**
	     * Installation roots from args[1] and args[0]; the property file paths are built by
	     * appending TSNMFILE and DIRPROPFILE to them.
	     */
	    private String tpcHome = null;
	    private String dirHome = null;
	    /**
	     * Database user names read while each option file is written; each one also selects the
	     * home directory used to build DB2_BIN_PATH.
	     */
	    private String backupDBInst = null;
	    private String restoreDBInst = null;
	    /**
	     * True only when os.name contains Linux or AIX; any other system leaves it false and gets
	     * the SET-command format.
	     */
	    private boolean isUnix;

	    private String timestamp;
	    private Properties dirProperties = new Properties();
	    private Properties tsnmProperties = new Properties();
	    /**
	     * Relative path appended to tpcHome, e.g. root /opt/x gives
	     * /opt/x/device/conf/tsnmdbparms.properties on Unix.
	     */
	    private static final String TSNMFILE = File.separator + "device"+ File.separator + "conf"+ File.separator+"tsnmdbparms.properties";
	    private static final String DIRPROPFILE =  File.separator+"lwi"+File.separator+"conf"+File.separator+"overrides"+File.separator+"database.properties";
	    /**
	     * Keys of the stored passwords inside tsnmdbparms.properties and database.properties
	     * respectively.
	     */
	    private static String tsnmPasswdProp = "tivoli.sanmgmt.jdbc.dbPassword";
	    private static String dirPasswdProp = "rcs.dbpassword";
	    /**
	     * Defaults, replaced in the constructor when the BACKUPDIR, BACKUPFILE or RESTOREFILE
	     * system properties are set.
	     */
	    private String backupDirectory = "/tmp/sc_backup";
	    private String backupFile = "/tmp/sc_migrate_options.backup";
	    private String restoreFile = "/tmp/sc_migrate_options.restore";
	    
	  /**
	   * Expects at least two arguments, which main checks before construction: args[0] is the
	   * director home and args[1] the TPC home.
	   */
	  public SCMigrateDB(String [] args) {
	        String osname = System.getProperty("os.name");
	        if (osname.indexOf("Linux") != -1)
	            isUnix = true;
	        else if (osname.indexOf("AIX") != -1)
	                isUnix = true;
	        else if (osname.indexOf("Windows") != -1)
	                isUnix = false;
	        dirHome = args[0];
	        tpcHome = args[1];
	        logThis("Dir home is " + dirHome);
	        logThis("Tpc home is " + tpcHome);
	        // System properties take precedence over the field defaults; running with
	        // -DBACKUPFILE= (empty) makes processMigrate skip the backup file entirely.
	        backupDirectory=System.getProperty("BACKUPDIR", backupDirectory);
	        backupFile=System.getProperty("BACKUPFILE", backupFile);
	        restoreFile=System.getProperty("RESTOREFILE", restoreFile);
	        timestamp = getTimeStamp();
	  }

    /** Reads the Director database properties file */
    private void readDirectorPropertyFile() {
        // Any failure, including a missing file, ends the process with exit code 10, so later
        // steps can rely on dirProperties being loaded.
        try {
        	String pathname = dirHome + DIRPROPFILE;
        	File file = new File(pathname);
        	try (FileInputStream in = new FileInputStream(file)) {
        		dirProperties.load(in);
        	}
        	logThis("Read director properties");
        } catch (Exception ex) {
            logThis("Reading Director Response file failed: " + ex.getMessage());
            System.exit(10);
        }
    }
 
    /** Reads the TPC tsnmdb properties file */
    private void readTPCTSNMFile() {
        // Same contract as readDirectorPropertyFile: a failure exits with code 10 before any
        // option file is written.
        try {
            String pathname = tpcHome + TSNMFILE;
            File file = new File(pathname);
            try (FileInputStream in = new FileInputStream(file)) {
                tsnmProperties.load(in);
            }
            logThis("Read tsnmdb properties");
        } catch (Exception ex) {
            logThis("Reading TSNM properties file: " + ex.getMessage());
            System.exit(10);
        }
     }
     
     /* Return the user's home directory */

    private String getHome(String username)  {
        // On Unix the shell expands ~name and the first output line is returned; on other systems
        // the user name itself is returned unchanged.
        String readLine = null;
        if (isUnix) {
			String defaultHome = "/home/" + username;
			// A null name or one failing the pattern (first character a letter, digit, dot or
			// underscore, then those or hyphens) is never passed to the shell; /home/<name> is
			// returned instead.
			if (username == null || !username.matches("[A-Za-z0-9._][A-Za-z0-9._-]*")) {
				logThis("Error obtaining home for User " + username
						+ "\nError is invalid user name");
				return defaultHome;
			}
			try {
				String cmd[] = { "sh", "-c", "echo ~" + username };
				Process pstat = Runtime.getRuntime().exec(cmd);
				try (BufferedReader inpStream = new BufferedReader(
						new InputStreamReader(pstat.getInputStream()))) {
					// Only the first output line is read, and the stream is closed before waitFor,
					// so the wait comes after the output has been consumed.
					readLine = inpStream.readLine();
				}
				pstat.waitFor();
			} catch (Exception e) {
				logThis("Error obtaining home for User " + username
						+ "\nError is " + e.getMessage());
				return defaultHome;
			}
		} else
            return username;

         return readLine;
    }  
    
	/**
	 * Writes the backup options: operation, database name TPCDB, backup directory, info file, bin
	 * path, user and decrypted password. For example, user inst with home /home/inst gives
	 * DB2_BIN_PATH /home/inst/sqllib/bin.
	 */
	private void dumpBackupFile() {
		 try{
		 	  
		 	  if(isUnix){
	    	 	  backupDBInst= tsnmProperties.getProperty("tivoli.sanmgmt.jdbc.dbUser");
	    	 	  Properties backupProp=new Properties();
	    	 	  backupProp.setProperty("MIGRATION_OPERATION", "backup");
		 	  	  backupProp.setProperty("DB_NAME","TPCDB");
		 	  	  backupProp.setProperty("BACKUP_DIR", backupDirectory);
		 	  	  backupProp.setProperty("MIGRATE_INFO_FILE", backupDirectory+"/backup.info");
		 	  	  backupProp.setProperty("DB2_BIN_PATH", getHome(backupDBInst)+File.separator+"sqllib"+File.separator+"bin");
		 	  	  backupProp.setProperty("DB_USER",backupDBInst);
		 	  	  logThis("DB2 USER " + backupDBInst);
		 	  	  backupProp.setProperty("DB_PASSWORD",getTPCDBDecrPasswd());
		 	  	  File backupfile=OwnerOnlyFile.create(backupFile);
		 	  	  try (FileOutputStream out = new FileOutputStream(backupfile)) {
		 	  	  	  // Properties.store escapes special characters and writes the comment and a
		 	  	  	  // date line ahead of the entries.
		 	  	  	  backupProp.store(out, "Backup File");
		 	  	  }
	    
	 	  	  }
	 	  	  
	 	  	  else{
		 	  	  // Autoflush is on, so each println reaches the file at once; the writer is
		 	  	  // closed explicitly at the end of this branch.
		 	  	  PrintWriter prw = new PrintWriter ( new FileWriter(OwnerOnlyFile.create(backupFile)),true);
		 	  	  backupDBInst= tsnmProperties.getProperty("tivoli.sanmgmt.jdbc.dbUser");
	 	  		  prw.println("SET MIGRATION_OPERATION=backup");
	 	  		  prw.println("SET DB_NAME=TPCDB");
	 	  		  prw.println("SET BACKUP_DIR="+backupDirectory);
	 	  		  prw.println("SET MIGRATE_INFO_FILE="+backupDirectory+File.separator+"backup.info");
	 	  		  prw.println("SET DB2_BIN_PATH="+getHome(backupDBInst)+File.separator+"sqllib"+File.separator+"bin");
	 	  		  prw.println("SET DB_USER="+backupDBInst);
	 	  		  logThis("DB2 USER " + backupDBInst);
		 	  	  String password= getTPCDBDecrPasswd();
	 	  		  prw.println("SET DB_PASSWORD="+password);
	 	  		  prw.close();
	 	  	  }     
			    
		    } catch (Exception ex) {
		    	// Any failure here, including password decryption, exits with -1 after logging.
		    	logThis("Failed with exception saving Backup file"+ ex.getMessage());
		    	System.exit(-1);
		    }
		 }
		
	/**
	 * Mirror of dumpBackupFile for the restore side, except that the user and password come from
	 * database.properties through rcs.dbuser and rcs.dbpassword.
	 */
	private void dumpRestoreFile() {
		 try{
		 	  
	 	  if(isUnix){
    	 	  restoreDBInst= dirProperties.getProperty("rcs.dbuser");
    	 	  Properties restoreProp=new Properties();
    	 	  restoreProp.setProperty("MIGRATION_OPERATION", "restore");
	 	  	  restoreProp.setProperty("DB_NAME","TPCDB");
	 	  	  restoreProp.setProperty("BACKUP_DIR", backupDirectory);
	 	  	  restoreProp.setProperty("MIGRATE_INFO_FILE", backupDirectory+"/backup.info");
	 	  	  restoreProp.setProperty("DB2_BIN_PATH", getHome(restoreDBInst)+File.separator+"sqllib"+File.separator+"bin");
	 	  	  restoreProp.setProperty("DB_USER",restoreDBInst);
	 	  	  logThis("DB2 USER " + restoreDBInst);
	 	  	  restoreProp.setProperty("DB_PASSWORD",getDirDBDecrPasswd());
	 	  	  File restorefile=OwnerOnlyFile.create(restoreFile);
	 	  	  try (FileOutputStream out = new FileOutputStream(restorefile)) {
	 	  	  	  restoreProp.store(out,"Restore File");
	 	  	  }
    
 	  	  }
 	  	  
 	  	  else{
	 	  	  PrintWriter prw = new PrintWriter ( new FileWriter(OwnerOnlyFile.create(restoreFile)),true);
	 	  	  restoreDBInst= dirProperties.getProperty("rcs.dbuser");
 	  		  prw.println("SET MIGRATION_OPERATION=restore");
 	  		  prw.println("SET DB_NAME=TPCDB");
 	  		  prw.println("SET BACKUP_DIR="+backupDirectory);
 	  		  prw.println("SET MIGRATE_INFO_FILE="+backupDirectory+File.separator+"backup.info");
 	  		  prw.println("SET DB2_BIN_PATH="+getHome(restoreDBInst)+File.separator+"sqllib"+File.separator+"bin");
 	  		  prw.println("SET DB_USER="+restoreDBInst);
 	  		  logThis("DB2 USER " + restoreDBInst);
	 	  	  String password= getDirDBDecrPasswd();
 	  		  prw.println("SET DB_PASSWORD="+password);
 	  		  prw.close();
 	  	  }     
		    
	    } catch (Exception ex) {
	    	logThis("Failed with exception saving Restore file"+ ex.getMessage());
	    	System.exit(-1);
	    }
	 }
	
 	   /**
 	    * Decodes with PasswordUtil.passwordDecode; unlike getTPCDBDecrPasswd it declares no
 	    * checked exception.
 	    */
 	   private String getDirDBDecrPasswd()
          {
          	String enPasswd = dirProperties.getProperty(dirPasswdProp);
          	logThis("Encrypted director password read");
          	return PasswordUtil.passwordDecode(enPasswd);
          } 
 	
 	/**
 	 * Decrypts with SRMCrypto; any exception propagates to the dump method's handler, which exits
 	 * with -1.
 	 */
 	private String getTPCDBDecrPasswd() throws Exception 
          {
          	String enPasswd = tsnmProperties.getProperty(tsnmPasswdProp);
          	return SRMCrypto.decrypt(enPasswd);
          } 
 	
 	/**
 	 * Current time as milliseconds since the epoch in decimal form; wrapping it in Timestamp
 	 * returns the same millisecond value.
 	 */
 	private String getTimeStamp() {
        return String.valueOf( new Timestamp(Calendar.getInstance().getTime().getTime()).getTime());
 	}
 	
 	/**
 	 * The backup file is written before the restore file; a null or empty path skips only that
 	 * file.
 	 */
 	private void processMigrate(){ 		
        if ((backupFile != null) && (!backupFile.equals(""))) {
            dumpBackupFile();
            logThis("Backup file saved");
        } else {
        	logThis("No Backup operation");
        }
        
        if ((restoreFile != null) && (!restoreFile.equals(""))) {
        	dumpRestoreFile();
        }
        
 		
 	}
 	
 	/**
 	 * Needs readDirectorPropertyFile to have run first, because the provider check reads
 	 * dirProperties.
 	 */
 	private boolean isValidConfiguration() {
 		File versfile=new File(tpcHome+File.separator+"version.txt");
 		logThis("Checking for TPCversion file  "+ versfile);
 		if(!(versfile.exists()))
 			return false;
 		
 		String dbprovider = dirProperties.getProperty("rcs.dbprovider");
 		logThis("Checking for DBprovider - "+dbprovider);
 		
 		if(dbprovider==null)
 			return false;
 		if (dbprovider.indexOf("DB2Provider")!=-1)
 			return true;
 		else
 			return false;
 			
 			
 	}
 	/**
 	 * Prints only when the SC_DEBUG system property is set to any value; without it the whole run
 	 * produces no output.
 	 */
 	private static void logThis(String message){
    	if (System.getProperty("SC_DEBUG")!=null)
			System.out.println(message);
    }
    
	    /**
	 * Main method of the SCMigrateDB.
	 */
	public static void main(String[] args) {
        // Too few arguments exits with -1; with SC_DEBUG unset the message is not shown.
        if (args.length<2) {
        	logThis("Error: Invalid number of parameters");
        	System.exit(-1);
        }
        SCMigrateDB SCgenobj = new SCMigrateDB(args);
        // Order matters: the director properties feed the configuration check, and the tsnmdb file
        // is read only once the configuration is accepted.
        SCgenobj.readDirectorPropertyFile();
        // If configuration is not valid, exit.
        if(!(SCgenobj.isValidConfiguration()))
        	System.exit(0);
        SCgenobj.readTPCTSNMFile();
        SCgenobj.processMigrate();
        // Exit code 0 on success and also when the configuration check fails; read failures give
        // 10 and write failures -1.
        System.exit(0);
    }
	
}
