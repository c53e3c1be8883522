/*
 * Handles a print link: it checks the link's host, path and query parameters, fetches the PDF,
 * image or HTML page it points to, connects to the saved network printer and prints the requested
 * number of copies. onCreate checks the app's state, sets the printer width and then calls
 * handleLinkIntent, which starts one of three paths. PdfDownloadTask and ImageDownloadTask fetch
 * the content and call printer.connectSaved. For HTML, an offscreen WebView renders the page to a
 * PDF file, and a FileObserver waits for that file before connecting. The printer's status
 * LiveData then reports code 3 to handlePrinterStatus, which starts PrintCopiesTask. Each run of
 * that task prints one copy, and its onPostExecute either starts the next copy, asks the user, or
 * deletes the file and finishes. The handlers set contentType, filePath, bitmap and totalCopies
 * before the print task reads them.
 */
package com.selneno.netprintservice;

import logging.Logger;
import printing.PrintJobAdapter;
import app.pdf.PdfFileHelper;
import app.pdf.PdfPageRenderer;
import printer.NetworkPrinter;
import printer.PrintWidth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.print.PrintAttributes;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

public class IntentLinkHandler extends AppCompatActivity {

    /**
     * Shared singleton. finishPrinting and cancelPrint close it, and onDestroy releases it.
     */
    private final NetworkPrinter printer = NetworkPrinter.INSTANCE;
    private App app;
    private TextView statusView;
    private WebView webView;
    /**
     * Defaults to 1. handleLinkIntent replaces it with the link's numCopies (1 to 10) or, when
     * that parameter is absent, with app.getCopies().
     */
    private int totalCopies = 1;
    /**
     * Only hasMoreCopies changes this, adding one after each finished print run.
     */
    private int copiesPrinted = 0;
    /**
     * Comes from app.getPrinterType(). onCreate rejects 0, values 1 to 4 choose the bitmap print
     * method, and any other value prints no content but still runs the feeds.
     */
    private int printMode;
    /**
     * Chooses the branch in doInBackground. While it is still NONE, no content is printed.
     */
    private ContentType contentType = ContentType.NONE;
    /**
     * Written by ImageDownloadTask on its worker thread and read only by the IMAGE branch of the
     * print task.
     */
    private Bitmap bitmap = null;
    /**
     * Both feed selectors come from app settings in onCreate (the cash drawer pin and the paper
     * cut). A value of 0 sends nothing.
     */
    private int startFeed = 0;
    private int endFeed = 0;
    private FirebaseAnalytics analytics;

    private enum ContentType {NONE, IMAGE, PDF, HTML}

    /**
     * Points to the downloaded or WebView-generated PDF that the print task renders. It is deleted
     * after the last copy.
     */
    private String filePath = "";
    /**
     * Replaced with a millisecond-timestamp name before each file is written. The file observer
     * matches closed files against the current value.
     */
    private String fileName = "temp_print_file.pdf";
    private FileObserver fileObserver = null;

    /**
     * Registered in onCreate with this activity as lifecycle owner, so status updates stop once
     * the activity is destroyed.
     */
    private final Observer<Bundle> printerStatusObserver = this::handlePrinterStatus;

    /**
     * Maps purchase status codes onto the app's premium flag: 4 and 5 clear it, 6 and 7 set it,
     * and any other code leaves it unchanged.
     */
    private final Observer<Bundle> billingObserver = new Observer<Bundle>() {
        @Override
        public void onChanged(final Bundle status) {
            if (status == null) {
                return;
            }
            Logger.log("BILLING_MANAGER Bundle : " + status);
            int statusCode = status.getInt("");

            switch (statusCode) {
                case 4:
                case 5:
                    app.setPremium(false);
                    break;
                case 6:
                case 7:
                    app.setPremium(true);
                    break;
            }
        }
    };

    /**
     * One execution prints one copy. onPostExecute chains new instances until totalCopies copies
     * are done or the user stops.
     */
    @SuppressWarnings("deprecation")
    private class PrintCopiesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Closes the printer connection before finishing, so the next activity does not start with
         * this connection still open.
         */
        private void finishPrinting() {
            printer.close();
            finish();
        }

        /**
         * Creates a fresh task because an AsyncTask instance can only be executed once.
         */
        private void retryPrint(DialogInterface dialog, int which) {
            new PrintCopiesTask().execute();
        }

        private void finishWithoutMore(DialogInterface dialog, int which) {
            finishPrinting();
        }

