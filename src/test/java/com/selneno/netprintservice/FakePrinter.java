package com.selneno.netprintservice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import printer.NetworkPrinter;

/**
 * Plays the network printer: a listener on 127.0.0.1 that keeps every byte it is sent.
 */
final class FakePrinter implements Closeable {

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    FakePrinter() throws IOException {
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try {
            while (true) {
                Socket socket = server.accept();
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
            return received.toByteArray();
        }
    }

    /** Sets the app up for this printer as the setup screen would, with the given type and dot width. */
    void setUp(App app, int type, int width) {
        app.setPrinterIp("127.0.0.1");
        app.setPrinterPort(port());
        app.setPrinterType(type);
        app.setPrinterSize(width);
        NetworkPrinter.INSTANCE.init(app);
        NetworkPrinter.INSTANCE.saveAddress("127.0.0.1", port());
    }

    /** How often the pattern occurs in what was received. */
    int count(byte[] pattern) {
        byte[] data = bytes();
        int found = 0;
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                found++;
            }
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        server.close();
        NetworkPrinter.INSTANCE.release();
        // LiveData drops every later post while one is pending, so the last ones must run now
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void await(BooleanSupplier condition) {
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
