@Copyright(
        "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n"
        )
public class GetProperty {

    /*
     * Takes a single parameter - the name of the system property to return.
     * Prints the value to stdout.
     */
    public static void main(String[] args) {
        // With no argument, the exit status is -11, which a Unix shell sees as 245.
        if (args.length <= 0) {
            System.exit(-11);
        }
        // An unset property prints the text "null".
        String prop = System.getProperty(args[0]);
        System.out.println(prop);
    }
}
