// Host stand-in, for Robolectric only: its WebView never finishes a page and gives no print adapter.
// This one keeps the page's HTML (fetched from the URL, loopback addresses only), reports the page
// finished on the main looper, and prints the page's text, tags stripped, to a PDF with Apache
// PDFBox. It lays nothing out as a browser would.
package shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;
    private String html = "";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        // A URL that is not loopback or cannot be read leaves the page empty, yet the page is
        // still reported finished, with no error callback as a real WebView would send.
        html = fetch(url);
        finishPage(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        html = data;
        finishPage(baseUrl);
    }

    private static String fetch(String address) {
        try {
            URL url = new URL(address);
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                return "";
            }
            try (InputStream in = url.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "";
        }
    }

    private void finishPage(String url) {
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(realWebView, url));
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Tags become line breaks and the rest prints as it stands, so character references such
        // as &amp; stay undecoded and the text of script and style elements prints too.
        return new TextPdfAdapter(html.replaceAll("(?s)<[^>]*>", "\n"));
    }

    /** Lays out one page of the media size and writes the text on it, a line a row. */
    private static final class TextPdfAdapter extends PrintDocumentAdapter {
        private final String text;
        private PrintAttributes attributes;

        TextPdfAdapter(String text) {
            this.text = text;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            attributes = newAttributes;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("page").setPageCount(1).build();
            // a browser lays out in its own time: the result comes back later on the main looper
            new Handler(Looper.getMainLooper()).post(() -> callback.onLayoutFinished(info, true));
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The requested page ranges and the cancellation signal are ignored here: one page is
            // always written, and lines past its bottom fall off it rather than onto a new page.
            PrintAttributes.MediaSize size = attributes.getMediaSize();
            float width = size.getWidthMils() * 72f / 1000;
            float height = size.getHeightMils() * 72f / 1000;
            try (PDDocument document = new PDDocument(); ByteArrayOutputStream pdf = new ByteArrayOutputStream()) {
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(10, height - 20);
                    for (String line : text.split("\n")) {
                        if (!line.isBlank()) {
                            content.showText(line.trim());
                            content.newLineAtOffset(0, -14);
                        }
                    }
                    content.endText();
                }
                document.save(pdf);
                // the descriptor stays open: its owner closes it
                new FileOutputStream(destination.getFileDescriptor()).write(pdf.toByteArray());
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
