import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This interface defines a custom annotation type, which is to be used by any java file that 
 * needs a copyright notice in it.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Copyright {
	
	/**
	 * HEADER and FOOTER are meant to be concatenated around the copyright years.
	 * Since annotations can have only a constant value, the notice has to be
	 * built from compile-time constants.
	 */
	public static final String HEADER = "\n\nLicensed Materials - Property of Acme Vendor\n\n(C) Copyright Acme Vendor Ltd. ";
	
	public static final String FOOTER = " All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Vendor Ltd.\n\n\n";

	public static final String DO_NOT_USE = HEADER + "2000, 2010" + FOOTER;
	
	/**
	 * COPYRIGHT is deprecated (and copyright is deprecated even more).
	 */
	@Deprecated
	public static final String COPYRIGHT = HEADER + "2000, 2011" + FOOTER;

	// Fields of an annotation type are implicitly public, static and final, so this is a constant
	// even without final.
	@Deprecated
	public static String copyright = HEADER + "2000, 2011" + FOOTER;
	
	String value();
}
