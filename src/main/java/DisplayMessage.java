import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is intended to generate a message to the user.
 * The message is read from a resource bundle, formatted as
 * necessary and displayed to the user.  The bundle used is
 * StorageControlBundle.
 *
 */
@Copyright(Copyright.HEADER + "2010, 2011" + Copyright.FOOTER)
public class DisplayMessage {

	Logger logger = null;
	
	/**
	 * Constructor for DisplayMessage
	 * @param loggerName
	 */
	public DisplayMessage( String loggerName ) {
		// Logger.getLogger returns the already-registered logger of that name, so handlers the
		// caller attached apply here too.
		this.logger = Logger.getLogger(loggerName);
	}

	/**
	 * Displays the message and logs it.  This is an intentional duplicate of executeWithoutLogging()
	 * @param msg_keys message key followed by the message parameters
	 */
	public void executeWithLogging(String[] msg_keys) {
	    String methodName = "execute";
	    // An empty array ends the whole JVM with status -11.
	    if (msg_keys.length <= 0) {
			System.exit(-11);
	    }
	    
	    String pname = "StorageControlBundle";
	    String key = msg_keys[0];
	    String message = "";
	    
	    
	    // Try to get the correct message.
	    try {
	    	// Catches both a missing bundle and a missing key in the default locale. If English
	    	// also lacks the key, the exception propagates.
	    	message = ResourceBundle.getBundle(pname, Locale.getDefault()).getString(key);
	    } catch (MissingResourceException mre) {
		    // Fall back to the English messages
			message = ResourceBundle.getBundle(pname, Locale.ENGLISH).getString(key);
	    }
	    
	    // Does this key require any parameters in the message?
	    if (msg_keys.length > 1) {
	    	// This message does require 1 or more parameters.
	    	
	    	// Grab the variable part of the message
	    	Object[] binding = new Object[msg_keys.length - 1];
	        // Parameters fill placeholders in order: {"KEY", "a", "b"} puts "a" into {0} and "b"
	        // into {1}.
	        for (int loop = 0; loop < (msg_keys.length - 1); loop++) {
	            binding[loop] = msg_keys[loop + 1];
	        }
	        
	        // Plug in the variables
	        message = MessageFormat.format(message, binding);
	    }

	    // Follow up with the error message
        System.err.println(message);
        // The same text printed to stderr is also logged at INFO.
        logger.logp(Level.INFO, this.getClass().getName(), methodName, message);
	}

	/**
	 * Displays the message without logging it.  This is an intentional duplicate of executeWithLogging()
	 * It exists as another method so that all calls to this class can follow the same
	 * format regardless of whether a logger reference has already been 
	 * initialized.
	 * @param msg_keys message key followed by the message parameters
	 */
	public void executeWithoutLogging(String[] msg_keys) {
	    String methodName = "execute";
	    if (msg_keys.length <= 0) {
			System.exit(-11);
	    }
	    
	    String pname = "StorageControlBundle";
	    String key = msg_keys[0];
	    String message = "";
	    
	    
	    // Try to get the correct message.
	    try {
	    	message = ResourceBundle.getBundle(pname, Locale.getDefault()).getString(key);
	    } catch (MissingResourceException mre) {
		    // Fall back to the English messages
			message = ResourceBundle.getBundle(pname, Locale.ENGLISH).getString(key);
	    }
	    
	    // Does this key require any parameters in the message?
	    if (msg_keys.length > 1) {
	    	// This message does require 1 or more parameters.
	    	
	    	// Grab the variable part of the message
	    	Object[] binding = new Object[msg_keys.length - 1];
	        for (int loop = 0; loop < (msg_keys.length - 1); loop++) {
	            binding[loop] = msg_keys[loop + 1];
	        }
	        
	        // Plug in the variables
	        message = MessageFormat.format(message, binding);
	    }

	    // Follow up with the error message
        System.err.println(message);
	}
	
	/**
	 * Main method.
	 * @param args
	 */
	public static void main(String[] args) {
		(new DisplayMessage("")).executeWithoutLogging(args);
	}

}
