// Device stand-in for the JSR-120 Wireless Messaging API: the connection returned by
// Connector.open("sms://<number>"). newMessage("text") gives a TextMessage for that number,
// send delivers it.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
