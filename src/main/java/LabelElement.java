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
     * Writes nothing to the stream.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws Exception {
    }
    
    /**
     * Goes through the private constructor, so type keeps Element's default of 0.
     */
    public static Element create() throws Exception {
        return new LabelElement();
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
