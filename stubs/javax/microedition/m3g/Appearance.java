// Stand-in for the JSR-184 (M3G) API (renders nothing): Appearance.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;
    private Texture2D texture;

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }
}
