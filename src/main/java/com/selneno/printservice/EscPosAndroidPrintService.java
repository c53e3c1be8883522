/*
 * Runs an Android print service that takes each queued print job, copies its PDF into a fixed
 * private file and then follows one of two routes. On Android 8.0 and older, or when overlays may
 * be drawn, it hands the file to the AndroidPrintHandler activity and completes the job at once.
 * Otherwise it checks the app settings, registers a status observer on the shared NetworkPrinter
 * and connects. A status bundle then starts PrintPagesTask, which renders and prints every page
 * once per copy and chains itself until hasMoreCopies returns false. FinishPrintTask then
 * disconnects, deletes the file and completes the job through handleStatusCode, which also maps
 * every error status to a notification and fails the job.
 */
package com.selneno.printservice;

import logging.Logger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.netprintservice.AndroidPrintHandler;
import com.selneno.netprintservice.App;
import com.selneno.netprintservice.PrintManager;
import com.selneno.netprintservice.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import app.pdf.PdfPageRenderer;
import app.printing.NetPrinterDiscoverySession;
import printer.NetworkPrinter;
import printer.PrintWidth;

public class EscPosAndroidPrintService extends PrintService {
    /**
     * Built once in the constructor so removeObserver receives the same instance that
     * observeForever registered; a fresh this::handleStatusBundle would be a different object and
     * would never be removed.
     */
    private final Observer<Bundle> statusListener;
    /**
     * Copies finished so far for the current job; it is reset in copyDocumentToFile and counted up
     * by hasMoreCopies.
     */
    private int completedCopies;
    /**
     * Printer type from the settings: 0 stops the job with status 3, and 1 to 4 pick the bitmap
     * routine in PrintPagesTask.
     */
    private int printMode;
    private int printDensity;
    private int feedAfter;
    private int feedBefore;
    private final NetworkPrinter printer;
    private String tempFilePath;
    private String channelId;
    private PrintJob printJob;
    private File tempFile;
    private FirebaseAnalytics analytics;
    private int copyCount;

    /**
     * Set in onCreatePrinterDiscoverySession; the job path reads it, so it relies on that callback
     * having run first.
     */
    public App app;

    public EscPosAndroidPrintService() {
        super();
        Logger.setEnabled(false);
        this.printDensity = 1;
        this.printer = NetworkPrinter.INSTANCE;
        this.completedCopies = 0;
        this.feedAfter = 0;
        this.feedBefore = 0;
        this.tempFilePath = "";
        this.statusListener = this::handleStatusBundle;
    }

