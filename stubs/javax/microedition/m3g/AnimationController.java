// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.AnimationController; renders nothing.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    public AnimationController() {
    }
}
