/*
 * Application object that holds the app's printer settings in one private SharedPreferences file
 * and offers small dialog and browser helpers that screens call with their own Context. Each
 * setting has a getter with a fallback default and a setter that writes with apply(), so the
 * getters see a new value at once while the disk write runs in the background. The preferences
 * handle and the billing manager are created in onCreate, so the accessors must not be called
 * before the application has been created.
 */
package com.selneno.netprintservice;

import logging.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;

import com.selneno.iab.BillingManager;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class App extends Application {


    /**
     * Debug logging is switched off in the constructor, before any lifecycle callback runs, so
     * logging stays quiet from the very first call.
     */
    public App() {
        Logger.setDebug(false);
    }

    /**
     * Public and set in onCreate, so other components read it directly; it stays null until then.
     */
    public BillingManager billingManager;
    /**
     * The product ids handed to BillingManager.getInstance when the application starts.
     */
    static final String[] PREMIUM_SKUS = {"premium.print"};

    /**
     * Stays null until onCreate runs; every getter and setter below dereferences it.
     */
    private SharedPreferences prefs;
    private static final String PREFS_NAME = "NETP";

    /**
     * These string values are the keys actually stored on the device; changing one makes saved
     * settings under the old key unreachable, and the matching getter then falls back to its
     * default.
     */
    private static final String P_PREMIUM = "premium";
    private static final String P_PRINT_OCC = "PO";
    private static final String P_PRINTER_IP = "PrinterIp";
    private static final String P_PRINTER_PORT = "PrinterPort";
    private static final String P_PRINTER_SIZE = "PRINTER_SIZE";
    private static final String P_PAPER_SIZE = "PS";
    private static final String P_FONT_SIZE = "FS";
    private static final String P_PAPER_ALIGN = "WPAL";
    private static final String P_ALIGN = "AL";
    private static final String P_DPI_CORRECTION = "DPC";
    private static final String P_IMAGE_ALIGN = "IAL";
    private static final String P_AUTOFIT_PAGE_WIDTH = "AFPW";
    private static final String P_LINE_FEED_BEFORE_CUT = "LFBC";
    private static final String P_AUTO_PRINT = "AP";
    private static final String P_TEXT_FEED = "TFF";
    private static final String P_PAPER_CUT = "PAPER_CUT";
    private static final String P_PAGE_CUT = "PAGE_CUT";
    private static final String P_AUTO_PRINT_CUT = "APC";
    private static final String P_OPEN_CASH_DRAWER = "OPEN_DRAWER";
    private static final String P_AUTO_CUT = "AC";
    private static final String P_PRINTER_TYPE = "PRINTER_TYPE";
    private static final String P_COPIES = "COPIES";
    private static final String P_FONT_FAMILY = "FONT_FAMILY";

    @Override
    public void onCreate() {
        super.onCreate();

        // MODE_PRIVATE keeps the settings file readable only by this app; all accessors share this
        // single handle.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        billingManager = BillingManager.getInstance(this, PREMIUM_SKUS);

    }

    /**
     * Reports whether the app may draw over other apps. It tries the Settings API first, and falls
     * back to the AppOpsManager lookup only when that method is missing at runtime and raises
     * NoSuchMethodError.
     */
    public static boolean canDrawOverlays(Context _context) {
        Logger.trace();
        try {
            Logger.debug("ok settings found");
            //Android provides an API to check if the permission is granted
            return Settings.canDrawOverlays(_context);
        } catch (NoSuchMethodError ignore) {
            Logger.debug("Using Reflection...");
            //Use reflection to check the hidden method
            return canDrawOverlaysByReflection(_context);
        }
    }

    /**
     * Calls the hidden AppOpsManager.checkOp through reflection with the caller's uid and this
     * package name. Any failure, such as a missing method or a security or access error, is logged
     * and treated as permission not granted.
     */
    private static boolean canDrawOverlaysByReflection(Context _context) {
        Logger.trace();
        try {

            //Check if AppOpsManager exists and get an instance
            AppOpsManager manager = (AppOpsManager) _context.getSystemService(Context.APP_OPS_SERVICE);

            Class clazz = AppOpsManager.class;

            //Execute the checkOp method
            Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);

            //24 is OP_SYSTEM_ALERT_WINDOW
            int value = (Integer)method.invoke(manager, 24, Binder.getCallingUid(), _context.getApplicationContext().getPackageName());
            // Only MODE_ALLOWED counts as granted; other modes such as ignored, errored or default
            // all return false.
            return value == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Logger.logError("Reflection Failed", e);
            return false;
        }
    }

    /**
     * Lower-cases Build.MANUFACTURER and returns true when it contains any of a fixed set of
     * substrings. Lower-casing first makes the match case-insensitive, so an upper-case
     * manufacturer name still matches.
     */
    public boolean isSpecialManufacturer(){
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer.toLowerCase();
        return manufacturer.contains("oppo") || manufacturer.contains("vivo") || manufacturer.contains("realme") || manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("google") || manufacturer.contains("huawei");
    }

    /**
     * Each getter returns its default until the matching setter has stored a value; for example
     * the printer width starts at 384, the port at 9100 and the font size at 26.
     */
    public int getPrinterSize(){ return prefs.getInt(P_PRINTER_SIZE, 384);}
    public int getPrinterType(){ return prefs.getInt(P_PRINTER_TYPE, 1);}
    public int getAlign(){ return prefs.getInt(P_ALIGN, 1);}
    public boolean isPremium() { return prefs.getBoolean(P_PREMIUM, false); }
    public String getPrinterAddress() { return getPrinterIp() + " : " + getPrinterPort(); }

    public String getPrinterIp() { return prefs.getString(P_PRINTER_IP, "192.168.0.0"); }
    public int getPrinterPort() { return prefs.getInt(P_PRINTER_PORT, 9100); }
    public int getPrintCount() { return prefs.getInt(P_PRINT_OCC, 0); }
    public int getPaperAlign() { return prefs.getInt(P_PAPER_ALIGN, 1); }
    /**
     * Defaults to -1, a value outside the non-negative range the other integer settings start
     * from.
     */
    public int getPaperSize() { return prefs.getInt(P_PAPER_SIZE, -1); }
    public int getFontSize() { return prefs.getInt(P_FONT_SIZE, 26); }
    public int getDpiMode() { return prefs.getInt(P_DPI_CORRECTION, 1); }
    public int getImageAlign() { return prefs.getInt(P_IMAGE_ALIGN, 1); }
    public int getTextFeed() { return prefs.getInt(P_TEXT_FEED, 0); }
    public int getLineFeedBeforeCut() { return prefs.getInt(P_LINE_FEED_BEFORE_CUT, 2); }
    public int getPaperCut() { return prefs.getInt(P_PAPER_CUT, 0); }
    public int getCashDrawerPin() { return prefs.getInt(P_OPEN_CASH_DRAWER, 0); }
    public int getCopies() { return prefs.getInt(P_COPIES, 1); }
    public int getFontFamily() { return prefs.getInt(P_FONT_FAMILY, 0); }

    public boolean isInvalidPrinterAddress() {
        int portNo = getPrinterPort();
        if(portNo < 0 || portNo > 65535)
            return true;

        String pAddress = getPrinterIp();
        return (!Patterns.IP_ADDRESS.matcher(pAddress).matches()) || pAddress.endsWith(".0.0");
    }

    public boolean isAutoCut(){ return prefs.getBoolean(P_AUTO_CUT, false); }
    public boolean isAutoPrint() { return prefs.getBoolean(P_AUTO_PRINT, false); }
    public boolean isAutoPrintCut() { return prefs.getBoolean(P_AUTO_PRINT_CUT, false); }
    public boolean isPageCut() { return prefs.getBoolean(P_PAGE_CUT, false); }
    public boolean isAutoFitPageWidth(){ return prefs.getBoolean(P_AUTOFIT_PAGE_WIDTH, false);}

    /**
     * The count limit is inclusive: with counts 0 through 25 printing is allowed, and from 26 on
     * only the premium flag allows it.
     */
    public boolean canPrint() { return (getPrintCount() <= 25 || isPremium()); }

    /**
     * Read-modify-write of the stored counter; two calls that interleave can both read the same
     * value and store the same result. For example, a count of 25 becomes 26, after which canPrint
     * is false unless premium is set.
     */
    public void incrementPrintCount() {
        int printCount = getPrintCount() + 1;
        prefs.edit().putInt(P_PRINT_OCC, printCount).apply();
    }

    /**
     * The setters store values as given, with no range checks; for example an out-of-range port is
     * caught only later by isInvalidPrinterAddress.
     */
    public void setPrinterSize(int value){prefs.edit().putInt(P_PRINTER_SIZE, value).apply();}
    public void setPrinterType(int value){prefs.edit().putInt(P_PRINTER_TYPE, value).apply();}
    public void setAlign(int value){prefs.edit().putInt(P_ALIGN, value).apply();}
    public void setPremium(boolean value) { prefs.edit().putBoolean(P_PREMIUM, value).apply(); }
    public void setPrinterIp(String value){ prefs.edit().putString(P_PRINTER_IP, value).apply();}
    public void setPrinterPort(int value) { prefs.edit().putInt(P_PRINTER_PORT, value).apply(); }
    public void setPaperSize(int value) { prefs.edit().putInt(P_PAPER_SIZE, value).apply(); }
    public void setFontSize(int value) { prefs.edit().putInt(P_FONT_SIZE, value).apply(); }
    public void setDpiMode(int value) { prefs.edit().putInt(P_DPI_CORRECTION, value).apply(); }
    public void setImageAlign(int value) { prefs.edit().putInt(P_IMAGE_ALIGN, value).apply(); }
    public void setTextFeed(int value) { prefs.edit().putInt(P_TEXT_FEED, value).apply(); }
    public void setLineFeedBeforeCut(int value) { prefs.edit().putInt(P_LINE_FEED_BEFORE_CUT, value).apply(); }
    public void setPaperCut(int value) { prefs.edit().putInt(P_PAPER_CUT, value).apply(); }
    public void setCashDrawerPin(int value) { prefs.edit().putInt(P_OPEN_CASH_DRAWER, value).apply(); }
    public void setFontFamily(int value) { prefs.edit().putInt(P_FONT_FAMILY, value).apply(); }
    public void setAutoCut(boolean value){ prefs.edit().putBoolean(P_AUTO_CUT, value).apply();}
    public void setAutoPrint(boolean value) { prefs.edit().putBoolean(P_AUTO_PRINT, value).apply(); }
    public void setAutoPrintCut(boolean value) { prefs.edit().putBoolean(P_AUTO_PRINT_CUT, value).apply(); }
    public void setPageCut(boolean value) { prefs.edit().putBoolean(P_PAGE_CUT, value).apply(); }
    public void setAutoFitPageWidth(boolean value){prefs.edit().putBoolean(P_AUTOFIT_PAGE_WIDTH, value).apply();}

    /**
     * Builds the about text with the current print count appended and shows it through showAlert.
     */
    public void showAbout(Context _context) {

        String msg = "App Version : 2.0.0" + "\n" +
                "Developed By : Acme Software" + "\n" +
                "https://vendor.example\n\n" +
                "No. of prints served : " + getPrintCount();

        showAlert(_context, msg);
    }

    /**
     * Empty handler; the OK button only needs to dismiss the dialog, which AlertDialog does by
     * itself after any button click.
     */
    private static void onAlertOk(DialogInterface dialog, int id){
    }

    /**
     * Shows a single-button message dialog titled with the app name. When the Context is an
     * Activity that is already finishing, it returns without showing anything, because a dialog
     * cannot be attached to a window that is going away.
     */
    public void showAlert(Context _context, String msg) {
        Logger.trace();
        if(_context instanceof Activity){
            Activity a = (Activity) _context;
            if(a.isFinishing()){
                return;
            }
        }
        Logger.debug("About to Show the Alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        // Not cancelable, so back presses and outside touches are ignored and only OK closes the
        // dialog.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> onAlertOk(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the product page in any app that can view the URL. resolveActivity returns null when
     * no app can handle it, and then the URL is shown as text in an alert, so startActivity is
     * never called with nothing to receive it.
     */
    public void openProductPage(Context _context){
        String url = "https://vendor.example/esc-pos-network-print-service/";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        if (browserIntent.resolveActivity(_context.getPackageManager()) != null) {
            _context.startActivity(browserIntent);
        } else {
            showAlert(_context, "For more information please visit \n\n" + url);
        }
    }

    /**
     * Same browser-or-alert fallback as openProductPage, used for the privacy policy URL.
     */
    public void openPrivacyPolicy(Context _context){
        String url = "https://vendor.example/apps/privacy";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        if (browserIntent.resolveActivity(_context.getPackageManager()) != null) {
            _context.startActivity(browserIntent);
        } else {
            showAlert(_context, "For more information please visit \n\n" + url);
        }
    }

    private static void onAlertCancel(DialogInterface dialog, int id){
    }


    /**
     * Runs the confirmed action. Any exception it throws is logged and swallowed, so a failing
     * callback never escapes into the dialog's click handling.
     */
    private static void runCallable(Callable<Void> callable, DialogInterface dialog, int id){
        try {
            callable.call();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * OK/Cancel variant of showAlert with the same finishing-Activity guard. Only OK runs
     * callbackOK, and Cancel does nothing beyond closing the dialog.
     */
    public void showConfirmDialog(Context _context, String msg, Callable<Void> callbackOK) {
        if(_context instanceof Activity){
            Activity a = (Activity) _context;
            if(a.isFinishing()){
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> runCallable(callbackOK, dialog, id))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> onAlertCancel(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
