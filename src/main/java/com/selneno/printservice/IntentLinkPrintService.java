/*
 * Runs as a started service that turns a link intent into thermal-printer output. The intent's
 * query carries either one job as separate parameters or a JSON array of jobs. Each job is checked
 * and appended to a queue. processQueue takes one job at a time under the busy flag: images are
 * downloaded and decoded, PDFs are downloaded to private storage, and HTML pages are loaded in a
 * WebView and exported to a PDF. Each path then asks the shared printer to connect, and a "ready"
 * status on its LiveData starts PrintJobTask. That task prints from fields the job set up, then
 * frees the busy flag and pulls the next job; an empty queue stops the service.
 */
package com.selneno.printservice;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.print.PrintAttributes;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.netprintservice.App;
import com.selneno.netprintservice.PrintManager;
import com.selneno.netprintservice.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

import com.google.gson.Gson;
import app.pdf.PdfFileHelper;
import app.pdf.PdfPageRenderer;
import logging.Logger;
import model.PrintJob;
import printer.NetworkPrinter;
import printer.PrintWidth;
import printing.PrintJobAdapter;

public class IntentLinkPrintService extends Service {
  private final NetworkPrinter printer = NetworkPrinter.INSTANCE;
  /**
   * Decoded image for the current IMAGE job; ImageDownloadTask writes it and PrintJobTask reads
   * it.
   */
  private Bitmap pageBitmap = null;
  /**
   * Copy count of the job now printing, taken from the queued job in processQueue.
   */
  private int copies = 1;
  /**
   * Paper-cut setting from App, read once in initPrinter; applyEndFeed acts on 1 and 2 only.
   */
  private int endFeed = 0;

  /**
   * Starts as the app's cash-drawer setting, then each job's cash-drawer value replaces it in
   * processQueue; applyStartFeed acts on 1 and 2 only.
   */
  private int startFeed = 0;
  /**
   * Path of the PDF that PrintJobTask renders and then deletes; set by HtmlDownloadTask or by the
   * file observer after HTML export.
   */
  private String filePath = "";

  private enum ContentType {
    NONE,
    IMAGE,
    HTML
  }

  /**
   * Jobs wait here until processQueue removes them one at a time; busy keeps a second job from
   * starting while one is in flight.
   */
  Queue<PrintJob> printQueue = new LinkedList<>();

  private App app;
  private int printMode;

  private FirebaseAnalytics analytics;
  private ContentType contentType = ContentType.NONE;

  private WebView webView;
  private String fileName = "temp_print_file.pdf";

  private FileObserver fileObserver = null;

  /**
   * Kept in a field so the same instance can later be removed from the printer's status LiveData
   * in onDestroy and in reportError(0).
   */
  private final Observer<Bundle> printerListener = bundle -> onPrinterStatus(bundle);

  /**
   * Returning null means the service accepts no binding and is used only through startService
   * intents.
   */
  @Override
  public IBinder onBind(Intent intent) {
    Logger.trace();
    return null;
  }

  @Override
  public void onCreate() {
    Logger.trace();
    super.onCreate();
    app = (App)getApplication();
    analytics = FirebaseAnalytics.getInstance(this);
    createNotificationChannel();
    // Setup problems are only reported here; initPrinter still runs after any of them.
    validateSetup();
    initPrinter();

  }

  @Override
  public void onDestroy(){
    printer.getStatusLiveData().removeObserver(printerListener);
    // The reset runs on a background thread, so this method does not wait for it before release is
    // called.
    new ResetPrinterTask().execute();
    printer.release();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.trace();
    handleLinkIntent(intent);
    // START_NOT_STICKY: if the process is killed, the system does not restart the service with a
    // null intent, so handleLinkIntent always gets a real one.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Logger.log("onTaskRemoved called");
    super.onTaskRemoved(rootIntent);
  }

