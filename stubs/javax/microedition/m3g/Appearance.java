// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Appearance; renders nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    static final int TEXTURE_UNITS = 2;

    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("texture unit " + index);
        }
        textures[index] = texture;
    }
}
