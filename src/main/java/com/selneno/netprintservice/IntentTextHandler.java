/*
 * Takes plain text shared from another app or pasted from the clipboard, lets the user edit it and
 * choose font size, alignment and font family, and prints it through the printing flow inherited
 * from PrintActivity. onCreate shows a blocking dialog and returns early when app.canPrint() is
 * false or the printer address is invalid; otherwise it binds the controls, loads the shared text
 * and, with auto-print on and text present, starts printing at once. The Print button and
 * auto-print both go through checkLicenseAndConnect. showPrintingMessage, overriding the parent's
 * method, turns the current text and settings into raw bytes or a rendered bitmap according to
 * printerType. The settings are written through app as they change and read back in the next
 * onCreate.
 */
package com.selneno.netprintservice;

import logging.Logger;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.printer.PrintActivity;

public class IntentTextHandler extends PrintActivity  {


    // Views
    private EditText receivedTextView;
    /**
     * Holds the text to print: set from the share intent, the clipboard or the edit field when
     * Print is pressed. It becomes null when a text/plain share carries no EXTRA_TEXT, a case the
     * auto-print check handles with TextUtils.isEmpty.
     */
    private String sharedText = "";
    /**
     * Reset and recomputed on each Print press; true once any character lies outside the Basic
     * Latin block.
     */
    private boolean hasUnicodeChar;
    /**
     * Replaced in onCreate by the stored size; the seek bar keeps it in 16 and up.
     */
    private int fontSize = 24;
    /**
     * 0 left, 1 center, 2 right; the click handlers keep it in step with layoutAlignment and the
     * value stored through app.setAlign.
     */
    private int alignmentIndex = 0;
    private Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * 0 monospace, 1 sans serif, 2 serif; showPrintingMessage maps any other value to monospace.
     */
    private int fontFamilyIndex = 0;


    /**
     * Lays the text out with StaticLayout, wrapping it to maxWidth pixels, and draws it in black
     * on a white bitmap exactly as tall as the wrapped lines, so longer text gives a taller
     * bitmap.
     */
    private static Bitmap renderTextBitmap(String text, Layout.Alignment alignment,
                                          int sizeDP, Typeface typeface, boolean isBold,
                                          boolean isItalic, boolean isUnderLine, int maxWidth) {

        // Clamps the size to 16..38, so 12 becomes 16 and 40 becomes 38.
        if (sizeDP < 16) sizeDP = 16;
        if (sizeDP >= 38) sizeDP = 38;

        TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(sizeDP);
        // Fake Text Style
        paint.setFakeBoldText(isBold);
        paint.setUnderlineText(isUnderLine);

        paint.setTypeface(typeface);

        // Line spacing multiplier 1.0 plus 1 extra pixel per line, with font padding included in
        // the height.
        StaticLayout layout = new StaticLayout(text, paint, maxWidth, alignment, 1.0F, 1.0F, true);
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent, so it is filled white before the text is
        // drawn.
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);

