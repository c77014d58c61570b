/*
 * Stand-in for the phone's messaging (WMA, javax.wireless.messaging): a text message (SMS).
 * Only what the game's composer uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
