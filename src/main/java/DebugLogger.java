/*
 * Builds up log text in a StringBuffer and writes the whole buffer to the file at logPath on each
 * flush. The buffer is never cleared, so each flush rewrites everything logged so far.
 * detectPlatform reads the microedition.platform property to choose one of two redirect connection
 * probes. A successful probe appends a note to the buffer.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;

public final class DebugLogger
    implements Runnable {

    private boolean fp2Mode = true;
    private String platformVersion;

    public String logPath = "file:///E:/GeoMe/nokiaLogger.txt";
    private StringBuffer logBuffer = new StringBuffer();

    public final void flush() {
        writeLog();
    }

    public final void run() {

    }

    public final void shutdown() {

    }

    public final void detectPlatform() {

        platformVersion = System.getProperty("microedition.platform");
        // fp2Mode is set only when "java_build_version" appears after the first character of the
        // property.
        if (platformVersion != null
            && platformVersion.indexOf("java_build_version") > 0) {

            fp2Mode = true;

        } else {

            // With no platform property, the method returns without probing and fp2Mode keeps its
            // current value.
            if (platformVersion == null)
                return;

            fp2Mode = false;
        }
        checkRedirect();
    }

    private void checkRedirect() {
        // If opening the connection or its stream throws IOException, nothing is appended.
        try {
            InputConnection rc;
            if (fp2Mode) {
                rc = (InputConnection)Connector.open("redirect://test",
                    Connector.READ);
                rc.openInputStream();
                logBuffer.append("S60 3rd Ed. FP2 or newer.\n");
            } else {
                rc = (InputConnection)Connector.open("redirect://",
                    Connector.READ);
                rc.openInputStream();
                logBuffer.append("S60 3rd Ed. FP1 or older.\n");
            }

        } catch (IOException e) {
        }
    }

    public final void log(String text) {
        logBuffer.append(text);
    }

    private void writeLog() {
        try {
            String debInfo = logBuffer.toString();
            FileConnection fc = (FileConnection)Connector.open(logPath);
            // create the parent folder and the file if missing
            if (!fc.exists()) {
                // The folder connection uses the file's directory path, so it is created before
                // fc.create() needs it.
                FileConnection folder = (FileConnection)Connector.open("file://"
                    + fc.getPath());
                if (!folder.exists())
                    folder.mkdir();
                folder.close();
                fc.create();
            }

            OutputStream os = fc.openOutputStream();
            os.write(debInfo.getBytes());
            os.close();
            fc.close();
        } catch (IOException e) {
        } catch (SecurityException se) {
        }
        // This call runs after every write attempt, because IOException and SecurityException are
        // both caught above.
        MIDlet.releaseBusyFlag(0);
    }

}
