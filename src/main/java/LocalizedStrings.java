/*
 * Holds the app's user-facing strings as static fields and copies them into a shared Hashtable
 * that getString reads by key. initDefaults assigns the common labels, which are inherited static
 * fields rather than fields declared here. fillCache then copies both those and this class's own
 * fields into cache, so initDefaults has to run first for those entries to hold its values.
 * setCache can swap in another Hashtable wholesale, and getString reads that table from then on.
 * Lookups use string keys that do not always match the field names, so callers must use each key
 * exactly as fillCache writes it.
 */
import java.util.Hashtable;

/**
 * Every member is static, and final blocks subclassing, so the class is used only through its
 * name.
 */
public final class LocalizedStrings extends ColorNames {

    /**
     * Every field here is public, static and non-final, so code can reassign it. getString only
     * sees a new value after fillCache copies it in again. This one is cached under the key
     * smsNumberPrefix.
     */
    public static String smsNumberPrefix = "+34";
    /**
     * Holds non-ASCII characters and is cached under testUTF8, not testUtf8. Hashtable compares
     * String keys with equals, which is case-sensitive, so getString("testUtf8") returns an empty
     * string.
     */
    public static String testUtf8 = "¿Siempre Mañana?";

    // Notification Messages
    public static String compose = "New message";
    public static String messageCreated = "Created";
    public static String messageView = "Message view";
    public static String rememberPinCode = "Remember Pin Code";
    public static String welcome = "Welcome";

    public static String mapView = "Map view";
    public static String loggingIn = "Logging In...";
    public static String lookingUpUsers = "Looking Up...";
    public static String sendingMessage = "Sending...";
    public static String checkingForMessages = "Getting Messages...";
    public static String checkingForContacts = "Getting Contacts...";
    public static String verifyingData = "Verifying data";

    /**
     * The + joins here are between literals only, so they form one compile-time constant string.
     * Edits just need to keep the <br> separators between entries.
     */
    public static String helpText = "Short cut keys: <br><br>0 - Show / hide " +
            "messages.<br>* - Zoom In<br># - Zoom out.<br>5 - Show the " +
            "current location.<br>8 - Set default location <br>" +
            " 9 - Show / hide header and soft key bar" +
            " <br>6 - Switch language to Spanish<br>";
    public static String selectCategory = "Choose";
    public static String forgotPin = "Forgot PIN";
    public static String setDefaultLocation = "Set Location";
    public static String addFriendsDisabledText = "The Add Friends" +
            " feature is disabled for the current this release of" +
            " the beta applcation. Friends can only be added by" +
            " invitation until further notice. ";

    /**
     * The <c ...> ... </c> wrapper is kept verbatim in the cached value, and the aboutText entry
     * in fillCache uses the same wrapper.
     */
    public static String loginIntro = "<c 0x5d6061>Login or register as a new user:</c>";
    public static String loginInfo = "In order to use GeoMe you need to be" +
            " a registered user.  Registration is free and we will not distribute" +
            " your information to any third parties.";
    public static String loginError = "User tel or PIN did not match. Please" +
            " check the details again.";

