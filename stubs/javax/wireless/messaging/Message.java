/*
 * Stand-in for the phone's JSR-120 messaging API (not served by any registry): only the members the game calls.
 */
package javax.wireless.messaging;

/**
 * Unlike JSR-120, there is no setAddress or getTimestamp.
 */
public interface Message {
    String getAddress();
}
