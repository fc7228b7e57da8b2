import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Text fields start as empty strings, never null.
 */
public final class LabelElement extends Element
{
    public String title;
    public String subtitle;
    public String url;
    public String imagePath;
    public String message;
    
    /**
     * Field order must match create.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeUTF(this.id);
        dataOutputStream.writeInt(this.type);
        dataOutputStream.writeInt(this.category);
        dataOutputStream.writeUTF(this.title);
        dataOutputStream.writeUTF(this.subtitle);
        dataOutputStream.writeUTF(this.url);
        dataOutputStream.writeUTF(this.imagePath);
        dataOutputStream.writeUTF(this.message);
        dataOutputStream.writeDouble(this.latitude);
        dataOutputStream.writeDouble(this.longitude);
        dataOutputStream.writeBoolean(this.visible);
    }
    
    /**
     * Reads an element in the order writeTo wrote it.
     */
    public static Element create(final DataInputStream in) throws Exception {
        LabelElement element = new LabelElement();
        element.id = in.readUTF();
        element.type = in.readInt();
        element.category = in.readInt();
        element.title = in.readUTF();
        element.subtitle = in.readUTF();
        element.url = in.readUTF();
        element.imagePath = in.readUTF();
        element.message = in.readUTF();
        element.latitude = in.readDouble();
        element.longitude = in.readDouble();
        element.visible = in.readBoolean();
        return element;
    }
    
    public LabelElement(final int type) {
        this.title = "";
        this.subtitle = "";
        this.url = "";
        this.imagePath = "";
        this.message = "";
        this.type = type;
    }
    
    private LabelElement() {
        this.title = "";
        this.subtitle = "";
        this.url = "";
        this.imagePath = "";
        this.message = "";
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
}
