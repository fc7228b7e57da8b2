/*
 * A message-style element with creation, sender, subject, body and sponsor strings, which it saves
 * to and restores from data streams. writeTo and create handle the same eleven values in the same
 * order. Position, provider and the on-screen and selected flags are not saved, so a created
 * element has the base defaults for them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LabelElement extends Element
{
    public String created;
    public String sender;
    public String subject;
    public String body;
    public String sponsor;
    
    /**
     * Field order must match create.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws Exception {
        // writeUTF fails on null and on text over 65535 encoded bytes. id must be assigned before
        // writing, since no constructor here sets it.
        dataOutputStream.writeUTF(this.id);
        dataOutputStream.writeInt(this.type);
        dataOutputStream.writeInt(this.category);
        dataOutputStream.writeUTF(this.created);
        dataOutputStream.writeUTF(this.sender);
        dataOutputStream.writeUTF(this.subject);
        dataOutputStream.writeUTF(this.body);
        dataOutputStream.writeUTF(this.sponsor);
        dataOutputStream.writeDouble(this.latitude);
        dataOutputStream.writeDouble(this.longitude);
        dataOutputStream.writeBoolean(this.read);
    }
    
    /**
     * Reads an element in the order writeTo wrote it.
     */
    public static Element create(final DataInputStream in) throws Exception {
        // The private constructor starts the strings as empty, but every value is then overwritten
        // from the stream.
        LabelElement element = new LabelElement();
        element.id = in.readUTF();
        element.type = in.readInt();
        element.category = in.readInt();
        element.created = in.readUTF();
        element.sender = in.readUTF();
        element.subject = in.readUTF();
        element.body = in.readUTF();
        element.sponsor = in.readUTF();
        element.latitude = in.readDouble();
        element.longitude = in.readDouble();
        element.read = in.readBoolean();
        return element;
    }
    
    /**
     * Sets the element type. The text fields start as empty strings rather than null, so they can
     * be written.
     */
    public LabelElement(final int type) {
        this.created = "";
        this.sender = "";
        this.subject = "";
        this.body = "";
        this.sponsor = "";
        this.type = type;
    }
    
    private LabelElement() {
        this.created = "";
        this.sender = "";
        this.subject = "";
        this.body = "";
        this.sponsor = "";
    }
    
    public final boolean isRead() {
        return this.read;
    }
    
    public final void setRead(final boolean read) {
        this.read = read;
    }
}
