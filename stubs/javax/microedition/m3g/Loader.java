// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Loader; renders nothing.
// An image name gives a real Image2D made from the resource (RGBA when the image has any
// transparent pixel, else RGB). Scene files (".m3g") are not shipped: such a name gives a
// plain World whose find(id) makes the meshes the caller looks up (see World).
package javax.microedition.m3g;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (name.toLowerCase().endsWith(".m3g")) {
            World world = new World();
            world.scene = true;
            return new Object3D[] { world };
        }
        Image image;
        try {
            image = Image.createImage(name);
        } catch (RuntimeException e) {
            throw new IOException("cannot load " + name + ": " + e);
        }
        return new Object3D[] { new Image2D(hasAlpha(image) ? Image2D.RGBA : Image2D.RGB, image) };
    }

    private static boolean hasAlpha(Image image) {
        int w = image.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] >>> 24) != 0xFF) {
                    return true;
                }
            }
        }
        return false;
    }
}
