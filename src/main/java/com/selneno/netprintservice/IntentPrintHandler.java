/*
 * Receives a print request through an Intent, turns its payload into raw bytes, a bitmap or a PDF
 * file, and sends it to the saved network receipt printer. onCreate checks the print allowance,
 * the printer address and the graphics mode, sets the print width, then calls processIntent, which
 * either decodes the byte extra or starts a download or WebView load for a URL. Each content path
 * ends by observing the printer's status LiveData and calling connectSaved; status code 3 then
 * starts PrintJobTask, which prints in the background, closes the printer and finishes the
 * activity. HTML takes an extra step: the WebView is printed to a PDF in the files directory, and
 * a FileObserver resumes the flow once that file is closed. The fields contentType, filePath,
 * fileName, bitmap and printData are set along these paths and read later by PrintJobTask.
 */
package com.selneno.netprintservice;

import printing.PrintJobAdapter;

import logging.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.print.PrintAttributes;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.pdf.PdfFileHelper;
import app.pdf.PdfPageRenderer;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import printer.BitmapUtils;
import printer.NetworkPrinter;
import printer.PrintWidth;

public class IntentPrintHandler extends AppCompatActivity
{
    /**
     * Which payload PrintJobTask will send; processIntent sets it, and it stays NONE until then.
     */
    private enum PrintContentType { NONE, BYTES, TEXT, IMAGE, PDF, HTML }

    private TextView statusView;
    /**
     * Shared printer singleton: onCreate initialises it, PrintJobTask or the cancel button closes
     * it, and onDestroy releases it.
     */
    private NetworkPrinter printer = NetworkPrinter.INSTANCE;
    private PrintContentType contentType = PrintContentType.NONE;
    private App app;
    private FirebaseAnalytics analytics;

    /**
     * Image to print, already passed through BitmapUtils.process; it comes from the byte extra or
     * from ImageDownloadTask.
     */
    private Bitmap bitmap = null;
    /**
     * Raw byte extra of the intent; null when the request carries a URL instead.
     */
    private byte[] printData;

    /**
     * Raster method from app settings: 1 to 4 each pick a NetworkPrinter bitmap method, 0 is
     * rejected in onCreate, and any other value prints no image or page.
     */
    private int printMode;
    private WebView webView;

    /**
     * Read in onCreate from getCashDrawerPin and getPaperCut; they choose what sendFeedBeforePrint
     * and sendFeedAfterPrint send, and only the values 1 and 2 send anything.
     */
    private int feedBeforePrint = 0;
    private int feedAfterPrint = 0;

    /**
     * Absolute path of the PDF that PrintJobTask renders; it stays empty until a PDF has been
     * written, and PrintJobTask treats empty as nothing to print.
     */
    private String filePath = "";
    /**
     * HTML text decoded from the byte extra as UTF-8 and loaded into the WebView.
     */
    private String buffer = "";
    private String textData = "";

    /**
     * Name of the PDF inside getFilesDir; each job replaces it with a timestamp name so the
     * FileObserver can match that exact file.
     */
    private String fileName = "temp_print_file.pdf";
    private FileObserver pdfFileObserver = null;

    /**
     * Keeps the status LiveData from being observed twice, since both onStart and every content
     * path call registerStatusReceiver.
     */
    private boolean receiverRegistered = false;

