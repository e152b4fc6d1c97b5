/*
 * Stand-in for the wireless messaging API (javax.wireless.messaging), which no registry serves:
 * only the members the game calls.
 */
package javax.wireless.messaging;

/**
 * Lacks the API's getPayloadText.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
