/*
 * Runs HTTP GET and POST requests, each on its own new thread, and reports the outcome to a
 * DownloadScreen through onReceive or onError, tagged with the caller's id. download and post
 * return at once, so both callbacks run on the worker thread. post writes the content type into
 * instance fields, which that worker reads later through the two static accessors. Both paths send
 * the static GeoDownloadPanel.sessionId as a "sid" request header.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class HttpSender
{
    /**
     * Instance state that postAs writes and the POST worker reads when it runs, not when post is
     * called.
     */
    private String contentType = "text/xml";
    private boolean useContentType = false;
    
    public HttpSender(MIDlet m) {
    }
    
    /**
     * Starts a GET with the "application/json" content type and returns before any data arrives.
     */
    public final void download(final DownloadScreen screen, final int id, final String url) {
        this.downloadAs(screen, id, url, "application/json");
    }
    
    private void downloadAs(final DownloadScreen screen, final int id, final String url, final String contentType) {
        new Thread() {
            @Override
            public final void run() {
                HttpConnection connection = null;
                InputStream stream = null;
                int progress = 0;
                try {
                    // The URL must open an HttpConnection, or the cast throws. That exception is
                    // caught below and reported as an HTTP_ERROR.
                    connection = (HttpConnection)Connector.open(url);
                    sleep(1L);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", contentType);
                    // Unlike postAs, this path passes sessionId unchanged, without replacing null
                    // by an empty string.
                    connection.setRequestProperty("sid", GeoDownloadPanel.sessionId);
                    // In MIDP, getLength returns -1 when the server gives no length, and calling
                    // it sends the request. All request properties must therefore be set before
                    // this call.
                    final long length = connection.getLength();
                    stream = connection.openInputStream();
                    sleep(1L);
                    sleep(1L);
                    // Only status 200 counts as success. Any other code goes to onError with no
                    // throwable.
                    if (connection.getResponseCode() == 200) {
                        byte[] array;
                        // unknown length: read into a growing buffer and trim it afterwards
                        if (length == -1L) {
                            // With an unknown length, the buffer doubles whenever it is full, so
                            // a body longer than 51200 bytes is read whole.
                            array = new byte[51200];
                        }
                        else {
                            // A known length gets an exact buffer. A length of 0 gives an empty
                            // array, skips the loop, and delivers zero bytes.
                            array = new byte[(int)length];
                        }
                        int i = 0;
                        while (i < array.length) {
                            // Asks for at most 1024 bytes per call, and fewer near the end of the
                            // buffer.
                            final int read = stream.read(array, i, Math.min(1024, array.length - i));
                            if (read == -1) {
                                break;
                            }
                            i += read;
                            // Example: an unknown-length body fills 51200 bytes, so the buffer
                            // becomes 102400 and the loop continues.
                            if (length == -1L && i == array.length) {
                                final byte[] grown = new byte[array.length * 2];
                                System.arraycopy(array, 0, grown, 0, i);
                                array = grown;
                            }
                            // progress is local and only decides when to pause. The thread sleeps
                            // 20 ms each time the whole percentage of the buffer filled rises.
                            // With a 2048-byte body, the first 1024-byte read gives 50, so it
                            // pauses once.
                            if (progress < i * 100 / array.length) {
                                progress = i * 100 / array.length;
                                sleep(20L);
                            }
                        }
                        // A stream that ends before the declared length throws here. The catch
                        // below reports it as an HTTP_ERROR.
                        if (i != length && length != -1L) {
                            throw new Exception();
                        }
                        // With an unknown length, i never equals -1, so the buffer is always
                        // trimmed to the bytes read. With a known length, reaching this point
                        // means i equals length, so no copy is made.
                        if (i != length) {
                            final byte[] trimmed = new byte[i];
                            System.arraycopy(array, 0, trimmed, 0, i);
                            array = trimmed;
                        }
                        // A GET reads no response headers, so the headers argument is null.
                        screen.onReceive(array, id, null);
                    }
                    else {
                        screen.onError(null, "RESPONSE CODE NOT OK: " + connection.getResponseCode(), id);
                    }
                    stream.close();
                    connection.close();
                }
                catch (Error error) {
                    error.printStackTrace();
                    System.gc();
                    screen.onError(error, "Out of memory", id);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    screen.onError(ex, "HTTP_ERROR: Please check your phone reception and GPRS settings", id);
                }
                finally {
                    // The streams are closed again here on every path, and failures from a second
                    // close are ignored.
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                    catch (Exception ex) {}
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    }
                    catch (Exception ex) {}
                }
            }
        }.start();
    }
    
    /**
     * Sends array as the body of a POST with "application/json" and the session header. The reply
     * arrives later through screen.
     */
    public final void post(final DownloadScreen screen, final int id, final String url, final byte[] array) {
        this.postAs(screen, id, url, array, "application/json");
    }
    
    private void postAs(final DownloadScreen screen, final int id, final String url, final byte[] array, final String contentType) {
        this.contentType = contentType;
        this.useContentType = true;
        final String[] names = { "sid" };
        final String[] values = new String[1];
        String sid;
        // A null session id is sent as an empty string.
        if (GeoDownloadPanel.sessionId == null) {
            sid = "";
        }
        else {
            sid = GeoDownloadPanel.sessionId;
        }
        values[0] = sid;
        // Passing null for responseHeaders means no response headers are collected, so onReceive
        // gets null for them.
        this.postWithHeaders(screen, id, url, array, names, values, null);
    }
    
    private void postWithHeaders(final DownloadScreen screen, final int id, final String url, final byte[] array, final String[] headerNames, final String[] headerValues, final String[] responseHeaders) {
        // A null array throws NullPointerException here, on the caller's thread, before any worker
        // starts.
        new String(array);
        new Thread() {
            // Lets the worker pass the enclosing sender to the static accessors.
            public final HttpSender sender = HttpSender.this;
            
            @Override
            public final void run() {
                HttpConnection connection = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    try {
                        // URLs starting with "https" open an HttpsConnection. After that, both
                        // kinds are handled through the HttpConnection interface.
                        if (url.startsWith("https")) {
                            connection = (HttpsConnection)Connector.open(url);
                        }
                        else {
                            connection = (HttpConnection)Connector.open(url);
                        }
                        connection.setRequestProperty("sid", GeoDownloadPanel.sessionId);
                        connection.setRequestProperty("Connection", "close");
                        if (HttpSender.hasContentType(this.sender)) {
                            connection.setRequestProperty("Content-Type", HttpSender.getContentType(this.sender));
                        }
                        else {
                            connection.setRequestProperty("Content-Type", "text/xml");
                        }
                        // Caller headers are set after the fixed ones. MIDP's setRequestProperty
                        // overwrites an existing key, so post's "sid" entry replaces the one set
                        // above.
                        connection.setRequestProperty("Content-Language", "en-US");
                        if (headerNames != null) {
                            for (int i = 0; i < headerNames.length; ++i) {
                                connection.setRequestProperty(headerNames[i], headerValues[i]);
                            }
                        }
                        // The method and headers must be set before openOutputStream. The body is
                        // written and its stream closed before the response code is read.
                        connection.setRequestMethod("POST");
                        output = connection.openOutputStream();
                        output.write(array);
                        output.close();
                        // Nulling each stream or connection after closing it keeps the finally
                        // block from closing it again.
                        output = null;
                        final int responseCode = connection.getResponseCode();
                        if (responseCode == 200) {
                            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            input = connection.openInputStream();
                            String[] headers = null;
                            // headers lines up index by index with responseHeaders. A header
                            // missing from the response gives null in that slot.
                            if (responseHeaders != null) {
                                headers = new String[responseHeaders.length];
                                for (int j = 0; j < headers.length; ++j) {
                                    headers[j] = connection.getHeaderField(responseHeaders[j]);
                                }
                            }
                            // Reads one byte at a time and sleeps 20 ms after every 128th byte. A
                            // 1000-byte body pauses 7 times.
                            int n = 0;
                            while (true) {
                                final int read;
                                if ((read = input.read()) != -1) {
                                    byteArrayOutputStream.write(read);
                                    if (++n % 128 == 0) {
                                        sleep(20L);
                                    }
                                }
                                else {
                                    break;
                                }
                            }
                            final byte[] byteArray = byteArrayOutputStream.toByteArray();
                            input.close();
                            input = null;
                            screen.onReceive(byteArray, id, headers);
                        }
                        else {
                            // For a non-200 status, it tries to read the error body as text. If
                            // that read fails, the message stays empty.
                            String message = "";
                            try {
                                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                input = connection.openInputStream();
                                int read;
                                while ((read = input.read()) != -1) {
                                    byteArrayOutputStream.write(read);
                                }
                                message = new String(byteArrayOutputStream.toByteArray());
                                input.close();
                                input = null;
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The body text is joined to the status with no separator. A body
                            // "Denied" with 403 gives "DeniedHTTP ERROR: 403".
                            screen.onError(null, message + "HTTP ERROR: " + responseCode, id);
                        }
                        connection.close();
                        connection = null;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        screen.onError(ex, ex.toString(), id);
                    }
                    catch (Error error) {
                        screen.onError(error, error.toString(), id);
                    }
                }
                finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                    }
                    catch (Exception ex) {}
                    try {
                        if (output != null) {
                            output.close();
                        }
                    }
                    catch (Exception ex) {}
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    }
                    catch (Exception ex) {}
                }
            }
        }.start();
    }
    
    public static boolean hasContentType(final HttpSender httpSender) {
        return httpSender.useContentType;
    }
    
    public static String getContentType(final HttpSender httpSender) {
        return httpSender.contentType;
    }
}
