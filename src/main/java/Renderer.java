import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Table of sprite sets and sprite nodes, drawn on the game view's off-screen Graphics. A set row
 * is {start column, frames per direction, directions, ticks per frame}; a node's frame is a tick,
 * so it shows sheet column start + frame / ticks of the row's sheet row. What a game frame draws
 * is also recorded, so that saveScreenshot can store it as a PNG.
 */
public class Renderer
{
    Graphics graphics;
    SpriteNode[] sprites;
    SpriteSet[] sets;

    /** Time per animation frame, as the loader sets it. */
    int frameDelay;

    private int viewX;
    private int viewY;

    /** The current game frame: its background colour and {image, int[] source and target} draws. */
    private int shotColor;
    private Vector shot = new Vector();

    public Renderer( StackAttack4 app )
    {
    }

    void setup()
    {
        sets = new SpriteSet[32];
        sprites = new SpriteNode[256];
    }

    void initSet( SpriteSet set, int first, int count )
    {
        set.images = new Image[count];
    }

    void addFrame( SpriteSet set, int index, int tag, int flag, Image image )
    {
        set.images[index] = image;
    }

    void setAnimations( SpriteSet set, int[][] rows )
    {
        set.rows = rows;
    }

    /** Frame size: the sheet has as many columns as the widest row and one row per animation. */
    void buildSet( SpriteSet set )
    {
        int columns = 1;
        for( int i = 0; i < set.rows.length; i++ )
            columns = Math.max( columns, set.rows[i][0] + set.rows[i][1] * set.rows[i][2] );
        for( int i = 0; i < set.images.length; i++ )
        {
            if( set.images[i] != null )
            {
                set.frameWidth = set.images[i].getWidth() / columns;
                set.frameHeight = set.images[i].getHeight() / set.rows.length;
                return;
            }
        }
    }

    int addSet( SpriteSet set )
    {
        int id = 0;
        while( sets[id] != null )
            id++;
        sets[id] = set;
        return id;
    }

    int getWidth( SpriteSet set )
    {
        return set.frameWidth;
    }

    int getHeight( SpriteSet set )
    {
        return set.frameHeight;
    }

    SpriteNode createNode()
    {
        return new SpriteNode();
    }

    /** A node without a frame range plays the whole first row of its set. */
    int addNode( SpriteNode node )
    {
        int[] row = sets[node.setId].rows[0];
        if( node.lastFrame == 0 )
            node.lastFrame = row[1] * row[2] * row[3];
        int id = 0;
        while( sprites[id] != null )
            id++;
        sprites[id] = node;
        return id;
    }

    void releaseSet( int id )
    {
        if( id >= 0 )
            sets[id] = null;
    }

    void releaseNode( int id )
    {
        if( id >= 0 )
            sprites[id] = null;
    }

