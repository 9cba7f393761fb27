/*
 * Runs an external program given as an argument array and returns its standard output, standard
 * error and exit code in a ProcessResult. execute starts the process and drains both pipes on two
 * StreamEmptier threads. It then waits for the exit code and joins the threads before reading
 * their text and trimming one trailing line break. An empty logger name silences the root logger
 * for the run; the previous level is put back only on the normal return path.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

@Copyright("\n\nLicensed Materials - Property of Acme\n\n(C) Copyright Acme Corp. 2011 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n\n")
public class ShellCommand {
	/**
	 * Passed unchanged to Runtime.exec, so the first element is the program and no shell parses
	 * the rest.
	 */
	String[] Command;
	String LoggerName;
    Logger logger;

    public ShellCommand(String[] cmd, String LoggerName) {
    	Command = cmd;
    	this.LoggerName = LoggerName;
        logger = Logger.getLogger(LoggerName);
    }

    public ProcessResult execute()
    {
    	String sourceClass = "ShellCommand";
    	String methodName = "execute";
        // Saved so the level forced OFF below can be restored before returning; Logger.getLogger
        // with an empty name is the root logger, so that case mutes it for the whole run.
        Level currentLogLevel = logger.getLevel();
        if (LoggerName.equals(""))
        {
			logger.setLevel(Level.OFF);
        }
        logger.entering(sourceClass, methodName);

        int retCode = 0;
        String out = "";
        String err = "";
        String cmdStr = "";
        for (int i = 0; i < Command.length; i++)
        {
        	// Used only for logging; each element gets a trailing space, so the ps call logs as
        	// "/bin/ps -ef " with a space at the end.
        	cmdStr = cmdStr + Command[i] + " ";
        }
        logger.logp(Level.INFO, sourceClass, methodName, cmdStr);
        
        try {
            Process proc = Runtime.getRuntime().exec(Command);

            // any output?
            StreamEmptier outputGobbler = new StreamEmptier(proc.getInputStream(), "OUTPUT");

            // any error message?
            StreamEmptier errorGobbler = new StreamEmptier(proc.getErrorStream(), "ERROR");

            // start emptying streams
            outputGobbler.start();
            // Both readers start before waitFor, so a child that fills a pipe buffer is not left
            // blocked while this thread waits.
            errorGobbler.start();

            // Wait for the sub process to finish
            retCode = proc.waitFor();
            // wait for the stream emptier to finish
            outputGobbler.join();
            // join ensures each thread has read to the end of its stream and that its Output is
            // visible here before use.
            errorGobbler.join();
            
            out = outputGobbler.Output;
            if (System.getProperty("os.name").contains("Win")){
             	// On Windows one trailing CR LF pair is dropped, so "a" followed by CR LF becomes
             	// "a"; only the last pair goes, so two trailing pairs leave one.
             	if (out.length() > 1 && out.charAt(out.length()-2) == '\r' && out.charAt(out.length()-1) == '\n')
            	{
	           		 out = out.substring(0, out.length()-2);
            	}
            }
            else {
          	    // Drops one trailing LF, for example "a\n" becomes "a".
          	    if (out.length() > 0 && out.charAt(out.length()-1) == '\n')
        	    {
                		 out = out.substring(0, out.length()-1);
        	    }
            }
            
            err = errorGobbler.Output;
            if (System.getProperty("os.name").contains("Win")){
             	if (err.length() > 1 && err.charAt(err.length()-2) == '\r' && err.charAt(err.length()-1) == '\n')
            	{
	           		 err = err.substring(0, err.length()-2);
            	}
            }
            else {
          	    if (err.length() > 0 && err.charAt(err.length()-1) == '\n')
        	    {
                		 err = err.substring(0, err.length() - 1);
        	    }
            }
        }
        catch (Exception e)
        {
        	logger.logp(Level.SEVERE, getClass().getName(), methodName, "Error while running process: " + e.getMessage());
        	logger.logp(Level.SEVERE, getClass().getName(), methodName, "Command = " + cmdStr);
        	logger.logp(Level.SEVERE, getClass().getName(), methodName, "STDERR = " + err);
        	e.printStackTrace();
        	logger.logp(Level.SEVERE, getClass().getName(), methodName, "Process had an exception.  Exiting 1");
        	// Any exception ends the whole JVM with status 1, so callers never get a result or an
        	// exception, and the logger level is not restored.
        	System.exit(1);
        }
        
        // A non-zero exit code is only logged; the result is still returned for the caller to
        // inspect.
        if (retCode != 0)
        {
        	logger.logp(Level.WARNING, sourceClass, methodName, "Process Return Code: " + retCode);
        }
        ProcessResult pr = new ProcessResult(out, err, retCode);
        logger.logp(Level.INFO, sourceClass, methodName, pr.toString());
        logger.exiting(sourceClass, methodName);
        logger.setLevel(currentLogLevel);
        return pr;
    }

    /**
     * Inner non-static class, so instances are created inside ShellCommand; callers read its
     * package-visible fields directly.
     */
    public class ProcessResult {
    	String OutputStream = "";
    	String ErrorStream = "";
    	int Return_Code = 0;
    	public ProcessResult(String Out, String Err, int RetCode)
    	{
    		OutputStream = Out;
    		ErrorStream = Err;
    		Return_Code = RetCode;
    	}
		@Override
		public String toString() {
			// Output and error are joined with no separator, which is what the INFO line logged
			// after each run shows.
			return OutputStream + ErrorStream;
		}
    	
    }
}
