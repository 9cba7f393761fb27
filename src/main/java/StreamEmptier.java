/*
 * A thread that reads one child-process stream to its end and keeps the text in Output, so
 * ShellCommand can drain stdout and stderr at once. The caller must join the thread before reading
 * Output.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

@Copyright("\n\nLicensed Materials - Property of Acme\n\n(C) Copyright Acme Corp. 2011 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n\n")
class StreamEmptier extends Thread {
	public String Output = "";
	public boolean Finished = false;
	InputStream is;
	OutputStream os;
	String StreamType;

	StreamEmptier(InputStream is, String RedirectType) {
		this(is, RedirectType, null);
	}

	StreamEmptier(InputStream is, String RedirectType, OutputStream redirect) {
		this.is = is;
		this.os = redirect;
		this.StreamType = RedirectType;
	}

	@Override
	public void run() {
		char c;
		try {
			InputStreamReader r = new InputStreamReader (is);
			BufferedReader br = new BufferedReader(r);
			// read() returns -1 at end of stream, which casts to Character.MAX_VALUE
			while ((c = (char) br.read()) != Character.MAX_VALUE)
			{
				// Characters are appended in read order; Finished stays false if an IOException
				// ends the loop.
				Output = Output + c;
			}
			Finished = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
