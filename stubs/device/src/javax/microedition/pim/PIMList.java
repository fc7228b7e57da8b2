// Device stand-in for the JSR-75 PIM API: an opened list of personal records.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    /** All items of the list, in the order they are stored. */
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);
}
