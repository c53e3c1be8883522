/*
 * Base activity that runs a print job through the shared NetworkPrinter singleton and reports its
 * progress on screen. Subclasses must call initialize() before setupViews() and
 * checkLicenseAndConnect(), since both use the app, activity and progress dialog it sets.
 * Connecting registers statusListener on the printer's status LiveData. A connected status (3)
 * starts a PrintTask, which sends a feed command, shows the printing message and sends a cut
 * command off the UI thread. It then either repeats through shouldPrintAgain() or disconnects and
 * calls onPrintReady(). Stopping finishes the activity, and onDestroy() closes and releases the
 * printer.
 */
package app.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.netprintservice.App;
import com.selneno.netprintservice.PrintManager;
import com.selneno.netprintservice.R;

import logging.Logger;
import printer.NetworkPrinter;
import printer.PrintWidth;

public class PrintActivity extends AppCompatActivity {
    protected ActionBar actionBar;
    protected View decorView;
    protected App app;
    protected FirebaseAnalytics analytics;
    private Activity activity;
    protected TextView statusTextView;
    /**
     * Not assigned in this class; a subclass must set it before a connected status arrives,
     * because PrintTask and disconnectAndReset() call setEnabled on it.
     */
    protected Button printButton;
    protected ProgressDialog progressDialog;
    /**
     * printerType, cutMode and feedMode are copied from the app settings in setupViews(); cutMode
     * and feedMode pick the raw commands sendCut() and sendFeed() send, and 0 sends none.
     */
    protected int printerType;
    protected int cutMode = 0;
    protected int feedMode = 0;
    /**
     * Set by the printer-config button; onDestroy() then opens PrintManager once this activity is
     * gone.
     */
    protected boolean returnToManager = false;
    /**
     * Shared singleton rather than a per-activity connection; onDestroy() closes and releases it.
     */
    protected NetworkPrinter printer = NetworkPrinter.INSTANCE;
    /**
     * Maps the printer's status codes to status text, alerts and print start. Code 3 (connected)
     * starts a new PrintTask each time it is delivered; codes 4, 80 and 99 are failures that also
     * dismiss the progress spinner.
     */
    private final Observer<Bundle> statusListener = new Observer<Bundle>()
    {
        @Override
        public void onChanged(Bundle data)
        {
            if(data==null) return;

            Logger.debug("Bundle : "+data);
            Logger.debug("Bundle Status Code: "+data.getInt("RECEIPT_PRINTER_STATUS"));

            switch(data.getInt("RECEIPT_PRINTER_STATUS"))
            {
                case   0: showStatusRes(R.string.printer_not_conn) ;break;
                case   1: showStatusRes(R.string.ready_for_conn) ;break;
                case   2: showStatusRes(R.string.printer_connecting) ;break;
                case   3:
                    showStatusRes(R.string.printer_connected);
                    new PrintTask().execute();
                    break;
                case   4:
                    hideProgressAsync();
                    String msg = data.getString("RECEIPT_PRINTER_MSG");
                    Logger.debug("PRINTER MSG : " + msg);
                    if(msg!=null) {
                        // Any message containing the word Exception is shown as the wrong-address
                        // message instead of its own text.
                        if (msg.contains("Exception")) {
                            showStatusText(getString(R.string.wrong_ip));
                            app.showAlert(activity, getString(R.string.wrong_ip));
                        } else {
                            showStatusText(msg);
                            app.showAlert(activity, String.format("", getString(R.string.status), msg));
                        }
                    }
                    break;
                case  80:  Logger.debug("PRINTER NOT FOUND");
                    hideProgressAsync();
                    app.showAlert(activity,getResources().getString(R.string.printer_not_found));
                    showStatusRes(R.string.printer_not_found);
                    break;
                case  96:  showStatusRes(R.string.printer_saved); break;
                case  98:
                    String m = data.getString("RECEIPT_PRINTER_MSG");
                    Logger.debug("PRINTER NOTI MSG : " + m);
                    showStatusText(m);
                    break;
                case  95:
                    String print_msg = data.getString("RECEIPT_PRINTER_MSG");
                    Logger.debug("PRINTER MSG : " + print_msg);
                    showStatusText(print_msg);
                    break;
                case  99:
                    hideProgressAsync();
                    app.showAlert(activity,getResources().getString(R.string.printer_not_connected));
                    showStatusRes(R.string.printer_not_conn) ;break;
                default:
                    break;
            }

        }
    };