    public static String welcomeTitle = "Welcome";
    /**
     * One long concatenated literal with <br> for line breaks and <br><br> between sections. It
     * goes into cache unchanged under welcomeMessage.
     */
    public static String welcomeMessage = "Welcome to GeoMe. <br>You can now" +
            " leave Geo notes anywhere in the world for your friends to discover." +
            " <br><br>GeoNotes are messages left in locations on the map and can" +
            " be public (visible to all) or private (only visible to a friend " +
            "you select). <br><br>GeoNotes:<br> Create a public Geonote by " +
            "selecting Actions > GeoNote and set the subject and write the " +
            "message. Next select the category to tag the message, and finally " +
            "set the location. <br>To create a private GeoNote to a friend select" +
            " Actions > Geonote and select a friend. Then set the subject and write" +
            " the message, then set the location and send. They will receive the" +
            " message when they are near that location while using GeoMe." +
            "<br><br>Search:<br>Select Actions > Search to find GeoNotes written" +
            " by other users around you. Every public GeoNote has a category and the" +
            " search will show all the notes in that category in a radius of 2km from" +
            " the map you are viewing.<br><br>Adding Friends: <br>Search through your mobile" +
            " phone address book to find and add new friends. Tip: you can use the keypad" +
            " to select the first letter so that you don’t have to scroll through the full" +
            " list. For example press 9 twice to get to X in your list. If your friend is not" +
            " found in the GeoMe database as a member, then you can send an SMS to invite" +
            " them.<br><br>Go To... <br>You can look at the map anywhere in the world by" +
            " selecting Actions > Go To.. and by typing the street name and number, the city" +
            " or town and the country and search. This will quickly bring you to where ever" +
            " you want, so that you can leave GeoNotes in any place in the world.<br><br>More:<br>In addition to GeoNotes" +
            " there is more to discover.<br><br>On the map you will find icons that show messages" +
            " left by other users from 11870.com. These are reviews made by the members of the web" +
            " site.<br><br> Wikipedia (see geonames.com) icons show information about monuments" +
            " and important points of interest all over the world. Explore the area around you and" +
            " discover a wealth of history only a short walk away.<br><br>See the Help in the Actions" +
            " pop up menu for more information.";

    public static String newUser = "New User";
    public static String newUserSignup = "Create New User";
    public static String returningUser = "Login";
    public static String signup = "Sign up";
    public static String login = "Login";
    public static String username = "Phone Number";
    public static String pinCode = "Pin Code";
    public static String info = "Info";
    public static String geoName = "GeoName";
    public static String email = "Email";
    public static String countryCode = "Country code";
    public static String inbox = "Inbox";
    public static String searchResults = "Search Results";
    /**
     * The field name is spelled in full, but fillCache stores it under pointsOfInterst, so a
     * lookup must use that spelling.
     */
    public static String pointsOfInterest = "Points of Interest";

    public static String loadingMap = "Loading Local Data...";
    public static String waitingGps = "Waiting for GPS...";
    public static String loading = "Loading...";
    public static String friendAdd = "Add";
    public static String friendSendMessage = "Send GeoNote";
    public static String friendDelete = "Remove";
    public static String friendBlock = "Block";
    public static String friendRemoved = "The user has been removed from your" +
            " list of friends";
    public static String friendRemoveError = "Server Error: There was an error when" +
            " attempting to remove the user";

    public static String getLocationInstructions = "Enter a street and city in" +
            " the following format:  street name, city, country";
    public static String noLocation = "GeoMe does not yet have a GPS location." +
            " Please wait for confirmation of GPS, then retry";
    public static String gpsAvailable = "GPS coordinates are now available. Please" +
            " retry";
    public static String noContactsFound = "GeoMe could not find any contacts in" +
            " your phone's address book";
    public static String addFriendsQuestion = "You do not have any friends in" +
            " your buddy list.  Would you like to add some now?";
    public static String inviteFriends = "Invite";
    public static String selectFriendsAddIntro = "Select the people you would" +
            " like to add to your GeoMe friend list:";
    public static String selectFriendsInviteIntro = "The following people are" +
            " not yet GeoMe users. Select the people you would like to SMS" +
            " an invite for GeoMe:";

    public static String sendingSms = "Sending SMS";
    /**
     * Leading and trailing spaces let it sit between two counts: "2" + outOf + "5" gives "2 of 5".
     */
    public static String outOf = " of ";

