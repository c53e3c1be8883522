/*
 * Robolectric tests for the image and PDF screens and for the trimming and rendering helpers. Each
 * test gets a fresh FakePrinter set to type 1 and 384 dots. Files are shared through a registered
 * content URI, and screens are opened through Robolectric controllers that are recorded so
 * tearDown can destroy them. Printing tests poll until the listener holds the expected blocks and
 * the printer has disconnected.
 */
package com.selneno.netprintservice;

import static com.selneno.netprintservice.FakePrinter.anyDark;
import static com.selneno.netprintservice.FakePrinter.await;
import static com.selneno.netprintservice.FakePrinter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.pdf.BitmapTrimmer;
import app.pdf.PdfPageRenderer;
import printer.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class ImagePdfTest {

    /**
     * Start of the ESC X 4 image block; the PDF test counts these to tell how many pages reached
     * the printer.
     */
    private static final byte[] ESC_X_4 = {0x1B, 0x58, 0x34};

    private App app;
    private FakePrinter listener;
    /**
     * Every screen opened in a test, so tearDown can destroy all of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        listener = new FakePrinter();
        listener.setUp(app, 1, 384);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            // Screens are destroyed before the listener closes, so any release they queue is
            // drained by close and not left for the next test.
            screen.pause().stop().destroy();
        }
        listener.close();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, so its views are ready to be
        // queried.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Shares the bytes by a content URI, as another app would. */
    private Intent share(String mimeType, byte[] content) {
        Uri uri = Uri.parse("content://com.example.files/shared");
        // The supplier makes a new stream for each open, so the screen can read the content more
        // than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return new Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Idling after the click applies what the dialog's positive button posts to the main
        // looper before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sharedImageShowsInBothPreviewsAndPrintsAsRaster() {
        IntentImageHandler handler = open(IntentImageHandler.class, share("image/png", TestFiles.png()));
        // Both size labels show the shared PNG's own 100 x 60 before any fit or crop is applied.
        assertEquals("100 x 60", text(handler, R.id.tvAsIsSize));
        assertEquals("100 x 60", text(handler, R.id.tvPrintSize));
        assertNotNull(((ImageView) handler.findViewById(R.id.imgPreviewAsIs)).getDrawable());
        assertNotNull(((ImageView) handler.findViewById(R.id.imgPreviewGrayScale)).getDrawable());

        handler.findViewById(R.id.btnPrintImage).performClick();
        // Printing happens in the background, so the test waits for the print count and for a
        // complete image block with a dark dot.
        await(() -> app.getPrintCount() == 1 && anyDark(listener.imageDots()));
        // m = 0 and a width of 48 bytes, the 384 dots set up for this test divided by 8.
        assertTrue(listener.indexOf(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0}, 0) >= 0);
        // Waits for the printer to disconnect, so no connection carries over into the next test.
        await(() -> !NetworkPrinter.INSTANCE.isConnected());
    }

    @Test
    public void autoTrimCutsTheWhiteBorders() {
        IntentImageHandler handler = open(IntentImageHandler.class, share("image/png", TestFiles.png()));
        handler.findViewById(R.id.ivAutoCrop).performClick();
        confirm();
        // After the auto trim is confirmed, the print size shrinks to 40 x 20 from the original
        // 100 x 60.
        assertEquals("40 x 20", text(handler, R.id.tvPrintSize));
    }

    /** A 20 x 10 bitmap of the background with one black row (7..12, 4) or column (7, 2..7). */
    private static Bitmap line(int background, boolean row) {
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(background);
        for (int i = 2; i < 8; i++) {
            b.setPixel(row ? 5 + i : 7, row ? 4 : i, Color.BLACK);
        }
        return b;
    }

    private static Bitmap renderer(String pass, Bitmap b) {
        // Reaches PdfPageRenderer's static helpers by name through reflection. trimAndScale takes
        // a second boolean, passed as false here.
        return pass.equals("trimAndScale")
                ? ReflectionHelpers.callStaticMethod(PdfPageRenderer.class, pass, ClassParameter.from(Bitmap.class, b), ClassParameter.from(boolean.class, false))
                : ReflectionHelpers.callStaticMethod(PdfPageRenderer.class, pass, ClassParameter.from(Bitmap.class, b));
    }

    @Test
    public void trimmingKeepsASingleRowOrColumnOfContent() {
        for (Bitmap trimmed : new Bitmap[]{BitmapTrimmer.trimBorders(line(Color.TRANSPARENT, true)),
                renderer("trimAndScale", line(Color.TRANSPARENT, true))}) {
            assertEquals(6, trimmed.getWidth());
            assertEquals(1, trimmed.getHeight());
        }
        for (Bitmap trimmed : new Bitmap[]{BitmapTrimmer.trimBorders(line(Color.TRANSPARENT, false)),
                renderer("trimAndScale", line(Color.TRANSPARENT, false))}) {
            assertEquals(1, trimmed.getWidth());
            assertEquals(6, trimmed.getHeight());
        }
        // On a white ground the one-sided crops keep only the line: removing white rows leaves
        // height 1, and removing white columns leaves width 1.
        assertEquals(1, BitmapTrimmer.cropTopBottom(line(Color.WHITE, true)).getHeight());
        assertEquals(1, renderer("cropTopBottom", line(Color.WHITE, true)).getHeight());
        assertEquals(1, BitmapTrimmer.cropLeftRight(line(Color.WHITE, false)).getWidth());
        assertEquals(1, renderer("cropLeftRight", line(Color.WHITE, false)).getWidth());
    }

    @Test
    public void anImageThatDoesNotDecodeGivesFitAndRestoreNothingToDo() {
        IntentImageHandler handler = open(IntentImageHandler.class, share("image/png", "not an image".getBytes()));
        // Bytes that do not decode leave no image, so fit and restore change nothing and the print
        // size label stays empty.
        handler.findViewById(R.id.cbAutoFitPageWidth).performClick();
        handler.findViewById(R.id.ivRestore).performClick();
        confirm();
        assertEquals("", text(handler, R.id.tvPrintSize));
    }

    @Test
    public void cropResultReplacesThePreviewAndRestoreBringsTheOriginalBack() {
        IntentImageHandler handler = open(IntentImageHandler.class, share("image/png", TestFiles.png()));
        handler.findViewById(R.id.ivCrop).performClick();
        ShadowActivity.IntentForResult request = shadowOf(handler).getNextStartedActivityForResult();
        // The crop screen has to be started for a result with this request code, so its answer
        // comes back to the image screen.
        assertEquals(203, request.requestCode);

        CropImageActivity crop = open(CropImageActivity.class, request.intent);
        ViewGroup layout = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        CropImageView cropView = (CropImageView) layout.getChildAt(1);
        // The corners are given in bitmap coordinates and mapped into view coordinates. The 10..60
        // by 5..35 box is what yields the 50 x 30 expected below.
        float[] corners = {10, 5, 60, 35};
        cropView.getImageMatrix().mapPoints(corners);
        long now = SystemClock.uptimeMillis();
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, corners[0], corners[1], 0));
        // A press at one corner and a release at the other drag the crop window, and the click on
        // the layout's first child then finishes the crop screen, as the next assertion checks.
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, corners[2], corners[3], 0));
        layout.getChildAt(0).performClick();
        assertTrue(crop.isFinishing());

        // Hands the crop screen's result code and intent to the image screen, as the framework
        // would on return.
        shadowOf(handler).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals("50 x 30", text(handler, R.id.tvPrintSize));

        handler.findViewById(R.id.ivRestore).performClick();
        confirm();
        // Restoring after confirmation brings the print size back to the shared image's 100 x 60.
        assertEquals("100 x 60", text(handler, R.id.tvPrintSize));
    }

    @Test
    public void sharedPdfOpensOnItsFirstPagePrintsItAndPrintsAllPagesOnRequest() throws Exception {
        IntentPdfHandler handler = open(IntentPdfHandler.class, share("application/pdf", TestFiles.pdf()));
        // The two-page PDF opens on its first page.
        assertEquals("1 / 2", text(handler, R.id.tvPageInfo));
        // Opening the PDF prints its first page on its own: one print, one ESC X 4 block, then a
        // disconnect.
        await(() -> app.getPrintCount() == 1 && listener.count(ESC_X_4) == 1 && !NetworkPrinter.INSTANCE.isConnected());
        assertTrue(anyDark(listener.imageDots()));

        handler.findViewById(R.id.ibGoNext).performClick();
        assertEquals("2 / 2", text(handler, R.id.tvPageInfo));
        // On the last page the next button is disabled.
        assertFalse(handler.findViewById(R.id.ibGoNext).isEnabled());

        shadowOf(handler).clickMenuItem(R.id.action_print_all);
        // Print all sends both pages, bringing the total to three ESC X 4 blocks and two prints.
        await(() -> app.getPrintCount() == 2 && listener.count(ESC_X_4) == 3);
        await(() -> !NetworkPrinter.INSTANCE.isConnected());
    }

    @Test
    public void aSharedFileThatIsNotAPdfShowsTheReadingErrorAndHasNoPageToPrint() {
        // no printer answers here, so the screen's own connection attempt prints nothing
        NetworkPrinter.INSTANCE.saveAddress("127.0.0.1", 1);
        IntentPdfHandler handler = open(IntentPdfHandler.class, share("application/pdf", "not a pdf".getBytes()));
        String error = app.getString(R.string.pdf_file_reading_error);
        // Any shown AlertDialog carrying the reading error message passes, not only the latest
        // one.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && error.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));

        // printing the page from the menu gets through, with nothing to send, and lets the printer go
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The observer is tied to the screen's lifecycle and records each posted printer status
        // value.
        NetworkPrinter.INSTANCE.getStatusLiveData().observe(handler, b -> statuses.add(b.getInt("RECEIPT_PRINTER_STATUS")));
        // Points the printer back at the listener before the menu print, so this print can
        // connect.
        NetworkPrinter.INSTANCE.saveAddress("127.0.0.1", listener.port());
        shadowOf(handler).clickMenuItem(R.id.action_print_page);
        // Waits until status 3 is seen and the printer has disconnected.
        await(() -> statuses.contains(3) && !NetworkPrinter.INSTANCE.isConnected());
    }

    @Test
    public void rendererReportsANullAnEmptyAndAMissingPath() {
        // Each bad path gets its own status from the renderer's constructor: null, empty and a
        // missing file are told apart.
        assertEquals(1, new PdfPageRenderer(app, null).getStatus());
        assertEquals(2, new PdfPageRenderer(app, "").getStatus());
        assertEquals(3, new PdfPageRenderer(app, "/no/such/file.pdf").getStatus());
    }
}
