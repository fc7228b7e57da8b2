import java.io.DataOutputStream;

/**
 * Base element. index starts at -1, position at a new Point, and visible, hidden and selected at
 * false.
 */
public class Element
{
    public Element parent;
    public String id;
    public Point position;
    public boolean hidden;
    public boolean selected;
    public int index;
    public String tag;
    public boolean visible;
    public int type;
    public double latitude;
    public double longitude;
    
    public void writeTo(final DataOutputStream dataOutputStream) throws Exception {
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    @Override
    public String toString() {
        // The value printed after "isVisible" is the hidden field. position must be non-null here;
        // the constructor sets it.
        return "ID: " + this.id + " Type: " + this.type + " isVisible: " + this.hidden + " X: " + this.position.x + " Y: " + this.position.y + " isSelected: " + this.selected;
    }
    
    public Element() {
        this.position = new Point();
        this.hidden = false;
        this.selected = false;
        this.index = -1;
        this.tag = "";
        this.visible = false;
        this.type = 0;
        this.latitude = 0.0;
        this.longitude = 0.0;
    }
}
