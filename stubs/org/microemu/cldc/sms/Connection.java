/*
 * Stand-in for the phone's messaging (WMA): MicroEmulator opens "sms://<number>" through this
 * class (org.microemu.cldc.<scheme>.Connection); the mms hook is this class for "mms://". No
 * network: send() writes each message into a folder of this machine, the system property
 * "wma.outbox" (default "outbox" in the working directory), one new numbered sub-folder per
 * message (0001, 0002, ...) holding message.txt (address, subject, parts, text) and each part of
 * a multipart message as a file named by its content location. As a phone would, send() refuses
 * a badly formed address with an IllegalArgumentException: sms:// takes a phone number ('+'
 * optional, then at least 3 digits), mms:// a phone number or an e-mail address.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private final String scheme;
    private String url;

    public Connection() {
        this("sms");
    }

    protected Connection(String scheme) {
        this.scheme = scheme;
    }

    /** Called by MicroEmulator's Connector with the whole URL, e.g. "sms://+15551234". */
    public javax.microedition.io.Connection open(String name) {
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        return MULTIPART_MESSAGE.equals(type) ? new Multipart() : new Text();
    }

    public void send(Message message) throws IOException {
        String target = url.substring(scheme.length() + 3);
        if (!(target.matches("\\+?[0-9]{3,}")
                || scheme.equals("mms") && target.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"))) {
            throw new IllegalArgumentException("malformed " + scheme + " address: " + url);
        }
        File outbox = new File(System.getProperty("wma.outbox", "outbox"));
        File folder;
        for (int n = 1; (folder = new File(outbox, String.format("%04d", n))).exists(); n++) {
        }
        if (!folder.mkdirs()) {
            throw new IOException("cannot write to the outbox " + outbox.getAbsolutePath());
        }
        StringBuilder info = new StringBuilder("address: " + url + "\n");
        String text = "";
        if (message instanceof Text) {
            text = ((Text) message).text;
        } else {
            Multipart mms = (Multipart) message;
            if (mms.subject != null) {
                info.append("subject: ").append(mms.subject).append('\n');
            }
            for (MessagePart part : mms.parts) {
                write(new File(folder, part.getContentLocation()), part.getContent());
                info.append("part: ").append(part.getContentLocation()).append(' ').append(part.getMIMEType()).append('\n');
                if (part.getMIMEType().startsWith("text/")) {
                    text += new String(part.getContent(), part.getEncoding() != null ? part.getEncoding() : "UTF-8");
                }
            }
        }
        info.append("text:\n").append(text).append('\n');
        write(new File(folder, "message.txt"), info.toString().getBytes("UTF-8"));
        System.out.println("[wma stand-in] " + url + " -> " + folder.getAbsolutePath());
    }

    public void close() {
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** A text message (SMS). */
    static class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String data) {
            text = data;
        }
    }

    /** A multipart message (MMS). */
    static class Multipart implements MultipartMessage {
        final List<MessagePart> parts = new ArrayList<MessagePart>();
        String subject;

        public void addMessagePart(MessagePart part) {
            parts.add(part);
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
