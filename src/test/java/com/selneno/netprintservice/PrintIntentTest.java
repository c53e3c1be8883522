/*
 * Robolectric tests for the print entry points: an intent carrying data of a stated type, and a
 * print link. Each test starts one screen through a controller, against a FakePrinter set to type
 * 4 and 384 dots. Link tests also serve the image from a local HTTP server that tearDown stops.
 * Results are checked from the raw bytes the listener received, or from the dialog or toast the
 * screen shows.
 */
package com.selneno.netprintservice;

import static com.selneno.netprintservice.FakePrinter.anyDark;
import static com.selneno.netprintservice.FakePrinter.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrintIntentTest {

    /** GS v 0 for a 384-dot line, as printer type 4 sends images. */
    private static final byte[] RASTER = {0x1D, 0x76, 0x30, 0, 48, 0};

    private App app;
    private FakePrinter listener;
    private ActivityController<?> screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        listener = new FakePrinter();
        // Type 4 and 384 dots match the RASTER header these tests count.
        listener.setUp(app, 4, 384);
    }

    @After
    public void tearDown() throws Exception {
        // Only the link test creates a server, so it can be null here.
        if (server != null) {
            server.stop(0);
        }
        // A screen that already finished and was destroyed during the test is not taken through
        // destroy again.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        listener.close();
    }

    private Activity start(Class<? extends Activity> type, Intent intent) {
        screen = Robolectric.buildActivity(type, intent).setup();
        return (Activity) screen.get();
    }

    private Activity printData(String dataType, byte[] data) {
        // The data and its type go in the PRINT_DATA and DATA_TYPE extras of an otherwise empty
        // intent.
        return start(IntentPrintHandler.class, new Intent().putExtra("PRINT_DATA", data).putExtra("DATA_TYPE", dataType));
    }

    @Test
    public void rawDataArrivesAfterTheReset() {
        printData("ESC_POS", new byte[]{'R', 'A', 'W'});
        await(() -> app.getPrintCount() == 1);
        // Index 0 shows ESC @ is the first thing the printer receives, directly followed by the
        // raw bytes unchanged.
        assertEquals(0, listener.indexOf(new byte[]{0x1B, 0x40, 'R', 'A', 'W'}, 0));
    }

    @Test
    public void pngDataArrivesAsAnImageBlock() {
        printData("IMAGE_PNG", TestFiles.png());
        await(() -> app.getPrintCount() == 1 && anyDark(listener.imageDots()));
        // The PNG arrives as exactly one GS v 0 block.
        assertEquals(1, listener.count(RASTER));
    }

    @Test
    public void pdfDataArrivesAsOneImageBlockAPage() throws Exception {
        printData("PDF", TestFiles.pdf());
        await(() -> app.getPrintCount() == 1);
        // A two-page PDF counts as one print but sends one raster block for each page.
        assertEquals(2, listener.count(RASTER));
    }

    @Test
    public void htmlDataPrintsThroughAPdf() {
        printData("HTML", "<html><body><p>Hello printer</p></body></html>".getBytes(StandardCharsets.UTF_8));
        await(() -> app.getPrintCount() == 1);
        // The HTML is rendered to a single page, so one raster block arrives, with dark dots from
        // the text.
        assertEquals(1, listener.count(RASTER));
        assertTrue(anyDark(listener.imageDots()));
    }

    @Test
    public void anIntentWithoutExtrasHasNothingToPrint() {
        start(IntentPrintHandler.class, new Intent());
        // An intent with neither extra shows the nothing to print message in an alert dialog.
        assertEquals(app.getString(R.string.nothing_to_print),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Activity openLink(String host, String copies, String src) {
        // The query names match PrintJob's fields. The copy count stays text, so PrintJob's
        // parsing rules apply to it.
        Uri link = new Uri.Builder().scheme("https").authority(host).path("/escpos/net/print")
                .appendQueryParameter("srcObj", "png").appendQueryParameter("srcTp", "uri")
                .appendQueryParameter("src", src).appendQueryParameter("numCopies", copies).build();
        return start(IntentLinkHandler.class, new Intent(Intent.ACTION_VIEW, link));
    }

    @Test
    public void aPngLinkPrintsEachCopy() throws Exception {
        server = TestFiles.serve("/receipt.png", TestFiles.png());
        // Auto print cut is switched on before the link opens.
        app.setAutoPrintCut(true);
        openLink("escpos.org", "2", TestFiles.url(server, "/receipt.png"));
        // Two copies give two prints and two raster blocks, after which the screen finishes
        // itself.
        await(() -> app.getPrintCount() == 2 && screen.get().isFinishing());
        assertEquals(2, listener.count(RASTER));
    }

    @Test
    public void zeroCopiesShowsTheToastAndFinishes() {
        // A copy count of 0 is turned away with a toast, and the screen finishes.
        Activity handler = openLink("escpos.org", "0", "http://127.0.0.1/receipt.png");
        assertEquals(app.getString(R.string.invalid_num_copies), ShadowToast.getTextOfLatestToast());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void aLinkToAnotherHostIsAnUnknownPrintUrl() {
        // The link differs from the accepted one only in its host, and it ends in the unknown
        // print URL dialog with no byte sent to the listener.
        openLink("example.org", "1", "http://127.0.0.1/receipt.png");
        assertEquals(app.getString(R.string.unknown_print_url),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, listener.bytes().length);
    }
}
