/*
 * Stand-in for the phone and the operator behind "sms://" connections (MicroEmulator loads
 * org.microemu.cldc.<protocol>.Connection for a URL). No SMS leaves this machine: every send
 * fails, so every payment stays unpaid. Only a test's own call to setPaid(true) makes sends succeed.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paid;

    /** Every message handed to the operator, as "address:text"; read by tests. */
    public static final Vector sent = new Vector();

    private String address;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    /**
     * Any type gives a text message here, where JSR-120 rejects unknown types.
     */
    public Message newMessage(String type) {
        final String to = address;
        return new TextMessage() {
            private String text, addr = to;

            public void setPayloadText(String t) { text = t; }

            public String getPayloadText() { return text; }

            public String getAddress() { return addr; }
        };
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("SMS not sent: no operator");
        }
        sent.addElement(msg.getAddress() + ":" + ((TextMessage) msg).getPayloadText());
    }

    public void close() {
    }
}
