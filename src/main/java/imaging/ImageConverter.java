/*
 * Static helpers that grayscale an image through BitmapUtils and scale it to BitmapUtils' current
 * print width.
 */
package imaging;

import android.graphics.Bitmap;

import printer.BitmapUtils;

/**
 * The image screen's preview: grayscale, and fitted to the print width that BitmapUtils keeps.
 */
public final class ImageConverter {

    private ImageConverter() {
    }

    public static Bitmap toGrayscale(Bitmap b) {
        return BitmapUtils.convert(b);
    }

    /** Scales the image, up or down, to the print width. */
    public static Bitmap fitToPageWidth(Bitmap b) {
        int width = BitmapUtils.getPrintWidth();
        // Height keeps the aspect by integer division and never drops below 1. For example, 100 x
        // 60 at width 384 gives 60 * 384 / 100 = 230.
        return Bitmap.createScaledBitmap(b, width, Math.max(1, b.getHeight() * width / b.getWidth()), true);
    }

    /** Scales down only an image wider than the print width. */
    public static Bitmap fitToPrinterWidth(Bitmap b) {
        // Returns the same instance when the image already fits, so callers must not assume a
        // copy.
        return b.getWidth() > BitmapUtils.getPrintWidth() ? fitToPageWidth(b) : b;
    }
}
