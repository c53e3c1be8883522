/*
 * Drives the app's two print services and its print screen end to end against a FakePrinter
 * listener, which records every byte a test sends. Discovery tests call discoveredMedia with a
 * printer size and dpi mode and read the single media size advertised. Job tests hand
 * EscPosAndroidPrintService a PrintJob backed by the Spooler class and poll the job's state.
 * Screen tests start AndroidPrintHandler with a temp PDF, and link tests start
 * IntentLinkPrintService with links whose src points at a local TestFiles server. Results are
 * checked by counting image headers in the recorded bytes, by App's print count, and by the files,
 * dialogs and notifications left behind.
 */
package com.selneno.netprintservice;

import static com.selneno.netprintservice.FakePrinter.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import com.selneno.printservice.EscPosAndroidPrintService;
import com.selneno.printservice.IntentLinkPrintService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    /**
     * Leading bytes of each raster image command, as PrinterTest's rasterHeader shows them, up to
     * but not including the two height bytes. 48 is the byte count of one 384-dot row, so counting
     * this run counts raster images.
     */
    private static final byte[] RASTER = {0x1D, 0x76, 0x30, 0, 48, 0};
    /**
     * Leading bytes that printBitmapSplit sends before each image in PrinterTest, so counting them
     * counts the images sent that way.
     */
    private static final byte[] ESC_X_4 = {0x1B, 0x58, 0x34};

    private App app;
    private FakePrinter listener;
    /**
     * server, service and screen stay null unless a test opens them, and tearDown closes only the
     * ones that are not null.
     */
    private HttpServer server;
    private ServiceController<?> service;
    private ActivityController<?> screen;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        listener = new FakePrinter();
        // Every test starts with a fresh listener whose recording begins empty.
        listener.setUp(app, 4, 384);
    }

    @After
    public void tearDown() throws Exception {
        // Each resource is stopped only if the test created it, and the listener is closed last,
        // after the server, service and screen.
        if (server != null) {
            // A delay of 0 makes stop return without waiting for open exchanges to finish.
            server.stop(0);
        }
        if (service != null) {
            service.destroy();
        }
        if (screen != null) {
            // Steps the activity through pause and stop before destroy, the order the lifecycle
            // requires.
            screen.pause().stop().destroy();
        }
        listener.close();
    }

    /**
     * Size and dpi mode are set before a new service is set up, so each case gets a service built
     * after its own settings rather than one left from an earlier case.
     */
    private PrintAttributes.MediaSize discoveredMedia(int printerSize, int dpiMode) {
        app.setPrinterSize(printerSize);
        app.setDpiMode(dpiMode);
        EscPosAndroidPrintService printService = Robolectric.setupService(EscPosAndroidPrintService.class);
        PrinterDiscoverySession session = printService.onCreatePrinterDiscoverySession();
        // After discovery starts with an empty priority list, the session must hold exactly one
        // printer with this name.
        session.onStartPrinterDiscovery(new ArrayList<>());
        List<PrinterInfo> printers = session.getPrinters();
        assertEquals(1, printers.size());
        assertEquals("ESC/POS Net Printer", printers.get(0).getName());
        // Only the first media size is returned, so each case checks that entry alone.
        return printers.get(0).getCapabilities().getMediaSizes().get(0);
    }

    @Test
    public void discoveryAddsOnePrinterWhoseMediaFollowsSizeAndDpiMode() {
        // printer size, dpi mode, then the media's width and height in mils and its label
        Object[][] cases = {
                {336, 1, 2734, 11693, "58MM Thermal Paper"},
                {512, 1, 3711, 11693, "80MM Thermal Paper"},
                {576, 0, 8793, 12488, "80MM Thermal Paper"},
                {576, 1, 3606, 11693, "80MM Thermal Paper"},
                {576, 2, 2660, 11693, "80MM Thermal Paper"},
                {720, 1, 4867, 11693, "104MM Thermal Paper"},
                {832, 0, 12348, 12488, "114MM Thermal Paper"},
                {832, 1, 4867, 11693, "114MM Thermal Paper"},
                {384, 0, 6126, 12488, "58MM Thermal Paper"},
                {384, 1, 2660, 11693, "58MM Thermal Paper"},
        };
        // For example, 576 dots gives 8793 x 12488 mils at mode 0, 3606 x 11693 at mode 1 and 2660
        // x 11693 at mode 2: the width falls as the mode rises, and the 12488 height appears only
        // at mode 0. The label follows the dot count alone: 336 and 384 are 58MM, 512 and 576 are
        // 80MM, 720 is 104MM and 832 is 114MM.
        for (Object[] c : cases) {
            PrintAttributes.MediaSize media = discoveredMedia((int) c[0], (int) c[1]);
            // which names the case in each failure message.
            String which = c[0] + " dots, dpi mode " + c[1];
            assertEquals(which, c[2], media.getWidthMils());
            assertEquals(which, c[3], media.getHeightMils());
            assertEquals(which, c[4], media.getLabel(app.getPackageManager()));
        }
    }

    /** Plays the print spooler: hands over the document and records the job's state. */
    private static final class Spooler implements IPrintServiceClient {
        /**
         * info is shared: the PrintJob is built with it and setPrintJobState writes into it, so
         * the test can poll the state while the service runs.
         */
        final PrintJobInfo info = new PrintJobInfo();
        final byte[] document;

        Spooler(byte[] document, int copies) {
            this.document = document;
            info.setId(new PrintJobId());
            info.setState(PrintJobInfo.STATE_QUEUED);
            info.setCopies(copies);
            info.setDocumentInfo(new PrintDocumentInfo.Builder("receipt.pdf").build());
        }

        @Override public List<PrintJobInfo> getPrintJobInfos() { return List.of(info); }
        /**
         * Returns a copy, so changes made to a fetched info never reach the shared one; only
         * setPrintJobState changes its state.
         */
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return new PrintJobInfo(info); }
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            info.setState(state);
            return true;
        }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        /**
         * Writes the whole document into the descriptor the service passes in. An IOException
         * becomes an AssertionError, so a broken hand-over fails the test instead of passing
         * silently.
         */
        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(document);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        /**
         * Progress, status and printer-list callbacks are accepted and ignored; the tests look
         * only at the job state.
         */
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) { }
        @Override public void onPrintersAdded(ParceledListSlice printers) { }
        @Override public void onPrintersRemoved(ParceledListSlice printerIds) { }
        @Override public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) { }
        @Override public IBinder asBinder() { return null; }
    }

    @Test
    public void queuedJobsEachPrintAllTheirCopiesAndComplete() throws Exception {
        // create() alone leaves a controller that tearDown destroys.
        service = Robolectric.buildService(EscPosAndroidPrintService.class).create();
        EscPosAndroidPrintService printService = (EscPosAndroidPrintService) service.get();
        printService.onCreatePrinterDiscoverySession();
        // one service takes both jobs, as while the print dialog stays open: 1 copy, then 2
        for (int copies = 1; copies <= 2; copies++) {
            Spooler spooler = new Spooler(TestFiles.pdf(), copies);
            // PrintJob's constructor is not public, so it is called by reflection with the service
            // as Context, the shared info, and the Spooler as client.
            PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class,
                    ClassParameter.from(android.content.Context.class, printService),
                    ClassParameter.from(PrintJobInfo.class, spooler.info),
                    ClassParameter.from(IPrintServiceClient.class, spooler));

            printService.onPrintJobQueued(job);
            // Each job must reach COMPLETED before the next is queued, so the two jobs never
            // overlap.
            await(() -> spooler.info.getState() == PrintJobInfo.STATE_COMPLETED);
        }
        // Worked count: 1 + 2 = 3 copies, and the two-page PDF sends one raster image per page, so
        // 3 x 2 = 6 raster headers and a print count of 3.
        assertEquals(6, listener.count(RASTER));
        assertEquals(3, app.getPrintCount());
        // The service must delete its temp copy of the PDF once both jobs are done.
        assertFalse(new File(printService.getFilesDir(), "temp_print_file.pdf").exists());
    }

    private File tempPdf() throws IOException {
        // Writes the PDF under the same name the print service uses for its temp file, so the
        // screen's removal of that file can be checked.
        File pdf = new File(app.getFilesDir(), "temp_print_file.pdf");
        Files.write(pdf.toPath(), TestFiles.pdf());
        return pdf;
    }

    /** Opens the print screen as the service hands it a job of the given copies. */
    private AndroidPrintHandler openPrintScreen(File pdf, int copies) {
        // Only the copy count is set on the job info; the screen reads the PDF path from the
        // temp_file extra.
        PrintJobInfo job = new PrintJobInfo();
        job.setCopies(copies);
        // setup() takes the activity through create, start and resume, so printing can begin as
        // soon as it returns. The controller is kept in screen for tearDown.
        screen = Robolectric.buildActivity(AndroidPrintHandler.class,
                new Intent().putExtra("temp_file", pdf.getAbsolutePath()).putExtra("job_info", job)).setup();
        return (AndroidPrintHandler) screen.get();
    }

    @Test
    public void printScreenPrintsEachCopyTheJobAsksForThenDeletesTheTempPdf() throws Exception {
        // With printer type 1, the images here are counted by the ESC_X_4 header; auto cut is
        // turned on for this run.
        app.setPrinterType(1);
        app.setAutoPrintCut(true);
        File pdf = tempPdf();
        openPrintScreen(pdf, 2);
        // The screen counts each copy as one print and must finish itself after the second.
        await(() -> app.getPrintCount() == 2 && screen.get().isFinishing());
        // 2 copies x 2 pages = 4 image headers.
        assertEquals(4, listener.count(ESC_X_4));
        assertFalse(pdf.exists());
    }

    @Test
    public void cancelOnThePrintScreenStopsAfterTheCopyInHand() throws Exception {
        app.setPrinterType(1);
        AndroidPrintHandler handler = openPrintScreen(tempPdf(), 2);
        // Cancel is pressed once the first image of copy one has been sent, so that copy is
        // already in hand.
        await(() -> listener.count(ESC_X_4) == 1);
        handler.findViewById(R.id.btnCancel).performClick();
        // Copy one still completes and is counted.
        await(() -> app.getPrintCount() == 1);
        // no next copy is offered on the closed screen
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void printScreenWithoutATempPdfFindsNoJob() {
        // With no extras there is no temp file path, so the screen must show the not-found message
        // in an alert.
        screen = Robolectric.buildActivity(AndroidPrintHandler.class, new Intent()).setup();
        assertEquals(app.getString(R.string.print_job_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private IntentLinkPrintService startLinkService(Uri link) {
        // startCommand(0, 1) delivers the link intent with no flags and start id 1, right after
        // create.
        service = Robolectric.buildService(IntentLinkPrintService.class, new Intent(Intent.ACTION_VIEW, link))
                .create().startCommand(0, 1);
        return (IntentLinkPrintService) service.get();
    }

    private static Uri.Builder link() {
        // Base print link; each test appends its own query parameters, or a bare JSON query.
        return new Uri.Builder().scheme("https").authority("printlink.example").path("/escpos/net/print");
    }

    @Test
    public void linkServicePrintsAPngLinkThenStopsItself() throws Exception {
        server = TestFiles.serve("/receipt.png", TestFiles.png());
        // One PNG and one copy: the 100 x 60 image fits in one raster image, so exactly one header
        // and one print are expected.
        IntentLinkPrintService linkService = startLinkService(link().appendQueryParameter("srcObj", "png")
                .appendQueryParameter("srcTp", "uri").appendQueryParameter("src", TestFiles.url(server, "/receipt.png"))
                .appendQueryParameter("numCopies", "1").build());
        // The service must stop itself once its last job ends, and the test uses that as the sign
        // the work is done.
        await(() -> shadowOf(linkService).isStoppedBySelf());
        assertEquals(1, listener.count(RASTER));
        assertEquals(1, app.getPrintCount());
    }

    @Test
    public void linkServiceGoesOnWithItsQueueAfterAFailedDownload() throws Exception {
        server = TestFiles.serve("/receipt.png", TestFiles.png());
        // Intents are delivered by calling onStartCommand directly on one created service, so the
        // second arrives while the first is still being handled.
        service = Robolectric.buildService(IntentLinkPrintService.class).create();
        IntentLinkPrintService linkService = (IntentLinkPrintService) service.get();
        // the good link comes while the missing one downloads, so it waits in the queue
        for (String path : new String[]{"/missing.png", "/receipt.png"}) {
            linkService.onStartCommand(new Intent(Intent.ACTION_VIEW, link().appendQueryParameter("srcObj", "png")
                    .appendQueryParameter("srcTp", "uri").appendQueryParameter("src", TestFiles.url(server, path))
                    .appendQueryParameter("numCopies", "1").build()), 0, 1);
        }
        await(() -> shadowOf(linkService).isStoppedBySelf());
        // Only the good link prints, giving one raster header.
        assertEquals(1, listener.count(RASTER));
    }

    @Test
    public void linkServicePrintsAJsonArrayOfJobsInOrder() throws Exception {
        server = TestFiles.serve("/receipt.png", TestFiles.png());
        TestFiles.add(server, "/invoice.pdf", TestFiles.pdf());
        String jobs = "[{\"srcObj\":\"png\",\"srcTp\":\"uri\",\"src\":\"" + TestFiles.url(server, "/receipt.png")
                + "\",\"numCopies\":\"1\",\"openCashDrawer\":\"0\"},"
                + "{\"srcObj\":\"pdf\",\"srcTp\":\"uri\",\"src\":\"" + TestFiles.url(server, "/invoice.pdf")
                + "\",\"numCopies\":\"1\",\"openCashDrawer\":\"0\"}]";
        // The jobs go in as a query with an empty name: the link, then ?=, then the
        // percent-encoded JSON array.
        IntentLinkPrintService linkService = startLinkService(Uri.parse(link().build() + "?=" + Uri.encode(jobs)));
        await(() -> shadowOf(linkService).isStoppedBySelf());

        // the image's 60 rows first, then the PDF's two pages
        byte[] data = listener.bytes();
        List<Integer> heights = new ArrayList<>();
        // Each search resumes one byte past the last match, so every raster header is found once,
        // in send order.
        for (int i = listener.indexOf(RASTER, 0); i >= 0; i = listener.indexOf(RASTER, i + 1)) {
            // Byte 6 from the header start is the low byte of the image height, and masking with
            // 0xFF reads it unsigned. All expected heights are below 256, so the low byte is the
            // whole height.
            heights.add(data[i + 6] & 0xFF);
        }
        // 60 is the PNG's height in rows; 112 is the height of each PDF page's image.
        assertEquals(List.of(60, 112, 112), heights);
    }

    @Test
    public void linkServiceNotifiesAnUnknownPrintObject() {
        // The permission is granted first so the service's notification is posted and can be read
        // back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startLinkService(link().appendQueryParameter("srcObj", "doc").appendQueryParameter("srcTp", "uri")
                .appendQueryParameter("src", "http://127.0.0.1/receipt.doc").build());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification, carrying the unknown print object text, is expected for the
        // doc object.
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.unknown_print_object),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Nothing may reach the printer for an unknown object.
        assertTrue(listener.bytes().length == 0);
    }
}
