/*
 * Stand-in for the phone's messaging (WMA 2.0, javax.wireless.messaging): a multipart message
 * (MMS). Only what the game's composer and the MicroEmulator hooks use.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    /** Adds a part; IllegalArgumentException if its content id is already used. */
    void addMessagePart(MessagePart part) throws SizeExceededException;

    MessagePart[] getMessageParts();

    String getSubject();

    void setSubject(String subject);
}
