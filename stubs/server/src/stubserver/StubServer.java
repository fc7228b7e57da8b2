// Server stand-in: a small working replacement for the app's server (which cannot be had), written
// from what the app sends (GeoDownloadPanel, HttpSender) and what it parses (GeoDownloadPanel.onData
// and its handlers, ResponseHandler, TagParser, Validator). The app reaches it as an HTTP proxy
// (-Dhttp.proxyHost/-Dhttp.proxyPort), so requests carry absolute URLs and are routed on the path:
// /geo.svc/<Op>..., /service/geo.svc/<Op>..., /map/Simple.ashx and the tile URLs it hands out.
// Start: java -cp <classes> stubserver.StubServer <port>   (data dir: -Dstub.data, default stubs/server/data)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** The app's own version string; a higher one (-Dstub.version=1.7.0) makes it show its update notice. */
    static final String APP_VERSION = "JME_B1.6.1";
    /**
     * Faults go out with this status: not 200, so the app takes its error path, and below 400,
     * because MicroEmulator reads the body through URLConnection.getInputStream, which throws for
     * codes from 400 on, and the app then could not read faultstring/ERROR_CODE. -Dstub.faultStatus changes it.
     */
    static final int FAULT_STATUS = Integer.getInteger("stub.faultStatus", 202);

    private final HttpServer server;
    private final ExecutorService pool;
    final Store store;

    /** Thrown by a handler to send the fault reply the app's onError reads. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fault(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private StubServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server with fresh state on port (0 = any free port); data from -Dstub.data or stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stub.data", "stubs/server/data")));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The PIN mails sent so far, as printed: "MAIL to <email>: PIN <pin> for <phone>". */
    public List<String> mails() {
        synchronized (store) {
            return new ArrayList<String>(store.mails);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in listening on 127.0.0.1:" + s.port());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost()
                : ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/map/Tile.ashx")) {
                send(ex, 200, "image/png", Tiles.image(query(ex).get("BBOX")));
                return;
            }
            String reply;
            try {
                synchronized (store) {
                    reply = route(ex, path, new String(body, StandardCharsets.UTF_8), host);
                }
            } catch (Fault f) {
                send(ex, FAULT_STATUS, "text/xml", fault(f.code, f.getMessage()));
                return;
            } catch (RuntimeException e) {
                send(ex, FAULT_STATUS, "text/xml", fault(400, "Bad request: " + e));
                return;
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "Not found: " + path);
            } else {
                send(ex, 200, "text/xml; charset=utf-8", reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private static String fault(int code, String text) {
        return "<Fault><faultcode>Client</faultcode><faultstring>" + text + "</faultstring><detail><ERROR_CODE>"
            + code + "</ERROR_CODE></detail></Fault>";
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(eq < 0 ? part : part.substring(0, eq).toUpperCase(), eq < 0 ? "" : part.substring(eq + 1));
            }
        }
        return q;
    }

    private String route(HttpExchange ex, String path, String body, String host) throws Fault {
        if (path.startsWith("/map/Simple.ashx")) {
            Map<String, String> q = query(ex);
            if (!"GetTileMetadata".equalsIgnoreCase(q.get("REQUEST")) || q.get("POINT") == null) {
                throw new Fault(400, "REQUEST=GetTileMetadata and POINT=lon,lat,radius expected");
            }
            return Tiles.metadata(host, q.get("POINT"), intOr(q.get("N"), 0), intOr(q.get("E"), 0));
        }
        int at = path.indexOf("/geo.svc/");
        if (at < 0) {
            return null;
        }
        String[] seg = path.substring(at + "/geo.svc/".length()).split("/", -1);
        String arg = seg.length > 1 ? seg[1] : "";
        Store.User me = store.sessions.get(header(ex, "sid"));
        Map<String, Object> in = ex.getRequestMethod().equals("POST") ? Json.parseObject(body) : new HashMap<String, Object>();
        switch (seg[0]) {
        case "Login": return Handlers.login(store, in);
        case "Logout": store.sessions.remove(header(ex, "sid")); return bool(me != null);
        case "NewUser": return Handlers.newUser(store, in);
        case "CheckUsername": return bool(store.byName(arg) != null);
        case "RetrieveLogin": return Handlers.retrieveLogin(store, str(in, "Email"));
        case "GetAllCategories": return Handlers.categories(store, arg);
        case "GetAllPoi": return Handlers.allPoi(store, pairs(seg));
        case "SearchByCategory": return Handlers.search(store, in);
        case "GetCellIdLocation": return Handlers.cell(store, pairs(seg));
        case "GetLocationByName": return Handlers.places(store, path.substring(path.indexOf("GetLocationByName/") + 18));
        default:
        }
        if (me == null) {
            throw new Fault(401, "Session not valid, please log in again");
        }
        switch (seg[0]) {
        case "GetAllFriends": return Handlers.friends(store, me);
        case "CheckForUsers": return Handlers.checkForUsers(store, me, list(in, "Telephone"));
        case "ChangeRelation": return Handlers.changeRelation(me, store, seg);
        case "GetMessage": return Handlers.getMessages(store, me, in);
        case "SendMessage": return Handlers.sendMessage(store, me, in);
        case "UpdateDefaultLocation":
            me.lat = Double.parseDouble(str(in, "Latitude"));
            me.lon = Double.parseDouble(str(in, "Longitude"));
            return bool(true);
        default:
            return null;
        }
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    /** Path pairs after the operation: /Op/K1/V1/K2/V2 -> {K1=V1, K2=V2} (keys upper-cased). */
    private static Map<String, String> pairs(String[] seg) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 1; i + 1 < seg.length; i += 2) {
            m.put(seg[i].toUpperCase(), seg[i + 1]);
        }
        return m;
    }

    static String bool(boolean b) {
        return "<boolean>" + b + "</boolean>";
    }

    static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** A body field as text; an array is joined with spaces. Missing = "". */
    static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        return v == null ? "" : v instanceof List ? String.join(" ", list(in, key)) : v.toString();
    }

    /** A body field as a list: an array as is, a text split on spaces and commas. */
    @SuppressWarnings("unchecked")
    static List<String> list(Map<String, Object> in, String key) {
        Object v = in.get(key);
        if (v instanceof List) {
            return (List<String>) v;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(s.split("[\\s,;]+"));
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
