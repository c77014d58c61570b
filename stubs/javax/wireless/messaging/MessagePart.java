/*
 * Stand-in for the phone's messaging (WMA 2.0, javax.wireless.messaging): one part of a multipart
 * message (MMS): its bytes, MIME type, content location (file name) and encoding. Only what the
 * game's composer and the MicroEmulator hooks use.
 */
package javax.wireless.messaging;

public class MessagePart {

    private byte[] content;
    private String mimeType;
    private String contentLocation;
    private String encoding;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc) {
        content = contents;
        this.mimeType = mimeType;
        this.contentLocation = contentLocation;
        encoding = enc;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
