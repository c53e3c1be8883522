/*
 * A loopback TCP listener that stands in for the network printer during tests. Each connection
 * gets a reader thread that appends everything to one shared buffer. Helpers point the app at the
 * listener, search the buffer for command bytes, and pull out the first image block. Construction
 * clears any LiveData post left over from an earlier test. close drains background work, stops
 * listening, releases the printer and runs the main looper, so the next test starts from a quiet
 * state. Static helpers idle or poll the Robolectric main looper, because the app posts results
 * there from background threads.
 */
package com.selneno.netprintservice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import printer.NetworkPrinter;

/**
 * Plays the network printer: a listener on 127.0.0.1 that keeps every byte it is sent.
 */
final class FakePrinter implements Closeable {

    /**
     * Port 0 asks the system for any free port, read back by port(). Binding to loopback keeps the
     * listener local to this machine.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Appended to by every reader thread and read by the test thread, always under a lock on this
     * buffer.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    FakePrinter() throws Exception {
        // The printer's status LiveData outlives each test in this JVM, as it outlives each screen
        // in the app. A post still pending when the last test's looper was reset would make it
        // drop every later post, so it starts each test with none pending.
        Field pending = LiveData.class.getDeclaredField("mPendingData");
        Field notSet = LiveData.class.getDeclaredField("NOT_SET");
        pending.setAccessible(true);
        notSet.setAccessible(true);
        // Stores the LiveData's own sentinel as the pending value, which is how LiveData marks
        // that no post is waiting.
        pending.set(NetworkPrinter.INSTANCE.getStatusLiveData(), notSet.get(null));
        Thread thread = new Thread(this::serve);
        // Daemon threads keep a blocked accept or read from holding the test JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try {
            while (true) {
                Socket socket = server.accept();
                // One reader per connection, so several connections in one test all append to the
                // same buffer in arrival order.
                Thread reader = new Thread(() -> read(socket));
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    private void read(Socket socket) {
        byte[] chunk = new byte[8192];
        try (InputStream in = socket.getInputStream()) {
            int n;
            // read returns -1 when the app closes its side, which ends this loop.
            while ((n = in.read(chunk)) > 0) {
                synchronized (received) {
                    received.write(chunk, 0, n);
                }
            }
        } catch (IOException ignored) {
            // the app closed or dropped the connection
        }
    }

    int port() {
        return server.getLocalPort();
    }

    byte[] bytes() {
        synchronized (received) {
            // Returns a snapshot, so later arrivals do not change an array a caller already holds.
            return received.toByteArray();
        }
    }

    /** Sets the app up for this printer as the setup screen would, with the given type and dot width. */
    void setUp(App app, int type, int width) {
        // Settings are stored in App before init, and init runs before saveAddress, the same order
        // the setup screen uses.
        app.setPrinterIp("127.0.0.1");
        app.setPrinterPort(port());
        app.setPrinterType(type);
        app.setPrinterSize(width);
        NetworkPrinter.INSTANCE.init(app);
        NetworkPrinter.INSTANCE.saveAddress("127.0.0.1", port());
    }

    /** Where the pattern first occurs in what was received from the index on, or -1. */
    int indexOf(byte[] pattern, int from) {
        byte[] data = bytes();
        // The bound keeps i + j inside the data. A from index past the end finds nothing.
        for (int i = from; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** How often the pattern occurs in what was received. */
    int count(byte[] pattern) {
        int found = 0;
        // The next search starts one past the last match, so overlapping matches count. For
        // example, {1, 1} occurs twice in {1, 1, 1}.
        for (int i = indexOf(pattern, 0); i >= 0; i = indexOf(pattern, i + 1)) {
            found++;
        }
        return found;
    }

    /**
     * The dot bytes of the first GS v 0 or, failing that, ESC X 4 image block received; empty
     * when there is none yet.
     */
    byte[] imageDots() {
        byte[] data = bytes();
        int i = indexOf(new byte[]{0x1D, 0x76, 0x30}, 0);
        int start = i + 8;
        // Bytes 4-5 and 6-7 after the GS v 0 start are little-endian counts, and their product is
        // the data size. For example, 48, 0, 60, 0 gives 48 * 60 = 2880 bytes starting at i + 8.
        // The ternary skips reading them when no header is found.
        int size = i < 0 ? 0 : ((data[i + 4] & 0xFF) + 256 * (data[i + 5] & 0xFF)) * ((data[i + 6] & 0xFF) + 256 * (data[i + 7] & 0xFF));
        if (i < 0) {
            i = indexOf(new byte[]{0x1B, 0x58, 0x34}, 0);
            start = i + 5;
            // For ESC X 4, the data size is the product of the two bytes after the command, and
            // the data starts at i + 5.
            size = i < 0 ? 0 : (data[i + 3] & 0xFF) * (data[i + 4] & 0xFF);
        }
        // An empty result covers both a missing header and a block whose bytes have not all
        // arrived yet, so polling callers simply wait longer.
        return i < 0 || start + size > data.length ? new byte[0] : Arrays.copyOfRange(data, start, start + size);
    }

    /** Whether the dots hold a dark one. */
    static boolean anyDark(byte[] dots) {
        for (byte b : dots) {
            // Any non-zero byte counts as dark, whichever encoding the dots use.
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        // a screen or service closed by the test may still release the printer in the background:
        // that runs now, not in the next test
        CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown fires only after
        // every task queued before it has finished, or after 15 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        try {
            drained.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Closing the server makes accept throw, which ends the serve thread.
        server.close();
        NetworkPrinter.INSTANCE.release();
        // LiveData drops every later post while one is pending, so the last ones must run now
        idle();
    }

    /** Runs what the main looper has queued. */
    static void idle() {
        // Runs only tasks already due on the main looper; work still running on other threads is
        // not waited for.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void await(BooleanSupplier condition) {
        // Each round idles the main looper so posts from background threads get delivered, then
        // sleeps 20 ms. After 15 seconds without the condition, an AssertionError fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