  private void handleLinkIntent(Intent intent) {
    Logger.trace();
    String param;

    // An intent without data is ignored without any notification.
    Uri uri = intent.getData();

    if(uri == null) {
      return;
    }
    Logger.logUri(uri);

    String host = uri.getHost();
    Objects.requireNonNull(host);
    // Only one host and, below, one path are accepted; any other host or path falls through to
    // error 11.
    if(host.equalsIgnoreCase("printlink.example")) {
      String path = uri.getPath();
      Objects.requireNonNull(path);
      if (path.equalsIgnoreCase("/escpos/net/print")) {
        param = uri.getQueryParameter("");
        // A non-null value here is treated as a JSON array of jobs; otherwise the single-job
        // parameters are read separately.
        if(param != null) {
          parseJsonJobs(param);
        } else {
          queuePrintJob(
              uri.getQueryParameter("srcObj"),
              uri.getQueryParameter("srcTp"),
              uri.getQueryParameter("src"),
              uri.getQueryParameter("numCopies"),
              uri.getQueryParameter("openCashDrawer"));
        }
        Logger.log("exiting handleLinkIntent");
        return;
      }
    }
    reportError(11);
  }

  /**
   * Called after each new job is added and after each job ends, whether it printed or its download
   * failed; this is how the queue advances.
   */
  private void processQueue() {
    // Empty queue: reset the printer and send code 0, which stops the service.
    if(printQueue.size() <= 0) {
      new ResetPrinterTask().execute();
      reportError(0);
      return;
    }
    // While one job is in flight, new jobs only wait in the queue; the finishing job calls this
    // method again.
    if(!busy) {
      busy = true;
      PrintJob printJob = printQueue.remove();
      startFeed = printJob.getCashDrawer();
      copies = printJob.getCopies();
      // This local filePath hides the field; the field is set later by the download or export
      // step.
      String filePath = printJob.getSrc();
      String srcObj = printJob.getSrcObj();
      // srcObj was lowercased and checked in queuePrintJob, so only these five values get here.
      // Both "pdf" and "html" end in a PDF file, so both use the HTML content type.
      switch (srcObj) {
        case "png":
        case "img":
        case "jpg":
          contentType = ContentType.IMAGE;
          new ImageDownloadTask().execute(filePath);
          break;
        case "pdf":
          contentType = ContentType.HTML;
          new HtmlDownloadTask().execute(filePath);
          break;
        case "html":
          Logger.log("Downloading HTML.....");
          contentType = ContentType.HTML;
          Logger.log(filePath);
          loadHtml(filePath);
          break;
      }
    }
  }

  /**
   * Sends the printer's init command off the main thread.
   */
  private class ResetPrinterTask extends AsyncTask<Void,Void,Void> {
    @Override
    protected Void doInBackground(Void... param) {
      printer.printInit();
      return null;
    }
  }

  /**
   * Reads the printer settings from App, registers the status observer, then maps the dot width to
   * a PrintWidth. For example, 512 gives 72 mm at 180 dpi, while 384 or any unlisted value such as
   * 400 gives 48 mm at 203 dpi. An exception from any of these steps is reported as code 5.
   */
  private void initPrinter() {
    endFeed = app.getPaperCut();
    startFeed = app.getCashDrawerPin();
    int printWidth = app.getPrinterSize();
    try {
      // The observer is registered before init, so statuses sent while the printer starts up reach
      // onPrinterStatus.
      printer.getStatusLiveData().observeForever(printerListener);
      printer.init(this);
      PrintWidth pw;
      switch (printWidth) {
        case 336:
          pw = PrintWidth.PRINT_WIDTH_48MM_180DPI;
          break;
        case 512:
          pw = PrintWidth.PRINT_WIDTH_72MM_180DPI;
          break;
        case 576:
          pw = PrintWidth.PRINT_WIDTH_72MM_203DPI;
          break;
        case 720:
          pw = PrintWidth.PRINT_WIDTH_104MM_180DPI;
          break;
        case 832:
          pw = PrintWidth.PRINT_WIDTH_104MM_203DPI;
          break;
        case 384:
        default:
          pw = PrintWidth.PRINT_WIDTH_48MM_203DPI;
      }
      printer.setPrintWidth(pw);
    } catch (Exception e) {
      reportError(5);
    }

  }