    private void ensureChannel() {
        Logger.trace();
        // The id is stored on every API level because both notification builders pass it; the
        // channel itself only exists from API 26 on.
        String id = this.channelId = this.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.trace();
            CharSequence channelName = this.getString(R.string.app_name);
            String channelDescription = this.getString(R.string.app_name);
            NotificationChannel nChannel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            nChannel.setDescription(channelDescription);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(nChannel);
        }
    }

    private void copyDocumentToFile() {
        PrintJobInfo jobInfo = this.printJob.getInfo();
        Logger.log(jobInfo.toString());
        // The name is fixed, so each job overwrites the previous job's file.
        this.tempFilePath = getFilesDir().getAbsolutePath() + "/temp_print_file.pdf";
        this.tempFile = new File(this.tempFilePath);
        // The larger of the app setting and the job's own count wins, e.g. app 1 and job 3 gives 3
        // copies.
        this.copyCount = Math.max(this.app.getCopies(), jobInfo.getCopies());
        this.completedCopies = 0;
        ParcelFileDescriptor fileDescriptor = this.printJob.getDocument().getData();
        // Throws if the document has no data, before any file is written.
        Objects.requireNonNull(fileDescriptor);
        FileDescriptor fd = fileDescriptor.getFileDescriptor();
        FileInputStream instream = new FileInputStream(fd);
        BufferedInputStream bin = new BufferedInputStream(instream);
        OutputStream outstream = null;

        try {
            outstream = new BufferedOutputStream(new FileOutputStream(this.tempFile));
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 only at end of stream, so every chunk, including a short last one,
            // is written.
            while ((len = bin.read(buffer)) >= 0) {
                outstream.write(buffer, 0, len);
            }
        } catch (IOException copyError) {
            copyError.printStackTrace();
        } finally {
            // Closing in finally releases the streams even when the copy stops partway.
            try {
                bin.close();
                Objects.requireNonNull(outstream).close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }

        }

    }

    private void handleStatusCode(int code) {
        // Codes -1, 0 and any unlisted value show nothing; the error variant is used for 4, 5, 7,
        // 8 and 9, the plain one for 1, 2, 3 and 6.
        switch (code) {
            case -1:
            case 0:
            default:
                break;
            case 1:
                this.showNotification(this.getString(R.string.demo_complete, this.app.getPrintCount()));
                break;
            case 2:
                this.showNotification(this.getString(R.string.printer_ip_not_set));
                break;
            case 3:
                this.showNotification(this.getString(R.string.printer_graphics_no_support));
                break;
            case 4:
                this.showErrorNotification(this.getString(R.string.print_job_not_found));
                break;
            case 5:
                this.showErrorNotification(this.getString(R.string.printer_init_error));
                break;
            case 6:
                this.showNotification(this.getString(R.string.wrong_ip));
                break;
            case 7:
                this.showErrorNotification(this.getString(R.string.printer_error));
                break;
            case 8:
                this.showErrorNotification(this.getString(R.string.printer_not_conn));
                break;
            case 9:
                this.showErrorNotification(this.getString(R.string.printer_not_found));
        }

        // Every code, success or error, ends listening, so later printer events cannot act on this
        // job.
        this.printer.getStatusLiveData().removeObserver(this.statusListener);
        if (this.printJob.isStarted()) {
            // Only 0 completes the job; any other code fails it, e.g. 8 shows the not-connected
            // error and fails the job.
            if (code == 0) {
                this.printJob.complete();
            } else {
                this.printJob.fail(null);
            }
        }

    }

    private void handleStatusBundle(Bundle bundle) {
        if (bundle != null) {
            Logger.log("Bundle : " + bundle);
            // A missing key reads as 0, which matches no case below and is ignored.
            int code = bundle.getInt("RECEIPT_PRINTER_STATUS");
            switch (code) {
                case 3:
                    // Status 3 is what actually starts printing after connectSaved; each copy then
                    // starts the next from onPostExecute.
                    new PrintPagesTask().execute();
                    return;
                case 4:
                    String msgText = bundle.getString("RECEIPT_PRINTER_MSG");
                    Logger.log("PRINTER MSG : " + msgText);
                    // A null message leaves the job running with the observer still registered.
                    if (msgText != null) {
                        if (msgText.contains("Exception")) {
                            this.handleStatusCode(6);
                        } else {
                            this.handleStatusCode(7);
                        }
                    }

                    return;
                case 80:
                    this.handleStatusCode(9);
                    return;
                case 95:
                    // Statuses 95 and 98 are only logged and do not change the job.
                    String statusMessage = bundle.getString("RECEIPT_PRINTER_MSG");
                    Logger.log("PRINTER MSG : " + statusMessage);
                    return;
                case 98:
                    statusMessage = bundle.getString("RECEIPT_PRINTER_MSG");
                    Logger.log("PRINTER NOTI MSG : " + statusMessage);
                    return;
                case 99:
                    this.handleStatusCode(8);
                    return;
            }
        }

    }

    private void showNotification(String message) {
        Logger.trace();
        Intent newIntent = new Intent(this, PrintManager.class);
        // A tap opens PrintManager in a fresh task that replaces any existing one.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent intent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, this.channelId).setSmallIcon(R.drawable.ic_noti).setContentTitle(this.getString(R.string.app_name)).setContentText(message).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intent).setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Id 1 is reused, so a newer message replaces the last one instead of stacking; error
        // messages use id 2, so one of each can show at once.
        notificationManager.notify(1, notiBuilder.build());
    }

    private void showErrorNotification(String s) {
        Logger.trace();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, this.channelId).setSmallIcon(R.drawable.ic_noti).setContentTitle("No Pending Indent").setContentText(s).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(2, notificationBuilder.build());
    }

    private void openInPrintHandler() {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // The activity gets both the path and the job info, since this service completes the job
        // right after launching it.
        newIntent.putExtra("temp_file", this.tempFile.getAbsolutePath());
        newIntent.putExtra("job_info", this.printJob.getInfo());
        newIntent.setClass(this.getApplicationContext(), AndroidPrintHandler.class);
        newIntent.setDataAndType(Uri.fromFile(this.tempFile), "application/pdf");
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(newIntent, null);
        // The job is completed once the activity is started, whatever the activity does with the
        // file later.
        if (this.printJob.isStarted()) {
            this.printJob.complete();
        }

    }

    private void startPrint() {
        Logger.trace();
        // Checks run in this order and stop at the first failure: print allowance, printer
        // address, graphics support, then the copied file.
        if (!this.app.canPrint()) {
            this.handleStatusCode(1);
        } else if (this.app.isInvalidPrinterAddress()) {
            this.handleStatusCode(2);
        } else {
            this.printMode = this.app.getPrinterType();
            if (this.printMode == 0) {
                this.handleStatusCode(3);
            } else if ((this.tempFilePath == null) || (this.tempFilePath.isEmpty()) || (!new File(this.tempFilePath).exists())) {
                this.handleStatusCode(4);
            } else {
                this.feedAfter = this.app.getPaperCut();
                this.feedBefore = this.app.getCashDrawerPin();
                this.printDensity = this.app.getPaperAlign();
                int printWidth = this.app.getPrinterSize();
                // Fetched before the try so the catch block can log the failure.
                this.analytics = FirebaseAnalytics.getInstance(this);
                try {
                    // Registered before init and connect so status events raised while connecting
                    // are not missed.
                    this.printer.getStatusLiveData().observeForever(this.statusListener);
                    this.printer.init(this);
                    PrintWidth width;
                    // Maps the configured width in dots to a preset, e.g. 576 gives 72MM_203DPI;
                    // any value not listed falls to 48MM_203DPI wherever default sits in the
                    // switch.
                    switch (printWidth) {
                        case 336:
                            width = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                            break;
                        default:
                            width = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                            break;
                        case 512:
                            width = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                            break;
                        case 576:
                            width = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                            break;
                        case 720:
                            width = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                            break;
                        case 832:
                            width = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                    }

                    this.printer.setPrintWidth(width);
                    this.printer.connectSaved();
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
                    this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    // Code 5 also removes the observer just added and fails the job.
                    this.handleStatusCode(5);
                }

            }
        }
    }

    /**
     * Counts the copy just printed before comparing, e.g. with copyCount 2 the first call gives 1
     * and true, the second gives 2 and false; a copyCount of 0 or 1 prints once.
     */
    public boolean hasMoreCopies() {
        ++this.completedCopies;
        boolean result = this.copyCount > this.completedCopies;
        Logger.log("result : " + result);
        return result;
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        List<PrintJob> printJobs = this.getActivePrintJobs();

        // Every job still active when the service connects is cancelled, so none carries over into
        // this connection.
        for (int i = 0; i < printJobs.size(); ++i) {
            PrintJob pJob = printJobs.get(i);
            pJob.cancel();
        }

    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        this.app = (App) getApplication();
        return new NetPrinterDiscoverySession(this);
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
    }

    @Override
    public void onPrintJobQueued(PrintJob printJob) {
        // start is only called on a job still in the queued state, and the job is stored either
        // way.
        if (printJob.isQueued()) {
            printJob.start();
        }

        this.printJob = printJob;
        this.copyDocumentToFile();
        // VERSION_CODES.O is included, so Android 8.0 also takes the activity route.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) || (App.canDrawOverlays(this))) {
            this.openInPrintHandler();
        } else {
            // Only the direct route needs the channel, since only it can post notifications; on
            // the activity route channelId stays null.
            this.ensureChannel();
            this.startPrint();
        }

    }

    @Override
    public void onRequestCancelPrintJob(PrintJob printJob) {
        // Detaching first keeps a late status event from completing or failing a cancelled job.
        this.printer.getStatusLiveData().removeObserver(this.statusListener);
        printJob.cancel();
    }

    /**
     * One instance prints one full copy on a background thread; its onPostExecute runs on the main
     * thread and decides whether another copy follows.
     */
    private class PrintPagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Logger.log("AsyncPrint");
            super.onPreExecute();
        }

        private void feedBeforePrint() {
            Logger.log("" + feedBefore);
            // Only 1 and 2 send anything; 0 or any other value skips the step.
            switch (feedBefore) {
                case 1:
                    printer.sendRaw(new byte[0]);
                    break;
                case 2:
                    printer.sendRaw(new byte[0]);
                default:
                    break;
            }

        }

        private void feedAfterPrint() {
            Logger.log("" + feedAfter);
            switch (feedAfter) {
                case 1:
                    printer.sendRaw(new byte[0]);
                    break;
                case 2:
                    printer.sendRaw(new byte[0]);
                default:
                    break;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            this.feedBeforePrint();
            // Reads the file by path on each copy, so the file must stay in place until
            // FinishPrintTask deletes it.
            PdfPageRenderer pdfRenderer = new PdfPageRenderer(EscPosAndroidPrintService.this, tempFilePath);
            int numPages = pdfRenderer.getPageCount();

            for (int i = 0; i < numPages; ++i) {
                Bitmap bitmap = pdfRenderer.renderPage(i);
                // Pages that render null or with a zero dimension are skipped, but the pause below
                // still applies.
                if ((bitmap != null) && (bitmap.getHeight() > 0) && (bitmap.getWidth() > 0)) {
                    // A printMode outside 1 to 4 renders each page but prints nothing.
                    switch (printMode) {
                        case 1:
                            printer.printBitmapSplit(bitmap, printDensity);
                            break;
                        case 2:
                            printer.printBitmapChunked(bitmap, printDensity);
                            break;
                        case 3:
                            printer.printBitmapStrips(bitmap, printDensity);
                            break;
                        case 4:
                            printer.printBitmapBands(bitmap, printDensity);
                    }

                    // With page cut on, each page gets its own feed and cut step; otherwise this
                    // happens once after the loop.
                    if (app.isPageCut()) {
                        printer.feedLines(app.getLineFeedBeforeCut());
                        this.feedAfterPrint();
                    }
                }

                try {
                    // Pauses 500 ms after every page, the last included, so a three-page copy adds
                    // 1.5 seconds.
                    Thread.sleep(500L);
                } catch (InterruptedException interrupted) {
                    interrupted.printStackTrace();
                }
            }
            pdfRenderer.close();

            if (!app.isPageCut()) {
                printer.feedLines(app.getLineFeedBeforeCut());
                this.feedAfterPrint();
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINT_SERVICE");
            // One analytics event is logged per printed copy, not per job.
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The print count rises once per copy, e.g. a three-copy job adds 3.
            app.incrementPrintCount();
            if (EscPosAndroidPrintService.this.hasMoreCopies()) {
                Logger.log("running again");
                new PrintPagesTask().execute();
            } else {
                new FinishPrintTask().execute();
            }

        }
    }

    private class FinishPrintTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the worker thread so disconnecting does not block the main thread.
            printer.disconnect();
            // every copy prints from the file, so it goes once the last one is done
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Status 0 shows no notification, removes the observer and completes the job if it is
            // still started.
            EscPosAndroidPrintService.this.handleStatusCode(0);
        }
    }
}
