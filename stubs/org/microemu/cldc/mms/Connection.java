/*
 * Stand-in for the phone's messaging (WMA 2.0): MicroEmulator opens "mms://<number or e-mail>"
 * through this class. It is the sms hook for multipart messages: send() writes each message and
 * its parts into the outbox folder (system property "wma.outbox", default "outbox") and refuses an
 * address that is neither a phone number nor an e-mail address with an IllegalArgumentException.
 */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {

    public Connection() {
        super("mms");
    }
}
