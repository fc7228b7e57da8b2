import java.util.Hashtable;
import java.util.Vector;

/**
 * Protocol helpers: JSON bodies for POST requests, reading of the server's replies, text lines
 * of the language file and the e-mail check of the sign-up forms.
 */
public final class Validator {

	/** Flat fields of a reply that parseResponse picks up. */
	private static final String[] FIELDS = { "Sid", "NickName", "Lat", "Lon", "Version", "Lang",
			"SignupCompleted", "IsPremium", "ErrorCode" };

	private Validator() {
	}

	/**
	 * Builds a JSON object of string values: {"k1":"v1","k2":"v2"}. A null value is sent as "".
	 */
	public static String buildJson(String[] keys, String[] values) {
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			appendString(sb, keys[i]);
			sb.append(':');
			appendString(sb, (values != null && i < values.length) ? values[i] : null);
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Builds a JSON object with one array of strings: {"key":["v1","v2"]}.
	 */
	public static String buildJson(String key, String[] values) {
		StringBuffer sb = new StringBuffer("{");
		appendString(sb, key);
		sb.append(":[");
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				appendString(sb, values[i]);
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	private static void appendString(StringBuffer sb, String s) {
		sb.append('"');
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c == '\n') {
					sb.append("\\n");
				} else if (c == '\r') {
					sb.append("\\r");
				} else if (c == '\t') {
					sb.append("\\t");
				} else if (c < 0x20) {
					String hex = Integer.toHexString(c);
					sb.append("\\u");
					for (int k = hex.length(); k < 4; k++) {
						sb.append('0');
					}
					sb.append(hex);
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * A reply meaning success: it holds "true" in any letter case (e.g. <boolean>true</boolean>).
	 */
	public static boolean isOk(String response) {
		if (response == null) {
			return false;
		}
		return response.toLowerCase().indexOf("true") > -1;
	}

	/**
	 * Picks the flat fields of a reply (Sid, NickName, Lat, Lon, Version, Lang, SignupCompleted,
	 * IsPremium, ErrorCode). Only the fields present in the reply are put in the table.
	 */
	public static Hashtable parseResponse(String response) {
		Hashtable t = new Hashtable();
		if (response == null) {
			return t;
		}
		for (int i = 0; i < FIELDS.length; i++) {
			String tag = FIELDS[i];
			if (response.indexOf("<" + tag) > -1 && response.indexOf("</" + tag) > -1) {
				t.put(tag, TagParser.extractTagText(tag, response));
			}
		}
		return t;
	}

	/**
	 * Turns the XML entities &amp; &lt; &gt; &quot; &apos; back into their characters.
	 */
	public static String decodeText(String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '&') {
				if (text.startsWith("&amp;", i)) {
					sb.append('&');
					i += 5;
					continue;
				} else if (text.startsWith("&lt;", i)) {
					sb.append('<');
					i += 4;
					continue;
				} else if (text.startsWith("&gt;", i)) {
					sb.append('>');
					i += 4;
					continue;
				} else if (text.startsWith("&quot;", i)) {
					sb.append('"');
					i += 6;
					continue;
				} else if (text.startsWith("&apos;", i)) {
					sb.append('\'');
					i += 6;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * An e-mail address: one '@' with text before it, a '.' in the part after it that neither
	 * starts nor ends it, and no spaces.
	 */
	public static boolean isValidEmail(String email) {
		if (email == null) {
			return false;
		}
		email = email.trim();
		int at = email.indexOf('@');
		if (at < 1 || at != email.lastIndexOf('@') || email.indexOf(' ') > -1) {
			return false;
		}
		String domain = email.substring(at + 1);
		int dot = domain.lastIndexOf('.');
		return dot > 0 && dot < domain.length() - 1 && domain.indexOf("..") < 0;
	}

	/**
	 * Splits a text on '\n'. Every piece is kept, the empty ones too.
	 */
	public static String[] splitLines(String text) {
		Vector v = new Vector();
		if (text != null) {
			int start = 0;
			int end;
			while ((end = text.indexOf('\n', start)) > -1) {
				v.addElement(text.substring(start, end));
				start = end + 1;
			}
			v.addElement(text.substring(start));
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	/**
	 * Trims each line (drops '\r' and spaces) and leaves out empty lines and lines starting with
	 * '#'.
	 */
	public static String[] trimLines(String[] lines) {
		Vector v = new Vector();
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] == null) {
					continue;
				}
				String line = lines[i].trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}
				v.addElement(line);
			}
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Splits a line at its first '=' into {key, value}, both trimmed. A line without '=' gives
	 * {line, ""}.
	 */
	public static String[] splitPair(String line) {
		int eq = line.indexOf('=');
		if (eq < 0) {
			return new String[] { line.trim(), "" };
		}
		return new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() };
	}
}
