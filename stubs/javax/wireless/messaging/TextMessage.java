/*
 * Stand-in for the phone's messaging (WMA, javax.wireless.messaging): a text message (SMS).
 * Only what the game's composer and the MicroEmulator hooks use.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
