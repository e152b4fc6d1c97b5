/*
 * Stand-in for the SMS billing gateway: MicroEmulator opens "sms://..." with this class. It
 * answers unpaid: send fails unless a test's own call has set deliver.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /**
     * Set only by tests: send delivers instead of failing.
     */
    public static boolean deliver = false;

    private boolean open;

    public javax.microedition.io.Connection open(String name) throws IOException {
        this.open = true;
        return this;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here; the messaging API also defines "binary" messages.
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new TextMessage() {
            String payload;

            public void setPayloadText(String data) {
                this.payload = data;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!this.open) {
            throw new IOException("closed");
        }
        // Even with deliver set, nothing is transmitted and the payload is never read.
        if (!deliver) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
        this.open = false;
    }
}
