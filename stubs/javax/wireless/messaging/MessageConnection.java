/*
 * Stand-in for the phone's JSR-120 messaging API: the connection that sends an SMS.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Has no receive or listener methods, unlike JSR-120.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
