/*
 * Routes each text response from the server to a parser chosen by its numeric request ID, then
 * passes the parsed result into shared static state on MIDlet (friend list, message list, network
 * client) or into its callbacks. Parsing goes through TagParser for tag lists and single tags, and
 * through Validator for status checks, key/value tables and text decoding. handleResponse is the
 * only public entry point, and all other methods hang off its switch. Some handlers also drive
 * follow-up work: the telephone handler can trigger a deferred tile metadata request, and the
 * login handler reports the result before calling onLoginSuccess.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dispatches server responses to their handlers by request ID.
 */
public final class ResponseHandler {

    /**
     * Static, yet assigned through the constructor, so each new instance overwrites the one value
     * that every caller shares.
     */
    public static MIDlet midlet;

    // Constructor
    public ResponseHandler(MIDlet midlet) {
        this.midlet = midlet;
    }

    // Process Response based on ID
    public static void handleResponse(int requestId, String responseText) {
        MIDlet.logDebug("Handler.handleResponse: ID: " + requestId + " response: " + responseText);

        // IDs 71 to 73 share one handler that also receives the ID, so the signup callback knows
        // which check answered. ID 121 is accepted with no action, and any unknown ID is only
        // logged.
        switch (requestId) {

            case 4:
                handleSendMessage(responseText);
                return;

            case 54:
                handleSearchResponse(responseText);
                return;

            case 71:
            case 72:
            case 73:
                handleCheckResponse(requestId, responseText);
                return;

            case 110:
                handleLoginResponse(responseText);
                return;

            case 111:
                handleRetrieveLoginResponse(responseText);
                return;

            case 121:
                return;

            case 190:
                handleTelephoneResponse(responseText);
                return;

            case 211:
                handleNewUserResponse(responseText);
                return;

            default:
                MIDlet.logDebug("ERROR: Missing Handler for ID: " + requestId);
                return;
        }
    }

    private static void handleSendMessage(String response) {
        MIDlet.logDebug("handleSendMessage: " + response);
        // Only the message text depends on the check; both outcomes use the same OK label and
        // centered style on whatever screen is current.
        boolean valid = Validator.isOk(response);
        if (valid) {
            GameScreen.currentScreen.showMessage(LocalizedStrings.getString("messageSent"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        } else {
            GameScreen.currentScreen.showMessage(LocalizedStrings.getString("errorSendingMessage"), LocalizedStrings.getString("comOK"), "", MIDlet.centeredMessage);
        }

    }

    /**
     * Handle telephone list as it comes from the server
     * @param response The response string from the server
     */
    private static void handleTelephoneResponse(String response) {
        // A null result adds a test friend and then returns at the next check. An empty list
        // returns without touching the friend list.
        String[] list = TagParser.parseTagList("TelephoneUserResponse", response);
        if (list == null) {
            MIDlet.addTestFriend();
        }
        if ((list == null) || (list.length == 0)) {
            return;
        }
        String[] phones = new String[list.length];
        String[] aliases = new String[list.length];
        String[] ids = new String[list.length];
        // The first pass copies all three fields and counts entries whose alias is not "none". The
        // second pass packs those entries into exact-size arrays, keeping each phone and ID
        // aligned with its alias. Example: aliases a, none, b give count 2 and friend arrays
        // holding entries 0 and 2.
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            String teleph = TagParser.extractTagText("Telephone", list[i]);
            String alias = TagParser.extractTagText("Alias", list[i]);
            String id = TagParser.extractTagText("Id", list[i]);
            if (!alias.equals("none")) {
                count++;
            }
            phones[i] = teleph;
            aliases[i] = alias;
            ids[i] = id;
        }
        String[] friendPhones = new String[count];
        String[] friendAliases = new String[count];
        String[] friendIds = new String[count];

        // Keep only the entries that have an alias
        for (int i = 0, j = 0; i < list.length; i++) {
            if (!aliases[i].equals("none")) {
                friendPhones[j] = phones[i];
                friendAliases[j] = aliases[i];
                friendIds[j] = ids[i];
                j++;
            }
        }
        // The old list is cleared only when at least one aliased entry arrived; if every alias is
        // "none", the existing friends stay.
        if (count > 0) {
            MIDlet.friendList.reset();
        }
        for (int j = 0; j < friendPhones.length; j++) {
            TextRecord friend = new TextRecord();
            // Alias goes to alias and telephone goes to phone.
            friend.alias = friendAliases[j];
            friend.id = friendIds[j];
            friend.phone = friendPhones[j];
            MIDlet.friendList.addNode(friend);
        }

        // A tile request waiting on this response is cleared before it is issued, so it runs once.
        if (MIDlet.networkClient.tileRequestPending) {
            MIDlet.networkClient.tileRequestPending = false;
            MIDlet.networkClient.requestTileMetadata(4);
        }
    }

    private static void handleSearchResponse(String response) {


        // Parsed labels are appended to the existing messages, not replacing them. The dirty mark
        // happens only when something parsed, while the flush, repaint and panel refresh always
        // run.
        LabelElement[] elements = parseGeoData(response);
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                MIDlet.messageList.addNode(elements[i]);
            }
            HomePanel.markDirty();

        }
        
