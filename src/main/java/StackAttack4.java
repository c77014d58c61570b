import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that keeps the game state in its fields and stores its data in record stores named by a
 * prefix plus a file number. Every store helper swallows its own exceptions, so callers only see
 * default values and never an error.
 */
public class StackAttack4 extends MIDlet implements CommandListener, ItemCommandListener {

    private int[] dataTable = {49152032, 1025, 49152048, 1026, 49152064, 1027, 1554, 4, -15971515, 1028, -16480203, 1028,
            -16694011, 1028, -16138027, 1028, -16102843, 1028, -16676651, 1028, -16661259, 1028, -16646139, 1028,
            -15285275, 1028, 8194243, 4, 1491939, 1049604, 993, 91, -16777099, 91, 19779, 91, 1661012099, 1049691, 0,
            4112, 0, 4147, 0, 4134, 3346, 39, -16400155, 39, -16400139, 39, -16400123, 39, -16400107, 39, -16400091, 39,
            8194243, 39, 16842899, 1049639, 641, 53, 17416339, 1049653, 43794, 54, 8194243, 54, 639123, 1049654, 209,
            52, 641219, 1076, 639123, 1049652, 209, 87, 264387, 1111, 262291, 1049687, 16914, 49, -15498075, 1073,
            -16005947, 49, 8194243, 49, 65683, 1049649, 18962, 65, -16579883, 65, -16185259, 65, 8194243, 65, 802963,
            1049665, 18962, 50, 8194243, 50, 1278099, 1049650, 1905, 62, 819347, 1049662, 493763, 62, 1217, 63,
            -16775979, 63, 802963, 1049663, 772291, 63, 1185, 78, -16776011, 78, 772291, 78, 802963, 1049678, 2625, 41,
            688275, 1048617, 833, 68, -16777099, 68, 838979, 68, 17451139, 1049668, 14098, 17, 8194243, 17, 262291,
            1049617, 1281, 5, 65683, 1049605, 43538, 40, -3634411, 40, -1995995, 40, 8194243, 40, 16859283, 1049640,
            833, 10, -16777099, 10, 118083, 10, 84099, 1049610, 36114, 6, -15823979, 6, -16495707, 6, -16203243, 1030,
            985283, 6, 999571, 1048582, 2913, 64, 559731, 64, 17385571, 64, 2961, 47, 17074371, 47, 98451, 1049647,
            20242, 7, -16071611, 1031, -16053323, 1031, -15990395, 1031, -16022811, 1031, -16088027, 1031, 8194243, 7,
            65683, 1049607, 1089, 43, -16776107, 43, 114835, 1049643, 16914, 42, -15874907, 1066, -15858491, 1066,
            -15842171, 1066, -15825819, 1066, 8194243, 42, 114835, 1049642, 1185, 55, -16776011, 55, 688275, 1049655,
            1153, 57, -16776043, 57, 688275, 1049657, 1217, 56, -16775979, 56, 688275, 1049656, 1121, 58, -16776075, 58,
            688275, 1049658, 2993, 44, 114835, 1049644, 0, 4144, 737, 46, 114835, 1049646, 1, 8, 65683, 1049608, 0,
            4107, 993, 12, -16777099, 12, 134467, 12, 1661143171, 1048588, 0, 4109, 3169, 79, 868499, 1048655, 3169, 83,
            884883, 1048659, 29458, 27, 1664368787, 1048603, 3770211, 27, 0, 4116, 0, 4170, 0, 4177, 0, 4178, 33554, 77,
            -15564411, 1101, -11746907, 77, 442515, 1049677, 33554, 18, -13499083, 18, -13417083, 18, 65683, 1049618,
            1361, 19, 197956, 19, 3295427, 19, 1661239443, 1049619, 657, 21, 198724, 21, 3377347, 21, 1661239443,
            1049621, 0, 4118, 2641, 23, -16774843, 23, 65683, 1049623, 22546, 24, 1661288595, 1049624, 0, 4121, 2641,
            26, -16774987, 26, 1661012099, 1049626, 3378499, 26, 16914, 85, -15645595, 1109, -11647803, 85, -15596411,
            1109, 17088659, 1049685, 1121, 69, -16776075, 69, 934035, 1048645, 1149123, 1093, 1217, 71, -16775979, 71,
            934035, 1048647, 1329347, 1095, 1153, 72, -16776043, 72, 934035, 1048648, 1411267, 1096, 1121, 88,
            -16776075, 88, 3358867, 1048664, 444611, 1112, 1217, 89, -16775979, 89, 3358867, 1048665, 1345731, 1113,
            1153, 90, -16776043, 90, 3358867, 1048666, 1345731, 1114, 14098, 86, -11664507, 86, -11663355, 86,
            -11664539, 86, 98451, 1048662, 30482, 70, 1661042835, 1048646, 1905, 73, 3442883, 73, 1147027, 1049673,
            14098, 75, -16546939, 75, -16545787, 75, -16546971, 75, 17678483, 1048651, 2913, 76, 5048947, 76, 21842019,
            76, 17694867, 1048652, 8466, 35, 98451, 1049635, 8466, 36, -16170635, 1060, -12811643, 36, 573587, 1049636,
            369, 37, 1639028, 37, 3983555, 37, 1661517971, 1049637, 30226, 29, -16266507, 1053, -16282907, 1053,
            1664794771, 1048605, 1889, 31, 1639316, 31, 3820195, 31, 1661419667, 1049631, 1889, 32, 3883155, 1048608,
            1664827539, 1048608, 8466, 30, 1661419667, 1049630, 45842, 33, 1664748195, 33, 3866771, 1048609, 45842, 34,
            1664748195, 34, 3866771, 1048610, 43794, 900, 852115, 1049476, 2737, 902, 31541443, 1049478, 852115,
            1049478, 2737, 903, 25133092, 1927, 31541443, 1049479, 852115, 1049479, 2737, 904, 31541443, 1049480,
            852115, 1049480, 2737, 905, 14765379, 905, 1661798531, 1049481, 2737, 906, 17631427, 1049482, 852115,
            1049482, 2737, 800, 29903043, 1049376, 82067, 1050400, 2737, 801, 29903043, 1049377, 82067, 1050401, 2737,
            806, -16774843, 806, 16859283, 1050406, 82067, 1050406, 2737, 802, 29968579, 1049378, 82067, 1050402, 3201,
            803, 17533123, 1049379, 82067, 1050403, 2737, 804, -16776507, 804, 17533123, 1049380, 82067, 1050404, 2737,
            805, -16774747, 805, 29886659, 1050405, 13107347, 1050405};

