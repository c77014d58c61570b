// Stand-in for the JSR-184 (M3G) API class javax.microedition.m3g.Image2D; renders nothing.
// It does hold a real image: format, width, height and the pixels, copied from a
// javax.microedition.lcdui.Image into the bytes of the format (row by row, top first).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    final byte[] pixels;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        if (format < ALPHA || format > RGBA) {
            throw new IllegalArgumentException("format " + format);
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("not an Image");
        }
        Image img = (Image) image;
        this.format = format;
        width = img.getWidth();
        height = img.getHeight();
        int[] argb = new int[width * height];
        img.getRGB(argb, 0, width, 0, 0, width, height);
        int bpp = bytesPerPixel(format);
        pixels = new byte[argb.length * bpp];
        for (int i = 0, p = 0; i < argb.length; i++) {
            int a = (argb[i] >>> 24) & 0xFF;
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;
            int lum = (r + g + b) / 3;
            switch (format) {
            case ALPHA:
                pixels[p++] = (byte) a;
                break;
            case LUMINANCE:
                pixels[p++] = (byte) lum;
                break;
            case LUMINANCE_ALPHA:
                pixels[p++] = (byte) lum;
                pixels[p++] = (byte) a;
                break;
            default:
                pixels[p++] = (byte) r;
                pixels[p++] = (byte) g;
                pixels[p++] = (byte) b;
                if (format == RGBA) {
                    pixels[p++] = (byte) a;
                }
            }
        }
    }

    static int bytesPerPixel(int format) {
        switch (format) {
        case ALPHA:
        case LUMINANCE:
            return 1;
        case LUMINANCE_ALPHA:
            return 2;
        case RGB:
            return 3;
        default:
            return 4;
        }
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
