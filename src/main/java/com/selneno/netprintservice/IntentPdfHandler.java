/*
 * Opens a PDF that another app shares or views, shows one page at a time scaled to the screen, and
 * prints the shown page or every page through the inherited printer. onCreate first checks in turn
 * whether printing is allowed, whether a printer address is set and whether the printer type
 * supports graphics. Only when all three pass does it wire the viewer and call loadSharedPdf,
 * which builds the renderer, sets pageCount and currentPage and shows page 0. The print button and
 * menu set printAll and then call checkLicenseAndConnect; the showPrintingMessage override reads
 * printAll to choose between one page and all pages.
 */
package com.selneno.netprintservice;

import logging.Logger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.pdf.PdfFileHelper;
import app.pdf.PdfPageRenderer;
import app.printer.PrintActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selneno.widgets.TouchImageView;

import java.util.Locale;

/**
 * Handles PDF files from the system-wide "Send to"/"Share" menu.
 */
public class IntentPdfHandler extends PrintActivity {

    private TouchImageView pdfView;
    private PdfPageRenderer pdfRenderer;
    private TextView pageInfoText;
    private ImageButton goFirstButton, goNextButton, goPrevButton, goLastButton;

    /**
     * Both stay at -1 until a PDF with at least one page is loaded, so -1 means nothing can be
     * shown or printed yet.
     */
    private int pageCount = -1;
    private int currentPage = -1;
    /**
     * Chooses the scope used by showPrintingMessage: true prints every page, false prints only
     * currentPage.
     */
    private boolean printAll = false;

    /**
     * Holds the preview bitmap that renderPageAsync hands to the UI thread; printing uses its own
     * local bitmaps and never changes this field.
     */
    private Bitmap pageBitmap;

    /**
     * Renders the page without cropping and scales it to the screen before display. A null result
     * from either step shows the read error dialog instead. Callers set currentPage and call
     * updateControls themselves.
     */
    private void showPage(int index) {
        pageBitmap = pdfRenderer.renderPageUncropped(index);
        if (pageBitmap != null) {
            pageBitmap = scaleToScreen(pageBitmap);
            if (pageBitmap != null) {
                renderPageAsync();
            } else {
                showErrorDialog(getString(R.string.pdf_file_reading_error));
            }
        } else {
            showErrorDialog(getString(R.string.pdf_file_reading_error));
        }
    }

    /**
     * The worker thread only posts setImageOnUi back to the UI thread, because the view must be
     * changed there. The field is read when that runnable runs, so if another page was rendered in
     * the meantime, the newest bitmap is the one shown.
     */
    private void renderPageAsync() {
        Thread thread = new Thread() {
            private void setImageOnUi() {
                pdfView.setImageBitmap(pageBitmap);
            }

            @Override
            public void run() {
                Logger.trace();
                runOnUiThread(this::setImageOnUi);
            }
        };
        thread.start();
    }

    /**
     * Enables the navigation buttons from currentPage and pageCount. For a one-page PDF,
     * currentPage 0 takes the first branch: next is off because 1 > 1 is false, and first and last
     * are both off. With 3 pages on page 2, next is off, prev is on, and the label reads "3 / 3".
     */
    private void updateControls() {
        
        if (currentPage == 0) {
            goNextButton.setEnabled(pageCount > 1);
            goPrevButton.setEnabled(false);
        } else if (currentPage == pageCount - 1) {
            goNextButton.setEnabled(false);
            goPrevButton.setEnabled(true);
        } else {
            goNextButton.setEnabled(true);
            goPrevButton.setEnabled(true);
        }
        
        goFirstButton.setEnabled(currentPage != 0);
        goLastButton.setEnabled(currentPage != pageCount - 1);

        pageInfoText.setText(String.format(Locale.getDefault(),"%d / %d", currentPage + 1, pageCount));
    }
    
