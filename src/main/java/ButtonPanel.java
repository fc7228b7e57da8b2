import javax.microedition.lcdui.Graphics;

/**
 * Two-item layout node: an ArrowToggle in slot 0 and the title, as TextItem2, in slot 1.
 */
public final class ButtonPanel extends LayoutNode {
    
    public String subtitle;
    public String title;
    public String name;
    
    public ButtonPanel(String title, String subtitle, String name) {
        this.subtitle = subtitle;
        this.title = title;
        this.name = name;
        
        items = new MenuItem[2];
        items[0] = new ArrowToggle(false);
        items[0].font = 1;
        items[0].align = Graphics.TOP | Graphics.LEFT;
        items[0].padLeft = 0;
        items[0].padRight = 3;

        items[1] = new TextItem2(title);
        items[1].font = 0;
        items[1].align = Graphics.VCENTER | Graphics.LEFT;
        items[1].padLeft = 0;
        
        focusStart = 9999;
        focusSpan = 0;
        selectedItemIndex = 0;
        lastIndex = 0;
        
        setOffsets(0, 0, 0, 0);
        setPadding(0, 0, GameMidlet.horizontalPadding, GameMidlet.horizontalPadding);
    }
    
    public final boolean isChecked() {
        // The cast relies on slot 0 holding the ArrowToggle set up in the constructor.
        return ((ArrowToggle)items[0]).flipped;
    }
}
