/*
 * Opens a PDF file with the platform PdfRenderer and turns single pages into bitmaps. The
 * constructor validates the path and opens a file descriptor and renderer, recording the outcome
 * in status: 1 for a null path, 2 for an empty one, 3 for a missing file, 4 when opening fails.
 * renderPage renders a page, then trimAndScale cuts rows and columns of zero pixels, and
 * cropTopBottom and cropLeftRight cut opaque white ones. renderPageUncropped returns the raw
 * render. Both render methods reuse the single page field and close the previous page first.
 * close() releases page, renderer and descriptor.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import logging.Logger;

import java.io.File;
import java.util.Arrays;

public class PdfPageRenderer {

    private Context context;
    private String path;
    private int status = 0;  // 0 = Ok
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private PdfRenderer.Page page; // current page
    private int pageCount = 0;  // total pages
    private int currentIndex = -1;

    /**
     * renderMode picks the pixel multiplier in renderPage and, together with quality, whether
     * trimAndScale pads the width. renderPage always draws with RENDER_MODE_FOR_PRINT.
     */
    private int renderMode = PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY;
    /**
     * Has an effect only when it equals 4 and renderMode equals RENDER_MODE_FOR_DISPLAY.
     */
    private int quality = 1;

    /**
     * Only an existing file reaches openDocument. Every other path leaves renderer null, and the
     * render methods use renderer without a null check, so callers need getStatus() to be 0 before
     * rendering.
     */
    public PdfPageRenderer(Context context, String path) {
        Logger.logEntry();
        this.context = context;
        if (path == null) {
            status = 1;
        } else if (path.isEmpty()) {
            status = 2;
        } else {
            File file = new File(path);
            Logger.log("PDF File : " + path);
            if (!file.exists()) {
                Logger.log("PDF File not exits: " + path);
                status = 3;
            } else {
                this.path = path;
                openDocument();
            }
        }
    }


    /**
     * Finds the box of non-zero pixels with the same four scans as BitmapTrimmer.trimBorders and
     * cuts it out as a sub-bitmap. It returns null when every pixel is 0.
     */
    private static Bitmap trimAndScale(Bitmap bitmap, boolean scale) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        int[] blank  = new int [w];
        int[] check = new int [w];
        Arrays.fill(blank, 0);

        int top = 0;
        int bottom = h;
        int left = 0;
        int right = w;

        for (int i = 0;i < h;i++) {
            bitmap.getPixels(check, 0, w, 0, i, w, 1);
            if (!Arrays.equals(blank, check)) {
                top = i;
                break;
            }
        }
        for (int i = h-1;i >= top;i--) {
            bitmap.getPixels(check, 0, w, 0, i, w, 1);
            if (!Arrays.equals(blank, check)) {
                bottom = i;
                break;
            }
        }
        int[] blankc  = new int [h];
        int[] checkc = new int [h];

        Arrays.fill(blankc, 0);

        for (int j = 0;j < w;j++) {
            bitmap.getPixels(checkc, 0, 1, j, 0, 1, h);
            if (!Arrays.equals(blankc, checkc)){
                left = j;
                break;
            }
        }

        for (int j = w-1;j >= left;j--) {
            bitmap.getPixels(checkc, 0, 1, j, 0, 1, h);
            if (!Arrays.equals(blankc, checkc)){
                right = j;
                break;
            }
        }

        int new_h =  bottom - top + 1;
        int new_w = right - left + 1;
        if (new_w <= 0 || new_w > w || new_h > h || new_h <= 0) {
            Logger.log("returning null h : " + new_h + ", height : " + h);
            Logger.log("returning null w : " + new_w + ", width : " + w);
            return null;
        }
        Logger.log("w : " + w + ", new w : " + new_w + ", h : " + h + ", left : " + left + ", right : " + right);
        Bitmap bitmap1 = Bitmap.createBitmap( bitmap, left, top, new_w, new_h);


        // No pixel is resized here. The trimmed image is drawn at the origin of a white RGB_565
        // bitmap whose width snaps to 832, 576 or 384, so extra width is filled white on the right
        // and a smaller width clips the rightmost columns. Example: new_w 600 gives v 576 and
        // drops 24 columns; 820 gives 832 and adds 12 white columns; 300 stays 300.
        if (scale) {
            int v = new_w;
            if (new_w > 800) {
                v = 832;
            } else if (new_w > 550) {
                v = 576;
            } else if (new_w > 350) {
                v = 384;
            }

            // white background
            int new_width = v;
            int new_height = new_h;

            Logger.log("w : " + w + ", new w : " + v + ", h : " + h + ", left : " + left + ", right : " + right);

            Bitmap modifiedBitmap = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(modifiedBitmap);
            modifiedBitmap.eraseColor(Color.WHITE);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            return modifiedBitmap;
        }
        return bitmap1;
    }

    /**
     * Same as BitmapTrimmer.cropTopBottom: opaque white rows are cut from top and bottom, and an
     * all-white bitmap yields null.
     */
    private static Bitmap cropTopBottom(Bitmap bitmap) {
        Logger.logEntry();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int top = 0;
        int bottom = h;
        int[] blank  = new int [w];
        int[] check = new int [w];
        Arrays.fill(blank, 0xffffffff);

        for (int i = 0;i < h;i++) {
            bitmap.getPixels(check, 0, w, 0, i, w, 1);
            if (!Arrays.equals(blank, check)) {
                Logger.log("Breaking Top : " + i);
                top = i;
                break;
            }
        }
        for (int i = h-1;i >= top;i--) {
            bitmap.getPixels(check, 0, w, 0, i, w, 1);
            if (!Arrays.equals(blank, check)) {
                Logger.log("Breaking Bottom : " + i);
                bottom = i;
                break;
            }
        }

        int new_h =  bottom - top + 1;
        Logger.log("w : " + w + ", h : " + h + ", new height : " + new_h + " top : " + top + ", bottom : " + bottom);

        if (new_h > h || new_h <= 0) {
            Logger.log("returning null h : " + new_h + ", height : " + h);
            return null;
        }
        Bitmap modifiedBitmap = Bitmap.createBitmap( bitmap, 0, top, w, new_h);

        return modifiedBitmap;
    }

    /**
     * Same as BitmapTrimmer.cropLeftRight, applied to columns of opaque white.
     */
    private static Bitmap cropLeftRight(Bitmap bitmap) {
        Logger.logEntry();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int left = 0;
        int right = w;
        int [] blankc  = new int [h];
        int [] checkc = new int [h];
        Arrays.fill(blankc, 0xffffffff);

        for (int j = 0;j < w;j++) {
            bitmap.getPixels(checkc, 0, 1, j, 0, 1, h);
            if (!Arrays.equals(blankc, checkc)){
                left = j;
                break;
            }
        }

        for (int j = w-1;j >= left;j--) {
            bitmap.getPixels(checkc, 0, 1, j, 0, 1, h);
            if (!Arrays.equals(blankc, checkc)){
                right = j;
                break;
            }
        }

        int new_w = right - left + 1;
        Logger.log("w : " + w + ", new w : " + new_w + ", h : " + h + ", left : " + left + ", right : " + right);

        if (new_w <= 0 || new_w > w) {
            Logger.log("returning null w : " + new_w + ", width : " + w);
            return null;
        }

        Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap, left, 0, new_w, h);

        return modifiedBitmap;
    }



    private void openDocument() {
        Logger.logEntry();
        if (status != 0) {
            return;
        }

        // pageCount is read only after the renderer opened, so it stays 0 when opening fails and
        // status becomes 4.
        if (openRenderer()) {
            pageCount = renderer.getPageCount();
        } else {
            status = 4;
        }
    }


    /**
     * Any exception from opening the descriptor or building the PdfRenderer is caught, including a
     * file PdfRenderer cannot parse. close() then releases whatever did open before false is
     * returned.
     */
    private boolean openRenderer() {
        Logger.log(path);
        File file = new File(path);
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (descriptor != null) {
                renderer = new PdfRenderer(descriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("openRenderer fails");
            close();
            return false;
        }
        Logger.log("openRenderer ok");
        return true;
    }


    public int getPageCount() {
        return pageCount;
    }

    /**
     * Closes the open page, the renderer and the file descriptor. Render calls need a new instance
     * after this.
     */
    public void close() {
        // The page is closed before its renderer, and the renderer before the descriptor it reads.
        // An exception skips the remaining steps. Fields are nulled, so a repeated call skips
        // resources already closed.
        try {
            if (page != null) {
                page.close();
                page = null;
            }
            if (renderer != null) {
                renderer.close();
                renderer = null;
            }
            if (descriptor != null) {
                descriptor.close();
                descriptor = null;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public int getStatus() {
        return status;
    }

    /*
    Render page as bitmap and cut blank border
     */
    public Bitmap renderPage(int index) {

        // Only the upper bound is checked here. A negative index reaches openPage, and its
        // exception is caught below, which returns null.
        if (renderer.getPageCount() <= index) {
            return null;
        }

        // PdfRenderer allows one open page at a time, so the previous page must be closed before
        // openPage.
        if (page != null) {
            page.close();
        }

        Bitmap b;
        try {
            page = renderer.openPage(index);
            Logger.log("Page Width in pt: " + page.getWidth());
            Logger.log("Page Height pt : " + page.getHeight());

            // The page size in points is multiplied by m when renderMode is at least
            // RENDER_MODE_FOR_DISPLAY, and otherwise used 1:1. The casts truncate. Example: a 100
            // by 200 point page gives 282 by 564 pixels.
            double m = 1;
            if (renderMode >= PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) {
                m = 2.823529412d;
            }
            int width = (int) (page.getWidth() * m);
            int height = (int) (page.getHeight() * m);
            Logger.log("Page Width in px: " + width);
            Logger.log("Page Height px : " + height);

            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Null transform and clip make the page fill the whole bitmap.
            page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        } catch(OutOfMemoryError err) {
            Logger.logError("Out Of Memory Error");
            return null;
        } catch(Exception e) {
            Logger.logException(e);
            return null;
        }

        Logger.log("0 page image W : " + b.getWidth() + " ; h : " + b.getHeight());
        Logger.log("0 page image W : " + b.getWidth() + " ; h : " + b.getHeight());
        Bitmap b1 = null;
        boolean scale = false;
        if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && quality == 4) {
            scale = true;
        }
        // Zero-pixel margins are cut first, then white rows, then white columns. A null from any
        // stage skips the rest, and renderPage returns null.
        b1 = trimAndScale(b, scale);
        if (b1 != null) {
            Logger.log("1 page image W : " + b1.getWidth() + " ; h : " + b1.getHeight());
            b1 = cropTopBottom(b1);
        }
        if (b1 != null) {
            Logger.log("2 page image W : " + b1.getWidth() + " ; h : " + b1.getHeight());
            b1 = cropLeftRight(b1);
        }
        return b1;
    }


    /*
    Render page as bitmap without cutting blank borders
     */
    public Bitmap renderPageUncropped(int index) {
        Logger.logEntry();
        if (renderer.getPageCount() <= index) {
            return null;
        }

        if (page != null) {
            page.close();
        }

        Bitmap b;
        try {
            page = renderer.openPage(index);
            Logger.log("Page Width in pt: " + page.getWidth());
            Logger.log("Page Height pt : " + page.getHeight());


            // Unlike renderPage, the multiplier applies in every render mode, the page is drawn
            // with RENDER_MODE_FOR_DISPLAY, and no margin is cut.
            double m = 2.823529412d;
            int width = (int) (page.getWidth() * m);
            int height = (int) (page.getHeight() * m);
            Logger.log("Page Width in px: " + width);
            Logger.log("Page Height px : " + height);

            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } catch(Exception e) {
            Logger.logException(e);
            return null;
        }

        Logger.log("0 page image W : " + b.getWidth() + " ; h : " + b.getHeight());

        return b;
    }


    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
