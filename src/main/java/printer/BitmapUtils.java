/*
 * Static image preparation around a single process-wide print width. process chains the steps in a
 * fixed order: first the image is laid on white, then turned to grayscale, then given exactly the
 * kept width.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Prepares images for the printer: white ground, grayscale, and exactly the print width in dots.
 * NetworkPrinter.setPrintWidth keeps the width here in step with its own.
 */
public final class BitmapUtils {

    /**
     * Starts at 384 dots and is shared by every caller, so a change affects all later process
     * calls.
     */
    private static int printWidth = 384;

    private BitmapUtils() {
    }

    public static void setPrintWidth(int width) {
        printWidth = width;
    }

    public static int getPrintWidth() {
        return printWidth;
    }

    /**
     * Weighted sum with weights totalling 1000, so the result stays within 0..255. White gives
     * 255, and pure red gives 255 * 299 / 1000 = 76.
     */
    static int luminance(int pixel) {
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    /** An ARGB_8888 copy with transparent pixels laid on white. */
    public static Bitmap normalize(Bitmap b) {
        Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        // The source is drawn at its own size over white, so any partly transparent pixel is
        // blended into white and the result is fully opaque.
        canvas.drawBitmap(b, 0, 0, null);
        return out;
    }

    /** The grayscale of the image, each pixel's luminance in all three channels. */
    public static Bitmap convert(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] pixels = new int[w * h];
        b.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int y = luminance(pixels[i]);
            // Alpha is carried over unchanged, so transparent pixels stay transparent unless the
            // bitmap was normalized first.
            pixels[i] = Color.argb(Color.alpha(pixels[i]), y, y, y);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Gives a bitmap exactly width dots wide. A wider image is scaled down keeping its aspect; a
     * narrower one is placed on white at the left (mode 0), centre (1) or right (2).
     */
    public static Bitmap resize(Bitmap b, int width, int mode, boolean filter) {
        int w = b.getWidth();
        int h = b.getHeight();
        if (w > width) {
            // Scaling keeps the aspect with integer division and at least 1 row. For example, 600
            // x 300 at width 384 gives 300 * 384 / 600 = 192 rows.
            return Bitmap.createScaledBitmap(b, width, Math.max(1, h * width / w), filter);
        }
        if (w == width) {
            // An exact fit returns the same instance, not a copy.
            return b;
        }
        // Any mode other than 1 or 2 places the image at the left. For example, 100 dots centred
        // in 384 start at (384 - 100) / 2 = 142.
        int left = mode == 1 ? (width - w) / 2 : mode == 2 ? width - w : 0;
        Bitmap out = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(b, left, 0, null);
        return out;
    }

    /** Null for null; else the image on white, in grayscale and centred at the kept width. */
    public static Bitmap process(Bitmap b) {
        if (b == null) {
            return null;
        }
        // normalize runs first so transparent areas are already white when luminance is taken, and
        // the white padding from resize then matches the background.
        return resize(convert(normalize(b)), printWidth, 1, true);
    }
}
