import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of the app's core that need no running app: splitting on a delimiter and the text table. */
public class CoreRulesTest {

    @Test
    public void emptyFieldsAreKeptWhenSplitting() {
        assertArrayEquals(new String[] {"a", "b"}, GameMidlet.splitString("a|:|b|:|", "|:|"));
        assertArrayEquals(new String[] {"", "b", "c"}, GameMidlet.splitString("|:|b|:|c", "|:|"));
        assertArrayEquals(new String[] {"a", "", "c"}, GameMidlet.splitString("a|:||:|c", "|:|"));
    }

    @Test
    public void theInviteIntroIsFoundByItsKey() {
        LocalizedStrings.initDefaults();
        LocalizedStrings.fillCache();
        assertEquals(LocalizedStrings.selectFriendsInviteIntro, LocalizedStrings.getString("selectFriendsInviteIntro"));
    }
}
