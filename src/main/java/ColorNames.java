/**
 * The shared texts that LocalizedStrings.initDefaults fills in, and the colour names that the
 * <c name> markup may use instead of a number (matched ignoring case).
 */
public class ColorNames {

    public static String[] names = {
            "black", "white", "red", "green", "blue", "yellow", "cyan", "magenta",
            "gray", "grey", "darkgray", "lightgray", "orange", "brown", "pink", "purple"
    };
    public static int[] values = {
            0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF,
            0x808080, 0x808080, 0x404040, 0xC0C0C0, 0xFF8000, 0x804000, 0xFFC0C0, 0x800080
    };

    // Command labels and common texts, set by LocalizedStrings.initDefaults
    public static String ok;
    public static String cancel;
    public static String back;
    public static String select;
    public static String confirmQuit;
    public static String wait;
    public static String yes;
    public static String no;
    public static String options;
    public static String quit;
    public static String search;
    public static String searching;
    public static String send;

    // Tell a friend (SMS invitation), set by LocalizedStrings.initDefaults
    public static String tellFriendDefaultNum;
    public static String tellFriendTitle;
    public static String tellFriendConf;
    public static String tellFriendFail;
    public static String tellFriendError;
    public static String tellFriendEnterNumber;
    public static String tellFriendChooseName;
    public static String tellFriendEnterAtleastOne;
    public static String tellFriendEnterAtleastOneNo;
    public static String tellFriendComment;
    public static String tellFriendCommentLabel;
    public static String tellFriendCommentLink;
    public static String smsWrap1;
    public static String smsWrap2;
    public static String tellFriendBookInst;
    public static String tellFriendSearchResult;
    public static String tellFriendBookLabel;
    public static String tellFriendNumberLabel;
    public static String tellFriendNumberLabelOnly;
    public static String tellFriendWaitWhileSending;
    public static String noMatchesFound;
    public static String smsInvite;

    // Download, set by LocalizedStrings.initDefaults
    public static String download;
    public static String downloadError;
    public static String update;
    public static String downloading;

    // The last server error text, set by GeoDownloadPanel
    public static String errorText;

    public static String alertOkLabel = "OK";
    public static String closeLabel = "Close";
    // Labels of the text box commands (back and confirm) and of the left key while typing
    public static String textBoxBackLabel = "Back";
    public static String textBoxOkLabel = "OK";
    public static String typingLeftLabel = "OK";
}
