/*
 * Drives a PrintDocumentAdapter through layout and then write by hand, so its output lands in a
 * file. Each step starts only from the previous step's success callback. The file is opened once
 * layout finishes and closed when writing ends either way. onFinish is sent to the adapter only
 * after a successful write.
 */
package printing;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * Writes what a PrintDocumentAdapter (a WebView's) prints to a PDF file: a layout with the given
 * attributes, then every page written to dir/fileName.
 */
public class PrintJobAdapter {

    /**
     * The same attributes are used for every layout this instance requests.
     */
    private final PrintAttributes attributes;

    public PrintJobAdapter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    public void printToFile(final PrintDocumentAdapter adapter, final File dir, final String fileName) {
        // No previous attributes are passed, so the adapter lays out as if for the first time. A
        // fresh CancellationSignal is never cancelled here.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                try {
                    // The file is created or truncated, so an earlier file with that name is
                    // overwritten rather than appended to.
                    output = ParcelFileDescriptor.open(new File(dir, fileName),
                            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                                    | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    Logger.logError(e);
                    // If the file cannot be opened, nothing is written and the adapter never
                    // receives onFinish.
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is closed before onFinish, so the file is
                                // complete by the time the adapter is told printing is over.
                                close(output);
                                adapter.onFinish();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                Logger.logError(String.valueOf(error));
                                // On a failed write the descriptor is still closed, but onFinish
                                // is not called, and the partial file is left as it is.
                                close(output);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                // Layout failure is only logged: no file is opened and no write is attempted.
                Logger.logError(String.valueOf(error));
            }
        }, new Bundle());
    }

    /**
     * Closing errors are logged and swallowed, so callbacks never throw.
     */
    private static void close(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException e) {
            Logger.logError(e);
        }
    }
}
