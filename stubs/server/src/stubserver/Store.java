// Server stand-in: part of a small replacement for the app's server, written from what the app
// sends and parses. This is its state: users, sessions, friends, messages (in memory) and the
// tables read from tab-separated data files (categories, points of interest, cells, places, users).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Store {
    static final class User {
        int id;
        String countryCode, phone, name, email, pin;
        double lat, lon;
        final Set<Integer> friends = new LinkedHashSet<Integer>();
    }

    static final class Message {
        int id, senderId, category; // category -1 = private
        final List<Integer> receivers = new ArrayList<Integer>();
        double lat, lon;
        String subject, body;
        long created;
        boolean global;
    }

    static final class Poi {
        String id, provider, title, summary, phone, photos;
        int category;
        double lat, lon;
    }

    static final class Cell {
        int mcc, mnc, lac, cell;
        double lat, lon;
    }

    static final class Place {
        String name, address;
        double lat, lon;
    }

    final List<User> users = new ArrayList<User>();
    final Map<String, User> sessions = new LinkedHashMap<String, User>();
    final List<Message> messages = new ArrayList<Message>();
    final Map<String, List<String[]>> categories = new LinkedHashMap<String, List<String[]>>();
    final List<Poi> pois = new ArrayList<Poi>();
    final List<Cell> cells = new ArrayList<Cell>();
    final List<Place> places = new ArrayList<Place>();
    final List<String> mails = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1, nextMessageId = 1;

    /** Reads the data files of dir; users.txt is optional, the others must exist. */
    Store(File dir) throws IOException {
        for (String[] r : rows(new File(dir, "categories.txt"), 3)) {
            List<String[]> list = categories.get(r[0].toUpperCase());
            if (list == null) {
                list = new ArrayList<String[]>();
                categories.put(r[0].toUpperCase(), list);
            }
            list.add(new String[] {r[1], r[2]});
        }
        for (String[] r : rows(new File(dir, "pois.txt"), 7)) {
            Poi p = new Poi();
            p.id = r[0];
            p.category = Integer.parseInt(r[1]);
            p.provider = r[2];
            p.lat = Double.parseDouble(r[3]);
            p.lon = Double.parseDouble(r[4]);
            p.title = r[5];
            p.summary = r[6];
            p.phone = r.length > 7 ? r[7] : "";
            p.photos = r.length > 8 ? r[8] : "";
            pois.add(p);
        }
        for (String[] r : rows(new File(dir, "cells.txt"), 6)) {
            Cell c = new Cell();
            c.mcc = Integer.parseInt(r[0]);
            c.mnc = Integer.parseInt(r[1]);
            c.lac = Integer.parseInt(r[2]);
            c.cell = Integer.parseInt(r[3]);
            c.lat = Double.parseDouble(r[4]);
            c.lon = Double.parseDouble(r[5]);
            cells.add(c);
        }
        for (String[] r : rows(new File(dir, "places.txt"), 4)) {
            Place p = new Place();
            p.name = r[0];
            p.address = r[1];
            p.lat = Double.parseDouble(r[2]);
            p.lon = Double.parseDouble(r[3]);
            places.add(p);
        }
        File users = new File(dir, "users.txt");
        if (users.exists()) {
            for (String[] r : rows(users, 5)) {
                User u = addUser(r[0], r[1], r[2], r[3], r[4]);
                u.lat = r.length > 6 ? Double.parseDouble(r[5]) : 0;
                u.lon = r.length > 6 ? Double.parseDouble(r[6]) : 0;
            }
        }
    }

    /** Non-empty lines not starting with '#', split on tabs; each must have at least min columns. */
    private static List<String[]> rows(File f, int min) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        int n = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            n++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] r = line.split("\t", -1);
            if (r.length < min) {
                throw new IOException(f + ":" + n + ": " + min + " tab-separated columns expected");
            }
            for (int i = 0; i < r.length; i++) {
                r[i] = r[i].trim();
            }
            out.add(r);
        }
        return out;
    }

    User addUser(String cc, String phone, String name, String email, String pin) {
        User u = new User();
        u.id = nextUserId++;
        u.countryCode = digits(cc);
        u.phone = digits(phone);
        u.name = name;
        u.email = email;
        u.pin = pin;
        users.add(u);
        return u;
    }

    String newPin() {
        return String.format("%04d", random.nextInt(10000));
    }

    String newSession(User u) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        sessions.put(sb.toString(), u);
        return sb.toString();
    }

    /** "Mails" a PIN: printed to stdout (and kept for in-process tests). */
    void mail(User u) {
        String line = "MAIL to " + u.email + ": PIN " + u.pin + " for " + u.phone;
        mails.add(line);
        System.out.println(line);
    }

    Message addMessage(User sender, int category, double lat, double lon, String subject, String body) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.senderId = sender.id;
        m.category = category;
        m.lat = lat;
        m.lon = lon;
        m.subject = subject;
        m.body = body;
        m.created = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** A number as the app or a contact list writes it: with or without country code, +, 00 or spaces. */
    User byPhone(String number) {
        String d = digits(number);
        if (d.startsWith("00")) {
            d = d.substring(2);
        }
        if (d.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if (d.equals(u.phone) || d.equals(u.countryCode + u.phone)) {
                return u;
            }
        }
        return null;
    }

    User byName(String name) {
        return find(u -> u.name.equalsIgnoreCase(name.trim()));
    }

    User byEmail(String email) {
        return find(u -> u.email.equalsIgnoreCase(email.trim()));
    }

    User byId(int id) {
        return find(u -> u.id == id);
    }

    private User find(Predicate<User> p) {
        for (User u : users) {
            if (p.test(u)) {
                return u;
            }
        }
        return null;
    }

    /** A receiver as the app may name it: the user id, the phone number or the name. */
    User byAnyKey(String key) {
        if (key.matches("[0-9]{1,6}") && byId(Integer.parseInt(key)) != null) {
            return byId(Integer.parseInt(key));
        }
        User u = byPhone(key);
        return u != null ? u : byName(key);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
