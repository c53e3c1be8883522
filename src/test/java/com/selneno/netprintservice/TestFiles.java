/*
 * Builds the PNG and PDF the tests print, in memory, and serves bytes over HTTP on the loopback
 * address. png draws with Android's Bitmap and pdf with PDFBox, and both return the encoded bytes.
 * serve starts a server on a free port with one path, add registers further paths on it, and url
 * builds the link the print services download from.
 */
package com.selneno.netprintservice;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The documents the tests share or link, and a local HTTP server for downloads.
 */
final class TestFiles {

    private TestFiles() {
    }

    /** A 100 x 60 white PNG with a black 40 x 20 block at (30, 20). */
    static byte[] png() {
        Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // The block covers x 30 to 69 and y 20 to 39, which is 40 x 20 dots.
        for (int y = 20; y < 40; y++) {
            for (int x = 30; x < 70; x++) {
                b.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Two pages, each with a black block small enough to print as one image block. */
    static byte[] pdf() throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < 2; i++) {
                // Each page is 200 x 100 points, and the block moves 40 points right on page two,
                // so the two pages differ.
                PDPage page = new PDPage(new PDRectangle(200, 100));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(20 + 40 * i, 20, 100, 40);
                    content.fill();
                }
            }
            // The document is saved while still open; try-with-resources then closes it and the
            // stream.
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Serves the body at the path on 127.0.0.1; the caller stops the server. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 takes a free port and backlog 0 uses the system default; url reads the chosen
        // port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        add(server, path, body);
        server.start();
        return server;
    }

    /**
     * Registers a handler for the path. HttpServer answers 404 for paths with no context, which
     * the failed-download test relies on.
     */
    static void add(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            // Android's URL.getContent() gives a stream for every type; the JVM's gives one only
            // for types it has no handler of its own for, and it has one for images
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The length sent is the exact body size; for an empty body, 0 would switch the
            // response to chunked mode.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
