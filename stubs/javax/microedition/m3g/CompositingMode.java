// Stand-in for the JSR-184 (M3G) API (renders nothing): CompositingMode.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    private boolean alphaWrite;
    private int blending;

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setBlending(int mode) {
        blending = mode;
    }
}
