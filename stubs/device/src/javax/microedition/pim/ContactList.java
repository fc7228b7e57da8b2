// Device stand-in for the JSR-75 PIM API: the address book as a list of Contact items.
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
