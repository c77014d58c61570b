import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the online score server: looks up or creates the player's account, uploads the high
 * score, and makes the confirmation code of an upload. A query is one HTTP GET whose answer is
 * read in order: readCode() and readStatus() an int, readString() a UTF string. A failed query
 * leaves no answer, which reads as -1 and "".
 * Requests: server + "account?game=G&name=N" answers 0 (account created), > 0 (name taken) or
 * < 0, then strings; server + "score?game=G&name=N&score=S&code=C" answers >= 0 (stored) or < 0.
 */
public class Checksum
{
    /** The server's URL, the MIDlet property Score-Server-URL. */
    static String server;

    private String gameId;
    private int secret;
    /** The account of the current submission and its score. */
    private String name = "";
    private int score;
    private DataInputStream answer;

    public Checksum( String gameId, int secret )
    {
        this.gameId = gameId;
        this.secret = secret;
    }

    /** Starts a new submission. */
    public void reset()
    {
        name = "";
        score = 0;
        answer = null;
    }

    /** Looks up the account name, or creates it; the name is kept for the upload. */
    public void query( String name )
    {
        this.name = name;
        get( "account?game=" + encode( gameId ) + "&name=" + encode( name ) );
    }

    /** Uploads the score for the account of the last name query, with its confirmation code. */
    public void query( int score )
    {
        this.score = score;
        get( "score?game=" + encode( gameId ) + "&name=" + encode( name ) + "&score=" + score + "&code=" + format( compute() ) );
    }

    public int readStatus()
    {
        return readCode();
    }

    public int readCode()
    {
        try
        {
            return answer.readInt();
        }
        catch( Exception e )
        {
            return -1;
        }
    }

    public String readString()
    {
        try
        {
            return answer.readUTF();
        }
        catch( Exception e )
        {
            return "";
        }
    }

    /** CRC-32 over the game id, the secret, the account name and the score. */
    public int compute()
    {
        byte[] data;
        try
        {
            data = ( gameId + secret + name + score ).getBytes( "UTF-8" );
        }
        catch( Exception e )
        {
            data = new byte[0];
        }
        int crc = 0xffffffff;
        for( int i = 0; i < data.length; i++ )
        {
            crc ^= data[i] & 0xff;
            for( int k = 0; k < 8; k++ )
                crc = ( crc & 1 ) != 0 ? 0xedb88320 ^ ( crc >>> 1 ) : crc >>> 1;
        }
        return ~crc;
    }

    /** 8 upper-case hex digits. */
    public String format( int value )
    {
        String hex = Integer.toHexString( value ).toUpperCase();
        return "00000000".substring( hex.length() ) + hex;
    }

    private void get( String path )
    {
        answer = null;
        try
        {
            HttpConnection connection = (HttpConnection) Connector.open( server + path );
            if( connection.getResponseCode() == HttpConnection.HTTP_OK )
            {
                InputStream input = connection.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for( int b; ( b = input.read() ) != -1; )
                    body.write( b );
                input.close();
                answer = new DataInputStream( new ByteArrayInputStream( body.toByteArray() ) );
            }
            connection.close();
        }
        catch( Exception e )
        {}
    }

    /** Percent-encodes the UTF-8 bytes of a query value. */
    private static String encode( String text )
    {
        StringBuffer out = new StringBuffer();
        try
        {
            byte[] bytes = text.getBytes( "UTF-8" );
            for( int i = 0; i < bytes.length; i++ )
            {
                int b = bytes[i] & 0xff;
                if( b >= '0' && b <= '9' || b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z' )
                    out.append( (char) b );
                else
                    out.append( b < 16 ? "%0" : "%" ).append( Integer.toHexString( b ) );
            }
        }
        catch( Exception e )
        {}
        return out.toString();
    }
}
