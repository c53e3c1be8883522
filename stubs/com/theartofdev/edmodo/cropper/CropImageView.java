// Stand-in for the Android Image Cropper library's crop view: it shows the image, a drag across it
// selects the crop rectangle, and getCroppedImage cuts that rectangle out (the whole image while
// nothing is selected).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private final Paint framePaint = new Paint();
    private Bitmap bitmap;
    private final Rect crop = new Rect();
    private float startX, startY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.RED);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        crop.setEmpty();
        super.setImageBitmap(bm);
    }

    /** Maps a point of the view to the bitmap, clamped to its bounds. */
    private float[] toBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] p = {x - getPaddingLeft(), y - getPaddingTop()};
        inverse.mapPoints(p);
        p[0] = Math.max(0, Math.min(bitmap.getWidth(), p[0]));
        p[1] = Math.max(0, Math.min(bitmap.getHeight(), p[1]));
        return p;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] p = toBitmap(event.getX(), event.getY());
        // Each touch starts a new rectangle at its own point; the library's crop window is moved
        // or resized by dragging instead.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = p[0];
            startY = p[1];
        }
        crop.set(Math.round(Math.min(startX, p[0])), Math.round(Math.min(startY, p[1])),
                Math.round(Math.max(startX, p[0])), Math.round(Math.max(startY, p[1])));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!crop.isEmpty()) {
            RectF frame = new RectF(crop);
            getImageMatrix().mapRect(frame);
            frame.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(frame, framePaint);
        }
    }

    public Bitmap getCroppedImage() {
        // Gives back the loaded bitmap itself when nothing was dragged; the library always shows a
        // crop window and cuts the image to it.
        if (crop.isEmpty()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
