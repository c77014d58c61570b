import javax.microedition.lcdui.Image;

/**
 * Images ("actions") that share one animation table. Each image is a sheet of
 * frameWidth x frameHeight cells, one sheet row per animation row.
 */
public class SpriteSet
{
    Image[] images;
    // row r = {startColumn, framesPerDirection, directions, ticksPerFrame}
    int[][] rows;
    int frameWidth;
    int frameHeight;
}
