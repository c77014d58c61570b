// Stand-in for the JSR-184 (M3G) API (renders nothing): Loader. An image resource gives a real
// Image2D; the scene files (.m3g) are not shipped, so a scene name gives a World that holds
// what the game looks up in it.
package javax.microedition.m3g;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public class Loader {
    public static Object3D[] load(String name) throws IOException {
        if (name.endsWith(".m3g"))
            return new Object3D[] { new World() };
        return new Object3D[] { new Image2D(Image2D.RGBA, Image.createImage(name)) };
    }
}
