// Server stand-in: part of a small replacement for the app's server, written from what the app
// sends and parses. This reads the POST bodies the app builds: one JSON object whose values are
// strings or arrays of strings, e.g. {"UserName":"600","Password":"1234"} or {"Telephone":["1","2"]}.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses an object into name -> String or List<String>. Numbers, true/false/null are kept as text. */
    static Map<String, Object> parseObject(String text) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        if (text == null || text.trim().isEmpty()) {
            return map;
        }
        Json p = new Json(text);
        p.expect('{');
        if (p.peek() == '}') {
            return map;
        }
        while (true) {
            String key = p.string();
            p.expect(':');
            map.put(key, p.value());
            char c = p.next();
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                throw new IllegalArgumentException("JSON: ',' or '}' expected at " + p.i);
            }
        }
    }

    private Object value() {
        char c = peek();
        if (c == '"') {
            return string();
        }
        if (c == '[') {
            i++;
            List<String> list = new ArrayList<String>();
            if (peek() == ']') {
                i++;
                return list;
            }
            while (true) {
                // A nested array is not kept as a list, unlike standard JSON: it is flattened to
                // the text of ArrayList.toString, e.g. ["a",["b","c"]] gives the elements "a" and
                // "[b, c]".
                list.add(String.valueOf(value()));
                char d = next();
                if (d == ']') {
                    return list;
                }
                if (d != ',') {
                    throw new IllegalArgumentException("JSON: ',' or ']' expected at " + i);
                }
            }
        }
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String word = s.substring(start, i);
        // A JSON null comes back as an empty string, unlike standard JSON, where null is a value
        // of its own, so it cannot be told apart from a field sent as "".
        return word.equals("null") ? "" : word;
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char e = s.charAt(i++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    private char peek() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        if (i >= s.length()) {
            throw new IllegalArgumentException("JSON: unexpected end");
        }
        return s.charAt(i);
    }

    private char next() {
        char c = peek();
        i++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) {
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
        }
    }
}