    /**
     * Keeps the app's premium flag in step with the billing manager: codes 4 and 5 clear it, 6 and
     * 7 set it, and any other code leaves it unchanged.
     */
    private final Observer<Bundle> billingListener = new Observer<Bundle>()
    {
        @Override
        public void onChanged(Bundle data)
        {
            if(data==null) return;
            Logger.debug("BILLING_MANAGER Bundle : "+data);
            switch(data.getInt(""))
            {
                case  5:
                case  4: app.setPremium(false); break;
                case  7:
                case  6: app.setPremium(true); break;
                default: break;
            }
        }
    };

    /**
     * Must run first: it caches this activity for dialogs and UI-thread posting, creates the
     * spinner dialog, and ties billing updates to this activity's lifecycle so that observer is
     * removed when the activity is destroyed.
     */
    public void initialize() {
        actionBar = getSupportActionBar();
        decorView = getWindow().getDecorView();
        activity = this;
        returnToManager = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        analytics = FirebaseAnalytics.getInstance(this);
        app = ((App)getApplication());
        app.billingManager.getPurchaseStatus().observe(this, billingListener);
    }

    /**
     * Needs initialize() first because it reads settings through app; printerType indexes
     * R.array.printer_type, so it must lie within that array's bounds.
     */
    public void setupViews() {
        Logger.enter();
        statusTextView  = findViewById(R.id.tvStatus);

        int printerWidth = app.getPrinterSize();
        printerType = app.getPrinterType();
        cutMode = app.getPaperCut();
        feedMode = app.getCashDrawerPin();
        String preferredPrinter = app.getPrinterAddress();

        PrintWidth printWidth ;
        String printerSize  ;
        // Maps the stored width value to a PrintWidth and a size label; e.g. 576 gives
        // PRINT_WIDTH_72MM_203DPI with the 3-inch label, while any unlisted value such as 384
        // falls to the 48 mm, 203 dpi default.
        switch (printerWidth) {
            case 336:
                printWidth = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                printerSize  = getString(R.string._2_inch_58mm);
                break;
            case 512:
                printWidth = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                printerSize  = getString(R.string._3_inch_80mm);
                break;
            case 576:
                printWidth = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                printerSize  = getString(R.string._3_inch_80mm);
                break;
            case 720:
                printWidth = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                printerSize  = getString(R.string._4_inch_104mm);
                break;
            case 832:
                printWidth = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                printerSize  = getString(R.string._4_inch_104mm);
                break;
            default:
                printWidth = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                printerSize  = getString(R.string._2_inch_58mm);
                break;
        }

        printer.setPrintWidth(printWidth);

        ((TextView)findViewById(R.id.tvPreferredPrinter)).setText(preferredPrinter);
        ((TextView)findViewById(R.id.tvPrinterSize)).setText(printerSize);
        ((TextView)findViewById(R.id.tvPrinterType)).setText(getResources().getStringArray(R.array.printer_type)[printerType]);

        findViewById(R.id.btnPrinterConfig).setOnClickListener(this::onConfigClick);
        findViewById(R.id.tvSelneNo).setOnClickListener(this::showHelp);

        // Type index 0 gets the no-graphics-support alert, but the screen stays open.
        if(printerType==0) {
            app.showAlert(this, getString(R.string.printer_graphics_no_support));
        }
    }