        return bitmap;
    }


    // Share Handler
    private void handleShareIntent() {
        // Only an ACTION_SEND intent whose type is exactly "text/plain" is read; any other launch
        // leaves the field and sharedText as they were.
        Logger.trace();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // With no extra, sharedText is now null and the field keeps its content.
                if (sharedText != null) {
                    receivedTextView.setText(sharedText);
                }
            }
        }
    }

    /*-----------------------------*/
    /*          PRINTING           */
    /*-----------------------------*/


    @Override
    public void onPrintReady() {
        // finishIfDone is posted to the UI thread, so this callback may be invoked from any
        // thread.
        runOnUiThread(this::finishIfDone);
    }

    private void finishIfDone() {
        // With auto-cut on, the activity closes after a print; otherwise it stays open for another
        // print.
        if (app.isAutoCut()) {
            finish();
        }
    }





    /*-----------------------------*/
    /*       ON CREATE HELPERS     */
    /*-----------------------------*/


    private void openPrintManagerAndFinish(DialogInterface dialog, int which) {
        // Opens PrintManager and closes this activity, so the user cannot go on here once printing
        // is not allowed.
        dialog.cancel();
        Intent ipm = new Intent(IntentTextHandler.this, PrintManager.class);
        startActivity(ipm);
        finish();
    }

    private void cancelAndFinish(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * Same steps as openPrintManagerAndFinish, used by the invalid printer address dialog.
     */
    private void openPrinterSetup(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent ipm = new Intent(IntentTextHandler.this, PrintManager.class);
        startActivity(ipm);
        finish();
    }

    /**
     * The user accepted printing text that holds characters outside Basic Latin.
     */
    private void confirmPrintWithNonPrintable(DialogInterface dialog, int which) {
        checkLicenseAndConnect();
        dialog.cancel();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Reads the text from the edit field, so edits made after sharing or pasting are what gets
     * printed.
     */
    private void onPrintClicked(View v) {
        hasUnicodeChar = false;

        sharedText = receivedTextView.getText().toString();
        if (!sharedText.isEmpty()) {

            // Stops at the first character outside Basic Latin: for "café" the scan stops at "é"
            // and sets the flag.
            for (char c: sharedText.toCharArray()) {
                if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN) {
                    // Basic Character
                } else {
                    // Character outside the Basic Latin block
                    Logger.log("Unicode : "+c);
                    hasUnicodeChar = true;
                    break;
                }
            }

            // The warning is shown only for printerType 0, the type that sends the text as raw
            // bytes; the bitmap types draw whatever glyphs the typeface has.
            if (hasUnicodeChar && printerType == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IntentTextHandler.this);
                alertDialogBuilder.setTitle(R.string.app_name);

                alertDialogBuilder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.non_printable_char).setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    confirmPrintWithNonPrintable(dialog, which);
                }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dismissDialog(dialog, which);
                });
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            } else {
                checkLicenseAndConnect();
            }
        } else {
            // An empty field starts no print, only a short toast.
            Toast.makeText(IntentTextHandler.this, R.string.no_text_recevied, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPasteClicked(View v) {
        // Without a clipboard service the paste does nothing.
        if (getSystemService(CLIPBOARD_SERVICE) != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();

            if (clipData != null) {
                // Clips holding only a URI or an intent have no text
                CharSequence clipText = clipData.getItemAt(0).getText();
                if (clipText != null) {
                    sharedText = clipText.toString();
                    // Replaces the whole field content with the clip text rather than inserting it
                    // at the cursor.
                    receivedTextView.setText(sharedText);
                }
            }
        }
    }

    private void onAutoPrintChanged(CompoundButton b, boolean isChecked) {
        // Stored so the next onCreate restores the checkbox and may print on open.
        app.setAutoPrint(isChecked);
    }

    private void onLeftAlignClicked(ImageView alignLeftIV, ImageView alignCenterIV, ImageView alignRightIV, View v) {
        // A click on the alignment already selected does nothing; otherwise the field, the three
        // icons (only one shown selected) and the stored value are all updated together.
        if (alignmentIndex != 0) {
            layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
            alignmentIndex = 0;
            alignLeftIV.setImageResource(R.drawable.ic_left_align_sel);
            alignCenterIV.setImageResource(R.drawable.ic_center_align);
            alignRightIV.setImageResource(R.drawable.ic_right_align);
            app.setAlign(alignmentIndex);
        }
    }

    private void onCenterAlignClicked(ImageView alignLeftIV, ImageView alignCenterIV, ImageView alignRightIV, View v) {
        // Same steps as the left handler, for center alignment.
        if (alignmentIndex != 1) {
            layoutAlignment = Layout.Alignment.ALIGN_CENTER;
            alignmentIndex = 1;
            alignLeftIV.setImageResource(R.drawable.ic_left_align);
            alignCenterIV.setImageResource(R.drawable.ic_center_align_sel);
            alignRightIV.setImageResource(R.drawable.ic_right_align);
            app.setAlign(alignmentIndex);
        }
    }

    private void onRightAlignClicked(ImageView alignLeftIV, ImageView alignCenterIV, ImageView alignRightIV, View v) {
        // Same steps as the left handler; ALIGN_OPPOSITE is right alignment for left-to-right
        // text.
        if (alignmentIndex != 2) {
            layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
            alignmentIndex = 2;
            alignLeftIV.setImageResource(R.drawable.ic_left_align);
            alignCenterIV.setImageResource(R.drawable.ic_center_align);
            alignRightIV.setImageResource(R.drawable.ic_right_align_sel);
            app.setAlign(alignmentIndex);
        }
    }


    /*-----------------------------*/
    /*         ON CREATE           */
    /*-----------------------------*/


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_receiver);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
        lockOrientation(this);

        Logger.setDebug(false);
        Logger.trace();

        initialize();

        receivedTextView = findViewById(R.id.tvReceivedText);
        statusTextView = findViewById(R.id.tvStatus);

        // When printing is not allowed, a dialog shows the print count and both of its buttons
        // finish the activity; the early return leaves the controls below unbound.
        if (!app.canPrint()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IntentTextHandler.this);
            alertDialogBuilder.setTitle(R.string.app_name);

            alertDialogBuilder.setIcon(R.mipmap.ic_launcher).setMessage(getString(R.string.demo_complete, app.getPrintCount())).setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                openPrintManagerAndFinish(dialog, which);

            }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                cancelAndFinish(dialog, which);
            });
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
            return;
        }

        // With an invalid printer address, the only button opens PrintManager and finishes this
        // activity.
        if (app.isInvalidPrinterAddress()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IntentTextHandler.this);
            alertDialogBuilder.setTitle(R.string.app_name);

            alertDialogBuilder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.printer_ip_not_set).setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                openPrinterSetup(dialog, which);
            });
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
            return;
        }

        // Views
        setupViews();

        printButton = findViewById(R.id.btnPrintText);
        printButton.setOnClickListener(v -> onPrintClicked(v));

        // Controls
        findViewById(R.id.btnPasteText).setOnClickListener(v -> onPasteClicked(v));

        CheckBox cbAutoPrint = findViewById(R.id.cbAutoPrint);
        cbAutoPrint.setChecked(app.isAutoPrint());
        cbAutoPrint.setOnCheckedChangeListener((b, isChecked) -> onAutoPrintChanged(b, isChecked));

        // Font size
        fontSize = app.getFontSize();
        TextView fontSizeTV = findViewById(R.id.tvFontSize);
        fontSizeTV.setText(fontSize+" pt");
        SeekBar fontSizeSB = findViewById(R.id.sbFontSize);
        // Progress 0 stands for 16 pt, so a stored size of 24 gives progress 8.
        fontSizeSB.setProgress(fontSize - 16 /* Min FontSize */);
        fontSizeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 8 gives 24; fontSize follows the thumb while it moves.
                fontSize = progress + 16;
                Logger.log("FontSize Changed : "+fontSize+" - "+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The label and the stored size change only when the drag ends.
                fontSizeTV.setText(fontSize+" pt");
                app.setFontSize(fontSize);
            }
        });

        // Alignment Options
        alignmentIndex = app.getAlign();

        // Any stored value other than 0 or 1 gives right alignment; alignmentIndex itself keeps
        // the stored value.
        switch (alignmentIndex) {
            case 0:
                layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 1:
                layoutAlignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case 2:
            default:
                layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }

        ImageView alignLeftIV = findViewById(R.id.ivLeftAlign);
        ImageView alignCenterIV = findViewById(R.id.ivCenterAlign);
        ImageView alignRightIV = findViewById(R.id.ivRightAlign);

        // Each icon shows its selected image only when alignmentIndex matches its own index.
        alignLeftIV.setImageResource(alignmentIndex == 0 ? R.drawable.ic_left_align_sel : R.drawable.ic_left_align);
        alignLeftIV.setOnClickListener(v -> onLeftAlignClicked(alignLeftIV, alignCenterIV, alignRightIV, v));

        alignCenterIV.setImageResource(alignmentIndex == 1 ? R.drawable.ic_center_align_sel : R.drawable.ic_center_align);
        alignCenterIV.setOnClickListener(v -> onCenterAlignClicked(alignLeftIV, alignCenterIV, alignRightIV, v));

        alignRightIV.setImageResource(alignmentIndex == 2 ? R.drawable.ic_right_align_sel : R.drawable.ic_right_align);
        alignRightIV.setOnClickListener(v -> onRightAlignClicked(alignLeftIV, alignCenterIV, alignRightIV, v));

        // Font Family
        fontFamilyIndex = app.getFontFamily();
        final Spinner fontFamilySpinner = findViewById(R.id.spFontFamily);
        // The tag skips the selection event fired by the initial setSelection
        fontFamilySpinner.setTag("a");
        fontFamilySpinner.setSelection(fontFamilyIndex);
        fontFamilySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event after setSelection only clears the tag. Later events
                // store the new family, which showPrintingMessage uses.
                if (!fontFamilySpinner.getTag().equals("a")) {
                    fontFamilyIndex = position;
                    // For a position past 2, ff stays empty and the alert shows only the label.
                    String ff = "";
                    switch (fontFamilyIndex) {
                        case 0:
                            ff = getString(R.string.monospace_ff);
                            break;
                        case 1:
                            ff = getString(R.string.san_serif_ff);
                            break;
                        case 2:
                            ff = getString(R.string.serif_ff);
                            break;
                    }

                    // Stored at once, so the choice is restored on the next onCreate.
                    app.setFontFamily(fontFamilyIndex);
                    app.showAlert(IntentTextHandler.this, getString(R.string.sel_ff)+ff);
                } else {
                    fontFamilySpinner.setTag("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to monospace without storing the change.
                fontFamilyIndex = 0;
            }
        });

        // The shared text is loaded before auto-print, so an auto-print uses it; with no text
        // there is nothing to print, as with the Print button.
        handleShareIntent();

        // Auto-print starts only after every control above is set, so it uses the restored size,
        // alignment and font family.
        if (app.isAutoPrint() && !TextUtils.isEmpty(sharedText)) {
            checkLicenseAndConnect();
        }
    }


    /*-----------------------------*/
    /*           SUPER PRINT       */
    /*-----------------------------*/


    @Override
    public void showPrintingMessage() {
        // Calls the parent's showPrintingMessage first, then sends this activity's text to the
        // printer.
        super.showPrintingMessage();

        // Three line breaks are added after the text, giving blank space after it both in the raw
        // bytes and in the bitmap.
        String shareT = sharedText + "\n\n\n";

        // Fonts
        Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        // The font family chosen in the spinner picks the typeface; 0 and any unknown index use
        // monospace.
        switch (fontFamilyIndex) {
            case 0:
            default:
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                break;
            case 1:
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                break;
            case 2:
                typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                break;
        }

        // The bitmap is as wide as app.getPrinterSize() in pixels and uses the clamped 16..38
        // size.
        Bitmap bitmap = renderTextBitmap(shareT, layoutAlignment, fontSize, typeface, false, false, false, app.getPrinterSize());

        printer.printInit();
        // Print: type 0 sends raw text, the others a rendered bitmap
        switch (printerType) {
            case 0:
                // getBytes uses the platform default charset, which is UTF-8 on Android, so a
                // character outside Basic Latin becomes several bytes.
                byte[] arr = shareT.getBytes();
                printer.sendRaw(arr);
                break;
            case 1:
                printer.printBitmapSplit(bitmap, 0);
                break;
            case 2:
                printer.printBitmapChunked(bitmap, 0);
                break;
            case 3:
                printer.printBitmapStrips(bitmap, 0);
                break;
        }

        // printInit runs again before the feed, and the feed is the configured line count plus 2;
        // for example, a setting of 3 feeds 5 lines.
        printer.printInit();
        printer.feedLines(app.getLineFeedBeforeCut() + 2);

        try {
            // Blocks the calling thread for 500 ms; an interruption only prints the stack trace,
            // and the analytics step still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //Analytics
        Bundle bundle = new Bundle();
        // Each print logs one SELECT_CONTENT event with content type TEXT_SHARE.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TEXT_SHARE");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
