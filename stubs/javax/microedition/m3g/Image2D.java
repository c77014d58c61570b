// Stand-in for the JSR-184 (M3G) API (renders nothing): Image2D, holding the real image.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    final Image image;

    public Image2D(int format, Object image) {
        this.image = (Image) image;
    }
}
