/*
 * Stand-in for the phone's messaging (WMA 2.0, javax.wireless.messaging): a multipart message
 * (MMS). Only what the game's composer uses.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    void addMessagePart(MessagePart part);

    void setSubject(String subject);
}
