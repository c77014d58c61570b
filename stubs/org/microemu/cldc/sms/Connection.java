/*
 * Stand-in for the phone's messaging (WMA): MicroEmulator opens "sms://<number>" through this
 * class (org.microemu.cldc.<scheme>.Connection); the mms hook is this class for "mms://". No
 * network: send() writes each message into a folder of this machine, the system property
 * "wma.outbox" (default "outbox" in the working directory), one new numbered sub-folder per
 * message (0001, 0002, ...) holding message.txt (address, type, subject, sent time, one line per
 * part, text) and one file per part (part<n>.<ext>, bytes as given). As a phone would, send()
 * refuses a badly formed address with an IllegalArgumentException: sms:// takes a phone number
 * ('+' optional, then at least 3 digits), mms:// a phone number or an e-mail address.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
    private boolean closed;

    public Connection() {
        this("sms");
    }

    protected Connection(String scheme) {
        this.scheme = scheme;
    }

    /** Called by MicroEmulator's Connector with the whole URL, e.g. "sms://+15551234". */
    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith(scheme + "://")) {
            throw new IllegalArgumentException("not a " + scheme + ":// address: " + name);
        }
        url = name;
        return this;
    }

    public Message newMessage(String type) {
        if (scheme.equals("sms") && TEXT_MESSAGE.equals(type)) {
            return new Text(url);
        }
        if (scheme.equals("mms") && MULTIPART_MESSAGE.equals(type)) {
            return new Multipart(url);
        }
        throw new IllegalArgumentException(scheme + ":// cannot send messages of type " + type);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (message == null) {
            throw new NullPointerException("no message");
        }
        String address = message.getAddress();
        String target = address == null || !address.startsWith(scheme + "://") ? null
                : address.substring(scheme.length() + 3);
        if (target == null || !(target.matches("\\+?[0-9]{3,}")
                || scheme.equals("mms") && target.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"))) {
            throw new IllegalArgumentException("malformed " + scheme + " address: " + address);
        }
        StringBuilder info = new StringBuilder();
        info.append("address: ").append(address).append('\n');
        List<MessagePart> parts = new ArrayList<MessagePart>();
        String text;
        if (message instanceof TextMessage && scheme.equals("sms")) {
            info.append("type: ").append(TEXT_MESSAGE).append('\n');
            text = ((TextMessage) message).getPayloadText();
        } else if (message instanceof MultipartMessage && scheme.equals("mms")) {
            MultipartMessage mms = (MultipartMessage) message;
            info.append("type: ").append(MULTIPART_MESSAGE).append('\n');
            if (mms.getSubject() != null) {
                info.append("subject: ").append(mms.getSubject()).append('\n');
            }
            StringBuilder body = new StringBuilder();
            for (MessagePart part : mms.getMessageParts()) {
                parts.add(part);
                if (part.getMIMEType().startsWith("text/")) {
                    String enc = part.getEncoding() != null ? part.getEncoding() : "UTF-8";
                    body.append(body.length() > 0 ? "\n" : "").append(new String(part.getContent(), enc));
                }
            }
            if (parts.isEmpty()) {
                throw new IllegalArgumentException("multipart message without parts");
            }
            text = body.toString();
        } else {
            throw new IllegalArgumentException(scheme + ":// cannot send this kind of message");
        }
        info.append("sent: ").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())).append('\n');

        File outbox = new File(System.getProperty("wma.outbox", "outbox"));
        outbox.mkdirs();
        File folder;
        for (int n = 1;; n++) {
            folder = new File(outbox, String.format("%04d", n));
            if (folder.mkdir()) {
                break;
            }
            if (!folder.isDirectory()) {
                throw new IOException("cannot create a folder in the outbox " + outbox.getAbsolutePath());
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            MessagePart part = parts.get(i);
            String file = "part" + (i + 1) + "." + extension(part);
            write(new File(folder, file), part.getContent());
            info.append("part ").append(i + 1).append(": ").append(file).append(' ').append(part.getMIMEType())
                    .append(" id=").append(part.getContentID()).append(" location=").append(part.getContentLocation())
                    .append(" encoding=").append(part.getEncoding()).append(" bytes=").append(part.getContent().length)
                    .append('\n');
        }
        info.append("text:\n").append(text == null ? "" : text).append('\n');
        write(new File(folder, "message.txt"), info.toString().getBytes(Charset.forName("UTF-8")));
        System.out.println("[wma stand-in] " + address + " -> " + folder.getAbsolutePath());
    }

    public void close() {
        closed = true;
    }

    private static String extension(MessagePart part) {
        String[] known = {"text/plain", "txt", "image/png", "png", "image/jpeg", "jpg", "image/gif", "gif",
                "audio/midi", "mid"};
        for (int i = 0; i < known.length; i += 2) {
            if (known[i].equalsIgnoreCase(part.getMIMEType())) {
                return known[i + 1];
            }
        }
        return "bin";
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** A text message (SMS) addressed to the connection's address. */
    static class Text implements TextMessage {
        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }

    /** A multipart message (MMS) addressed to the connection's address. */
    static class Multipart implements MultipartMessage {
        private final String address;
        private final List<MessagePart> parts = new ArrayList<MessagePart>();
        private String subject;

        Multipart(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void addMessagePart(MessagePart part) {
            for (MessagePart old : parts) {
                if (old.getContentID().equals(part.getContentID())) {
                    throw new IllegalArgumentException("content id already used: " + part.getContentID());
                }
            }
            parts.add(part);
        }

        public MessagePart[] getMessageParts() {
            return parts.toArray(new MessagePart[parts.size()]);
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
