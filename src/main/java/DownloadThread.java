/*
 * Runs as a background worker that takes Record entries from the front of its queue, opens each
 * one's url through Connector and reads the whole response into a byte array. A response with a
 * known length is read in one readFully call. Otherwise it is read byte by byte, with a 20 ms
 * pause every 128 bytes. The stream and connection are closed in finally, and an error is printed
 * without ending the loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

/**
 * Starts itself on construction, checks its queue every 500 ms and fetches one Record's URL
 * at a time.
 */
public final class DownloadThread extends Thread {
    private String url;
    private GeoDownloadPanel listener;
    private int kind;
    private boolean running;
    private Record current;
    private Vector queue;

    /**
     * start() is the last step so the thread only runs once kind, running and queue are set.
     */
    public DownloadThread() {
        this.kind = 0;
        this.running = true;
        this.queue = new Vector();
        this.start();
    }

    public final void run() {
        while(true) {
            if (this.queue.size() > 0) {
                // Taking the first element and then removing index 0 processes records in the
                // order they were queued.
                this.current = (Record)this.queue.firstElement();
                this.queue.removeElementAt(0);
                this.url = this.current.url;
                this.kind = this.current.kind;
                this.listener = this.current.target;
                ContentConnection connection = null;
                DataInputStream inputStream = null;
                ByteArrayOutputStream byteStream = null;

                try {
                    byte[] data;
                    int count;
                    connection = (ContentConnection)Connector.open(this.url);
                    inputStream = connection.openDataInputStream();
                    // getLength gives -1 when the length is unknown, which selects the
                    // byte-by-byte path.
                    if ((count = (int)connection.getLength()) != -1) {
                        inputStream.readFully(data = new byte[count]);
                    } else {
                        byteStream = new ByteArrayOutputStream();
                        count = 0;

                        int i;
                        // Reading also stops when running is false, keeping only the bytes read so
                        // far.
                        while((i = inputStream.read()) != -1 && this.running) {
                            byteStream.write(i);
                            ++count;
                            // count is reused as a 128-byte counter here and reset to 0 at each
                            // pause.
                            if (count == 128) {
                                count = 0;
                                sleep(20L);
                            }
                        }

                        data = byteStream.toByteArray();
                        byteStream.close();
                    }

                    if (this.listener != null) {
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Close errors are swallowed so the worker keeps polling.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        if (connection != null) {
                            connection.close();
                        }

                        if (byteStream != null) {
                            byteStream.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // This sleep also follows each download, so the next record starts at least 500 ms
            // later.
            try {
                sleep(500L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
