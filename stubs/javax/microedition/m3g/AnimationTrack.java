// Stand-in for the JSR-184 (M3G) API (renders nothing): AnimationTrack.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    private final KeyframeSequence sequence = new KeyframeSequence();
    private final AnimationController controller = new AnimationController();

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    public AnimationController getController() {
        return controller;
    }
}
