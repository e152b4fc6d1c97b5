/*
 * Stand-in for the wireless messaging API (javax.wireless.messaging), which no registry serves:
 * only the members the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /**
     * Lacks the API's receive, setMessageListener and numberOfSegments.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
