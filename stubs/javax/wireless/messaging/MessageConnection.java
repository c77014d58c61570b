/*
 * Stand-in for the phone's messaging (WMA, javax.wireless.messaging): the connection that
 * Connector.open("sms://..." or "mms://...") gives. Only what the game's composer uses; the
 * MicroEmulator hooks org.microemu.cldc.sms/mms.Connection implement it.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String MULTIPART_MESSAGE = "multipart";

    /** A new message of the given type, addressed to the connection's address. */
    Message newMessage(String type);

    /** Sends the message; IllegalArgumentException if it is incomplete or badly addressed. */
    void send(Message message) throws IOException;
}
