/*
 * A java.util.logging FileHandler that installs LogRecordFormatter in place of the default XML
 * formatter, for either a fresh file or one opened for appending.
 */
import java.io.IOException;
import java.util.logging.FileHandler;

@Copyright(
        "\n\nLicensed Materials - Property of IBM\n\n"
        + "(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with\n"
        + "IBM Corp.\n\n\n"
        )
public class LogFileHandler extends FileHandler {

	public LogFileHandler(String fileName) throws IOException {
		super(fileName);
		super.setFormatter(new LogRecordFormatter());
	}

	/**
	 * With append set to true, earlier file contents are kept and new records are added after
	 * them.
	 */
	public LogFileHandler(String fileName, boolean append) throws IOException {
		super(fileName, append);
		super.setFormatter(new LogRecordFormatter());
	}
}