    /**
     * Accepts both ACTION_SEND, which carries the file in EXTRA_STREAM, and ACTION_VIEW, which
     * carries it as the intent data. The MIME type is only logged. Any other action, a missing URI
     * or a failed copy leaves the path null and shows the read error dialog.
     */
    private void loadSharedPdf() {
        Logger.trace();
        String receivedPdfFilePath = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Logger.log("Action : " + action);
        Logger.log("Type   : " + type);

        if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW))) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                uri = intent.getData();
            }
            if (uri != null) {
                Logger.log("URI : " + uri);
                // The shared content is copied into the cache so the renderer can open it by file
                // path.
                receivedPdfFilePath = PdfFileHelper.copyUriToCache(this, uri);
                Logger.log("get Shared File : " + receivedPdfFilePath);
            } else {
                Logger.log("URI : NULL !!!");
            }
        }

        if (receivedPdfFilePath != null) {
            
            pdfRenderer = new PdfPageRenderer(this, receivedPdfFilePath);
            // Render mode and quality come from app settings, so they must be set before any page
            // is rendered.
            pdfRenderer.setRenderMode(app.getDpiMode());
            pdfRenderer.setQuality(app.getPrinterType());

            Logger.log("PDF Status : " +  pdfRenderer.getStatus());
            pageCount = pdfRenderer.getPageCount();
            Logger.log("Number of Pages : " + pageCount);

            // A count of zero or below is treated as unreadable, and currentPage stays at -1.
            if (pageCount <= 0 ) {
                FirebaseCrashlytics.getInstance().log("PDF Reading Error - Zero Pages");
                showErrorDialog(getString(R.string.pdf_file_reading_error));
            } else {
                currentPage = 0;
                showPage(currentPage);
                updateControls();
            }
        } else {
            // PDF File path is NULL
            FirebaseCrashlytics.getInstance().log("PDF null file");
            showErrorDialog(getString(R.string.pdf_file_reading_error));
        }
    }

    /**
     * Used as the OK action of the demo-ended dialog: it opens PrintManager and closes this
     * screen.
     */
    private void openPrintManagerOnDemoEnd(DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    private void closeDialogAndFinish(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    /**
     * Used as the OK action when no printer address is set; it takes the same route to
     * PrintManager.
     */
    private void openPrintManagerOnIpNotSet(DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    /**
     * Used as the OK action when the printer type is 0.
     */
    private void openPrintManagerOnNoGraphics(DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    /**
     * Re-renders page 0 even when it is already shown.
     */
    private void goFirstPage(View view) {
        Logger.log("Go First");
        currentPage = 0;
        showPage(currentPage);
        updateControls();
    }

    /**
     * The bounds check keeps currentPage at or above 0; updateControls still runs so the buttons
     * match the page.
     */
    private void goPreviousPage(View view) {
        Logger.log("Go Prev");
        if (currentPage > 0) {
            currentPage--;
            showPage(currentPage);
        }
        updateControls();
    }

    /**
     * Stops at pageCount - 1, so a click on the last page only refreshes the controls.
     */
    private void goNextPage(View view) {
        Logger.log("Go Next");
        if ( currentPage < pageCount - 1) {
            currentPage++;
            showPage(currentPage);
        }
        updateControls();
    }

    /**
     * Jumps straight to pageCount - 1 with no bounds check of its own.
     */
    private void goLastPage(View view) {
        Logger.log("Go Last");
        currentPage = pageCount - 1;
        showPage(currentPage);
        updateControls();
    }

    private void showNoGraphicsSupportForAll() {
        app.showAlert(this, getString(R.string.printer_graphics_no_support));
    }

    private void showNoGraphicsSupport() {
        app.showAlert(this, getString(R.string.printer_graphics_no_support));
    }
    
    /**
     * Renders each page for printing into a local bitmap that shadows the preview field. A page
     * whose render returns null is skipped along with its feed, cut and pause. With 3 pages and
     * the cutter on, the printer feeds and cuts 3 times; with it off, it feeds and cuts once after
     * the loop.
     */
    private void printAllPages() {
        Bitmap pageBitmap;
        for (int i=0; i < pageCount; i++) {

            pageBitmap = pdfRenderer.renderPage(i);
            if (pageBitmap != null) {

                // Type 0 cannot print graphics, so the alert is raised through runOnUiThread
                // whatever thread is printing. Types 1 to 4 each pick a different bitmap send
                // method, and other values print nothing.
                switch (printerType) {
                    case 0:
                        runOnUiThread(this::showNoGraphicsSupportForAll);
                        break;
                    case 1:
                        printer.printBitmapSplit(pageBitmap, 1);
                        break;
                    case 2:
                        printer.printBitmapChunked(pageBitmap, 1);
                        break;
                    case 3:
                        printer.printBitmapStrips(pageBitmap, 1);
                        break;
                    case 4:
                        printer.printBitmapBands(pageBitmap, 1);
                        break;
                    default:
                        //DO nothing
                        break;
                }

                // If cutter is enabled we must feed and cut after each page
                if (app.isPageCut()) {
                    printer.feedLines(app.getLineFeedBeforeCut());
                    sendCut();
                }

                // Pauses 500 ms after each printed page. An interruption is only logged, and the
                // loop goes on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // If cutter is not enabled we must feed and cut after all pages are printed
        if (pageCount > 0 && !app.isPageCut()) {
            printer.feedLines(app.getLineFeedBeforeCut());
            sendCut();
        }
    }

    /**
     * A single page always gets a feed and cut, whatever the page-cut setting.
     */
    private void printCurrentPage() {

        // Printing uses renderPage, while the preview uses renderPageUncropped, so the printed
        // image and the preview can differ. Until a page is loaded there is nothing to print.
        Bitmap pageBitmap = currentPage < 0 ? null : pdfRenderer.renderPage(currentPage);
        if (pageBitmap != null) {
            switch (printerType) {
                case 0:
                    runOnUiThread(this::showNoGraphicsSupport);
                    break;
                case 1:
                    printer.printBitmapSplit(pageBitmap, 1);
                    break;
                case 2:
                    printer.printBitmapChunked(pageBitmap, 1);
                    break;
                case 3:
                    printer.printBitmapStrips(pageBitmap, 1);
                    break;
                case 4:
                    printer.printBitmapBands(pageBitmap, 1);
                    break;
                default:
                    //DO nothing
                    break;
            }
            
            //Feed and Cut after image
            printer.feedLines(app.getLineFeedBeforeCut());
            sendCut();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the image's longer side to the display's longer side and keeps the aspect ratio, which
     * can enlarge small images. With a 1080x2340 display, maxSize is 2340. A 1200x1600 page has a
     * ratio of 0.75 and becomes 1755x2340, while a 1600x1200 page becomes 2340x1755. A square page
     * takes the else branch and becomes 2340x2340.
     */
    private Bitmap scaleToScreen(Bitmap bitmap) {
        Logger.trace();

        // Get Max Screen Size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int maxSize = Math.max(dm.widthPixels, dm.heightPixels);

        // Get image size
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        Logger.log("dWidth : " + dm.widthPixels);
        Logger.log("dHeight : " + dm.heightPixels);
        Logger.log("maxSize : " + maxSize);
        Logger.log("imgWidth : " + imgWidth);
        Logger.log("imgHeight : " + imgHeight);

        int reqSizeX, reqSizeY;

        // Get image Aspect Ratio
        float aspectRatio = (float)imgWidth / (float)imgHeight;
        // Only landscape images take this branch; a ratio of exactly 1 is scaled through the
        // height.
        if (aspectRatio > 1) {
            reqSizeX = maxSize;
            reqSizeY = (int) (reqSizeX / aspectRatio);
        } else {
            reqSizeY = maxSize;
            reqSizeX = (int) (reqSizeY * aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, reqSizeX, reqSizeY, true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);
        // Debug logging is switched off before the first trace, so that trace follows the new
        // setting.
        Logger.setDebug(false);
        Logger.trace();

        // Must run before the checks below, which read app.
        initialize();

        // Check if demo has ended...
        if (!app.canPrint()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(R.string.demo_complete, app.getPrintCount()))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, this::openPrintManagerOnDemoEnd)
                    .setNegativeButton(android.R.string.cancel, this::closeDialogAndFinish);
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        if (app.isInvalidPrinterAddress()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_ip_not_set)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, this::openPrintManagerOnIpNotSet);
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        printerType = app.getPrinterType();
        // When the type is 0 the viewer is never wired and no PDF is loaded; the dialog's only
        // action leaves for PrintManager.
        if (printerType == 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_graphics_no_support)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, this::openPrintManagerOnNoGraphics);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // This call comes before the PDF loads. If printing starts this early, currentPage is
            // still -1, and printCurrentPage checks for that.
            checkLicenseAndConnect();
            printButton = this.findViewById(R.id.btnPrint);
            // the button prints the page on screen, as the menu's print page does
            printButton.setOnClickListener(v -> {
                printAll = false;
                checkLicenseAndConnect();
            });
            pdfView = this.findViewById(R.id.ivPdfView);
            goFirstButton = this.findViewById(R.id.ibGoFirst);
            goNextButton = this.findViewById(R.id.ibGoNext);
            goPrevButton = this.findViewById(R.id.ibGoPrev);
            goLastButton = this.findViewById(R.id.ibGoLast);
            pageInfoText = this.findViewById(R.id.tvPageInfo);
            goFirstButton.setOnClickListener(this::goFirstPage);
            goPrevButton.setOnClickListener(this::goPreviousPage);
            goNextButton.setOnClickListener(this::goNextPage);
            goLastButton.setOnClickListener(this::goLastPage);
            // Loaded last, because showPage and updateControls use the views found above.
            loadSharedPdf();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The print items set printAll before the licence check. About, help and privacy are
        // passed to app, and any other item goes to the superclass.
        if (id == R.id.action_print_all) {
            // printAll is set before the licence check so that showPrintingMessage prints the
            // chosen scope.
            printAll = true;
            checkLicenseAndConnect();
            return true;
        }
        if (id == R.id.action_print_page) {
            printAll = false;
            checkLicenseAndConnect();
            return true;
        }
        if (id == R.id.action_about) {
            app.showAbout(this);
            return true;
        }
        if (id == R.id.action_help) {
            app.openProductPage(this);
            return true;
        }
        if (id == R.id.action_privacy) {
            app.openPrivacyPolicy(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the superclass message first, then prints the scope chosen by printAll on the calling
     * thread. The analytics event is logged afterwards even when printCurrentPage found nothing to
     * print.
     */
    @Override
    public void showPrintingMessage() {
        super.showPrintingMessage();
        if (printAll) {
            printAllPages();
        } else {
            printCurrentPage();
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PDF_VIEW_PRINT");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
