/*
 * Prints a PDF, written to a temporary file and named by the launching intent, page by page as
 * bitmaps on the shared NetworkPrinter, from a transparent, full-width screen. onCreate checks in
 * turn the demo print limit, the saved printer address, the graphics mode and the temp file, and
 * stops with a dialog at the first failure; otherwise it registers a status observer, sets the
 * print width and connects. The printer's status LiveData drives printing: the connected status
 * starts a PrintTask, which renders and sends every page off the main thread. Its onPostExecute
 * then either starts the next copy, asks before doing so, or releases the printer and finishes.
 * The copy counters, temp file path and mode fields set in onCreate are shared by the activity and
 * its two AsyncTasks.
 */
package com.selneno.netprintservice;

import logging.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintJobInfo;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.pdf.PdfPageRenderer;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Objects;

import printer.NetworkPrinter;
import printer.PrintWidth;

/**
 * One print session per instance; the fields below are filled in onCreate before connectSaved runs
 * and are read later by the background tasks.
 */
public class AndroidPrintHandler extends AppCompatActivity {

    private App app;

    /**
     * Passed to every bitmap print call; overwritten in onCreate from app.getPaperAlign() before
     * any printing.
     */
    private int density = 1;
    private final NetworkPrinter printer = NetworkPrinter.INSTANCE;
    /**
     * Picks the bitmap print method in PrintTask: 1 split, 2 chunked, 3 bands, 4 strips; 0 stops
     * onCreate with the unsupported-graphics dialog, and any other value sends no image.
     */
    private int graphicsMode;
    /**
     * Number of copies to print; copiesPrinted counts finished copies and is only advanced by
     * hasMoreCopies.
     */
    private int copies = 1;
    private int copiesPrinted = 0;
    /**
     * Select the raw commands sent by sendEndCommand and sendStartCommand; values other than 1 or
     * 2 send nothing.
     */
    private int endMode = 0;
    private int startMode = 0;

    private String tempFilePath = "";

    /**
     * Stays null when onCreate returns at one of its early checks, which is why setStatusText
     * tests it.
     */
    private TextView statusView;
    private FirebaseAnalytics analytics;

    /**
     * Posts the alert to the main thread so it can be raised from any thread.
     */
    private void showAlertOnUiThread(String message) {
        runOnUiThread(() -> showAlert(message));
    }

