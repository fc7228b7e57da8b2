// Server stand-in: part of a small replacement for the app's server, written from what the app
// sends and parses. One method per operation; each works on the Store and writes the reply the
// way the app's TagParser reads it: items are never self-closing, wrappers never start with the
// item's tag name, the tag the app looks up first comes before any text that could hold its name,
// and only Title/Summary are entity-escaped (the app decodes just those).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import stubserver.Store.Message;
import stubserver.Store.User;

final class Handlers {
    private static final String NIL = " i:nil=\"true\"/>";
    private static final String XMLNS_I = " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"";

    private Handlers() {
    }

    /** Login: phone (with or without country code) and PIN; a fault the app's onError shows otherwise. */
    static String login(Store s, Map<String, Object> in) throws StubServer.Fault {
        User u = s.byPhone(StubServer.str(in, "UserName"));
        if (u == null || !u.pin.equals(StubServer.str(in, "Password").trim())) {
            throw new StubServer.Fault(202, "Invalid phone number or PIN.");
        }
        String version = System.getProperty("stub.version", StubServer.APP_VERSION);
        if (version.indexOf('_') < 0) {
            version = "JME_B" + version;
        }
        return "<LoginResponse><Lat>" + u.lat + "</Lat><Lon>" + u.lon + "</Lon><Sid>" + s.newSession(u) + "</Sid><Version>"
            + version + "</Version><SignupCompleted>true</SignupCompleted><IsPremium>false</IsPremium><NickName>" + u.name
            + "</NickName></LoginResponse>";
    }

    /** NewUser: ErrorCode 0 and a mailed PIN, or the app's error_<code>. */
    static String newUser(Store s, Map<String, Object> in) throws StubServer.Fault {
        String cc = Store.digits(StubServer.str(in, "CountryCode"));
        String phone = Store.digits(StubServer.str(in, "Telephone"));
        String name = StubServer.str(in, "GeoName").trim();
        String email = StubServer.str(in, "Email").trim();
        if (phone.isEmpty()) {
            throw new StubServer.Fault(400, "Telephone required");
        }
        int code = 0;
        if (name.isEmpty()) {
            code = 201;
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) {
            code = 206;
        } else if (cc.isEmpty()) {
            code = 207;
        } else if (s.byName(name) != null) {
            code = 208;
        } else if (s.byPhone(phone) != null || s.byPhone(cc + phone) != null) {
            code = 209;
        } else if (s.byEmail(email) != null) {
            code = 204;
        }
        if (code == 0) {
            User u = s.addUser(cc, phone, name, email, s.newPin());
            u.lat = parse(StubServer.str(in, "Latitude"), 0);
            u.lon = parse(StubServer.str(in, "Longitude"), 0);
            s.mail(u);
        }
        return "<NewUserResponse><ErrorCode>" + code + "</ErrorCode></NewUserResponse>";
    }

    static String retrieveLogin(Store s, String email) {
        User u = s.byEmail(email);
        if (u != null) {
            s.mail(u);
        }
        return StubServer.bool(u != null);
    }

    /** GetAllCategories/<lang>: the language's rows in file order (row 0 is "All", id 0); other languages get EN. */
    static String categories(Store s, String lang) {
        List<String[]> rows = s.categories.get(lang.toUpperCase());
        if (rows == null) {
            rows = s.categories.containsKey("EN") ? s.categories.get("EN") : s.categories.values().iterator().next();
        }
        StringBuilder sb = new StringBuilder("<ArrayOfGenericCategory>");
        for (String[] r : rows) {
            sb.append("<GenericCategory><Id>").append(r[0]).append("</Id><Name>").append(r[1]).append("</Name></GenericCategory>");
        }
        return sb.append("</ArrayOfGenericCategory>").toString();
    }

    /** GetAllPoi/Query/<q>/Category/<c>/Lon/<lon>/Lat/<lat>/Radius/<m>: Category 0 = all, Query "dummy" = none. */
    static String allPoi(Store s, Map<String, String> p) {
        int cat = StubServer.intOr(p.get("CATEGORY"), 0);
        String q = p.containsKey("QUERY") && !p.get("QUERY").equals("dummy") ? p.get("QUERY") : "";
        double lat = Double.parseDouble(p.get("LAT")), lon = Double.parseDouble(p.get("LON"));
        double radius = parse(p.get("RADIUS"), 1000);
        StringBuilder sb = new StringBuilder("<ArrayOfPoi>");
        for (Store.Poi x : s.pois) {
            if ((cat == 0 || x.category == cat) && matches(q, x.title, x.summary) && Store.distance(lat, lon, x.lat, x.lon) <= radius) {
                sb.append("<Poi><Id>").append(x.id).append("</Id><Category>").append(x.category).append("</Category><ContentProvider>")
                    .append(x.provider).append("</ContentProvider><Latitude>").append(x.lat).append("</Latitude><Longitude>")
                    .append(x.lon).append("</Longitude><Title>").append(esc(x.title)).append("</Title><Summary>")
                    .append(esc(x.summary)).append("</Summary>");
                if (!x.photos.isEmpty()) {
                    sb.append("<Photos>");
                    for (String url : x.photos.split(",")) {
                        sb.append("<ImageUrl>").append(url.trim()).append("</ImageUrl>");
                    }
                    sb.append("</Photos>");
                }
                sb.append("</Poi>");
            }
        }
        return sb.append("</ArrayOfPoi>").toString();
    }

