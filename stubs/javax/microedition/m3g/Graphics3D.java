// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Graphics3D; renders nothing.
// Only the pairing of bindTarget and releaseTarget is kept, as the real API checks it.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return instance;
    }

    public synchronized void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (!(target instanceof Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public synchronized void render(World world) {
        if (world == null) {
            throw new NullPointerException("world");
        }
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public synchronized void releaseTarget() {
        target = null;
    }
}