        /**
         * The dialog cannot be cancelled, so the user must choose OK (print the next copy) or
         * cancel (close the printer and finish).
         */
        private void askNextCopy() {
            final AlertDialog.Builder messageBuilder = new AlertDialog.Builder(IntentLinkHandler.this);
            messageBuilder.setTitle(R.string.app_name);
            messageBuilder.setIcon(R.mipmap.ic_launcher);
            messageBuilder.setMessage(R.string.print_next_copy)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, this::retryPrint)
                    .setNegativeButton(android.R.string.cancel, this::finishWithoutMore);

            final AlertDialog alert = messageBuilder.create();
            alert.show();
        }

        /**
         * Counts the copy that just finished, then compares. Example with totalCopies 3: after the
         * first copy copiesPrinted is 1 and 3 > 1 is true; after the third it is 3 and 3 > 3 is
         * false. Call it exactly once per finished copy.
         */
        private boolean hasMoreCopies() {
            copiesPrinted++;
            return totalCopies > copiesPrinted;
        }

        /**
         * Runs at the start of each copy, before printInit. Values other than 1 and 2 send
         * nothing.
         */
        private void sendStartFeed() {
            Logger.logEntry();
            Logger.log(startFeed + "");
            switch (startFeed) {
                case 0:
                    break;
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        /**
         * Sends the trailing sequence chosen by endFeed after the line feed. It runs after every
         * page when page cut is on, otherwise once per copy.
         */
        private void sendEndFeed() {
            Logger.logEntry();
            Logger.log(endFeed + "");
            switch (endFeed) {
                case 0:
                    break;
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        /**
         * Runs on a worker thread. The order is: start feed, printer init, content, a trailing
         * feed when page cut is off, a 500 ms pause, then the analytics event.
         */
        @Override
        protected Void doInBackground(Void... args) {
            sendStartFeed();
            printer.printInit();
            PdfPageRenderer pdfHelper;
            Bundle params = new Bundle();

            switch (contentType) {
                case PDF:
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PDF_LINK");
                    // Renders the downloaded PDF page by page into bitmaps. A page that renders as
                    // null is skipped and gets no feed.
                    pdfHelper = new PdfPageRenderer(IntentLinkHandler.this, filePath);
                    int pages = pdfHelper.getPageCount();
                    for (int i = 0; i < pages; i++) {
                        Bitmap bitmap = pdfHelper.renderPage(i);
                        if (bitmap == null) {
                            continue;
                        }
                        // printMode 1 to 4 picks one of the printer's bitmap methods, each called
                        // with 1 as its second argument. Any other mode skips printing but still
                        // runs the page-cut feed below.
                        switch (printMode) {
                            case 1:
                                printer.printBitmapSplit(bitmap, 1);
                                break;
                            case 2:
                                printer.printBitmapChunked(bitmap, 1);
                                break;
                            case 3:
                                printer.printBitmapStrips(bitmap, 1);
                                break;
                            case 4:
                                printer.printBitmapBands(bitmap, 1);
                                break;
                        }
                        // With page cut on, every page is followed by the configured line feed and
                        // end sequence. The same steps are then skipped after the switch.
                        if (app.isPageCut()) {
                            printer.feedLines(app.getLineFeedBeforeCut());
                            sendEndFeed();
                        }
                    }
                    pdfHelper.close();

                    if (totalCopies <= copiesPrinted) {
                        File tempFile = new File(filePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }

                    }
                    break;
                // Prints the PDF that the WebView produced, the same way as the PDF branch, but
                // adds a 500 ms pause after each page.
                case HTML:
                    Logger.log("Intent Print - Printing HTML");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "HTML_LINK");
                    pdfHelper = new PdfPageRenderer(IntentLinkHandler.this, filePath);
                    pages = pdfHelper.getPageCount();
                    Logger.log("Page Count : " + pages);
                    for (int i = 0; i < pages; i++) {
                        Bitmap bitmap = pdfHelper.renderPage(i);
                        if (bitmap == null) {
                            continue;
                        }
                        switch (printMode) {
                            case 1:
                                printer.printBitmapSplit(bitmap, 1);
                                break;
                            case 2:
                                printer.printBitmapChunked(bitmap, 1);
                                break;
                            case 3:
                                printer.printBitmapStrips(bitmap, 1);
                                break;
                            case 4:
                                printer.printBitmapBands(bitmap, 1);
                                break;
                        }
                        if (app.isPageCut()) {
                            printer.feedLines(app.getLineFeedBeforeCut());
                            sendEndFeed();
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    pdfHelper.close();

                    if (totalCopies <= copiesPrinted) {
                        File tempFile = new File(filePath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                    break;
                // An image is a single bitmap, so there is no page loop and no per-page feed here.
                case IMAGE:
                    Logger.log("Intent Print - Printing Image");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "IMAGE_LINK");
                    switch (printMode) {
                        case 1:
                            printer.printBitmapSplit(bitmap, 1);
                            break;
                        case 2:
                            printer.printBitmapChunked(bitmap, 1);
                            break;
                        case 3:
                            printer.printBitmapStrips(bitmap, 1);
                            break;
                        case 4:
                            printer.printBitmapBands(bitmap, 1);
                            break;
                    }
                    break;
            }

            // With page cut off, a single line feed and end sequence follow the whole copy instead
            // of each page.
            if (!app.isPageCut()) {
                printer.feedLines(app.getLineFeedBeforeCut());
                sendEndFeed();
            }

            // Holds the worker thread for 500 ms before the event is logged and onPostExecute
            // runs.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // params carries the content type set in the branch. For NONE the event is logged with
            // an empty bundle.
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return null;
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            app.incrementPrintCount();
            if (hasMoreCopies()) {
                // With auto print cut on, the next copy starts right away after a 500 ms sleep,
                // which blocks the UI thread. Otherwise the user is asked after 200 ms.
                if (app.isAutoPrintCut()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    new PrintCopiesTask().execute();
                } else {
                    // A Handler created here posts to the UI thread's looper, so askNextCopy
                    // builds its dialog on that thread.
                    Handler handler = new Handler();
                    handler.postDelayed(this::askNextCopy, 200);
                }
            } else {
                // After the last copy, the temporary PDF is removed before the activity closes.
                File tempFile = new File(filePath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                finishPrinting();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * OK action of the demo-limit dialog: it opens PrintManager and closes this activity.
     */
    private void returnToPrintManager(DialogInterface dialog, int which) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    /**
     * Cancel action of the demo-limit dialog: it closes this activity without opening anything
     * else.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * OK action of the missing-printer-address dialog: it sends the user to PrintManager.
     */
    private void openPrintManagerFromIpPrompt(final DialogInterface dialog, final int id) {
        dialog.cancel();
        Intent intent = new Intent(this, PrintManager.class);
        startActivity(intent);
        finish();
    }

    /**
     * OK action of the no-graphics-support dialog: it sends the user to PrintManager.
     */
    private void openPrintManagerFromGraphicsPrompt(final DialogInterface dialog, final int id) {
        dialog.cancel();
        Intent intent = new Intent(this, PrintManager.class);
        startActivity(intent);
        finish();
    }

    /**
     * Wired to the cancel button in onCreate through a method reference. It closes the printer and
     * finishes whatever stage printing has reached.
     */
    @SuppressWarnings("unused")
    private void cancelPrint(View v) {
        printer.close();
        finish();
    }

    /**
     * Pins the activity to the orientation it shows now, using the display rotation to tell normal
     * from reversed. Examples: portrait with ROTATION_180 gives REVERSE_PORTRAIT, and landscape
     * with ROTATION_270 gives REVERSE_LANDSCAPE. An orientation that is neither portrait nor
     * landscape falls back to SCREEN_ORIENTATION_USER. Nothing is locked when the API level is
     * exactly 26 or when no display is available.
     */
    protected static void lockOrientation(Activity activity) {
        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) {
            return;
        }
        // Activity.getDisplay exists from API 30. Older releases fall back to the WindowManager's
        // default display.
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getDisplay()
                : activity.getWindowManager().getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            int tempOrientation = activity.getResources().getConfiguration().orientation;
            int orientation;
            switch (tempOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                    break;
            }
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Watches the app's files directory for a file closed after writing. Only a name matching the
     * current fileName (ignoring case) counts. Watching then stops, so the first matching event is
     * the only one acted on. filePath is set before connectSaved, because the connect status later
     * starts the print task that reads it.
     */
    private void watchForPrintFile() {
        fileObserver = new FileObserver(getFilesDir().getAbsolutePath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, final String file_name) {
                Logger.logEntry();
                if ((file_name != null) && (file_name.equalsIgnoreCase(fileName))) {
                    Logger.log("File created [" + file_name + "]");
                    fileObserver.stopWatching();
                    filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                    Logger.log("Full File " + filePath);
                    webView = null;
                    printer.connectSaved();
                }
            }
        };
        fileObserver.startWatching(); //START OBSERVING
    }

    /**
     * Shows printer status codes in the status view and turns error codes into a dialog whose OK
     * ends the app. Code 3 (connected) starts a print run, and each code 3 received starts another
     * one. Codes not listed are ignored.
     */
    private void handlePrinterStatus(final Bundle status) {
        if (status == null) {
            return;
        }

        Logger.log("Bundle : " + status);
        int statusCode = status.getInt("RECEIPT_PRINTER_STATUS");
        Logger.log("Bundle Status Code: " + statusCode);

        String msg = status.getString("RECEIPT_PRINTER_MSG");

        switch (statusCode) {
            case 0:
                showStatus(getString(R.string.printer_not_conn));
                break;
            case 1:
                showStatus(getString(R.string.ready_for_conn));
                break;
            case 2:
                showStatus(getString(R.string.printer_connecting));
                break;
            case 3:
                showStatus(getString(R.string.printer_connected));
                new PrintCopiesTask().execute();
                break;
            case 96:
                showStatus(getString(R.string.printer_saved));
                break;
            case 80:
                showStatus(getString(R.string.printer_not_found));
                showErrorOnUi(getString(R.string.printer_not_found));
                break;
            case 98:
                showStatus(status.getString("RECEIPT_PRINTER_MSG"));
                break;
            case 4:
                Logger.log("PRINTER MSG : " + msg);
                // A code 4 without a message is ignored entirely.
                if (msg == null) {
                    break;
                }
                // A message containing "Exception" is shown as the wrong-address text. Any other
                // message is shown as it is.
                if (msg.contains("Exception")) {
                    showStatus(getString(R.string.wrong_ip));
                    showErrorOnUi(getString(R.string.wrong_ip));
                } else {
                    showStatus(msg);
                    showErrorOnUi(String.format("", getString(R.string.status), msg));
                }
                break;
            case 95:
                showErrorOnUi(status.getString("RECEIPT_PRINTER_MSG"));
                break;
            case 99:
                showStatus(getString(R.string.printer_not_conn));
                showErrorOnUi(getString(R.string.printer_not_conn));
                break;
        }
    }

    /**
     * Does nothing until onCreate has found the status view, and ignores null messages.
     */
    private void showStatus(String msg) {
        if ((statusView == null) || (msg == null)) {
            return;
        }
        statusView.setText(msg);
    }

    @SuppressWarnings("deprecation")
    private void showErrorOnUi(final String error) {
        runOnUiThread(() -> showMessageDialog(error));
    }

    /**
     * The dialog cannot be cancelled, and its only button ends the whole process through exitApp.
     */
    private void showMessageDialog(final String message) {
        Logger.logEntry();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, this::exitApp);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressWarnings("deprecation")
    private void preparePrintAndRun() {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        int printerSize = app.getPrinterSize();
        int iWidthMils;
        int iHeightMils;
        Logger.log("Printer Size : " + printerSize);
        switch (printerSize) {
            case 576:
                iWidthMils = 3606;
                break;
            case 832:
                iWidthMils = 4877;
                break;
            default:
                iWidthMils = 2660;
                break;
        }
        // 11693 mils is the height of an A4 page
        iHeightMils = 11693;
        Logger.log("iWidthMils : " + iWidthMils);
        Logger.log("iHeightMils : " + iHeightMils);
        PrintAttributes.MediaSize customRollSize = new PrintAttributes.MediaSize("Default", "Thermal Paper", iWidthMils, iHeightMils);
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Default", "Default", 203, 203);
        PrintAttributes myAttributes = builder.setMediaSize(customRollSize).setResolution(resolution).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        runOnUiThread(() -> startPrintJob(myAttributes));
    }

    /**
     * webView must already be loaded, since this runs from onPageFinished. Each call picks a new
     * millisecond-timestamp file name, and the observer started afterwards looks for that same
     * name.
     */
    private void startPrintJob(PrintAttributes printAttributes) {
        Logger.logEntry();
        String jobName = getString(R.string.app_name) + " Document";
        PrintJobAdapter printJobAdapter = new PrintJobAdapter(printAttributes);
        fileName = "" + System.currentTimeMillis() + ".pdf";
        Logger.log(fileName + "");
        // The adapter writes the WebView's print output into the files directory under fileName.
        // Completion is detected by the observer, not by a return value.
        printJobAdapter.printToFile(webView.createPrintDocumentAdapter(jobName), getFilesDir(), fileName);
        watchForPrintFile();
    }

    /**
     * The WebView is never attached to a layout; it only loads the page so it can be printed. File
     * and content access are turned off, and load errors are only logged, with no dialog.
     */
    private void loadHtmlPage(String iHtmlUrl) {
        webView = new WebView(this);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.log("page finished loading " + url);
                // Loading finished, so the page can now be laid out as a PDF and sent on to
                // printing.
                preparePrintAndRun();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.log("Error : " + description);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer releases report errors through this overload. It forwards them to the
                // older one so both log the same way.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });
        webView.loadUrl(iHtmlUrl);
    }

    /**
     * Fetches the URL's content as a stream and decodes it into the shared bitmap. Connecting to
     * the printer happens only when decoding produced a bitmap. The result comes back through the
     * printer status observer, not through onPostExecute.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                URL imageUrl = new URL(urls[0]);
                // try-with-resources closes the stream even if decoding throws.
                try (InputStream imageStream = (InputStream) imageUrl.getContent()) {
                    bitmap = BitmapFactory.decodeStream(imageStream);
                }
            } catch (Exception e) {
                Logger.logError(e);
                showErrorOnUi(getString(R.string.invalid_image_file));
                return false;
            }

            if (bitmap != null) {
                printer.connectSaved();
                return true;
            } else {
                showErrorOnUi(getString(R.string.invalid_image_file));
                return false;
            }
        }
    }

    @SuppressWarnings({"StatementWithEmptyBody", "ResultOfMethodCallIgnored"})
    private class PdfDownloadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                // connect() raises network failures into the catch before any file is created.
                connection.connect();

                contentType = ContentType.PDF;
                fileName = "" + System.currentTimeMillis() + ".pdf";
                filePath = getFilesDir().getAbsolutePath() + "/" + fileName;

                Logger.log("Full File " + filePath);

                // download the file; both streams close, on failure too
                try (InputStream connectionInputStream = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream pdfPrintFileStream = new FileOutputStream(filePath)) {

                    // Copies 1 KB at a time until read returns -1, writing only the count bytes
                    // actually read.
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = connectionInputStream.read(data)) != -1) {
                        pdfPrintFileStream.write(data, 0, count);
                    }

                    pdfPrintFileStream.flush();
                }
            } catch (Exception e) {
                Logger.logError(e);
                showErrorOnUi(getString(R.string.url_download_error));
                return false;
            }

            if (PdfFileHelper.isValidPdfFile(filePath)) {
                printer.connectSaved();
                return true;
            } else {
                showErrorOnUi(getString(R.string.invalid_pdf_file));
                return false;
            }

        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleLinkIntent() {
        Logger.logEntry();
        Intent intent = getIntent();
        Uri data = intent.getData();
        Logger.logValue(data);
        if (data == null) {
            showErrorOnUi(getString(R.string.unknown_print_url));
            return;
        }

        String host = data.getHost();
        // A link with no host (or, below, no path) throws NullPointerException here, so no dialog
        // is shown.
        Objects.requireNonNull(host);
        if (!host.equalsIgnoreCase("escpos.org")) {
            showErrorOnUi(getString(R.string.unknown_print_url));
            return;
        }

        String path = data.getPath();
        Objects.requireNonNull(path);
        if (!path.equalsIgnoreCase("/escpos/net/print")) {
            showErrorOnUi(getString(R.string.unknown_print_url));
            return;
        }

        String srcObj = data.getQueryParameter("srcObj");
        String srcTp = data.getQueryParameter("srcTp");
        String src = data.getQueryParameter("src");
        String destPrinter = data.getQueryParameter("destPrinter");
        String numCopies = data.getQueryParameter("numCopies");
        Logger.log("Param srcObj : " + srcObj);
        Logger.log("Param srcTp : " + srcTp);
        Logger.log("Param src : " + src);
        Logger.log("Param destPrinter : " + destPrinter);
        Logger.log("Num Copies : " + numCopies);

        // When present, numCopies must parse to an integer from 1 to 10. For example "3" gives 3
        // copies, while "", "0", "11" and "abc" each show a toast and finish. When absent, the
        // app's default number of copies is used.
        if (numCopies != null) {
            if (numCopies.isEmpty()) {
                Toast.makeText(IntentLinkHandler.this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            try {
                int copies = Integer.parseInt(numCopies);
                if ((copies <= 0) || (copies > 10)) {
                    Toast.makeText(IntentLinkHandler.this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                totalCopies = copies;
            } catch (NumberFormatException e) {
                Toast.makeText(IntentLinkHandler.this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            totalCopies = app.getCopies();
        }

        if (srcObj != null) {
            // The object type is matched ignoring case, so "PDF" and "Png" are accepted.
            switch (srcObj.toLowerCase()) {
                case "pdf":
                case "jpg":
                case "png":
                case "html":
                    Logger.log("srcObj Valid");
                    // srcTp is optional, but when given it must equal "uri" ignoring case.
                    if (srcTp != null) {
                        if (!"uri".equalsIgnoreCase(srcTp)) {
                            showErrorOnUi(getString(R.string.unknown_print_data));
                            break;
                        } else {
                            Logger.log("srcTp Valid");
                        }
                    }
                    if (src != null) {
                        src = src.replaceAll("", "");
                        Logger.log("src sanitized : " + src);
                        Uri srcUri = Uri.parse(src);
                        String scheme = srcUri.getScheme();
                        if (srcUri.isRelative() || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                            showErrorOnUi(getString(R.string.unreachable_url));
                            break;
                        }
                        // Each type sets contentType before its fetch starts, so the print task
                        // later takes the matching branch.
                        switch (srcObj.toLowerCase()) {
                            case "pdf":
                                contentType = ContentType.PDF;
                                new PdfDownloadTask().execute(src);
                                break;
                            case "jpg":
                            case "png":
                                contentType = ContentType.IMAGE;
                                new ImageDownloadTask().execute(src);
                                break;
                            case "html":
                                Logger.log("Downloading HTML.....");
                                Logger.log("0 : " + src);
                                contentType = ContentType.HTML;
                                Logger.log(src);
                                loadHtmlPage(src);
                                break;
                        }
                        Logger.log("exiting handleLinkIntent");
                    } else {
                        Logger.log("src is null");
                        showErrorOnUi(getString(R.string.unknown_print_url));
                    }
                    break;
                default:
                    showErrorOnUi(getString(R.string.unknown_print_object));
                    break;
            }
        } else {
            showErrorOnUi(getString(R.string.unknown_print_object));
        }
    }

    /**
     * Finishes with no transition animation, then exits the whole process with status 0, not just
     * this activity.
     */
    private void exitApp(final DialogInterface d, final int id) {
        finish();
        overridePendingTransition(0, 0);
        Runtime.getRuntime().exit(0);
    }

    @SuppressWarnings({"deprecation", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.setEnabled(false);
        Logger.logEntry();
        setContentView(R.layout.print_status);
        setFinishOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        getWindow().addFlags(flags);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lockOrientation(this);
        app = (App) getApplication();
        app.billingManager.getPurchaseStatus().observe(this, billingObserver);
        analytics = FirebaseAnalytics.getInstance(this);

        // When the app cannot print, the dialog shows the current print count.
        if (!app.canPrint()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(getString(R.string.demo_complete, app.getPrintCount())).setCancelable(true).setPositiveButton(android.R.string.ok, this::returnToPrintManager).setNegativeButton(android.R.string.cancel, this::dismissAndFinish);
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        if (app.isInvalidPrinterAddress()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.printer_ip_not_set).setCancelable(true).setPositiveButton(android.R.string.ok, this::openPrintManagerFromIpPrompt);
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        printMode = app.getPrinterType();
        if (printMode == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.printer_graphics_no_support).setCancelable(true).setPositiveButton(android.R.string.ok, this::openPrintManagerFromGraphicsPrompt);
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        startFeed = app.getCashDrawerPin();
        endFeed = app.getPaperCut();
        statusView = findViewById(R.id.tvMsg);
        Button btn = findViewById(R.id.btnCancel);
        btn.setOnClickListener(this::cancelPrint);

        // The printer's dot width from settings chooses the PrintWidth. For example 576 gives 72
        // mm at 203 dpi, 512 gives 72 mm at 180 dpi, and any value not listed gives 48 mm at 203
        // dpi.
        int printWidth = app.getPrinterSize();
        try {
            printer.getStatusLiveData().observe(this, printerStatusObserver);
            printer.init(this);
            PrintWidth width;
            switch (printWidth) {
                case 576:
                    width = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                    break;
                case 832:
                    width = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                    break;
                case 336:
                    width = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                    break;
                case 512:
                    width = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                    break;
                case 720:
                    width = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                    break;
                default:
                    width = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                    break;

            }
            printer.setPrintWidth(width);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handleLinkIntent();
    }

    @Override
    protected void onDestroy() {
        printer.release();
        super.onDestroy();
    }
}