    /** SearchByCategory: public messages and points of interest of the categories (0 = all) within Radius, keyword in title/summary. */
    static String search(Store s, Map<String, Object> in) {
        List<String> cats = StubServer.list(in, "Category");
        boolean all = cats.isEmpty() || cats.contains("0");
        String q = StubServer.str(in, "Query").trim();
        double lat = Double.parseDouble(StubServer.str(in, "Latitude")), lon = Double.parseDouble(StubServer.str(in, "Longitude"));
        double radius = parse(StubServer.str(in, "Radius"), 3000);
        StringBuilder sb = new StringBuilder("<SearchResults" + XMLNS_I + ">");
        for (Message m : s.messages) {
            if (m.category != -1 && (all || cats.contains(String.valueOf(m.category))) && matches(q, m.subject, m.body)
                && Store.distance(lat, lon, m.lat, m.lon) <= radius) {
                String sender = s.byId(m.senderId).name;
                generic(sb, String.valueOf(m.id), m.category, m.lat, m.lon, sender, "<DateCreated>" + StubServer.date(m.created)
                    + "</DateCreated>", "", m.subject, m.body, "<UserName>" + sender + "</UserName>");
            }
        }
        for (Store.Poi x : s.pois) {
            if ((all || cats.contains(String.valueOf(x.category))) && matches(q, x.title, x.summary)
                && Store.distance(lat, lon, x.lat, x.lon) <= radius) {
                generic(sb, x.id, x.category, x.lat, x.lon, x.provider, "<DateCreated/>", x.phone, x.title, x.summary, "<UserName" + NIL);
            }
        }
        return sb.append("</SearchResults>").toString();
    }

    private static void generic(StringBuilder sb, String id, int cat, double lat, double lon, String provider, String date,
                                String phone, String title, String summary, String user) {
        sb.append("<GenericMessage><Id>").append(id).append("</Id><Category>").append(cat).append("</Category><Lat>").append(lat)
            .append("</Lat><Lon>").append(lon).append("</Lon><ContentProvider>").append(provider).append("</ContentProvider>")
            .append(date).append("<Sponsor").append(NIL)
            .append(phone.isEmpty() ? "<Telephone" + NIL : "<Telephone>" + phone + "</Telephone>")
            .append("<Title>").append(esc(title)).append("</Title><Summary>").append(esc(summary)).append("</Summary>")
            .append(user).append("</GenericMessage>");
    }

    /** GetCellIdLocation/MNC/<mnc>/MCC/<mcc>/LAC/<dec>/CELLID/<dec>: table lookup (LAC+cell alone as fallback); 0,0 if unknown. */
    static String cell(Store s, Map<String, String> p) {
        int mnc = StubServer.intOr(p.get("MNC"), -1), mcc = StubServer.intOr(p.get("MCC"), -1);
        int lac = StubServer.intOr(p.get("LAC"), -1), id = StubServer.intOr(p.get("CELLID"), -1);
        Store.Cell found = null;
        for (Store.Cell c : s.cells) {
            if (c.lac == lac && c.cell == id && (found == null || (c.mcc == mcc && c.mnc == mnc))) {
                found = c;
            }
        }
        return "<CellLocation><Lat>" + (found == null ? "0" : found.lat) + "</Lat><Lon>" + (found == null ? "0" : found.lon)
            + "</Lon></CellLocation>";
    }

    /** GetLocationByName/<text>: places whose name or address contains the text (or whose name the text contains); exact names first. */
    static String places(Store s, String text) {
        String q = text.trim().toLowerCase();
        List<Store.Place> hits = new ArrayList<Store.Place>();
        for (Store.Place p : s.places) {
            String n = p.name.toLowerCase();
            if (!q.isEmpty() && (n.contains(q) || p.address.toLowerCase().contains(q) || q.contains(n))) {
                hits.add(n.equals(q) ? 0 : hits.size(), p);
            }
        }
        StringBuilder sb = new StringBuilder("<ArrayOfPlacemark>");
        for (Store.Place p : hits) {
            sb.append("<Placemark><Address>").append(p.address).append("</Address><Latitude>").append(p.lat)
                .append("</Latitude><Longitude>").append(p.lon).append("</Longitude></Placemark>");
        }
        return sb.append("</ArrayOfPlacemark>").toString();
    }

