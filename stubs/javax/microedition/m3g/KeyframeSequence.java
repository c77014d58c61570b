// Stand-in for the JSR-184 (M3G) API (renders nothing): KeyframeSequence, only its length in ms.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public int getDuration() {
        return 3840;
    }
}
