// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.CompositingMode; renders nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    // The blending modes run from ALPHA (64) to REPLACE (68).
    static final int LAST_MODE = 68;

    private boolean alphaWrite = true;
    private int blending = LAST_MODE;

    public CompositingMode() {
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > LAST_MODE) {
            throw new IllegalArgumentException("blending " + mode);
        }
        blending = mode;
    }
}