    /** Draws the node now; nodes with flag 1 are placed in the world, so the viewport moves them. */
    void drawSprite( int id )
    {
        SpriteNode node = sprites[id];
        SpriteSet set = sets[node.setId];
        Image image = set.images[node.action];
        int[] row = set.rows[node.row];
        int column = row[0] + node.frame / row[3];
        // Frames past the sheet, and sets whose image did not load, draw nothing.
        if( image == null || ( column + 1 ) * set.frameWidth > image.getWidth() )
            return;
        int x = node.x;
        int y = node.y;
        if( ( node.flags & 1 ) != 0 )
        {
            x -= viewX;
            y -= viewY;
        }
        int[] place = { column * set.frameWidth, node.row * set.frameHeight, set.frameWidth, set.frameHeight, x, y };
        graphics.drawRegion( image, place[0], place[1], place[2], place[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
        shot.addElement( new Object[] { image, place } );
    }

    void clear()
    {
        setup();
        shot.removeAllElements();
    }

    /** Starts a game frame. */
    void clearScreen( int rgb )
    {
        graphics.setColor( rgb );
        graphics.fillRect( 0, 0, 240, 320 );
        shotColor = rgb;
        shot.removeAllElements();
    }

    void setViewport( int x, int y, int z )
    {
        viewX = x;
        viewY = y;
    }

    void setFrameDelay( int delay )
    {
        frameDelay = delay;
    }

    /**
     * Draws the sprites of the last game frame again into an image and writes it as
     * file:///fs/MyStuff/Pictures/SuperStackAttack/<name>.png, creating the folders it needs.
     */
    void saveScreenshot( StackAttack4 app, String name )
    {
        try
        {
            Image image = Image.createImage( 240, 320 );
            Graphics g = image.getGraphics();
            g.setColor( shotColor );
            g.fillRect( 0, 0, 240, 320 );
            for( int i = 0; i < shot.size(); i++ )
            {
                Object[] draw = (Object[]) shot.elementAt( i );
                int[] p = (int[]) draw[1];
                g.drawRegion( (Image) draw[0], p[0], p[1], p[2], p[3], Sprite.TRANS_NONE, p[4], p[5], Graphics.TOP | Graphics.LEFT );
            }
            String folder = "file:///fs/MyStuff/";
            StackAttack4.ensureDirectory( folder );
            StackAttack4.ensureDirectory( folder += "Pictures/" );
            StackAttack4.ensureDirectory( folder += "SuperStackAttack/" );
            FileConnection fc = (FileConnection) Connector.open( folder + name + ".png" );
            if( fc.exists() )
                fc.truncate( 0 );
            else
                fc.create();
            OutputStream os = fc.openOutputStream();
            os.write( encodePng( image ) );
            os.close();
            fc.close();
        }
        catch( Exception e )
        {}
    }

    /**
     * MIDP has no image writer: 8-bit RGB rows without filtering, in a zlib stream of stored
     * (uncompressed) deflate blocks.
     */
    static byte[] encodePng( Image image ) throws IOException
    {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] raw = new byte[h * ( 1 + w * 3 )];
        int[] pixels = new int[w];
        int p = 0;
        for( int y = 0; y < h; y++ )
        {
            image.getRGB( pixels, 0, w, 0, y, w, 1 );
            raw[p++] = 0;
            for( int x = 0; x < w; x++ )
            {
                raw[p++] = (byte) ( pixels[x] >> 16 );
                raw[p++] = (byte) ( pixels[x] >> 8 );
                raw[p++] = (byte) pixels[x];
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream( zlib );
        z.writeShort( 0x7801 );
        int a = 1, b = 0;
        for( int off = 0; off < raw.length; off += 65535 )
        {
            int n = Math.min( 65535, raw.length - off );
            z.writeByte( off + n == raw.length ? 1 : 0 );
            z.writeByte( n & 0xff );
            z.writeByte( n >> 8 );
            z.writeByte( ~n & 0xff );
            z.writeByte( ( ~n >> 8 ) & 0xff );
            z.write( raw, off, n );
            for( int i = off; i < off + n; i++ )
            {
                a = ( a + ( raw[i] & 0xff ) ) % 65521;
                b = ( b + a ) % 65521;
            }
        }
        z.writeInt( b << 16 | a );
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( png );
        out.write( new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream( header );
        hd.writeInt( w );
        hd.writeInt( h );
        hd.write( new byte[] { 8, 2, 0, 0, 0 } );
        writeChunk( out, "IHDR", header.toByteArray() );
        writeChunk( out, "IDAT", zlib.toByteArray() );
        writeChunk( out, "IEND", new byte[0] );
        return png.toByteArray();
    }

    private static void writeChunk( DataOutputStream out, String type, byte[] data ) throws IOException
    {
        byte[] chunk = new byte[4 + data.length];
        for( int i = 0; i < 4; i++ )
            chunk[i] = (byte) type.charAt( i );
        System.arraycopy( data, 0, chunk, 4, data.length );
        int crc = 0xffffffff;
        for( int i = 0; i < chunk.length; i++ )
        {
            crc ^= chunk[i] & 0xff;
            for( int k = 0; k < 8; k++ )
                crc = ( crc & 1 ) != 0 ? 0xedb88320 ^ ( crc >>> 1 ) : crc >>> 1;
        }
        out.writeInt( data.length );
        out.write( chunk );
        out.writeInt( ~crc );
    }
}
