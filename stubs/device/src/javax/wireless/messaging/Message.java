// Device stand-in for the JSR-120 Wireless Messaging API: a message made by a
// MessageConnection, addressed to the connection's recipient.
package javax.wireless.messaging;

public interface Message {
    /** The recipient's address, e.g. "sms://+34600000000". */
    String getAddress();
}