    int lastState = 0;
    int flags2 = 0;
    private int screenState;

    Connection connection;

    int selectedIndex = -1;
    int lastSelected = -1;
    boolean dirty = false;
    boolean boardChanged = false;

    boolean enemiesFrozen = false;
    boolean inGame = false;
    boolean muted = false;

    private String[][] texts;
    private Vector history;
    private Vector items;
    byte filterMode = 0;
    byte difficulty = 1;

    private int flags;

    /** Language bytes **/
    public static byte[] langData;
    public boolean paused;
    public GameCanvas canvas;

    private String alertTitle;
    private String alertBody;

	private boolean loaded;
	private int flagScreen;
	private int gameState;
    public static byte[] config;
    public static byte[] configCopy;

    public static SoundPlayer audio;

    private Displayable current;

    private List menuList;
    private Vector commands;

    private Form form;
    private Vector formItems;

    int[][] cells = null;
    int[][] grid;
    int[][] boardB;
    byte[][] marks;

    boolean encoded = false;

    Vector messages = new Vector();
    String currentTheme = new String("");

    int cellSize = 24;
    int columns = 0;
    int gridHeight = 0;
    int boardBottom = 0;
    int boardRight = 0;

    int rows = 10;
    int boardOffset = 12;
    int frameDelay = 312;
    int cameraX = 0;
    int cameraY = 0;

    int goalType = 0;

    int bonusTimer = 0;

    boolean animating = false;

    long lastTickTime = 0;

    long score = 0;
    long elapsedTime = 0;
    long elapsedTime2 = 0;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    long lastTick = 0;

    long nextBonusTime = 0;

