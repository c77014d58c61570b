// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Mesh; renders nothing.
// Holds only its appearances (no vertex or index data).
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance[] appearances;

    Mesh(Appearance appearance) {
        appearances = new Appearance[] { appearance };
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
