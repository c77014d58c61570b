import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Composes the "send to a friend" message and sends it with the phone's messaging (WMA): a text
 * message to a phone number, or a multipart message when a picture or a sound is attached. send()
 * leaves a result code (0 = sent) and a message saying what went wrong, for the result screen.
 */
public class InputHandler
{
    private StackAttack4 app;
    private Vector lines = new Vector();
    /** 1: the recipient is a phone number; 2: field 0 holds it. */
    private int mode;
    /** 2: a file of the phone (file URL); 3: a resource of the game. */
    private int mediaKind;
    private String media;
    private String recipient;
    /** Field 0: the recipient in mode 2; field 2: the subject of a multipart message. */
    private String[] fields = new String[3];
    private int result = -1;
    private String message = "";

    public InputHandler( StackAttack4 app )
    {
        this.app = app;
    }

    /** Forgets the message, its recipient and the last result. */
    public void reset()
    {
        start();
        recipient = null;
        fields = new String[3];
        result = -1;
        message = "";
    }

    /** Begins a new message: no text, no media. */
    public void start()
    {
        lines.removeAllElements();
        media = null;
    }

    public void addLine( String text )
    {
        lines.addElement( text );
    }

    public void setMode( int mode )
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMedia( int kind, String location )
    {
        mediaKind = kind;
        media = location;
    }

    /** Whether the phone can send messages: mode 1 text messages, mode 2 multipart ones. */
    public boolean isAvailable( int mode )
    {
        try
        {
            Class.forName( mode == 1 ? "javax.wireless.messaging.TextMessage" : "javax.wireless.messaging.MultipartMessage" );
            return true;
        }
        catch( Throwable e )
        {
            return false;
        }
    }

    /** The text of the message so far, one line each. */
    public String getText()
    {
        StringBuffer text = new StringBuffer();
        for( int i = 0; i < lines.size(); i++ )
            text.append( i > 0 ? "\n" : "" ).append( lines.elementAt( i ) );
        return text.toString();
    }

    public void setRecipient( String number )
    {
        recipient = number;
    }

    public void setField( int index, String value )
    {
        fields[index] = value;
    }

    /** Sends the text alone as a text message, or with the media as a multipart message. */
    public void send()
    {
        String address = mode == 1 ? recipient : fields[0];
        if( address == null || address.trim().length() == 0 )
        {
            result = 1;
            message = "no recipient";
            return;
        }
        byte[] data = null;
        try
        {
            if( media != null )
                data = readMedia();
        }
        catch( Exception e )
        {
            result = 2;
            message = "cannot read " + media;
            return;
        }
        try
        {
            // The message is kept a Message, so this class loads on a phone without messaging.
            MessageConnection connection = (MessageConnection) Connector.open( ( data == null ? "sms://" : "mms://" ) + address.trim() );
            Message outgoing;
            if( data == null )
            {
                outgoing = connection.newMessage( MessageConnection.TEXT_MESSAGE );
                ( (TextMessage) outgoing ).setPayloadText( getText() );
            }
            else
            {
                outgoing = connection.newMessage( MessageConnection.MULTIPART_MESSAGE );
                MultipartMessage mms = (MultipartMessage) outgoing;
                if( fields[2] != null )
                    mms.setSubject( fields[2] );
                mms.addMessagePart( new MessagePart( getText().getBytes( "UTF-8" ), "text/plain", "text", "text.txt", "UTF-8" ) );
                String name = media.substring( media.lastIndexOf( '/' ) + 1 );
                mms.addMessagePart( new MessagePart( data, mimeType( name ), "media", name, null ) );
            }
            connection.send( outgoing );
            connection.close();
            result = 0;
            message = "";
        }
        catch( Throwable e )
        {
            result = 3;
            message = e.getMessage();
        }
    }

    /** 0 sent, -1 nothing sent yet, 1 no recipient, 2 media unreadable, 3 not sent (see getMessage). */
    public int getResult()
    {
        return result;
    }

    public String getMessage()
    {
        return message;
    }

    private byte[] readMedia() throws Exception
    {
        FileConnection file = null;
        InputStream in;
        if( mediaKind == 2 )
        {
            file = (FileConnection) Connector.open( media, Connector.READ );
            in = file.openInputStream();
        }
        else
            in = app.getClass().getResourceAsStream( media );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for( int count; ( count = in.read( buffer ) ) > 0; )
            out.write( buffer, 0, count );
        in.close();
        if( file != null )
            file.close();
        return out.toByteArray();
    }

    private static String mimeType( String name )
    {
        String[] types = { ".png", "image/png", ".jpg", "image/jpeg", ".gif", "image/gif", ".mid", "audio/midi" };
        for( int i = 0; i < types.length; i += 2 )
            if( name.endsWith( types[i] ) )
                return types[i + 1];
        return "application/octet-stream";
    }
}