        MIDlet.gameCanvas.flushGraphics();
        MIDlet.gameCanvas.repaint();

        MIDlet.homePanel.refreshPanel();

    }

    private static void handleRetrieveLoginResponse(String response) {
        boolean valid = Validator.isOk(response);
        MIDlet.onEmailResult(valid);
    }

    private static void handleCheckResponse(int screenId, String response) {
        boolean valid = false;
        // Any occurrence of "true" anywhere in the text counts as a pass.
        int i = response.indexOf("true");
        if (i > -1) {
            valid = true;
        }
        MIDlet.handleSignupResponse(screenId, valid);
    }

    private static void handleNewUserResponse(String response) {
        MIDlet.logDebug("NewUserResponse: " + response);
        Hashtable t = Validator.parseResponse(response);

        String errorCode = "ErrorCode";
        int code = 0;
        try {
            // A missing or non-numeric ErrorCode throws here and is swallowed, so the signup
            // result then gets code 0.
            code = Integer.parseInt(t.get(errorCode).toString());
        } catch (Exception e) {
        }
        MIDlet.logDebug("    loop through the results");
        MIDlet.handleSignupResult(code);


    }

    /**
     * Returns null when the response has no GenericMessage tag or no label was collected. An
     * exception in any message, such as an unparsable Lat or Lon, ends the whole loop, but labels
     * already added are still returned.
     */
    private static LabelElement[] parseGeoData(String response) {
        MIDlet.logDebug("parseGeoDataResponse: response: " + response);
        Vector v = new Vector();

        if (response.indexOf("GenericMessage") > -1) {
            try {
                String messages[] = TagParser.parseTagList("GenericMessage", response);

                for (int i = 0; i < messages.length; i++) {

                    LabelElement label = new LabelElement(0);
                    label.id = TagParser.extractTagText("Id", messages[i]);
                    String category = TagParser.extractTagText("Category", messages[i]);
                    // A category that is not numeric gives category -1.
                    int index = -1;
                    try {
                        index = Integer.parseInt(category);
                    } catch (Exception e) {
                    }
                    label.category = index;

                    label.provider = TagParser.extractTagText("ContentProvider", messages[i]);
                    label.latitude = Double.parseDouble(TagParser.extractTagText("Lat", messages[i]));
                    label.longitude = Double.parseDouble(TagParser.extractTagText("Lon", messages[i]));

                    // The nil markers are checked as raw substrings, so a field marked nil keeps
                    // its default value in the label.
                    if (messages[i].indexOf("Sponsor i:nil") == -1) {
                        label.sponsor = TagParser.extractTagText("Sponsor", messages[i]);
                    }
                    if (messages[i].indexOf("Telephone i:nil") == -1) {
                        label.sponsor = TagParser.extractTagText("Telephone", messages[i]);
                    }
                    if (messages[i].indexOf("<DateCreated/>") == -1) {
                        label.created = TagParser.extractTagText("DateCreated", messages[i]);
                    }

                    label.subject = Validator.decodeText(TagParser.extractTagText("Title", messages[i]));

                    label.body = Validator.decodeText(TagParser.extractTagText("Summary", messages[i]));

                    // A nil user name falls back to the content provider as the sender.
                    if (messages[i].indexOf("<UserName i:nil=") > -1) {
                        label.sender = label.provider;
                    } else {
                        label.sender = TagParser.extractTagText("UserName", messages[i]);
                    }
                    v.addElement(label);

                }
            } catch (Exception ex) {
                System.out.println("ERROR reading message in response: " + ex.toString());
            }
        }
        if (v.size() > 0) {
            LabelElement[] list = new LabelElement[v.size()];
            for (int i = 0; i < v.size(); i++) {
                list[i] = (LabelElement) v.elementAt(i);
            }
            return list;
        }
        return null;
    }

    private static void handleLoginResponse(String response) {

        Hashtable t = Validator.parseResponse(response);
        // Coordinates default to 0 when a value is absent or unparsable; the failure is printed
        // and the login continues.
        double lat = 0;
        double lon = 0;
        try {
            lat = Double.parseDouble(t.get("Lat").toString());
        } catch (Exception e) {
            System.out.println("Parse error in extracting Lat");
        }

        try {
            lon = Double.parseDouble(t.get("Lon").toString());
        } catch (Exception e) {
            System.out.println("Parse error in extracting Lon");
        }
        // A literal "null" language is treated like a missing one. SignupCompleted is true only
        // for the exact text "true".
        String language = t.get("Lang") != null && !t.get("Lang").toString().equals("null") ? t.get("Lang").toString() : null;
        boolean signupCompleted =t.get("SignupCompleted") != null && t.get("SignupCompleted").toString().equals("true") ? true : false;
        boolean isPremium = t.get("IsPremium") != null ? t.get("IsPremium").toString().equals("true") : false;

        // The login result is delivered before the network client is told that login succeeded.
        MIDlet.onLoginResult(t.get("Sid").toString(), t.get("NickName").toString(), lat, lon,
                t.get("Version").toString(), signupCompleted);

        MIDlet.networkClient.onLoginSuccess();
    }
}