  /**
   * Maps printer status codes to actions. Only status 3 starts printing. Status 4 reports 6 if its
   * message contains "Exception" and 7 otherwise, and reports nothing when the message is null.
   * Statuses 99 and 80 report 8 and 9. Statuses 95 and 98 are logged only.
   */
  private void onPrinterStatus(Bundle dataBundle) {
    if (dataBundle == null) {
      return;
    }
    Logger.log("Bundle : " + dataBundle);
    int printerStatus = dataBundle.getInt("RECEIPT_PRINTER_STATUS");
    String printerMsg;
    switch (printerStatus) {
      case 3:
        // printer is ready, send the job
        new PrintJobTask().execute();
        break;
      case 95:
        Logger.log("PRINTER MSG : " + dataBundle.getString("RECEIPT_PRINTER_MSG"));
        break;
      case 98:
        Logger.log("PRINTER NOTI MSG : " + dataBundle.getString("RECEIPT_PRINTER_MSG"));
        break;
      case 4:
        printerMsg = dataBundle.getString("RECEIPT_PRINTER_MSG");
        Logger.log("PRINTER MSG : " + printerMsg);
        if(printerMsg != null) {
          if (printerMsg.contains("Exception")) {
            reportError(6);
          } else {
            reportError(7);
          }
        }
        break;
      case 99:
        reportError(8);
        break;
      case 80:
        reportError(9);
        break;
      default:
        break;
    }
  }

  /**
   * Tapping this notification opens PrintManager in a fresh task. Notification ID 1 means each new
   * one replaces the last.
   */
  private void showSuccessNotification(String msg) {
    Logger.trace();

    Intent intent = new Intent(this, PrintManager.class);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
    PendingIntent pendingIntent = PendingIntent.
                                  getActivity(this,
                                              0,
                                              intent,
                                              PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_noti)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(msg)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    // Without the POST_NOTIFICATIONS permission, the message is dropped silently.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    notificationManager.notify(1, mBuilder.build());
  }

