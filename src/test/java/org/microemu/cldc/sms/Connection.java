/*
 * Replaces the emulator's sms connection class on the test class path: open yields a connection
 * only while the static paid flag is set, and null otherwise, and send only counts messages in
 * sent, which PurchaseTest compares with SmsConfig's count.
 */
package org.microemu.cldc.sms;

import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/** Shadows the library's sms connection: unpaid (open gives null) unless a test sets paid. */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    /**
     * Counts send calls across all instances; tests reset it before each purchase.
     */
    public static int sent;

    public javax.microedition.io.Connection open(String name) {
        return paid ? new Connection() : null;
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        // Both newMessage overloads return a bare text message and ignore the type and the
        // address.
        return new Text();
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    public void send(Message m) {
        sent++;
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    /**
     * A plain holder for the payload text and the address; the timestamp is always null.
     */
    static class Text implements TextMessage {
        String text, address;

        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
    }
}
