// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.World; renders nothing.
// A world made by the stand-in Loader for a scene file has no content of its own: each
// find(id) that matches nothing makes a Mesh with that user ID (one appearance, one
// animation track of SCENE_DURATION ms), keeps it and gives the same Mesh again later.
package javax.microedition.m3g;

public class World extends Group {
    static final int SCENE_DURATION = 3840;

    boolean scene;

    public World() {
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        if (found == null && scene) {
            Mesh mesh = new Mesh(new Appearance());
            mesh.userID = userID;
            mesh.addTrack(new AnimationTrack(new KeyframeSequence(SCENE_DURATION),
                    new AnimationController()));
            addNode(mesh);
            found = mesh;
        }
        return found;
    }
}