    public static String noFriendsSelected = "You must select friends to add";
    public static String noFriendsAdded = "None of your selected friends were" +
            " found in our user list";
    /**
     * Starts with a space so a count can go in front: 1 + this reads "1 friend was found and has
     * been added...". friendsAddedPlural has the same shape, so 3 + it reads "3 friends were
     * found...".
     */
    public static String friendsAddedSingular = " friend was found and has been" +
            " added to your GeoMe user list";
    public static String friendsAddedPlural = " friends were found and have been" +
            " added to your GeoMe user list";
    public static String fillInAllFields = "Please fill in all fields";
    public static String retrievingContacts = "Retrieving phone contact list /|n .";
    public static String noFriends = "You have not added any friends to your" +
            " GeoME friend list. Return to the start page and select Options ->" +
            " Add Friends";

    public static String skip = "Skip";

    // Message Page
    public static String noMessages = "You do not have any messages at this location";
    public static String from = "From: ";
    public static String to = "To: Public (or select a friend)";
    public static String enterMessage = "Select here to enter message";
    /**
     * The trailing space lets a subject be appended directly, so re + "Lunch" gives "Re: Lunch";
     * fwd works the same way.
     */
    public static String re = "Re: ";
    public static String fwd = "Fwd: ";
    public static String messageSent = "Your message has been sent";
    public static String errorSendingMessage = "Error sending message";
    public static String newMessage = "New Message";
    public static String message = "Message";
    public static String subject = "Subject";
    public static String optionalKeyWord = "Optional Keyword:";
    /**
     * Shaped to wrap a count together with newMessageSingular or newMessagePlural: "You have " + 4
     * + " new messages" reads "You have 4 new messages".
     */
    public static String newMessageStart = "You have ";
    public static String newMessageSingular = " new message";
    public static String newMessagePlural = " new messages";

    // Generic | Messages |
    public static String actions = "Actions";
    public static String reply = "Reply";
    public static String forward = "Forward";
    public static String delete = "Delete";
    public static String callback = "Callback!";
    public static String zoomIn = "Zoom In";
    public static String panning = "Panning";

    // Page Menu Options (context menu)
    public static String getPublic = "Search";
    public static String composePrivate = "GeoNote";
    public static String composePublic = "Compose Public";
    public static String friends = "Friends";
    /**
     * addFriends and add carry the same text as friendAdd but are separate cache keys, so each can
     * be replaced on its own.
     */
    public static String addFriends = "Add";
    public static String add = "Add";

    // Dialogs
    public static String confirmDelete = "Are you sure you want to delete this friend? ";
    public static String confirmBlock = "Are you sure you want to block this friend? ";
    public static String selectLocation = "Select Location";

    // Settings Stuff
    public static String setHomeLocation = "Set Home";
    public static String newVersionAlert = "A newer version of GeoMe is now available for download. Please update. ";
    public static String errorNoLocationSet = "ERROR: No location has been set.";
    public static String setLocation = "Go to ...";
    public static String help = "Help";

    // String Signup
    public static String newSignupCountryCode = "Enter the country code";
    /**
     * Begins with <br>, unlike the other signup prompts, so it renders with a break before it
     * wherever <br> is honoured.
     */
    public static String newSignupTel = "<br>Enter your mobile phone number";
    /**
     * The 3 and 24 limits exist only in this text; nothing in this class checks a name's length.
     */
    public static String newSignupName = "Enter you name or an alias (min 3 letters, max 24)";
    public static String newSignupEmail = "Enter valid email (required to get your PIN)";
    public static String completeUserSignup = "Login to mapnotes.example and complete your user signup to access this feature";
    public static String enterEmail = "Enter your email address";
    public static String verifyingEmail = "Verifying your email... ";
    public static String emailFormatError = "Email address is not valid. Please check again.";
    public static String emailNotFound = "Your email was not found in our database. If you have already signed up, please check it again carefully that it is this account that was used in the signup process.";
    public static String emailHasBeenSent = "An email has been sent to your account with your PIN.";
    public static String dataIncomplete = "You have not completed all the necessary data.";

