/*
 * Stand-in for the phone's messaging (WMA 2.0, javax.wireless.messaging): one part of a multipart
 * message (MMS): its bytes, MIME type, content id, content location (file name) and encoding.
 * Only what the game's composer and the MicroEmulator hooks use.
 */
package javax.wireless.messaging;

public class MessagePart {

    private byte[] content;
    private String mimeType;
    private String contentId;
    private String contentLocation;
    private String encoding;

    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation,
            String enc) throws SizeExceededException {
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("a message part needs a MIME type and a content id");
        }
        if (contents == null) {
            contents = new byte[0];
        }
        content = new byte[contents.length];
        System.arraycopy(contents, 0, content, 0, contents.length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        encoding = enc;
    }

    public byte[] getContent() {
        byte[] copy = new byte[content.length];
        System.arraycopy(content, 0, copy, 0, content.length);
        return copy;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
