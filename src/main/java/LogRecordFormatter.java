import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/*
 * Class LogRecordFormatter 
 *
 * This java source is the implementation of a logging
 * formatter to provide custom formatting of log
 * records being sent to an output device.
 *
 */
@Copyright("\n\nLicensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2011 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n\n")

public class LogRecordFormatter extends Formatter {

      @Override
      public String format(LogRecord record) {
            String output = "";
            
            // timestamp, level, class, method, message
            DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(record.getMillis());
            output += (dateFormatter.format(calendar.getTime()) + " " +
                               record.getLevel() + " " +
                               record.getSourceClassName() + " " +
                               record.getSourceMethodName() + " " +
                               record.getMessage() + 
                               System.getProperty("line.separator"));
            
            return output;
      }
      
}
