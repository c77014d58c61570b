// Stand-in for the JSR-184 (M3G) API (renders nothing): World. The scene files are not shipped,
// so a world from the stand-in Loader holds a mesh for every user ID the game looks up.
package javax.microedition.m3g;

import java.util.Hashtable;

public class World extends Node {
    private final Hashtable meshes = new Hashtable();

    public Object3D find(int userID) {
        Integer id = new Integer(userID);
        if (!meshes.containsKey(id))
            meshes.put(id, new Mesh());
        return (Object3D) meshes.get(id);
    }
}
