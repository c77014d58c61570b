// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Object3D; renders nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;
    private AnimationTrack[] tracks = new AnimationTrack[0];

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        for (int i = 0; i < tracks.length; i++) {
            Object3D found = tracks[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Nothing is drawn, so nothing changes with time: valid forever.
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }

    public int getAnimationTrackCount() {
        return tracks.length;
    }

    public AnimationTrack getAnimationTrack(int index) {
        return tracks[index];
    }

    void addTrack(AnimationTrack track) {
        AnimationTrack[] more = new AnimationTrack[tracks.length + 1];
        System.arraycopy(tracks, 0, more, 0, tracks.length);
        more[tracks.length] = track;
        tracks = more;
    }
}