    int[][] keyBindings = {
        {'0', 0, 4, 0},
        {'1', 5, 0, 0},
        {'2', 4, 0, 0},
        {'3', 6, 0, 0},
        {'4', 2, 0, 0},
        {'5', 10, 0, 0},
        {'6', 3, 0, 0},
        {'7', 0, 0, 0},
        {'8', 0, 0, 0},
        {'9', 0, 0, 0},
        {'*', 0, 0, 0},
        {'#', 0, 0, 0},
        {-10, 0, 0, 0},
        {-11, 0, 0, 0},
        {-6, 0, 0, 0},
        {-7, 0, 0, 0},
        {-1, 4, 4, 0}, // UP
        {-2, 0, 4, 0}, // DOWN
        {-3, 2, 4, 0}, // LEFT
        {-4, 3, 4, 0}, // RIGHT
        {-5, 10, 4, 0} // FIRE
    };

    /**
     * Same 21 rows as keyBindings. The non-zero rows sit where keyBindings holds '4', '5', '6' and
     * the -3, -4, -5 codes.
     */
    int[][] keyBindingsExtra = {
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {'4', 21, 0, 0},
        {'5', 22, 0, 0},
        {'6', 23, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {-3, 21, 4, 0},
        {-4, 23, 4, 0},
        {-5, 22, 4, 0}
    };

    int[] levelIcons = {205, 206, 207, 208, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};

    int[] statLabelIds = {0, 0, 120, 121, 122, 123, 124};

    int activePlayer = 0;

    int[][] players = new int[2][20];

    int[][] enemies = new int[12][4];

    int slotCount = 0;
    int[][] scores = new int[2][10];

    int[] actorIds = new int[10];

    int[] hudIds = new int[9];

    int[] shotIds = new int[2];

    int[] enemyIds = new int[8];

    int[] costs = new int[8];

    int lastUnit = 0;

    int hitCount = 0;

    int helperId = 0;

    int[][] bonusTable = {
        {0, 0, 0},
        {0, 0, 0},
        {0, 0, 0},
        {1, 0, 0},
        {2, 0, 0},
        {3, 0, 0},
        {4, 0, 0},
        {5, 0, 0},
        {6, 0, 0},
        {7, 0, 0},
        {8, 0, 0},
        {9, 0, 0},
        {10, 0, 0},
        {11, 0, 0},
        {12, 0, 0},
        {13, 0, 0},
        {14, 0, 0},
        {15, 0, 0},
        {16, 0, 0},
        {0, 0, 0},
        {0, 0, 0}
    };
    Renderer renderer = new Renderer( this );

    int   bufferWidth     =      48 , 
                  bufferHeight      =      30 ;
    /**
     * Holds bufferWidth*bufferHeight values, so 48*30 = 1440 ints.
     */
    int                 buffer[] = new int[bufferWidth * bufferHeight];
    int cellCursor = 0;

    private Random random = new Random();
    private int gaugeId = -1;

    int anchorX;
    int anchorY;

    int     chosenSlot         ;
    int          configValue           ;
    int          gold                  =        0 ;
    int          themeIndex            =        0 ;
    int          fileIndex            =        0 ;

    int currentLevel               ;
    public boolean[]          achievements                  ;

    boolean active = true;
    private Vector files;

    World world;
    Node rootNode;
    Texture2D[][] textures = new Texture2D[3][2];
    int renderMode = 0;
    int renderFrame = 0;
    int renderStep = 0;
    int sceneCounter;
    long sceneStartTime;
    String[] lines;
    int lineIndex = 0;
    World introWorld = null;
    Node cameraNode = null;
    Node lightNode = null;
    Node meshNode = null;
    Graphics3D graphics3D = null;
    private boolean renderReady = false;
    int renderCounter = 0;
    public Controller controller = new Controller( this );
    private int messageIndex = 0;
    String[] messageLines = new String[10];
    private Checksum checksum = new Checksum( "05969D8D", -1720134317 );
    private int entryCount = 0;
    public String inputText = "";
    public String[] entries = new String[10];
    boolean streamOpen;
    InputStream stream;
    String resourceName = "";
    short[] sampleBuffer;
    int sampleLength;
    int samplePosition = 0;
    int sampleCount;
    int[] counters = new int[10];
    boolean pending = false;
    int pendingCount = 0;
    boolean waiting = false;
    int waitTicks = 0;

    /**
     * Opening without create throws when the store is absent, which is the only path that returns
     * false.
     */
    private boolean storeExists( int fileId )
    {
        RecordStore rms;
        try
        {
            rms = RecordStore.openRecordStore(
                /* The name of the record store is
                 * "ByteStorage" followed by the file number. */
                "ByteStorage" + fileId, false);
        }
        catch( Exception e )
        {
            return false;
        }
        if( rms != null )
            try
            {
                rms.closeRecordStore();
            }
            catch(Exception e)
            {
            }
        return true;
    }
    /**
     * Nothing happens when the store does not exist. Otherwise record 1 is deleted when it is the
     * only record, then the whole store is deleted.
     */
    private void deleteStore( int fileId )
    {
        if( !storeExists( fileId ) )
            return;
        try
        {
            RecordStore rms = RecordStore.openRecordStore(
                "ByteStorage" + fileId, false);
            if( rms.getNumRecords() == 1 )
                rms.deleteRecord( 1 );
            rms.closeRecordStore();
            RecordStore.deleteRecordStore( "ByteStorage" + fileId );
        }
        catch( Exception e )
        {}
    }
    /**
     * Returns record 1 of the byte store. On any failure, including a missing store, it returns a
     * one-byte array holding 0, so the caller gets an array even when nothing was ever saved.
     */
    private byte[] readStore( int fileId )
    {
        RecordStore rms = null;
        byte[] data;
        try
        {
            rms = RecordStore.openRecordStore(
                "ByteStorage" + fileId, false);
            data = rms.getRecord( 1 );
        }
        catch( Exception e )
        {
            data = new byte[1];
            data[0] = 0;
        }
        if( rms != null )
            try
            {
                rms.closeRecordStore();
            }
            catch(Exception e)
            {}
        return data;
    }
    private void writeStore( byte[] data, int fileId )
    {
        RecordStore rms = null;
        boolean needDelete = false;
        try
        {
            rms = RecordStore.openRecordStore(
                /* The name of the record store is "ByteStorage"
                 * followed by the chosen file number. */
                "ByteStorage" + fileId, true);
            /* A new store gets a placeholder record; the store is
             * removed again if the real data cannot be written. */
            if( rms.getNumRecords() < 1 )
            {
                rms.addRecord( data, 0, 1 );
                needDelete = true;
            }
            /* Write the data only when there is room for it. */
            if( rms.getSizeAvailable() >= data.length*2 )
            {
                rms.setRecord( 1, data, 0, data.length );
                needDelete = false;
            }
        }
        catch( Exception e )
        {
            // Nothing is done in this branch, so the store is still closed below.
            if( e.getMessage().compareTo(
            "javax/microeditions/rms/RecordStoreNotFoundException") == 0 )
            {
            }
        }
        if( rms != null )
            try
            {
                rms.closeRecordStore();
                // deleteStore opens the store again itself, so the store is closed before this.
                if( needDelete )
                    deleteStore( fileId );
            }
            catch(Exception e)
            {}
    }
    /**
     * Returns length flags, where a stored 0 byte means true and any other byte means false. If
     * the store is missing or record 1 is shorter than length, every flag is set to value and
     * written back, so the next read finds the store.
     */
    private boolean[] readFlags( int fileId, int length, boolean value )
    {
        boolean[] flags = new boolean[length];
        try
        {
            RecordStore rms = RecordStore.openRecordStore(
                /* The name of the record store is "BooleanStorage"
                 * followed by the chosen file number. */
                "BooleanStorage" + fileId, false);
            byte[] data = rms.getRecord( 1 );
            for( int i = 0 ; i < length ; i++ )
                if(data[i] == 0)
                    flags[i] = true;
            rms.closeRecordStore();
        }
        catch( Exception e )
        {
            for( int i = 0 ; i < length ; i++ )
                flags[i] = value;
            writeFlags( flags , fileId );
        }
        return flags;
    }
    private void writeFlags( boolean[] flags, int fileId )
    {
        // Uses the inverse of the encoding in readFlags: true becomes 0 and false becomes 1.
        byte[] data = new byte[flags.length];
        for( int i = 0 ; i < flags.length ; i++ )
            data[i] = (byte) (flags[i] ? 0 : 1);
        try
        {
            RecordStore rms = RecordStore.openRecordStore(
                /* The name of the record store is "BooleanStorage"
                 * followed by the chosen file number. */
                "BooleanStorage" + fileId, true);
            // Record 1 must exist before setRecord. A one-byte placeholder is added and then
            // overwritten with the full array.
            while( rms.getNumRecords() < 1 )
                rms.addRecord( data, 0, 1 );
            rms.setRecord( 1, data, 0, data.length );
            rms.closeRecordStore();
        }
        catch( Exception e )
        {}
    }
    /**
     * Returns "" when the "RA" store has no records. Returns null when reading fails, because data
     * then stays null.
     */
    public String loadSavedText()
    {
        byte[] data = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore( "RA", true );
            if (rs.getNumRecords() == 0) 
            {
                rs.closeRecordStore();
                return "";
            }
            data = rs.getRecord( 1 );
            rs.closeRecordStore();
        } catch( Exception e ) {}
        return decodeText( data );
    }
    /**
     * Returns null for a null or empty array. Each char is built from two bytes, high byte first,
     * so 0x00, 0x41 gives 'A'. An odd trailing byte is ignored.
     */
    public String decodeText(byte[] data)
    {
        if( data == null || data.length <= 0 ) return null;
        char[] chars = new char[data.length/2];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) ( (char)( ((char)(data[i*2] + 256)%256)<<8) | (char) ((  data[i*2+1] + 256)%256 ));
        return new String( chars );
    }
    /**
     * A null string writes nothing. Record 1 is added on the first save and overwritten after
     * that.
     */
    public void saveText(String str)
    {
        byte[] data = null;
        if( str != null ) data = encodeText( str );
        if( data == null ) return;
        try {
            RecordStore rs = RecordStore.openRecordStore( "RA", true );
            if (rs.getNumRecords() == 0) rs.addRecord( data, 0, data.length );
            else rs.setRecord( 1, data, 0, data.length );
            rs.closeRecordStore();
        } 
        catch( Exception e )
        {
        }
    }
    /**
     * Inverse of decodeText: each char becomes two bytes, high byte first. A null string gives an
     * empty array.
     */
    public byte[] encodeText(String str)
    {
        if( str == null ) return new byte[0];
        char[] chars = str.toCharArray();
        byte[] data = new byte[chars.length*2];
        for (int i = 0; i < str.length(); i++)
        {
            data[2 * i] = (byte)((chars[i] >> 8) & 0xff);
            data[2 * i + 1] = (byte)((chars[i] & 0xff));
        }
        return data;
    }
    /**
     * Record 1 holds the string count in two bytes, low byte first. The strings follow in records
     * 2 to count+1; for example, a header of 3, 0 gives max 5 and reads records 2, 3 and 4. If a
     * read fails partway, the strings read so far are returned.
     */
    private Vector readStringList( int fileId )
    {
        Vector v = new Vector();
        try
        {
            RecordStore rms = RecordStore.openRecordStore(
                "SuperStackAttackStrings" + fileId, false);
            byte[] info = rms.getRecord( 1 );
            int max = ( (  (  info[1]+256) %256 << 8 ) | ( (  info[0]+256) %256 ) ) + 2;
            DataInputStream dis;
            for( int i = 2 ; i < max ; i++ )
            {
                dis = new DataInputStream( new ByteArrayInputStream(
                    rms.getRecord( i ) ) );
                v.addElement( dis.readUTF() );
            }
            rms.closeRecordStore();
        }
        catch( Exception e )
        {}
        return v;
    }
    private void writeStringList( int fileId, Vector v )
    {
        try
        {
            // The old store is deleted first so that record ids restart at 1. The count header
            // must be record 1 and the strings must follow it in order.
            try
            {
                RecordStore.deleteRecordStore(
                    "SuperStackAttackStrings" + fileId );
            }
            catch( Exception e )
            {}
            RecordStore rms = RecordStore.openRecordStore(
                "SuperStackAttackStrings" + fileId, true);
            byte[] entries = new byte[2];
            // Only the low 16 bits of the size are stored, matching the two-byte header that
            // readStringList reads back.
            entries[0] = (byte) (v.size() & 0xff);
            entries[1] = (byte) ((v.size() >> 8) & 0xff);
            rms.addRecord( entries , 0 , entries.length );
            for( int i = 0 ; i < v.size() ; i++ )
            {
                // Use the DataOutputStream class to write a String and
                // primitive data types to the byte array output stream.
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( bas );
                dos.writeUTF( (String) v.elementAt( i ) );
                // Now that the data have been written, get the
                // byte array.
                byte[] str = bas.toByteArray();
                rms.addRecord( str, 0, str.length );
            }
            rms.closeRecordStore();
        }
        catch( Exception e )
        {}
    }


    /**
     * langData is replaced only when the whole text arrives in one read. A missing resource or a
     * short read leaves the previous language bytes in place.
     */
    private void loadLanguage( String path )
    {
        try
        {
            InputStream input = getClass().getResourceAsStream( "lang/" + path + ".lng" );
            byte[] lengthBytes = new byte[2];
            input.read(lengthBytes, 0, 2);
            // The first two bytes hold the file length, low byte first
            int length = (( (  (  lengthBytes[1] + 256 ) % 256 << 8 ) | ( (  lengthBytes[0] + 256 ) % 256 ) )) - 2;
            byte[] texts = new byte[length];
            if( input.read( texts ) == length )
                langData =texts;
        }
        catch( Exception e )
        {}
    }

    /** Inserts line breaks so that each line of the text fits the given
     *  width in the default font.
     *  @param xString the String to wrap
     *  @param pLenght max line width
     *	@return the wrapped String */
    private static String wrapText( String xString, int pLenght )
    {
        // The text is walked word by word, splitting at spaces and at existing '\n'. ret holds the
        // width-measured text of the current line, and adder holds the next word together with its
        // leading separator.
        String adder = "",
        mainS = xString,
        ret = "";
        int curS = 0;
        int breakLine = mainS.indexOf( "\n" );
        boolean finished = false,
        enter = false;
        while ( true ) {
            int spc;
            if ( finished ) {
                adder = "";
                curS = 0;
                spc = -1;
            } 
            else
            {
                ret += adder;
                spc = curS;
                if ( curS > -1 )
                    curS = mainS.indexOf( ' ', curS + 1 );

                // A newline that comes before the next space ends the piece there, so explicit
                // breaks are never skipped over.
                if ( ( curS > breakLine ) && ( breakLine != -1 ) || ( curS == -1 ) ) {
                    curS = breakLine;
                    if ( breakLine > -1 ) {
                        breakLine = mainS.indexOf( '\n', breakLine + 1 );
                    }
                }

                if ( ( curS == -1 ) && ( breakLine == -1 ) ) {
                    curS = mainS.length();
                    finished = true;
                }
                if ( ( curS > -1 ) && ( spc > -1 ) )
                    adder = mainS.substring( spc, curS );
                // A lone "=" word is kept in one piece with the two characters after it.
                if ( adder.compareTo( " =" ) == 0 ) {
                    curS += 2;
                    adder = mainS.substring( spc, curS );
                }
                // An explicit newline forces the cut branch below, which only resets the line,
                // since a '\n' is replaced by '\n'.
                if ( !finished && ( mainS.charAt( spc ) == '\n' ) ) {
                    enter = true;
                }
                // The line keeps growing while it stays under pLenght-2 pixels in the default
                // font. The overflowing word is not added here; it starts the next line because
                // ret is reset and adder is kept.
                if ( ( Font.getDefaultFont().stringWidth( ret + adder ) < pLenght - 2 ) && !enter )
                    continue;
            }
            // Replace the character at the cut position by a line break
            String s1;
            // The separator at spc is replaced by '\n'. With spc of -1 the text is left unchanged,
            // but with spc of 0 the first character is dropped.
            if ( spc > 0 ) {
                s1 =
                mainS.substring( 0, spc );
                s1 +=
                "\n";
            } 
            else
            {
                s1 =
                "";
            }
            mainS = s1 + mainS.substring( spc + 1, mainS.length() );
            ret = "";
            enter = false;
            // The last word is handled once more after finished is set, so a final overflow still
            // gets its break before returning.
            if ( finished )
                return mainS;
        }
    }


}
