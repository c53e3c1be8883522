/*
 * Offers the Android print framework one fixed network ESC/POS printer when discovery starts. The
 * print width in dots and a dpi mode are read once from the service's app object at construction.
 * Discovery turns that pair into one default media size, plus a 203 dpi resolution, monochrome
 * colour and zero margins. The other session callbacks do nothing.
 */
package app.printing;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import logging.Logger;

import com.selneno.netprintservice.R;
import com.selneno.printservice.EscPosAndroidPrintService;

import java.util.ArrayList;
import java.util.List;

public class NetPrinterDiscoverySession extends PrinterDiscoverySession {

    private EscPosAndroidPrintService printService;

    // -- Variable to hold the printing width
    private int printWidthDots = 384;
    /**
     * This is the dpi mode read from the app. For some widths the switch below treats 0, 1 and
     * other values as separate cases.
     */
    private int dpi = 0;

    public NetPrinterDiscoverySession(EscPosAndroidPrintService service) {
        this.printService = service;

        Logger.setEnabled(false);
        Logger.trace();

        // When the service has no app object, the 384-dot width and dpi mode 0 stay as initialised
        // above.
        if (printService.app != null) {
            // -- Getting the printing width from the app
            printWidthDots = printService.app.getPrinterSize();

            // -- Getting the value of printer dpi
            dpi = printService.app.getDpiMode();

        } else {
            Logger.log("app is null");
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onValidatePrinters(List<PrinterId> list) { }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) { }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) { }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> list) {

        // -- Create a PrinterId object based on the the provided print service's package
        PrinterId printerId = printService.generatePrinterId("ESC/POS Net Printer");

        // -- Create a printer info object for the printer.
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, "ESC/POS Net Printer", PrinterInfo.STATUS_IDLE);

        // -- Creating a PrinterCapabilitiesInfo.Builder for the added printer
        PrinterCapabilitiesInfo.Builder b = new PrinterCapabilitiesInfo.Builder(printerId);

        // Every branch of the switch replaces this label, and the 336, 576 and 720 cases use
        // localized strings.
        String sLabel = "58MM Thermal Paper";
        // Sizes are in thousandths of an inch, as MediaSize expects. The 720 case keeps both of
        // these values, and the 336 and 512 cases keep the height.
        int iWidthMills = 4867, iHeightMills = 11693;

        // Only the exact widths listed get their own size, and any other width, including the 384
        // default, takes the default branch. For example, 384 dots with dpi 0 gives 6126 by 12488,
        // and with any non-zero dpi it gives 2660 by 11693.
        switch (printWidthDots) {
            case 336:
                iWidthMills = 2734;
                sLabel = printService.getString(R.string._58mm_thermal_paper);
                break;

            case 512:
                iWidthMills = 3711;
                sLabel = "80MM Thermal Paper";
                break;

            case 576:

                if (dpi == 0) {
                    iWidthMills = 8793;
                    iHeightMills = 12488;
                } else if (dpi == 1) {
                    iWidthMills = 3606;
                    iHeightMills = 11693;
                } else {
                    iWidthMills = 2660;
                    iHeightMills = 11693;
                }

                sLabel = printService.getString(R.string._80mm_thermal_paper);
                break;

            case 720:
                sLabel = printService.getString(R.string._104mm_thermal_paper);
                break;

            case 832:
                if (dpi == 0) {
                    iWidthMills = 12348;
                    iHeightMills = 12488;
                } else if (dpi == 1) {
                    iWidthMills = 4867;
                    iHeightMills = 11693;
                } else {
                    iWidthMills = 2660;
                    iHeightMills = 11693;
                }

                sLabel = "114MM Thermal Paper";
                break;

            default:
                if (dpi != 0) {
                    iWidthMills = 2660;
                    iHeightMills = 11693;
                } else {
                    iWidthMills = 6126;
                    iHeightMills = 12488;
                }
                // The default branch always labels the media 58MM, whatever the actual width.
                sLabel = "58MM Thermal Paper";
        }

        Logger.log("iWidthMills : " + iWidthMills);
        Logger.log("iHeightMills : " + iHeightMills);
        Logger.log("sLabel : " + sLabel);
        Logger.log("iPrintDpi : " + dpi);
        Logger.log("printerSize : " + printWidthDots);

        PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize(
                "Default", sLabel, iWidthMills, iHeightMills);
        // Passing true makes this the default media size, and it is the only one offered.
        b.addMediaSize(mediaSize, true);
        // Resolution is fixed at 203 by 203 whatever dpi mode was read, so only the page size
        // depends on that mode.
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Default", "Default", 203, 203);
        b.addResolution(resolution, true);
        int mColorModes = PrintAttributes.COLOR_MODE_MONOCHROME;
        // Monochrome is both the only supported colour mode and the default one.
        b.setColorModes(mColorModes, mColorModes);
        b.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));

        // -- Add PrinterCapabilities object to existing printer
        builder.setCapabilities(b.build());

        // -- Creating the list of available printer in the service
        List<PrinterInfo> mlistDiscoveredPrinters = new ArrayList<>();

        // -- Adding a discovered printer to the list
        mlistDiscoveredPrinters.add(builder.build());

        // -- Adding a printer to the printer discovery session
        addPrinters(mlistDiscoveredPrinters);
    }

    /**
     * Nothing needs stopping, because the printer is added once per discovery start and is never
     * tracked.
     */
    @Override
    public void onStopPrinterDiscovery() {
    }

}
