import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Composes the "send to a friend" message and sends it with the phone's messaging (WMA): a text
 * message (SMS) to a phone number, or a multipart message (MMS) when a picture or a sound is
 * attached. send() never throws: it leaves a result code (0 = sent) and a message that says what
 * went wrong, for the result screen.
 */
public class InputHandler {

    /** Mode 1: the recipient is one phone number (setRecipient). */
    private static final int MODE_PHONE = 1;
    /** Media kind 2: a file of the phone (JSR-75 file URL); 3: a JAR resource path. */
    private static final int MEDIA_FILE = 2;

    private static final int NOT_SENT = -1;
    private static final int SENT = 0;
    private static final int NO_RECIPIENT = 1;
    private static final int NO_MESSAGING = 2;
    private static final int NO_MEDIA = 3;
    private static final int REFUSED = 4;
    private static final int FAILED = 5;
    private static final int DENIED = 6;

    private StackAttack4 app;
    private Vector lines = new Vector();
    private int mode;
    private int mediaKind;
    private String mediaLocation;
    private String recipient;
    /** Field 0 = recipient in modes other than 1, field 2 = subject of a multipart message. */
    private String[] fields = new String[4];
    private int result = NOT_SENT;
    private String message = "";

    public InputHandler(StackAttack4 app) {
        this.app = app;
    }

    /** Forgets everything: text, media, recipient, fields, mode and the last result. */
    public void reset() {
        start();
        mode = 0;
        recipient = null;
        for (int i = 0; i < fields.length; i++) {
            fields[i] = null;
        }
        result = NOT_SENT;
        message = "";
    }

    /** Begins a new message: no text lines, no media. */
    public void start() {
        lines.removeAllElements();
        mediaKind = 0;
        mediaLocation = null;
    }

    public void addLine(String text) {
        lines.addElement(text);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMedia(int kind, String location) {
        mediaKind = kind;
        mediaLocation = location;
    }

    /** Whether the phone has the messaging API: mode 1 text messages (SMS), mode 2 multipart (MMS). */
    public boolean isAvailable(int mode) {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            Class.forName(mode == MODE_PHONE ? "javax.wireless.messaging.TextMessage"
                    : "javax.wireless.messaging.MultipartMessage");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The message text so far: the lines joined with '\n'. */
    public String getPrompt() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append((String) lines.elementAt(i));
        }
        return text.toString();
    }

    public void setRecipient(String number) {
        recipient = number;
    }

    public void setField(int index, String value) {
        if (index >= 0 && index < fields.length) {
            fields[index] = value;
        }
    }

    /** Sends the message: SMS without media, MMS with the text and the media part. */
    public void send() {
        String address = mode == MODE_PHONE ? recipient : fields[0];
        address = address == null ? "" : address.trim();
        if (address.length() == 0) {
            finish(NO_RECIPIENT, "no recipient");
            return;
        }
        byte[] media = null;
        if (mediaLocation != null) {
            try {
                media = readMedia();
            } catch (Throwable e) {
                media = null;
            }
            if (media == null) {
                finish(NO_MEDIA, "cannot read " + mediaLocation);
                return;
            }
        }
        MessageConnection connection = null;
        try {
            // The message stays typed as Message (the casts are checked only when they run), so
            // this class still loads on a phone without the messaging API.
            String text = getPrompt();
            Message outgoing;
            if (media == null) {
                connection = (MessageConnection) Connector.open("sms://" + address);
                outgoing = connection.newMessage(MessageConnection.TEXT_MESSAGE);
                ((TextMessage) outgoing).setPayloadText(text);
            } else {
                connection = (MessageConnection) Connector.open("mms://" + address);
                outgoing = connection.newMessage(MessageConnection.MULTIPART_MESSAGE);
                MultipartMessage mms = (MultipartMessage) outgoing;
                if (fields[2] != null && fields[2].length() > 0) {
                    mms.setSubject(fields[2]);
                }
                mms.addMessagePart(new MessagePart(text.getBytes("UTF-8"), "text/plain", "text", "text.txt", "UTF-8"));
                String name = mediaLocation.substring(mediaLocation.lastIndexOf('/') + 1);
                mms.addMessagePart(new MessagePart(media, getMimeType(name), "media", name, null));
            }
            connection.send(outgoing);
            finish(SENT, "");
        } catch (IllegalArgumentException e) {
            finish(REFUSED, "refused: " + e.getMessage());
        } catch (SecurityException e) {
            finish(DENIED, "not allowed: " + e.getMessage());
        } catch (ConnectionNotFoundException e) {
            finish(NO_MESSAGING, "no messaging: " + e.getMessage());
        } catch (IOException e) {
            finish(FAILED, "send failed: " + e.getMessage());
        } catch (Throwable e) {
            finish(NO_MESSAGING, "no messaging: " + e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /** 0 = sent, -1 = nothing sent yet, otherwise what went wrong (see getMessage). */
    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    private void finish(int code, String text) {
        result = code;
        message = text;
    }

    /** The media bytes, from a phone file (kind 2) or a JAR resource (kind 3); null if missing. */
    private byte[] readMedia() throws IOException {
        FileConnection file = null;
        InputStream in = null;
        try {
            if (mediaKind == MEDIA_FILE) {
                file = (FileConnection) Connector.open(mediaLocation, Connector.READ);
                if (!file.exists()) {
                    return null;
                }
                in = file.openInputStream();
            } else {
                in = app.getClass().getResourceAsStream(mediaLocation);
                if (in == null) {
                    return null;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } finally {
            if (in != null) {
                in.close();
            }
            if (file != null) {
                file.close();
            }
        }
    }

    private static String getMimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("png")) {
            return "image/png";
        }
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return "image/jpeg";
        }
        if (extension.equals("gif")) {
            return "image/gif";
        }
        if (extension.equals("mid") || extension.equals("midi")) {
            return "audio/midi";
        }
        return "application/octet-stream";
    }
}
