// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Texture2D; renders nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_REPLACE = 228;
    // The blending functions run from FUNC_ADD (224) to FUNC_REPLACE (228); FUNC_MODULATE is 227.
    static final int FIRST_FUNC = 224;
    static final int FUNC_MODULATE = 227;

    private final Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // As in the real API, a texture image must be a power of two on each side.
        if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
            throw new IllegalArgumentException("texture size " + w + "x" + h);
        }
        this.image = image;
    }

    public void setBlending(int func) {
        if (func < FIRST_FUNC || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("blending " + func);
        }
        blending = func;
    }
}