  /**
   * Unlike the success notification, this one has no tap action. It uses ID 2, so error and
   * success notices can show side by side.
   */
  private void showErrorNotification(String msg) {
    Logger.trace();
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_noti)
        .setContentTitle("No Pending Indent")
        .setContentText(msg)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true);

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    notificationManager.notify(2, mBuilder.build());
  }

  /**
   * Fires when a file in the app's files directory is closed after writing. This is how the
   * service learns that the WebView's PDF export has finished.
   */
  private void watchFileCreation(){
    fileObserver = new FileObserver(getFilesDir().getAbsolutePath(), FileObserver.CLOSE_WRITE) {
      @Override
      public void onEvent(int event, String _fileName) {
        Logger.trace();
        // The name is compared case-insensitively with the fileName field. generatePdf sets that
        // field just before export, so other files written to the same directory are ignored.
        if(_fileName != null && _fileName.equalsIgnoreCase(fileName)) {
          Logger.log("File created [" + _fileName + "]");
          // Watching stops at the first match, so one export triggers one connect.
          fileObserver.stopWatching();
          filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
          Logger.log("Full File " + filePath);
          webView = null;
          printer.connectSaved();
        }
      }
    };
    fileObserver.startWatching();
  }

  /**
   * Base for the download tasks. doInBackground returns true once the printer has been asked to
   * connect, and false once an error has already been reported.
   */
  private abstract class DownloadTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected void onPostExecute(Boolean downloaded) {
      // a failed download was reported: drop its job and go on as after a printed one
      if (!downloaded) {
        busy = false;
        processQueue();
      }
    }

  }

  /**
   * Despite its name, this task handles "pdf" jobs. It streams the URL into a file with a
   * millisecond-timestamp name in private storage, checks that the result is a PDF, and then
   * connects the printer.
   */
  private class HtmlDownloadTask extends DownloadTask {

    @Override
    protected Boolean doInBackground(String... params) {
      int count;

      try {
        URL url = new URL(params[0]);
        URLConnection connection = url.openConnection();
        connection.connect();
        contentType = ContentType.HTML;
        fileName = "" + System.currentTimeMillis() + ".pdf";
        filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
        Logger.log("Full File " + filePath);
        try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
             OutputStream output = new FileOutputStream(filePath)) {

          // Copies in 1024-byte chunks until read returns -1; try-with-resources closes both
          // streams even when a read fails.
          byte[] data = new byte[1024];

          while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
          }

          output.flush();
        }
      } catch (Exception e) {
        Logger.logError(e);
        reportError(15);
        return false;
      }
      // A file that downloads but is not a valid PDF gets code 16, distinct from network failures
      // (15).
      if(!PdfFileHelper.isValidPdfFile(filePath)) {
        reportError(16);
        return false;
      }

      // Connecting only after the file is complete means the "ready" status cannot start
      // PrintJobTask on a partial file.
      printer.connectSaved();
      return true;
    }

  }

  /**
   * Loads the URL's content as a stream and decodes it into pageBitmap, then connects the printer.
   */
  private class ImageDownloadTask extends DownloadTask {

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        URL url = new URL(params[0]);
        try (InputStream inputStream = (InputStream) url.getContent()) {
          pageBitmap =  BitmapFactory.decodeStream(inputStream);
        }
      } catch (Exception e) {
        Logger.logError(e);
        reportError(14);
        return false;
      }
      // decodeStream returns null for data it cannot decode, so a reachable URL that is not an
      // image also gets code 14.
      if(pageBitmap == null) {
        reportError(14);
        return false;
      }
      printer.connectSaved();
      return true;
    }

  }

  /**
   * Parses the JSON array with Gson and queues each entry through queuePrintJob, so the same
   * checks apply. Empty copy or cash-drawer values are replaced with the app defaults first. Any
   * exception during parsing or the loop is reported as code 11.
   */
  private void parseJsonJobs(String param){
    Logger.log("" + param);
    try {
      Gson jsonParser = new Gson();

      PrintJob[] printJobArray = jsonParser.fromJson(param, PrintJob[].class);

      Logger.log("list c : " + printJobArray.length);
      String filePath, copies, openCashDrawer;

      for (PrintJob printJob : printJobArray) {
        filePath = printJob.getSrc();
        // An entry with an empty src stops the loop; entries queued before it stay queued and may
        // already be printing.
        if(filePath.isEmpty()) {
          reportError(11);
          return;
        }
        copies = printJob.getNumCopies();
        if(copies.isEmpty()) {
          copies = String.valueOf(app.getCopies());
        }
        openCashDrawer = printJob.getOpenCashDrawer();
        if(openCashDrawer.isEmpty()) {
          openCashDrawer = String.valueOf(app.getCashDrawerPin());
        }

        queuePrintJob(printJob.getSrcObj(),
                      printJob.getSrcTp(),
                      filePath,
                      copies,
                      openCashDrawer);

      }
    } catch (Exception e) {
      e.printStackTrace();
      reportError(11);
    }
  }

  /**
   * True from the moment processQueue takes a job until the job prints or its download fails.
   */
  private boolean busy = false;

  /**
   * Normalizes and checks one job, then queues it and kicks the queue. Copy and cash-drawer
   * problems fall back to app defaults with a toast. Problems with srcObj, srcTp or src drop the
   * job with a notification.
   */
  private void queuePrintJob(String srcObj,
                             String srcTp,
                             String src,
                             String numCopies,
                             String openCashDrawer) {
    Logger.log("Param srcObj : " + srcObj);
    Logger.log("Param srcTp : " + srcTp);
    Logger.log("Param src : " + src);
    Logger.log("Param openCashDrawer : " + openCashDrawer);
    Logger.log("Param numCopies : " + numCopies);

    // Copies must be an integer from 1 to 10. Null falls back to the default without a toast.
    // Empty, "0", "11" or "abc" show a toast and use the default, while "3" is kept.
    if (numCopies == null) {
      numCopies = String.valueOf(app.getCopies());
    } else if(numCopies.isEmpty()) {
      Toast.makeText(this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
      numCopies = String.valueOf(app.getCopies());
    } else {
      try {
        int _numCopies = Integer.parseInt(numCopies);
        if(_numCopies <= 0 || _numCopies > 10) {
          Toast.makeText(this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
          numCopies = String.valueOf(app.getCopies());
        }
      } catch(Exception e) {
        Toast.makeText(this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
        numCopies = String.valueOf(app.getCopies());
      }
    }

    // Null uses the app's cash-drawer setting. A non-empty value must parse to 0, 1 or 2, so "5"
    // or "x" are replaced with a toast. An empty string is passed on unchanged.
    if (openCashDrawer == null) {
      openCashDrawer = String.valueOf(app.getCashDrawerPin());
    } else if(!openCashDrawer.isEmpty()) {
      try {
        int iOpenCashDrawer = Integer.parseInt(openCashDrawer);
        if(iOpenCashDrawer != 0 && iOpenCashDrawer != 1 && iOpenCashDrawer != 2) {
          Toast.makeText(this, R.string.invalid_cash_drawer_cmd, Toast.LENGTH_LONG).show();
          openCashDrawer = String.valueOf(app.getCashDrawerPin());
        }
      } catch(Exception e) {
        Toast.makeText(this, R.string.invalid_cash_drawer_cmd, Toast.LENGTH_LONG).show();
        openCashDrawer = String.valueOf(app.getCashDrawerPin());
      }
    }

    if(srcObj != null) {
      // Lowercasing makes the type match case-insensitive, so "PDF" is accepted and stored as
      // "pdf".
      srcObj = srcObj.toLowerCase();
      switch (srcObj) {
        case "pdf":
        case "png":
        case "img":
        case "jpg":
        case "html":
          Logger.log("srcObj Valid");
          break;
        default:
          reportError(10);
          return;
      }
    } else {
      reportError(10);
      return;
    }

    // srcTp may be absent; when present it must equal "uri" in any case.
    if(srcTp != null) {
      if(!"uri".equalsIgnoreCase(srcTp)) {
        reportError(12);
        return;
      } else {
        Logger.log("srcTp Valid");
      }
    }

    if (src != null) {
      src = src.replaceAll("","");
      Logger.log("src sanitized : " + src);
      Uri srcUri = Uri.parse(src);
      String srcScheme = srcUri.getScheme();
      if(srcUri.isRelative()
          || !("http".equalsIgnoreCase(srcScheme) || "https".equalsIgnoreCase(srcScheme))) {
        reportError(13);
        return;
      }

      PrintJob job = new PrintJob();
      job.setSrc(src);
      job.setSrcTp(srcTp);
      job.setSrcObj(srcObj);
      job.setNumCopies(numCopies);
      job.setOpenCashDrawer(openCashDrawer);

      // The job is queued before processQueue is called, so an idle service starts it at once and
      // a busy one picks it up later.
      printQueue.add(job);

      processQueue();
      return;
    }
    reportError(11);

  }

  /**
   * Checks the App settings in order and reports only the first problem found. A printer type of 0
   * reports code 3 but still leaves printMode at 0.
   */
  private void validateSetup() {
    if(!app.canPrint()){
      //Setup not yet completed please open PrintManager and Finish Setup
      reportError(17);
      return;
    }
    if(app.isInvalidPrinterAddress()) {
      reportError(2);
      return;
    }
    printMode = app.getPrinterType();
    if(printMode == 0) {
      reportError(3);
    }
  }

  /**
   * Both notification builders use this channel ID; it must match the channel created below on
   * Android 8.0 and later.
   */
  private static final String CHANNEL_ID = "IntentLinkPrintService";
  private void createNotificationChannel() {
    Logger.trace();
    // Create the NotificationChannel, but only on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Logger.trace();
      CharSequence name = getString(R.string.app_name);
      String description = getString(R.string.app_name);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Prints the current job once the printer reports ready, reading the fields that processQueue
   * and the download or export step filled in.
   */
  private class PrintJobTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    /**
     * startFeed holds the job's cash-drawer value; 1 and 2 each send a raw command, and any other
     * value sends nothing.
     */
    private void applyStartFeed(){
      Logger.trace();
      Logger.log(""+startFeed);
      switch(startFeed) {
        case 1:
          printer.sendRaw(new byte[]{});
          break;
        case 2:
          printer.sendRaw(new byte[]{});
          break;
        default:
          break;
      }

    }

    private void applyEndFeed(){
      Logger.trace();
      //print End Feed
      Logger.log("" + endFeed);

      switch(endFeed){
        case 1:
          printer.sendRaw(new byte[]{});
          break;
        case 2:
          printer.sendRaw(new byte[]{});
          break;
        default:
          break;

      }

    }

    @Override
    protected Void doInBackground(Void... params) {
      applyStartFeed();
      // iPrintLen is the total printed pixel height, used as a wait in milliseconds so the printer
      // has time to finish.
      int iPrintLen = 0;
      printer.printInit();
      Bundle eventParams = new Bundle();
      switch(contentType) {
        case IMAGE:
          Logger.log("Intent Print - Printing Image");
          // printMode 1 to 4 chooses how the bitmap is sent; any other value prints nothing but
          // still feeds, waits and counts.
          for (int i = 0; i < copies; i++) {
            eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "IMAGE_LINK");
            switch (printMode) {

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
            }
            // In the image branch the total is not reset between copies. For example, an
            // 800-pixel-high image waits 800 ms after copy 1 and 1600 ms after copy 2.
            iPrintLen += pageBitmap.getHeight();
            applyEndFeed();
            try {
              // The wait is never shorter than 500 ms; a 300-pixel image still waits 500 ms.
              Thread.sleep(Math.max(iPrintLen, 500));
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }

            app.incrementPrintCount();
          }
          break;
        // Renders each PDF page to a bitmap and prints it, once per copy.
        case HTML:
          Logger.log("Intent Print - Printing HTML");
          eventParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "HTML_LINK");
          PdfPageRenderer renderer = new PdfPageRenderer(getApplicationContext(), filePath);

          int page_count = renderer.getPageCount();
          Logger.log("Page Count : " + page_count);
          for (int i = 0; i < copies; i++) {
            iPrintLen = 0;
            for (int j = 0; j < page_count; j++) {

              Bitmap temp = renderer.renderPage(j);

              // A page that fails to render prints the text line "IMAGE ERROR" instead, and the
              // remaining pages still print.
              if (temp != null) {
                switch (printMode) {
                  case 1:
                    printer.printBitmapSplit(temp, 1);
                    break;
                  case 2:
                    printer.printBitmapChunked(temp, 1);
                    break;
                  case 3:
                    printer.printBitmapStrips(temp, 1);
                    break;
                  case 4:
                    printer.printBitmapBands(temp, 1);
                    break;
                }
                // In page-cut mode the end feed follows every page; otherwise it runs once per
                // copy, after the last page.
                if(app.isPageCut()) {
                  applyEndFeed();
                }

                try {
                  Thread.sleep(500);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                iPrintLen += temp.getHeight();
              } else {
                printer.sendRaw("IMAGE ERROR\n".getBytes());
              }
            }
            if(!app.isPageCut()) {
              applyEndFeed();
            }

            Logger.log("iPrintLen : " + iPrintLen);

            try {
              // After the fixed 500 ms per-page pauses, each copy also waits its total height in
              // ms. For example, pages 1000 and 900 pixels high wait 1900 ms.
              Thread.sleep(Math.max(iPrintLen, 500));
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
            app.incrementPrintCount();
          }
          renderer.close();
          break;

      }
      // One analytics event per job, tagged IMAGE_LINK or HTML_LINK.
      analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventParams);
      return null;
    }

    /**
     * Runs on the main thread after printing. It deletes the PDF at filePath if one exists, then
     * frees busy and moves to the next job.
     */
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      File pdfSavedFile = new File(filePath);
      if(pdfSavedFile.exists()) {
        pdfSavedFile.delete();
      }
      busy = false;
      processQueue();
    }

  }

  /**
   * Exports the loaded WebView to a PDF sized for the roll. The printer dot width picks the page
   * width in mils, as PrintAttributes.MediaSize requires. For example, 576 gives 3606, 832 gives
   * 4877, and 384 or any other value, such as 512, gives 2660.
   */
  private void generatePdf() {
    int printWidthMM = app.getPrinterSize();
    int iWidthMils;
    Logger.log("Printer Size : " + printWidthMM);
    switch (printWidthMM) {
      case 576:
        iWidthMils = 3606;
        break;
      case 832:
        iWidthMils = 4877;
        break;
      case 384:
      default:
        iWidthMils = 2660;
    }
    int iHeightMils = 11693;
    Logger.log("iWidthMils : " + iWidthMils);
    Logger.log("iHeightMils : " + iHeightMils);
    // The page height is fixed whatever the content, and margins are zero so the full page width
    // is used.
    PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("Default", "Thermal Paper", iWidthMils, iHeightMils);
    PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Default", "Default", 203, 203);
    PrintAttributes attributes = new PrintAttributes.Builder().
        setMediaSize(mediaSize).
        setResolution(resolution).
        setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).
        setMinMargins(PrintAttributes.Margins.NO_MARGINS).
        build();
    Logger.trace();
    String jobName = getString(R.string.app_name) + " Document";
    PrintJobAdapter pdfPrint = new PrintJobAdapter(attributes);
    // A new timestamp name is set before the export and the watch start, so the observer waits for
    // this file.
    fileName = "" + System.currentTimeMillis() + ".pdf";
    Logger.log("" + fileName);
    pdfPrint.printToFile(webView.createPrintDocumentAdapter(jobName), getFilesDir(), fileName);
    watchFileCreation();
  }

  /**
   * Creates a WebView for the URL; generatePdf runs from onPageFinished. Load errors are only
   * logged, so no code is reported for them.
   */
  private void loadHtml(String url) {
    webView = new WebView(this);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        Logger.log("page finished loading " + url);
        generatePdf();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl) {
          Logger.log("Error : " + description);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The newer error callback forwards to the older one, so both API levels log the same way.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
      }
    });
    webView.loadUrl(url);
  }

  /**
   * Turns an internal code into a notification. Which notification a code uses decides whether a
   * tap opens PrintManager. Codes 17 and 1 both show the print count from App. Unknown codes do
   * nothing.
   */
  private void reportError(int error){
    switch(error){
      case 16:
        showErrorNotification(getString(R.string.invalid_pdf_file));
        break;
      case 15:
        showErrorNotification(getString(R.string.url_download_error));
        break;
      case 14:
        showErrorNotification(getString(R.string.invalid_image_file));
        break;
      case 11:
        showErrorNotification(getString(R.string.unknown_print_url));
        break;
      case 13:
        showErrorNotification(getString(R.string.unreachable_url));
        break;
      case 10:
        showErrorNotification(getString(R.string.unknown_print_object));
        break;
      case 12:
        showErrorNotification(getString(R.string.unknown_print_data));
        break;
      case 4:
        showErrorNotification(getString(R.string.print_job_not_found));
        break;
      // Setup messages 2, 3, 6, 17 and 1 use the success notification, so tapping them opens
      // PrintManager.
      case 2:
        showSuccessNotification(getString(R.string.printer_ip_not_set));
        break;
      case 17:
        showSuccessNotification(getString(R.string.demo_complete, app.getPrintCount()));
        break;
      case 1:
        showSuccessNotification(getString(R.string.demo_complete, app.getPrintCount()));
        break;
      case 3:
        showSuccessNotification(getString(R.string.printer_graphics_no_support));
        break;
      case 5:
        showErrorNotification(getString(R.string.printer_init_error));
        break;
      case 7:
        showErrorNotification(getString(R.string.printer_error));
        break;
      case 8:
        showErrorNotification(getString(R.string.printer_not_conn));
        break;
      case 9:
        showErrorNotification(getString(R.string.printer_not_found));
        break;
      case 6:
        showSuccessNotification(getString(R.string.wrong_ip));
        break;
      case 0:
        // all queued jobs are done, stop the service
        printer.getStatusLiveData().removeObserver(printerListener);
        // Passing false keeps any shown notification; stopSelf then ends the service, which runs
        // onDestroy.
        stopForeground(false);
        stopSelf();
        break;
      default:
        break;
    }
  }
}
