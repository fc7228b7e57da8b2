// Device stand-in for the phone's SMS service: the "sms" protocol for MicroEmulator, which
// loads org.microemu.cldc.<protocol>.Connection by name when the application calls
// Connector.open("sms://<number>"). It returns a JSR-120 MessageConnection; every message sent
// through it is appended as one line "<number><TAB><text>" to the file named by the system
// property stub.smsOut (UTF-8), or printed on standard output when the property is not set.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        String number = name.substring("sms://".length());
        int port = number.indexOf(':');
        if (port >= 0) {
            number = number.substring(0, port);
        }
        if (number.length() == 0) {
            // a server connection (sms://:port) receives messages, which this phone does not do
            throw new IOException("receiving messages is not supported: " + name);
        }
        return new SmsConnection(name, number);
    }

    /** A client connection to one recipient. */
    private static final class SmsConnection implements MessageConnection {
        private final String address;
        private final String number;
        private boolean closed;

        SmsConnection(String address, String number) {
            this.address = address;
            this.number = number;
        }

        public Message newMessage(String type) {
            if (!"text".equals(type)) {
                throw new IllegalArgumentException("message type not supported: " + type);
            }
            return new SmsTextMessage(address);
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(message instanceof TextMessage)) {
                throw new IllegalArgumentException("not a text message");
            }
            String text = ((TextMessage) message).getPayloadText();
            String line = number + "\t" + (text == null ? "" : text) + "\n";
            String out = System.getProperty("stub.smsOut");
            synchronized (Connection.class) {
                if (out == null) {
                    System.out.print(line);
                    System.out.flush();
                } else {
                    Writer w = new OutputStreamWriter(new FileOutputStream(out, true), "UTF-8");
                    try {
                        w.write(line);
                    } finally {
                        w.close();
                    }
                }
            }
        }

        public void close() throws IOException {
            closed = true;
        }
    }

    private static final class SmsTextMessage implements TextMessage {
        private final String address;
        private String text;

        SmsTextMessage(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
