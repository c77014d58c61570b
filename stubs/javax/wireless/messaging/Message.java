/*
 * Stand-in for the phone's messaging (WMA, javax.wireless.messaging): a message. Only what the
 * game's composer uses; the MicroEmulator hooks org.microemu.cldc.sms/mms write sent messages to
 * a folder.
 */
package javax.wireless.messaging;

public interface Message {
}
