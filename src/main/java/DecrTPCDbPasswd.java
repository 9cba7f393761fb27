import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;

/**
 * This class is used to decrypt an encrypted TPCDB password.
 * "&#61;" in the argument is turned back into "=" before decrypting.
 *
 */
@Copyright(Copyright.HEADER + "2011" + Copyright.FOOTER)
public class DecrTPCDbPasswd{
	
	public DecrTPCDbPasswd(){
    }
    
    public static void main (String[] args){
    	
    	String tpcdbPasswdB64 = args[0];
    	String tpcdbPlain = "INVALID";
    	
    	try{
    		
    		tpcdbPlain = SRMCrypto.decrypt(tpcdbPasswdB64.replaceAll("&#61;", "="));	
    		System.out.println(tpcdbPlain);
    		
    	}catch (Exception e){
    		// Failures also exit with status 0. The caller sees this message on stdout in place of
    		// a password.
    		System.out.println("Exception in DecrTPCDbPasswd: " + e.getMessage());
    	}
    	
    }    
}