    /**
     * Closes the screen without animation, then ends the whole process with exit code 0.
     */
    private void exitApp(final DialogInterface dialog, int id) {
        finish();
        overridePendingTransition(0, 0);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Not cancelable, so its only exit is OK, which terminates the process through exitApp.
     */
    private void showAlert(String message) {
        Logger.logCaller();
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, (dialog, id) -> exitApp(dialog, id));
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Registered in onCreate with this activity as lifecycle owner, so status updates stop once
     * the screen is destroyed.
     */
    private final Observer<Bundle> printerStatusObserver = this::handlePrinterStatus;

    /**
     * Codes 4 or 5 clear the premium flag and 6 or 7 set it; a null bundle or any other code
     * leaves it unchanged.
     */
    private final Observer<Bundle> purchaseObserver = new Observer<Bundle>() {
        @Override
        public void onChanged(Bundle bundle) {
            if (bundle == null) return;
            Logger.log("BILLING_MANAGER Bundle : " + bundle);
            int code = bundle.getInt("");
            switch (code) {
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
     * Turns a printer status code into status text, and for some codes also into an alert that
     * exits the app; only code 3 starts printing, and unknown codes are ignored.
     */
    private void handlePrinterStatus(Bundle bundle) {

        if (bundle == null) return;

        Logger.log("Bundle : " + bundle);

        Logger.log("Bundle Status Code: " + bundle.getInt("RECEIPT_PRINTER_STATUS"));

        switch (bundle.getInt("RECEIPT_PRINTER_STATUS")) {
            case 3:
                setStatusText(getString(R.string.printer_connected));

                // A new PrintTask is started each time status 3 arrives; its doInBackground runs
                // off the main thread and its onPostExecute back on it.
                PrintTask printTask = new PrintTask();
                printTask.execute();
                break;
            case 2:
                setStatusText(getString(R.string.printer_connecting));
                break;
            case 95:
                String statusMsg = bundle.getString("RECEIPT_PRINTER_MSG");
                Logger.log("PRINTER MSG : " + statusMsg);
                setStatusText(statusMsg);
                break;
            case 4:
                String otherErrorMsg = bundle.getString("RECEIPT_PRINTER_MSG");
                Logger.log("PRINTER MSG : " + otherErrorMsg);
                // A null message shows nothing; any message containing "Exception" is reported
                // with the wrong-address text, and any other message is shown as is.
                if (otherErrorMsg != null) {
                    if (otherErrorMsg.contains("Exception")) {
                        setStatusText(getString(R.string.wrong_ip));
                        showAlertOnUiThread(getString(R.string.wrong_ip));
                    } else {
                        setStatusText(otherErrorMsg);
                        showAlertOnUiThread(String.format("", getString(R.string.status), otherErrorMsg));
                    }
                }
                break;
            case 98:
                String notificationMsg = bundle.getString("RECEIPT_PRINTER_MSG");
                Logger.log("PRINTER NOTI MSG : " + notificationMsg);
                setStatusText(notificationMsg);
                break;
            case 80:
                setStatusText(getString(R.string.printer_not_found));
                showAlertOnUiThread(getString(R.string.printer_not_found));
                break;
            case 1:
                setStatusText(getString(R.string.ready_for_conn));
                break;
            case 0:
                setStatusText(getString(R.string.printer_not_conn));
                break;
            case 99:
                setStatusText(getString(R.string.printer_not_conn));
                showAlertOnUiThread(getString(R.string.printer_not_conn));
                break;
        }
    }

    /**
     * The OK handlers of the demo-limit, missing-address and unsupported-graphics dialogs each
     * open PrintManager and close this screen without a transition.
     */
    private void openPrintManagerOnDemoEnd(DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Cancel on the demo dialog, and OK on the missing-job dialog, close this screen without
     * opening anything else.
     */
    private void finishOnDemoCancel(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
        overridePendingTransition(0, 0);
    }

    private void openPrintManagerOnIpMissing(DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
        overridePendingTransition(0, 0);
    }

    private void openPrintManagerOnGraphicsUnsupported(DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
        overridePendingTransition(0, 0);
    }

    private void finishOnMissingJob(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Releases the printer in the background and finishes at once; a PrintTask still running sees
     * isFinishing() in onPostExecute and starts no further copy.
     */
    private void onCancelClicked(View view) {
        ReleasePrinterTask releasePrinterTask = new ReleasePrinterTask();
        releasePrinterTask.execute();
        finish();
        overridePendingTransition(0, 0);
    }

    // Locks the activity to its current screen orientation (skipped on API 26)
    protected static void lockOrientation(Activity activity) {
        Display display;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk == Build.VERSION_CODES.O) {
            return;
        }

        // API 30 and later take the display from the activity; requireNonNull throws if the
        // activity has none.
        if (sdk >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
            Objects.requireNonNull(display);
        } else {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }

        int rotation = display.getRotation();

        int orientation = activity.getResources().getConfiguration().orientation;
        int semiOrientation;
        // Rotation is read against the current orientation; for example, portrait at ROTATION_180
        // locks to reverse portrait, and landscape at ROTATION_270 locks to reverse landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                semiOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                semiOrientation = (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                semiOrientation = (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                semiOrientation = (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else {
            // Any orientation that is neither portrait nor landscape falls back to the user's
            // setting.
            semiOrientation = (ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        activity.setRequestedOrientation(semiOrientation);
    }

    /**
     * Ignores a null view and null text, so it is harmless before statusView is set and for status
     * bundles without a message.
     */
    private void setStatusText(String text) {
        if (statusView != null && text != null) {
            statusView.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_status);

        Logger.setEnabled(false);
        Logger.logCaller();

        // Together, these window settings show the dialog-like screen over the lock screen, turn
        // the display on and keep it on while printing.
        setFinishOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Keeps the device from rotating and recreating this screen during a print.
        lockOrientation(this);

        app = (App) getApplication();
        app.billingManager.getPurchaseStatus().observe(this, purchaseObserver);


        analytics = FirebaseAnalytics.getInstance(this);

        // The four checks run in this order, and each returns before statusView, the printer and
        // the copy settings are set up.
        if (!app.canPrint()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            // The message is formatted with the current print count.
            alert.setIcon(R.mipmap.ic_launcher)
                    .setMessage(getString(R.string.demo_complete, app.getPrintCount()))
                    .setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, id) -> openPrintManagerOnDemoEnd(dialog, id))
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> finishOnDemoCancel(dialog, id));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            return;
        }

        if (app.isInvalidPrinterAddress()) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_ip_not_set)
                    .setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, id) -> openPrintManagerOnIpMissing(dialog, id));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            return;
        }