    public static String invalidCountryCode = "Country Code not valid";
    public static String invalidEmailFormat = "Email not valid format.";
    public static String noCountryCode = "No country code entered";
    public static String noPhoneNumber = "No phone number entered";
    public static String phoneNumberTooShort = "Phone number too short";
    public static String noGeoName = "No GeoName entered";
    public static String noEmail = "No email entered";

    //New user action message stuff
    public static String selectCategoryIntroGet = "Then select a category:";
    public static String selectCategoryIntroSend = "Select the category to send:";


    /**
     * Sets inherited static fields: common labels, the SMS widget texts and the download texts.
     * fillCache reads these fields, so calling it before this method stores whatever they held
     * earlier, and Hashtable.put throws NullPointerException for any that is still null. Several
     * are set to empty strings, which getString returns just as it does for a missing key.
     */
    public static void initDefaults() {
        // The assignment near the end of this method overwrites this one, so only the later text
        // ever reaches fillCache.
        downloadError = "Connection Error  /|n /|n Please check your GPRS settings and try again later.";
        ok = "OK";
        cancel = "Cancel";
        back = "Back";
        select = "Select";
        confirmQuit = "Are you sure you want to quit?";
        wait = "Please wait...";
        yes = "Yes";
        no = "No";
        options = "Options";
        quit = "Quit";
        search = "Search";
        searching = "Searching...";
        send = "Send";
        tellFriendDefaultNum = "";
        tellFriendTitle = "";
        tellFriendConf = "Your SMS has been sent.";
        tellFriendFail = "Your SMS could not be sent.";
        tellFriendError = "GeoMe was unable to access your phone's contact list. /|n" +
                " Please check your security settings and restart the application";
        tellFriendEnterNumber = "PHONE NO.";
        tellFriendChooseName = "SEARCH CONTACT";
        tellFriendEnterAtleastOne = "You must enter atleast one character";
        tellFriendEnterAtleastOneNo = "You need to enter a number";
        tellFriendComment = "";
        tellFriendCommentLabel = "";
        tellFriendCommentLink = "";
        smsWrap1 = "1";
        smsWrap2 = "2";
        tellFriendBookInst = "Send the test sms to your friends.";
        tellFriendSearchResult = "Search Result";
        tellFriendBookLabel = "SEARCH CONTACTS";
        tellFriendNumberLabel = "INSERT NO.";
        tellFriendNumberLabelOnly = "ENTER NUMBER";
        tellFriendWaitWhileSending = "Sending...";
        noMatchesFound = "No entries were found matching your search";
        smsInvite = "Get Geo Me. http://mobile.mapnotes.example/app/";
        download = "Download";
        // This is the value downloadError keeps once the method returns; fillCache stores it under
        // the key downloadError.
        downloadError = "Connection error. Check your GPRS settings and try again.";
        update = "Update";
        downloading = "Downloading...";
    }
    /**
     * Maps an index to a two-letter code: 0 gives EN, 1 gives ES, 2 gives CA. Any other value,
     * such as -1 or 3, matches no case, falls through to the final return and also gives EN, so
     * the result can't tell an unknown index from 0.
     */
    public static String getLanguageCode(int languageIndex) {
        switch (languageIndex) {
            case 0:
                return "EN";
            case 1:
                return "ES";
            case 2:
                return "CA";
        }

        return "EN";
    }




    // Hash table to hold all the above localized variables
    public static Hashtable cache = new Hashtable();

    /**
     * Returns the cached text for key, or an empty string. A missing key makes get return null. A
     * null key or a null cache makes Hashtable throw NullPointerException, and a non-String value
     * makes the cast throw ClassCastException. Both exceptions are caught here: the stack trace is
     * printed and value keeps its initial empty string. Callers never get null, but they cannot
     * tell a missing key from one mapped to an empty string, such as error_301.
     */
    public static String getString(String key) {
        String value = "";
        try {
           value = (String) cache.get(key);
        } catch (Exception ex) {
           ex.printStackTrace();
        }

        // Handles the absent-key case, where get returns null without throwing.
        if (value == null)
           value = "";

        return value;
    }

