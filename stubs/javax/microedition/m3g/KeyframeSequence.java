// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.KeyframeSequence; renders nothing.
// Holds only its duration in ms (no keyframes).
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    private final int duration;

    KeyframeSequence(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
