/*
 * Tests the NetworkPrinter singleton and the App settings it works with. A LiveData observer
 * records each status code the printer posts, so tests can wait for a code to appear. connect
 * points the printer at a FakePrinter listener and waits until it is connected before any bytes
 * are sent. Image tests queue several commands built from one small bitmap and compare the
 * listener's bytes, byte for byte, with the expected stream. BitmapUtils.resize and App's print
 * limit and address check are tested without a printer.
 */
package com.selneno.netprintservice;

import static com.selneno.netprintservice.FakePrinter.await;
import static com.selneno.netprintservice.FakePrinter.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import androidx.lifecycle.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import printer.BitmapUtils;
import printer.NetworkPrinter;
import printer.PrintWidth;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    /**
     * INSTANCE is one object for every test, which is why its observer is removed again in
     * tearDown.
     */
    private final NetworkPrinter printer = NetworkPrinter.INSTANCE;
    /**
     * A copy-on-write list lets await poll contains while the observer is adding codes.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final Observer<Bundle> recorder = b -> statuses.add(b.getInt("RECEIPT_PRINTER_STATUS"));
    private App app;
    private FakePrinter listener;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        listener = new FakePrinter();
        printer.getStatusLiveData().observeForever(recorder);
        // Idling delivers the value LiveData already holds to the new observer, and clearing
        // afterwards leaves only the statuses this test causes.
        idle();
        statuses.clear();
    }

    @After
    public void tearDown() throws Exception {
        listener.close();
        printer.getStatusLiveData().removeObserver(recorder);
    }

    private void connect() {
        listener.setUp(app, 1, 384);
        assertTrue(printer.connectSaved());
        // connectSaved only starts the connection, so the test waits for status 3 before checking
        // isConnected.
        await(() -> statuses.contains(3));
        assertTrue(printer.isConnected());
    }

    @Test
    public void printsTextWithThePoundSignMapped() {
        connect();
        // The pound sign must go out as the single byte 0x9C between the two ASCII letters, three
        // bytes in all.
        printer.printText("a\u00a3b");
        await(() -> listener.bytes().length == 3);
        assertArrayEquals(new byte[]{'a', (byte) 0x9C, 'b'}, listener.bytes());
    }

    /** 16 x 3 dots: row 0 has its first 8 dots black, row 1 every other dot, row 2 its last 8. */
    private static Bitmap pattern() {
        Bitmap b = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < 16; x++) {
            if (x < 8) b.setPixel(x, 0, Color.BLACK);
            if (x % 2 == 0) b.setPixel(x, 1, Color.BLACK);
            if (x >= 8) b.setPixel(x, 2, Color.BLACK);
        }
        return b;
    }

    /** The pattern's dots at the left of a 384-dot line: 48 bytes a row. */
    private static byte[] dots() {
        byte[] dots = new byte[48 * 3];
        // Row 0: dots 0 to 7 are black, so byte 0 is 0xFF, with the leftmost dot in the top bit.
        // Row 1 starts at byte 48: dots 0, 2, 4 and so on set 10101010 in both of its first two
        // bytes, giving 0xAA. Row 2: dots 8 to 15 fill its second byte, at 48 x 2 + 1 = 97. The 16
        // dots fill only two bytes, so the other 46 bytes of each row stay white.
        dots[0] = (byte) 0xFF;
        dots[48] = (byte) 0xAA;
        dots[49] = (byte) 0xAA;
        dots[97] = (byte) 0xFF;
        return dots;
    }

    @Test
    public void sendsEachImageCommandWithTheBitmapsDots() throws Exception {
        connect();
        // This width gives a 384-dot line, 48 bytes a row, which dots() assumes.
        printer.setPrintWidth(PrintWidth.PRINT_WIDTH_48MM_203DPI);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // 48, 0 and 3, 0 are counts written low byte first: 48 bytes a row and the pattern's 3
        // rows.
        byte[] rasterHeader = {0x1D, 0x76, 0x30, 0, 48, 0, 3, 0};

        assertTrue(printer.printBitmapBands(pattern(), 0));
        expected.write(rasterHeader);
        expected.write(dots());

        // the band must not go out again ahead of the next image
        assertTrue(printer.printBitmapChunked(pattern(), 0));
        // 128, 1 is 384 written low byte first and 3, 0 is the 3 rows. 154 is the 144 dot bytes
        // plus the ten bytes between the count and the dots. A closing 7-byte command follows the
        // dots.
        expected.write(new byte[]{0x1D, 0x28, 0x4C, (byte) 154, 0, 0x30, 0x70, 0x30, 1, 1, 49, (byte) 128, 1, 3, 0});
        expected.write(dots());
        expected.write(new byte[]{0x1D, 0x28, 0x4C, 2, 0, 0x30, 0x32});

        assertTrue(printer.printBitmapSplit(pattern(), 0));
        // Here 48 and 3 are the bytes per row and the row count, and another short command follows
        // the dots.
        expected.write(new byte[]{0x1B, 0x58, 0x34, 48, 3});
        expected.write(dots());
        expected.write(new byte[]{0x1B, 0x58, 0x32, 3});

        assertTrue(printer.printBitmapStrips(pattern(), 0));
        expected.write(rasterHeader);
        expected.write(dots());

        // taller than one band: bands of whole rows (133, 133, 34) with nothing between them
        Bitmap tall = Bitmap.createBitmap(384, 300, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.WHITE);
        for (int y = 0; y < 300; y++) {
            // Row y has one black dot at x = 8 * (y % 48), which is the top bit of byte y % 48. So
            // every expected line is 0x80 at that byte and zero elsewhere.
            tall.setPixel(8 * (y % 48), y, Color.BLACK);
        }
        assertTrue(printer.printBitmapBands(tall, 0));
        // row carries on across bands, so band two starts at row 133 and band three at 266; 133 +
        // 133 + 34 = 300.
        int row = 0;
        for (int height : new int[]{133, 133, 34}) {
            expected.write(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0, (byte) height, 0});
            for (int end = row + height; row < end; row++) {
                byte[] line = new byte[48];
                line[row % 48] = (byte) 0x80;
                expected.write(line);
            }
        }

        // Waits until at least the expected length has arrived, then compares the whole stream, so
        // a missing, extra or reordered byte fails the test.
        await(() -> listener.bytes().length >= expected.size());
        assertArrayEquals(expected.toByteArray(), listener.bytes());
    }

    @Test
    public void reportsSendingWithoutConnectionAndAnInvalidAddress() {
        // The printer is initialised but not connected, so sending must post status 99.
        printer.init(app);
        printer.sendRaw(new byte[]{1});
        await(() -> statuses.contains(99));
        // A host that is not a numeric address is refused at once with false and status 4. With no
        // connection, printBitmapBands then returns false.
        assertFalse(printer.connect("not.an.ip", 9100));
        await(() -> statuses.contains(4));
        assertFalse(printer.printBitmapBands(pattern(), 0));
    }

    @Test
    public void resizePadsNarrowImagesByModeAndScalesWideOnes() {
        Bitmap narrow = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        narrow.eraseColor(Color.BLACK);
        int[][] blackSpans = {{0, 9}, {3, 12}, {6, 15}};
        for (int mode = 0; mode < 3; mode++) {
            // Six white columns are added to the ten black ones: mode 0 puts them all on the
            // right, mode 1 puts three on each side, and mode 2 puts them all on the left. Row 1
            // is checked dot by dot.
            Bitmap padded = BitmapUtils.resize(narrow, 16, mode, false);
            assertEquals(16, padded.getWidth());
            for (int x = 0; x < 16; x++) {
                boolean black = x >= blackSpans[mode][0] && x <= blackSpans[mode][1];
                assertEquals("mode " + mode + " x " + x, black ? Color.BLACK : Color.WHITE, padded.getPixel(x, 1));
            }
        }
        Bitmap wide = Bitmap.createBitmap(32, 4, Bitmap.Config.ARGB_8888);
        // An image twice as wide is scaled down to 16, and its height halves with it, from 4 to 2.
        Bitmap scaled = BitmapUtils.resize(wide, 16, 1, false);
        assertEquals(16, scaled.getWidth());
        assertEquals(2, scaled.getHeight());
    }

    @Test
    public void appAllowsTwentyFivePrintsUnlessPremiumAndChecksTheAddress() {
        // 25 prints still allow printing; the 26th blocks it until premium is set.
        for (int i = 0; i < 25; i++) {
            app.incrementPrintCount();
        }
        assertTrue(app.canPrint());
        app.incrementPrintCount();
        assertFalse(app.canPrint());
        app.setPremium(true);
        assertTrue(app.canPrint());

        // With no IP saved, the address counts as invalid; a dotted IPv4 address passes, and a
        // bare name such as printer does not.
        assertTrue(app.isInvalidPrinterAddress());
        app.setPrinterIp("192.168.1.50");
        assertFalse(app.isInvalidPrinterAddress());
        app.setPrinterIp("printer");
        assertTrue(app.isInvalidPrinterAddress());
    }
}
