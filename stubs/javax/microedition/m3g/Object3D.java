// Stand-in for the JSR-184 (M3G) API, which no registry serves: only what the game calls, and
// nothing is rendered. Object3D: the scene stand-in has no animation of its own.
package javax.microedition.m3g;

public abstract class Object3D {
    public Object3D find(int userID) {
        return null;
    }

    public int animate(int time) {
        return 0;
    }

    public int getAnimationTrackCount() {
        return 0;
    }

    public AnimationTrack getAnimationTrack(int index) {
        throw new IndexOutOfBoundsException();
    }
}
