// Stand-in for the Android Image Cropper library's crop screen: it shows the source image in a
// CropImageView and, on Crop, writes the selected part to a PNG file in the cache and returns its
// URI; a failure returns result code 204 with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(v -> finishWithCrop());
        cropView = new CropImageView(this);
        layout.addView(cropButton);
        layout.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(layout);

        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            cropView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithCrop() {
        // Each crop overwrites one PNG file here; the library by default writes a fresh temporary
        // JPEG file instead.
        File out = new File(getCacheDir(), "cropped.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            cropView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out)));
        finish();
    }

    private void finishWithError(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