    static String friends(Store s, User me) {
        StringBuilder sb = new StringBuilder("<ArrayOfTelephoneUserResponse>");
        for (int id : me.friends) {
            User f = s.byId(id);
            telephoneUser(sb, f.phone, f.phone, f.name);
        }
        return sb.append("</ArrayOfTelephoneUserResponse>").toString();
    }

    /** CheckForUsers: members become friends of the caller; numbers are echoed as sent, Alias "none" for non-members. */
    static String checkForUsers(Store s, User me, List<String> numbers) {
        StringBuilder sb = new StringBuilder("<ArrayOfTelephoneUserResponse>");
        for (String n : numbers) {
            User u = s.byPhone(n);
            if (u != null && u != me) {
                me.friends.add(u.id);
            }
            telephoneUser(sb, u == null ? "0" : n, n, u == null ? "none" : u.name);
        }
        return sb.append("</ArrayOfTelephoneUserResponse>").toString();
    }

    private static void telephoneUser(StringBuilder sb, String id, String phone, String alias) {
        sb.append("<TelephoneUserResponse><Id>").append(id).append("</Id><Telephone>").append(phone)
            .append("</Telephone><Alias>").append(alias).append("</Alias></TelephoneUserResponse>");
    }

    /** ChangeRelation/friend/<phone>/op/DELETE. */
    static String changeRelation(User me, Store s, String[] seg) throws StubServer.Fault {
        if (seg.length < 5 || !seg[1].equals("friend") || !seg[3].equals("op") || !seg[4].equalsIgnoreCase("DELETE")) {
            throw new StubServer.Fault(400, "ChangeRelation/friend/<phone>/op/DELETE expected");
        }
        User f = s.byAnyKey(seg[2]);
        return StubServer.bool(f != null && me.friends.remove(f.id));
    }

    /** GetMessage: private messages to the caller, and public ones within Radius metres of Lat/Lon. */
    static String getMessages(Store s, User me, Map<String, Object> in) {
        double lat = parse(StubServer.str(in, "Lat"), Double.NaN), lon = parse(StubServer.str(in, "Lon"), Double.NaN);
        double radius = parse(StubServer.str(in, "Radius"), 2000);
        StringBuilder sb = new StringBuilder("<ArrayOfPrivateMessage>");
        for (Message m : s.messages) {
            boolean mine = m.category == -1 && m.receivers.contains(me.id);
            boolean near = m.category != -1 && !Double.isNaN(lat + lon) && Store.distance(lat, lon, m.lat, m.lon) <= radius;
            if (mine || near) {
                sb.append("<PrivateMessage><Id>").append(m.id).append("</Id><AliasSender>").append(s.byId(m.senderId).name)
                    .append("</AliasSender><Created>").append(StubServer.date(m.created)).append("</Created><Latitude>").append(m.lat)
                    .append("</Latitude><Longitude>").append(m.lon).append("</Longitude><Content Global=\"")
                    .append(m.global ? "True" : "False").append("\" Subject=\"").append(attr(m.subject)).append("\" Body=\"")
                    .append(attr(m.body)).append("\"/></PrivateMessage>");
            }
        }
        return sb.append("</ArrayOfPrivateMessage>").toString();
    }

    /** SendMessage: private (Category -1, or none with receivers given) to IdUserRecievers, else public in Category. */
    static String sendMessage(Store s, User me, Map<String, Object> in) {
        String cat = StubServer.str(in, "Category").trim();
        List<String> to = StubServer.list(in, "IdUserRecievers");
        boolean priv = cat.equals("-1") || (cat.isEmpty() && !to.isEmpty());
        List<Integer> receivers = new ArrayList<Integer>();
        for (String key : priv ? to : new ArrayList<String>()) {
            User u = s.byAnyKey(key);
            if (u == null) {
                return StubServer.bool(false);
            }
            receivers.add(u.id);
        }
        double lat = parse(StubServer.str(in, "Latitude"), Double.NaN), lon = parse(StubServer.str(in, "Longitude"), Double.NaN);
        if ((priv && receivers.isEmpty()) || Double.isNaN(lat + lon)) {
            return StubServer.bool(false);
        }
        Message m = s.addMessage(me, priv ? -1 : StubServer.intOr(cat, 0), lat, lon, StubServer.str(in, "Subject"), StubServer.str(in, "Body"));
        m.global = StubServer.str(in, "Global").equals("1");
        if (priv) {
            m.receivers.addAll(receivers);
        }
        return StubServer.bool(true);
    }

    static boolean matches(String q, String a, String b) {
        q = q == null ? "" : q.trim().toLowerCase();
        return q.isEmpty() || a.toLowerCase().contains(q) || b.toLowerCase().contains(q);
    }

    static double parse(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Text the app entity-decodes (Title, Summary). */
    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Attribute values end at the first '"' for the app, which decodes nothing: '"' becomes '\''. */
    static String attr(String t) {
        return t.replace('"', '\'');
    }
}
