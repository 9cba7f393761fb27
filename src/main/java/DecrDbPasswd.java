import com.ibm.lwi.security.crypto.PasswordUtil;

/**
 * This class is used to decrypt an encrypted password
 */
@Copyright(Copyright.HEADER + "2011" + Copyright.FOOTER)
public class DecrDbPasswd{
	
	public DecrDbPasswd(){
    }
    
    public static void main (String[] args){
    	// Only args[0] is read. The decoded result is the sole line on stdout.
    	String ppPlain = PasswordUtil.passwordDecode( args[0] );
    	System.out.println( ppPlain );
    }
}
