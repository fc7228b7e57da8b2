import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TextRecord extends Element {
    public String address;
    public String title;
    public String details;

    public TextRecord() {
        this.address = "";
        this.title = "";
        this.details = "";
    }

    /**
     * Field order must match readFrom. writeUTF throws on a null field or on a string above 65535
     * encoded bytes.
     */
    public final void writeTo(DataOutputStream dout) throws Exception {
        dout.writeUTF(this.id);
        dout.writeUTF(this.address);
        dout.writeUTF(this.title);
        dout.writeUTF(this.details);
    }

    public static Element readFrom(DataInputStream din) throws Exception {
        TextRecord node = new TextRecord();
        node.id = din.readUTF();
        node.address = din.readUTF();
        node.title = din.readUTF();
        node.details = din.readUTF();
        return node;
    }
}
