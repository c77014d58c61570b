/*
 * Stand-in for the phone's messaging (WMA, javax.wireless.messaging): a message. Only what the
 * game's composer and the MicroEmulator hooks use; the hooks write sent messages to a folder.
 */
package javax.wireless.messaging;

public interface Message {

    /** The destination address of a message being sent, e.g. "sms://+15551234". */
    String getAddress();
}
