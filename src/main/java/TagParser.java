/**
 * Pulls tag contents, element text and attribute values out of XML strings using indexOf and
 * substring rather than a parser. Each method returns null or an empty string instead of throwing.
 * Only the first match of a name counts in extractTagText and extractAttribute.
 */
public final class TagParser {

/**
 * Methods used to parse the XML values....
 */
public static String[] parseTagList(String sTag, String sXml) {

    String resultText = "";
    try {
        // Skips "<", the name and ">". For tag "a" in "<a>x</a>", content starts 3 past the "<",
        // giving "x".
        int tagLen = sTag.length() + 2;
        while (sXml.indexOf("<" + sTag) > -1) {
            resultText =
                resultText + (resultText.equals("") ? "" : "|:|")
                + sXml.substring(sXml.indexOf("<" + sTag) + tagLen,
                    sXml.indexOf("</" + sTag));
            // Moves the search past the start of the closing tag, so the loop finds the next
            // occurrence.
            sXml = sXml.substring(sXml.indexOf("</" + sTag) + sTag.length(),
                sXml.length());
        }
    }

    catch (Exception e) {
        e.printStackTrace();

    }
    if (resultText.equals(""))
        return null;
    // Values are joined with "|:|" and then split, so a value that itself contains "|:|" yields
    // extra entries.
    return GameMidlet.splitString(resultText, "|:|");

}

public static String extractTagText(String sStartTag, String sXml) {

    String sInnerXml = "";
    try {
        sInnerXml =
            sXml.substring(sXml.indexOf(sStartTag) + sStartTag.length(),
                sXml.indexOf("</" + sStartTag));
        sInnerXml =
            sInnerXml.substring(sInnerXml.indexOf(">") + 1, sInnerXml.length());
    }

    catch (Exception e) {
    }
    return sInnerXml;
}
/**
 * Expects name="value" with nothing between the name, '=' and the quote. Returns "" when the
 * name is missing or no closing quote follows.
 */
public static String extractAttribute(String attributeName, String tagXML) {
	String res = "";
	int nameLength = attributeName.length();
	if (tagXML.indexOf(attributeName) < 0)
		return res;
	// Adding 2 skips the '=' and the opening quote.
	int startIdx = tagXML.indexOf(attributeName) + nameLength + 2;
	for (int i = startIdx; i < tagXML.length(); i++) {
		if (tagXML.charAt(i) == '"') {
			res = tagXML.substring(startIdx, i);
			break;
		}
	}

	return res;
}
}
