/*
 * An ITEM-type LCDUI command, priority 1, that carries a public item index.
 */
import javax.microedition.lcdui.Command;

public final class IndexedCommand extends Command {

    public int index;

    public IndexedCommand(String label, int itemIndex) {
        super(label, Command.ITEM, 1);
        index = itemIndex;
    }

}