    /**
     * Posts to the UI thread, so background code such as PrintTask.doInBackground can call it; the
     * isFinishing() check avoids dismissing the dialog of an activity that is closing.
     */
    protected void hideProgressAsync() {
        activity.runOnUiThread(() -> dismissProgress());
    }

    private void dismissProgress() {
        if (!isFinishing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * UI-thread wrapper so showPrintingMessage() can be called from the print task's background
     * thread.
     */
    protected void showProgressAsync(String message) {
        activity.runOnUiThread(() -> showProgress(message));
    }

    /**
     * Reuses the single dialog from initialize(); the user cannot cancel it, only
     * hideProgressAsync() closes it.
     */
    private void showProgress(String message) {
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * When app.canPrint() is false, a dialog shows the print count and offers PrintManager (OK) or
     * just closing the dialog (Cancel), and nothing connects. Otherwise the spinner stays up until
     * a status code hides it.
     */
    protected void checkLicenseAndConnect() {
        if(!app.canPrint()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage("ESC POS Print Service has served " + app.getPrintCount() + " prints successfully. \n\n" +
                            "please upgrade to continue using this service.")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, this::openPrintManager)
                    .setNegativeButton(android.R.string.cancel, PrintActivity::cancelDialog);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showProgressAsync(getString(R.string.connecting_to_printer));
            connectPrinter();
            // Checked right after connectPrinter() returns; if not connected at that moment the
            // spinner is hidden here, and later statuses from the listener still update the
            // screen.
            if(!printer.isConnected()) {
                Logger.error("Connection failed !!!");
                hideProgressAsync();
            }
        }
    }

    /**
     * Registers statusListener with this activity as lifecycle owner, so status callbacks stop
     * once it is destroyed.
     */
    private void connectPrinter()  {
        try {
            printer.getStatusLiveData().observe(this, statusListener);
            printer.init(this);
        } catch (Exception e) {
            e.printStackTrace();
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            Toast.makeText(this, R.string.printer_init_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        int printerWidth = app.getPrinterSize();

        // Same width table as setupViews(); change both together.
        PrintWidth printWidth ;
        switch (printerWidth) {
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
        printer.connectSaved();
    }

    /**
     * Not cancelable; the only way out is OK, which ends the whole process.
     */
    protected void showErrorDialog(String message) {
        Logger.enter();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, this::exitApp);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
        // Runtime.exit(0) stops the process at once, so lifecycle callbacks that finish() would
        // trigger, such as onDestroy(), are not guaranteed to run.
        Runtime.getRuntime().exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_menu, menu);
        return true;
    }

    /**
     * Closes and releases the shared printer on every destroy, including the finish() from
     * onStop(); when the config button caused the finish, PrintManager is started next.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("Print Activity");
        printer.close();
        printer.release();
        if(returnToManager) {
            Intent intent = new Intent(activity, PrintManager.class);
            startActivity(intent);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        Logger.debug("Print Activity");
        super.onStart();
    }

    /**
     * Finishes whenever the activity stops, so leaving the screen ends the job and onDestroy()
     * disconnects the printer rather than keeping the connection while in the background.
     */
    @Override
    protected void onStop() {
        Logger.debug("Print Activity");
        super.onStop();
        finish();
    }


    /**
     * Same mapping as OrientationActivity.setOrientation, but on API 30 and later it reads the
     * display from the activity rather than the window manager.
     */
    protected static void lockOrientation(Activity activity) {
        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) {
            return;
        }
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getDisplay()
                : activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        int scrOrientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    scrOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                scrOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        activity.setRequestedOrientation(scrOrientation);
    }

    /**
     * The close runs on AsyncTask's background executor while the button and onPrintReady() are
     * handled at once on the calling thread, so onPrintReady() may run before the printer is
     * closed.
     */
    private void disconnectAndReset() {
        AsyncTask.execute(() -> disconnectPrinter());
        printButton.setEnabled(true);
        onPrintReady();
    }

    private void disconnectPrinter()  {
        printer.close();
    }

    /**
     * Print task
     */
    private class PrintTask extends AsyncTask<Void, Void,Void> {

        /**
         * Runs on the UI thread before the background work and disables the print button for the
         * whole job.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            printButton.setEnabled(false);
            showProgressAsync("Rendering ...");
        }

        /**
         * Order matters: feed command first, then showPrintingMessage(), which runs here off the
         * UI thread, then the cut command.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            sendFeed();
            showPrintingMessage();
            sendCut();
            return null;
        }

        /**
         * Each finished task counts one print. With shouldPrintAgain() true, auto-cut mode chains
         * the next copy at once, otherwise the next-copy dialog is posted 200 ms later on this
         * thread's Handler; with false, the spinner closes and the printer disconnects.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            app.incrementPrintCount();
            if(shouldPrintAgain()) {
                if(app.isAutoPrintCut()) {
                    new PrintTask().execute();
                } else {
                    new Handler().postDelayed(() -> showPrintNextDialog(), 200L);
                }
            } else {
                hideProgressAsync();
                disconnectAndReset();
            }

        }

        /**
         * Not cancelable, so the user must choose: OK starts another PrintTask, Cancel disconnects
         * and resets.
         */
        private void showPrintNextDialog() {
            hideProgressAsync();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage("Print next copy ?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, this::printAnother)
                    .setNegativeButton(android.R.string.cancel, this::cancelPrint);
            AlertDialog alert = builder.create();
            alert.show();
        }

        private void printAnother(DialogInterface dialog, int which) {
            new PrintTask().execute();
        }

        private void cancelPrint(DialogInterface dialog, int which) {
            disconnectAndReset();
        }
    }

    /**
     * Default prints a single copy; subclasses override to request more, and it is asked again
     * after every copy.
     */
    public boolean shouldPrintAgain() {
        return false;
    }

    /**
     * Called from doInBackground, so overrides run off the UI thread and must post any view
     * changes.
     */
    public void showPrintingMessage() {
        showProgressAsync("Printing ...");
    }

    /**
     * Hook called after each job ends through disconnectAndReset(); empty by default.
     */
    public void onPrintReady() {

    }

    private void showHelp(View view) {
        app.openProductPage(this);
    }

    /**
     * Only flags the return; onDestroy() opens PrintManager after the printer is closed.
     */
    private void onConfigClick(View view) {
        returnToManager = true;
        finish();
    }

    private void openPrintManager(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent intent = new Intent(this, PrintManager.class);
        startActivity(intent);
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * cutMode 1 to 4 each sends its own raw command after the printing step; any other value,
     * including the default 0, sends nothing.
     */
    protected void sendCut() {
        Logger.enter();
        Logger.debug("" + cutMode);
        switch (cutMode) {
            case 1:
                printer.sendRaw(new byte[]{});
                break;
            case 2:
                printer.sendRaw(new byte[]{});
                break;
            case 3:
                printer.sendRaw(new byte[]{});
                break;
            case 4:
                printer.sendRaw(new byte[]{});
                break;
            default:
                break;
        }

    }

    /**
     * feedMode 1 or 2 sends a raw command before the printing step; other values send nothing.
     */
    private void sendFeed() {
        Logger.enter();
        Logger.debug("" + feedMode);
        switch (feedMode) {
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

    /**
     * Resource id 0 is skipped, as is a missing status view when setupViews() has not run.
     */
    private void showStatusRes(int statusRes) {
        if(statusTextView!=null && statusRes!=0) {
            statusTextView.setText(statusRes);
        }
    }

    /**
     * Null message texts from the status bundle are ignored rather than clearing the view.
     */
    private void showStatusText(String text) {
        if(statusTextView!=null && text!=null) {
            statusTextView.setText(text);
        }
    }

}
