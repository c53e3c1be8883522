/*
 * Screen that receives a shared image, shows it beside a print-ready preview, and sends that
 * preview to the network printer through the PrintActivity base. onCreate checks the print
 * allowance, the printer address and the printer type in that order, and stops with a dialog at
 * the first failing check before any view is wired. Otherwise the shared image is decoded into
 * originalBitmap, and auto-trim, crop, the auto-fit toggle and restore each rebuild workingBitmap,
 * which both the grayscale preview and showPrintingMessage use. trimmedBitmap and isTrimmed record
 * a trimmed or cropped result, so the auto-fit toggle can rebuild from it instead of from the
 * original.
 */
package com.selneno.netprintservice;

import logging.Logger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import app.pdf.BitmapTrimmer;
import app.printer.PrintActivity;
import imaging.ImageConverter;

public class IntentImageHandler extends PrintActivity {

    private ImageView asIsPreview, grayscalePreview;
    private TextView asIsSizeView, printSizeView;

    /**
     * The decoded shared image; restore and the untrimmed auto-fit path rebuild from it.
     */
    private Bitmap originalBitmap;
    /**
     * The fitted image shown in the preview and sent to the printer; while it is null, printing
     * only shows the not-readable toast.
     */
    private Bitmap workingBitmap;
    /**
     * Holds the image right after a trim or crop, before any later width fitting, so turning
     * auto-fit off can start again from it.
     */
    private Bitmap trimmedBitmap;
    // 0 = left, 1 = center, 2 = right
    private int alignMode = 0;
    /**
     * True after a successful trim or crop, and false again after restore; it chooses which source
     * onAutoFitChanged rebuilds from.
     */
    private boolean isTrimmed = false;

