// Stand-in for the JSR-184 (M3G) API (renders nothing): Node.
package javax.microedition.m3g;

public abstract class Node extends Object3D {
}
