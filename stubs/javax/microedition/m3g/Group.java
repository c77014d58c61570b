// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Group; renders nothing.
package javax.microedition.m3g;

public class Group extends Node {
    private Node[] children = new Node[0];

    public Group() {
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.length; i++) {
            found = children[i].find(userID);
        }
        return found;
    }

    void addNode(Node child) {
        Node[] more = new Node[children.length + 1];
        System.arraycopy(children, 0, more, 0, children.length);
        more[children.length] = child;
        children = more;
    }
}
