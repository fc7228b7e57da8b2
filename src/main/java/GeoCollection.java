/*
 * Holds map elements twice: in insertion order through each element's next link from head, and by
 * id in the inherited Hashtable, so every change has to update both. Adding ignores ids already
 * present. Each removal path unlinks a node and drops its id together, whether the node is chosen
 * by id, by distance from MapView.center or by type. write stores a count followed by each element
 * in chain order, and read rebuilds chain and table from such a stream, with format picking the
 * element reader. Chain walks are linear, so appending, counting and indexed access all cost time
 * proportional to the length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

/**
 * Singly linked list of Elements chained through their next field, starting at head. The
 * Hashtable side holds each element of the chain by id.
 */
public final class GeoCollection extends Hashtable {
    /**
     * First element of the chain; null when the collection is empty.
     */
    public Element head;
    /**
     * Set before read is called; it starts at 0.
     */
    public int format;

    public GeoCollection() {
        super();
        this.format = 0;
    }

    /**
     * Appends at the tail by walking the whole chain. An element whose id is already in the table
     * is skipped; the table holds every element of the chain by id.
     */
    public final void addNode(final Element element) {
        if (super.containsKey(element.id)) {
            return;
        }
        if (this.head == null) {
            this.head = element;
            super.put(element.id, element);
            return;
        }
        Element last;
        for (last = this.head; last.next != null; last = last.next) {}
        last.next = element;
        super.put(element.id, element);
    }

    /**
     * The id leaves the table first, then the matching node is unlinked, and a matching head
     * simply moves head to its successor. The chain must be non-empty and must contain the id,
     * because the loop stops only on a match.
     */
    public final void removeByKey(final String id) {
        super.remove(id);
        Element previous = this.head;
        if (previous.id.equals(id)) {
            this.head = this.head.next;
            return;
        }
        Element current;
        for (current = this.head.next; !current.id.equals(id); current = current.next) {
            previous = current;
        }
        previous.next = current.next;
    }

    /**
     * Removes at most one element: the first one, in chain order, lying more than one and a half
     * screen widths from MapView.center. With a screen width of 240 the range is 360 (squared
     * 129600), so an element at dx 300, dy 200 (130000) is removed. It returns true when something
     * was removed and also when the list is empty, and false when every element is within range.
     */
    public final boolean removeFar() {
        final int range = MIDlet.screenWidth + MIDlet.screenWidth / 2;
        Element previous = this.head;
        if (previous == null) {
            return true;
        }
        // isWithinRange is false when the center or the element's position is null, so such
        // elements count as far and are removed.
        if (!isWithinRange(previous, range)) {
            super.remove(previous.id);
            this.head = previous.next;
            return true;
        }
        Element current = this.head.next;
        if (current == null) {
            return false;
        }
        while (current != null) {
            if (!isWithinRange(current, range)) {
                super.remove(current.id);
                previous.next = current.next;
                return true;
            }
            previous = current;
            current = current.next;
        }
        return false;
    }

    /**
     * Unlinks the first element of type 0 or 3 from both chain and table. It returns false once
     * none is left, which ends the loop in removeAllPoints.
     */
    private boolean removeOne() {
        final Element first = this.head;
        if (first == null) {
            return false;
        }
        if (this.head.type == 0 || this.head.type == 3) {
            super.remove(first.id);
            this.head = first.next;
            return true;
        }
        Element previous = this.head;
        Element current = this.head.next;
        if (current == null) {
            return false;
        }
        while (current != null) {
            if (current.type == 0 || current.type == 3) {
                super.remove(current.id);
                previous.next = current.next;
                return true;
            }
            previous = current;
            current = current.next;
        }
        return false;
    }

    public final void removeAllPoints() {
        if (MIDlet.messageList.countItems() > 0) {
            // Each call of removeOne restarts from the head, so clearing k matching elements walks
            // the chain k+1 times.
            while (this.removeOne()) {}
        }
    }

    /**
     * Compares squared distances, so no square root is needed, and a range of 0 accepts every
     * positioned element. An element at (400,500) with the center at (100,100) gives 90000 +
     * 160000 = 250000, which is inside a range of 500 because the test is inclusive.
     */
    private static boolean isWithinRange(final Element element, final int range) {
        if (MapView.center == null || element.position == null) {
            return false;
        }
        if (range == 0) {
            return true;
        }
        final int dx = element.position.x - MapView.center.x;
        final int dy = element.position.y - MapView.center.y;
        return range * range >= dx * dx + dy * dy;
    }

    public final void write(final DataOutputStream dataOutputStream) throws Exception {
        // Counts the chain first so the stream starts with the element count that read consumes,
        // then each element writes itself in chain order.
        int count = 0;
        for (Element element = this.head; element != null; element = element.next) {
            ++count;
        }
        dataOutputStream.writeInt(count);
        for (Element element = this.head; element != null; element = element.next) {
            element.writeTo(dataOutputStream);
        }
    }

    public final void reset() {
        // Clears the chain and the id table together so the two stay in step.
        this.head = null;
        super.clear();
    }

    /**
     * head is overwritten, but the table is not cleared here. Any exception is only printed, and
     * the elements read up to that point stay linked and indexed.
     */
    public final void read(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readInt();
            // Formats 0 and 1 read each LabelElement from the stream, while other formats read
            // each TextRecord. A count of 0 adds no element.
            if (count == 0) {
                return;
            }
            if (this.format == 0 || this.format == 1) {
                this.head = LabelElement.create(dataInputStream);
            }
            else {
                this.head = TextRecord.readFrom(dataInputStream);
            }
            Element last = this.head;
            // Each element enters the table as soon as it is linked, so table and chain match even
            // after a partial read.
            super.put(last.id, last);
            for (int i = 1; i < count; ++i) {
                if (this.format == 0 || this.format == 1) {
                    last.next = LabelElement.create(dataInputStream);
                }
                else {
                    last.next = TextRecord.readFrom(dataInputStream);
                }
                last = last.next;
                super.put(last.id, last);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows n links from head, so getAt(0) returns head and a negative n also returns head. n
     * must be below countItems.
     */
    public final Element getAt(int n) {
        Element element = this.head;
        while (n > 0) {
            --n;
            element = element.next;
        }
        return element;
    }

    public final int countItems() {
        // Walks the chain rather than using the table size.
        int n = 0;
        Element element = this.head;
        while (element != null) {
            element = element.next;
            ++n;
        }
        return n;
    }

    /**
     * Both equals and hashCode defer to Hashtable, so they depend only on the id table, not on
     * chain order.
     */
    @Override
    public final boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final String toString() {
        return "GeoCollection ";
    }
}
