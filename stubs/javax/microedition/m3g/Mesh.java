// Stand-in for the JSR-184 (M3G) API (renders nothing): Mesh, with one appearance and one
// animation track.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance appearance = new Appearance();
    private final AnimationTrack track = new AnimationTrack();

    public Appearance getAppearance(int index) {
        return appearance;
    }

    public int getAnimationTrackCount() {
        return 1;
    }

    public AnimationTrack getAnimationTrack(int index) {
        return track;
    }
}
