/*
 * Checks the pure helpers that server exchanges rest on: Validator building JSON request bodies
 * and reading replies and language-file lines, TagParser splitting replies by tag, GeoCollection
 * keeping one element per id and surviving a write and read, and SmsSender delivering each message
 * with its own number. Each test builds its input inline and asserts on return values. Only the
 * SMS test touches the file system, through a temp file named in the stub.smsOut system property.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** The rules that every server exchange rests on: request bodies, reply parsing and the element lists. */
public class ProtocolTest {

    @Test
    public void postBodiesAreJsonObjects() {
        // The password 1"2 comes out as 1\"2, so a quote inside a value is escaped and cannot end
        // the JSON string early.
        assertEquals("{\"UserName\":\"600111222\",\"Password\":\"1\\\"2\"}",
                Validator.buildJson(new String[] {"UserName", "Password"}, new String[] {"600111222", "1\"2"}));
        // With one key and several values the body holds a single JSON array of strings.
        assertEquals("{\"Telephone\":[\"600\",\"700\"]}", Validator.buildJson("Telephone", new String[] {"600", "700"}));
    }

    @Test
    public void repliesAreReadByTag() {
        String reply = "<ArrayOfTelephoneUserResponse><TelephoneUserResponse><Telephone>600</Telephone><Alias>Ana</Alias>"
                + "</TelephoneUserResponse><TelephoneUserResponse><Telephone>611</Telephone><Alias>none</Alias>"
                + "</TelephoneUserResponse></ArrayOfTelephoneUserResponse>";
        // One string comes back per TelephoneUserResponse element, in document order, so items[1]
        // is the user with 611.
        String[] items = TagParser.parseTagList("TelephoneUserResponse", reply);
        assertEquals(2, items.length);
        assertEquals("611", TagParser.extractTagText("Telephone", items[1]));
        // A tag that never occurs gives null, not an empty array.
        assertNull(TagParser.parseTagList("Poi", reply));

        // parseResponse maps each child tag to its text, so a tag absent from the reply, such as
        // Version, reads as null.
        Hashtable login = Validator.parseResponse("<LoginResponse><Lat>40.5</Lat><Sid>s1</Sid><NickName>Ana</NickName></LoginResponse>");
        assertEquals("s1", login.get("Sid"));
        assertEquals("40.5", login.get("Lat"));
        assertNull(login.get("Version"));
        assertEquals("Tom & Jerry <3", Validator.decodeText("Tom &amp; Jerry &lt;3"));
    }

    @Test
    public void languageFileLinesSplitAtTheFirstEquals() {
        // Of the raw lines, the blank one is dropped and the spaces around the second are trimmed,
        // leaving two.
        String[] lines = Validator.trimLines(Validator.splitLines("a=b=c\r\n\n  comOK = Aceptar \r\n"));
        assertEquals(2, lines.length);
        // splitPair cuts only at the first '=', so "b=c" stays whole as the value.
        assertArrayEquals(new String[] {"a", "b=c"}, Validator.splitPair(lines[0]));
        assertArrayEquals(new String[] {"comOK", "Aceptar"}, Validator.splitPair(lines[1]));
    }

    @Test
    public void listsKeepOneElementPerId() {
        // Four adds of two ids leave two elements: an id already present is not added again.
        GeoCollection list = new GeoCollection();
        list.addNode(element("1"));
        list.addNode(element("2"));
        list.addNode(element("1"));
        list.addNode(element("2"));
        assertEquals(2, list.countItems());
        // Removing "1" moves "2" to index 0, and "1" may then be added back.
        list.removeByKey("1");
        assertEquals("2", list.getAt(0).id);
        list.addNode(element("1"));
        assertEquals(2, list.countItems());
        list.reset();
        list.addNode(element("2"));
        assertEquals(1, list.countItems());
        list.removeFar(); // without a map centre every element is far
        // Whether or not removeFar dropped "2", adding it again must leave exactly one element.
        list.addNode(element("2"));
        assertEquals(1, list.countItems());
    }

    @Test
    public void anEmptyStoredListReadsBackEmpty() throws Exception {
        // An empty list written to a stream and read into a fresh list must give zero items, not
        // fail on the empty data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new GeoCollection().write(new DataOutputStream(bytes));
        GeoCollection list = new GeoCollection();
        list.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(0, list.countItems());
    }

    @Test
    public void eachSmsGoesToItsOwnNumberWithItsOwnText() throws Exception {
        File out = File.createTempFile("sms", ".txt");
        // The file is deleted so the wait loop below can tell when the stub has created it.
        out.delete();
        System.setProperty("stub.smsOut", out.getPath());
        SmsSender sender = new SmsSender();
        sender.send("600111222", "one"); // two sends in a row, as the invites and the log make
        sender.send("611222333", "two");
        // Sends may finish later, so the loop checks every 50 ms, for up to five seconds, until
        // both lines are there.
        long end = System.currentTimeMillis() + 5000;
        while ((!out.exists() || Files.readAllLines(out.toPath()).size() < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<String> lines = Files.readAllLines(out.toPath());
        // Sorted because the two lines may be written in either order.
        lines.sort(null);
        assertEquals(Arrays.asList("600111222\tone", "611222333\ttwo"), lines);
    }

    /**
     * Only the id is set, which is all the id-keyed list needs.
     */
    private static Element element(String id) {
        Element e = new Element();
        e.id = id;
        return e;
    }
}
