import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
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
    int linkState = 0;
    private int screenState;

    BluetoothManager connection;

    int selectedIndex = -1;
    int lastSelected = -1;
    boolean dirty = false;
    boolean boardChanged = false;

    boolean enemiesFrozen = false;
    boolean inGame = false;
    boolean painting = false;

    String[][] texts;
    private Vector history;
    private Vector screenStack;
    byte filterMode = 0;
    byte gameMode = 1;

    private int flags;

    /** Language bytes **/
    public static byte[] langData;
    public boolean paused;
    public GameView canvas;

    private String alertTitle;
    private String alertBody;

	boolean useLoader;
	int pendingScreen;
	private int gameState;
    public static byte[] config;
    public static byte[] configCopy;

    public static SoundBank audio;

    Displayable current;

    private List menuList;
    private Vector commands;

    private Form form;
    private Vector formItems;

    int[][] cells = null;
    int[][] grid;
    int[][] boardB;
    byte[][] marks;

    boolean pieceLanded = false;

    Vector themes = new Vector();
    String currentTheme = new String("");

    int cellSize = 24;
    int columns = 0;
    int gridHeight = 0;
    int boardWidth = 0;
    int boardHeight = 0;

    int rows = 10;
    int boardOffset = 12;
    int boardBaseY = 312;
    int cameraX = 0;
    int cameraY = 0;

    int goalType = 0;

    int resumeSaved = 0;

    boolean animating = false;

    long lastTickTime = 0;

    long playTime = 0;
    long roundLength = 0;
    long frameTime = 0;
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

    int[] levelTextIds = {205, 206, 207, 208, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127};

    int[] statLabelIds = {0, 0, 120, 121, 122, 123, 124};

    int activePlayer = 0;

    int[][] players = new int[2][20];

    int[][] enemies = new int[12][4];

    int slotCount = 0;
    int[][] scores = new int[2][10];

    int[] actorIds = new int[10];

    int[] hudIds = new int[9];

    int[] playerNodeIds = new int[2];

    int[] overlaySetIds = new int[8];

    int[] overlayNodeIds = new int[8];

    int flyerNodeId = 0;

    int itemNodeId = 0;

    int spareItemNodeId = 0;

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
    int offsetDivisor = 0;

    private Random random = new Random();
    private int gaugeId = -1;

    int chosenCharacter;
    int gaugeSetting;

    int     chosenSlot         ;
    int          highScore           ;
    int          unlockedLevels                  =        0 ;
    int          themeIndex            =        0 ;
    int          fileIndex            =        0 ;

    int currentLevel               ;
    public boolean[]          achievements                  ;

    boolean active = true;
    private Vector files;

    World world;
    Node portraitMesh;
    Texture2D[][] textures = new Texture2D[3][2];
    int portraitFrame = 0;
    int animationDuration = 0;
    int renderStep = 0;
    int currentLine;
    long sceneStartTime;
    String[] lines;
    int introTime = 0;
    World introWorld = null;
    Node yellowMesh = null;
    Node redMesh = null;
    Node blueMesh = null;
    Graphics3D graphics3D = null;
    private boolean fromResults = false;
    int pendingBackPresses = 0;
    public InputHandler controller = new InputHandler( this );
    private int messageReturnScreen = 0;
    String[] messageLines = new String[10];
    Checksum checksum = new Checksum( "05969D8D", -1720134317 );
    int serverReturnScreen = 0;
    public String playerName = "";
    public String[] entries = new String[10];
    boolean bluetoothAvailable;
    InputStream stream;
    String resourceName = "";
    short[] recordSizes;
    int recordIndex;
    int gameOverTicks = 0;
    int finalScore;
    int[] counters = new int[10];
    boolean pending = false;
    int pendingCount = 0;
    boolean waiting = false;
    int waitTicks = 0;
    /** Goal of the loaded level: kind, value, characters of players 0 and 1, flyer slots. */
    int[] levelData = new int[5];
    /** Top of the board background, under the HUD's top bar. */
    int hudTop = 0;
    /** Time before the first piece of a crane round, in ms. */
    int timeLimit;
    /** 2 once the loader thread has finished. */
    int loaderState;
    int startMode = 0;

	/** How many in this group */
	int groupSize = 0;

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
    void writeStore( byte[] data, int fileId )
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
            if( "javax/microeditions/rms/RecordStoreNotFoundException".equals(
            e.getMessage() ) )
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
        RecordStore rms = null;
        try
        {
            rms = RecordStore.openRecordStore(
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
            if( rms != null )
                try
                {
                    rms.closeRecordStore();
                }
                catch(Exception x)
                {}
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
        RecordStore rms = null;
        try
        {
            rms = RecordStore.openRecordStore(
                "SuperStackAttackStrings" + fileId, false);
            byte[] header = rms.getRecord( 1 );
            int max = ( (  (  header[1]+256) %256 << 8 ) | ( (  header[0]+256) %256 ) ) + 2;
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
        {
            if( rms != null )
                try
                {
                    rms.closeRecordStore();
                }
                catch(Exception x)
                {}
        }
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
            byte[] header = new byte[2];
            // Only the low 16 bits of the size are stored, matching the two-byte header that
            // readStringList reads back.
            header[0] = (byte) (v.size() & 0xff);
            header[1] = (byte) ((v.size() >> 8) & 0xff);
            rms.addRecord( header , 0 , header.length );
            for( int i = 0 ; i < v.size() ; i++ )
            {
                // Use the DataOutputStream class to write a String and
                // primitive data types to the byte array output stream.
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( bas );
                dos.writeUTF( (String) v.elementAt( i ) );
                // Now that the data have been written, get the
                // byte array.
                byte[] record = bas.toByteArray();
                rms.addRecord( record, 0, record.length );
            }
            rms.closeRecordStore();
        }
        catch( Exception e )
        {}
    }


    /**
     * langData is replaced only when the whole text is read. A missing resource or a short file
     * leaves the previous language bytes in place.
     */
    private void loadLanguage( String path )
    {
        DataInputStream input = null;
        try
        {
            input = new DataInputStream( getClass().getResourceAsStream( "lang/" + path + ".lng" ) );
            byte[] lengthBytes = new byte[2];
            input.readFully(lengthBytes);
            // The first two bytes hold the file length, low byte first
            int length = (( (  (  lengthBytes[1] + 256 ) % 256 << 8 ) | ( (  lengthBytes[0] + 256 ) % 256 ) )) - 2;
            byte[] textBytes = new byte[length];
            input.readFully( textBytes );
            langData =textBytes;
            input.close();
        }
        catch( Exception e )
        {
            try { if( input != null ) input.close(); } catch( Exception x ) {}
        }
    }

    /** Inserts line breaks so that each line of the text fits the given
     *  width in the default font.
     *  @param text the String to wrap
     *  @param maxWidth max line width
     *	@return the wrapped String */
    private static String wrapText( String text, int maxWidth )
    {
        // The text is walked word by word, splitting at spaces and at existing '\n'. line holds the
        // width-measured text of the current line, and word holds the next word together with its
        // leading separator.
        String word = "",
        result = text,
        line = "";
        int wordEnd = 0;
        int nextBreak = result.indexOf( "\n" );
        boolean finished = false,
        forceBreak = false;
        while ( true ) {
            int wordStart;
            if ( finished ) {
                word = "";
                wordEnd = 0;
                wordStart = -1;
            } 
            else
            {
                line += word;
                wordStart = wordEnd;
                if ( wordEnd > -1 )
                    wordEnd = result.indexOf( ' ', wordEnd + 1 );

                // A newline that comes before the next space ends the piece there, so explicit
                // breaks are never skipped over.
                if ( ( wordEnd > nextBreak ) && ( nextBreak != -1 ) || ( wordEnd == -1 ) ) {
                    wordEnd = nextBreak;
                    if ( nextBreak > -1 ) {
                        nextBreak = result.indexOf( '\n', nextBreak + 1 );
                    }
                }

                if ( ( wordEnd == -1 ) && ( nextBreak == -1 ) ) {
                    wordEnd = result.length();
                    finished = true;
                }
                if ( ( wordEnd > -1 ) && ( wordStart > -1 ) )
                    word = result.substring( wordStart, wordEnd );
                // A lone "=" word is kept in one piece with the two characters after it.
                if ( word.compareTo( " =" ) == 0 ) {
                    wordEnd = Math.min( wordEnd + 2, result.length() );
                    word = result.substring( wordStart, wordEnd );
                }
                // An explicit newline forces the cut branch below, which only resets the line,
                // since a '\n' is replaced by '\n'.
                if ( !finished && ( result.charAt( wordStart ) == '\n' ) ) {
                    forceBreak = true;
                }
                // The line keeps growing while it stays under maxWidth-2 pixels in the default
                // font. The overflowing word is not added here; it starts the next line because
                // line is reset and word is kept.
                if ( ( Font.getDefaultFont().stringWidth( line + word ) < maxWidth - 2 ) && !forceBreak )
                    continue;
            }
            // Replace the character at the cut position by a line break
            String head;
            // The separator at wordStart is replaced by '\n'. With wordStart of 0 or -1 no separator
            // comes before the word, and the text is left unchanged.
            if ( wordStart > 0 ) {
                head =
                result.substring( 0, wordStart );
                head +=
                "\n";
            } 
            else
            {
                head =
                "";
                wordStart = -1;
            }
            result = head + result.substring( wordStart + 1, result.length() );
            line = "";
            forceBreak = false;
            // The last word is handled once more after finished is set, so a final overflow still
            // gets its break before returning.
            if ( finished )
                return result;
        }
    }

    // Looks up a string in the language table; byte 0 selects Latin-1, UTF-16LE or UTF-8 storage
    public static String getString(int index) {
        // Entry offsets skip byte 0 (the encoding flag), so after the increment index 0 reads
        // offset 2: start from bytes 3–4 and end from bytes 5–6. Each string's end is the next
        // one's start.
        index++;
        int offset = index * 2;
        if (offset >= 0 && offset < langData.length) {
            // Both bounds are 16-bit little-endian. (b + 256) % 256 turns a signed byte into
            // 0..255, so the table can only address the first 64 KB.
            int end = (langData[offset + 4] + 256) % 256 << 8 | (langData[offset + 3] + 256) % 256;
            int start = (langData[offset + 2] + 256) % 256 << 8 | (langData[offset + 1] + 256) % 256;
            byte[] bytes = new byte[end - start];
            System.arraycopy(langData, start, bytes, 0, bytes.length);
            switch (langData[0]) {
            case 0:
                String text = new String();
                for (int n = 0; n < bytes.length; n++) {
                    // Each byte becomes one char in 0..255, so this branch holds Latin-1 text
                    // only.
                    text = new StringBuffer().append(text).append((char) (bytes[n] < 0 ? 256 + bytes[n] : bytes[n])).toString();
                }
                return text.replace('\r', '\n');
            case 1:
                StringBuffer buffer = new StringBuffer(bytes.length / 2);
                // Pairs are little-endian UTF-16 units; an odd trailing byte is dropped.
                for (int n = 0; n < bytes.length - 1; n += 2) {
                    buffer.append((char) ((bytes[n + 1] + 256) % 256 << 8 | (bytes[n] + 256) % 256));
                }
                return buffer.toString().replace('\r', '\n');
            case 2:
                // readUTF expects a 2-byte big-endian length prefix, so one is prepended. This
                // limits a string to 65535 bytes of modified UTF-8.
                byte[] withLength = new byte[bytes.length + 2];
                withLength[0] = (byte) (bytes.length >>> 8);
                withLength[1] = (byte) bytes.length;
                System.arraycopy(bytes, 0, withLength, 2, bytes.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(withLength)).readUTF().replace('\r', '\n');
                } catch (Exception ee) {
                }
                break;
            default:
                break;
            }
            return null;
        }
        // Indexes past the table give an empty string. Unknown encodings and undecodable UTF-8
        // give null instead.
        return "";
    }

    /**
     * History entries pack the id above bit 8 and the value in the low 8 bits.
     */
    private int findStateIndex(int id) {
        for (int i = 0; i < history.size(); i++)
            if (((Integer) history.elementAt(i)).intValue() >>> 8 == id)
                return i;
        return -1;
    }

    private void setState(int id, int value) {
        // Values must fit in 0..255, or they spill into the id bits and corrupt the lookup.
        int packed = value | id << 8;
        int i = findStateIndex(id);
        if (i == -1)
            history.addElement(new Integer(packed));
        else
            history.setElementAt(new Integer(packed), i);
    }

    private int getState(int id) {
        int i = findStateIndex(id);
        // An id never set reads as 0.
        if (i == -1)
            return 0;
        return ((Integer) history.elementAt(i)).intValue() & 0xff;
    }

    public void pushScreen(int screen) {
        screenStack.addElement(new Integer(screen));
    }

    private int popScreen() {
        // The stack must not be empty: Vector.lastElement throws on an empty vector.
        int screen = ((Integer) screenStack.lastElement()).intValue();
        screenStack.removeElementAt(screenStack.size() - 1);
        return screen;
    }

    public void changeScreen(int screen) {
        // screenState still names the outgoing screen here. The connection is switched on when
        // leaving screen 27 and off when leaving screen 11.
        lastState = screenState;
        if (connection != null) {
            connection.returnScreen = screenState;
            if (connection.returnScreen == 27)
                connection.active = true;
            else if (connection.returnScreen == 11)
                connection.active = false;
        }
        // This runs before screenState changes, so it still sees the outgoing screen.
        closeScreen();

        screenState = screen;
        refreshScreen();
    }

    public void showScreenWithArgs(int screen, String title, String body) {
        closeScreen();
        alertTitle = title;
        alertBody = body;
        screenState = screen;
        refreshScreen();
        // Title and body apply only to the one refreshScreen call above; they are cleared so later
        // screens do not inherit them.
        alertTitle = null;
        alertBody = null;
    }

    public void showScreenFlagged(int screen, boolean withLoader) {
        closeScreen();
        useLoader = withLoader;
        pendingScreen = screen;
        screenState = screen;
        refreshScreen();
    }

    public void openScreen(int state) {
        // updatePhase runs while gameState still holds the previous state.
        updatePhase();
        gameState = state;
        advanceState();
    }

    String cleanText(String text, int minLength) {
        StringBuffer buffer = new StringBuffer(text.trim());
        for (int index = 0; index < buffer.length(); index++) {
            if (buffer.charAt(index) == '\n' || buffer.charAt(index) == '\r') {
                // Stepping index back rechecks the char that shifted into the deleted slot, so
                // runs like "\r\n" are fully removed.
                buffer.deleteCharAt(index--);
            }
        }
        String cleaned = new String(buffer);
        // Length is measured after trimming and removing line breaks. For example, " ab\ncd "
        // becomes "abcd" (4 chars), which returns null for minLength 5.
        if (cleaned.length() < minLength) {
            return null;
        }
        return cleaned;
    }

    public int countNonNull(String[] array) {
        int count = 0;
        // Exactly the first 8 slots are always scanned, so the array needs at least 8 elements. A
        // null array counts 0.
        for (int index = 0; index < 8; index++) {
            if (array != null && array[index] != null) {
                count++;
            }
        }
        return count;
    }

    public Vector getMenuLabels() {
        Vector stored = readStringList(7);
        // When the store is missing or empty it is seeded with strings 34–38 and written back, so
        // later calls read the stored list.
        if (stored == null || stored.size() == 0) {
            stored = new Vector();
            stored.addElement(getString(34));
            stored.addElement(getString(35));
            stored.addElement(getString(36));
            stored.addElement(getString(37));
            stored.addElement(getString(38));
            writeStringList(7, stored);
        }
        return stored;
    }

    public Image getIcon(boolean unused, int index) {
        // Each index picks a fixed frame of the theme's "i.p" resource; any other index yields
        // null.
        switch (index) {
        case 0:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 32);
        case 1:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 27);
        case 2:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 30);
        case 3:
            return loadImage(new StringBuffer().append("/").append(currentTheme).toString(), "i.p", 29);
        default:
            return null;
        }
    }

    // Maps a full locale name to the language code of its resource file
    private String mapLocale(String locale) {
        // The table is flat pairs: the even slot holds the full name, the odd slot the code to
        // use.
        String[] locales = {"ar-AR", "ar", "pt-BR", "pt-br", "bg-BG", "bg", "ca-CA", "ca", "hr-HR", "hr", "cs-CS", "cs",
                "da-DA", "da", "nl-NL", "nl", "en-US", "en", "et-ET", "et", "fa-FA", "fa", "fi-FI", "fi", "fr-FR", "fr",
                "de-DE", "de", "el-EL", "el", "he-HE", "he", "hi-HI", "hi", "hu-HU", "hu", "id-ID", "id", "it-IT", "it",
                "lv-LV", "lv", "lt-LT", "lt", "ms-MS", "ms", "no-NO", "no", "pl-PL", "pl", "pt-PT", "pt", "ro-RO", "ro",
                "ru-RU", "ru", "sr-SR", "sr", "zh-CN", "zh", "sk-SK", "sk", "sl-SL", "sl", "es-ES", "es", "sv-SV", "sv",
                "tl-TL", "tl", "th-TH", "th", "zh-TW", "zh-tw", "tr-TR", "tr", "uk-UK", "uk", "ur-UR", "ur", "vi-VI",
                "vi"};
        for (int i = 0; i < locales.length; i += 2) {
            if (locale.equals(locales[i])) {
                return locales[i + 1];
            }
        }
        // Names not in the table pass through unchanged.
        return locale;
    }

    public StackAttack4() {
        bluetoothAvailable = false;
        try {
            // This only probes whether the Bluetooth API class exists on the device; nothing is
            // created.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothAvailable = true;
        }
        catch (Exception ee) { }
        loadLanguage(mapLocale(System.getProperty("microedition.locale")));
        // Fallback order is device locale, then "en", then "en-us". With no language data at all
        // the MIDlet asks to be destroyed.
        if (langData == null) {
            loadLanguage("en");
            if (langData == null) {
                loadLanguage("en-us");
                if (langData == null) {
                    destroyApp(true);
                }
            }
        }

        // -1 marks "never shown", which startApp uses to tell a first launch from a resume.
        screenState = -1;
        gameState = 200;

        screenStack = new Vector();
        history = new Vector();
        texts = new String[93][1];

        audio = new SoundBank();
        renderer.setup();
        Checksum.server = getAppProperty("Score-Server-URL");

        players[1][0] = -1;

        chosenCharacter = 0;

        // The first theme is "default/". Resource paths become "/default/..." unless another theme
        // is chosen.
        themes.addElement(new String("default/"));

        if (currentTheme.length() == 0) {
            currentTheme = (String) themes.firstElement();
        }

        config = readStore(1);
        // A single zero byte is treated as "no saved config" and replaced by 4 default bytes.
        if (config.length == 1 && config[0] == 0) {
            config = new byte[4];
            config[0] = 20;
            config[1] = 20;
            config[2] = 1;
            config[3] = 1;
        }

        // A separate snapshot of the loaded config, taken before any change.
        configCopy = new byte[config.length];
        System.arraycopy(config, 0, configCopy, 0, config.length);

        audio.releaseSound(config[1]);

        achievements = readFlags(3, 5, false);
        offsetDivisor = 3;

        byte[] scoreData = readStore(2);
        // Four bytes are read as a little-endian int; a missing score leaves highScore at 0.
        if (scoreData.length == 4)
            highScore = (scoreData[3] + 256) % 256 << 24 | (scoreData[2] + 256) % 256 << 16 | (scoreData[1] + 256) % 256 << 8 | (scoreData[0] + 256) % 256;

            // -1 marks every id slot as empty.
            for(int i=0; i<actorIds.length; i++)
                    actorIds[i] = -1;
            for(int i=0; i<hudIds.length; i++)
                    hudIds[i] = -1;
            for(int i=0; i<playerNodeIds.length; i++)
                    playerNodeIds[i] = -1;
            for(int i=0; i<overlaySetIds.length; i++)
                    overlaySetIds[i] = -1;
            for(int i=0; i < overlayNodeIds.length; i++)
                    overlayNodeIds[i] = -1;
            spareItemNodeId = -1;
            itemNodeId = -1;
            flyerNodeId = -1;
    }

    protected void startApp() {
        if (screenState == -1) {
            changeScreen(1);
        } else {
            // Slots 17 and 18 of both players are cleared on resume.
            players[0][17] = 0; players[0][18] = 0; players[1][17] = 0; players[1][18] = 0;

            paused = false;
            canvas.redraw = true;
            // The game loop restarts only if its thread has ended; a live thread is reused.
            if (!canvas.thread.isAlive()) {

                canvas.startLoop(true, true);
                Display.getDisplay(this).setCurrent(canvas);
            }
            if (gameState == 2) {
            }
        }
    }

    protected void pauseApp() {
        paused = true;
        canvas.redraw = false;
        players[0][17] = 0; players[0][18] = 0; players[1][17] = 0; players[1][18] = 0;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void handleBack() {
        // Pending back presses are absorbed first; only when none are left does back pause the
        // game.
        if (pendingBackPresses > 0) {
            pendingBackPresses--;
        } else {
            paused = true;
        }
    }

    public void resume() {
        paused = false;
    }

    public void commandAction(Command command, Displayable widget) {
        // Events from a screen that is no longer shown are ignored.
        if (widget != current)
            return;

        // SELECT and priority 500 both mean "activate the highlighted list entry". Its action id
        // comes from commands, which parallels the list indices.
        if (command == List.SELECT_COMMAND || command.getPriority() == 500) {
            if (menuList.getSelectedIndex() > -1)
                handleCommand(((Integer) commands.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
        } else
            handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
    }

    private Displayable buildScreen(int id) {
        Displayable widget = null;
        int field = 0;
        Item item = null;

        // dataTable holds (code, mask) pairs. The low 10 bits of mask are the screen id and the
        // low 4 bits of code are the element kind.
        for (int i = 0; i < dataTable.length; i+=2) {
            int code = dataTable[i];
            int mask = dataTable[i+1];

            if (id == (mask & 0x3ff)) {
                switch (code & 0xf) {
                case 0:
                    if (canvas == null) {
                        // The canvas is created once and then only retuned: wait time from code
                        // bits 14 and up, mode from mask bits 10–13 plus code bits 4–13.
                        canvas = new GameView(this, code >>> 14, mask & 0x3c00 | code >> 4 & 0x3ff);
                    } else {
                        canvas.delay = code >>> 14;
                        canvas.mode = mask & 0x3c00 | code >> 4 & 0x3ff;
                    }
                    widget = canvas;
                    widget.setCommandListener(this);
                    flags = code;
                    break;
                case 1:
                    form = new Form(getString(code >> 4 & 0x3ff));
                    widget = form;
                    widget.setCommandListener(this);
                    formItems = new Vector();
                    flags = code;
                    break;
                case 2:
                    int type;
                    switch (code >> 4 & 0xf) {
                    case 1:
                        type = List.IMPLICIT;
                        break;
                    case 2:
                        type = List.EXCLUSIVE;
                        break;
                    case 3:
                        type = List.MULTIPLE;
                        break;
                    default:
                        type = 0;
                        break;
                    }
                    try {
                        // The list type comes from code bits 4–7 and the title index from bits
                        // 8–17. If construction throws, widget stays as it was.
                        menuList = new List(getString(code >> 8 & 0x3ff), type);
                        commands = new Vector();
                        widget = menuList;
                        widget.setCommandListener(this);
                        flags = code;
                    } catch (Exception ee) {
                    }

                    break;
                case 3:
                    int commandType;
                    switch (mask >>> 20) {
                    case 1:
                        commandType = Command.BACK;
                        break;
                    default:
                        commandType = Command.SCREEN;
                        break;
                    }
                    // A command entry needs an earlier canvas, form or list entry for the same
                    // screen, or widget is null here.
                    widget.addCommand(new Command(getString(code >> 4 & 0x3ff), commandType, (code >>> 24) << 13 | mask & 0x3c00 | code >> 14 & 0x3ff));
                    break;
                case 4:
                    int constraints;
                    switch (code >>> 22) {
                    case 0:
                        constraints = TextField.ANY;
                        break;
                    case 1:
                        constraints = TextField.EMAILADDR;
                        break;
                    case 2:
                        constraints = TextField.NUMERIC;
                        break;
                    case 3:
                        constraints = TextField.PASSWORD;
                        break;
                    case 4:
                        constraints = TextField.PHONENUMBER;
                        break;
                    case 5:
                        constraints = TextField.URL;
                        break;
                    default:
                        constraints = TextField.ANY;
                        break;
                    }
                    // The low 8 bits store the item's position in the form; the mask bits from 10
                    // up are stored above them.
                    formItems.addElement(new Integer(form.size() | mask >>> 10 << 8));
                    // field indexes texts[id], counting only consecutive text fields of this
                    // screen. It resets whenever an entry for another screen intervenes.
                    form.append(new TextField(getString(code >> 4 & 0x3ff), texts[id][field], code >> 14 & 0xff, constraints));
                    field = field + 1;
                    break;
                case 5:
                    if (form != null) {
                        form.append(getString(code >> 4 & 0x3ff));
                    } else if (menuList != null) {
                        menuList.append(getString(code >> 4 & 0x3ff), null);
                        commands.addElement(new Integer(code >> 14 & 0x3ff | mask & 0x3c00));
                    }
                    break;
                case 6:
                    Alert alert = new Alert(getString(code >> 4 & 0x3ff));
                    // Screen 8 additionally shows the MIDlet-Version attribute from the
                    // descriptor.
                    if (id == 8)
                    {
                    	char buildDate[] = {'1','0','/','1','7','/','0','5',' ','1','1',':','4','8',':','0','1'};
                    	alert.setString("(c) 20" + buildDate[6] + buildDate[7] + " " + getString(code >> 14 & 0x3ff) + "\n" + getAppProperty("MIDlet-Version"));
                    }
                    else
                    {
                    alert.setString(getString(code >> 14 & 0x3ff));
                    }
                    // The timeout is counted in 50 ms steps; 40 gives 2000 ms, and 0 means the
                    // alert waits for dismissal.
                    int timeout = (code >>> 24) * 50;
                    alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                    widget = alert;
                    break;
                case 7:
                    if (form != null)
                        switch (code >> 14 & 0x3ff) {
                        default:
                            item = new ImageItem(getString(code >> 4 & 0x3ff), null, 0, getString(mask >> 14 & 0x3ff));
                            form.append(item);
                            break;
                        }
                    break;
                case 8:
                    if (form != null) {
                        item = new StringItem(getString(code >> 4 & 0x3ff), getString(mask >> 14 & 0x3ff), 0);
                        form.append(item);
                    }
                    break;
                }

                if (item != null) {
                    item.setItemCommandListener(this);
                }
            } else {
                field = 0;
            }
        }
        return widget;
    }

    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(buildScreen(id));
    }

    public void commandAction(Command command, Item item) {
        // Item commands are handled only while a form is shown. The check is by class name so a
        // device-specific Form subclass also passes.
        if (!current.getClass().getName().equals("javax.microedition.lcdui.Form") &&
                !current.getClass().getName().equals("com.siemens.mp.lcdui.Form"))
            return;

        handleCommand(command.getPriority() & 0x3fff, false);
    }

    void loadAssets() {
        // Assets load once; graphics3D doubles as the "already loaded" flag.
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
            try {
                Object3D[] res = Loader.load("/charsel.m3g");
                world = (World) res[0];
                portraitMesh = (Mesh)res[0].find(18);
                // With the default theme this loads "/default/0portrait_red.png"; the leading
                // digit selects one of two variants per colour.
                textures[0][0] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "0" + "portrait_red.png")[0]);
                textures[0][1] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "1" +"portrait_red.png")[0]);
                textures[1][0] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "0" +"portrait_blue.png")[0]);
                textures[1][1] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "1" +"portrait_blue.png")[0]);
                textures[2][0] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "0" +"portrait_grn.png")[0]);
                textures[2][1] = new Texture2D((Image2D) Loader.load("/" + currentTheme + "1" +"portrait_grn.png")[0]);
                int trackCount = portraitMesh.getAnimationTrackCount();
                for(int i = 0; i < trackCount; i++) {
                	AnimationTrack track = portraitMesh.getAnimationTrack(i);
                	// Only the last track's duration survives the loop.
                	animationDuration = track.getKeyframeSequence().getDuration();
                	track.getController();
                }
            }
            catch(Exception e) {}
            try {
                Object3D[] res = Loader.load("/wait.m3g");
    	        introWorld = (World) res[0];
    	        yellowMesh = (Mesh)res[0].find(13);
    	        redMesh = (Mesh)res[0].find(14);
    	        blueMesh = (Mesh)res[0].find(15);
            }
            catch(Exception e) {}
        }
    }

    private void refreshScreen() {
        Displayable screen = null;
        Thread worker = null;

        // After loading, the three meshes get fresh appearances and the state is forced to 13. No
        // case below handles 13, so only the loading screen is shown.
        if (useLoader) {
            renderer.graphics.fillRect(0, 0, 240, 320);
            introTime = 0;

            Appearance app;
            CompositingMode cm;

            // yellowMesh, redMesh and blueMesh must be Mesh instances with an appearance at
            // index 0, or the cast or the call throws.
            app = ((Mesh) yellowMesh).getAppearance(0);
            app.getCompositingMode();
            // A new CompositingMode replaces the existing one.
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(true);
            cm.setBlending(CompositingMode.ALPHA);
            app.setCompositingMode(cm);
            try {
                // Loader.load returns an Object3D array whose first element must be an Image2D.
                // Any failure is swallowed, and the mesh keeps the new compositing mode with its
                // previous texture.
                Texture2D tex = new Texture2D((Image2D) Loader.load("/" + currentTheme + "yellow.png")[0]);
                tex.setBlending(Texture2D.FUNC_REPLACE);
                app.setTexture(0, tex);
            } catch (Exception e) {
            }

            app = ((Mesh) redMesh).getAppearance(0);
            app.getCompositingMode();
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(true);
            cm.setBlending(CompositingMode.ALPHA);
            app.setCompositingMode(cm);
            try {
                Texture2D tex = new Texture2D((Image2D) Loader.load("/" + currentTheme + "red.png")[0]);
                tex.setBlending(Texture2D.FUNC_REPLACE);
                app.setTexture(0, tex);
            } catch (Exception e) {
            }

            app = ((Mesh) blueMesh).getAppearance(0);
            app.getCompositingMode();
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(true);
            cm.setBlending(CompositingMode.ALPHA);
            app.setCompositingMode(cm);
            try {
                Texture2D tex = new Texture2D((Image2D) Loader.load("/" + currentTheme + "blue.png")[0]);
                tex.setBlending(Texture2D.FUNC_REPLACE);
                app.setTexture(0, tex);
            } catch (Exception e) {
            }

            worker = new ResourceLoader(this);
            screenState = 13;
            screen = buildScreen(screenState);
            ((GameView) screen).startLoop(true, true);
        } else if (screenState != 11) {
            screen = buildScreen(screenState);
        }

        switch (screenState) {
            case 1:
                ((GameView) screen).startLoop(true, true);
                break;
            case 2:
                ((GameView) screen).startLoop(true, true);
                break;
            case 3:
                audio.playSound(0);
                ((GameView) screen).startLoop(true, true);
                break;
            case 4:
                loadAssets();
                frameTime = 90;
                if (connection != null) {
                    try {
                        connection.resetConnections();
                        connection = null;
                    } catch (Exception e) {
                    }
                }
                pendingBackPresses = 0;
                if (screenStack != null) {
                    screenStack.removeAllElements();
                }

                unlockedLevels = readStore(11)[0];
                // A stored 0 is raised to 1, so at least one level is listed in state 50.
                if (unlockedLevels == 0) {
                    unlockedLevels = 1;
                }

                if (!bluetoothAvailable) {
                    // menuList and commands are parallel: list entry i runs command element i.
                    // Both must drop the same index, or every later entry triggers the wrong
                    // command.
                    menuList.delete(1);
                    commands.removeElementAt(1);
                }
                break;
            case 5: {
                fromResults = true;
                byte[] scoreData = readStore(2);
                // A missing score leaves highScore at whatever it held before.
                if (scoreData.length == 4) {
                    // little-endian 32-bit value from the stored bytes
                    highScore = ((scoreData[3] + 256) % 256) << 24 |
                            ((scoreData[2] + 256) % 256) << 16 |
                            ((scoreData[1] + 256) % 256) << 8 |
                            (scoreData[0] + 256) % 256;
                }

                controller.reset();
                controller.start();
                Item labelItem = new StringItem("", getString(162));
                labelItem.setLayout(Item.LAYOUT_CENTER);
                form.append(labelItem);

                StringItem scoreItem = new StringItem("", "" + highScore);
                scoreItem.setLayout(Item.LAYOUT_CENTER);
                form.append(scoreItem);

                try {
                    controller.addLine(getString(6) + " " + getString(0x50) + ": " + highScore);

                    controller.setMode(1);
                    if (highScore != 0) {
                        // The image path is built from highScore, and backslashes are normalised
                        // to forward slashes for the file URL.
                        String imgUrl = "file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" + "/" + highScore + "." + "png";
                        imgUrl = imgUrl.replace('\\', '/');
                        Image loadedImg = loadFileImage(imgUrl);
                        // If there is no saved image, a 106-pixel spacer and a text placeholder
                        // take its place.
                        if (loadedImg != null) {
                            form.append(new ImageItem("", loadedImg, Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
                            controller.setMedia(2, imgUrl);
                        } else {
                            form.append(new Spacer(240, 106));
                            StringItem placeholder = new StringItem("", "");
                            placeholder.setLayout(Item.LAYOUT_CENTER);
                            placeholder.setText(getString(0x13));
                            form.append(placeholder);
                        }
                    }
                } catch (Exception e) {
                }

                // Commands depend on the sign. Only a positive value gets the two item commands,
                // while a negative value still tries to load an image above.
                if (highScore > 0) {
                    form.addCommand(new Command(getString(0xaa), Command.SCREEN, 48));
                    form.addCommand(new Command(getString(0x34), Command.SCREEN, 59));
                } else {
                    form.addCommand(new Command(getString(0x8c), Command.SCREEN, 1028));
                }
                break;
            }
            case 6: {
                Image imgYes = loadImage("/", "i.p", 1);
                Image imgNo = loadImage("/", "i.p", 0);
                if (imgYes == null || imgNo == null) {
                    // If either icon cannot be loaded, the method returns here. Nothing is shown,
                    // current is not updated, and no loader is started.
                    return;
                }
                // A positive configCopy[1] selects the first icon.
                Image selectedImg = configCopy[1] > 0 ? imgYes : imgNo;
                int idx = indexOfItem(menuList, getString(0xb9));
                if (idx != -1) {
                    menuList.set(idx, getString(0xb9), selectedImg);
                }
                break;
            }
            case 7:
                chosenCharacter = 0;
                break;
            case 8: {
                StringBuffer aboutText = new StringBuffer(getString(0xd1));
                // The three deleteCharAt calls at the same position remove the three-character
                // placeholder before the text is inserted.
                int pos1 = aboutText.toString().indexOf("%1%");
                if (pos1 != -1) {
                    aboutText.deleteCharAt(pos1);
                    aboutText.deleteCharAt(pos1);
                    aboutText.deleteCharAt(pos1);
                    aboutText.insert(pos1, getAppProperty("MIDlet-Version") + " " + "LG91");
                }
                // The second placeholder is handled the same way as the first.
                int pos2 = aboutText.toString().indexOf("%2%");
                if (pos2 != -1) {
                    aboutText.deleteCharAt(pos2);
                    aboutText.deleteCharAt(pos2);
                    aboutText.deleteCharAt(pos2);
                    aboutText.insert(pos2, "20" + "05" + " - " + "10" + " - " + "17");
                }
                form.append(aboutText.toString());
                break;
            }
            case 9:
                showScreenFlagged(11, true);
                break;
            case 11:
                // gameState 5 opens screen 1 and then screen 5, in that order. Every other state
                // opens only screen 1.
                canvas = (GameView) buildScreen(screenState);
                canvas.startLoop(true, true);
                paused = false;
                screen = canvas;
                if (gameState == 5) {
                    openScreen(1);
                    openScreen(5);
                } else {
                    openScreen(1);
                }
                break;
            case 12:
                // connection is used only when bit 0x10000 or 0x100000 of linkState is set.
                if ((linkState & 0x10000) != 0 || (linkState & 0x100000) != 0) {
                    byte[] header = new byte[5];
                    // Only byte 4 of the header is set, and the rest stay 0.
                    header[4] = 1;
                    connection.sendPacket(0, connection.localId, 1017, 1, header);
                }
                break;
            case 17:
                menuList.append(getString(56), null);
                commands.addElement(new Integer(14));
                menuList.append(getString(128), null);
                commands.addElement(new Integer(14));
                menuList.append(getString(54), null);
                commands.addElement(new Integer(14));
                // The fourth entry appears only at gameMode 1.
                if (gameMode == 1) {
                    menuList.append(getString(63), null);
                    commands.addElement(new Integer(14));
                }
                break;
            case 18:
                if (connection == null) {
                    try {
                        connection = new BluetoothManager(this, this);
                    } catch (Exception e) {
                    }
                }
                break;
            case 19: {
                TextField field = (TextField) form.get(0);
                if (texts[19][0] != null)
                    field.setString(texts[19][0]);
                break;
            }
            case 21: {
                TextField field = (TextField) form.get(0);
                if (texts[21][0] != null)
                    field.setString(texts[21][0]);
                break;
            }
            case 31: {
                TextField field = (TextField) form.get(0);
                // No text before the first message: MicroEmulator's setString throws on null
                if (texts[31][0] != null)
                    field.setString(texts[31][0]);
                break;
            }
            case 33:
            case 34: {
                if (connection == null) {
                    break;
                }
                Image imgYes = loadImage("/", "i.p", 1);
                Image imgNo = loadImage("/", "i.p", 0);
                int deviceCount = countNonNull(connection.deviceNames);
                int listIdx;
                // The first row index is pre-positioned. Exactly two devices start writing at 0.
                // More than two reserve row 0 for an extra entry with id 0x40 and write the
                // devices from row 1. With three names including the local one, row 0 is that
                // entry and rows 1 and 2 are the two remote devices, giving 3 rows.
                if (deviceCount == 2) {
                    listIdx = -1;
                } else if (deviceCount > 2) {
                    listIdx = 0;
                    connection.deviceInfo[0][0] = getString(0xc9);
                    connection.deviceInfo[0][1] = Integer.toString(0x40);
                } else {
                    listIdx = deviceCount - 2;
                }
                // Eight slots are scanned and the local device is skipped. deviceNames is read up
                // to index 7, and deviceInfo must hold every row written here.
                for (int i = 0; i < 8; i++) {
                    if (connection.deviceNames != null && connection.deviceNames[i] != null && i != connection.localId) {
                        listIdx++;
                        connection.deviceInfo[listIdx][0] = connection.deviceNames[i];
                        connection.deviceInfo[listIdx][1] = Integer.toString(i);
                    }
                }

                // listIdx is the last written row, so listIdx + 1 rows are shown, each with a
                // connected or not-connected icon.
                for (int i = 0; i < listIdx + 1; i++) {
                    menuList.append(connection.deviceInfo[i][0], connection.connected[i] ? imgYes : imgNo);
                    commands.addElement(new Integer(0xea));
                }
                break;
            }
            case 27: {
                menuList.deleteAll();
                for (int i = 0; i < 8; i++) {
                    if (connection.deviceNames[i] != null) {
                        // Device slot 0 uses players[0], every other slot uses players[1].
                        int playerIdx = i == 0 ? 0 : 1;
                        menuList.append(connection.deviceNames[i], getIcon(connection.ready[i], players[playerIdx][1]));
                        commands.addElement(new Integer(0));
                    }
                }

                // Under bit 0x100000 the local device is marked ready, and the start command
                // appears only once at least two listed devices are ready.
                if ((linkState & 0x100000) != 0) {
                    connection.deviceIds[connection.localId][0] = 1;
                    int readyCount = 0;
                    for (int i = 0; i < 8; i++) {
                        if (connection.deviceNames[i] != null && connection.deviceIds[i][0] == 1) {
                            readyCount++;
                        }
                    }
                    if (readyCount >= 2) {
                        menuList.addCommand(new Command(getString(0xc4), Command.SCREEN, 204));
                    }
                } else if ((linkState & 0x10000) != 0 && connection.deviceIds[connection.localId][0] == 0) {
                    connection.deviceIds[connection.localId][0] = 1;
                    connection.sendPacket(0, connection.localId, 1004, 0, null);
                }
                break;
            }
            case 30: {
                Vector labels = getMenuLabels();
                for (int i = 0; i < labels.size(); i++) {
                    menuList.append((String) labels.elementAt(i), null);
                    commands.addElement(new Integer(231));
                }
                break;
            }
            case 41: {
                // The file list is rebuilt on every visit, so changes on disk show up.
                if (files != null) {
                    files.removeAllElements();
                    files = null;
                }
                String dirPath = "file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" + "/";
                files = new Vector();
                FileConnection fc = null;
                try {
                    // fc.list("*", true) includes hidden files.
                    fc = (FileConnection) Connector.open(dirPath, Connector.READ);
                    if (fc.exists()) {
                        Enumeration entries = fc.list("*", true);
                        while (entries.hasMoreElements()) {
                            Object entry = entries.nextElement();
                            files.addElement(entry);
                        }
                    }
                    fc.close();
                } catch (Exception e) {
                    try { if (fc != null) fc.close(); } catch (Exception x) {}
                }

                if (files != null) {
                    if (files.size() == 0) {
                        form.setTitle(getString(0xa3) + " 0 / 0 ");
                    } else {
                        // fileIndex must be below files.size(). It is not clamped here.
                        form.setTitle(getString(0xa3) + " " + (fileIndex + 1) + " / " + files.size());

                        Object fileObj = files.elementAt(fileIndex);
                        if (fileObj != null) {
                            String imgUrl = "file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" + "/" + fileObj;
                            try {
                                try {
                                    Image loadedImg = loadFileImage(imgUrl);
                                    if (loadedImg != null) {
                                        form.append(new ImageItem("", loadedImg, Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                                    }
                                } catch (Exception e) {
                                }
                            } catch (Exception e2) {
                            }
                            // Requests collection right after decoding a full image, to release
                            // memory.
                            System.gc();
                        }
                    }
                } else {
                    form.setTitle(getString(0xa3) + " list == null ");
                }

                if (files.size() > 0) {
                    // The next-file command appears only when there is more than one file.
                    if (files.size() > 1) {
                        form.addCommand(new Command(getString(0x86), getString(0x86), Command.SCREEN, 49));
                    }
                    form.addCommand(new Command(getString(52), Command.SCREEN, 50));
                    break;
                }

                form.addCommand(new Command(getString(0x8c), getString(0x8c), Command.BACK, 42));
                break;
            }
            case 44:
                try {
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 2), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xbc));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 7), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xbd));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 36), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xc0));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 37), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xc2));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 38), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xbf));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 39), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xbe));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 40), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xc3));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 41), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xc1));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 34), Item.LAYOUT_TOP, ""));
                    form.append(getString(0x8f));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 16), Item.LAYOUT_TOP, ""));
                    form.append(getString(0xb));
                    form.append(new Spacer(240, 5));
                    form.append(new ImageItem("", loadImage("/" + currentTheme, "i.p", 21), Item.LAYOUT_TOP, ""));
                    form.append(getString(0x2a));
                } catch (Exception e) {
                }
                break;
            case 35: {
                Vector labels = getMenuLabels();
                for (int i = 0; i < labels.size(); i++) {
                    menuList.append((String) labels.elementAt(i), null);
                    commands.addElement(new Integer(240));
                }
                menuList.append("(...)", null);
                commands.addElement(new Integer(241));
                break;
            }
            case 49:
            case 63:
                filterMode = 0;
                gameMode = 1;
                break;
            case 47: {
                String title;
                if (gaugeSetting == 17) {
                    title = getString(0xba);
                } else {
                    title = getString(10);
                }
                form.setTitle(title);

                Spacer spacer = new Spacer(240, 106);
                form.append(spacer);
                Gauge gauge;
                if (gaugeSetting == 17) {
                    // The gauge runs 0..10 from the edited 0..100 value, so 75 shows as 7.
                    gauge = new Gauge("", true, 10, configCopy[1] / 10);
                } else {
                    gauge = new Gauge("", true, 10, configCopy[0] / 10);
                }
                gauge.setLayout(Item.LAYOUT_VCENTER);
                // The index returned by append is kept to find the gauge again.
                gaugeId = form.append(gauge);
                break;
            }
            case 50:
                goalType = 0;
                roundLength = 0L;
                // One entry per unlocked level, 1..unlockedLevels, and the newest level is preselected.
                for (int i = 1; i <= unlockedLevels; i++) {
                    menuList.append(getString(0x77) + " " + i, null);
                    commands.addElement(new Integer(0x1d));
                }
                menuList.setSelectedIndex(menuList.size() - 1, true);
                break;
            case 62: {
                form.setTitle(getString(0x77) + " " + (currentLevel + 1));
                form.append(getString(levelTextIds[currentLevel]));
                if (levelTextIds[currentLevel] == 0x7f) {
                    // Only levels whose levelTextIds entry is 0x7f show stats. currentLevel must be
                    // below 14, and stats[0] must index statLabelIds (0..6).
                    int[] stats = readHeader("/m.p", currentLevel);

                    if (stats[0] == 5) {
                        form.append(getString(statLabelIds[stats[0]]));
                    } else if (stats[0] == 6) {
                        // stats[1] is milliseconds. 75000 gives totalSec 75, sec 15 (digits 1 and
                        // 5), remainder (75 - 15) % 59 = 1, and the text "01:15".
                        long totalSec = stats[1] / 1000L;
                        int sec = (int) (totalSec % 60L);
                        int sec1 = sec / 10;
                        int sec0 = (int) (totalSec % 10L);
                        long remainder = (totalSec - sec) % 59L;
                        int min1 = (int) (remainder / 10L);
                        int min0 = (int) remainder % 10;
                        String timeStr = getString(statLabelIds[stats[0]]) + ": " + min1 + "" + min0 + ":" + sec1 + "" + sec0;
                        form.append(timeStr);
                    } else {
                        form.append(getString(statLabelIds[stats[0]]) + ": " + stats[1]);
                    }
                }
                break;
            }
            case 65:
                if (gameMode == 1) {
                    menuList.setTitle(getString(0x4c));
                }
                if (gameMode == 0) {
                    menuList.setTitle(getString(0x4b));
                }
                break;
            case 70:
                for (int i = 0; i <= 5; i++) {
                    menuList.append(getString(0x77) + " " + (i + 1), null);
                    commands.addElement(new Integer(300));
                }
                break;
            case 79: {
                Item spacer1 = new Spacer(0, 3);
                form.append(new StringItem(getString(162), "" + finalScore));

                Item space1 = new Spacer(0, 0);
                space1.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                form.append(space1);
                form.append(new StringItem(getString(20) + ":", "" + counters[0]));

                Item space2 = new Spacer(0, 0);
                space2.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                form.append(space2);
                form.append(new StringItem(getString(0x72) + ":", "" + counters[1]));

                Item space3 = new Spacer(0, 0);
                space3.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                form.append(space3);
                form.append(new StringItem(getString(0x2b), null));

                for (int i = 3; i <= 9; i++) {
                    if (scores[0][i] == 0) {
                        continue;
                    }
                    Item sp = new Spacer(0, 0);
                    sp.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                    form.append(sp);
                    form.append(new StringItem("" + i + ": " + counters[i], null));
                }
                break;
            }
            case 51:
            case 74:
            case 48:
            case 82:
            case 81:
            case 16:
            case 38: {
                renderStep = 0;
                // renderStep is reset before prepareMessage, so the message animation starts from
                // the beginning.
                prepareMessage(screenState);
                ((GameView) screen).startLoop(true, true);
                break;
            }
            case 53: {
                String title = "";
                switch (chosenSlot) {
                    case 0:
                        title = getString(14);
                        break;
                    case 1:
                        title = getString(15);
                        break;
                    // Only slots 2..4 show a preview and register it with input. Slots 0 and 1 get
                    // a title only.
                    case 2: {
                        title = getString(16);
                        try {
                            form.append(new ImageItem("", Image.createImage("/s.jpg"), Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        } catch (Exception e) {
                        }
                        controller.start();
                        controller.setMode(2);
                        controller.setMedia(3, "/s.jpg");
                        controller.addLine(getString(16));
                        break;
                    }
                    case 3: {
                        title = getString(17);
                        try {
                            form.append(new ImageItem("", Image.createImage("/r.png"), Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        } catch (Exception e) {
                        }
                        controller.start();
                        controller.setMode(2);
                        controller.setMedia(3, "/s/0.mid");
                        controller.addLine(getString(17));
                        break;
                    }
                    case 4: {
                        title = getString(18);
                        Image playImg = null;
                        try {
                            playImg = Image.createImage("/m.gif");
                        } catch (Exception e) {
                        }
                        if (playImg != null) {
                            form.append(new ImageItem("", playImg, Item.LAYOUT_VCENTER | Item.LAYOUT_CENTER, ""));
                        }
                        controller.start();
                        controller.setMode(2);
                        controller.setMedia(3, "/m.gif");
                        controller.addLine(getString(18));
                        break;
                    }
                }
                form.addCommand(new Command(getString(0xa1), Command.SCREEN, 21));
                form.setTitle(title);
                break;
            }
            case 52: {
                String title = "";
                switch (chosenSlot) {
                    case 0:
                        title = getString(14);
                        break;
                    case 1:
                        title = getString(15);
                        break;
                    case 2:
                        title = getString(16);
                        break;
                    case 3:
                        title = getString(17);
                        break;
                    case 4:
                        title = getString(18);
                        break;
                }
                form.setTitle(title);

                String price = "";
                // Prices are fixed per slot. A slot outside 0..4 shows an empty price.
                switch (chosenSlot) {
                    case 0:
                        price = "500";
                        break;
                    case 1:
                        price = "1500";
                        break;
                    case 2:
                        price = "1000";
                        break;
                    case 3:
                        price = "2000";
                        break;
                    case 4:
                        price = "4000";
                        break;
                }

                Spacer spacer1 = new Spacer(240, 10);
                form.append(spacer1);
                StringItem descItem = new StringItem("", getString(19));
                descItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                form.append(descItem);

                Spacer spacer2 = new Spacer(240, 10);
                form.append(spacer2);
                StringItem priceLabel = new StringItem("", getString(8));
                priceLabel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                form.append(priceLabel);

                StringItem priceItem = new StringItem("", "" + price + " " + getString(0x95));
                priceItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                form.append(priceItem);
                break;
            }
            case 57: {
                try {
                    form.append(new Spacer(240, 5));
                    form.append(getString(51));

                    // up to two keys for each of the three zones, -1 meaning unused
                    int[][] zoneKeys = new int[3][2];
                    for (int z = 0; z < zoneKeys.length; z++) {
                        for (int s = 0; s < zoneKeys[z].length; s++) {
                            zoneKeys[z][s] = -1;
                        }
                    }

                    for (int i = 0; i < keyBindingsExtra.length; i++) {
                        switch (keyBindingsExtra[i][1]) {
                            case 0x15: {
                                // Each key fills the first free slot of its zone, and setting s to
                                // the length ends the loop. A third key for the same zone is
                                // dropped.
                                for (int s = 0; s < zoneKeys[0].length; s++) {
                                    if (zoneKeys[0][s] == -1) {
                                        zoneKeys[0][s] = keyBindingsExtra[i][0];
                                        s = zoneKeys[0].length;
                                    }
                                }
                                break;
                            }
                            // Action 0x16 fills zone 2 and action 0x17 fills zone 1. The zone
                            // labels below follow this order, so swapping one without the other
                            // mismatches names.
                            case 0x16: {
                                for (int s = 0; s < zoneKeys[2].length; s++) {
                                    if (zoneKeys[2][s] == -1) {
                                        zoneKeys[2][s] = keyBindingsExtra[i][0];
                                        s = zoneKeys[2].length;
                                    }
                                }
                                break;
                            }
                            case 0x17: {
                                for (int s = 0; s < zoneKeys[1].length; s++) {
                                    if (zoneKeys[1][s] == -1) {
                                        zoneKeys[1][s] = keyBindingsExtra[i][0];
                                        s = zoneKeys[1].length;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    for (int z = 0; z < zoneKeys.length; z++) {
                        int[] keyTextIds = new int[2];
                        int zoneTextId = 0;

                        switch (z) {
                            case 0:
                                zoneTextId = 0x30;
                                break;
                            case 1:
                                zoneTextId = 0x31;
                                break;
                            case 2:
                                zoneTextId = 0x2f;
                                break;
                        }

                        for (int s = 0; s < zoneKeys[z].length; s++) {
                            int keyCode = zoneKeys[z][s];
                            switch (keyCode) {
                                case -5:
                                    keyTextIds[s] = 0x5d;
                                    break;
                                case -4:
                                    keyTextIds[s] = 0x60;
                                    break;
                                case -3:
                                    keyTextIds[s] = 0x5f;
                                    break;
                                case 52:
                                    keyTextIds[s] = 0x66;
                                    break;
                                case 53:
                                    keyTextIds[s] = 0x67;
                                    break;
                                case 54:
                                    keyTextIds[s] = 0x68;
                                    break;
                                default:
                                    // Keys without a name here are marked -1.
                                    keyTextIds[s] = -1;
                                    break;
                            }
                        }

                        String display;
                        // A second slot of -1 means only one key is named for the zone.
                        if (keyTextIds[1] == -1) {
                            display = getString(keyTextIds[0]);
                        } else {
                            display = getString(keyTextIds[0]) + ", " + getString(keyTextIds[1]);
                        }

                        form.append(new StringItem(display + " :", getString(zoneTextId)));
                        Item spacer2 = new Spacer(0, 0);
                        spacer2.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                        form.append(spacer2);
                    }
                } catch (Exception e) {
                }
                break;
            }
            case 46:
                try {
                    for (int i = 0; i < keyBindings.length; i++) {
                        // Rows with a non-zero action show the key and its action name. Keys not
                        // listed keep label id 0.
                        if (keyBindings[i][1] != 0) {
                            int keyLabelId = 0;
                            int valueLabelId = 0;

                            switch (keyBindings[i][0]) {
                                case -11:
                                    keyLabelId = 0x6e;
                                    break;
                                case -7:
                                    keyLabelId = 0xb8;
                                    break;
                                case -6:
                                    keyLabelId = 0xb7;
                                    break;
                                case -5:
                                    keyLabelId = 0x5d;
                                    break;
                                case -4:
                                    keyLabelId = 0x60;
                                    break;
                                case -3:
                                    keyLabelId = 0x5f;
                                    break;
                                case -2:
                                    keyLabelId = 0x5e;
                                    break;
                                case -1:
                                    keyLabelId = 0x61;
                                    break;
                                case 35:
                                    keyLabelId = 0x6c;
                                    break;
                                case 48:
                                    keyLabelId = 0x62;
                                    break;
                                case 49:
                                    keyLabelId = 0x63;
                                    break;
                                case 50:
                                    keyLabelId = 0x64;
                                    break;
                                case 51:
                                    keyLabelId = 0x65;
                                    break;
                                case 52:
                                    keyLabelId = 0x66;
                                    break;
                                case 53:
                                    keyLabelId = 0x67;
                                    break;
                                case 54:
                                    keyLabelId = 0x68;
                                    break;
                                case 55:
                                    keyLabelId = 0x69;
                                    break;
                                case 56:
                                    keyLabelId = 0x6a;
                                    break;
                                case 57:
                                    keyLabelId = 0x6b;
                                    break;
                            }

                            switch (keyBindings[i][1]) {
                                case 2:
                                    valueLabelId = 129;
                                    break;
                                case 3:
                                    valueLabelId = 130;
                                    break;
                                case 4:
                                    valueLabelId = 0x59;
                                    break;
                                case 5:
                                    valueLabelId = 0x5a;
                                    break;
                                case 6:
                                    valueLabelId = 0x5b;
                                    break;
                                case 10:
                                    valueLabelId = 1;
                                    break;
                            }

                            String keyName = getString(keyLabelId);
                            form.append(new StringItem(keyName + " :", getString(valueLabelId)));
                            Item spacerItem = new Spacer(0, 0);
                            spacerItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                            form.append(spacerItem);
                        } else {
                            int keyLabelId = 0;
                            int valueLabelId = 0;

                            // Rows with a zero action are shown only for keys -11 and 35, with
                            // fixed texts. All others are skipped.
                            switch (keyBindings[i][0]) {
                                case -11:
                                    keyLabelId = 0x6e;
                                    valueLabelId = 0x3e;
                                    break;
                                case 35:
                                    keyLabelId = 0x6c;
                                    valueLabelId = 0x8e;
                                    break;
                            }

                            if (valueLabelId != 0) {
                                String keyName = getString(keyLabelId);
                                form.append(new StringItem(keyName + " :", getString(valueLabelId)));
                                Item spacerItem = new Spacer(0, 0);
                                spacerItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                                form.append(spacerItem);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case 64:
            case 76: {
                Image icon = loadImage("/" + currentTheme, "i.p", 0x2a);
                // The icon is centred vertically: a 300-pixel form and a 100-pixel icon give a
                // 100-pixel spacer.
                int topSpacing = (form.getHeight() - icon.getHeight()) / 2;
                Spacer spacer = new Spacer(form.getWidth(), topSpacing);
                form.append(spacer);
                form.append(new ImageItem("", icon, Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));

                if (screenState == 64) {
                    form.addCommand(new Command(getString(57), Command.BACK, 43));
                } else if (screenState == 76) {
                } else {
                    menuList.addCommand(new Command(getString(57), Command.BACK, 310));
                }
                break;
            }
            case 72:
                players[0][1] = 3;
                gameMode = 2;
                goalType = 6;
                currentLevel = 100;
                break;
            case 71:
                gameMode = 1;
                currentLevel = 0x63;
                break;
            case 69:
                gameMode = 0;
                break;
            case 78:
                gameMode = 0;
                break;
            case 37: {
                // -99 means a new entry: the field starts empty, not with the text last typed here.
                if (selectedIndex == -99) {
                    ((TextField) form.get(0)).setString("");
                    break;
                }
                Vector labels = getMenuLabels();
                TextField nameField = (TextField) form.get(0);
                nameField.setString((String) labels.elementAt(selectedIndex));
                break;
            }
            case 39: {
                fromResults = false;
                loadImage("/", "i.p", 0);
                Image[] checkedIcons = new Image[5];
                Image[] uncheckedIcons = new Image[5];
                checkedIcons[0] = loadImage("/" + currentTheme, "i.p", 8);
                checkedIcons[1] = loadImage("/" + currentTheme, "i.p", 10);
                checkedIcons[2] = loadImage("/", "i.p", 2);
                checkedIcons[3] = loadImage("/", "i.p", 4);
                checkedIcons[4] = loadImage("/", "i.p", 6);
                uncheckedIcons[0] = loadImage("/" + currentTheme, "i.p", 9);
                uncheckedIcons[1] = loadImage("/" + currentTheme, "i.p", 11);
                uncheckedIcons[2] = loadImage("/", "i.p", 3);
                uncheckedIcons[3] = loadImage("/", "i.p", 5);
                uncheckedIcons[4] = loadImage("/", "i.p", 7);
                for (int i = 0; i < menuList.size(); i++) {
                    if (achievements[i]) {
                        menuList.set(i, menuList.getString(i), checkedIcons[i]);
                    } else {
                        menuList.set(i, menuList.getString(i), uncheckedIcons[i]);
                    }
                }
                // setSelectedFlags needs an array at least as long as the list, so achievements
                // must cover every entry. The two icon arrays hold 5, which bounds the list to 5
                // entries.
                menuList.setSelectedFlags(achievements);
                break;
            }
            case 87: {
                String title;
                // chosenCharacter is 1-based here, so 1 and 2 map to slots 0 and 1. Anything else gets an
                // empty title and price.
                switch (chosenCharacter - 1) {
                    case 0:
                        title = getString(14);
                        break;
                    case 1:
                        title = getString(15);
                        break;
                    default:
                        title = "";
                        break;
                }
                form.setTitle(title);

                String price;
                switch (chosenCharacter - 1) {
                    case 0:
                        price = "500";
                        break;
                    case 1:
                        price = "1500";
                        break;
                    default:
                        price = "";
                        break;
                }

                Spacer spacer = new Spacer(240, 10);
                form.append(spacer);

                StringItem item = new StringItem("", getString(19));
                item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                form.append(item);

                spacer = new Spacer(240, 10);
                form.append(spacer);

                item = new StringItem("", getString(8));
                item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                form.append(item);

                item = new StringItem("", "" + price + " " + getString(0x95));
                item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                form.append(item);
                break;
            }
            case 73:
                form.setTitle(getString(0x77) + " " + (currentLevel + 1));
                // falls through to show the level's stats
            case 88: {
                form.append(getString(0x7f));
                int[] stats = readHeader("/s.p", currentLevel);

                if (stats[0] == 5) {
                    form.append(getString(statLabelIds[stats[0]]));
                } else if (stats[0] == 6) {
                    long totalSec = stats[1] / 1000L;
                    int sec = (int) (totalSec % 60L);
                    int sec1 = sec / 10;
                    int sec0 = (int) (totalSec % 10L);
                    long remainder = (totalSec - sec) % 59L;
                    int min1 = (int) (remainder / 10L);
                    int min0 = (int) remainder % 10;
                    String timeStr = getString(statLabelIds[stats[0]]) + ": " + min1 + "" + min0 + ":" + sec1 + "" + sec0;
                    form.append(timeStr);
                } else {
                    form.append(getString(statLabelIds[stats[0]]) + ": " + stats[1]);
                }

                players[0][1] = stats[2];
                // -1 means no second-player value, and players[1][1] keeps its previous value.
                if (stats[3] != -1) {
                    players[1][1] = stats[3];
                }
                break;
            }
            case 83:
                if (waiting) {
                    form.append(new String(getString(159)));
                    // A level is unlocked only when neither connection bit is set, the stored
                    // count has not passed currentLevel + 1, and a next level exists (currentLevel
                    // + 1 < 14).
                    if ((linkState & 0x100000) == 0 && (linkState & 0x10000) == 0 &&
                            readStore(11)[0] <= currentLevel + 1 &&
                            currentLevel + 1 < levelTextIds.length) {
                        unlockedLevels++;
                        byte[] goldData = new byte[1];
                        // The count is stored as a single byte. It stays within range because the
                        // guard keeps it at most 14.
                        goldData[0] = (byte) unlockedLevels;
                        writeStore(goldData, 11);
                    }
                    // Clearing the flag means a later visit shows the other message and never
                    // unlocks twice.
                    waiting = false;
                } else {
                    form.append(new String(getString(158)));
                }
                break;
            case 20:
            case 22:
            case 25:
                ((GameView) screen).startLoop(true, true);
                break;
            case 800: {
                String oldPlayerName = playerName;
                // The checksum is reset before the name is read, so state 803 computes it fresh.
                checksum.reset();
                try {
                    byte[] nameData = readStore(80);
                    if (nameData.length < 1 || nameData[0] == 0) {
                        playerName = "";
                    } else {
                        playerName = new String(nameData);
                    }
                } catch (Exception e) {
                }
                // A name offered in this session (805) comes before the stored one.
                if (!oldPlayerName.equals(""))
                    playerName = oldPlayerName;
                if (playerName.equals("")) {
                    playerName = loadSavedText();
                }

                entries[0] = playerName;
                entries[1] = "";
                entries[2] = "";

                Item spacerItem = new Spacer(240, 5);
                spacerItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(spacerItem);

                // The name field accepts at most 12 characters with no input constraint.
                TextField nameField = new TextField(getString(135), entries[0], 12, TextField.ANY);
                nameField.setLayout(Item.LAYOUT_CENTER);
                form.append(nameField);
                break;
            }
            case 801: {
                Item sp = new Spacer(240, 5);
                sp.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(sp);

                StringItem item = new StringItem("", getString(156));
                item.setLayout(Item.LAYOUT_CENTER);
                form.append(item);
                break;
            }
            case 802: {
                Item sp = new Spacer(240, 5);
                sp.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(sp);

                StringItem item = new StringItem("", getString(0x52));
                item.setLayout(Item.LAYOUT_CENTER);
                form.append(item);
                break;
            }
            case 803:
                // State 803 shows the value computed from the checksum's current state.
                form.append(new StringItem("", checksum.format(checksum.compute())));
                break;
            case 900:
                messageLines[0] = "";
                messageLines[1] = "";
                messageLines[2] = "";
                if (controller.isAvailable(1)) {
                    menuList.insert(0, getString(178), null);
                    // The entry goes in at position 0 of both the list and commands, so they stay
                    // index-aligned.
                    commands.insertElementAt(new Integer(902), 0);
                }
                break;
            case 902: {
                Item sp = new Spacer(240, 3);
                sp.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(sp);
                form.append(new StringItem("", controller.getText()));

                Item sp2 = new Spacer(240, 3);
                sp2.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(sp2);
                form.append(new TextField(getString(3), null, 50, TextField.ANY));
                break;
            }
            case 904:
                if (controller.getMode() == 1) {
                    form.append(new Spacer(240, 5));
                    form.append(new TextField(getString(169), null, 254, TextField.PHONENUMBER));
                    break;
                }
                if (controller.getMode() == 2) {
                    form.append(new Spacer(240, 5));
                    form.append(new TextField(getString(176), null, 254, TextField.PHONENUMBER));
                    form.append(new Spacer(240, 5));
                    form.append(new TextField(getString(172), null, 254, TextField.EMAILADDR));
                }
                break;
            case 905: {
                form.append(new Spacer(240, 5));
                Item item = new StringItem("", getString(166));
                item.setLayout(Item.LAYOUT_CENTER);
                form.append(item);
                break;
            }
            case 906: {
                int result = controller.getResult();
                StringItem item = new StringItem("", "");
                item.setLayout(Item.LAYOUT_CENTER);
                // A result of 0 shows one success text. Any other result adds a second item with
                // the code and message.
                if (result == 0) {
                    item.setText(getString(140));
                } else {
                    item.setText(getString(44));
                    form.append(item);
                    item = new StringItem("", "");
                    item.setLayout(Item.LAYOUT_CENTER);
                    item.setText("Result : " + result + " msg: " + controller.getMessage());
                }
                form.append(item);
                break;
            }
        }

        if (screen != null) {
            // The last selection is restored only when bits 4..7 of flags equal 1 (flags 0x13
            // gives 1), the list is not empty, and the state is not 50. State 50 sets its own
            // selection.
            if (screen instanceof List &&
                    ((flags >> 4) & 0xf) == 1 &&
                    ((List) screen).size() > 0 &&
                    screenState != 50) {
                int idx = getState(screenState);
                // A remembered index past the end is clamped to the last entry. A failing
                // setSelectedIndex is swallowed, so the list keeps its default selection.
                if (idx >= ((List) screen).size()) {
                    idx = ((List) screen).size() - 1;
                }
                try {
                    ((List) screen).setSelectedIndex(idx, true);
                } catch (Exception e) {
                }
            }

            if (alertTitle != null && alertBody != null) {
                Alert alert = new Alert(alertTitle);
                alert.setString(alertBody);
                // The screen appears only after the alert is dismissed.
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(this).setCurrent(alert, screen);
            } else if (screen != current) {
                // The shared game canvas is not shown again: the emulator would hide it after
                // showing it, and hiding pauses the game.
                Display.getDisplay(this).setCurrent(screen);
            }

            // current changes only when a screen was shown.
            current = screen;
        }

        // The loader thread is started only here, after the loading screen has been made current,
        // so its work never races ahead of the screen that shows it.
        if (worker != null) {
            worker.start();
        }
    }

    // Takes over what the user entered on the screen being left.
    private void closeScreen() {
        switch (screenState) {
            case 6:
                writeStore(config, 1);
                break;
            case 16:
            case 20:
            case 22:
            case 25:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                ((GameView) current).redraw = false;
                ((GameView) current).running = false;
                break;
            case 33:
                menuList.getSelectedIndex();
                break;
            case 800:
                checksum.reset();
                entries[0] = ((TextField) form.get(form.size() - 1)).getString();
                saveText(entries[0]);
                break;
            case 902:
                messageLines[3] = ((TextField) form.get(form.size() - 1)).getString();
                break;
            case 904:
                messageLines[0] = ((TextField) form.get(1)).getString();
                if (form.size() > 2) {
                    messageLines[2] = ((TextField) form.get(3)).getString();
                }
                break;
            default:
                break;
        }
        // The low nibble of flags picks the kind of screen: 1 for a form, 2 for a list. For
        // lists, a high nibble of 1 means the selection is applied on leaving.
        switch (flags & 0xf) {
            case 1:
                try {
                    int field = 0;
                    if (form != null) {
                        for (int i = 0; i < form.size(); i++) {
                            // Only fields whose class is exactly TextField are collected. They go
                            // into texts[screen] in form order.
                            if (form.get(i).getClass() == new TextField("", "", 1, TextField.ANY).getClass()) {
                                texts[screenState][field] = ((TextField) form.get(i)).getString();
                                field++;
                            }
                        }
                    }
                    form = null;
                } catch (Exception e) {
                }
                break;
            case 2:
                if ((flags >> 4 & 0xf) == 1) {
                    try {
                        setState(screenState, menuList.getSelectedIndex());
                    } catch (Exception e) {
                    }
                }
                // The list and its actions are dropped even when applying the selection failed.
                menuList = null;
                commands = null;
                break;
            default:
                break;
        }
    }

    public void onEvent(int event, int peer, Object data, String text) {
        switch (event) {
            case 1:
                changeScreen(26);
                break;
            case 3:
                // The list screen is opened only once, so entries already added stay. Each entry
                // gets action 207 at the same index in commands.
                if (screenState != 24) {
                    changeScreen(24);
                }
                menuList.append(text, null);
                commands.addElement(new Integer(207));
                break;
            case 5:
            case 6:
                if (screenState != 4) {
                    openScreen(10);
                    changeScreen(4);
                }
                break;
            case 8:
                if (screenState == 27) {
                    changeScreen(27);
                }
                break;
            case 9:
                if ((linkState & 0x100000) != 0 && screenState == 11) {
                    openScreen(3);
                }
                break;
            case 10: {
                // The peer's first state goes back to 0 until a 1004 message sets it to 1.
                connection.deviceIds[peer][0] = 0;
                // Payload bytes start at index 4, so the length argument 15 covers indices 4..18.
                // The receiving side (type 1002) reads the same layout.
                byte[] message = new byte[19];
                message[4] = filterMode;
                message[5] = gameMode;
                message[6] = (byte) frameTime;
                message[7] = (byte) slotCount;
                message[8] = (byte) currentLevel;
                // roundLength, little endian
                message[9] = (byte) (roundLength & 0xffL);
                message[10] = (byte) (roundLength >>> 8 & 0xffL);
                message[11] = (byte) (roundLength >>> 16 & 0xffL);
                message[12] = (byte) (roundLength >>> 24 & 0xffL);
                message[13] = (byte) (roundLength >>> 32 & 0xffL);
                message[14] = (byte) (roundLength >>> 40 & 0xffL);
                message[15] = (byte) (roundLength >>> 48 & 0xffL);
                message[16] = (byte) (roundLength >>> 56 & 0xffL);
                message[17] = (byte) players[0][1];
                message[18] = (byte) players[1][1];
                connection.sendPacket(peer, connection.localId, 1002, 15, message);
                break;
            }
            case 14:
                showScreenWithArgs(4, getString(6), data.toString());
                break;
            default:
                break;
        }
    }

    public synchronized void onMessage(int type, int peer, int length, byte[] data) {
        switch (type) {
            case 500: {
                String text = "";
                byte sender = data[4];
                try {
                    // Each (b + 256) % 256 turns a signed byte into 0..255, so -1 becomes 255; the
                    // four bytes are assembled little endian into the payload size.
                    int size = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                            | (data[8] + 256) % 256 << 24;
                    // The UTF text starts at index 9, right after the size field. If reading
                    // fails, the text stays empty and the screen still opens.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 9, size));
                    text = stream.readUTF();
                    stream.close();
                } catch (Exception e) {
                }
                changeScreen(32);
                // The sender byte is checked against deviceNames before use; an out-of-range sender
                // leaves the title unchanged.
                if (sender >= 0 && sender < connection.deviceNames.length) {
                    form.setTitle(connection.deviceNames[sender]);
                }
                form.append(text);
                break;
            }
            case 1002:
                filterMode = data[4];
                gameMode = data[5];
                frameTime = data[6];
                slotCount = data[7];
                currentLevel = data[8];
                // This reads roundLength as written in the event 10 message, least significant byte
                // first at index 9. Each byte is masked to 0..255 before shifting so sign bits do
                // not spread into higher bytes.
                roundLength = (data[9] + 256) % 256 | (long) ((data[10] + 256) % 256) << 8
                        | (long) ((data[11] + 256) % 256) << 16 | (long) ((data[12] + 256) % 256) << 24
                        | (long) ((data[13] + 256) % 256) << 32 | (long) ((data[14] + 256) % 256) << 40
                        | (long) ((data[15] + 256) % 256) << 48 | (long) ((data[16] + 256) % 256) << 56;
                players[0][1] = data[17];
                players[1][1] = data[18];
                if (gameMode == 0) {
                    changeScreen(88);
                } else if (gameMode == 1) {
                    changeScreen(89);
                } else if (gameMode == 2) {
                    changeScreen(90);
                }
                break;
            case 1003:
                players[0][1] = data[4];
                players[1][1] = data[5];
                if (screenState == 27) {
                    changeScreen(27);
                }
                break;
            case 1004:
                connection.deviceIds[peer][0] = 1;
                // Reopening screen 27 while it is shown rebuilds it with the updated peer state.
                if (screenState == 27) {
                    changeScreen(27);
                }
                break;
            case 1011:
                showScreenFlagged(11, true);
                break;
            case 1012:
            case 1014: {
                connection.deviceIds[peer][1] = 1;
                // Acts as a barrier. Nothing happens until every named peer among the 8 slots has
                // set its ready mark.
                boolean allReady = true;
                for (int i = 0; i < 8; i++) {
                    if (connection.deviceNames[i] != null && connection.deviceIds[i][1] == 0) {
                        allReady = false;
                        break;
                    }
                }
                if (allReady) {
                    // The marks are cleared once all peers are ready, so the next round waits on
                    // fresh replies.
                    for (int i = 0; i < 8; i++) {
                        connection.deviceIds[i][1] = 0;
                    }
                    if (type == 1012) {
                        handleCommand(311, false);
                    } else if (type == 1014) {
                        connection.sendPacket(64, connection.localId, 1015, 0, null);
                    }
                }
                break;
            }
            case 1013:
                if ((linkState & 0x10000) != 0) {
                    try {
                        // readInt skips the four bytes that come before the payload.
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        stream.readInt();
                        // The grid and all cell types are cleared first, so any cell missing from
                        // the list ends up empty.
                        for (int y = 0; y < gridHeight; y++) {
                            for (int x = 0; x < columns; x++) {
                                grid[x][y] = -1;
                            }
                        }
                        for (int i = 0; i < columns * gridHeight + 2; i++) {
                            cells[i][0] = 0;
                        }
                        // list of cells, ended by a 0xFF byte
                        for (int cell = stream.readUnsignedByte(); cell != 0xff; cell = stream.readUnsignedByte()) {
                            // Each record is six bytes: an id and five values. An id outside cells
                            // still has its five bytes skipped so later records stay aligned.
                            if (cell < 0 || cell >= cells.length) {
                                stream.skipBytes(5);
                                continue;
                            }
                            cells[cell][0] = stream.readByte();
                            cells[cell][1] = stream.readByte();
                            cells[cell][2] = stream.readByte();
                            cells[cell][3] = stream.readByte();
                            cells[cell][4] = stream.readByte();
                        }
                    } catch (Exception e) {
                    }
                }
                // The 1014 reply is sent even if the flag is clear or parsing stopped early on an
                // exception.
                connection.sendPacket(0, connection.localId, 1014, 0, null);
                break;
            case 1015:
                lastTickTime = System.currentTimeMillis();
                paused = false;
                openScreen(2);
                break;
            case 1017: {
                connection.deviceIds[peer][2] = data[4];
                int count = 0;
                int i = 8;
                while (--i >= 0) {
                    if (connection.deviceNames[i] != null && connection.deviceIds[i][2] == 1) {
                        count++;
                    }
                }
                int time = (int) playTime;
                // Payload length 5: the ready count at index 4, then playTime as a
                // little-endian int at 5..8.
                byte[] message = new byte[9];
                message[4] = (byte) count;
                message[5] = (byte) (time & 0xff);
                message[6] = (byte) (time >>> 8 & 0xff);
                message[7] = (byte) (time >>> 16 & 0xff);
                message[8] = (byte) (time >>> 24 & 0xff);
                connection.sendPacket(64, connection.localId, 1018, 5, message);
                break;
            }
            case 1018:
                lastTickTime = System.currentTimeMillis();
                playTime = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                        | (data[8] + 256) % 256 << 24;
                // A nonzero count from the 1017 tally moves to state 5 instead of resuming play.
                if (data[4] != 0) {
                    openScreen(5);
                    break;
                }
                openScreen(2);
                paused = false;
                break;
            case 1019:
                paused = data[4] == 1;
                // playTime is read only when the payload holds more than the pause byte.
                if ((linkState & 0x10000) != 0 && length > 1) {
                    playTime = (data[5] + 256) % 256 | (data[6] + 256) % 256 << 8 | (data[7] + 256) % 256 << 16
                            | (data[8] + 256) % 256 << 24;
                }
                break;
            case 1021:
                players[1][17] = (data[4] + 256) % 256 | (data[5] + 256) % 256 << 8 | (data[6] + 256) % 256 << 16
                        | (data[7] + 256) % 256 << 24;
                break;
            case 1022: {
                // The offset is counted from payload start, which is why every read adds 4. Player
                // 0's two bytes are skipped, not read, in play mode 2.
                int offset = 0;
                if (gameMode != 2) {
                    players[0][10] = data[4];
                    players[0][15] = data[5];
                    setSpriteFrames(0, players[0][10], players[0][15], false);
                }
                offset += 2;
                players[1][10] = data[6];
                players[1][15] = data[7];
                offset += 2;
                setSpriteFrames(1, players[1][10], players[1][15], false);
                notifyStage(players[1][10]);
                if (gameMode == 2) {
                    playTime = (data[8] + 256) % 256 | (data[9] + 256) % 256 << 8 | (data[10] + 256) % 256 << 16
                            | (data[11] + 256) % 256 << 24;
                    offset += 4;
                }
                // The cell count sits at index 8, or at index 12 when play mode 2 adds the four
                // duration bytes.
                byte count = data[offset++ + 4];
                int[][] cells = this.cells;
                // Each record needs six bytes, and the loop stops early once fewer remain,
                // whatever the count says.
                for (int i = 0; i < count && offset + 4 + 6 <= data.length; i++) {
                    int cell = data[offset++ + 4] & 0xff;
                    if (cell < 0 || cell >= cells.length) {
                        offset += 5;
                        continue;
                    }
                    // Slot 7 keeps the cell's type from before this update.
                    cells[cell][7] = cells[cell][0];
                    cells[cell][0] = data[offset++ + 4];
                    cells[cell][1] = data[offset++ + 4];
                    cells[cell][2] = data[offset++ + 4];
                    cells[cell][3] = data[offset++ + 4];
                    cells[cell][4] = data[offset++ + 4];
                    switch (cells[cell][0]) {
                        case 0:
                            // A cell that became empty gives back the effect stored in slot 8, if
                            // it has one.
                            if (cells[cell][8] != 0) {
                                renderer.releaseNode(cells[cell][8]);
                            }
                            break;
                        case 19:
                        case 20:
                            // Types 19 and 20 are both stored as 19, and 27 and 28 both as 27.
                            cells[cell][0] = 19;
                            cells[cell][8] = createSprite(cell);
                            break;
                        case 27:
                        case 28:
                            cells[cell][0] = 27;
                            startEffect(cell);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 1023:
                players[0][3] = (data[4] + 256) % 256 | (data[5] + 256) % 256 << 8 | (data[6] + 256) % 256 << 16
                        | (data[7] + 256) % 256 << 24;
                // Casting to short makes this 16-bit value signed.
                players[0][15] = (short) ((data[8] + 256) % 256 | (data[9] + 256) % 256 << 8);
                players[0][4] = data[10];
                players[1][2] = data[11];
                players[1][4] = data[12];
                players[1][5] = data[13];
                break;
            case 1024: {
                int[][] enemies = this.enemies;
                int offset = 2;
                // The count is clamped to 0..12 and to the number of 4-byte items that fit after
                // index 6. For example, 18 bytes of data allow at most 3 items.
                slotCount = Math.max(0, Math.min(data[4], Math.min(enemies.length, (data.length - 6) / 4)));
                enemiesFrozen = data[5] == 1;
                for (int i = 0; i < slotCount; i++) {
                    // The 16-bit little-endian value is cast to short, so it ranges from -32768 to
                    // 32767.
                    enemies[i][0] = (short) ((data[offset + 4] + 256) % 256 | (data[offset + 4 + 1] + 256) % 256 << 8);
                    offset += 2;
                    enemies[i][1] = data[offset + 4];
                    offset++;
                    enemies[i][2] = data[offset + 4];
                    offset++;
                }
                break;
            }
            case 1030:
                openScreen(3);
                break;
            case 1031: {
                waiting = data[4] != 0;
                int offset = 1;
                for (int i = 0; i < 10; i++) {
                    // Ten little-endian ints follow the flag byte, at indices 5..44.
                    counters[i] = (data[offset + 4] + 256) % 256 | (data[offset + 4 + 1] + 256) % 256 << 8
                            | (data[offset + 4 + 2] + 256) % 256 << 16 | (data[offset + 4 + 3] + 256) % 256 << 24;
                    offset += 4;
                }
                openScreen(10);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The low 10 bits (0x3ff) give the command id, 0 to 1023. Bit 0x400 pushes the current screen
     * and then switches. Bit 0x800 only shows the target. The 0x400 test comes first, so it wins
     * when both bits are set.
     */
    public void handleCommand(int command, boolean isBack)
    {
        if ((command & 0x400) != 0)
        {
            pushScreen(screenState);
            changeScreen(command & 0x3ff);
            return;
        }

        if ((command & 0x800) != 0)
        {
            showScreen(command & 0x3ff);
            return;
        }

        // Back: clears the state of the current screen and bits 4 to 7 of flags, then returns to
        // the pushed screen.
        if ((command & 0x3ff) == 6)
        {
            setState(screenState, 0);
            // -241 is ~0xF0, so this clears bits 4 to 7 of flags and keeps all the others.
            flags &= -241;
            changeScreen(popScreen());
        }
        else
        {
            switch (command & 0x3ff)
            {
            case 1: // Exit
                destroyApp(true);
                break;
            
            case 2:
                openScreen(2);
                showScreenFlagged(11, false);
                break;

            case 7:
                highScore = 0;
                // Stored as four bytes, least significant first. For example, 0x01020304 would be
                // written as 04 03 02 01.
                writeStore(new byte[] {
                        (byte)(highScore & 0xff), (byte)(highScore >>> 8 & 0xff), (byte)(highScore >>> 16 & 0xff), (byte)(highScore >>> 24 & 0xff)
                }, 2);
                changeScreen(5);
                break;
            
            case 13:
                // Choice 0 is always allowed. Choice n needs achievements[n - 1]; otherwise screen
                // 87 is shown.
                if (this.chosenCharacter == 0)
                {
                    this.players[0][1] = this.chosenCharacter;
                    showScreenFlagged(17, false);
                }
                else if (this.achievements[this.chosenCharacter - 1])
                {
                    this.players[0][1] = this.chosenCharacter;
                    showScreenFlagged(17, false);
                }
                else
                {
                    changeScreen(87);
                }
                break;
            
            case 8:
                // Progress is saved only in mode 0 at gameMode 1.
                if (filterMode == 0 && gameMode == 1)
                {
                    writeState();
                }
                
                resumeSaved = 0;
                openScreen(10);
                break;
            
            case 30:
                startMode = 1;
                showScreenFlagged(11, true);
                break;
            
            case 12:
                if (screenState == 12)
                {
                    active = true;
                    paused = false;
                    changeScreen(11);
                    
                    if ((linkState & (1 << 16)) != 0 || (linkState & (1 << 20)) != 0)
                    {
                        // The 4-byte little-endian int 0 plus one trailing 0 byte. The length
                        // argument 1 covers only the byte after the int.
                        byte[] data =
                        {
                                (byte) (255 & 0),
                                (byte) (0 >>> 8 & 255),
                                (byte) (0 >>> 16 & 255),
                                (byte) (0 >>> 24 & 255), 0
                        };
                        connection.sendPacket(0, connection.localId, 1017, 1, data);
                    }
                    break;
                }
                if (gameMode == 1)
                {
                    resumeSaved = 10;
                    showScreenFlagged(11, true);
                }
                else if (gameMode == 0)
                {}
                
                break;
            
            case 204:
                connection.sendPacket(32, connection.localId, 1011, 0, null);
                showScreenFlagged(11, true);
                paused = true;
                break;
            
            case 205:
                if (connection == null)
                {
                    try
                    {
                        // If construction throws, connection stays as it was.
                        connection = new BluetoothManager(this, this);
                    }
                    catch (Exception exception) {}
                }
                
                String s = loadSavedText();
                
                if (s == "")
                {
                    texts[21][0] = getString(137);
                }
                else
                {
                    texts[21][0] = s;
                }
                changeScreen(21);
                // This assigns rather than ORs, so bit 20 (set by case 200) is cleared. Later
                // checks treat bit 16 and bit 20 as the two connection roles.
                linkState = (1 << 16);
                break; 
            
            case 206:
                if (screenState == 21)
                {
                    texts[21][0] = ((TextField)form.get(0)).getString();
                    
                    if (texts[21][0] == null)
                    {
                        showScreenWithArgs(21, getString(41), getString(86));
                    }
                    else
                    {
                        saveText(texts[21][0]);
                        connection.playerName = texts[21][0];
                    }
                }
                else if (screenState == 26)
                {
                    // Recreate the connection but keep the name it had
                    String savedName = connection != null ? connection.playerName : texts[21][0];
                    
                    if (connection != null)
                    {
                        try
                        {
                            connection.resetConnections();
                            connection = null;
                        }
                        catch (Exception exception) {}
                    }
                    
                    if (connection == null)
                    {
                        try
                        {
                            connection = new BluetoothManager(this, this);
                        }
                        catch (Exception exception) {}
                    }
                    
                    connection.playerName = savedName;
                }
                showScreenFlagged(23, true);
                break;
            
            case 207:
                lastSelected = menuList.getSelectedIndex();
                showScreenFlagged(25, true);
                break;
            
            case 58:
                Image icon;                

                // Toggles configCopy[1] between 0 and 20 and swaps the list icon: image 1 means
                // on, image 0 means off.
                if (StackAttack4.configCopy[1] == 0)
                {
                    StackAttack4.configCopy[1] = 20;
                    icon = loadImage("/", "i.p", 1);
                }
                else
                {
                    StackAttack4.configCopy[1] = 0;
                    icon = loadImage("/", "i.p", 0);
                }
                
                menuList.set(menuList.getSelectedIndex(), menuList.getString(menuList.getSelectedIndex()), icon);
                break;
            
            // configCopy is the working copy edited by the settings screens. Saving copies it into
            // config and persists it as store 1.
            case 60: // Save settings
                System.arraycopy(configCopy, 0, config, 0, config.length);
                writeStore(config, 1);
                changeScreen(4);
                break;
                
            case 61:
                // Cancel discards edits by restoring configCopy from config.
                System.arraycopy(config, 0, configCopy, 0, configCopy.length);
                changeScreen(4);
                break;
            
            case 231:
                // The chosen saved label stands in for typed text, then the flow goes through case
                // 233.
                texts[31][0] = (String)getMenuLabels().elementAt(menuList.getSelectedIndex());
                handleCommand(233, false);
                break;

            case 236:
                changeScreen(connection.returnScreen);
                break;
                
            case 237:
                // Only screens 11 and 27 are returned to directly. Any other stored value falls
                // back to lastState.
                if (connection.returnScreen == 11)
                {
                    changeScreen(11);
                }
                else if (connection.returnScreen == 27)
                {
                    changeScreen(27);
                }
                else
                {
                    changeScreen(lastState);
                }
                break;
                
            case 230:
                // returnScreen holds the screen to come back to. Cases 236 and 40 return to it,
                // and case 237 checks it.
                connection.returnScreen = screenState;
                
                // Continuing needs at least two non-null device names. The first 8 connected flags
                // are then cleared so the next screen starts with nothing chosen.
                int count = countNonNull(connection.deviceNames);
                
                if (count > 1)
                {
                    for (int i = 0; i < 8; i ++)
                    {
                        connection.connected[i] = false;
                    }
                    changeScreen(29);
                }
                else
                {
                    showScreenWithArgs(screenState, "", getString(138));
                }
                break;
            
            case 200:
                String savedText = loadSavedText();
                
                if (savedText == "")
                {
                    texts[19][0] = getString(137);
                }
                else
                {
                    texts[19][0] = savedText;
                }
                changeScreen(19);
                // Assigning rather than ORing clears bit 16 (set by case 205).
                linkState = (1 << 20);
                break;
            
            case 201:
                texts[19][0] = cleanText(((TextField)form.get(0)).getString(), 3);
                
                if (texts[19][0] == null)
                {
                    showScreenWithArgs(19, getString(85), getString(86));
                    break;
                }
                
                connection.playerName = texts[19][0];
                saveText(texts[19][0]);
                changeScreen(85);
                break;
                
            case 40:
                changeScreen(connection.returnScreen);
                break;
                
            case 41:
                changeScreen(39);
                break;
                
            case 42:
                changeScreen(4);
                break;
                
            case 21:
                // Slots 0 and 1 have nothing to extract. Unlocked slots 2 to 4 each copy one
                // bundled resource into a device folder.
                if (chosenSlot != 0 && chosenSlot != 1)
                {
                    if (achievements[chosenSlot] == true)
                    {
                        if (chosenSlot == 2)
                        {
                            extractResource("fs/MyStuff/Pictures/", "SuperStackAttackSplash.jpg", "/", "s.jpg");
                        }
                        else if (chosenSlot == 3)
                        {
                            extractResource(System.getProperty("com.siemens.mp.systemfolder.ringingtone") + "/", "SuperStackAttackTheme.mid", "/", "s/0.mid");
                        }
                        else if (chosenSlot == 4)
                        {
                            extractResource(System.getProperty("com.siemens.mp.systemfolder.pictures") + "/MMS/", "SuperStackAttackMMS.gif", "/", "m.gif");
                        }
                    }
                }
                
                changeScreen(39);
                // -1 means no slot is chosen.
                chosenSlot = -1;
                break;
                
            case 22:
                if (chosenSlot != 0 && chosenSlot != 1)
                {
                    changeScreen(54);
                }
                break;
                
            case 23:
                chosenSlot = menuList.getSelectedIndex();
                
                // Locked slots go to screen 52. Unlocked slots 0 and 1 set chosenCharacter to slot + 1.
                if (achievements[chosenSlot] == true)
                {
                    if (chosenSlot != 0 && chosenSlot != 1)
                    {
                        changeScreen(53);
                    }
                    else
                    {
                        chosenCharacter = chosenSlot + 1;
                        changeScreen(38);
                    }
                }
                else
                {
                    changeScreen(52);
                }
                break;
            
            case 29:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(62);
                break;
            
            case 34:
            case 308:
                // Six textures are loaded as textures[colour][frame], where red is 0, blue is 1
                // and green is 2. The path is "/" + theme + frame + suffix, so theme "a", frame 1,
                // red gives "/a1portrait_red.png". Loading stops at the first failure, and
                // textures loaded before it stay in place.
                currentTheme = (String)themes.elementAt(themeIndex);
                
                try
                {
                    textures[0][0] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 0 + "portrait_red.png")[0]);
                    textures[0][1] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 1 + "portrait_red.png")[0]);
                    textures[1][0] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 0 + "portrait_blue.png")[0]);
                    textures[1][1] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 1 + "portrait_blue.png")[0]);
                    textures[2][0] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 0 + "portrait_grn.png")[0]);
                    textures[2][1] = new Texture2D((Image2D)Loader.load("/" + currentTheme + 1 + "portrait_grn.png")[0]);
                }
                catch (Exception exception) {}
                
                // The raw command is tested here, unlike the masked switch value.
                if (command == 34)
                {
                    if (gameMode == 1)
                    {
                        changeScreen(16);
                    }
                    else if (gameMode == 0)
                    {
                        changeScreen(50);
                    }
                }
                else if (command == 308)
                {
                    if (gameMode == 1)
                    {
                        if ((linkState & (1 << 20)) != 0)
                        {
                            changeScreen(81);
                        }
                        else
                        {
                            changeScreen(82);
                        }
                    }
                    else if (gameMode == 0)
                    {
                        if ((linkState & (1 << 20)) != 0)
                        {
                            changeScreen(70);
                        }
                        else
                        {
                            changeScreen(27);
                        }
                    }
                    else if (gameMode == 2)
                    {
                        if ((linkState & (1 << 20)) != 0)
                        {
                            changeScreen(86);
                        }
                        else
                        {
                            changeScreen(82);
                        }
                    }
                }
                break;
                
            case 37:
            case 309:
                
                // Advances and wraps to 0 after the last theme.
                themeIndex ++;
                
                if (themeIndex > themes.size() - 1)
                {
                    themeIndex = 0;
                }
                currentTheme = (String)themes.elementAt(themeIndex);
                
                if ((linkState & (1 << 20)) != 0 || (linkState & (1 << 16)) != 0)
                {
                    changeScreen(76);
                }
                else
                {
                    changeScreen(64);
                }
                break;
                
            case 35:
                changeScreen(50);
                break;
            
            case 36:
                if (gameMode == 1)
                {
                    changeScreen(16);
                }
                else if (gameMode == 0)
                {
                    changeScreen(50);
                }
                break;
            
            case 49: // Next file
                // Wraps to 0 after the last file.
                fileIndex ++;
                fileIndex %= files.size();
                changeScreen(41);
                break;
            
            case 51: // Delete the selected file
                // Runs only when there are files. The path is
                // fs/MyStuff/Pictures/SuperStackAttack/<name>.
                if (files.size() > 0)
                {
                    FileConnection fc = null;
                    try
                    {
                        fc = (FileConnection)Connector.open("file:///" + "fs/MyStuff/Pictures/" + "SuperStackAttack" +
                                "/" + files.elementAt(fileIndex));
                        if (fc.exists())
                        {
                            fc.delete();
                        }
                        
                        fc.close();
                        files.removeElementAt(fileIndex);
                    }
                    catch (Exception exception)
                    {
                        try { if (fc != null) fc.close(); } catch (Exception e) {}
                    }
                    
                    // Index 0 stays put. Any other index moves back one. For example, deleting
                    // index 2 of three files leaves index 1 of two. This step runs even if the
                    // delete threw.
                    if (fileIndex != 0)
                    {
                        fileIndex --;
                        if (fileIndex < 0)
                        {
                            fileIndex = files.size() + fileIndex;
                        }
                        else
                        {
                            fileIndex %= files.size();
                        }
                    }
                    changeScreen(41);
                }
                break;
            
            case 52:
                if (fromResults)
                {
                    changeScreen(5);
                }
                else
                {
                    changeScreen(39);
                }
                break;
            
            case 50:
                changeScreen(68);
                break;
            
            case 47:
                if (gameMode == 1)
                {
                    if (storeExists(10))
                    {
                        changeScreen(65);
                    }
                    else if (themes.size() > 1)
                    {
                        changeScreen(64);
                    }
                    else
                    {
                        changeScreen(16);
                    }
                }
                else if (gameMode == 0)
                {
                    if (themes.size() > 1)
                    {
                        changeScreen(64);
                    }
                    else
                    {
                        changeScreen(50);
                    }
                }
                break;
            
            case 48:
                changeScreen(40);
                break;
                
            case 44:
                changeScreen(65);
                break;
                
            case 43:
                changeScreen(49);
                break;
                
            case 46:
                changeScreen(5);
                break;
                
            case 45:
                // 900 and 902 go on to the changeScreen below, the others end here
                switch (screenState)
                {
                    // Coming from screen 900, changeScreen(messageReturnScreen) runs twice: once here and
                    // once after the switch.
                    case 900:
                    {
                        changeScreen(messageReturnScreen);
                        break;
                    }
                    case 902:
                    {
                        break;
                    }
                    case 903:
                    {
                        changeScreen(902);
                        return;
                    }
                    case 904:
                    {
                        changeScreen(902);
                        return;
                    }
                    default:
                        return;
                }
                
                changeScreen(messageReturnScreen);
                break;
                
            case 33:
            case 14:
            case 302:
                frameTime = 90;
                // Selection sets the slot count to 2, 5, 9 or 9, with time 90, or 45 for the
                // fourth entry. Any other index keeps the previous slotCount.
                switch (menuList.getSelectedIndex()) {
                case 0:
                    slotCount = 2;
                    break;

                case 1:
                    slotCount = 5;
                    break;

                case 2:
                    slotCount = 9;
                    break;

                case 3:
                    slotCount = 9;
                    frameTime = 45;
                }
                
                // Coming from screen 75 leads to 27, and from anywhere else to 11.
                if (screenState == 75)
                {
                    showScreenFlagged(27, true);
                }
                else
                {
                    showScreenFlagged(11, true);
                }
                break;
                
            case 15:
                // Both branches cycle chosenCharacter 0 -> 1 -> 2 -> 0. Any other value is left unchanged.
                if (this.screenState != 48)
                {
                    if (this.chosenCharacter == 0)
                    {
                        this.chosenCharacter = 1;
                    }
                    else if (this.chosenCharacter == 1)
                    {
                        this.chosenCharacter = 2;
                    }
                    else if (this.chosenCharacter == 2)
                    {
                        this.chosenCharacter = 0;
                    }
                    
                }
                else if (this.chosenCharacter == 0)
                {
                    this.chosenCharacter = 1;
                }
                else if (this.chosenCharacter == 1)
                {
                    this.chosenCharacter = 2;
                }
                else if (this.chosenCharacter == 2)
                {
                    this.chosenCharacter = 0;
                }
                
                prepareMessage(this.screenState);
                
                break;
                    
            case 55:
                changeScreen(lastState);
                break;
                
            case 16:
            case 17:
                // Records which gauge screen 47 edits. Case 18 writes configCopy[1] for 17 and
                // configCopy[0] for 16.
                this.gaugeSetting = command & 0x3ff;
                changeScreen(47);
                refreshScreen();
                break;
                
            case 18: // Set volume
                if (this.gaugeSetting == 17)
                {
                    // The gauge value is scaled by 10, so a value of 7 is stored as 70.
                    StackAttack4.configCopy[1] = (byte)(((Gauge)form.get(gaugeId)).getValue() * 10);
                    
                }
                else
                {
                    StackAttack4.configCopy[0] = (byte)(((Gauge)form.get(gaugeId)).getValue() * 10);
                }
                
                // The gain always follows configCopy[1], whichever slot was just changed.
                audio.setGain(StackAttack4.configCopy[1]);
                
                changeScreen(6);
                refreshScreen();
                break;
                
           
            case 53:
                // startMode is cleared before branching so it only affects one pass. The last
                // entry of levelTextIds (level 13 of 0..13) leads to screen 50.
                int previousMode = startMode;
                    
                startMode = 0;
                    
                if (previousMode == 0)
                {
                    changeScreen(4);
                }
                else
                {
                    if (currentLevel + 1 == levelTextIds.length)
                    {
                        changeScreen(50);
                    }
                    else
                    {
                        changeScreen(83);
                    }
                }
                break;
                
            case 54:
                startMode = 0;
                if ((linkState & (1 << 16)) != 0 || (linkState & (1 << 20)) != 0)
                {
                    changeScreen(4);
                }
                else
                {
                    changeScreen(50);
                }
                break;
            
            // Bit 20 is tested first, so it takes priority whenever both role bits are set.
            case 56:
                if ((linkState & (1 << 20)) != 0)
                {
                    if (gameMode == 1)
                    {
                        changeScreen(85);
                        break;
                    }
                    else if (gameMode == 0)
                    {
                        changeScreen(69);
                        break;
                    }
                    else if (gameMode == 2)
                    {
                        changeScreen(72);
                        break;
                    }
                }
                else if ((linkState & (1 << 16)) != 0)
                {
                    if (gameMode == 1)
                    {
                        changeScreen(89);
                    }
                    else if (gameMode == 0)
                    {
                        changeScreen(88);
                    }
                    else if (gameMode == 2)
                    {
                        changeScreen(90);
                    }
                }
                break;
                
            case 57:
                changeScreen(85);
                break;
                
            case 59:
                changeScreen(10);
                break;
                
            case 234:
                int device = menuList.getSelectedIndex();

                int readyCount = 0;

                Image onIcon = loadImage("/", "i.p", 1);
                Image offIcon = loadImage("/", "i.p", 0);

                if (connection != null) 
                {
                    if(screenState == 33 || screenState == 34)
                    {
                        // This toggles the chosen device. If device 0 ends up selected and its
                        // deviceInfo[0][1] parses to 64, every other entry is deselected and given
                        // the unselected icon. parseInt throws on non-numeric text.
                        connection.connected[device] = !connection.connected[device];
                        
                        if (connection.connected[0])
                        {
                            if (Integer.parseInt(connection.deviceInfo[0][1]) == 64)
                            {
                                for (int k = 1; k < menuList.size(); k ++)
                                {
                                    connection.connected[k] = false;
                                    menuList.set(k, connection.deviceInfo[k][0], offIcon);
                                }
                            }
                        }
                        
                        menuList.set(device, connection.deviceInfo[device][0], connection.connected[device] ? onIcon : offIcon);
                    }
                    else if (screenState == 27)
                    {
                        if ((linkState & (1 << 20)) != 0)
                        {
                            // The local player's own entry cannot be toggled.
                            if (device == connection.localId)
                            {
                                return;
                            }
        
                            connection.ready[device] = !connection.ready[device];
    
                            // Ready flags are counted over the visible list entries only. If any
                            // entry is ready after the toggle, the toggle is undone and message
                            // 115/117 is shown.
                            for (int k = 0; k < menuList.size(); k++)
                            {
                                if (connection.ready[k] == true)
                                {
                                    readyCount++;
                                }
                            }
    
                            if (readyCount > 0)
                            {
                                connection.ready[device] = false;
                                showScreenWithArgs(27, getString(115),
                                    getString(117) + " " + 0 + ".");
                            }
                            else
                            {
                                // Entry 0 takes its icon choice from players row 0, and every
                                // other entry takes it from row 1.
                                menuList.set(device, connection.deviceNames[device], getIcon(connection.ready[device],
                                    players[device == 0 ? 0 : 1][1]));
                            }
                        }
                        else if ((linkState & (1 << 16)) != 0)
                        {
                            return;
                        }
                    }
                    
                }
                break;
                
            case 232:
                if (connection != null)
                {
                    if(screenState == 33)
                    {
                        // sendToConnected returning true starts the game on screen 11 and sends
                        // the 1017 packet. A false result keeps the player on the selection screen
                        // 33.
                        if(connection.sendToConnected())
                        {
                            changeScreen(11);
                            byte[] data =
                            {
                                    (byte) (255 & 0),
                                    (byte) (0 >>> 8 & 255),
                                    (byte) (0 >>> 16 & 255),
                                    (byte) (0 >>> 24 & 255), 0
                            };
                            connection.sendPacket(0, connection.localId, 1017, 1, data);
                        }
                        else
                        {
                            changeScreen(33);
                        }
                    }
                    else if(screenState == 34)
                    {
                        // From screen 34 the result is not checked, and the flow continues as
                        // command 235.
                        connection.sendToConnected();
                        handleCommand(235, false);
                    }
                }
                else
                {
                    changeScreen(33);
                }
                break;
                
            case 233:
                if (screenState == 31)
                {
                    // cleanText returns null for input it rejects, and a null name stops the flow
                    // here.
                    texts[31][0] = cleanText(((TextField)form.get(0)).getString(), 1);
                }
                
                if (texts[31][0] == null)
                {
                    break;
                }
                
                if(!connection.active)
                {
                    changeScreen(33);
                }
                else if(connection.active)
                {
                    changeScreen(34);
                }
                break;
                
            case 235:
                if (!connection.active)
                {
                    changeScreen(11);
                }
                else if(connection.active)
                {
                    changeScreen(27);
                }
                
                byte[] data =
                {
                        (byte) (255 & 0),
                        (byte) (0 >>> 8 & 255),
                        (byte) (0 >>> 16 & 255),
                        (byte) (0 >>> 24 & 255), 0
                };
                connection.sendPacket(0, connection.localId, 1017, 1, data);
                break;
            
            case 240:
                selectedIndex = menuList.getSelectedIndex();
                changeScreen(36);
                break;
                
            case 241:
                // -99 marks a new entry
                selectedIndex = -99;
                changeScreen(37);
                break;
                
            // selectedIndex must point at an existing label, as set by case 240.
            case 242:
                Vector labels = this.getMenuLabels();
                labels.removeElementAt(selectedIndex);
                writeStringList(7, labels);
                changeScreen(35);
                break;
                
            case 243:
                Vector items = getMenuLabels();
                
                String value = ((TextField)form.get(0)).getString();
                
                if ( selectedIndex == -99 )
                {
                    items.addElement(value);
                }
                else
                {
                    items.setElementAt(value, selectedIndex);
                }
                
                writeStringList(7, items);
                changeScreen(35);
                break;
                
            case 300:
                currentLevel = menuList.getSelectedIndex();
                changeScreen(73);
                break;
            
            case 208:
                connection.acceptConnection(connection.channels[lastSelected], true);
                break;
            
            case 209:
                // The screen changes before the connections are reset.
                changeScreen(4);
                if (connection != null)
                {
                    try
                    {
                        connection.resetConnections();
                        connection = null;
                    }
                    catch (Exception exception) {}
                }
                break;
                
            case 210:
                showScreenFlagged(27, true);
                break;
                
            // Time limits in milliseconds: 120000 is 2 min, 300000 is 5 min, 600000 is 10 min. Any
            // other index keeps the previous value.
            case 312:
                switch (menuList.getSelectedIndex())
                {
                    case 0:
                        roundLength = 120000L;
                        break;
                    case 1:
                        roundLength = 300000L;
                        break;
                    case 2:
                        roundLength = 600000L;
                    default:
                        break;
                }
                
                showScreenFlagged(27, true);
                break;
                
            // The packet is a 4-byte int 0, then one 6-byte record per non-empty cell (the index
            // byte followed by cells[i][0..4]), then a single 0xFF byte as terminator. The length
            // argument leaves out the 4-byte prefix: with two filled cells the buffer is 4 + 12 +
            // 1 = 17 bytes, and 13 is passed.
            case 311:
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    output.writeInt(0);
                    
                    for (int i = 0; i < columns * gridHeight + 2; i++)
                    {
                        if (cells[i][0] != 0)
                        {
                            output.writeByte(i);
                            output.writeByte(cells[i][0]);
                            output.writeByte(cells[i][1]);
                            output.writeByte(cells[i][2]);
                            output.writeByte(cells[i][3]);
                            output.writeByte(cells[i][4]);
                        }
                    }
                    
                    output.writeByte(-1);
                    
                    byte[] packet = bytes.toByteArray();
                    
                    connection.sendPacket(64, connection.localId, 1013, packet.length - 4, packet);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                break;

            case 313:
                // Forces gameMode 1 with level 99 before opening screen 81. Back on 81 pops
                // back to this list.
                gameMode = 1;
                currentLevel = 99;
                pushScreen(screenState);
                changeScreen(81);
                break;
                
            case 301:
                // Stores the local pick in row 0 on screen 81 or row 1 on screen 82, then
                // announces both picks with packet 1003.
                if (screenState == 81)
                {
                    players[0][1] = chosenCharacter;
                    changeScreen(75);
                }
                else if (screenState == 82)
                {
                    players[1][1] = chosenCharacter;
                    changeScreen(27);
                }
                
                // The first four zero bytes form the same leading int as the 1017 packets. The
                // length argument 2 counts only the two player bytes that follow it. This matches
                // 1017 sending five bytes with length 1.
                byte[] startGameData =
                {
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        (byte)players[0][1],
                        (byte)players[1][1],
                };
                connection.sendPacket(0x1040, connection.localId, 1003, 2, startGameData);
                break;
                
            case 800:
                changeScreen(serverReturnScreen);
                break;
                
            case 805:
                changeScreen(803);
                break;
                
            case 801:
                switch(screenState)
                {
                    case 800:
                        // The confirmation screen is only shown once form item 1 holds some text.
                        if(((TextField) form.get(1)).getString().length() == 0)
                        {
                            break;
                        }
                        showScreenFlagged(806, true);
                        break;
                    case 801:
                        showScreenFlagged(802, true);
                        break;
                }
                break;
                
            case 802:
                // Remembers the screen to return to when case 800 runs.
                serverReturnScreen = screenState;
                changeScreen(800);
                break;
                
            // Steps through the input sequence 902/903 -> 904 -> 905 -> 906, then returns to the
            // screen saved in messageReturnScreen.
            case 901:
                switch(screenState)
                {
                    case 902:
                        changeScreen(904);
                        break;
                    case 903:
                        changeScreen(904);
                        break;
                    case 904:
                        changeScreen(905);
                        break;
                    case 905:
                        showScreenFlagged(906, true);
                        break;
                    case 906:
                        // Returns to the screen saved when the sequence began.
                        changeScreen(messageReturnScreen);
                        break;
                }
                break;
                
            case 902:
                // Remembers the screen to return to. The ten labels are cleared, input switches to
                // mode 1, and screen 902 opens. Case 903 does the same with mode 2.
                messageReturnScreen = screenState;
                
                for (int i = 0; i < messageLines.length; i ++)
                {
                    messageLines[i] = "";
                }
                controller.setMode(1);
                changeScreen(902);
                break;
                
            case 903:
                messageReturnScreen = screenState;
                
                for (int i = 0; i < messageLines.length; i ++)
                {
                    messageLines[i] = "";
                }
                controller.setMode(2);
                changeScreen(902);
                break;
                
            case 904:
                changeScreen(902);
                break;
                
            case 905:
                changeScreen(messageReturnScreen);
                break;
        }
        }
    }
    
    /**
     * Reads a big-endian 16-bit count, then that many big-endian 16-bit values. For example, bytes
     * 0x01 0x2C give 300. The masks stop the sign of pair[1] from spreading into the high byte.
     * A count of 0 returns an empty array.
     */
    public short[] readShortArray(InputStream input) throws Exception
    {
        byte[] pair = new byte[2];
        
        new DataInputStream(input).readFully(pair);
        
        // Masking with 0xff00 and 0xff joins the two bytes without sign extension. Bytes 0xFF 0xFE
        // come out as 0xFFFE, which is -2 as a short.
        short count = (short) (((pair[0] << 8) & 0xff00) | (pair[1] & 0xff));
        
        short[] array = new short[count];
        
        for(int i = 0; i < count; i ++ )
        {
            new DataInputStream(input).readFully(pair);
            array[i] = (short) (((pair[0] << 8) & 0xff00) | (pair[1] & 0xff));
        }
        
        return array;
    }

    // Lädt einen Speicherblock über seinen Indexblock.
    public byte[] readRecord(InputStream input, int recordId) throws Exception {
      short[] lengths = readShortArray(input);
      int index;
      for (index = 0; index < recordId && index < lengths.length; index++) {
        new DataInputStream(input).readFully(new byte[lengths[index]]);
      }

      if (index == recordId) {
        short blocklength = lengths[index];
        if (blocklength > 0) {
          byte[] record = new byte[blocklength];
          new DataInputStream(input).readFully(record);
          return record;
        }
      }
      return null;
    }

    // Lädt einen Speicherblock über seinen Indexblock.
    byte[] loadRecord(String name, String filename, int recordId) {
      // Only the name decides whether the open stream is reused; the filename is used only when a
      // stream is opened.
      final boolean changed = !name.equals(resourceName);
      if (changed || stream == null || recordId < recordIndex) {
        closeResource();
        try {
          stream = getClass().getResourceAsStream(name + filename);

          recordSizes = readShortArray(stream);
          resourceName = name;
          recordIndex = 0;
        } catch (Exception exception) {
          closeResource();
        }
      }
      try {
        // Moves forward from the current position. With recordIndex 2 and recordId 5, records 2, 3
        // and 4 are skipped.
        while (recordIndex < recordId && recordIndex < recordSizes.length) {
          new DataInputStream(stream).readFully(new byte[recordSizes[recordIndex]]);
          recordIndex++;
        }
        // recordId is past the end of the table.
        if (recordIndex != recordId)
          return null;
        final short length = recordSizes[recordIndex];
        if (length <= 0)
          return null;

        byte[] record = new byte[length];
        new DataInputStream(stream).readFully(record);
        // Counts the record just read, so a following request for recordId + 1 needs no skip.
        recordIndex++;
        return record;
      } catch (Exception exception) {
        closeResource();
        return null;
      }
    }

    // Lädt ein Bild aus einem Speicherblock.
    Image loadImage(String name, String filename, int recordId) {
      final byte[] data = loadRecord(name, filename, recordId);
      if (data == null) {
        return null;
      }

      else {
        return Image.createImage(data, 0, data.length);
      }
    }

    // Schließt die geöffnete Ressource.
    void closeResource() {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception exception) {
        }
      }

      stream = null;
      recordSizes = null;
      // Clearing the name as well as the stream makes the next loadRecord reopen.
      resourceName = "";
      recordIndex = 0;
    }

    private void advanceState() {
        switch (gameState) {
            case 1: // startup
                lastTickTime = System.currentTimeMillis();
                this.pending = false;
                gameState++;

                int count = 0;
                // In either network mode, a game with fewer than two of the eight peer slots
                // filled is left at once.
                if ((linkState & 0x10000) != 0 || (linkState & 0x100000) != 0) {

                	for(int i = 0; i < 8; i++) {
                		if(this.connection.deviceNames[i] != null) {
                			count++;
                		}
                	}

                	if(count < 2) {
                		if ((linkState & 0x100000) != 0) {
                			openScreen(3);
                		} else {
                			changeScreen(4);
                		}
                	}
                }
                break;
            case 2: // gameStarted
                this.pending = false;
                paused = false;
                if (this.canvas != null) {
                  this.canvas.lastKey = 0;
                }
                break;
            case 3: // gameEnded
                this.pending = true;
                paused = true;
                audio.playSound(2);
                // The high score and achievements are kept only for mode 0, variant 1, with
                // neither network flag set.
                if (filterMode == 0 && gameMode == 1 && (linkState & 0x100000) == 0 && (linkState & 0x10000) == 0) {
                    if (players[0][3] > highScore) {
                      renderer.saveScreenshot(this, "" + players[activePlayer][3]);
                      audio.playSound(1);
                      highScore = players[0][3];
                      // Stored low byte first, so 1234 (0x4D2) becomes D2 04 00 00.
                      byte[] scoreBytes = new byte[4];
                      scoreBytes[0] = (byte) (highScore & 0xFF);
                      scoreBytes[1] = (byte) (highScore >>> 8 & 0xFF);
                      scoreBytes[2] = (byte) (highScore >>> 16 & 0xFF);
                      scoreBytes[3] = (byte) (highScore >>> 24 & 0xFF);
                      writeStore(scoreBytes, 2);
                      if (highScore >= 500) {
                        achievements[0] = true;
                      }
                      if (highScore >= 1500) {
                        achievements[1] = true;
                      }
                      if (highScore >= 1000) {
                        achievements[2] = true;
                      }
                      if (highScore >= 2000) {
                        achievements[3] = true;
                      }
                      if (highScore >= 4000) {
                        achievements[4] = true;
                      }
                      writeFlags(achievements, 3);
                    }
                    // Runs after every game in this mode, not only after a new high score.
                    deleteStore(10);
                }
                if ((linkState & 0x100000) != 0) {
                  connection.sendPacket(32, connection.localId, 1030, 0, null);
                  inGame = true;
                }
                this.finalScore = players[0][3];
                // Assigns the same array, not a copy, so later changes to scores[0] also
                // appear in counters.
                this.counters = scores[0];
                // A key press during gameState 3 sets this back to 0.
                this.gameOverTicks = 75;
                break;
            case 10: // leaveGame
                renderer.clear();
                this.canvas.redraw = false;
                this.canvas.running = false;
                boardB = null;
                grid = null;
                marks = null;
                resumeSaved = 0;
                lastTick = 0;

                // Each handle is freed, then set to -1 to mark it released.
                renderer.releaseSet(actorIds[0]);
                actorIds[0] = -1;
                renderer.releaseNode(playerNodeIds[0]);
                playerNodeIds[0] = -1;
                renderer.releaseSet(actorIds[5]);
                actorIds[5] = -1;
                renderer.releaseNode(flyerNodeId);
                flyerNodeId = -1;
                renderer.releaseSet(actorIds[1]);
                actorIds[1] = -1;
                renderer.releaseNode(itemNodeId);
                itemNodeId = -1;
                renderer.releaseNode(spareItemNodeId);
                spareItemNodeId = -1;
                renderer.releaseSet(actorIds[2]);
                actorIds[2] = -1;
                renderer.releaseSet(actorIds[3]);
                actorIds[3] = -1;
                renderer.releaseNode(hudIds[0]);
                hudIds[0] = -1;
                renderer.releaseNode(hudIds[1]);
                hudIds[1] = -1;
                renderer.releaseNode(hudIds[2]);
                hudIds[2] = -1;
                renderer.releaseNode(hudIds[3]);
                hudIds[3] = -1;
                renderer.releaseSet(actorIds[7]);
                actorIds[7] = -1;
                renderer.releaseNode(hudIds[4]);
                hudIds[4] = -1;
                renderer.releaseNode(hudIds[5]);
                hudIds[5] = -1;
                renderer.releaseSet(actorIds[4]);
                actorIds[4] = -1;
                renderer.releaseNode(hudIds[6]);
                hudIds[6] = -1;
                renderer.releaseSet(actorIds[9]);
                actorIds[9] = -1;
                renderer.releaseNode(hudIds[8]);
                hudIds[8] = -1;

                renderer.releaseSet(overlaySetIds[0]);
                overlaySetIds[0] = -1;
                renderer.releaseNode(overlayNodeIds[0]);
                overlayNodeIds[0] = -1;
                renderer.releaseSet(overlaySetIds[1]);
                overlaySetIds[1] = -1;
                renderer.releaseNode(overlayNodeIds[1]);
                overlayNodeIds[1] = -1;
                renderer.releaseSet(overlaySetIds[2]);
                overlaySetIds[2] = -1;
                renderer.releaseNode(overlayNodeIds[2]);
                overlayNodeIds[2] = -1;
                renderer.releaseSet(overlaySetIds[3]);
                overlaySetIds[3] = -1;
                renderer.releaseNode(overlayNodeIds[3]);
                overlayNodeIds[3] = -1;
                renderer.releaseSet(overlaySetIds[5]);
                overlaySetIds[5] = -1;
                renderer.releaseNode(overlayNodeIds[4]);
                overlayNodeIds[4] = -1;
                renderer.releaseNode(overlayNodeIds[5]);
                overlayNodeIds[5] = -1;
                renderer.releaseSet(overlaySetIds[6]);
                renderer.releaseNode(overlayNodeIds[6]);
                overlayNodeIds[6] = -1;
                renderer.releaseSet(overlaySetIds[7]);
                overlaySetIds[7] = -1;
                renderer.releaseNode(overlayNodeIds[7]);
                overlayNodeIds[7] = -1;

                // Asks for collection once the level arrays and handles have been dropped.
                System.gc();

                // A finished game goes to screen 79, mode 0 variant 0 goes to 83, and everything
                // else goes to 4.
                if(pending) {
                	changeScreen(79);
                } else if(filterMode == 0 && gameMode == 0) {
                	changeScreen(83);
                } else {
                	changeScreen(4);
                }

                break;
            default:
                break;
        }
    }

  private void updatePhase() {
  }

  /**
   * Synchronized like the key handlers, so a game update never interleaves with input handling.
   */
  public synchronized void tick() {
    switch (screenState) {
      case 11:
        updateGame();
        render();
        break;
      case 25:
        changeScreen(13);
        handleCommand(208, false);
        break;
      default:
        break;
    }
  }

  public synchronized void onKeyPressed(int key) {
    switch(screenState) {
      case 1:
      case 2:
      case 3:
        changeScreen(4);
        break;

      case 11:
        switch(gameState) {
          case 2: // gameStarted
          case 5: // gameOngoing
        	  switch(key) {
              case -11:
                active = false;
                paused = true;
                changeScreen(12);
                break;
              case -7:
                paused = true;
                active = false;
                changeScreen(12);
                break;
              case -6:
                if (linkState != 0) {
                  if (countNonNull(connection.deviceNames) > 1) {
                    for(int i = 0; i < 8; i++) {
                      connection.connected[i] = false;
                    }
                    // Bytes 0 to 3 stay zero; the payload starts at index 4.
                    byte[] message = new byte[5];
                    message[4] = 1;
                    connection.sendPacket(0, connection.localId, 1017, 1, message);

                    handleCommand(230, false);

                  } else {
                      showScreenWithArgs(11, "", getString(138));
                  }
                }
                break;
              case Canvas.KEY_POUND: // Rautetaste als Pausentaste
                {
                  // The toggle happens first, so pausing also works without a network session;
                  // only the message is limited to network modes.
                  paused = !paused;
                  if(((linkState & 0x10000) == 0) && ((linkState & 0x100000) == 0)) {
                    break;
                  }
                  // Byte 4 holds the pause flag. Bytes 5 to 8 hold playTime cut to an int, low byte
                  // first: 70000 (0x11170) becomes 70 11 01 00.
                  byte[] pauseMessage = new byte[9];
                  int time = (int)playTime;
                  pauseMessage[4] = (byte)(paused ? 1 : 0);
                  pauseMessage[5] = (byte)(time & 0xff);
                  pauseMessage[6] = (byte)(time >>> 8 & 0xff);
                  pauseMessage[7] = (byte)(time >>> 16 & 0xff);
                  pauseMessage[8] = (byte)(time >>> 24 & 0xff);
                  connection.sendPacket(0x1040, connection.localId, 1019, 5, pauseMessage);
                  break;
                }
              case Canvas.KEY_STAR:
                {
                  String timestamp;
                  // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy". Characters 4 to 18
                  // give, for example, "Jan 05 13:07:42", which becomes "Jan_05_13_07_42".
                  timestamp = new Date().toString().substring(4, 19).replace(' ', '_').replace(':','_');
                  renderer.saveScreenshot(this, timestamp);
                  animating = true;
                  break;
                }
              default:
                break;
            }
            break;
          case 3:
            this.gameOverTicks = 0;
            break;
          default:
            break;
        }
        break;
      case 12:
        paused = false;
        break;
      case 16:
      case 38:
      case 48:
      case 51:
      case 74:
      case 81:
      case 82:
        switch(key) {
          case -11:
            switch(screenState) {
              case 16:
                changeScreen(63);
                break;
              case 38:
                changeScreen(39);
                break;
              case 48:
                handleCommand(6, true);
                break;
              case 51:
                handleCommand(13, false);
                break;
              case 74:
              case 81:
              case 82:
                handleCommand(6, true);
                break;
              default:
                break;
            }
            break;
          case -7:
          case -5:
          case Canvas.KEY_NUM5:
            switch(screenState) {
              case 16:
              case 51:
                handleCommand(13, false);
                break;
              case 38:
                handleCommand(41, false);
                break;
              case 48:
                handleCommand(6, true);
                break;
              case 74:
              case 81:
              case 82:
                handleCommand(301, false);
                break;
              default:
                break;
            }
            break;
          case -4:
          case -3:
            switch(screenState) {
              case 16:
              case 48:
              case 51:
              case 74:
              case 81:
              case 82:
                handleKey(key);
                prepareMessage(screenState);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  public synchronized void onKeyReleased(int key) {
    switch(screenState) {
      default:
        return;
    }
  }

  /**
   * players[p][17] is a bit mask of held binding slots, so only slots 0 to 31 can be tracked. Bits
   * held for another key are also set in players[p][18]. Then the first slot bound to key is
   * marked as held. Nothing changes while paused.
   */
  public void updateFlags(int key) {
    int[][] bindings = null;
	  // Player 0 in variant 2 uses its own binding table.
	  if ((gameMode == 2) && (activePlayer == 0)) {
	    bindings = this.keyBindingsExtra;
	  } else {
	    bindings = keyBindings;
	  }
	  if (!paused) { // releaseGlobalGameKeys
	    for (int i = 0; i < 32; i++) {
	      if ((players[activePlayer][17] & 1 << i) != 0) {
	        if (bindings[i][0] != key) {
	          players[activePlayer][18] |= 1 << i;
	        }
	      }
	    }
	    for (int i = 0; i < bindings.length; i++) {
	      if (bindings[i][0] == key) { // getRightKeyMapIndex
	        players[activePlayer][17] |= 1 << i;
	        return;
	      }
	    }
	    return;
	  }
	}

  private void refreshFlags() {
    updateFlags(canvas.getLastKey());
  }

  /**
   * For each held slot, column 3 works as a delay. At 0 the slot's action is queued on every call;
   * above 0 it counts down one step per call; below 0 the slot never fires.
   */
  public void fireTimers(int player) {
      int[][] bindings = null;
	  if ((gameMode == 2) && (player == 0)) {
	    bindings = this.keyBindingsExtra;
	  } else {
	    bindings = keyBindings;
	  }

	  if(players[player][17] == 0){
		  return;
	  }

	  for (int i = 0; i < 32; i++) {
	    if ((players[player][17] & 1 << i) != 0) {
	      if (bindings[i][3] == 0) { // Anzahl der Actions
	        queueInput(player, bindings[i][1]);
	      } else if (bindings[i][3] > 0) {
	        // Decrements the binding table itself, so the count is shared by everyone using that
	        // table and is not restored here.
	        bindings[i][3]--;
	      }
	    }
	  }
	}

  private void render() {
    if(!active) {
      return;
    }
    // Stops reentrant drawing. Every return path below clears the flag again.
    if(painting) {
      return;
    }
    painting = true;

    switch(screenState) {
      case 11:
        switch(gameState) {
          case 2: // gameStarted
          case 5: // gameOngoing
            {
            renderer.clearScreen(40703); // Hintergrundfarbe
            fillBuffer();

            int[] player = players[activePlayer];
            int cell = player[0];
            if (player[1] != 3) {
              // Board cells are 8 units, less a sub-offset, scaled by 3. With boardOffset 12,
              // column 5 and sub-offset 2, this gives 12 + (40 - 2) * 3 = 126. The next two steps
              // then give 14.
              cameraX = boardOffset + (cells[cell][1] * 8 - cells[cell][3]) * 3;
            } else {
              // In player state 3, the pixel position in slot 15 is used directly.
              cameraX = player[15];
            }
            // Puts the vertical middle of the level at y 160.
            cameraY = -(160 - (boardHeight >> 1));
            cameraX = cameraX + 8;
            cameraX = cameraX - 120;

            // Keeps the 240-wide view inside the level.
            if (cameraX < 0) {
              cameraX = 0;
            } else if (cameraX + 240 > boardWidth) {
              cameraX = boardWidth - 240;
            }

            renderer.setViewport(cameraX, cameraY, 0);
            scrollBackground(cameraX, cameraY);
            renderer.drawSprite(hudIds[4]);
            renderer.drawSprite(hudIds[5]);
            renderer.drawSprite(hudIds[6]);

            if(players[0][1] == 3) {
              placePlayer();
            }
            for (int i = 0; i < cells.length; i++) {
              // Type 1 is a player, 19 to 26 an icon, and 27 to 34 a blast. Any other non-zero type
              // is an index into bonusTable.
              int type = cells[i][0];
              if (type != 0) {
                if (type == 1) {
                  placePlayerCell(i);
                  drawCell(i, cells[i][1], cells[i][2]);
                } else if (type >= 27 && type < 35) {
                  placeBlast(i);
                  drawCell(i, cells[i][1], cells[i][2]);
                } else if (type >= 19 && type < 27) {
                  placeIcon(i);
                  drawCell(i, cells[i][1], cells[i][2]);
                } else {
                  placeProjectile(i);
                  drawCell(i, cells[i][1], cells[i][2]);
                }
              }
            }

            placeSelector();

            if(players[0][1] != 3) {
              placeMarkers();
            }

            drawHud();

            if(animating) {
              advanceFinalEffect();
            }

            // Effects advance only while paused or in gameState 5.
            if( (!paused) && (gameState != 5) ) {
              painting = false;
              return;
            }

            advanceEffect();
            painting = false;
            return;
            }
          case 3:
            {
            String message;
            if((filterMode == 0) && (gameMode == 0)) {
              if(waiting) {
                message = "Mission erfolgreich!";
              } else {
                message = "Mission gescheitert!";
              }
            } else {
              message = getString(67);
            }

            String lines[] = wrapText(message, font, 240);

            // For two lines of height 16, this gives 32 + 8 = 40, so the first line starts at y
            // 140.
            int textHeight = lines.length * font.getHeight();

            if(lines.length > 1) {
              textHeight += (lines.length - 1) * (font.getHeight() / 2);
            }

            int lineY = 160 - (textHeight / 2);

            renderer.graphics.setFont(font);
            for(int i = 0; i < lines.length; i++) {
              String line = lines[i];
              // Text mit hellem Schatten
              renderer.graphics.setColor(0xffffff);
              renderer.graphics.drawString(line, 121, lineY + 1, Graphics.HCENTER | Graphics.TOP);
              renderer.graphics.setColor(0x000000);
              renderer.graphics.drawString(line, 120, lineY, Graphics.HCENTER | Graphics.TOP);

              lineY = lineY + font.getHeight();
            }
            painting = false;
            return;
            }
          default:
            painting = false;
            return;
        }
      default:
        break;
    }

    painting = false;
  }

  private void scrollBackground(int x, int y) {
    SpriteNode actor = renderer.sprites[hudIds[0]];
    SpriteSet anim = renderer.sets[actor.setId];

    renderer.drawSprite(hudIds[0]);

    // Hintergrund ein zweites Mal anhängen, solange er nicht bis zum Levelende reicht
    if((actor.x + renderer.getWidth(anim)) < boardWidth) {
        actor.x = actor.x + renderer.getWidth(anim);
        renderer.drawSprite(hudIds[0]);
        actor.x = actor.x - renderer.getWidth(anim);
      }
  }

  /**
   * Frame 1 is used without an item and frame 0 with one. The item is drawn first so the player is
   * drawn over it.
   */
  private void placePlayer() {
    SpriteNode actorPlayer = renderer.sprites[flyerNodeId];
    actorPlayer.y = 49;
    actorPlayer.x = 0 + players[0][15];

    SpriteNode itemActor = renderer.sprites[itemNodeId];
    itemActor.y = 80;

    actorPlayer.frame = 1;

    if(players[0][4] != 0) {
      actorPlayer.frame = 0;

      itemActor.x = actorPlayer.x + 3 - 1;
      itemActor.action = bonusTable[players[0][4]][0];
      itemActor.row = bonusTable[players[0][4]][1];
      itemActor.frame = bonusTable[players[0][4]][2];
      renderer.drawSprite(itemNodeId);
    }
    renderer.drawSprite(flyerNodeId);
  }

  private void placeMarkers() {
    SpriteNode actorPlayer = renderer.sprites[flyerNodeId];
    actorPlayer.y = 49;

    SpriteNode itemActor = renderer.sprites[itemNodeId];
    itemActor.y = 80;

    for (int id = 0; id < slotCount; id++) {
      // Markers with slot 1 at zero are skipped; slot 2 is the bonus index, or 0 for none.
      if(enemies[id][1] != 0) {
        int posX = 0 + enemies[id][0];
        actorPlayer.x = posX;
        actorPlayer.frame = 1;

        if(enemies[id][2] != 0) {
          actorPlayer.frame = 0;

          itemActor.x = posX + 3 - 1;
          int bonus[] = bonusTable[enemies[id][2]];
          itemActor.action = bonus[0];
          itemActor.row = bonus[1];
          itemActor.frame = bonus[2];
          renderer.drawSprite(itemNodeId);
        }

        renderer.drawSprite(flyerNodeId);
      }
    }
  }

  private void placePlayerCell(int id) {
    int cell[] = cells[id];

    int x = boardOffset + (cell[1] * 8 - cell[3]) * 3;
    // Rows count upward from boardBaseY. Row 0 with no sub-offset gives 312 - 24 = 288, and the
    // sprite is drawn 24 above that.
    int y = boardBaseY - ((cell[2] + 1) * 8 - cell[4]) * 3;

    int player = playerIndexOf(id);

    SpriteNode sprite = renderer.sprites[playerNodeIds[player]];
    sprite.x = x;
    sprite.y = y - 24;

    renderer.drawSprite(playerNodeIds[player]);

    // When the animation reaches its end, the frames are set up again for the player's current
    // state.
    if(!paused) {
      sprite.frame++;
      if(sprite.frame >= sprite.lastFrame) {
        setSpriteFrames(player, players[player][10], players[player][15], false);
      }
    }
  }

  private void placeSelector() {
    // The cursor is drawn only in network modes. It is placed 72 pixels above the cell.
    if(((linkState & 0x10000) != 0) || ((linkState & 0x100000) != 0)) {
      if(players[activePlayer][1] == 3) { return; }

      int cell[] = cells[players[activePlayer][0]];

      int x = boardOffset + (cell[1] * 8 - cell[3]) * 3;
      int y = boardBaseY - ((cell[2] + 1) * 8 - cell[4]) * 3;

      SpriteNode cursor = renderer.sprites[hudIds[8]];
      cursor.x = x;
      cursor.y = y - 48;
      cursor.y = cursor.y - 24;
      renderer.drawSprite(hudIds[8]);
    }
  }

  private void placeBlast(int id) {
    int cell[] = cells[id];

    int x = boardOffset + (cell[1] * 8 - cell[3]) * 3;
    int y = boardBaseY - ((cell[2] + 1) * 8 - cell[4]) * 3;

    int player = playerIndexOf(id);
    int spriteId = playerNodeIds[player];
    SpriteNode sprite = renderer.sprites[spriteId];
    sprite.x = x;
    sprite.y = y - 24;

    renderer.drawSprite(spriteId);
    // Unlike placePlayerCell, this advances the frame even while paused.
    sprite.frame++;
  }

  private void placeProjectile(int id) {
    int cell[] = cells[id];

    int x = boardOffset + (cell[1] * 8 - cell[3]) * 3;
    int y = boardBaseY - ((cell[2] + 1) * 8 - cell[4]) * 3;

    int type = cell[0];

    int bonus[] = bonusTable[type];
    SpriteNode itemActor = renderer.sprites[itemNodeId];
    itemActor.x = x;
    itemActor.y = y;
    itemActor.action = bonus[0];
    itemActor.row = bonus[1];
    itemActor.frame = bonus[2];
    // The shared item sprite keeps this draw mode for later draws.
    itemActor.drawMode = 1;

    renderer.drawSprite(itemNodeId);
  }

  private void placeIcon(int id) {
    int cell[] = cells[id];

    int x = boardOffset + (cell[1] * 8 - cell[3]) * 3;
    int y = boardBaseY - ((cell[2] + 1) * 8 - cell[4]) * 3;

    int spriteId = cell[8];
    SpriteNode sprite = renderer.sprites[spriteId];
    sprite.x = x;
    sprite.y = y;
    int kind = cell[7];

    // Types 19 to 26 map to frames 0 to 7.
    sprite.frame = cell[0] - 19;

    switch(kind) {
      // Kind 1 takes its action from the owning player's state; the other kinds use fixed actions.
      case 1:
        {
        int player = playerIndexOf(id);

        switch(players[player][1]) {
          case 0:
            sprite.action = 1;
            renderer.drawSprite(spriteId);
            return;
          case 1:
            sprite.action = 3;
            renderer.drawSprite(spriteId);
            return;
          case 2:
            sprite.action = 2;
            renderer.drawSprite(spriteId);
            return;
          default:
            renderer.drawSprite(spriteId);
            return;
        }
        }
      case 3:
      case 8:
        sprite.action = 0;
        break;
      case 4:
      case 9:
        sprite.action = 1;
        break;
      case 5:
      case 10:
        sprite.action = 2;
        break;
      case 6:
      case 11:
        sprite.action = 3;
        break;
      case 7:
      case 12:
        sprite.action = 4;
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        sprite.action = 0;
        break;
      default:
        sprite.action = 3;
        break;
    }
    renderer.drawSprite(spriteId);
  }

    private void drawHud() {
        int topBarId = overlayNodeIds[1];
        SpriteNode sprite = this.renderer.sprites[topBarId];
        int spriteWidth = this.renderer.getWidth(this.renderer.sets[overlaySetIds[1]]);

        sprite.x = 0;
        sprite.frame = 0;
        this.renderer.drawSprite(topBarId);
        int spaceLeft;
        // The loop tiles frame 1 rightwards until the 36 px reserved at the right are reached.
        // With 24 px tiles, spaceLeft runs 204, 180 ... 12, which draws 9 tiles, and the last one
        // ends at x = 240.
        for (spaceLeft = 240 - sprite.x - 12 * 3; spaceLeft >= 0; spaceLeft -= spriteWidth) {
            sprite.x += spriteWidth;
            sprite.frame = 1;
            this.renderer.drawSprite(topBarId);
        }

        int panelId = overlayNodeIds[2];
        SpriteNode panel = this.renderer.sprites[panelId];
        int panelWidth = this.renderer.getWidth(this.renderer.sets[overlaySetIds[2]]);
        panel.frame = 2;
        panel.x = 240 - panelWidth;
        this.renderer.drawSprite(panelId);

        spaceLeft -= panelWidth;
        int l = 0;
        int m = 3;
        // Ten columns use two middle tiles instead of three, and a larger shift below, so the
        // buffer fits the narrower board.
        if (this.columns == 10) {
            m = 2;
        }
        while (l < m) {
            panel.frame = 1;
            panel.x -= panelWidth;
            this.renderer.drawSprite(panelId);
            l++;
        }

        if (this.columns == 10) {
            panel.x += 10;
        } else {
            panel.x += 3;
        }
        panel.frame = 0;
        panel.x -= panelWidth;
        this.renderer.drawSprite(panelId);

        if (this.columns == 10) {
            // Shift binds looser than minus, so this is ((16 - columns) >> 1) * 3 + 1. With 10
            // columns that is 3 * 3 + 1 = 10, and the buffer lands at panel.x - 4.
            this.renderer.graphics.drawRGB(this.buffer, 0, this.bufferWidth, panel.x - ((16 - this.columns >> 1) * 3 + 1) + 6, panel.y + 13, this.bufferWidth, this.bufferHeight, true);
        } else {
            this.renderer.graphics.drawRGB(this.buffer, 0, this.bufferWidth, panel.x + 6, panel.y + 13, this.bufferWidth, this.bufferHeight, true);
        }

        int piece = this.players[this.activePlayer][4];
        if (piece != 0) {
            boolean visible = true;
            // While the timer is positive, the icon is hidden on ticks where it is 1 mod 5, which
            // makes it blink.
            if (this.players[this.activePlayer][5] > 0 && this.players[this.activePlayer][5] % 5 == 1) {
                visible = false;
            }
            if (visible) {
                int iconId = overlayNodeIds[5];
                SpriteNode icon = this.renderer.sprites[iconId];
                icon.action = this.bonusTable[piece][0];
                icon.row = this.bonusTable[piece][1];
                icon.frame = this.bonusTable[piece][2];
                this.renderer.drawSprite(iconId);
            }
        }

        // Seven digits are always drawn, and places above the value show frame 0. For 4321 the
        // frames are 0 0 0 4 3 2 1. Values of 10,000,000 or more keep only their low seven digits.
        if (this.gameMode != 2) {
            int digitsId = overlayNodeIds[7];
            SpriteNode digits = this.renderer.sprites[digitsId];
            m = this.renderer.getWidth(this.renderer.sets[digits.setId]);
            int value = this.players[0][3];
            int digit = 0;
            if (value >= 1000000) {
                digit = value / 1000000 % 10;
            }
            digits.x = 50;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
            digit = 0;

            if (value >= 100000) {
                digit = value / 100000 % 10;
            }
            digits.x += m;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
            digit = 0;

            if (value >= 10000) {
                digit = value / 10000 % 10;
            }
            digits.x += m;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
            digit = 0;

            if (value >= 1000) {
                digit = value / 1000 % 10;
            }
            digits.x += m;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
            digit = 0;

            if (value >= 100) {
                digit = value / 100 % 10;
            }
            digits.x += m;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
            digit = 0;

            if (value >= 10) {
                digit = value / 10 % 10;
            }
            digits.x += m;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
            digit = value % 10;
            digits.x += m;
            digits.frame = digit;
            this.renderer.drawSprite(digitsId);
        }

        int spriteId = overlayNodeIds[3];
        SpriteNode bar = this.renderer.sprites[spriteId];
        // One sprite is drawn per unit of players[activePlayer][2], 20 px apart. This is the same
        // count that is decremented when a player cell reaches 27.
        for (int n = 0; n < this.players[this.activePlayer][2]; n++) {
            bar.x = 50 + n * 20;
            bar.y = 32;
            this.renderer.drawSprite(spriteId);
        }

        boolean showTimer = false;
        if (this.goalType == 6) {
            showTimer = true;
        } else if (this.gameMode == 2) {
            showTimer = true;
        }
        if (showTimer) {
            spriteId = overlayNodeIds[0];
            SpriteNode timer = this.renderer.sprites[spriteId];
            timer.x = 44;
            timer.y = 38;
            m = this.renderer.getWidth(this.renderer.sets[overlaySetIds[0]]) + 1;

            // (roundLength - playTime) / 1000 is the remaining time in seconds. 135 s gives secTens 1
            // and secOnes 5. Frame 10 of the set must be the separator glyph.
            long secs = (roundLength - playTime) / 1000L;
            int sec = (int)(secs % 60L);
            int secTens = sec / 10;
            int secOnes = (int)(secs % 10L);

            long mins = (secs - sec) % 59L;
            int minTens = (int)(mins / 10L);
            int minOnes = (int)(mins % 10L);

            timer.frame = minTens;
            this.renderer.drawSprite(spriteId);
            timer.x += m;
            timer.frame = minOnes;
            this.renderer.drawSprite(spriteId);
            timer.x += m;
            timer.frame = 10;
            this.renderer.drawSprite(spriteId);
            timer.x += 5;
            timer.frame = secTens;
            this.renderer.drawSprite(spriteId);
            timer.x += m;
            timer.frame = secOnes;
            this.renderer.drawSprite(spriteId);
        }
    }

    /**
     * painting stops nested paints. It is set for the whole switch and cleared at the end.
     */
    public synchronized void paint(Graphics graphics) {
        if (this.painting) {
            return;
        }
        this.painting = true;
        switch (this.screenState) {
            case 3:
                try {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // The image is centred on a 240x320 screen.
                    // Load failures are swallowed and leave whatever was already drawn.
                    graphics.drawImage(Image.createImage("/s.jpg"), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                } catch (Exception exception) {}
                break;
            case 1:
                try {
                    graphics.drawImage(Image.createImage("/s.jpg"), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    Image image = loadImage("/", "i.p", 16);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0);
                    graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                } catch (Exception exception) {}
                break;
            case 2:
                try {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(loadImage("/", "i.p", 10), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(0);
                    graphics.fillTriangle(230, 312, 236, 312, 233, 317);
                } catch (Exception exception) {}
                break;
            case 13:
            case 20:
            case 22:
            case 25:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    this.introWorld.animate(this.introTime);
                    // The phase steps by 120 and is fed 0 to 3840, 33 values, before it wraps to
                    // 0.
                    this.introTime += 120;
                    if (this.introTime > 3840) {
                        this.introTime = 0;
                    }
                    // bindTarget and releaseTarget must pair up around render, or the Graphics
                    // stays bound to the 3D context.
                    this.graphics3D.bindTarget(graphics);
                    this.graphics3D.render(this.introWorld);
                    this.graphics3D.releaseTarget();
                    String str = getString(148);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(str, 120 - Font.getDefaultFont().stringWidth(str) / 2, 0 + Font.getDefaultFont().getHeight(), 0);
                    break;
                }
            case 802:
            case 806:
                {
                    String str = getString(148);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    // The text is centred on the point (160, 120).
                    graphics.drawString(str, 160 - Font.getDefaultFont().stringWidth(str) / 2, 120 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            case 906:
                {
                    String str = getString(148);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawString(str, 160 - Font.getDefaultFont().stringWidth(str) / 2, 120 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            case 16:
            case 38:
            case 48:
            case 51:
            case 74:
            case 81:
            case 82:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    this.paintPortrait(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 40);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(this.lines[this.currentLine], 5, 10, 0);
                    int height = Font.getDefaultFont().getHeight();
                    // currentLine must be a valid index into lines. The second line wraps to lines[0]
                    // after the last entry.
                    graphics.drawString(this.lines[(this.currentLine + 1) % this.lines.length], 5, 10 + height, 0);
                    break;
                }
            default:
                break;
        }
        this.painting = false;
    }

    private void updateGame()
    {
        if (this.gameState == 5) {
            return;
        }

        if ((this.gameState == 3) && ((this.linkState & 65536) == 0)) {
            this.gameOverTicks -= 1;
            if (this.gameOverTicks <= 0) {
                openScreen(10);

                if ((this.linkState & 1048576) != 0) {
                    // payload starts at offset 4
                    byte[] packet = new byte[45];

                    packet[4] = (byte)(this.waiting ? 1 : 0);
                    int k = 1;
                    for (int n = 0; n < 10; n++) {
                        packet[4 + k] = (byte)(this.scores[0][n] & 0xFF);
                        packet[4 + k + 1] = (byte)(this.scores[0][n] >>> 8 & 0xFF);
                        packet[4 + k + 2] = (byte)(this.scores[0][n] >>> 16 & 0xFF);
                        packet[4 + k + 3] = (byte)(this.scores[0][n] >>> 24 & 0xFF);
                        k += 4;
                    }

                    this.connection.sendPacket(32, this.connection.localId, 1031, 41, packet);
                }
            }
        }

        // Refreshing lastTickTime while paused keeps the paused time out of the next playTime
        // increment.
        if (this.paused || this.gameState == 5) {
            this.lastTickTime = System.currentTimeMillis();
            return;
        }
        refreshFlags();

        // With bit 0x10000 set, this tick only sends local input, steps animation counters, moves
        // enemies and adds time to playTime, then returns before any local game rules run.
        if ((this.linkState & 0x10000) != 0)
        {
            if (this.players[this.activePlayer][17] != 0)
            {
                byte[] packet = new byte[8];

                // players[activePlayer][17] goes out as a little-endian int at offsets 4 to 7 and
                // is cleared afterwards.
                packet[4] = (byte)(this.players[this.activePlayer][17] & 0xFF);
                packet[5] = (byte)(this.players[this.activePlayer][17] >>> 8 & 0xFF);
                packet[6] = (byte)(this.players[this.activePlayer][17] >>> 16 & 0xFF);
                packet[7] = (byte)(this.players[this.activePlayer][17] >>> 24 & 0xFF);

                this.connection.sendPacket(0, this.connection.localId, 1021, 4, packet);
                this.players[this.activePlayer][18] = 0;
            }
            this.players[this.activePlayer][17] = 0;
            int[][] board = this.cells;
            // The cell table has columns * gridHeight + 2 entries, two more than the grid.
            for (int j = 0; j < this.columns * this.gridHeight + 2; j++) {
                if (board[j][0] != 0)
                {
                    settleOffsets(j);
                    if ((board[j][0] >= 19 && board[j][0] < 26) || (board[j][0] >= 27 && board[j][0] < 34)) {
                        // The range stops each counter at 26 or 34, one short of the values 27 and
                        // 35 where the local branch below fires its events. So in this branch
                        // those events never happen.
                        board[j][0] += 1;
                    }
                }
            }
            if (!this.enemiesFrozen) {
                for (int n = 0; n < this.slotCount; n++) {
                    // Field 1 gives the direction: 1 moves left by 2 and 2 moves right by 2. Other
                    // values leave the enemy still.
                    if (this.enemies[n][1] == 1) {
                        this.enemies[n][0] -= 2;
                    }
                    else if (this.enemies[n][1] == 2) {
                        this.enemies[n][0] += 2;
                    }
                }
            }

            if (!this.paused) {
                this.playTime += System.currentTimeMillis() - this.lastTickTime;
            }
            this.lastTickTime = System.currentTimeMillis();
            return;
        }

        fireTimers(0);
        this.players[0][17] = 0;

        if ((this.linkState & 1048576) != 0)
        {
            fireTimers(1);
            this.players[1][17] = 0;
            int changed = 0;
            int k = 0;

            for (k = 0; k < this.columns * this.gridHeight + 2; k++) {
                if (this.cells[k][9] == 1) {
                    changed++;
                }
            }

            if ((changed > 0) || (this.players[0][19] == 1) || (this.players[1][19] == 1)) {
                // The payload is 4 player bytes, then 4 playTime bytes when gameMode is 2, then a
                // count byte and 6 bytes per changed cell. With changed = 2 at gameMode 1 that is
                // 4 + 1 + 12 = 17 bytes in a 21-byte packet. When changed is 0 the count byte is
                // still counted and stays 0.
                int length = changed * 6 + (this.gameMode == 2 ? 9 : 5);
                int pos = 0;
                byte[] packet = new byte[length + 4];

                pos++;
                packet[4] = (byte)this.players[0][10];
                pos++;
                packet[5] = (byte)this.players[0][15];
                pos++;
                packet[6] = (byte)this.players[1][10];
                pos++;
                packet[7] = (byte)this.players[1][15];
                this.players[0][19] = 0;
                this.players[1][19] = 0;

                if (this.gameMode == 2) {
                    // playTime is cast to int here, so only its low 32 bits are sent.
                    k = (int)this.playTime;
                    packet[8] = (byte)(k & 0xFF);
                    packet[9] = (byte)(k >>> 8 & 0xFF);
                    packet[10] = (byte)(k >>> 16 & 0xFF);
                    packet[11] = (byte)(k >>> 24 & 0xFF);
                    pos += 4;
                }
                int[][] board = this.cells;

                if (changed > 0) {
                    // The cell index, count and cell fields go out as single bytes, so only their
                    // low 8 bits survive.
                    packet[pos++ + 4] = (byte)changed;
                    for (k = 0; k < this.columns * this.gridHeight + 2; k++) {
                        if (this.cells[k][9] == 1) {
                            packet[pos + 4] = (byte)k;
                            packet[pos + 1 + 4] = (byte)board[k][0];
                            packet[pos + 2 + 4] = (byte)board[k][1];
                            packet[pos + 3 + 4] = (byte)board[k][2];
                            packet[pos + 4 + 4] = (byte)board[k][3];
                            packet[pos + 5 + 4] = (byte)board[k][4];
                            // Clearing the flag after copying means each changed cell is sent
                            // once, not on every tick.
                            this.cells[k][9] = 0;
                            pos += 6;
                        }
                    }
                }

                this.connection.sendPacket(32, this.connection.localId, 1022, length, packet);
            }

            if (this.dirty)
            {
                // The 10-byte payload holds players[0][3] as 4 little-endian bytes and the low 16
                // bits of players[0][15], then four single-byte fields.
                byte[] packet = new byte[10 + 4];
                packet[4] = (byte)(this.players[0][3] & 0xFF);
                packet[5] = (byte)(this.players[0][3] >>> 8 & 0xFF);
                packet[6] = (byte)(this.players[0][3] >>> 16 & 0xFF);
                packet[7] = (byte)(this.players[0][3] >>> 24 & 0xFF);
                packet[8] = (byte)(this.players[0][15] & 0xFF);

                packet[9] = (byte)(this.players[0][15] >>> 8 & 0xFF);
                packet[10] = (byte)this.players[0][4];
                packet[11] = (byte)this.players[1][2];
                packet[12] = (byte)this.players[1][4];
                packet[13] = (byte)this.players[1][5];

                this.connection.sendPacket(32, this.connection.localId, 1023, 10, packet);
                this.dirty = false;
            }

            if (this.boardChanged) {
                int offset = 0;
                int[][] enemyList = this.enemies;
                int frozen = 0;
                // The layout is a count byte, a frozen flag, then per enemy a 16-bit little-endian
                // position, field 1 and field 2. With 12 slots that is 50 bytes. slotCount must
                // not exceed 12, the size of enemies.
                int length = 4 * this.slotCount + 2;
                byte[] packet = new byte[length + 4];
                // The flag is 1 if either player holds piece 15 with a positive timer.
                if ((this.players[0][4] == 15) && (this.players[0][5] > 0)) {
                    frozen = 1;
                }
                if ((this.players[1][4] == 15) && (this.players[1][5] > 0)) {
                    frozen = 1;
                }
                packet[4] = (byte)this.slotCount;
                packet[5] = (byte)frozen;
                int base = 2;
                for (int m = 0; m < this.slotCount; m++)
                {
                    packet[base + offset + 4] = (byte)(enemyList[m][0] & 0xFF);
                    packet[base + offset + 1 + 4] = (byte)(enemyList[m][0] >>> 8 & 0xFF);
                    offset += 2;
                    packet[base + offset + 4] = (byte)enemyList[m][1];
                    offset++;
                    packet[base + offset + 4] = (byte)enemyList[m][2];
                    offset++;
                }

                this.connection.sendPacket(32, this.connection.localId, 1024, length, packet);
                this.boardChanged = false;
            }
        }
        else {
            this.players[this.activePlayer][17] = 0;
        }

        int[][] board = this.cells;
        if (this.filterMode >= 0) {
            int k = 0;
            switch (this.gameState) {
            case 2:
                checkGoal();
                if (!this.paused) {
                    this.playTime += System.currentTimeMillis() - this.lastTickTime;
                }
                this.lastTickTime = System.currentTimeMillis();

                // A bonus is handed out only when player 0 holds no piece, and dirty makes the
                // 1023 packet carry it.
                if ((this.gameMode == 2) && (this.playTime > this.nextBonusTime) && (this.players[0][4] == 0)) {
                    this.players[0][4] = randomPieceType();

                    // The wait shrinks as playTime nears roundLength. With roundLength 120000 the
                    // quarter is 30000. A playTime of 45000 gives 4 - 1 = 3, so the next bonus comes
                    // 12000 later. At the first quarter the gap is 16000. At playTime == roundLength
                    // it is 0. roundLength must be at least 4, or the long division throws
                    // ArithmeticException.
                    this.nextBonusTime = (this.playTime + 4000L * (4L - this.playTime / (this.roundLength / 4L)));
                    this.dirty = true;
                }

                finishMoves();

                updateUnit(0);
                // The second unit is updated when either link bit is set.
                if (((this.linkState & 65536) != 0) || ((this.linkState & 1048576) != 0)) {
                    updateUnit(1);
                }

                for (k = 0; k < board.length; k++) {
                    int state = board[k][0];
                    // States 0 to 2 are idle. 3 to 18 are live pieces. 19 to 26 count up to 27,
                    // and 27 to 34 count up to 35. The event at 35 restarts the cell at 19, so a
                    // cell goes 27 -> 35 -> 19 -> 27 before it is removed.
                    if ((state != 0) && (state != 2) && (state != 1)) {
                        if ((state >= 3) && (state <= 18)) {
                            int moved = 0;
                            if ((board[k][3] != 0) || (board[k][4] != 0)) {
                                moved = 1;
                            }
                            // Because of short-circuiting, isSupported runs only when settleOffsets
                            // returns true. pieceLanded is set only if field 3 or field 4 of the cell
                            // is non-zero.
                            if (settleOffsets(k) && isSupported(k) && moved != 0)
                            {
                                this.pieceLanded = true;
                            }

                            checkCollisions(k);
                        } else if ((state >= 27) && (state < 35)) {
                            board[k][0] += 1;

                            if (board[k][0] == 35) {
                                board[k][8] = createSprite(k);
                                board[k][0] = 19;
                                // Setting the flag makes the next tick include this cell in the
                                // 1022 packet.
                                board[k][9] = 1;
                            }
                        } else if ((state >= 19) && (state < 27)) {
                            board[k][0] += 1;
                            if (board[k][0] == 27) {
                                // A cell whose field 7 is 1 is a player piece. It costs that
                                // player one from players[owner][2]. At zero the grid slot is
                                // cleared to -1 and screen 3 opens.
                                if (board[k][7] == 1) {
                                    int owner = playerIndexOf(k);
                                    if (owner != -1) {
                                        this.players[owner][2] -= 1;
                                        if (this.players[owner][2] > 0) {
                                            resetPlayer(k, owner);
                                        } else {
                                            if (owner == 0) {
                                                this.grid[board[k][1]][board[k][2]] = -1;
                                                removeSprite(k, false);
                                            } else {
                                                this.boardB[board[k][1]][board[k][2]] = -1;
                                                removeSprite(k, true);
                                            }
                                            openScreen(3);
                                        }
                                    }
                                } else {
                                    this.grid[board[k][1]][board[k][2]] = -1;
                                    this.renderer.releaseNode(board[k][8]);
                                    removeSprite(k, false);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }

            // Every pass marks before removeMarked deletes, so cells matched by more than one pass
            // are removed together at the end.
            if (this.pieceLanded) {
                clearMarks();
                clearGroups(4);
                clearGroups(5);
                clearGroups(6);
                clearGroups(7);
                checkLineFull();
                removeMarked();
            }

            updateEnemies();
        }
        // pieceLanded is cleared every tick, so the clear passes run only on ticks where a piece
        // qualified.
        this.pieceLanded = false;
    }

    /**
     * Sets the frame range of the player's sprite. Facing 1 selects frames 6 to 12 instead of
     * 0 to 6. markChanged sets players[player][19], which forces a 1022 packet on the next tick.
     */
    private void setSpriteFrames(int player, int state, int facing, boolean markChanged) {
        int[][] playerData = this.players;
        SpriteNode sprite = this.renderer.sprites[this.playerNodeIds[player]];

        if (markChanged) {
            playerData[player][19] = 1;
        }
        switch (state) {
        case 1:
        case 4:
            sprite.row = 3;
            sprite.frame = 0;
            sprite.lastFrame = 6;
            if (facing == 1) {
                sprite.frame = 6;
                sprite.lastFrame = 12;
            }
            break;
        case 2:
        case 3:
            sprite.row = 1;
            sprite.frame = 0;
            sprite.lastFrame = 3;
            if (playerData[player][10] == 3) {
                sprite.frame = 3;
                sprite.lastFrame = 6;
            }
            break;
        case 5:
        case 6:
            sprite.row = 3;
            sprite.frame = 0;
            sprite.lastFrame = 6;
            if (playerData[player][10] == 6) {
                sprite.frame = 6;
                sprite.lastFrame = 12;
            }
            break;
        case 7:
            sprite.row = 3;
            sprite.frame = 0;
            sprite.lastFrame = 6;
            if (facing == 1) {
                sprite.frame = 6;
                sprite.lastFrame = 12;
            }
            break;
        case 8:
        case 9:
            sprite.row = 2;
            sprite.frame = 0;
            sprite.lastFrame = 3;
            if (playerData[player][10] == 9) {
                sprite.frame = 3;
                sprite.lastFrame = 6;
            }
            break;
        case 0:
            // Pieces 13 and 14 show a single still frame (lastFrame = frame + 1): frame 0 when
            // field 15 is 3, otherwise frame 3.
            if ((this.players[player][4] == 13) || (this.players[player][4] == 14)) {
                sprite.row = 1;
                if (playerData[player][15] == 3)
                    sprite.frame = 0;
                else {
                    sprite.frame = 3;
                }
                sprite.lastFrame = (sprite.frame + 1);
                return;
            }

            int roll = this.random.nextInt();
            if (roll < 0) {
                roll *= -1;
            }
            sprite.row = 0;
            // The idle animation starts at a random frame from 0 to 6 and runs up to 21.
            sprite.frame = roll % 7;

            sprite.lastFrame = 21;
            break;
        default:
            break;
        }
    }

    /**
     * Clears all 48 * 30 = 1440 pixels to 0.
     */
    void clearBuffer() {
        int[] pixels = this.buffer;
        int i = pixels.length;
        for (int j = 0; j < i; j++)
            pixels[j] = 0;
    }

    private void fillBuffer() {
        int[] pixels = this.buffer;
        // 16777215 is 0x00FFFFFF, which is white RGB with a zero alpha byte. drawHud draws the
        // buffer with alpha processing on.
        for (int i = pixels.length - 1; i >= 0; i--)
            pixels[i] = 16777215;
    }

    // Paints a 3x3 block for the cell into the pixel buffer
    private void drawCell(int n, int column, int row)
    {
        int[] buf = buffer;
        int height = bufferHeight;
        int width = bufferWidth;
        int type = cells[n][0];
        // Centres the board in the 16-block-wide buffer. With 10 columns xc is 3, so column 0
        // starts at pixel 9.
        int xc = (16 - columns) / 2;

        row++;

        int color = 0;
        int xpx = 0;
        int ypx = 0;

        if (cells[n][3] != 0)
        {
            // The offset is subtracted, so a cell that just moved right (offset +8) is drawn back
            // toward its old column. offsetDivisor divides here and must be non-zero whenever an
            // offset is. With offset 8 and offsetDivisor 4, the block sits 2 pixels left.
            xpx = (cells[n][3] / offsetDivisor) * -1;
        }

        if (cells[n][4] != 0)
        {
            ypx = (cells[n][4] / offsetDivisor) * -1;
        }

        switch (type)
        {
            case 1:

                int whichPlayer = playerIndexOf(n);

                switch (players[whichPlayer][1])
                {
                    case 0:
                        color = 0xffff0000; // red
                        break;
                    case 1:
                        color = 0xff0000ff; // blue
                        break;
                    case 2:
                        color = 0xff00ff00; // green
                        break;
                    // Any other colour index leaves color 0 for both blocks.
                    default:
                        break;
                }

                {
                    // Type 1 units are two cells tall. This paints the block one cell above; the
                    // shared code below paints the lower block in the same colour.
                    int coffs = (column+xc) * 3 + xpx;
                    int roffs = (row + 1) * 3 + ypx;
                    buf[ ( height - roffs)     * width + coffs] =   color;
                    buf[ ( height - (roffs -  1)) * width + coffs] =   color;
                    buf[ ( height - roffs)     * width + (coffs + 1)] =   color;
                    buf[ ( height - (roffs -  1)) * width + (coffs + 1)] =   color;
                    buf[ ( height - (roffs -  2)) * width + coffs] =   color;
                    buf[ ( height - (roffs -  2)) * width + (coffs + 1)] =   color;
                    buf[ ( height - roffs)     * width + (coffs + 2)] =   color;
                    buf[ ( height - (roffs -  1)) * width + (coffs + 2)] =   color;
                    buf[ ( height - (roffs -  2)) * width + (coffs + 2)] =   color;
                }
                break;

            default:
                color = 0xff000000; // black bg
                break;
        }
        int coffs = (column+xc) * 3 + xpx;
        // Rows count up from the bottom. After the increment, row 0 gives roffs 3 and fills buffer
        // rows 27 to 29 of 30.
        int roffs = row * 3 + ypx;
        buf[ ( height - roffs)     * width + coffs] =   color;
        buf[ ( height - (roffs -  1)) * width + coffs] =   color;
        buf[ ( height - roffs)     * width + (coffs + 1)] =   color;
        buf[ ( height - (roffs -  1)) * width + (coffs + 1)] =   color;
        buf[ ( height - (roffs -  2)) * width + coffs] =   color;
        buf[ ( height - (roffs -  2)) * width + (coffs + 1)] =   color;
        buf[ ( height - roffs)     * width + (coffs + 2)] =   color;
        buf[ ( height - (roffs -  1)) * width + (coffs + 2)] =   color;
        buf[ ( height - (roffs -  2)) * width + (coffs + 2)] =   color;
    }

    private void advanceEffect()
    {
        SpriteNode spr;
        spr = renderer.sprites[overlayNodeIds[4]];
        renderer.drawSprite(overlayNodeIds[4]);
        spr.frame++;
        
        // Loops the frame endlessly.
        if (spr.frame >= spr.lastFrame)
        {
            spr.frame = 0;
        }
    }

    private void advanceFinalEffect()
    {
        SpriteNode spr;
        spr = renderer.sprites[overlayNodeIds[6]];
        renderer.drawSprite(overlayNodeIds[6]);
        spr.frame++;
        // Plays once: wrapping back to frame 0 also ends the animation.
        if (spr.frame >= spr.lastFrame)
        {
            spr.frame = 0;
            animating = false;
        }
    }

    private void startEffect(int n)
    {
        int player = playerIndexOf(n);
        SpriteNode spr;
        spr = renderer.sprites[playerNodeIds[player]];

        spr.row = 4;
        spr.frame = 0;
    }

    private void updateUnit(int player)
    {
        // idle is read before the state is cleared below. State 12 freezes the unit completely.
        boolean idle = players[player][10] == 0;
        if (players[player][10] == 12) return;

        // Type 3 skips settling offsets
        if (players[player][1] != 3)
        {
            if (settleOffsets(players[player][0]))
            {
                // Offset settling is complete
                if (idle)
                {
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                }
                else
                {
                    setSpriteFrames(player, 0, players[player][15], true);
                }

                // The old state is kept in slot 9 before returning to 0; later checks of slot 9
                // see it.
                players[player][9] = players[player][10];
                players[player][10] = 0;

                if (player == activePlayer)
                {
                    notifyStage(0);
                }

                tickUnit(player);
            }
            else
            {
                // Input that arrives while the unit is still sliding is discarded.
                players[player][7] = 0;
            }
        }
        else
        {
            tickUnit(player);
        }
    }

    private void tickUnit(int player)
    {
        int[][] players = this.players;

        if (players[player][5] != 0)
        {
            players[player][5]--;
            if (players[player][5] <= 0)
            {
                // When a timed item runs out, its slot is cleared. Item 15 expiring with flag bit
                // 20 set also marks the board changed.
                if ((linkState & (1 << 20)) != 0 && players[player][4] == 15)
                {
                    boardChanged = true;
                }
                players[player][5] = 0;
                players[player][4] = 0;
            }
            dirty = true;
        }

        if (players[player][10] == 0)
        {
            if (players[player][11] != 0) // a move is queued
            {
                // Actions 5 and 6 are not applied while a move is queued. The queued move is
                // committed only if the action left the state at 0.
                if (players[player][7] != 0 &&
                    players[player][7] != 5 &&
                    players[player][7] != 6)
                {
                    applyAction(player);
                }
                if (players[player][10] == 0)
                {
                    commitQueuedAction(player);
                }
            }
            else
            {
                if (players[player][7] != 0)
                {
                    applyAction(player);
                }

                // Nothing underneath: start falling
                if (players[player][10] == 0 && players[player][0] != -1 && cells[players[player][0]][2] > 0
                        && !isSupported(players[player][0]))
                {
                    this.players[player][9] = this.players[player][10];
                    this.players[player][10] = 1;
                    if (player == activePlayer)
                    {
                        notifyStage(1);
                    }
                    setSpriteFrames(player, 1, players[player][15], true);
                }
            }
        }
        else if (players[player][7] != 2 && players[player][7] == 3)
        {
        }
    }

    private void applyAction(int player)
    {
        int[][] players = this.players;
        // A frozen unit drops its pending action.
        if (players[player][10] == 12)
        {
            players[player][7] = 0;
            return;
        }

        int action = players[player][7];
        if (action != 0)
        {
            switch (action)
            {
                case 2:
                    if (players[player][10] == 0)
                    {
                        // After a previous state of 2 or 3, a sideways step first checks support.
                        // Starting a fall makes the state non-zero, which blocks the step.
                        if ((players[player][9] == 3 || players[player][9] == 2) && !isSupported(players[player][0]))
                        {
                            this.players[player][9] = this.players[player][10];
                            this.players[player][10] = 1;
                            if (player == activePlayer)
                            {
                                notifyStage(1);
                            }
                            setSpriteFrames(player, 1, players[player][15], true);
                        }
                        if (players[player][10] == 0)
                        {
                            // Action 2 steps left (direction 3) and action 3 steps right
                            // (direction 1).
                            dispatchAction(player, 3);
                        }
                    }
                    break;

                case 3:
                    if (players[player][10] == 0)
                    {
                        if ((players[player][9] == 3 || players[player][9] == 2) && !isSupported(players[player][0]))
                        {
                            this.players[player][9] = this.players[player][10];
                            this.players[player][10] = 1;
                            if (player == activePlayer)
                            {
                                notifyStage(1);
                            }
                            setSpriteFrames(player, 1, players[player][15], true);
                        }
                        if (players[player][10] == 0)
                        {
                            dispatchAction(player, 1);
                        }
                    }
                    break;

                case 4:
                    // Climbs (actions 4 to 6, mapped to directions 0, 4 and 5) are allowed only up
                    // to row 5.
                    if (players[player][10] == 0 && cells[this.players[player][0]][2] <= 5)
                    {
                        dispatchAction(player, 0);
                    }
                    break;

                case 5:
                    if (players[player][10] == 0 && cells[this.players[player][0]][2] <= 5)
                    {
                        dispatchAction(player, 4);
                    }
                    break;

                case 6:
                    if (players[player][10] == 0 && cells[this.players[player][0]][2] <= 5)
                    {
                        dispatchAction(player, 5);
                    }
                    break;

                case 21:
                    // Cursor moves are blocked while player 1 holds item 15 with time left.
                    if (this.players[1][4] == 15 && this.players[1][5] > 0)
                    {
                        break;
                    }

                    // The cursor in slot 15 moves in steps of 8 and stays between 8 and
                    // boardWidth - 26.
                    players[player][15] -= 8;
                    if (players[player][15] < 8)
                    {
                        players[player][15] = 8;
                    }

                    dirty = true;
                    break;

                case 22:
                {
                    // Each column spans 24 cursor units, so a cursor of 50 selects column 2.
                    int column = players[player][15] / 24;

                    if (column < columns && players[player][4] != 0)
                    {
                        int blocker = -1;
                        // Any occupied cell from row 6 up blocks the drop.
                        for (int row = 6; row < gridHeight; row++)
                        {
                            if (grid[column][row] != -1)
                            {
                                blocker = grid[column][row];
                                break;
                            }
                        }

                        // Column is free: drop the held piece into it
                        if (blocker == -1)
                        {
                            int placed = tryPlaceSprite(players[player][4], column, 7);
                            players[player][4] = 0;
                            // The piece starts 14 units off its cell so it slides into place;
                            // settleOffsets closes that gap in seven steps.
                            cells[placed][4] = -14;
                        }
                    }
                    dirty = true;
                    break;
                }

                case 23:
                    if (this.players[1][4] == 15 && this.players[1][5] > 0)
                    {
                        break;
                    }

                    players[player][15] += 8;
                    if (players[player][15] > (boardWidth - 8 - 18))
                    {
                        players[player][15] = (boardWidth - 8 - 18);
                    }
                    dirty = true;
                    break;

                default:
                    break;
            }

            // The action is consumed whatever the case did.
            players[player][7] = 0;
        }
    }

    private void commitQueuedAction(int player)
    {
        int[][] players = this.players;
        players[player][9] = players[player][10];
        
        switch (players[player][11])
        {
            case 2:
                planMove(player, 3);
                break;

            case 3:
                planMove(player, 1);
                break;

            case 4:
            {
                if (cells[this.players[player][0]][2] > 5)
                {
                    // Breaking here still shifts the queue below, so a refused climb is dropped,
                    // not retried.
                    break;
                }
                // The climb is blocked when the cell two rows up is type 2.
                int above = grid[cells[players[player][0]][1]][cells[players[player][0]][2] + 2];
                if (above != -1 && cells[above][0] == 2)
                {
                    break;
                }
                moveObject(players[player][0], 0);
                this.players[player][9] = this.players[player][10];
                this.players[player][10] = 4;
                if (player == activePlayer)
                {
                    notifyStage(4);
                }
                setSpriteFrames(player, 4, players[player][15], true);
                break;
            }

            default:
                break;
        }

        // Shift the move queue
        players[player][11] = players[player][12];
        players[player][12] = players[player][13];
        players[player][13] = players[player][14];
        players[player][14] = 0;
    }

    private void finishMoves()
    {
        // A non-zero slot 6 marks a pending update for that player, and each update forces a
        // redraw.
        if (players[0][6] != 0)
        {
            updatePlayer(0);
            dirty = true;
        }
        if (players[1][6] != 0)
        {
            updatePlayer(1);
            dirty = true;
        }
    }

    private boolean settleOffsets(int n)
    {
        int[][] cells = this.cells;

        if (cells[n][0] < 19)
        {
            if (cells[n][3] != 0)
            {
                if (cells[n][3] > 0)
                {
                    cells[n][3] += -2;
                }
                else
                {
                    cells[n][3] += 2;
                }
            }

            if (cells[n][4] != 0)
            {
                if (cells[n][4] > 0)
                {
                    cells[n][4] += -2;
                }
                else
                {
                    cells[n][4] += 2;
                }
            }

        }
        // Offsets move 2 per call, so they must stay even: an odd offset such as 3 goes to 1, then
        // -1, then 1, and never reaches zero. Cells of type 19 and above are never stepped, so for
        // them this is true only if both offsets are already zero.
        return cells[n][3] == 0 && cells[n][4] == 0;
    }
        
    private boolean checkCollisions(int n)
    {
        int[][] cells = this.cells;
        boolean hit = false;
        int[] cell = cells[n];
        // Entities on row 0 are never tested.
        if (cell[2] != 0)
        {
            int x1 = cell[1] - 1; // one column left of the entity
            int x2 = x1 + 2;   // to one column right of it

            if (x1 < 0)
            {
                x1 = 0;
            }

            if (x2 >= columns)
            {
                x2 = columns - 1;
            }

            // Find top and bottom rows.
            int y2 = cell[2] - 1;
            int y1 = y2 - 1;
            
            if (y1 < 0)
            {
                y1 = 0;
            }
            
            if (y2 >= gridHeight)
            {
                y2 = gridHeight - 1;
            }

            int id2 = -1;
            int[][] grid = this.grid;
            for (int i = x1; i <= x2; i++)
            {
                for (int j = y1; j <= y2; j++)
                {
                    int id = grid[i][j];
                    if ((linkState & (1 << 20)) != 0)
                    {
                        id2 = boardB[i][j];
                    }
                    
                    if (id != -1 && id != n)
                    {
                        int[] other = cells[id];
                        // break leaves only the row loop. It skips the rest of this column when
                        // the neighbour is to the right with no positive x offset, or to the left
                        // with no negative one.
                        if ( (cell[1] < i && other[3] <= 0 ) || (cell[1] > i && other[3] >= 0) ) break;

                        int y = cell[2] * 8;
                        int otherY = other[2] * 8;
                        // Compares drawn heights. With no offsets, rows 3 and 2 give dy = 8, a hit
                        // for any target. The limit is 16 when the other cell is type 1, which is
                        // drawn two cells tall.
                        int dy = y - (8 + cell[4]) - (otherY - (8 + other[4]));
                        if (dy < 0)
                        {
                            dy *= -1;
                        }
                        if (other[0] == 1) hit = dy <= 16;
                        else hit = dy <= 8;

                        if (hit)
                        {
                            resolveCollision(n, id);
                        }
                    }

                    if ((linkState & (1 << 20)) != 0 && id2 != -1 && id2 != n)
                    {
                        int[] otherB = cells[id2];

                        if ( (cell[1] < i && otherB[3] <= 0) || (cell[1] > i && otherB[3] >= 0) )
                        {
                            break;
                        }

                        int y = cell[2] * 8;
                        int otherY = otherB[2] * 8;
                        int dy = y - (8 + cell[4]) - (otherY - (8 + otherB[4]));
                        if (dy < 0)
                        {
                            dy *= -1;
                        }
                        if (otherB[0] == 1) hit = dy <= 16;
                        else hit = dy <= 8;

                        if (hit)
                        {
                            resolveCollision(n, id2);
                        }
                    }
                }
            }
        }

        // Reports only the last pair tested, not whether any collision was resolved.
        return hit;
    }

    private boolean isSupported(int n)
    {
        int[][] cells = this.cells;
        int[] below;
        boolean supported = false;

        if (n == -1)
        {
            return false;
        }

        int x = cells[n][1];
        int y = cells[n][2];

        if (y == 0) // resting on row 0
        {
            return true;
        }
        
        below = findAdjacent(x, y);

        if (cells[n][0] == 1)
        {
            filterOwnTargets(below);
        }
        
        int count = countLiveTargets(below);
        
        if (count == 0)
        {
            // Nothing underneath: move down one row
            moveObject(n, 2);
            return false;
        }
        else
        {
            supported = true;
            if (cells[n][0] == 1)
            {
                for (int j = 0; j < count; j++)
                {
                    supported = resolveCollision(n, nthValid(below, (j + 1)));
                }
            }
            return supported;
        }

    }

    private void moveObject(int n, int dir)
    {
        int[][] cells = this.cells;
        int[][] grid = this.grid;
        
        // Player 1's cell lives on boardB when flag bit 16 or 20 is set, so its moves must update
        // that board.
        if (((linkState & (1 << 16)) != 0 || (linkState & (1 << 20)) != 0) && players[1][0] == n)
        {
            grid = this.boardB;
        }

        // There is no bounds check: callers must make sure the target cell exists, and its grid
        // slot is overwritten. Directions are 0 up, 1 right, 2 down, 3 left, 4 up-left and 5
        // up-right, with row 0 at the bottom. Each move leaves an offset of 8 pointing back to the
        // old position, which settleOffsets clears in four steps.
        cells[n][9] = 1;

        switch (dir)
        {
            case 0:
            grid[cells[n][1]][cells[n][2] + 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][2]++;
            cells[n][4] += 8;
            break;
            case 1:
            grid[cells[n][1] + 1][cells[n][2]] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]++;
            cells[n][3] += 8;
            break;
            case 2:
            grid[cells[n][1]][cells[n][2] - 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][2]--;
            cells[n][4] += -8;
            break;
            case 3:
            grid[cells[n][1] - 1][cells[n][2]] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]--;
            cells[n][3] -= 8;
            break;
            case 4:
            grid[cells[n][1] - 1][cells[n][2] + 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]--;
            cells[n][2]++;
            cells[n][3] -= 8;
            cells[n][4] += 8;
            break;
            case 5:
            grid[cells[n][1] + 1][cells[n][2] + 1] = grid[cells[n][1]][cells[n][2]];
            grid[cells[n][1]][cells[n][2]] = -1;
            cells[n][1]++;
            cells[n][2]++;
            cells[n][3] += 8;
            cells[n][4] += 8;
            break;
            default:
            break;
        }
    }

    private void dispatchAction(int player, int dir)
    {
        int[][] cells = this.cells;
        int[][] players = this.players;

        // Ignored while falling (state 1) or when the queue head is 1.
        if (players[player][10] != 1 && players[player][11] != 1)
        {
            int cell = players[player][0];
            switch (dir)
            {
                case 0:
                // When this is false, isSupported may already have dropped the cell a row; the
                // code after this block only sets the falling state.
                if (isSupported(cell))
                {
                    if (cells[cell][2] >= 5)
                    {
                        return;
                    }

                    int above = grid[this.cells[players[player][0]][1]][this.cells[players[player][0]][2] + 1];
                    // A type 4 to 18 cell directly above is not climbed into. It becomes type 19,
                    // with its old type kept in slot 7.
                    if (above != -1 && this.cells[above][0] >= 4 && this.cells[above][0] <= 18)
                    {
                        this.cells[above][7] = this.cells[above][0];
                        this.cells[above][0] = 19;
                        return;
                    }

                    int twoAbove = grid[this.cells[players[player][0]][1]][this.cells[players[player][0]][2] + 2];
                    if (twoAbove != -1 && this.cells[twoAbove][0] == 2)
                    {
                        return;
                    }

                    moveObject(cell, dir);
                    this.players[player][11] = 0;
                    this.players[player][12] = 0;
                    this.players[player][13] = 0;
                    this.players[player][14] = 0;

                    if (this.cells[this.players[player][0]][2] > 5)
                    {
                        return;
                    }

                    // Type 2 units, and units holding item 16 with time left, also queue a second
                    // climb while below row 5.
                    if (this.players[player][1] != 2 && (this.players[player][4] != 16 || this.players[player][5] <= 0)
                            || this.cells[this.players[player][0]][2] >= 5)
                    {
                        this.players[player][9] = this.players[player][10];
                        this.players[player][10] = 4;
                        if (player == activePlayer)
                        {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, players[player][15], true);
                        break;
                    }

                    this.players[player][9] = this.players[player][10];
                    this.players[player][10] = 4;
                    this.players[player][11] = 4;
                    if (player == activePlayer)
                    {
                        notifyStage(4);
                    }
                    setSpriteFrames(player, 4, players[player][15], true);
                    break;
                }

                this.players[player][9] = this.players[player][10];
                this.players[player][10] = 1;
                if (player == activePlayer)
                {
                    notifyStage(1);
                }
                setSpriteFrames(player, 1, players[player][15], true);
                break;

                case 1:
                case 3:
                // Sideways moves are not planned right after a fall.
                if (players[player][9] != 1)
                {
                    planMove(player, dir);
                }
                break;

                case 2:
                // Moving down only starts a fall when nothing is underneath, and it clears the
                // queue.
                if (countLiveTargets(findAdjacent(cells[cell][1], cells[cell][2])) == 0)
                {
                    this.players[player][11] = 0;
                    this.players[player][12] = 0;
                    this.players[player][13] = 0;
                    this.players[player][14] = 0;
                    this.players[player][9] = this.players[player][10];
                    this.players[player][10] = 1;
                    if (player == activePlayer)
                    {
                        notifyStage(1);
                    }
                    setSpriteFrames(player, 1, players[player][15], true);
                }
                break;

                case 4:
                case 5:
                if (isSupported(cell))
                {
                    if (players[player][9] != 1)
                    {
                        planDiagonalClimb(player, dir);
                    }
                    break;
                }

                this.players[player][9] = this.players[player][10];
                this.players[player][10] = 1;
                if (player == activePlayer)
                {
                    notifyStage(1);
                }
                setSpriteFrames(player, 1, players[player][15], true);
                break;

                default:
                break;
            }
            return;
        }
    }

    private int[] findNeighbors(
    final int x,
    final int y,
    final int direction,
    final int radius,
    final boolean keepPlayers)
    {
        int i = 0;

        int[] neighbors = new int[8];

        // Unfilled slots stay -1. Slots 0 to 3 use neighbourAt with false for rows y-1 to y+2, and
        // slots 4 to 7 use the same rows with true. Row y-1 is read only above row 0, and row y+2
        // only with radius 2 or more.
        for (i = 0; i < neighbors.length; i++)
        {
            neighbors[i] = -1;
        }

        neighbors[0] = -1;
        if (y > 0)
        {
            neighbors[0] = neighbourAt(false, x, y - 1, direction);
        }

        neighbors[4] = -1;
        if (y > 0)
        {
            neighbors[4] = neighbourAt(true, x, y - 1, direction);
        }

        neighbors[1] = neighbourAt(false, x, y, direction);
        neighbors[5] = neighbourAt(true, x, y, direction);

        neighbors[2] = neighbourAt(false, x, y + 1, direction);
        neighbors[6] = neighbourAt(true, x, y + 1, direction);

        if (radius >= 2)
        {
            neighbors[3] = neighbourAt(false, x, y + 2, direction);
            
        }

        if (radius >= 2)
        {
            neighbors[7] = neighbourAt(true, x, y + 2, direction);
        }

        // Drop the players' own cells from the result
        if (keepPlayers == false)
        {
            for (i = 0; i < neighbors.length; i++)
            {
                if (neighbors[i] == -1)
                {
                    continue;
                }
                else
                {
                    // Player 1's cell is removed only when flag bit 16 or 20 is set.
                    if (neighbors[i] == players[0][0])
                    {
                        neighbors[i] = -1;
                    }

                    if (((linkState & (1 << 16)) != 0 ||
                            (linkState & (1 << 20)) != 0) && neighbors[i] == players[1][0]
                    )
                    {
                        neighbors[i] = -1;
                    }
                }
            }
        }

        return neighbors;
    }

    // Returns the k-th (1-based) entry that is not -1, or -1
    private int nthValid(int[] a, int k)
    {
        // For {-1, 5, -1, 7}, k 2 gives 7 and k 3 gives -1.
        int result = -1;
        int j = 0;

        for (int i = 0; i < a.length; i++)
        {
            if (a[i] == -1)
            {
                continue;
            }
            else
            {
                j++;
            }

            if (j == k)
            {
                result = a[i];
                break;
            }
        }
        return result;
    }

    private int[] findAdjacent(final int x, final int y)
    {
        int b0 = -1;
        int b1 = -1;
        int b2 = -1;
        int b3 = -1;
        int b4 = -1;
        int b5 = -1;

        final int[][] cells = this.cells;
        // The array is built from the initial -1 values, so results are copied in at the end. On
        // row 0 all six stay -1.
        final int[] a = { b0, b1, b2, b3, b4, b5 };

        if (y > 0)
        {
            b0 = neighbourAt(false, x, y, 2);
            if (x > 0)
            {
                b1 = neighbourAt(false, x, y - 1, 3);
                // The left neighbour counts only while its x offset is negative, and the right one
                // only while it is positive. The flag bit 20 pair uses the limits -4 and 4
                // instead.
                if (b1 != -1 && cells[b1][3] >= 0)
                {
                    b1 = -1;
                }
            }
            
            if (x < columns - 1)
            {
                b2 = neighbourAt(false, x, y - 1, 1);
                if (b2 != -1 && cells[b2][3] <= 0)
                {
                    b2 = -1;
                }
            }

            if ((linkState & (1 << 20)) != 0)
            {
                b3 = neighbourAt(true, x, y, 2);
                if (x > 0)
                {
                    b4 = neighbourAt(true, x, y - 1, 3);
                    if (b4 != -1 && cells[b4][3] >= -4)
                    {
                        b4 = -1;
                    }
                }

                if (x < columns - 1)
                {
                    b5 = neighbourAt(true, x, y - 1, 1);
                    if (b5 != -1 && cells[b5][3] <= 4)
                    {
                        b5 = -1;
                    }
                }
            }

            a[0] = b0;
            a[1] = b1;
            a[2] = b2;
            a[3] = b3;
            a[4] = b4;
            a[5] = b5;
        }
        return a;
    }

    private void planDiagonalClimb(int player, int direction) {
        int playerID = players[player][0];
        // row + 2 is the cell above the two rows a player occupies (see resetPlayer). A type 2
        // cell there blocks every sideways move.
        int above = grid[cells[playerID][1]][cells[playerID][2] + 2];
        if (above != -1 && cells[above][0] == 2) {
            return;
        }
        int[] targets;
        // Any direction other than Canvas.RIGHT is treated as left. Facing in [15] uses 1 for
        // right and 3 for left, the same codes as neighbourAt.
        if (direction == Canvas.RIGHT) {
            players[player][15] = 1;
            if (cells[playerID][1] == (columns - 1)) {
                return;
            }
            targets = findNeighbors(cells[playerID][1], cells[playerID][2], 1, 2, false);
        } else {
            players[player][15] = 3;
            if (cells[playerID][1] == 0) {
                return;
            }
            targets = findNeighbors(cells[playerID][1], cells[playerID][2], 3, 2, false);
        }
        // The side cell at the player's level counts as blocking only when it is not type 2 and
        // its [4] is negative.
        if (targets[0] != -1) {
            if (cells[targets[0]][0] == 2) {
                targets[0] = -1;
            } else if (cells[targets[0]][4] >= 0) {
                targets[0] = -1;
            }
        }


        int blockers = countLiveTargets(targets);
        if (blockers == 0) {
            // A move happens only at row 5 (7 - 2) or lower. The two-row climbs further down need
            // a row below 5, since they rise one row more.
            if (cells[players[player][0]][2] <= (7 - 2)) {
                moveObject(playerID, direction);
                // Every move clears the queued follow-ups in [11]-[14] and keeps the old move in
                // [9] before writing the new one.
                players[player][11] = 0;
                players[player][12] = 0;
                players[player][13] = 0;
                players[player][14] = 0;
                if (direction == Canvas.RIGHT) {
                    players[player][9] = players[player][10];
                    players[player][10] = 6;
                    // Only the active player's moves reach notifyStage.
                    if (player == activePlayer) {
                        notifyStage(6);
                    }
                    setSpriteFrames(player, 6, direction, true);
                } else {
                    players[player][9] = players[player][10];
                    players[player][10] = 5;
                    if (player == activePlayer) {
                        notifyStage(5);
                    }
                    setSpriteFrames(player, 5, direction, true);
                }
                players[player][16] = 0;
            }
        } else if (blockers == 1) {
            // With only targets[1] live, the player climbs one row (move 4) and queues the sideways
            // step in [11]: 3 to the right, 2 to the left.
            if (targets[1] != -1) {
                if (cells[players[player][0]][2] <= (7 - 2)) {
                    moveObject(playerID, 0);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == Canvas.RIGHT) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 3;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 2;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 3, true);
                    }
                }
            } else {
                // Attribute 1 equal to 2, or mega item 16 with its timer running, allows a two-row
                // climb: the follow-ups are 4 and then the sideways step.
                if (players[player][1] == 2 || (players[player][4] == 16 && players[player][5] > 0)) {
                    if (cells[players[player][0]][2] < (7 - 2)) {
                        moveObject(playerID, 0);
                        players[player][11] = 0;
                        players[player][12] = 0;
                        players[player][13] = 0;
                        players[player][14] = 0;
                        if (direction == Canvas.RIGHT) {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 4;
                            players[player][12] = 3;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 1, true);
                        } else {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 4;
                            players[player][12] = 2;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 3, true);
                        }
                    } else {
                        moveObject(playerID, 0);
                        players[player][11] = 0;
                        players[player][12] = 0;
                        players[player][13] = 0;
                        players[player][14] = 0;
                        if (direction == Canvas.RIGHT) {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 3;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 1, true);
                        } else {
                            players[player][9] = players[player][10];
                            players[player][10] = 4;
                            players[player][11] = 2;
                            if (player == activePlayer) {
                                notifyStage(4);
                            }
                            setSpriteFrames(player, 4, 3, true);
                        }
                    }
                } else {
                    moveObject(playerID, 0);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == Canvas.RIGHT) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 3;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 2;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 3, true);
                    }
                }
            }
        } else if (blockers > 1) {
            if (cells[players[player][0]][2] <= (7 - 2)) {
                if (players[player][1] == 2 || (players[player][4] == 16 && players[player][5] > 0)) {
                    moveObject(playerID, 0);
                    // sideMove is the queued sideways move code (3 right, 2 left). facing is
                    // the facing passed to setSpriteFrames (1 right, 3 left).
                    int sideMove = 3;
                    int facing = 1;
                    if (direction != Canvas.RIGHT) {
                        sideMove = 2;
                        facing = 3;
                    }
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (cells[players[player][0]][2] < (7 - 2)) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 4;
                        players[player][12] = sideMove;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, facing, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = sideMove;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, facing, true);
                    }
                } else {
                    moveObject(playerID, 0);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == Canvas.RIGHT) {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 3;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 1, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 4;
                        players[player][11] = 2;
                        if (player == activePlayer) {
                            notifyStage(4);
                        }
                        setSpriteFrames(player, 4, 3, true);
                    }
                }
            }
        }
    }

    /**
     * Drops candidates from a neighbour array of at least four entries and leaves targets[1] alone.
     * Mode 1, used for the cells beyond a pushed cell, always discards targets[3]. Any other mode
     * keeps targets[3] only when it is not type 2 and its [4] is non-negative. In both modes,
     * targets[0] survives only when it is not type 2 and its [4] is negative.
     */
    private void pruneTargets(int[] targets, int direction) {
        if (direction == 1) {
            targets[3] = -1;
            if (targets[0] != -1) {
                if (cells[targets[0]][0] == 2) {
                    targets[0] = -1;
                } else if (cells[targets[0]][4] >= 0) {
                    targets[0] = -1;
                }
            }
            // In mode 1, targets[2] survives only when it is not type 2 and its [4] is
            // non-negative.
            if (targets[2] != -1) {
                if (cells[targets[2]][0] == 2) {
                    targets[2] = -1;
                } else if (cells[targets[2]][4] < 0) {
                    targets[2] = -1;
                }
            }
        } else {
            if (targets[3] != -1) {
                if (cells[targets[3]][0] == 2) {
                    targets[3] = -1;
                } else if (cells[targets[3]][4] < 0) {
                    targets[3] = -1;
                }
            }
            if (targets[0] != -1) {
                if (cells[targets[0]][0] == 2) {
                    targets[0] = -1;
                } else if (cells[targets[0]][4] >= 0) {
                    targets[0] = -1;
                }
            }
        }
    }

    /**
     * Removes player 0's cell, and player 1's cell in the two-board modes, so no player counts as
     * a target.
     */
    private void filterOwnTargets(int[] targets) {
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == players[0][0]) {
                targets[i] = -1;
            }
            if (((linkState & 0x10000) != 0) || ((linkState & 0x100000) != 0)) {
                if (targets[i] == players[1][0]) {
                    targets[i] = -1;
                }
            }
        }
    }

    /**
     * Here direction is 1 for right and 3 for left. Facing and the attacking flag are set before
     * the edge check, so an attack at the edge still turns the player.
     */
    private void planMove(int player, int direction) {
        int[][] board = this.cells;
        int playerID = players[player][0];
        players[player][15] = direction;
        players[player][19] = 1;
        if (direction == 1) {
            if (board[playerID][1] == (columns - 1)) {
                return;
            }
        } else if (board[playerID][1] == 0) {
            return;
        }
        int[] targets = findNeighbors(board[playerID][1], board[playerID][2], direction, 2, true);
        pruneTargets(targets, 2);
        filterOwnTargets(targets);

        switch (countLiveTargets(targets)) {
            case 0:
                moveObject(playerID, direction);
                players[player][11] = 0;
                players[player][12] = 0;
                players[player][13] = 0;
                players[player][14] = 0;
                if (direction == 1) {
                    players[player][9] = players[player][10];
                    players[player][10] = 3;
                    if (player == activePlayer) {
                        notifyStage(3);
                    }
                    setSpriteFrames(player, 3, direction, true);
                } else {
                    players[player][9] = players[player][10];
                    players[player][10] = 2;
                    if (player == activePlayer) {
                        notifyStage(2);
                    }
                    setSpriteFrames(player, 2, direction, true);
                }
                break;
            case 1: {
                int obstr = nthValid(targets, 1);
                int obstrType = cells[obstr][0];

                // The 18..18 range lies inside 8..18. A pickup is taken only when tryCollect accepts
                // it, and the player then steps into its square.
                if ((obstrType >= 18 && obstrType <= 18 || obstrType >= 8 && obstrType <= 18) && tryCollect(player, obstr)) {
                    moveObject(playerID, direction);
                    players[player][11] = 0;
                    players[player][12] = 0;
                    players[player][13] = 0;
                    players[player][14] = 0;
                    if (direction == 1) {
                        players[player][9] = players[player][10];
                        players[player][10] = 3;
                        if (player == activePlayer) {
                            notifyStage(3);
                        }
                        setSpriteFrames(player, 3, direction, true);
                    } else {
                        players[player][9] = players[player][10];
                        players[player][10] = 2;
                        if (player == activePlayer) {
                            notifyStage(2);
                        }
                        setSpriteFrames(player, 2, direction, true);
                    }
                    break;
                }

                // A type 4-17 cell is pushed only when it is not at the edge in the push direction
                // and its [4] is non-negative.
                if (obstrType >= 4 && obstrType <= 17
                        && (direction != 3 || cells[obstr][1] > 0)
                        && (direction != 1 || cells[obstr][1] < (columns - 1))
                        && cells[obstr][4] >= 0) {
                    targets = findNeighbors(cells[obstr][1], cells[obstr][2], direction, 1, true);
                    pruneTargets(targets, 1);
                    int blockers = countLiveTargets(targets);
                    if (blockers == 0) {
                        // The pushed cell moves before the player, into the square checked free
                        // just above.
                        moveObject(obstr, direction);
                        moveObject(playerID, direction);
                        players[player][11] = 0;
                        players[player][12] = 0;
                        players[player][13] = 0;
                        players[player][14] = 0;
                        if (direction == 1) {
                            players[player][9] = players[player][10];
                            players[player][10] = 9;
                            if (player == activePlayer) {
                                notifyStage(9);
                            }
                            setSpriteFrames(player, 9, direction, true);
                        } else {
                            players[player][9] = players[player][10];
                            players[player][10] = 8;
                            if (player == activePlayer) {
                                notifyStage(8);
                            }
                            setSpriteFrames(player, 8, direction, true);
                        }

                    } else if (blockers == 1) {
                        // Pushing two cells needs attribute 1 equal to 1, or mega item 17 with its
                        // timer running. A type 1 cell, an edge or a type outside 4-17 ends the
                        // attempt with no move.
                        if (players[player][1] == 1 || (players[player][4] == 17 && players[player][5] > 0)) {
                            int crate2 = nthValid(targets, 1);
                            if (cells[crate2][0] == 1) {
                                break;
                            }
                            if (direction == 3 && cells[crate2][1] <= 0) {
                                break;
                            }
                            if (direction == 1 && cells[crate2][1] >= (columns - 1)) {
                                break;
                            }
                            if (cells[crate2][0] < 4 || cells[crate2][0] > 17) {
                                break;
                            }
                            targets = findNeighbors(cells[crate2][1], cells[crate2][2], direction, 1, true);
                            pruneTargets(targets, 1);
                            blockers = countLiveTargets(targets);
                            if (blockers == 0) {
                                // Same order for a chain of two: the far cell, then the near cell,
                                // then the player.
                                moveObject(crate2, direction);
                                moveObject(obstr, direction);
                                moveObject(playerID, direction);
                                players[player][11] = 0;
                                players[player][12] = 0;
                                players[player][13] = 0;
                                players[player][14] = 0;
                                if (direction == 1) {
                                    players[player][9] = players[player][10];
                                    players[player][10] = 9;
                                    if (player == activePlayer) {
                                        notifyStage(9);
                                    }
                                    setSpriteFrames(player, 9, direction, true);
                                } else {
                                    players[player][9] = players[player][10];
                                    players[player][10] = 8;
                                    if (player == activePlayer) {
                                        notifyStage(8);
                                    }
                                    setSpriteFrames(player, 8, direction, true);
                                }
                            }

                        }

                    }

                }
                break;
            }

            // With two targets, obstr2 is the first live entry and obstr1 the second. Both must be
            // pushable, and each needs free space beyond it.
            case 2: {
                int obstr1 = nthValid(targets, 1);
                int obstr2 = obstr1;
                obstr1 = nthValid(targets, 2);
                if (direction == 3 && cells[obstr2][1] <= 0) {
                    break;
                }
                if (direction == 1 && cells[obstr2][1] >= (columns - 1)) {
                    break;
                }
                if (players[player][1] == 1 || (players[player][4] == 17 && players[player][5] > 0)) {
                    if (cells[obstr2][0] >= 4 && cells[obstr2][0] <= 17 && cells[obstr1][0] >= 4 && cells[obstr1][0] <= 17) {
                        targets = findNeighbors(cells[obstr2][1], cells[obstr2][2], direction, 1, true);
                        pruneTargets(targets, 1);
                        boolean obstr2Open = (0 == countLiveTargets(targets));
                        targets = findNeighbors(cells[obstr1][1], cells[obstr1][2], direction, 1, true);
                        pruneTargets(targets, 1);
                        boolean obstr1Open = (0 == countLiveTargets(targets));

                        if (obstr2Open && obstr1Open) {
                            // The far end moves first, then the nearer cell, then the player. The
                            // squares beyond both cells were checked free, and each later move
                            // goes into the square the one ahead of it has just left.
                            moveObject(obstr2, direction);
                            moveObject(obstr1, direction);
                            moveObject(playerID, direction);
                            players[player][11] = 0;
                            players[player][12] = 0;
                            players[player][13] = 0;
                            players[player][14] = 0;
                            if (direction == 1) {
                                players[player][9] = players[player][10];
                                players[player][10] = 9;
                                if (player == activePlayer) {
                                    notifyStage(9);
                                }
                                setSpriteFrames(player, 9, direction, true);
                            } else {
                                players[player][9] = players[player][10];
                                players[player][10] = 8;
                                if (player == activePlayer) {
                                    notifyStage(8);
                                }
                                setSpriteFrames(player, 8, direction, true);
                            }
                        }
                    }
                }
                break;
            }
            // Three or more targets: no move.
            default:
                break;
        }
    }


    /**
     * cellIndex is a cell id, and player is used as the index into players. The scan starts one
     * row above the cell and looks for two free cells stacked in the same column.
     */
    private void resetPlayer(int cellIndex, int player) {
        int[][] grid = this.grid;
        int x = cells[cellIndex][1];
        int y = cells[cellIndex][2];
        y++;
        removeSprite(cellIndex, player == 1);

        // find the first free pair of cells above
        while (y < (gridHeight - 1)) {
            if (grid[x][y] == -1 && grid[x][y + 1] == -1) {
                break;
            }
            y++;
        }
        // If no pair is free below the top, y ends at gridHeight - 1. Stepping back one row gives
        // the top two rows, whose occupants are removed. Example: with gridHeight 8 the player
        // goes to rows 6 and 7.
        if (y >= (gridHeight - 1)) {
            y--;
            if (grid[x][y] != -1) {
                removeSprite(grid[x][y], false);
            }
            if (grid[x][y + 1] != -1) {
                removeSprite(grid[x][y + 1], false);
            }
        }
        placeSprite(1, x, y, player);
        // Respawn clears the current move, the mega item and its timer.
        players[player][10] = 0;
        players[player][4] = 0;
        players[player][5] = 0;
        dirty = true;
    }


    /**
     * direction 0 is the row above (row + 1), 1 is right, 2 is below, 3 is left. Off-board positions
     * and unknown codes give -1, the same as an empty cell. With onBoardB set it reads boardB, and
     * only in the two-board modes; otherwise it gives -1.
     */
    private int neighbourAt(boolean onBoardB, int col, int row, int direction) {
        int neighbour = -1;
        int[][] grid = this.grid;
        if (onBoardB == true) {
            if (((linkState & 0x10000) == 0) && ((linkState & 0x100000) == 0)) {
                return -1;
            } else {
                grid = this.boardB;
            }
        }
        switch (direction) {
            case 0:
                if (row + 1 < gridHeight) {
                    neighbour = grid[col][row + 1];
                }
                break;
            case 1:
                if (col + 1 < columns && row < gridHeight) {
                    neighbour = grid[col + 1][row];
                }
                break;
            case 2:
                if (row - 1 >= 0) {
                    neighbour = grid[col][row - 1];
                }
                break;
            case 3:
                if (col - 1 >= 0 && row < gridHeight) {
                    neighbour = grid[col - 1][row];
                }
                break;
            default:
                break;
        }
        return neighbour;
    }

    private int countLiveTargets(int[] targets) {
        int liveCount = 0;
        for (int i : targets) {
            if (i != -1) {
                liveCount++;
            }
        }
        return liveCount;
    }

    /**
     * Skips a player whose attribute 1 is 3. Gives -1 when no player matches, so callers that
     * index players with the result rely on the cell being a matched player's.
     */
    private int playerIndexOf(int cellIndex) {
        if (players[0][1] != 3 && players[0][0] == cellIndex) {
            return 0;
        }
        if (players[1][1] != 3 && players[1][0] == cellIndex) {
            return 1;
        }
        return -1;
    }

    private boolean resolveCollision(int self, int other) {
        boolean blocked = false;
        int[] obstrParams = cells[other];
        int[] actorParams = cells[self];
        int obstrType = obstrParams[0];
        int actorType = actorParams[0];
        // Types 19-34 or 3-7 as the obstruction, or 19-34 as the actor, return true before any
        // player rule runs. Cells turned into 19 or 27 below fall into these ranges, so they are
        // never converted twice.
        if (obstrType >= 19 && obstrType < 27 || obstrType >= 27 && obstrType < 35 || obstrType >= 3 && obstrType <= 7) {
            return true;
        }
        if (actorType >= 19 && actorType < 27 || actorType >= 27 && actorType < 35) {
            return true;
        }
        // Determine if there are players
        if (obstrType != 1 && actorType != 1) {
            return true;
        }

        if (obstrType == 1 && actorType == 1) {
            return true;
        } else if ((actorType >= 18 && actorType <= 18) ||
                (actorType >= 8 && actorType <= 18)) {
            // Here the actor is the pickup, so other is the type 1 cell and its player collects
            // it.
            if (tryCollect(playerIndexOf(other), self)) {
                return true;
            }
        } else if ((obstrType >= 18 && obstrType <= 18) ||
                (obstrType >= 8 && obstrType <= 18)) {
            if (tryCollect(playerIndexOf(self), other)) {
                int player = playerIndexOf(self);
                players[player][9] = players[player][10];
                players[player][10] = 1;
                if (player == activePlayer) {
                    notifyStage(1);
                }
                setSpriteFrames(player, 1, players[player][15], true);
                return true;
            }
        }
        // A player whose [4] is positive turns an actor of type 4-18 into type 19, keeping the old
        // type in [7] and a new sprite in [8]. The player cell is then moved and its [4] raised by
        // 2.
        if (obstrParams[4] > 0) {
            if (obstrType == 1) {

                if (actorType >= 4 && actorType <= 18) {
                    actorParams[7] = actorParams[0];
                    actorParams[8] = createSprite(self);
                    actorParams[0] = 19;
                    actorParams[9] = 1;
                }

                moveObject(other, 2);
                obstrParams[4] += 2;
                players[playerIndexOf(other)][9] = players[playerIndexOf(other)][10];
                players[playerIndexOf(other)][10] = 1;
                players[playerIndexOf(other)][11] = 0;
                if (playerIndexOf(other) == activePlayer) {
                    notifyStage(1);
                }
            }
        } else {
            // With [4] at or below zero, the player cell becomes type 27 and its old type is kept
            // in [7]. The move 12 set here makes queueInput drop all keys.
            if (obstrType == 1) {
                obstrParams[7] = obstrParams[0];
                obstrParams[0] = 27;
                obstrParams[9] = 1;
                startEffect(other);
                players[playerIndexOf(other)][9] = players[playerIndexOf(other)][10];
                players[playerIndexOf(other)][10] = 12;
                players[playerIndexOf(other)][11] = 0;
                players[playerIndexOf(other)][12] = 0;
                if (playerIndexOf(other) == activePlayer) {
                    notifyStage(12);
                }
            }

            // The result is false only when the obstruction's [4] is positive and no earlier rule
            // returned.
            blocked = true;
        }
        return blocked;
    }

    /**
     * Type 18 raises [2] up to 3; once [2] is 3, each further one adds 100 points instead. Types
     * 8-17 are taken only when no mega item is held; otherwise the result is false and the cell
     * stays. A taken cell gets [9] = 1 and loses its sprite.
     */
    private boolean tryCollect(int player, int item) {
        boolean hit = false;
        if (cells[item][0] >= 18 && cells[item][0] <= 18) {
            if (players[player][2] == 3) {
                addScore(player, 100);
            } else {
                players[player][2]++;
            }
            cells[item][9] = 1;
            removeSprite(item, false);
            hit = true;
            dirty = true;
        } else if (cells[item][0] >= 8 && cells[item][0] <= 18) {
            if (players[player][4] == 0) {
                players[player][4] = cells[item][0];
                setSpriteFrames(player, players[player][10], players[player][15], true);
                cells[item][9] = 1;
                removeSprite(item, false);
                dirty = true;
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Always returns true. Keys are dropped while the move is 12. Key 10 sets the fire flag; any
     * other key overwrites [7], so only the last one is kept.
     */
    private boolean queueInput(int player, int keyID) {
        if (players[player][10] == 12) {
            return true;
        }

        if (keyID == 10) {
            players[player][6] = 1;
        } else {
            players[player][7] = keyID;
        }

        return true;
    }


    /**
     * Uses the held mega item. Nothing happens, and dirty is left alone, while the timer in [5] is
     * running. Items 8, 13 and 14 stay held until their action succeeds, so they retry on the next
     * call. Items 9-12 are used at once.
     */
    private void updatePlayer(int player) {
        players[player][6] = 0;
        if (players[player][5] > 0) {
            return;
        }
        canvas.lastKey = 0;
        switch (players[player][4]) {
            case 8:
                if (spawnAround(player)) {
                    players[player][4] = 0;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                destroyMatching(player);
                players[player][4] = 0;
                break;

            case 13:
                if (tryPushSide(player)) {
                    players[player][4] = 0;
                }
                break;
            case 14:
                if (trySlideSide(player)) {
                    players[player][4] = 0;
                }
                break;
            // Item 15 flags a board change in the 0x100000 mode, then starts the same 50-step
            // timer as 16 and 17. These items are not cleared here.
            case 15:
                if ((linkState & 0x100000) != 0) {
                    boardChanged = true;
                }
                // falls through
            case 16:
            case 17:
                if (players[player][5] == 0) {
                    players[player][5] = 50;
                }
                break;
            default:
                break;
        }
        dirty = true;
    }

    /**
     * Fails when the cell below is empty, or when [3] or [4] of the player's cell is non-zero.
     * Otherwise it turns every cell in the area except types 1, 2 and 19 up into type 19, keeping
     * the old type in [7]. It fills supported empty cells with new type 19 cells and returns true.
     */
    private boolean spawnAround(int player) {
        int x, y, maxX, maxY, minX, minY;
        int val = -1;
        int cellIndex = players[player][0];
        if (cells[cellIndex][2] > 0) {
            val = neighbourAt(false, cells[cellIndex][1], cells[cellIndex][2], 2);
            val = val == -1 ? 0 : cells[val][0];
            if ((val >= 19 && val < 27) || val <= 0) {
                return false;
            }
        }
        if (cells[cellIndex][3] != 0 || cells[cellIndex][4] != 0) {
            return false;
        }
        // The area is one column on each side, from one row below to two rows above, clamped to
        // the board. Example: column 0, row 0 on a 6-column, 8-row board covers columns 0-1 and
        // rows 0-2.
        minX = cells[cellIndex][1] - 1;
        maxX = cells[cellIndex][1] + 1;
        if (minX < 0) {
            minX = 0;
        }
        if (maxX >= columns) {
            maxX = columns - 1;
        }
        minY = cells[cellIndex][2] - 1;
        maxY = cells[cellIndex][2] + 2;
        if (minY < 0) {
            minY = 0;
        }
        if (maxY >= gridHeight) {
            maxY = gridHeight - 1;
        }
        // last value seen on the second board; only read in the two-board modes
        int backVal = -1;
        int[][] cells = this.cells;
        for (x = minX; x <= maxX; x++) {
            for (y = minY; y <= maxY; y++) {
                val = grid[x][y];
                if ((((linkState & 0x10000) != 0) || ((linkState & 0x100000) != 0))) {
                    backVal = boardB[x][y];
                }
                if (val != -1) {
                    if (cells[val][0] != 1 && cells[val][0] != 2 && cells[val][0] < 19) {
                        cells[val][7] = cells[val][0];
                        cells[val][8] = createSprite(val);
                        cells[val][0] = 19;
                        cells[val][9] = 1;
                    }
                } else if (backVal == -1) {
                    boolean fall = true;
                    if (y > 0) {
                        // Nothing spawns right above player 0's cell unless gameMode is 2, nor
                        // above a filled boardB cell.
                        if (gameMode != 2 && grid[x][y - 1] == players[0][0]) {
                            fall = false;
                        }
                        if ((((linkState & 0x10000) != 0) || ((linkState & 0x100000) != 0))) {
                            if (boardB[x][y - 1] != -1) {
                                fall = false;
                            }
                        }
                    }
                    if (fall) {
                        int spawned = tryPlaceSprite(19, x, y);
                        cells[spawned][8] = createSprite(spawned);
                        cells[spawned][9] = 1;
                    }
                }
            }
        }
        return true;
    }

	/**
	 * Mark every piece of the type given by the player's state for removal.
	 *
	 * @param player player
	 */
	private boolean destroyMatching(int player)
	{
		// Piece types here sit five below the value held in the player's state at 4.
		int targetType = players[player][4] - 5;

		int[][] cells = this.cells;
		int[][] grid = this.grid;

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				int cellIndex = grid[column][row];

				if(cellIndex != -1 && cells[cellIndex][0] == targetType)
				{
					// The piece keeps its old type at 7 and a removal sprite at 8, becomes type 19
					// and is flagged at 9.
					cells[cellIndex][7] = cells[cellIndex][0];
					cells[cellIndex][8] = createSprite(cellIndex);
					cells[cellIndex][0] = 19;
					cells[cellIndex][9] = 1;
				}
			}
		}

		return true;
	}

	/**
	 * Try destroying the piece next to
	 * the player, in the direction it faces.
	 * @param player player
	 */
	private boolean tryPushSide(int player)
	{
		boolean moved = false;

		int cellIndex = players[player][0];
		int column = cells[cellIndex][1];
		int row = cells[cellIndex][2];

		int neighbourColumn;
		// Facing value 3 means left, any other value means right.
		if(players[player][15] == 3)
		{
			neighbourColumn = column - 1;
		}
		else
		{
			neighbourColumn = column + 1;
		}

		if(neighbourColumn < 0 || neighbourColumn >= this.columns)
		{
			return false;
		}

		int target = this.grid[neighbourColumn][row];

		if(target != -1)
		{
			int[] cell = this.cells[target];

			if(cell[0] >= 4 && cell[0] <= 17)
			{
				cell[7] = cell[0];
				cell[8] = createSprite(target);
				cell[0] = 19;
				cell[9] = 1;
				moved = true;
			}
			else if(cell[0] == 1)
			{
				moved = true;
			}
		}

		return moved;
	}

	/**
	 * Try sliding a block out
	 * of your player's side.
	 * @param player player
	 */
	private boolean trySlideSide(int player)
	{
		boolean moved = false;

		int cellIndex = players[player][0];
		int column = cells[cellIndex][1];
		int row = cells[cellIndex][2];

		int neighbourColumn;
		if(players[player][15] == 3)
		{
			neighbourColumn = column - 1;
		}
		else
		{
			neighbourColumn = column + 1;
		}

		if(neighbourColumn < 0 || neighbourColumn >= this.columns)
		{
			return false;
		}

		int target = this.grid[neighbourColumn][row];

		if(target != -1)
		{
			int targetType = this.cells[target][0];

			if((targetType >= 4 && targetType <= 17) || (targetType >= 18 && targetType <= 18))
			{
				int side;
				int nextMove;

				if(players[player][15] == 3)
				{
					if(column >= this.columns-1)
					{
						return false;
					}

					side = 1;
					nextMove = 2;
				}
				else
				{
					if(column == 0)
					{
						return false;
					}

					side = 3;
					nextMove = 3;
				}

				// The player moves before the neighbour, and only when no live targets remain.
				int[] targets = findNeighbors(column, row, side, 2, false);

				this.pruneTargets(targets, 1);

				int liveCount = this.countLiveTargets(targets);

				if(targets != null && liveCount == 0)
				{
					moveObject(cellIndex, side);

					players[player][11] = 0;
					players[player][12] = 0;
					players[player][13] = 0;
					players[player][14] = 0;

					// The old value at 10 moves to 9 before the new move is stored.
					players[player][9] = players[player][10];
					players[player][10] = nextMove;

					if(player == this.activePlayer)
					{
						notifyStage(nextMove);
					}

					this.setSpriteFrames(player, nextMove, players[player][15], true);

					moveObject(target, side);

					moved = true;
				}
			}
		}

		return moved;
	}

	/**
	 * Find and clear groups of pieces.
	 *
	 * @param type grouped squares
	 */
	private void clearGroups(int type)
	{
		int[][] cells = this.cells;
		int[][] grid = this.grid;

		int count = 0;

		for(int column = 0; column < columns; column++)
		{
			for(int row = 0; row < gridHeight; row++)
			{
				// Only settled pieces of the type join a group, those whose values at 3 and 4 are
				// both zero; they are marked 1.
				if(grid[column][row] != -1 && cells[grid[column][row]][0] == type &&
					cells[grid[column][row]][3] == 0 && cells[grid[column][row]][4] == 0)
				{
					marks[column][row] = 1;
					count++;
				}
			}
		}

		if(count == 0)
		{
			return;
		}

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				if(marks[column][row] != 0)
				{
					// fillGroup turns 1 into 2 and counts the group, so each square is counted
					// once, and later starts on a 2 do nothing.
					groupSize = 0;
					fillGroup(column, row);

					// Groups of three or more score ten points a piece, 40 for a group of four,
					// and are counted in scores[0] by group size.
					if(groupSize >= 3)
					{
						markGroup(column, row);
						addScore(0, groupSize * 10);
						scores[0][groupSize]++;
					}
				}
			}
		}

		// Cleared groups become 99 and earlier 99 marks stay, while every other mark drops to 0 so
		// the next call starts clean.
		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				if(marks[column][row] == 3)
				{
					marks[column][row] = 99;
				}
				else if(marks[column][row] != 99)
				{
					marks[column][row] = 0;
				}
			}
		}
	}

	/**
	 * Find squares that are connected.
	 *
	 * @param column column
	 * @param row row
	 */
	private void fillGroup(int column, int row)
	{
		// Recursion only follows squares still marked 1, so its depth is bounded by the number of
		// squares, at most 160.
		if(marks[column][row] == 1)
		{
			marks[column][row] = 2;
			groupSize++;

			if(column - 1 >= 0)
			{
				fillGroup(column - 1, row);
			}

			if(row + 1 < gridHeight)
			{
				fillGroup(column, row + 1);
			}

			if(column + 1 < columns)
			{
				fillGroup(column + 1, row);
			}

			if(row - 1 >= 0)
			{
				fillGroup(column, row - 1);
			}
		}
	}

	/**
	 * Mark a group found by fillGroup for removal.
	 *
	 * @param column column
	 * @param row row
	 */
	void markGroup(int column, int row)
	{
		// Only squares fillGroup left at 2 are followed, so this must run right after fillGroup on
		// the same start square.
		if(marks[column][row] == 2)
		{
			marks[column][row] = 3;

			if(column - 1 >= 0)
			{
				markGroup(column - 1, row);
			}

			if(row + 1 < gridHeight)
			{
				markGroup(column, row + 1);
			}

			if(column + 1 < columns)
			{
				markGroup(column + 1, row);
			}

			if(row - 1 >= 0)
			{
				markGroup(column, row - 1);
			}
		}
	}

	/**
	 * Wipe all marks.
	 */
	private void clearMarks()
	{
		byte[][] marks = this.marks;
		int[][] grid = this.grid;

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				marks[column][row] = 0;
			}
		}
	}

	/**
	 * Mark the first row for removal when every column
	 * holds a settled piece there.
	 */
	private void checkLineFull()
	{
		int[][] cells = this.cells;
		int[][] grid = this.grid;

		int count = 0;

		// grid is indexed [column][row], so this walks the columns of row 0 and stops at the first
		// empty, unsettled or out-of-range square.
		for(int row = 0; row < grid.length; row++)
		{
			int cellIndex = grid[row][0];

			if(cellIndex == -1)
			{
				break;
			}

			int type = cells[cellIndex][0];

			if(type < 3 || type > 18)
			{
				break;
			}

			if(cells[cellIndex][3] == 0 &&
				cells[cellIndex][4] == 0)
			{
				count++;
			}
			else
			{
				break;
			}
		}

		// Only a complete row 0 scores, 20 points; the 99 marks are taken by removeMarked along
		// with cleared groups.
		if(count == columns)
		{
			for(int row = 0; row < grid.length; row++)
			{
				marks[row][0] = 99;
			}
			
			addScore(0, 20);
			scores[0][1]++;

			// More enemy slots open per full row, up to the 12 rows of enemies, but only once at
			// least one is in use.
			if(this.slotCount != 0)
			{
				slotCount++;

				if(slotCount > 12)
				{
					slotCount = 12;
				}
			}
			
		}
	}

	/**
	 * Add score to the first player.
	 *
	 * @param player player
	 * @param points how many points
	 */
	private void addScore(int player, int points)
	{
		// Points go to players[0][3] in modes 0 and 1 only, whatever player is passed.
		if(this.gameMode == 0 || this.gameMode == 1)
		{
			this.players[0][3] += points;
			this.dirty = true;
		}
	}

	/**
	 * Remove marked groups from board, and create sprite
	 * objects for them.
	 */
	private void removeMarked()
	{
		int[][] cells = this.cells;
		int[][] grid = this.grid;

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				if(marks[column][row] == 99)
				{
					int cellIndex = grid[column][row];

					cells[cellIndex][7] = cells[cellIndex][0];
					cells[cellIndex][8] = createSprite(cellIndex);
					cells[cellIndex][0] = 19;
					cells[cellIndex][9] = 1;
				}
			}
		}
	}

	/**
	 * Move enemies along their flight path, let them drop
	 * their pieces and send out new ones.
	 */
	private void updateEnemies()
	{
		// Enemies freeze while a player's state holds 15 at 4 with time left at 5; player 1 only
		// counts in the two split modes.
		if(players[0][4] == 15 && players[0][5] > 0)
		{
			return;
		}
		else
		{
			if((linkState & 0x10000) != 0 || (linkState & 0x100000) != 0)
			{
				if(players[1][4] == 15 && players[1][5] > 0)
				{
					return;
				}
			}
		}

		int[][] enemies = this.enemies;
		int[][] grid = this.grid;

		int[] enemy;

		int count = 0;

		for(int e = 0; e < slotCount; e++)
		{
			if(enemies[e][1] != 0)
			{
				enemy = enemies[e];

				count++;

				if(enemy[1] == 1)
				{
					// Enemies with state 1 move two pixels toward 0 per tick and leave past -18;
					// the others move the other way and leave past boardWidth.
					enemy[0] -= 2;

					if(enemy[0] < -18)
					{
						enemy[1] = 0;
						enemy[2] = 0;
						boardChanged = true;
					}
				}
				else
				{
					enemy[0] += 2;

					if(enemy[0] > boardWidth)
					{
						enemy[1] = 0;
						enemy[2] = 0;
						boardChanged = true;
					}
				}

				if(enemy[0] + this.boardOffset > 0)
				{
					// Pixel position to column at 24 pixels per square, for example 100 / 24 gives
					// column 4.
					int column = enemy[0] / 24;

					if(column < columns)
					{
						// A drop happens over the chosen column only when the position leaves 4
						// modulo 8, so about once every four ticks while over it.
						if(enemy[2] != 0 && enemy[3] == column &&
							(enemy[0] % 8) == 4)
						{
							int target = -1;

							// The drop needs rows 6 and up empty in that column, and the piece
							// enters at row 7 with -14 at 4.
							for(int r = 6; r < gridHeight; r++)
							{
								if(grid[column][r] != -1)
								{
									target = grid[column][r];
									break;
								}
							}

							if(target == -1)
							{
								int cellIndex = tryPlaceSprite(enemy[2], column, 7);
								enemy[2] = 0;

								this.cells[cellIndex][4] = -14;

								addScore(0, 1);

								boardChanged = true;
								scores[0][0]++;
							}
						}
					}
				}
			}
		}

		if(count < slotCount)
		{
			int roll = random.nextInt();

			if(roll < 0)
			{
				roll *= -1;
			}

			// With a free slot, a new enemy is sent with a chance of about 1 in 25 per tick.
			if((roll % 25) == 1)
			{
				int column = random.nextInt() % this.columns;

				if(column < 0)
				{
					column *= -1;
				}

				int pieceType = randomPieceType();

				if(pieceType != -1)
				{

					int side = random.nextInt();

					if(side < 0)
					{
						side *= -1;
					}

					// Direction 0 gives state 1, starting at boardWidth - 2; direction 1 gives
					// state 2, starting at -16.
					int direction = side % 2;

					for(int s = 0; s < slotCount; s++)
					{
						if(enemies[s][1] == 0)
						{
							enemies[s][2] = pieceType;
							enemies[s][3] = column;
							enemies[s][1] = 1+direction;

							if(enemies[s][1] == 1)
							{
								enemies[s][0] = boardWidth - 2;
							}
							else
							{
								enemies[s][0] = -16;
							}

							boardChanged = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Pick a random piece type, weighted by
	 * a roll from 0 to 100.
	 */
	public int randomPieceType()
	{
		int pieceType = -1;

		int roll = random.nextInt();
		
		if(roll < 0)
		{
			roll *= -1;
		}

		// Roll 0 to 100: 0 to 75 gives types 4 to 7, 76 to 84 type 3, 85 to 90 types 8 to 12, 91
		// to 96 types 13 to 15, 97 to 99 types 16 to 18 by mode and player state, and 100 type 18.
		roll %= 101;

		if(roll <= 75)
		{
			int offset = random.nextInt();

			if(offset < 0)
			{
				offset *= -1;
			}

			pieceType = 4 + (offset % 4);
		}
		else if(roll <= 84)
		{
			pieceType = 3;
		}
		else if(roll <= 90)
		{
			int offset = random.nextInt();

			if(offset < 0)
			{
				offset *= -1;
			}

			pieceType = 8 + (offset % 5);
		}
		else if(roll <= 96)
		{
			int offset = random.nextInt();

			if(offset < 0)
			{
				offset *= -1;
			}

			pieceType = 13 + (offset % 3);
		}

		else if(roll <= 99)
		{
			if((linkState & 0x100000) != 0)
			{
				int offset = random.nextInt();

				if(offset < 0)
				{
					offset *= -1;
				}

				pieceType = 16 + (offset % 3);
			}
			else if(this.players[0][1] == 0)
			{
				int offset = random.nextInt();

				if(offset < 0)
				{
					offset *= -1;
				}

				pieceType = 16 + (offset % 2);
			}
			else if(this.players[0][1] == 1)
			{
				pieceType = 16;
			}
			else
			{
				pieceType = 17;
			}
		}
		else if(roll <= 100)
		{
			pieceType = 18;

		}

		return pieceType;
	}

	/**
	 * Initialize board matrices for game
	 */
	public void initBoard()
	{
		this.columns = 10;
		this.gridHeight = 10;

		if((linkState & 0x10000) != 0 || (linkState & 0x100000) != 0)
		{
			this.columns = 16;
			this.gridHeight = 10;
	
		}

		// initBoard must run before resetGrids, which fills these arrays.
		grid = new int[columns][gridHeight];
		marks = new byte[columns][gridHeight];

		if((linkState & 0x10000) != 0 || (linkState & 0x100000) != 0)
		{
			boardB = new int[columns][gridHeight];
		}

		// 24 + columns * 24 pixels, for example 264 for 10 columns and 408 for 16.
		boardWidth = 24 + columns * this.cellSize;
		boardHeight = 80 + gridHeight * this.cellSize;
		// One slot per board square plus two more, so 102 slots on a 10x10 board; slot type 0
		// means free.
		cells = new int[columns * gridHeight + 2][10];
	}
	
	/**
	 * Reset all matrices for a new game
	 */
	public void resetGrids()
	{
		// Reset scores
		for(int index = 0; index < scores[0].length; index++)
		{
			scores[0][index] = 0;
			scores[1][index] = 0;
		}
	
		for(int index = 0; index < players[0].length; index++)
		{
			players[0][index] = 0;
			players[1][index] = 0;
		}

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				// -1 marks an empty square.
				grid[column][row] = -1;
			}
		}
		
		if(this.boardB != null)
		{
			for(int column = 0; column < boardB.length; column++)
			{
				for(int row = 0; row < boardB[column].length; row++)
				{
					boardB[column][row] = -1;
				}
			}
		}

		for(int index = 0; index < cells.length; index++)
		{
			for(int k = 0; k < cells[index].length; k++)
			{
				cells[index][k] = 0;
			}
		}

		for(int index = 0; index < enemies.length; index++)
		{
			for(int k = 0; k < enemies[index].length; k++)
			{
				enemies[index][k] = 0;
			}
		}
	}
		
	/**
	 * Populate the board with random pieces
	 * and place the players.
	 */
	public void spawnInitialPieces()
	{
		for(int c = 0; c < columns; c++)
		{
			int roll = random.nextInt();

			if(roll < 0)
			{
				roll *= -1;
			}

			// Columns may be drawn more than once; each piece stacks on the lowest empty row.
			int column = roll % columns;

			for(int row = 0; row < gridHeight; row++)
			{
				if(grid[column][row] == -1)
				{
					this.tryPlaceSprite(randomPieceType(), column, row);
					break;
				}
			}
		}

		int firstColumn = 0;

		int roll = random.nextInt();
		
		if(roll < 0)
		{
			roll *= -1;
		}

		int column = roll % this.columns;

		for(int row = 0; row < gridHeight; row++)
		{
			if(grid[column][row] == -1)
			{
				// The row is searched in grid, but player 1 is written to boardB.
				this.placeSprite(1, column, row, 0);
				firstColumn = column;
				players[0][2] = 1;
				break;
			}
		}

		if(((linkState & 0x10000) != 0 || (linkState & 0x100000) != 0) && gameMode == 1)
		{
			// A different column is drawn for the second player; on the 16-column board this
			// always ends.
			do
			{
				roll = random.nextInt();

				if(roll < 0)
				{
					roll *= -1;
				}

				column = roll % this.columns;
			}
			while(column == firstColumn);

			for(int row = 0; row < gridHeight; row++)
			{
				if(grid[column][row] == -1)
				{
					this.placeSprite(1, column, row, 1);
					players[1][2] = 1;
					break;
				}
			}
		}
	}

	/**
	 * Place the second player in a random column.
	 */
	void spawnEdgePiece()
	{

		int roll = random.nextInt();

		if(roll < 0)
		{
			roll *= -1;
		}

		int column = roll % this.columns;

		this.placeSprite(1, column, 0, 1);
		players[1][2] = 1;
	}

	/**
	 * Create the sprite shown while a piece is removed.
	 */
	int createSprite(int cellIndex)
	{
		SpriteNode sprite = renderer.createNode();
		sprite.setId = actorIds[2];
		sprite.flags |= 1;
		sprite.flags |= 4;
		return renderer.addNode(sprite);
	}

	/**
	 * Place a player's piece
	 */
	private int placeSprite(int type, int column, int row, int player)
	{
		int cellIndex = allocSlot(type);

		if(player == 0)
		{
			this.grid[column][row] = cellIndex;
		}
		else
		{
			this.boardB[column][row] = cellIndex;
		}

		this.cells[cellIndex][1] = column;
		this.cells[cellIndex][2] = row;

		players[player][0] = cellIndex;
		// Every placed player starts facing left.
		players[player][15] = 3;
		
		return cellIndex;
	}

	/**
	 * Place sprite, returns -1 if failed.
	 */
	private int tryPlaceSprite(int type, int column, int row)
	{
		// The slot is claimed first and freed again on an occupied square, so a failed placement
		// leaves no slot used.
		int cellIndex = allocSlot(type);

		if(grid[column][row] != -1)
		{
			freeSlot(cellIndex);
			cellIndex = -1;
		}
		else
		{
			grid[column][row] = cellIndex;
			cells[cellIndex][1] = column;
			cells[cellIndex][2] = row;
			cells[cellIndex][9] = 1;
		}

		return cellIndex;
	}

	/**
	 * Remove a piece from its board and free its slot.
	 */
	private void removeSprite(int cellIndex, boolean onBoardB)
	{
		// freeSlot zeroes the coordinates, so they are read before it runs.
		int column = cells[cellIndex][1];
		int row = cells[cellIndex][2];

		freeSlot(cellIndex);

		cells[cellIndex][9] = 1;

		if(onBoardB)
		{
			boardB[column][row] = -1;
		}
		else
		{
			grid[column][row] = -1;
		}
	}

	/**
	 * Claim the first free slot for a piece, -1 if none is free.
	 */
	private int allocSlot(int type)
	{
		int slot = 0;

		int[][] cells = this.cells;

		while(slot < cells.length)
		{
			// A type of 0 would leave the slot looking free, so callers must pass a nonzero type.
			if(cells[slot][0] == 0)
			{
				cells[slot][0] = type;
				break;
			}

			slot++;
		}

		if(slot == cells.length)
		{
			slot = -1;
		}

		return slot;
	}

	/**
	 * Free slot, remove all data.
	 */
	private void freeSlot(int slot)
	{
		int[][] cells = this.cells;

		for(int k = 0; k < cells[slot].length; k++)
		{
			cells[slot][k] = 0;
		}
	}
	
	/**
	 * Helper for getting the index of an item.
	 */
	public int indexOfItem(List list, String text)
	{
		int index = -1;

		for(int i = 0; i < list.size(); i++)
		{
			if(list.getString(i).compareTo(text) == 0)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Split the text of the selected help page into lines.
	 */
	public void prepareMessage(int i)
	{
		renderer.graphics.fillRect(0, 0, 240, 320);
		Font.getDefaultFont();

		String s = "";

		if(chosenCharacter == 0)
		{
			s = wrapText(getString(30), 230);
		}
		else if(chosenCharacter == 1)
		{
			s = wrapText(getString(28), 230);
		}
		else if(chosenCharacter == 2)
		{
			s = wrapText(getString(32), 230);
		}

		int last = 0, count = 0;

		// Lines are counted in a first pass to size lines, then cut in a second; text after the
		// last newline makes one more line.
		for(int q = s.indexOf('\n', 0); q >= 0; q = s.indexOf('\n', last))
		{
			count++;
			last = q + 1;
		}
		
		if(last < s.length())
		{
			count++;
		}
		
		lines = new String[count];

		last = 0;
		count = 0;

		for(int q = s.indexOf('\n', 0); q >= 0; q = s.indexOf('\n', last))
		{
			lines[count] = s.substring(last, q);
			count++;
			last = q + 1;
		}

		if(last < s.length())
		{
			lines[count] = s.substring(last);
		}

		currentLine = 0;
		sceneStartTime = System.currentTimeMillis();
	}

	/**
	 * Paint the animated help scene.
	 */
	public synchronized void paintPortrait(Graphics g)
	{
		renderStep += 60;

		if(renderStep >= animationDuration)
		{
			renderStep = 0;
		}

		graphics3D.bindTarget(g);

		world.animate(renderStep);

		Appearance app = ((Mesh)portraitMesh).getAppearance(0);
		CompositingMode cm = app.getCompositingMode();

		if(cm == null)
		{
			cm = new CompositingMode();
		}

		cm.setAlphaWriteEnable(true);
		cm.setBlending(CompositingMode.ALPHA);
		app.setCompositingMode(cm);

		// The texture is picked before the frame advances, so a change shows on the next paint.
		Texture2D texture = textures[chosenCharacter][portraitFrame];
	
		// Every 240 units of animation time, four paints at 60 each, the texture frame flips
		// between 0 and 1.
		if(renderStep % 240 == 0)
		{
			portraitFrame++;
		}

		// Show the next help line once a second
		if(sceneStartTime + 1000L < System.currentTimeMillis() && lines.length > 2)
		{
			currentLine++;
			currentLine = currentLine % lines.length;
			sceneStartTime = System.currentTimeMillis();
		}
		portraitFrame %= 2;
		texture.setBlending(Texture2D.FUNC_REPLACE);
		app.setTexture(0, texture);	
		graphics3D.render(world);
		graphics3D.releaseTarget();
	}


	/**
	 * The user has pressed a key, in game help.
	 */
	public synchronized void handleKey(int keyCode)
	{
		switch(keyCode)
		{
			/** Right */
			case -4: case Canvas.KEY_NUM6:
				chosenCharacter++;

				if(chosenCharacter >= 3)
				{
					chosenCharacter = 0;
				}

				renderStep = 0;
				break;

			/** Left */
			case -3: case Canvas.KEY_NUM4: 
				chosenCharacter--;

				if(chosenCharacter < 0)
				{
					chosenCharacter = 2;
				}

				renderStep = 0;
				break;
		}
	}


	/**
	 * Make sure the given directory exists.
	 *
	 * @param path path
	 * @return returns true if directory exists OR was just created
	 */
	static boolean ensureDirectory(String path)
	{
		boolean result = false;
		FileConnection fc = null;

		try
		{
			fc = (FileConnection) Connector.open(path);

			/*
			 * Create if
			 * does not exist
			 */
			if(!fc.exists())
			{
				fc.mkdir();
			}

			fc.close();

			/** Resolved */
			result = true;
		}
		catch(Exception ex)
		{
			try { if(fc != null) fc.close(); } catch(Exception e) {}
		}

		return result;
	}

	/**
	 * Extract resource if it doesn't exist yet.
	 *
	 * @param root app data root directory
	 * @param fileName path of the file below root
	 * @param resourceDir resource directory
	 * @param name resource name
	 */
	private boolean extractResource(String root, String fileName, String resourceDir, String name)
	{
		try
		{
			InputStream is;
			
			is = getClass().getResourceAsStream(resourceDir + name);

			if(is == null)
			{
				return false;
			}

			int length = 0;

			// The first pass only counts bytes; the stream is opened again for the second read.
			while(is.read() != -1)
			{
				length++;
			}

			byte[] buffer = new byte[length];

			is.close();
			is = getClass().getResourceAsStream(resourceDir + name);
			new DataInputStream(is).readFully(buffer);
			is.close();
		
			FileConnection fc = null;
			OutputStream os = null;

			try
			{
				/*
				 * Unpack resources to phone
				 */
				ensureDirectory("file:///" + root + "");

				fc = (FileConnection) Connector.open("file:///" + root + fileName);

				// An existing file is never overwritten, and this still returns true.
				if(!fc.exists())
				{
					fc.create();

					os = fc.openOutputStream();
					os.write(buffer);
					os.close();
				}

				/** Close */
				fc.close();
				
				/** Success */
				return true;
			}
			catch(Exception e)
			{
				try { if(os != null) os.close(); } catch(Exception x) {}
				try { if(fc != null) fc.close(); } catch(Exception x) {}
			}
		}
		catch(Exception ex)
		{
		}

		return false;
	}

    /**
     * The local player's unit has moved into a new state: the state's sound is played. Sound ids
     * 0 to 2 are the title, high score and game over tunes, so only the states above them sound.
     */
    void notifyStage( int stage )
    {
        if( stage > 2 )
            audio.playSound( stage );
    }

    /**
     * Ends the game with success once the level's goal is met. A time goal (goalType 6, and every
     * crane round) is met when playTime reaches roundLength. Classic games have no
     * goal.
     */
    private void checkGoal()
    {
        boolean reached = false;
        if( gameMode == 1 )
            return;
        if( goalType == 6 || gameMode == 2 )
            reached = playTime >= roundLength;
        else
        {
            int groups = 0;
            for( int i = 3; i < 10; i++ )
                groups += scores[0][i];
            switch( levelData[0] )
            {
                case 0:
                case 2:
                    reached = players[0][3] >= levelData[1];
                    break;
                case 1:
                case 3:
                    reached = scores[0][1] >= levelData[1];
                    break;
                case 4:
                    reached = groups >= levelData[1];
                    break;
                case 5:
                    // No crate or item may be left on the board.
                    reached = true;
                    for( int i = 0; i < cells.length; i++ )
                        if( cells[i][0] >= 3 && cells[i][0] <= 18 )
                            reached = false;
                    break;
            }
        }
        if( reached )
        {
            waiting = true;
            openScreen( 3 );
        }
    }

    /** Puts the board background right under the HUD's top bar. */
    void layoutHud()
    {
        hudTop = renderer.getHeight( renderer.sets[overlaySetIds[1]] );
        renderer.sprites[hudIds[0]].y = hudTop;
    }

    /**
     * Reads the header of a level from a level pack: goal kind, goal value (4 bytes, high byte
     * first), the characters of players 0 and 1 (-1 keeps player 1's) and the flyer slots. A
     * missing level reads as zeros.
     */
    int[] readHeader( String path, int level )
    {
        int[] header = new int[5];
        byte[] data = loadRecord( path, "", level );
        if( data != null )
        {
            header[0] = data[0];
            header[1] = ( data[1] & 0xff ) << 24 | ( data[2] & 0xff ) << 16 | ( data[3] & 0xff ) << 8 | ( data[4] & 0xff );
            header[2] = data[5];
            header[3] = data[6];
            header[4] = data[7];
        }
        return header;
    }

    /**
     * Loads level currentLevel of a level pack. Its header goes into header, goalType, the time
     * limit of a time goal, the characters and the flyer slots. With build set the level's board
     * follows: width and height bytes, then one type per square, row 0 first; type 1 places the
     * next player.
     */
    void loadData( String path, int[] header, boolean build )
    {
        int[] goal = readHeader( path, currentLevel );
        System.arraycopy( goal, 0, header, 0, goal.length );
        goalType = header[0];
        if( goalType == 6 )
            roundLength = header[1];
        players[0][1] = header[2];
        if( header[3] != -1 )
            players[1][1] = header[3];
        slotCount = header[4];
        byte[] data = loadRecord( path, "", currentLevel );
        if( !build || data == null )
            return;
        int player = 0;
        for( int i = 10; i < data.length; i++ )
        {
            int column = ( i - 10 ) % data[8];
            int row = ( i - 10 ) / data[8];
            if( data[i] == 1 )
            {
                placeSprite( 1, column, row, player );
                players[player++][2] = 1;
            }
            else if( data[i] != 0 )
                tryPlaceSprite( data[i], column, row );
        }
    }

    /**
     * Saves the running game in store 10 for "continue": time played, frame period, flyer slots,
     * player 0, the statistics and every piece slot.
     */
    void writeState()
    {
        try
        {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bas );
            dos.writeLong( playTime );
            dos.writeLong( frameTime );
            dos.writeInt( slotCount );
            for( int i = 0; i < players[0].length; i++ )
                dos.writeInt( players[0][i] );
            for( int i = 0; i < scores[0].length; i++ )
                dos.writeInt( scores[0][i] );
            for( int i = 0; i < cells.length; i++ )
                for( int k = 0; k < cells[i].length; k++ )
                    dos.writeByte( cells[i][k] );
            writeStore( bas.toByteArray(), 10 );
        }
        catch( Exception e )
        {}
    }

    /** Restores the game that writeState saved and rebuilds the grid from its slots. */
    void loadLastLevel()
    {
        try
        {
            DataInputStream dis = new DataInputStream( new ByteArrayInputStream( readStore( 10 ) ) );
            playTime = dis.readLong();
            frameTime = dis.readLong();
            slotCount = dis.readInt();
            for( int i = 0; i < players[0].length; i++ )
                players[0][i] = dis.readInt();
            for( int i = 0; i < scores[0].length; i++ )
                scores[0][i] = dis.readInt();
            for( int i = 0; i < cells.length; i++ )
            {
                for( int k = 0; k < cells[i].length; k++ )
                    cells[i][k] = dis.readByte();
                if( cells[i][0] != 0 )
                    grid[cells[i][1]][cells[i][2]] = i;
            }
        }
        catch( Exception e )
        {}
    }

    /** Reads an image from the phone's files, or null when it cannot be read. */
    Image loadFileImage( String url )
    {
        try
        {
            FileConnection fc = (FileConnection) Connector.open( url, Connector.READ );
            InputStream input = fc.openInputStream();
            Image image = Image.createImage( input );
            input.close();
            fc.close();
            return image;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /** Cuts the text into lines that fit the width in the given font, breaking at spaces. */
    private static String[] wrapText( String text, Font font, int maxWidth )
    {
        Vector parts = new Vector();
        String line = "";
        int start = 0;
        while( start <= text.length() )
        {
            int end = text.indexOf( ' ', start );
            if( end < 0 )
                end = text.length();
            String word = text.substring( start, end );
            if( line.length() > 0 && font.stringWidth( line + " " + word ) > maxWidth )
            {
                parts.addElement( line );
                line = word;
            }
            else
                line = line.length() > 0 ? line + " " + word : word;
            start = end + 1;
        }
        parts.addElement( line );
        String[] lines = new String[parts.size()];
        parts.copyInto( lines );
        return lines;
    }
}
