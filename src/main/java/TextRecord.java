/*
 * Stores an id and three strings, alias, title and phone, as a list element. writeTo writes them
 * with writeUTF in that fixed order, and readFrom must read them in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TextRecord extends Element {
    public String alias;
    public String title;
    public String phone;

    public TextRecord() {
        // Empty strings rather than null, since writeUTF throws on null.
        this.alias = "";
        this.title = "";
        this.phone = "";
    }

    public final void writeTo(DataOutputStream dout) throws Exception {
        dout.writeUTF(this.id);
        dout.writeUTF(this.alias);
        dout.writeUTF(this.title);
        dout.writeUTF(this.phone);
    }

    public static Element readFrom(DataInputStream din) throws Exception {
        TextRecord node = new TextRecord();
        node.id = din.readUTF();
        node.alias = din.readUTF();
        node.title = din.readUTF();
        node.phone = din.readUTF();
        return node;
    }
}
