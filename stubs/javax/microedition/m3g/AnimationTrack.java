// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.AnimationTrack; renders nothing.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    private final KeyframeSequence sequence;
    private final AnimationController controller;

    AnimationTrack(KeyframeSequence sequence, AnimationController controller) {
        this.sequence = sequence;
        this.controller = controller;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    public AnimationController getController() {
        return controller;
    }
}
