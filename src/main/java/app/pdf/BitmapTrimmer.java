/*
 * Trims empty margins from rendered page bitmaps through three static methods that share no state.
 * trimBorders counts a row or column as empty when every pixel is 0, and redraws the remaining
 * rectangle onto a new white RGB_565 bitmap. cropTopBottom and cropLeftRight count a row or column
 * as empty when every pixel is opaque white (0xffffffff), and return a sub-bitmap of the source.
 * Each returns null when the bitmap holds no pixel other than its empty value.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import logging.Logger;

import java.util.Arrays;

public class BitmapTrimmer {

    /**
     * Each row is read whole into check and compared with blank, so a single non-zero pixel makes
     * the row count as content. Example: a 100x50 bitmap whose non-zero pixels span rows 10 to 39
     * and columns 5 to 94 gives top 10, bottom 39, left 5, right 94 and a 90x30 result.
     */
    public static Bitmap trimBorders(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int top = 0;
        int bottom = h;
        int left = 0;
        int right = w;
        int [] blank  = new int [w];
        int [] check = new int [w];

        Arrays.fill(blank, 0);

        for (int i = 0;i < h;i++) {
            bitmap.getPixels(check, 0, w, 0, i, w, 1);
            if (!Arrays.equals(blank, check)){
                top = i;
                break;
            }
        }
        // This scan stops at top, so a single row of content gives a height of 1. Only a fully
        // blank bitmap leaves bottom at h: top is 0 and the new height comes out as h + 1, which
        // the check below rejects.
        for (int i = h-1;i >= top;i--) {
            bitmap.getPixels(check, 0, w, 0, i, w, 1);
            if (!Arrays.equals(blank, check)){
                bottom = i;
                break;
            }
        }
        int [] blankc  = new int [h];
        int [] checkc = new int [h];

        Arrays.fill(blankc, 0);

        // A stride of 1 with a width of 1 makes getPixels fill checkc with the h pixels of column
        // j, from top to bottom.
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


        // white background
        int new_width = Math.min(new_w, w- left);
        int new_height = Math.min(new_h, h - top);
        // RGB_565 has no alpha channel, so the source is composited over the white fill and pixels
        // with zero alpha inside the kept rectangle come out white. Drawing at (-left, -top) puts
        // source pixel (left, top) at the origin, and the canvas clips everything past the new
        // size.
        Bitmap modifiedBitmap = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(modifiedBitmap);
        modifiedBitmap.eraseColor(Color.WHITE);
        canvas.drawBitmap(bitmap, -left, -top, null);
        return modifiedBitmap;
    }

    /**
     * Runs the same row scans as trimBorders, but against opaque white, then cuts the rows with
     * createBitmap instead of redrawing. Example: height 200 with white rows 0 to 19 and 180 to
     * 199 gives top 20, bottom 179 and a height of 160.
     */
    public static Bitmap cropTopBottom(Bitmap bitmap) {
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
     * Works like cropTopBottom but on columns: each column of h pixels is compared with opaque
     * white, and an all-white bitmap gives new_w of w + 1 and a null result.
     */
    public static Bitmap cropLeftRight(Bitmap bitmap) {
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
}