    /**
     * Replaces the reference instead of copying entries, so getString reads serverCache directly,
     * and later changes to that table show up. Keys that only fillCache adds, such as about or
     * error_102, are found only if serverCache holds them itself. Calling fillCache afterwards
     * writes this class's values into serverCache, overwriting entries with the same keys. Passing
     * null makes every getString return an empty string through the caught exception.
     */
    public static void setCache(Hashtable serverCache) {
        cache = serverCache;
    }

    /**
     * Copies the current value of each field into cache under its key. It also adds literal
     * entries with no backing field (about, aboutText, messageTooLong, connectionTimeout and the
     * error_ codes), which can be read only through getString. put replaces an existing key, so a
     * second call refreshes entries after fields change, and keys already in the table but not
     * listed here are left as they were.
     */
    public static void fillCache() {
        // Add all localized variables to hastable

        cache.put("smsNumberPrefix", smsNumberPrefix);
        cache.put("testUTF8", testUtf8);

        // Notification Messages
        cache.put("compose", compose);
        cache.put("messageCreated", messageCreated);
        cache.put("messageView", messageView);
        // The key is remember, not rememberPinCode, so a lookup by the field name finds nothing.
        cache.put("remember", rememberPinCode);
        cache.put("welcome", welcome);
        cache.put("mapView", mapView);
        cache.put("loggingIn", loggingIn);
        cache.put("lookingUpUsers", lookingUpUsers);
        cache.put("sendingMessage", sendingMessage);
        cache.put("checkingForMessages", checkingForMessages);
        cache.put("checkingForContacts", checkingForContacts);

        cache.put("helpText", helpText);
        cache.put("about", "About");
        // A literal value with no field behind it, so it can be changed only here or through a
        // table passed to setCache.
        cache.put("aboutText", "<c 0x5d6061>About GeoMe<br><br>Version: " +
                "APP_VERSION <br><br>2009 Example Software S.L." +
                "<br>See the web site www.mapnotes.example for more information. " +
                "<br><br>For support, support@mapnotes.example</c>");
        cache.put("selectCategory", selectCategory);
        cache.put("forgotPin", forgotPin);

        cache.put("addFriendsDisabledText", addFriendsDisabledText);

        // Login screen
        cache.put("loginIntro", loginIntro);
        cache.put("loginInfo", loginInfo);
        cache.put("loginError", loginError);

        cache.put("welcomeTitle", welcomeTitle);
        cache.put("welcomeMessage", welcomeMessage);

        // user screen
        cache.put("newUser", newUser);
        cache.put("newUserSignup", newUserSignup);
        cache.put("returningUser", returningUser);
        cache.put("signup", signup);
        cache.put("login", login);
        cache.put("username", username);
        cache.put("pinCode", pinCode);
        cache.put("info", info);
        cache.put("geoName", geoName);
        cache.put("email", email);
        cache.put("countryCode", countryCode);
        cache.put("inbox", inbox);
        cache.put("searchResults", searchResults);
        // Stored as pointsOfInterst; getString("pointsOfInterest") returns an empty string.
        cache.put("pointsOfInterst", pointsOfInterest);


        // Map screen
        cache.put("loadingMap", loadingMap);
        // The key is waitingGPS in capitals while the field is waitingGps; lookups must use the
        // capitalised form.
        cache.put("waitingGPS", waitingGps);
        cache.put("loading", loading);
        cache.put("friendAdd", friendAdd);
        cache.put("friendSendMessage", friendSendMessage);
        cache.put("friendDelete", friendDelete);
        cache.put("friendBlock", friendBlock);
        cache.put("friendRemoved", friendRemoved);
        cache.put("friendRemoveError", friendRemoveError);

        cache.put("getLocationInstructions", getLocationInstructions);
        cache.put("noLocation", noLocation);
        cache.put("gpsAvailable", gpsAvailable);


        // Add friends screen
        cache.put("noContactsFound", noContactsFound);
        cache.put("addFriendsQuestion", addFriendsQuestion);
        cache.put("inviteFriends", inviteFriends);
        cache.put("selectFriendsAddIntro", selectFriendsAddIntro);
        cache.put("selectFriendsInviteIntro", selectFriendsInviteIntro);
        // The key is sendingSMS, capitalised unlike the field sendingSms.
        cache.put("sendingSMS", sendingSms);
        cache.put("outOf", outOf);
        cache.put("noFriendsSelected", noFriendsSelected);
        cache.put("noFriendsAdded", noFriendsAdded);
        cache.put("friendsAddedSingular", friendsAddedSingular);
        cache.put("friendsAddedPlural", friendsAddedPlural);
        cache.put("fillInAllFields", fillInAllFields);
        cache.put("retrievingContacts", retrievingContacts);
        cache.put("noFriends", noFriends);
        cache.put("skip", skip);

        // Message Page
        cache.put("noMessages", noMessages);
        cache.put("from", from);
        cache.put("to", to);
        cache.put("enterMessage", enterMessage);
        cache.put("re", re);
        cache.put("fwd", fwd);
        cache.put("messageSent", messageSent);
        cache.put("errorSendingMessage", errorSendingMessage);
        cache.put("newMessage", newMessage);
        cache.put("message", message);
        cache.put("subject", subject);
        cache.put("optionalKeyWord", optionalKeyWord);
        cache.put("newMessageStart", newMessageStart);
        cache.put("newMessageSingular", newMessageSingular);
        cache.put("newMessagePlural", newMessagePlural);

        // Generic
        cache.put("actions", actions);
        cache.put("reply", reply);
        cache.put("forward", forward);
        cache.put("delete", delete);
        cache.put("callback", callback);
        cache.put("zoomIn", zoomIn);
        cache.put("panning", panning);

        // Page Menu Options
        cache.put("getPublic", getPublic);
        cache.put("composePrivate", composePrivate);
        cache.put("composePublic", composePublic);
        cache.put("friends", friends);
        cache.put("addFriends", addFriends);
        cache.put("add", add);
        // Dialogs
        cache.put("confirmDelete", confirmDelete);
        cache.put("confirmBlock", confirmBlock);
        cache.put("selectLocation", selectLocation);
        cache.put("setHomeLocation", setHomeLocation);
        cache.put("newVersionAlert", newVersionAlert);
        cache.put("errorNoLocationSet", errorNoLocationSet);
        cache.put("setLocation", setLocation);
        cache.put("help", help);

        // Data validation
        cache.put("newSignupCountryCode", newSignupCountryCode);
        cache.put("newSignupTel", newSignupTel);
        cache.put("newSignupName", newSignupName);
        cache.put("newSignupEmail", newSignupEmail);
        cache.put("completeUserSignup", completeUserSignup);
        cache.put("enterEmail", enterEmail);
        cache.put("verifyingEmail", verifyingEmail);
        cache.put("emailFormatError", emailFormatError);
        cache.put("emailNotFound", emailNotFound);
        cache.put("emailHasBeenSent", emailHasBeenSent);
        cache.put("dataIncomplete", dataIncomplete);

        // New user action message stuff
        cache.put("selectCategoryIntroGet", selectCategoryIntroGet);
        cache.put("selectCategoryIntroSend", selectCategoryIntroSend);
        // The 160-letter limit appears only in this text; this entry supplies the message and
        // checks no length.
        cache.put("messageTooLong", "Message too long. They are limited to 160 letters.");
        // Common Stuff
        cache.put("comOK", ok);
        cache.put("comCancel", cancel);
        cache.put("comBack", back);
        cache.put("comSelect", select);
        cache.put("confirmQuit", confirmQuit);
        cache.put("comWait", wait);
        cache.put("comYes", yes);
        cache.put("comNo", no);
        cache.put("comOptions", options);
        cache.put("comQuit", quit);
        cache.put("comSearch", search);
        cache.put("comSearching", searching);
        cache.put("comSend", send);


        // Tell a Friend SMS Widget
        cache.put("tellFriendDefaultNum", tellFriendDefaultNum);
        cache.put("tellFriendTitle", tellFriendTitle);
        cache.put("tellFriendConf", tellFriendConf);
        cache.put("tellFriendFail", tellFriendFail);
        cache.put("tellFriendError", tellFriendError);
        cache.put("tellFriendEnterNumber", tellFriendEnterNumber);
        cache.put("tellFriendChooseName", tellFriendChooseName);
        cache.put("tellFriendEnterAtleastOne", tellFriendEnterAtleastOne);
        cache.put("tellFriendEnterAtleastOneNo", tellFriendEnterAtleastOneNo);
        cache.put("tellFriendComment", tellFriendComment);
        cache.put("tellFriendCommentLabel", tellFriendCommentLabel);
        cache.put("tellFriendCommentLink", tellFriendCommentLink);
        cache.put("smsWrap1", smsWrap1);
        cache.put("smsWrap2", smsWrap2);
        cache.put("tellFriendBookInst", tellFriendBookInst);
        cache.put("tellFriendSearchResult", tellFriendSearchResult);
        cache.put("tellFriendBookLabel", tellFriendBookLabel);
        cache.put("tellFriendNumberLabel", tellFriendNumberLabel);
        cache.put("tellFriendNumberLabelOnly", tellFriendNumberLabelOnly);
        cache.put("tellFriendWaitWhileSending", tellFriendWaitWhileSending);
        cache.put("noMatchesFound", noMatchesFound);
        cache.put("smsInvite", smsInvite);

        // Download Manager
        cache.put("downloadTitle", download);
        // After initDefaults, this stores the later of its two assignments to downloadError.
        cache.put("downloadError", downloadError);
        cache.put("downloadNewVersion", update);
        cache.put("downloadInProgress", downloading);

        // Error codes
        cache.put("error_102", "Internal Error");
        cache.put("error_106", "Location required");
        cache.put("error_107", "Latitude and longitude required");
        cache.put("error_201", "Invalid username, please choose a different one.");
        cache.put("error_202", "Invalid password.");
        cache.put("error_203", "Invalid email, please check it again.");
        cache.put("error_204", "This email has been used in another user signup, please use a different address, or request the PIN.");
        cache.put("error_205", "Email address doesn't exist. Please verify that the domain of the email adress are correct.");
        cache.put("error_206", "Invalid email format.");
        cache.put("error_207", "Telephone country code not found. Please verify the number again.");
        cache.put("error_208", "UserName taken,  please change to another username.");
        cache.put("error_209", "Telephone number already registered. Please check the number or contact support to reset. ");
        // These six codes map to empty strings, so getString gives the same empty text for them as
        // for a code that isn't listed at all, such as error_999.
        cache.put("error_301", "");
        cache.put("error_302", "");
        cache.put("error_303", "");
        cache.put("error_304", "");
        cache.put("error_403", "");
        cache.put("error_404", "");
        // Ends with a colon and a space so further detail can be appended straight after it.
        cache.put("connectionTimeout", "Connection timeout: ");


        // Added after the error codes, but the order of put calls doesn't affect lookups, since a
        // Hashtable keeps no key order.
        cache.put("noPhoneNumber", noPhoneNumber);
        cache.put("noCountryCode", noCountryCode);
        cache.put("noGeoName", noGeoName);
        cache.put("noEmail", noEmail);
        cache.put("invalidCountryCode", invalidCountryCode);
        cache.put("invalidEmailFormat", invalidEmailFormat);
        cache.put("phoneNumberTooShort", phoneNumberTooShort);
        cache.put("verifyingData", verifyingData);

        // The last entry, stored under the same name as its field.
        cache.put("setDefaultLocation", setDefaultLocation);
    }
}
