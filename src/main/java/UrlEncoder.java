/**
 * Percent-escapes a fixed set of characters (space, #, ~, +, <, >, %, [, \, ], {, }, ^ and ') one
 * character at a time, and copies every other character, non-ASCII ones included, unchanged.
 */
public final class UrlEncoder {

    public static String encode(String input) {
        StringBuffer sb = new StringBuffer(); // expanded string
        // Because % is escaped too, already-encoded input is encoded again: "a%20b" becomes
        // "a%2520b".
        for (int i = 0; i < input.length(); i++) {
            switch (input.charAt(i)) { // onko erikoismerkki?
            case ' ': sb.append("%20"); break;
            case '#': sb.append("%23"); break;
            case '~': sb.append("%7e"); break;
            case '+': sb.append("%2b"); break;
            case '<': sb.append("%3c"); break;
            case '>': sb.append("%3e"); break;
            case '%': sb.append("%25"); break;
            case '[': sb.append("%5b"); break;
            case '\\': sb.append("%5c"); break;
            case ']': sb.append("%5d"); break;
            case '{': sb.append("%7b"); break;
            case '}': sb.append("%7d"); break;
            case '^': sb.append("%5e"); break;
            case '\'': sb.append("%27"); break;
            default: sb.append(input.charAt(i)); break;
            }
        }
        return sb.toString();
    }

}
