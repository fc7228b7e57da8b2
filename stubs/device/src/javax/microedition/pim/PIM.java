// Device stand-in for the JSR-75 PIM API: the entry point to the phone's address book.
// The contacts come from the file named by the system property stub.contacts (UTF-8, one
// contact per line: Given;Family;phone, phone may be empty). The file is read at every
// openPIMList. Without the property, or when the file cannot be read, openPIMList throws
// PIMException, as a phone that refuses access to its address book.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int listType, int mode) throws PIMException {
        if (listType != CONTACT_LIST) {
            throw new PIMException("list type not available: " + listType);
        }
        if (mode != READ_ONLY) {
            throw new PIMException("the address book can only be read");
        }
        String path = System.getProperty("stub.contacts");
        if (path == null) {
            throw new PIMException("no access to the address book");
        }
        Vector contacts = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    String[] parts = line.split(";", -1);
                    contacts.addElement(new FileContact(part(parts, 0), part(parts, 1), part(parts, 2)));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("no access to the address book: " + e.getMessage());
        }
        return new FileContactList(contacts);
    }

    private static String part(String[] parts, int i) {
        return i < parts.length ? parts[i].trim() : "";
    }

    /** The contacts read from the file. */
    private static final class FileContactList implements ContactList {
        private final Vector contacts;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() {
            return contacts.elements();
        }

        public boolean isSupportedField(int field) {
            return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
        }
    }

    /** One line of the file. An empty part is a value the contact does not have. */
    private static final class FileContact implements Contact {
        private final String given;
        private final String family;
        private final String phone;

        FileContact(String given, String family, String phone) {
            this.given = given.length() == 0 ? null : given;
            this.family = family.length() == 0 ? null : family;
            this.phone = phone.length() == 0 ? null : phone;
        }

        public int countValues(int field) {
            switch (field) {
            case NAME:
            case FORMATTED_NAME:
                return given == null && family == null ? 0 : 1;
            case TEL:
                return phone == null ? 0 : 1;
            default:
                throw new IllegalArgumentException("field not supported: " + field);
            }
        }

        public String getString(int field, int index) {
            if (field != FORMATTED_NAME && field != TEL) {
                throw new IllegalArgumentException("not a string field: " + field);
            }
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            if (field == TEL) {
                return phone;
            }
            if (given == null) {
                return family;
            }
            return family == null ? given : given + " " + family;
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME) {
                throw new IllegalArgumentException("not a string array field: " + field);
            }
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            String[] name = new String[Math.max(NAME_FAMILY, NAME_GIVEN) + 1];
            name[NAME_GIVEN] = given;
            name[NAME_FAMILY] = family;
            return name;
        }
    }
}
