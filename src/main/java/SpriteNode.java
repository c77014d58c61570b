/**
 * One sprite on screen: which set, image and animation row it shows and where.
 * Registered in Renderer.sprites by Renderer.addNode.
 */
public class SpriteNode
{
    int x;
    int y;
    int setId;      // index into Renderer.sets
    int action;     // image index in the set
    int row;        // animation row (sheet row)
    int frame;      // tick within the row
    int lastFrame;  // end tick of the row, exclusive
    int flags;      // bit 1: world coordinates (viewport is subtracted); other bits kept
    int layer;
    int drawMode;
}
