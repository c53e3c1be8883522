/*
 * Tests the settings screen and the shared-text screen against a FakePrinter listener.
 * PrintManager saves the IP, port, width and type into App and shows them again when reopened.
 * IntentTextHandler receives ACTION_SEND text and, when its print button is pressed, sends it
 * either as text bytes or as an image, depending on how the listener was set up. The empty-text
 * and trial-limit cases check that nothing connects.
 */
package com.selneno.netprintservice;

import static com.selneno.netprintservice.FakePrinter.anyDark;
import static com.selneno.netprintservice.FakePrinter.await;
import static com.selneno.netprintservice.FakePrinter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
public class TextShareTest {

    private App app;
    private FakePrinter listener;
    private ActivityController<?> screen;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The listener is set up inside each test, with the arguments that test needs.
        listener = new FakePrinter();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        listener.close();
    }

    @Test
    public void setupScreenSavesThePrinterAndShowsItWhenReopened() {
        screen = Robolectric.buildActivity(PrintManager.class).setup();
        PrintManager manager = (PrintManager) screen.get();
        ((EditText) manager.findViewById(R.id.etPrinterIp)).setText("127.0.0.1");
        ((EditText) manager.findViewById(R.id.etPrinterPort)).setText(String.valueOf(listener.port()));
        ((Spinner) manager.findViewById(R.id.spPrinterWidth)).setSelection(1);
        ((Spinner) manager.findViewById(R.id.spPrinterType)).setSelection(2);
        manager.findViewById(R.id.btnSave).performClick();

        assertEquals("127.0.0.1", app.getPrinterIp());
        assertEquals(listener.port(), app.getPrinterPort());
        assertEquals(576, app.getPrinterSize());
        assertEquals(2, app.getPrinterType());
        // Reaching the listener with the saved settings shows they are usable, not only stored.
        NetworkPrinter.INSTANCE.connectSaved();
        await(NetworkPrinter.INSTANCE::isConnected);

        // The first screen is destroyed before a new one is built, so the values shown must come
        // from what was saved.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(PrintManager.class).setup();
        PrintManager reopened = (PrintManager) screen.get();
        assertEquals("127.0.0.1", ((EditText) reopened.findViewById(R.id.etPrinterIp)).getText().toString());
        assertEquals(String.valueOf(listener.port()), ((EditText) reopened.findViewById(R.id.etPrinterPort)).getText().toString());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.spPrinterWidth)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spPrinterType)).getSelectedItemPosition());
    }

    private IntentTextHandler share(String text) {
        // A plain-text share intent, in the form another app would send it.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        screen = Robolectric.buildActivity(IntentTextHandler.class, intent).setup();
        return (IntentTextHandler) screen.get();
    }

    @Test
    public void sharedTextPrintsAsItsBytesOnAPrinterWithoutGraphics() {
        listener.setUp(app, 0, 384);
        IntentTextHandler handler = share("Hello");
        assertEquals("Hello", ((TextView) handler.findViewById(R.id.tvReceivedText)).getText().toString());

        handler.findViewById(R.id.btnPrintText).performClick();
        // The text goes out as ASCII followed by three line feeds, and no image dots may be sent.
        byte[] text = "Hello\n\n\n".getBytes(StandardCharsets.US_ASCII);
        await(() -> app.getPrintCount() == 1 && listener.indexOf(text, 0) >= 0);
        assertEquals(0, listener.imageDots().length);
        // The screen must disconnect after the print.
        await(() -> !NetworkPrinter.INSTANCE.isConnected());
    }

    @Test
    public void sharedTextPrintsAsAnImageOnAGraphicsPrinter() {
        listener.setUp(app, 1, 384);
        share("Hello").findViewById(R.id.btnPrintText).performClick();
        // With the listener set up with 1, the same text is drawn and must arrive as dark image
        // dots.
        await(() -> app.getPrintCount() == 1 && anyDark(listener.imageDots()));
        // The header ends in 48, the number of bytes in one 384-dot row.
        assertTrue(listener.indexOf(new byte[]{0x1B, 0x58, 0x34, 48}, 0) >= 0);
        await(() -> !NetworkPrinter.INSTANCE.isConnected());
    }

    @Test
    public void emptyTextShowsAToastAndConnectsNothing() throws Exception {
        listener.setUp(app, 1, 384);
        share("").findViewById(R.id.btnPrintText).performClick();
        assertEquals(app.getString(R.string.no_text_recevied), ShadowToast.getTextOfLatestToast());
        // Sleeping and then idling gives any background work started by the click time to run and
        // post, so the checks below would see a connection if one had been made.
        Thread.sleep(300);
        idle();
        assertFalse(NetworkPrinter.INSTANCE.isConnected());
        assertEquals(0, listener.bytes().length);
    }

    @Test
    public void atTheTrialLimitTheDialogShowsAndNothingConnects() throws Exception {
        listener.setUp(app, 1, 384);
        // 26 prints is past the 25 allowed, so opening the screen alone must show the limit
        // dialog, with 26 in its text.
        for (int i = 0; i < 26; i++) {
            app.incrementPrintCount();
        }
        share("Hello");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.demo_complete, 26), shadowOf(dialog).getMessage().toString());
        Thread.sleep(300);
        idle();
        assertFalse(NetworkPrinter.INSTANCE.isConnected());
    }
}
