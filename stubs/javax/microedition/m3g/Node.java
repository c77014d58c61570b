// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Node; renders nothing.
package javax.microedition.m3g;

public abstract class Node extends Object3D {
    Node() {
    }
}