        graphicsMode = app.getPrinterType();

        if (graphicsMode == 0) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_graphics_no_support)
                    .setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, id) -> openPrintManagerOnGraphicsUnsupported(dialog, id));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            return;
        }

        // The PDF to print and the system print job info both come from the intent that started
        // this screen.
        tempFilePath = getIntent().getStringExtra("temp_file");
        PrintJobInfo printJobInfo = getIntent().getParcelableExtra("job_info");

        if (printJobInfo != null) {
            // Copies take the larger of the app setting and the job; e.g. app 1 and job 3 give 3.
            // Without job info, copies stay at 1 until the max below.
            copies = Math.max(app.getCopies(), printJobInfo.getCopies());
        }

        // A null, empty or missing path ends with a dialog, because PrintTask reads the PDF from
        // this path for every copy.
        if (tempFilePath == null || tempFilePath.isEmpty() || !(new File(tempFilePath).exists())) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.print_job_not_found)
                    .setCancelable(true).setPositiveButton(android.R.string.ok, (dialog, id) -> finishOnMissingJob(dialog, id));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            return;
        }

        statusView = findViewById(R.id.tvMsg);

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this::onCancelClicked);

        endMode = app.getPaperCut();
        startMode = app.getCashDrawerPin();
        density = app.getPaperAlign();
        // Applied again so that the app setting still counts when there is no job info; e.g. no
        // job info and app copies 2 give 2.
        copies = Math.max(copies, app.getCopies());
        int width = app.getPrinterSize();

        try {
            // The observer is registered before init and connectSaved, because the status it
            // receives is what starts PrintTask.
            printer.getStatusLiveData().observe(this, printerStatusObserver);

            printer.init(this);

            // Map the configured dot width to the printer's paper width
            PrintWidth printWidth;
            switch (width) {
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
                // Any width value not listed above falls back to 48 mm at 203 dpi.
                default:
                    printWidth = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                    break;
            }

            printer.setPrintWidth(printWidth);

            setStatusText(getString(R.string.printer_connecting));

            // Returns no result here; the outcome arrives through the status LiveData handled by
            // handlePrinterStatus.
            printer.connectSaved();

        } catch (Exception e) {
            // Any setup failure is recorded as an analytics event and shown as an alert whose OK
            // ends the process.
            e.printStackTrace();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            showAlertOnUiThread(getString(R.string.printer_init_error));

        }
    }

    @Override
    protected void onDestroy() {
        Logger.log("Print Activity");
        // Runs on every destroy, including when a release was already started by the cancel button
        // or by the last copy.
        ReleasePrinterTask releasePrinterTask = new ReleasePrinterTask();
        releasePrinterTask.execute();
        super.onDestroy();
    }

    /**
     * Runs printer.close() on a background thread instead of the main thread.
     */
    private class ReleasePrinterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            printer.close();
            return null;
        }
    }

    /**
     * Has a side effect: each call counts one finished copy, so call it exactly once per copy.
     * With copies 3, the calls return true, true, false.
     */
    public boolean hasMoreCopies() {
        copiesPrinted++;
        return copies > copiesPrinted;
    }

    /**
     * Each execution prints one copy of the whole PDF; later copies are new PrintTask instances.
     */
    private class PrintTask extends AsyncTask<Void, Void, Void> {

        private void printNextCopy(DialogInterface dialog, int id) {
            PrintTask printTask = new PrintTask();
            printTask.execute();
        }

        private void closeAfterPrint(DialogInterface dialog, int id) {
            ReleasePrinterTask releasePrinterTask = new ReleasePrinterTask();
            releasePrinterTask.execute();
            finish();
            overridePendingTransition(0, 0);
        }

        /**
         * Not cancelable: OK prints the next copy, and Cancel releases the printer and closes the
         * screen.
         */
        private void showNextCopyDialog() {
            final AlertDialog.Builder alert = new AlertDialog.Builder(AndroidPrintHandler.this);
            alert.setTitle(R.string.app_name);
            alert.setIcon(R.mipmap.ic_launcher);
            alert.setMessage("Print next copy ?").setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> printNextCopy(dialog, id))
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> closeAfterPrint(dialog, id));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }

        /**
         * Sends the raw start command chosen by startMode before the first page of each copy.
         */
        private void sendStartCommand() {
            Logger.log("" + startMode);
            switch (startMode) {
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        /**
         * Sends the raw end command chosen by endMode, after each page or once per copy depending
         * on isPageCut.
         */
        private void sendEndCommand() {
            Logger.log("" + endMode);
            switch (endMode) {
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            sendStartCommand();

            // The PDF is reopened from the temp file for each copy and rendered one page at a
            // time.
            PdfPageRenderer pdfPageRenderer = new PdfPageRenderer(AndroidPrintHandler.this, tempFilePath);

            final int pageCount = pdfPageRenderer.getPageCount();

            for (int i = 0; i < pageCount; i++) {

                final Bitmap pageImage = pdfPageRenderer.renderPage(i);

                // Null or zero-sized page bitmaps are skipped and only logged; the pause below
                // still runs for them.
                if (pageImage != null && pageImage.getHeight() > 0 && pageImage.getWidth() > 0) {

                    switch (graphicsMode) {
                        case 1:
                            printer.printBitmapSplit(pageImage, density);
                            break;
                        case 2:
                            printer.printBitmapChunked(pageImage, density);
                            break;
                        case 3:
                            printer.printBitmapBands(pageImage, density);
                            break;
                        case 4:
                            printer.printBitmapStrips(pageImage, density);
                            break;
                    }

                    // With page cut on, every page gets its own feed and end command; a 3-page PDF
                    // gets 3, against 1 at the end when it is off.
                    if (app.isPageCut()) {
                        printer.feedLines(app.getLineFeedBeforeCut());
                        sendEndCommand();
                    }


                } else {
                    Logger.log("Empty pageImage");
                }
                // A 500 ms pause follows every page; an interrupt is only logged, and the loop
                // goes on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The renderer is closed before the file may be deleted below.
            pdfPageRenderer.close();

            if (!app.isPageCut()) {
                printer.feedLines(app.getLineFeedBeforeCut());
                sendEndCommand();
            }


            // every copy prints from the file, so it goes with the last one
            File pdfFile = new File(tempFilePath);
            // copiesPrinted counts only earlier copies here, so with copies 3 the file is kept
            // during copies 1 and 2 (0+1 and 1+1 are below 3) and deleted during copy 3 (2+1
            // reaches 3).
            if (pdfFile.exists() && copiesPrinted + 1 >= copies) {
                pdfFile.delete();
            }

            // Logs one analytics event per printed copy.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINT_SERVICE");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Logger.log("" + app.getPrintCount());

            // The count is raised before the isFinishing check, so a copy that completes after
            // cancel still counts toward the demo limit.
            app.incrementPrintCount();

            Logger.log("" + app.getPrintCount());

            // cancelled while this copy printed: the screen has already released the printer
            if (isFinishing()) {
                return;
            }

            // With auto print on, the next copy starts at once; otherwise a Handler created here
            // on the main thread shows the confirmation dialog 200 ms later.
            if (hasMoreCopies()) {
                if (app.isAutoPrintCut()) {
                    PrintTask printTask = new PrintTask();
                    printTask.execute();
                } else {
                    new Handler().postDelayed(this::showNextCopyDialog, 200);
                }
            } else {
                // After the last copy, the printer is released in the background and the screen
                // closes without animation.
                ReleasePrinterTask releasePrinterTask = new ReleasePrinterTask();
                releasePrinterTask.execute();
                finish();
                overridePendingTransition(0, 0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
