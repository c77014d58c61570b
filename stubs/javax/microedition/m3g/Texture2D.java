// Stand-in for the JSR-184 (M3G) API (renders nothing): Texture2D.
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    private int blending;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
