// Stand-in for the JSR-184 (M3G) API (renders nothing): AnimationController.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
}
