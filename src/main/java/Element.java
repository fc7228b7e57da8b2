import java.io.DataOutputStream;

/**
 * Base element. category starts at -1, position at a new Point, and read, onScreen and selected at
 * false.
 */
public class Element
{
    public Element next;
    public String id;
    public Point position;
    public boolean onScreen;
    public boolean selected;
    public int category;
    public String provider;
    public boolean read;
    public int type;
    public double latitude;
    public double longitude;
    
    public void writeTo(final DataOutputStream dataOutputStream) throws Exception {
    }
    
    public boolean isRead() {
        return this.read;
    }
    
    public void setRead(final boolean read) {
        this.read = read;
    }
    
    @Override
    public String toString() {
        // The value printed after "isVisible" is the onScreen field. position must be non-null here;
        // the constructor sets it.
        return "ID: " + this.id + " Type: " + this.type + " isVisible: " + this.onScreen + " X: " + this.position.x + " Y: " + this.position.y + " isSelected: " + this.selected;
    }
    
    public Element() {
        this.position = new Point();
        this.onScreen = false;
        this.selected = false;
        this.category = -1;
        this.provider = "";
        this.read = false;
        this.type = 0;
        this.latitude = 0.0;
        this.longitude = 0.0;
    }
}
