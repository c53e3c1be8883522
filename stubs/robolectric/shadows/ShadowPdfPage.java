// Host stand-in, for Robolectric only: a page of ShadowPdfRenderer's document, drawn with Apache
// PDFBox over the bitmap's pixels.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(className = "android.graphics.pdf.PdfRenderer$Page")
public class ShadowPdfPage {

    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.index = index;
    }

    void open(PDDocument document, int index) {
        this.document = document;
        this.index = index;
    }

    private PDRectangle box() {
        return document.getPage(index).getCropBox();
    }

    /** In points, as the platform gives it. */
    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /** Draws the page scaled to the whole bitmap, over what the bitmap holds, within the clip. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // Transform and render mode are ignored here, and the page always fills the whole bitmap;
        // the platform applies the transform and throws for bitmaps that are not ARGB_8888.
        int w = destination.getWidth();
        int h = destination.getHeight();
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = layer.createGraphics();
        // PDFBox clears the page with the background colour: transparent keeps the bitmap's pixels
        graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
        new PDFRenderer(document).renderPageToGraphics(index, graphics, w / box().getWidth(), h / box().getHeight());
        graphics.dispose();

        Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] page = layer.getRGB(0, 0, w, h, null, 0, w);
        for (int y = Math.max(0, clip.top); y < Math.min(h, clip.bottom); y++) {
            for (int x = Math.max(0, clip.left); x < Math.min(w, clip.right); x++) {
                pixels[y * w + x] = over(page[y * w + x], pixels[y * w + x]);
            }
        }
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** The source pixel laid over the destination pixel (ARGB, not premultiplied). */
    private static int over(int src, int dst) {
        int sa = src >>> 24;
        int da = dst >>> 24;
        int a = sa + da * (255 - sa) / 255;
        if (a == 0) {
            return 0;
        }
        int argb = a << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int s = (src >> shift) & 0xFF;
            int d = (dst >> shift) & 0xFF;
            argb |= ((s * sa + d * da * (255 - sa) / 255) / a) << shift;
        }
        return argb;
    }

    /**
     * Does nothing here; after the platform's close, the page's methods throw and another page may
     * be opened.
     */
    @Implementation
    protected void close() {
    }
}
