// Device stand-in for the JSR-75 PIM API: the checked exception thrown when the address book
// cannot be opened or read.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