    /**
     * Accepts only SEND or VIEW intents whose MIME type starts with "image/". It prefers the
     * EXTRA_STREAM Uri and falls back to the intent data. Any other intent leaves imageUri null,
     * so nothing is decoded and both bitmaps stay null.
     */
    private void loadSharedImage(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Uri imageUri = null;
        if(null == action){
            Logger.debug(" INTENT NULL ???");
            return;
        }
        if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW)) {
            if (type != null) {
                if (type.startsWith("image/")) {
                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri == null) {
                        imageUri = intent.getData();
                    }
                    Logger.debug("Image URI : " + imageUri);
                }
            }
        }

        if(null != imageUri){
            // The as-is preview loads straight from the Uri; the decoded bitmap below is used only
            // for the size label and the print preview.
            asIsPreview.setImageURI(imageUri);
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                // decodeStream returns null for content it cannot decode; in that case the size
                // label and the preview are not updated.
                originalBitmap = BitmapFactory.decodeStream(inputStream);
                if(null != originalBitmap){
                    // The label shows width then height, for example "1200 x 800".
                    asIsSizeView.setText( originalBitmap.getWidth() + " x " + originalBitmap.getHeight());
                    updatePreviewFromOriginal();
                }
            } catch (FileNotFoundException e) {
                showErrorDialog("File not Found");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                showErrorDialog("Low Memory");
            }
        }
    }

    /**
     * Closes the screen after printing only when the auto-cut setting is on.
     */
    private void finishIfAutoCut(){
        if(app.isAutoCut()){
            finish();
        }
    }

    /**
     * Used when the print allowance is used up: opens the PrintManager screen and closes this one.
     */
    private void onDemoOk(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent preferencesActivity = new Intent(this, PrintManager.class);
        startActivity(preferencesActivity);
        finish();
    }

    private void onDemoCancel(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * Restore runs only after confirmation; restoreOriginal returns Void so that it fits the
     * Callable the dialog expects.
     */
    private void onRestoreClicked(View v) {
        Callable<Void> algOK = () -> restoreOriginal();
        app.showConfirmDialog(this, getString(R.string.restore_original_image), algOK);
    }

    /**
     * Stores the new setting first, because the rebuild below reads it back through
     * app.isAutoFitPageWidth(). Trimmed images rebuild from the current working image or from
     * trimmedBitmap, while untrimmed ones rebuild from the original.
     */
    private void onAutoFitChanged(CompoundButton buttonView, boolean isChecked) {
        app.setAutoFitPageWidth(isChecked);

        if(isTrimmed){

            if(app.isAutoFitPageWidth()) {
                workingBitmap = ImageConverter.fitToPageWidth(workingBitmap);
            }else{
                // Turning auto-fit off goes back to the trimmed snapshot, because the current
                // working image may already be widened to the page width.
                workingBitmap = Bitmap.createBitmap(trimmedBitmap);
            }

            updatePreviewFromWorking();

        }else{
            updatePreviewFromOriginal();
        }
    }

    /**
     * Does work only when the mode changes. It swaps the three icons so that only the chosen one
     * is shown as selected, and stores the mode so later prints use it; the center and right
     * handlers below follow the same pattern.
     */
    private void onAlignLeftClicked(ImageView ivLeft, ImageView ivCenter, ImageView ivRight, View v) {
        if(alignMode != 0) {
            alignMode = 0;
            ivLeft.setImageResource(R.drawable.ic_left_align_sel);
            ivCenter.setImageResource(R.drawable.ic_center_align);
            ivRight.setImageResource(R.drawable.ic_right_align);
            app.setImageAlign(alignMode);
        }
    }

    private void onAlignCenterClicked(ImageView ivLeft, ImageView ivCenter, ImageView ivRight, View v) {
        if(alignMode != 1) {
            alignMode = 1;
            ivLeft.setImageResource(R.drawable.ic_left_align);
            ivCenter.setImageResource(R.drawable.ic_center_align_sel);
            ivRight.setImageResource(R.drawable.ic_right_align);
            app.setImageAlign(alignMode);
        }
    }

    private void onAlignRightClicked(ImageView ivLeft, ImageView ivCenter, ImageView ivRight, View v) {
        if(alignMode != 2) {
            alignMode = 2;
            ivLeft.setImageResource(R.drawable.ic_left_align);
            ivCenter.setImageResource(R.drawable.ic_center_align);
            ivRight.setImageResource(R.drawable.ic_right_align_sel);
            app.setImageAlign(alignMode);
        }
    }

    /**
     * Sends the user to the PrintManager screen to set a printer address, then closes this screen.
     */
    private void onPrinterIpMissingOk(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent imageSettings = new Intent(this, PrintManager.class);
        startActivity(imageSettings);
        finish();
    }

    private void onGraphicsUnsupportedOk(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent imageSettings = new Intent(this, PrintManager.class);
        startActivity(imageSettings);
        finish();
    }

    private void onPrintClicked(View v) {
        checkLicenseAndConnect();
    }

    private void onAutoPrintChanged(CompoundButton buttonView, boolean isChecked) {
        app.setAutoPrint(isChecked);
    }

    /**
     * Trimming is confirmed first; the lambda returns null only to satisfy Callable<Void>.
     */
    private void onAutoTrimClicked(View v) {
        Callable<Void> algOK = () -> {
            autoTrim();
            return null;
        };
        app.showConfirmDialog(this, getString(R.string.trim_whitespace), algOK);
    }

    /**
     * Writes the working image to a file and hands its file Uri to the crop activity, whose result
     * comes back in onActivityResult. A null path, which also covers a null workingBitmap because
     * the NullPointerException is caught in saveTempPng, stops before the crop starts.
     */
    private void onCropClicked(View v){
        String path = saveTempPng(workingBitmap);
        if (path == null) {
            return;
        }
        Uri uri = Uri.fromFile(new File(path));
        CropImage.activity(uri).start(this);
    }

    /**
     * Always writes to the same "ti.png" in the app's files directory, so each crop overwrites the
     * previous temporary image.
     */
    private String saveTempPng(Bitmap bitmap){

        String path = getFilesDir().getAbsolutePath();
        String fileName = "ti.png";
        path = path + "/" + fileName;

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(path);

            // PNG is lossless, so the crop starts from exactly the pixels in the preview.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // null when the image could not be written, so no stale file is cropped
        return path;
    }

    /**
     * Refits the current working image to the page width or the printer width, as the setting
     * says, then converts it to grayscale and refreshes the preview and the size label. Each call
     * works on the already processed workingBitmap, not on the original.
     */
    private void updatePreviewFromWorking(){
        if(app.isAutoFitPageWidth()){
            workingBitmap = ImageConverter.fitToPageWidth(workingBitmap);
        }else{
            workingBitmap = ImageConverter.fitToPrinterWidth(workingBitmap);
        }

        workingBitmap = ImageConverter.toGrayscale(workingBitmap);
        grayscalePreview.setImageBitmap(workingBitmap);
        printSizeView.setText(workingBitmap.getWidth() + " x " + workingBitmap.getHeight());
    }

    /**
     * Always rebuilds from originalBitmap, discarding any trim or crop. Does nothing while no
     * shared image has been decoded.
     */
    private void updatePreviewFromOriginal(){
        if(null == originalBitmap){
            return;
        }
        if(app.isAutoFitPageWidth()){
            workingBitmap = ImageConverter.fitToPageWidth(originalBitmap);
        }else{
            workingBitmap = ImageConverter.fitToPrinterWidth(originalBitmap);
        }
        workingBitmap = ImageConverter.toGrayscale(workingBitmap);
        grayscalePreview.setImageBitmap(workingBitmap);
        printSizeView.setText(workingBitmap.getWidth() + " x " + workingBitmap.getHeight());
    }

    /**
     * Runs three trimming passes in order (borders, then top and bottom, then left and right).
     * Each pass runs only while the previous result is non-null. The snapshot, the preview refresh
     * and the trimmed flag change only when the final result is non-null; otherwise workingBitmap
     * is left null.
     */
    private void autoTrim() {
        if(null != workingBitmap){
            Logger.debug("0 page image W : " + workingBitmap.getWidth() + " ; h : " + workingBitmap.getHeight());
            workingBitmap = BitmapTrimmer.trimBorders(workingBitmap);
        }
        if(null != workingBitmap) {
            Logger.debug("1 page image W : " + workingBitmap.getWidth() + " ; h : " + workingBitmap.getHeight());
            workingBitmap = BitmapTrimmer.cropTopBottom(workingBitmap);
        }
        if(null != workingBitmap) {
            Logger.debug("2 page image W : " + workingBitmap.getWidth() + " ; h : " + workingBitmap.getHeight());
            workingBitmap = BitmapTrimmer.cropLeftRight(workingBitmap);
        }

        if(null != workingBitmap) {
            trimmedBitmap = Bitmap.createBitmap(workingBitmap);
            updatePreviewFromWorking();
            isTrimmed = true;
        }
    }

    /**
     * Clears the trimmed flag before rebuilding, so that a later auto-fit toggle also works from
     * the original.
     */
    private Void restoreOriginal(){
        isTrimmed = false;
        updatePreviewFromOriginal();
        return null;
    }

    @Override
    public void onPrintReady() {
        // Finishing must happen on the UI thread, so the call is posted there.
        runOnUiThread(() -> finishIfAutoCut());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode){

            // Handles the crop result started by onCropClicked. On success the cropped file is
            // decoded and becomes both the working image and the trimmed snapshot, then it is
            // fitted to the current width setting.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImageView.CropResult result = CropImage.getActivityResult(intent);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    try (InputStream inputStream = getContentResolver().openInputStream(resultUri)) {
                        // If the cropped file cannot be decoded, workingBitmap becomes null, and a
                        // later print shows the not-readable toast.
                        workingBitmap = BitmapFactory.decodeStream(inputStream);
                        if(null != workingBitmap){
                            trimmedBitmap = Bitmap.createBitmap(workingBitmap);
                            isTrimmed = true;

                            if(app.isAutoFitPageWidth()) {
                                workingBitmap = ImageConverter.fitToPageWidth(workingBitmap);
                            }else{
                                workingBitmap = ImageConverter.fitToPrinterWidth(workingBitmap);
                            }

                            grayscalePreview.setImageBitmap(workingBitmap);
                            printSizeView.setText(workingBitmap.getWidth() + " x " + workingBitmap.getHeight());
                        }

                    } catch (FileNotFoundException e) {
                        showErrorDialog("File not Found");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e){
                        showErrorDialog("Low Memory");
                    }
                }
                else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                    // This result code carries an error on the crop result; it is only logged.
                    Exception error = result.getError();
                    Logger.logException(error);
                }
                break;

                default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_receiver);

        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }

        // Orientation is locked so that a rotation does not recreate the activity and drop the
        // bitmaps held in fields.
        PrintActivity.lockOrientation(this);

        Logger.setDebug(false);
        Logger.trace();

        initialize();

        // When the print allowance is used up, OK opens PrintManager and Cancel closes this
        // screen; both handlers finish the activity.
        if (!app.canPrint()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name);
            adb.setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(R.string.demo_complete, app.getPrintCount()))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> onDemoOk(dialog, id))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> onDemoCancel(dialog, id));
            AlertDialog ad = adb.create();
            ad.show();
            return;
        }

        if (app.isInvalidPrinterAddress()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name);
            adb.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_ip_not_set)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> onPrinterIpMissingOk(dialog, id));
            AlertDialog ad = adb.create();
            ad.show();
            return;
        }

        // Cached in the inherited field because showPrintingMessage switches on it to choose how
        // the bitmap is sent.
        printerType = app.getPrinterType();

        // printer type 0 cannot print graphics
        if (printerType == 0) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name);
            adb.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_graphics_no_support)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> onGraphicsUnsupportedOk(dialog, id));
            AlertDialog ad = adb.create();
            ad.show();
            return;
        }

        setupViews();

        asIsSizeView = findViewById(R.id.tvAsIsSize);
        printSizeView = findViewById(R.id.tvPrintSize);
        statusTextView = findViewById(R.id.tvStatus);

        asIsPreview = findViewById(R.id.imgPreviewAsIs);
        grayscalePreview = findViewById(R.id.imgPreviewGrayScale);

        printButton = findViewById(R.id.btnPrintImage);
        printButton.setOnClickListener(v -> onPrintClicked(v));

        CheckBox autoPrintCheckbox = findViewById(R.id.cbAutoPrint);
        autoPrintCheckbox.setChecked(app.isAutoPrint());
        autoPrintCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoPrintChanged(buttonView, isChecked));

        // Loaded before the icons are set below, so that the stored alignment is the one shown as
        // selected.
        alignMode = app.getImageAlign();

        ImageView ivLeft = findViewById(R.id.ivLeftAlign);
        ImageView ivCenter = findViewById(R.id.ivCenterAlign);
        ImageView ivRight = findViewById(R.id.ivRightAlign);

        View ivAutoTrim = findViewById(R.id.ivAutoCrop);
        ivAutoTrim.setOnClickListener(v -> onAutoTrimClicked(v));

        View ivCrop = findViewById(R.id.ivCrop);
        ivCrop.setOnClickListener(v -> onCropClicked(v));

        View ivRestore = findViewById(R.id.ivRestore);
        ivRestore.setOnClickListener(v -> onRestoreClicked(v));

        CheckBox autoFitPageWidthCheckBox = findViewById(R.id.cbAutoFitPageWidth);
        autoFitPageWidthCheckBox.setChecked(app.isAutoFitPageWidth());
        autoFitPageWidthCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoFitChanged(buttonView, isChecked));

        ivLeft.setImageResource(alignMode == 0 ? R.drawable.ic_left_align_sel : R.drawable.ic_left_align);
        ivLeft.setOnClickListener(view -> onAlignLeftClicked(ivLeft, ivCenter, ivRight, view));

        ivCenter.setImageResource(alignMode == 1 ? R.drawable.ic_center_align_sel : R.drawable.ic_center_align);
        ivCenter.setOnClickListener(view -> onAlignCenterClicked(ivLeft, ivCenter, ivRight, view));

        ivRight.setImageResource(alignMode == 2 ? R.drawable.ic_right_align_sel : R.drawable.ic_right_align);
        ivRight.setOnClickListener(view -> onAlignRightClicked(ivLeft, ivCenter, ivRight, view));

        // Loaded last, after asIsPreview, grayscalePreview and the size labels are bound, because
        // loading writes to all of them.
        loadSharedImage();

        if(app.isAutoPrint()){
            checkLicenseAndConnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){

            // Request code 9 repeats the end of onCreate once permission is granted: it reloads
            // the shared image and auto-prints if enabled. A denial or an empty result does
            // nothing.
            case 9:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    loadSharedImage();
                    if(app.isAutoPrint()){
                        checkLicenseAndConnect();
                    }
                }
                break;
        }
    }

    @Override
    public void showPrintingMessage() {
        super.showPrintingMessage();

        if (workingBitmap == null) {
            runOnUiThread(() -> showNotReadable());
            return;
        }
        printer.printInit();

        switch(printerType){
            case 1:
                printer.printBitmapBands(workingBitmap, alignMode);
                break;
            case 2:
                printer.printBitmapSplit(workingBitmap, alignMode);
                break;
            case 3:
                printer.printBitmapChunked(workingBitmap, alignMode);
                break;
            default:
        }
        // Feeds two lines more than the stored setting; with the default of 2 that is 4 lines.
        printer.feedLines(app.getLineFeedBeforeCut() +2);
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TEXT_SHARE");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

        try {
            // Blocks the calling thread for half a second after the data is queued.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showNotReadable() {
        Toast.makeText(this, "Image is not readable", Toast.LENGTH_SHORT).show();
    }

}
