// Device stand-in for the JSR-75 PIM API: one address-book entry. Only the fields the
// application reads: the structured name (NAME, with the NAME_GIVEN and NAME_FAMILY elements),
// the formatted name and the telephone number. Asking for a value index the entry does not
// have (e.g. TEL on a contact without a number) throws IndexOutOfBoundsException.
package javax.microedition.pim;

public interface Contact {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
