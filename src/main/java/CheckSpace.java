/**
 * Compares two numeric strings from the command line and ends the JVM with status 0 when the first
 * is at least the second, otherwise -1.
 */
@Copyright(Copyright.HEADER + "2011" + Copyright.FOOTER)
public class CheckSpace {

    public void execute(String totalSpace, String reqSpace){
	long actualTotal = 0;
	// Starting at 1 makes an unparsable first argument fail: "abc" leaves 0 >= 1 false, so the
	// exit status is -1.
	long requestedTotal = 1;	    
	
	try{
	    actualTotal = Long.parseLong(totalSpace);
	    requestedTotal = Long.parseLong(reqSpace);
	}catch(Exception e){
		logThis("Exception in Checkspace.execute: " + e.getMessage());	
	}
	if (actualTotal >= requestedTotal) {
	    System.exit(0);
	}else{
	    System.exit(-1);
	}
    } // End execute()
    
    private static void logThis(String logText){
	// Prints only when the SC_DEBUG system property is set.
	if ( System.getProperty("SC_DEBUG") != null) {
		System.out.println(logText);
	}
    } // End logThis()

    /**
     * Main method.
     * @param args
     */
    public static void main(String[] args) {
    	
    	(new CheckSpace()).execute(args[0], args[1]);
    }    
}
