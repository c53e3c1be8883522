/*
 * Thresholds ARGB pixels into one 0 or 1 byte per dot, using BitmapUtils' luminance.
 */
package printer;

/**
 * Turns ARGB pixels into one byte per dot for the ESC/POS encoders.
 */
final class PixelConverter {

    private PixelConverter() {
    }

    /** bits[i] is 1 where pixel i is dark (luminance below half) and 0 where it is light. */
    static void toBitArray(int[] pixels, int w, int h, byte[] bits) {
        // bits must hold at least w * h entries. The cut-off is strict, so luminance 127 gives 1
        // and 128 gives 0.
        for (int i = 0; i < w * h; i++) {
            bits[i] = (byte) (BitmapUtils.luminance(pixels[i]) < 128 ? 1 : 0);
        }
    }
}
