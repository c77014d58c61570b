import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Online client for the player's account and the high score upload, and the confirmation code
 * shown after an upload.
 *
 * Each query sends one HTTP GET to the score server and keeps the whole response body. The read
 * methods then take values from that body in order: readCode() and readStatus() read an int,
 * readString() reads a UTF string. Nothing here throws: a failed query leaves an empty body, so
 * readCode() and readStatus() give -1 and readString() gives "".
 *
 * The server address is the MIDlet property "Score-Server-URL", which the MIDlet assigns to
 * {@link #server} (for example "http://127.0.0.1:18080/"). Requests:
 *   server + "account?game=G&name=N"                    int code (0 created, >0 taken, <0 error),
 *                                                        then UTF strings
 *   server + "score?game=G&name=N&score=S&code=C"       int status (>= 0 stored, <0 error)
 */
public class Checksum {

    /** Score server base URL, from the MIDlet property "Score-Server-URL". */
    static String server;

    /** Largest response body kept; a longer one counts as a failed query. */
    private static final int MAX_BODY = 4096;

    private static final char[] HEX = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private String gameId;
    private int secret;

    /** Account name of the current submission, sent with the score upload. */
    private String name = "";
    /** Score of the current submission. */
    private int score = 0;

    /** Body of the last response, read in order by the read methods; null after a failure. */
    private DataInputStream response = null;

    public Checksum(String gameId, int secret) {
        this.gameId = gameId == null ? "" : gameId;
        this.secret = secret;
    }

    /**
     * Starts a new submission: forgets the account name, the score and the last response.
     */
    public void reset() {
        name = "";
        score = 0;
        response = null;
    }

    /**
     * Asks the server to look up or create the account name. The name is kept for the upload.
     */
    public void query(String name) {
        this.name = name == null ? "" : name;
        send("account?game=" + encode(gameId) + "&name=" + encode(this.name));
    }

    /**
     * Uploads the score for the account name of the last name query, with the confirmation code
     * that compute() gives for it.
     */
    public void query(int score) {
        this.score = score;
        send("score?game=" + encode(gameId) + "&name=" + encode(name) + "&score=" + score
                + "&code=" + format(compute()));
    }

    /** The status int of a score upload: >= 0 stored, negative failed. */
    public int readStatus() {
        return readInt();
    }

    /** The result int of an account query: 0 created, > 0 name taken, negative failed. */
    public int readCode() {
        return readInt();
    }

    /** The next string of the last response, or "" when there is none. */
    public String readString() {
        if (response == null) {
            return "";
        }
        try {
            return response.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * CRC-32 (polynomial 0xEDB88320) over the game id, the secret, the account name and the
     * score. Strings count as their UTF-8 bytes, ints as 4 bytes, high byte first.
     */
    public int compute() {
        int crc = 0xFFFFFFFF;
        crc = update(crc, utf8(gameId));
        crc = update(crc, intBytes(secret));
        crc = update(crc, utf8(name));
        crc = update(crc, intBytes(score));
        return ~crc;
    }

    /** The value as 8 upper-case hex digits, for example "05969D8D". */
    public String format(int value) {
        char[] digits = new char[8];
        for (int i = 7; i >= 0; i--) {
            digits[i] = HEX[value & 0xF];
            value >>>= 4;
        }
        return new String(digits);
    }

    private int readInt() {
        if (response == null) {
            return -1;
        }
        try {
            return response.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * GETs server + path and keeps the whole body. Any failure (no server property, no
     * connection, HTTP status other than 200, an over-long body) leaves no body.
     */
    private void send(String path) {
        response = null;
        String base = server;
        if (base == null) {
            return;
        }
        base = base.trim();
        if (base.length() == 0) {
            return;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        HttpConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpConnection) Connector.open(base + path, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            input = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int count;
            while ((count = input.read(chunk, 0, chunk.length)) != -1) {
                body.write(chunk, 0, count);
                if (body.size() > MAX_BODY) {
                    return;
                }
            }
            response = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        } catch (Throwable t) {
            // The loader thread has no handler: a failed query only leaves no body.
            response = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of text for a query string. Letters, digits and "-_.~"
     * are kept; every other byte becomes %XX.
     */
    private static String encode(String text) {
        byte[] bytes = utf8(text);
        StringBuffer out = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                out.append((char) b);
            } else {
                out.append('%');
                out.append(HEX[b >> 4]);
                out.append(HEX[b & 0xF]);
            }
        }
        return out.toString();
    }

    /** UTF-8 bytes of text, encoded here so no platform encoding is needed. */
    private static byte[] utf8(String text) {
        if (text == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int c = text.charAt(i);
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length) {
                int low = text.charAt(i + 1);
                if (low >= 0xDC00 && low <= 0xDFFF) {
                    c = 0x10000 + ((c - 0xD800) << 10) + (low - 0xDC00);
                    i++;
                }
            }
            if (c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                out.write(0xC0 | (c >> 6));
                out.write(0x80 | (c & 0x3F));
            } else if (c < 0x10000) {
                out.write(0xE0 | (c >> 12));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            } else {
                out.write(0xF0 | (c >> 18));
                out.write(0x80 | ((c >> 12) & 0x3F));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            }
        }
        return out.toByteArray();
    }

    private static byte[] intBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) (value >> 16);
        bytes[2] = (byte) (value >> 8);
        bytes[3] = (byte) value;
        return bytes;
    }

    private static int update(int crc, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }
}