    /**
     * Posts to the UI thread, so worker threads such as the download tasks and PrintJobTask can
     * call it. The dialog cannot be cancelled; its only button finishes the activity without a
     * transition animation and then exits the whole process with status 0.
     */
    private void showErrorDialog(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.trace();
                final AlertDialog.Builder builder = new AlertDialog.Builder(IntentPrintHandler.this);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                        overridePendingTransition(0, 0);
                        Runtime.getRuntime().exit(0);
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Builds print attributes for the configured paper and prints the WebView's content to a PDF
     * file. Paper size 576 gives 3606 mils of width, 832 gives 4867, and any other size keeps
     * 2660; height stays at 11693 mils, with 203 dpi, monochrome and no margins.
     */
    private void printWebView()
    {
        // media width in mils for the configured paper width
        int mediaWidth = 2660;
        switch (app.getPrinterSize())
        {
            case 576:
                mediaWidth = 3606;
                break;

            case 832:
                mediaWidth = 4867;
                break;
        }

        PrintAttributes attr = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("Default", "Thermal Paper", mediaWidth, 11693))
                .setResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        // Posted to the UI thread, where WebView methods have to be called.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.trace();
                final String printName = getString(R.string.app_name) + " Document";
                final PrintJobAdapter printAdapter = new PrintJobAdapter(attr);
                // Set before watchOutputFile starts, because the observer compares each event
                // against this value.
                fileName = "" + System.currentTimeMillis() + ".pdf";
                Logger.log("" + fileName);
                printAdapter.printToFile(webView.createPrintDocumentAdapter(printName), getFilesDir(), fileName);
                // The flow goes on from the observer's onEvent once the file is closed after
                // writing, not from here.
                watchOutputFile();
            }
        });
    }

    /**
     * Renders the decoded HTML in a WebView that is never shown. Printing starts only from
     * onPageFinished, so the PDF is made after the page has loaded; returning false from
     * shouldOverrideUrlLoading lets the WebView follow navigation itself.
     */
    private void loadHtmlData()
    {
        webView = new WebView(IntentPrintHandler.this);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Logger.log("page finished loading " + url);
                printWebView();
            }
        });

        // With a null base URL and history URL, the MIME type and encoding tell the WebView to
        // read buffer as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, buffer, "text/HTML", "UTF-8", null);
    }

    /**
     * Same flow as loadHtmlData, but for a network URL. Load errors are only logged, and nothing
     * here stops the print flow.
     */
    private void loadWebUrl(String mUrl)
    {
        webView = new WebView(IntentPrintHandler.this);
        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onReceivedError(WebView view, int errorCode, String
                    description, String failingUrl)
            {
                Logger.log("Error : " + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error)
            {
                // The request-based callback forwards to the code-based one, so both kinds of
                // error are logged the same way.
                onReceivedError(view, error.getErrorCode(), error.getDescription()
                        .toString(), request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Logger.log("page finished loading " + url);
                printWebView();
            }
        });
        webView.loadUrl(mUrl);
    }

    /**
     * Chooses a content path from the intent extras. A PRINT_DATA byte array is read together with
     * DATA_TYPE (PDF, HTML, IMAGE_JPG, IMAGE_PNG, and anything else is sent as raw bytes). Without
     * the array, EXTRA_TEXT must be a network URL, and DATA_TYPE picks HTML_URL, JPG_URL, PNG_URL
     * or PDF_URL. Bad input ends in an error dialog, or in a toast followed by finish.
     */
    private void processIntent()
    {
        Logger.trace();

        Bundle bundle = getIntent().getExtras();

        if (bundle == null)
        {
            showErrorDialog(getString(R.string.nothing_to_print));
            return;
        }

        printData = bundle.getByteArray("PRINT_DATA");
        String dataType = "";

        if (printData != null)
        {
            // A Java array length is never negative, so only an empty array reaches this.
            if (printData.length <= 0)
            {
                showErrorDialog(getString(R.string.no_data_to_print));
                return;
            }

            dataType = bundle.getString("DATA_TYPE", "");

            switch (dataType)
            {
                case "PDF":
                {
                    // Only data that passes the signature check is written to a file; anything
                    // else finishes the activity after a toast.
                    if (PdfFileHelper.hasPdfSignature(printData))
                    {
                        contentType = PrintContentType.PDF;
                        fileName = "" + System.currentTimeMillis() + ".pdf";
                        filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                        Logger.log("Full File " + filePath);

                        // A write failure is only logged, and the flow still goes on to connect.
                        try
                        {
                            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                            fileOutputStream.write(printData);
                            fileOutputStream.close();
                        }
                        catch (IOException e)
                        {
                            Logger.logError(e);
                        }

                        registerStatusReceiver();
                        printer.connectSaved();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.invalid_pdf_file, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
                break;

                case "HTML":
                    contentType = PrintContentType.HTML;
                    // No connect here: connecting waits until the WebView has been printed to a
                    // PDF and the observer has seen the file.
                    buffer = new String(printData, StandardCharsets.UTF_8);
                    loadHtmlData();
                break;

                case "IMAGE_JPG":
                case "IMAGE_PNG":
                {
                    contentType = PrintContentType.IMAGE;
                    Bitmap printBitmap = BitmapFactory.decodeByteArray(printData, 0, printData.length);

                    // A null result from process finishes the activity after a toast instead of
                    // connecting.
                    if ((bitmap = BitmapUtils.process(printBitmap)) != null)
                    {
                        registerStatusReceiver();
                        printer.connectSaved();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.invalid_image_file, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
                break;

                // Any other DATA_TYPE, including the empty default, sends printData to the printer
                // unchanged.
                default:
                    contentType = PrintContentType.BYTES;
                    registerStatusReceiver();
                    printer.connectSaved();
                break;
            }
        }
        else
        {
            final String url = bundle.getString(Intent.EXTRA_TEXT, "");
            dataType = bundle.getString("DATA_TYPE", "");

            // isNetworkUrl accepts only http and https URLs, so any other scheme gets the invalid
            // URL dialog.
            if(!URLUtil.isNetworkUrl(url))
            {
                showErrorDialog(getString(R.string.invalid_url));
                return;
            }

            switch (dataType)
            {
                case "HTML_URL":
                    contentType = PrintContentType.HTML;
                    loadWebUrl(url);
                break;

                case "JPG_URL":
                case "PNG_URL":
                    contentType = PrintContentType.IMAGE;
                    // Both image types use one downloader, because BitmapFactory detects the
                    // format from the stream itself.
                    new ImageDownloadTask().execute(url);
                break;

                case "PDF_URL":
                    contentType = PrintContentType.PDF;
                    new PdfDownloadTask().execute(url);
                break;

                default:
                    showErrorDialog(getString(R.string.invalid_print_intent));
                break;
            }
        }
    }

    /**
     * Sends the prepared content once the printer reports it is connected. It runs the pre-print
     * step, initialises the printer, prints according to contentType, feeds paper, pauses, closes
     * the connection and logs an analytics event tagged with the content type. onPostExecute then
     * counts the print and finishes the activity.
     */
    private class PrintJobTask extends AsyncTask<Void, Void, Void>
    {
        private Bundle eventParams;

        public PrintJobTask()
        {
            eventParams = new Bundle();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs before printInit and before any content is sent.
            sendFeedAfterPrint();

            printer.printInit();
            if (contentType == PrintContentType.BYTES)
            {
                eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "INTENT_PRINT_BYTES");
                printer.sendRaw(printData);
            }
            else if (contentType == PrintContentType.TEXT)
            {
                eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "INTENT_TEXT");
                printer.printText(textData);
            }
            else if (contentType == PrintContentType.IMAGE)
            {
                eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "INTENT_IMAGE_PRINT");
                Logger.log("Intent Print - Printing Image");
                // the print mode selects the raster method
                switch (printMode)
                {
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
            }
            else if (contentType == PrintContentType.PDF)
            {
                Logger.log("Intent Print - Printing Image");
                eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "INTENT_PDF_PRINT");

                // The PDF comes from the byte extra or from PdfDownloadTask; an empty path means
                // neither wrote one, and the dialog's OK exits the process.
                if (filePath.isEmpty())
                {
                    showErrorDialog(getString(R.string.invalid_pdf_file));
                    return null;
                }

                final PdfPageRenderer pdfRenderKit = new PdfPageRenderer(IntentPrintHandler.this, filePath);

                final int pageCount = pdfRenderKit.getPageCount();
                // Each page is rendered to a bitmap and printed in turn. With page cut on, every
                // page is followed by the configured line feed and the pre-print command, so a
                // 3-page PDF gets three feed blocks.
                for (int index = 0; index < pageCount; index++)
                {
                    final Bitmap pdfPageBitmap = pdfRenderKit.renderPage(index);
                    switch (printMode)
                    {
                        case 1:
                            printer.printBitmapSplit(pdfPageBitmap, 1);
                            break;

                        case 2:
                            printer.printBitmapChunked(pdfPageBitmap, 1);
                            break;

                        case 3:
                            printer.printBitmapStrips(pdfPageBitmap, 1);
                            break;

                        case 4:
                            printer.printBitmapBands(pdfPageBitmap, 1);
                            break;
                    }
                    if(app.isPageCut())
                    {
                        printer.feedLines(app.getLineFeedBeforeCut());
                        sendFeedBeforePrint();
                    }
                }
                pdfRenderKit.close();

                final File file = new File(filePath);
                // The per-job PDF is removed once printing ends, so each timestamp-named file
                // lives for one job only.
                if (file.exists()) file.delete();
            }
            else if (contentType == PrintContentType.HTML)
            {
                eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "INTENT_HTML_PRINT");
                Logger.log("Intent Print - Printing HTML");

                // An empty path returns before the final feed, the close and the analytics event;
                // onPostExecute still finishes the activity.
                if (filePath.isEmpty())
                {
                    return null;
                }

                final PdfPageRenderer pdfRenderKit = new PdfPageRenderer(IntentPrintHandler.this, filePath);

                final int pageCount = pdfRenderKit.getPageCount();
                for (int index = 0; index < pageCount; index++)
                {
                    final Bitmap pdfPageBitmap = pdfRenderKit.renderPage(index);
                    // Pages whose render gives a null bitmap are skipped; the PDF branch has no
                    // such check.
                    if (pdfPageBitmap != null)
                    {
                        switch (printMode)
                        {
                            case 1:
                                printer.printBitmapSplit(pdfPageBitmap, 1);
                                break;

                            case 2:
                                printer.printBitmapChunked(pdfPageBitmap, 1);
                                break;

                            case 3:
                                printer.printBitmapStrips(pdfPageBitmap, 1);
                                break;

                            case 4:
                                printer.printBitmapBands(pdfPageBitmap, 1);
                                break;
                        }
                        if(app.isPageCut())
                        {
                            printer.feedLines(app.getLineFeedBeforeCut());
                            sendFeedBeforePrint();
                        }
                    }
                }
                pdfRenderKit.close();

                final File file = new File(filePath);
                if (file.exists()) file.delete();
            }

            // With page cut off, the feed and command run once after all content; with it on, the
            // per-page feeds above have already done this.
            if(!app.isPageCut())
            {
                printer.feedLines(app.getLineFeedBeforeCut());
                sendFeedBeforePrint();
            }

            try
            {
                // A fixed 500 ms pause between the last send and close; an interrupt only cuts the
                // pause short.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            printer.close();

            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
            return null;
        }

        /**
         * Runs on the UI thread after every return from doInBackground, early ones included, so
         * each started job increments the print count.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            app.incrementPrintCount();
            finish();
        }

        /**
         * Sends a command chosen by feedBeforePrint: the values 1 and 2 each send their own byte
         * array, and any other value sends nothing.
         */
        private void sendFeedBeforePrint()
        {
            Logger.trace();
            Logger.log("" + feedBeforePrint);
            switch (feedBeforePrint)
            {
                case 1:
                    printer.sendRaw(new byte[] {});
                break;

                case 2:
                    printer.sendRaw(new byte[] {});
                break;

                default:
            }
        }

        /**
         * Same scheme as sendFeedBeforePrint, driven by feedAfterPrint; PrintJobTask calls it
         * before the content.
         */
        private void sendFeedAfterPrint()
        {
            Logger.trace();
            Logger.log("" + feedAfterPrint);
            switch (feedAfterPrint)
            {
                case 1:
                    printer.sendRaw(new byte[] {});
                    break;

                case 2:
                    printer.sendRaw(new byte[] {});
                    break;

                default:
            }
        }
    }

    /**
     * Watches the whole files directory for CLOSE_WRITE events and acts only on the one whose name
     * equals the current fileName, ignoring case. On that event it stops watching, so later writes
     * do not trigger a second connect, then records the full path, drops the WebView and starts
     * the printer connection that leads to PrintJobTask.
     */
    private void watchOutputFile()
    {
        pdfFileObserver = new FileObserver(getFilesDir().getAbsolutePath(), FileObserver.CLOSE_WRITE)
        {
            @Override
            public void onEvent(int event, String path)
            {
                Logger.trace();
                // The event path is relative to the watched directory, so it is compared with the
                // bare file name; events with a null path are ignored.
                if (path != null && path.equalsIgnoreCase(fileName))
                {
                    Logger.log("File created [" + path + "]");
                    pdfFileObserver.stopWatching();
                    filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                    Logger.log("Full File " + filePath);

                    webView = null;
                    registerStatusReceiver();
                    printer.connectSaved();
                }
            }
        }; // watch the app's files directory until the output file is written and closed

        pdfFileObserver.startWatching(); // START OBSERVING
    }

    /**
     * Locks the activity to the orientation it has now, so a rotation does not recreate it while a
     * job runs; on Android O exactly it returns without locking.
     */
    protected static void lockOrientation(Activity activity)
    {
        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT)
        {
            return;
        }
        int currentOrientation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        int orientation = activity.getResources().getConfiguration().orientation;
        int frame = ActivityInfo.SCREEN_ORIENTATION_USER;

        // The configuration gives portrait or landscape, and the display rotation picks the normal
        // or reversed form: a landscape configuration at ROTATION_270, for example, gives
        // REVERSE_LANDSCAPE. Any other configuration keeps SCREEN_ORIENTATION_USER.
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                frame = (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_270) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                frame = (currentOrientation == Surface.ROTATION_0 || currentOrientation == Surface.ROTATION_90) ?
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;

            default:
        }
        activity.setRequestedOrientation(frame);
    }

    /**
     * Downloads an image URL on a worker thread, decodes and processes it into bitmap, then starts
     * the printer connection. Any exception, including getContent returning something that is not
     * an InputStream, shows the invalid image dialog, and so does a null processed bitmap.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... param)
        {
            try
            {
                final URL urlObj = new URL(param[0]);
                // try-with-resources closes the stream even when decoding throws.
                try (final InputStream in = (InputStream) urlObj.getContent())
                {
                    bitmap = BitmapUtils.process(BitmapFactory.decodeStream(in));
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
                showErrorDialog(getString(R.string.invalid_image_file));
                return false;
            }

            if(bitmap == null)
            {
                showErrorDialog(getString(R.string.invalid_image_file));
                return false;
            }

            registerStatusReceiver();
            printer.connectSaved();
            return true;
        }
    }

    /**
     * Streams a PDF URL into a new timestamp-named file in the files directory, checks it, and
     * connects only after that. A download error shows url_download_error; a file that fails
     * isValidPdfFile is deleted first and then reported as invalid.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                final URL url = new URL(params[0]);
                final URLConnection connection = url.openConnection();
                connection.connect();

                fileName = "" + System.currentTimeMillis() + ".pdf";
                filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                Logger.log("Full File " + filePath);

                connection.getContentLength();

                // Copies in reads of up to 1024 bytes through an 8 KiB buffer until read returns
                // -1; try-with-resources closes both streams, on failure too.
                try (final InputStream input = new BufferedInputStream(url.openStream(), 8 * 1024);
                     final OutputStream output = new FileOutputStream(filePath))
                {
                    byte data[] = new byte[1024];
                    int count;

                    while ((count = input.read(data)) != -1)
                    {
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
                showErrorDialog(getString(R.string.url_download_error));
                return false;
            }

            if(!PdfFileHelper.isValidPdfFile(filePath))
            {
                final File file = new File(filePath);
                if (file.exists()) file.delete();
                showErrorDialog(getString(R.string.invalid_pdf_file));
                return false;
            }

            registerStatusReceiver();
            printer.connectSaved();
            return true;
        }
    }

    /**
     * Maps printer status codes to the status line and to dialogs. Code 3 starts a new
     * PrintJobTask each time it arrives; 80 and 99 show an error dialog as well as text; 95 shows
     * the printer's own message in both; 98 shows that message as text only; codes not listed are
     * ignored.
     */
    final private Observer<Bundle> statusReceiver = new Observer<Bundle>()
    {
        @Override
        public void onChanged(final Bundle bundle)
        {
            Logger.log("Printer Message Received");

            // Bundle.getInt returns 0 for a missing key, which lands in the first case.
            final int messageCode = bundle.getInt("RECEIPT_PRINTER_STATUS");

            switch (messageCode)
            {
                case 0:
                    setStatusText(getString(R.string.printer_not_conn));
                    break;

                case 1:
                    setStatusText(getString(R.string.ready_for_conn));
                    break;

                case 2:
                    setStatusText(getString(R.string.printer_connecting));
                    break;

                case 3:
                    setStatusText(getString(R.string.printer_connected));
                    new PrintJobTask().execute();
                    break;

                case 80:
                    setStatusText(getString(R.string.printer_not_found));
                    showErrorDialog(getString(R.string.printer_not_found));
                    break;

                case 95:
                {
                    // message from the printer that ends the print
                    final String message = bundle.getString("RECEIPT_PRINTER_MSG");
                    setStatusText(message);
                    showErrorDialog(message);
                    break;
                }

                case 98:
                {
                    final String message = bundle.getString("RECEIPT_PRINTER_MSG");
                    setStatusText(message);
                    break;
                }

                case 99:
                    setStatusText(getString(R.string.printer_not_conn));
                    showErrorDialog(getString(R.string.printer_not_conn));
                    break;
            }
        }
    };

    /**
     * Updates the app's premium flag from the purchase status: response codes 4 and 5 clear it, 6
     * and 7 set it, and any other code leaves it as it is. A null bundle is ignored.
     */
    final private Observer<Bundle> billingObserver = new Observer<Bundle>()
    {
        @Override
        public void onChanged(final Bundle bundle)
        {
            if(bundle == null) return;

            Logger.log("BILLING_MANAGER Bundle : " + bundle);

            final int responseCode = bundle.getInt("");
            switch (responseCode)
            {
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
     * statusView stays null when onCreate returned before finding it, and a message read from a
     * bundle can be null, so both are checked.
     */
    private void setStatusText(String message)
    {
        if(statusView != null && message != null) statusView.setText(message);
    }

    /**
     * Sets up the window, then runs three checks that each show a dialog and return: the print
     * allowance, the printer address and a graphics print mode. Only when all three pass does it
     * read the feed settings, wire the cancel button, configure the printer width and call
     * processIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.setEnabled(false);
        Logger.trace();
        setContentView(R.layout.print_status);
        setFinishOnTouchOutside(false);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the status window show over the lock screen, turn the screen on and keep it on
        // while the job runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lockOrientation(this);

        app = (App) getApplication();
        // The observer is tied to this activity's lifecycle, so its updates stop when the activity
        // is destroyed.
        app.billingManager.getPurchaseStatus().observe(IntentPrintHandler.this, billingObserver);

        analytics = FirebaseAnalytics.getInstance(this);

        if(!app.canPrint())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(IntentPrintHandler.this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(getString(R.string.demo_complete, app.getPrintCount())).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                    // OK opens PrintManager; both buttons finish this activity.
                    startActivity(new Intent(IntentPrintHandler.this, PrintManager.class));
                    finish();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                    finish();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        if(app.isInvalidPrinterAddress())
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(IntentPrintHandler.this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.printer_ip_not_set).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                    final Intent dIntent = new Intent(IntentPrintHandler.this, PrintManager.class);
                    startActivity(dIntent);
                    finish();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        printMode = app.getPrinterType();

        // no graphics print mode configured
        if(printMode == 0)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(IntentPrintHandler.this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(R.string.printer_graphics_no_support).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.cancel();
                    final Intent dIntent = new Intent(IntentPrintHandler.this, PrintManager.class);
                    startActivity(dIntent);
                    finish();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        feedBeforePrint = app.getCashDrawerPin();
        feedAfterPrint = app.getPaperCut();

        statusView = findViewById(R.id.tvMsg);
        final Button cancelButton = findViewById(R.id.btnCancel);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closes the printer connection before finishing, so cancelling does not leave it
                // open.
                printer.close();
                finish();
            }
        });

        final int paperWidth = app.getPrinterSize();

        try
        {
            printer.init(this);

            PrintWidth printWidth;
            // The paper width in dots selects the width preset: 576, for example, maps to
            // PRINT_WIDTH_72MM_203DPI, and any value not listed falls back to
            // PRINT_WIDTH_48MM_203DPI.
            switch (paperWidth)
            {
                case 336:
                    printWidth = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                break;

                case 512:
                    printWidth = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                break;

                case 576:
                    printWidth = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                break;

                case 720:
                    printWidth = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                break;

                case 832:
                    printWidth = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                break;

                default:
                    printWidth = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                break;
            }

            printer.setPrintWidth(printWidth);
        }
        catch (Exception e)
        {
            // After an init or width failure the dialog is shown, but processIntent below still
            // runs; the dialog's OK ends the process.
            e.printStackTrace();
            Bundle eventParams = new Bundle();
            eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
            showErrorDialog(getString(R.string.printer_init_error));
        }

        processIntent();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the printer singleton when the activity is destroyed, after PrintJobTask or the
        // cancel button has closed it.
        printer.release();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart follows onCreate, whose content path may already have registered, in which case
        // the flag turns this call into a no-op.
        registerStatusReceiver();
    }

    /**
     * Observes with this activity as lifecycle owner, so status updates arrive only while it is
     * started, and the observation ends when it is destroyed.
     */
    private void registerStatusReceiver()
    {
        if(!receiverRegistered)
        {
            printer.getStatusLiveData().observe(this, statusReceiver);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            // Removal is wrapped so that a failure is only logged and cannot keep finish below
            // from running.
            printer.getStatusLiveData().removeObserver(statusReceiver);
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }

        // Leaving the screen ends the activity, so a print request does not carry on while the
        // activity is in the background.
        finish();
    }
}
