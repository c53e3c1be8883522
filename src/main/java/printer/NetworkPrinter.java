/*
 * Sends printer command bytes, text and bitmaps to a printer over one TCP socket held by a single
 * enum instance. init must run first, since it supplies the shared preferences that hold the saved
 * address. connect checks the address and hands the socket opening to a background ConnectThread;
 * after that every write passes through sendBytes, which checks the connected flag and calls
 * disconnect on an I/O error. The bitmap methods have BitmapUtils resize an image to printWidth,
 * turn it into one byte per dot and split it into row blocks, each packed eight dots to a byte
 * behind one of three command headers. Connection outcomes and print progress are posted as
 * Bundles on statusLiveData.
 */
package printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;

import androidx.lifecycle.MutableLiveData;

import logging.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum NetworkPrinter {

    INSTANCE;

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /**
     * Preference keys for the saved printer address; getSavedIp and getSavedPort fall back to an
     * empty string and 0 when they are absent.
     */
    private static final String PRINTER_IP = "PRINTER_IP";
    private static final String PRINTER_PORT = "PRINTER_PORT";
    /**
     * Keys of each Bundle posted to statusLiveData: an int status code, plus a message string when
     * one is given.
     */
    private static final String RECEIPT_PRINTER_STATUS = "RECEIPT_PRINTER_STATUS";
    private static final String RECEIPT_PRINTER_MSG = "RECEIPT_PRINTER_MSG";

    /**
     * Values held in connected. NOT_INITIALIZED and NOT_CONNECTED are both 0, so the two cannot be
     * told apart: init runs again after a disconnect, and sendBytes treats either one as having no
     * link.
     */
    private static final int NETWORK_PRINTER_NOT_INITIALIZED = 0;
    private static final int NETWORK_PRINTER_NOT_CONNECTED = 0;
    private static final int NETWORK_PRINTER_CONNECTED = 1;

    /**
     * Status codes posted under RECEIPT_PRINTER_STATUS and mirrored in connState; NONE and
     * S_NO_CONNECTION share 0. S_ERROR and S_INFO come with a message, from notifyError and
     * notifyInfo.
     */
    private static final int NETWORK_PRINTER_NONE = 0;
    private static final int S_NO_CONNECTION = 0;
    private static final int S_CONNECTING = 2;
    private static final int S_CONNECTED = 3;
    /**
     * Posted for a rejected address or port and for I/O failures while connecting or
     * disconnecting.
     */
    private static final int NETWORK_PRINTER_ERROR_IO = 4;
    private static final int S_CONNECTION_FAILED = 80;
    private static final int S_ERROR = 95;
    private static final int S_INFO = 98;
    // reported when sending without a connection; the connection state falls back to none
    private static final int NETWORK_PRINTER_ERROR_NO_CONNECTION = 99;

    /**
     * ESC @, the printer's initialize command, sent by printInit.
     */
    private static final byte[] initCommand = new byte[]{ESC, 0x40 /* @ */};

    /**
     * Appended after every stored chunk in printRasterChunks: GS ( L with a two-byte parameter
     * block whose function byte 0x32 makes the printer print the graphics stored by
     * encodeRasterGs.
     */
    private static final byte[] printCommand = new byte[]{GS, 0x28 /* ( */, 0x4c /* L */,
            0x02,
            0x00,
            0x30 /* 0 */,
            0x32 /* 2 */};

    /**
     * A single LF byte; feedLines repeats it once per requested line.
     */
    private static final byte[] lineFeedCommand = new byte[]{0x0A /* LF */};

    /**
     * Each table maps a dot of 0 or 1 to its bit weight, bit 7 for the leftmost of eight dots down
     * to bit 1; the eighth dot is added as is for bit 0. Because dots are used as indexes, any
     * value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] bitValue7 = new int[]{0, 0x80};
    private static final int[] bitValue6 = new int[]{0, 0x40};
    private static final int[] bitValue5 = new int[]{0, 0x20};
    private static final int[] bitValue4 = new int[]{0, 0x10};
    private static final int[] bitValue3 = new int[]{0, 0x08};
    private static final int[] bitValue2 = new int[]{0, 0x04};
    private static final int[] bitValue1 = new int[]{0, 0x02};

    private static byte[] feedCommand = new byte[]{ESC, 0x4a /* J */, /* lines */0x00};

    private static byte[] setupCommand = new byte[]{ESC, 0x40 /* @ */,
            GS, 0x50 /* P */, (byte) 0xb4 /* 180 */, (byte) 0xb4 /* 180 */,
            GS, 0x62 /* b */, 0x01 /* 1 */,
            ESC, 0x32 /* 2 */,
            ESC, 0x7B /* { */, 0x00 /* 0 */,
            GS, 0x4C /* L */, 0x00 /* 0 */,
            GS, 0x57 /* W */, 0x00 /* 0 */, 0x02 /* 2 */};

    private static byte[] lineSpacingCommand = new byte[]{ESC, 0x32 /* 2 */, GS, 0x50 /* P */, 0x00 /* 0 */, 0x00};

    /**
     * ConnectThread opens these together with socket, and disconnect or closeSocketQuietly sets
     * all three back to null.
     */
    private static InputStream inputStream;
    private static BufferedOutputStream outputStream;
    private Socket socket;
    /**
     * Set to CONNECTED only by ConnectThread once the socket opens, and to 0 by init, disconnect
     * and resetState; each print routine and sendBytes read it before writing.
     */
    private int connected = NETWORK_PRINTER_NOT_INITIALIZED;
    private SharedPreferences prefs;
    private PrinterSize printerSize = PrinterSize.PRINTER_SIZE_72MM;
    private Dpi dpi = Dpi.DPI_203;
    private Context context;
    private ConnectThread connectThread = null;
    /**
     * Last status code passed to updateState or updateStateWithMessage, with error 99 stored as
     * NONE.
     */
    private int connState;
    /**
     * Defaults until connect replaces them with a checked address and port for ConnectThread to
     * use.
     */
    private String ipAddress = "192.168.0.0";
    private int port = 9100;

    /**
     * Bytes queued by the print routines and drained by flushBuffer; flushBuffer leaves the list
     * intact, so each caller clears it after sending or the same bytes would go out again.
     */
    private final List<Byte> buffer = new ArrayList<>();
    /**
     * When true, printText, feedLines and printInit append to buffer instead of writing at once;
     * resetState sets it back to false.
     */
    private boolean buffering = false;
    /**
     * Target width in dots for resized bitmaps; setPrintWidth changes it and resetState restores
     * 384.
     */
    private int printWidth = 384;

    /**
     * postValue is called from ConnectThread and from caller threads; LiveData delivers on the
     * main thread, and if several values are posted before delivery only the latest reaches
     * observers, so a status can be replaced by the message posted right after it.
     */
    private final MutableLiveData<Bundle> statusLiveData = new MutableLiveData<>();

    // paper size 72mm (576 points)
    private int maxWidth = 72 * 8; // 203 dpi

    /**
     * Runs once, when INSTANCE is first used, leaving the printer uninitialized until init is
     * called.
     */
    NetworkPrinter() {
        resetState();
    }

    /**
     * Builds a GS ( L store-graphics command for a block width dots wide and height rows high; the
     * printer holds it until printCommand is sent. The length field counts the 10 parameter bytes
     * after it plus the packed data, and the result is those bytes plus a 5-byte prefix.
     */
    private static byte[] encodeRasterGs(byte[] image, int width, int height) {
        byte[] result = new byte[image.length / 8 + 15];

        int len = image.length / 8 + 10;
        int i = 0;
        result[i++] = 0x1D; /* GS */
        result[i++] = 0x28; /* ( */
        result[i++] = 0x4C; /* L */
        // Example: width 384 and 128 rows give 49152 dots, 6144 packed bytes and len 6154, written
        // as low byte 10 then high byte 24; the array is 6159 bytes.
        result[i++] = (byte) (len % 256); /* C1 */
        result[i++] = (byte) (len / 256); /* C0 */
        result[i++] = 0x30;
        result[i++] = 0x70;
        result[i++] = 0x30;
        result[i++] = 1;
        result[i++] = 1;
        result[i++] = 49;
        result[i++] = (byte) (width % 256); /* W1 */
        result[i++] = (byte) (width / 256); /* W0 */
        result[i++] = (byte) (height % 256); /* H1 */
        result[i++] = (byte) (height / 256); /* H0 */
        for (int count = i, j = 0; count < result.length; count++) {
            // Eight dots make one byte, leftmost dot in the high bit: dots 1,0,1,1,0,0,0,1 give
            // 0x80 + 0x20 + 0x10 + 0x01 = 0xB1. Dots past the last multiple of eight are dropped.
            result[count] = (byte) (bitValue7[image[j]] + bitValue6[image[j + 1]]
                    + bitValue5[image[j + 2]] + bitValue4[image[j + 3]] +
                    bitValue3[image[j + 4]] + bitValue2[image[j + 5]] +
                    bitValue1[image[j + 6]] + image[j + 7]);
            j = j + 8;
        }
        return result;
    }

    /**
     * Returns an empty string when no address was saved, which connect rejects as an invalid IP.
     * prefs is null until init runs.
     */
    private String getSavedIp() {
        return prefs.getString(PRINTER_IP, "");
    }

    /**
     * Returns 0 when no port was saved, which passes the port range check in connect.
     */
    private int getSavedPort() {
        return prefs.getInt(PRINTER_PORT, 0);
    }

    /**
     * Returns the fields to their first-use values; socket, streams, prefs, buffer and the saved
     * address are left alone, which is why release disconnects first.
     */
    private void resetState() {
        Logger.debug("initClassMembers");
        printWidth = 384;
        buffering = false;
        connState = NETWORK_PRINTER_NONE;
        context = null;
        connected = NETWORK_PRINTER_NOT_INITIALIZED;
    }

    /**
     * Builds a GS v 0 raster command: 8 header bytes, then the packed rows. height is the dot
     * count divided by width, so image must hold whole rows, and width should be a multiple of 8
     * because each row is declared as width / 8 bytes.
     */
    private static byte[] encodeRasterImage(byte[] image, int width, int mode) {
        Logger.trace();
        Logger.debug("src length : " + image.length);
        Logger.debug("image width : " + width);

        // Example: 51072 dots at width 384 give 133 rows and a 6392-byte result.
        int height = image.length / width;
        Logger.debug("image height : " + height);

        byte[] data = new byte[image.length / 8 + 8];

        int i = 0;

        data[i++] = 0x1D; // GS
        data[i++] = 0x76; // v
        data[i++] = 0x30; // 0
        // Only bit 0 of mode is kept; the print routines pass 0.
        data[i++] = (byte) (mode & 0x01);
        // Bytes per row, low then high: width 384 gives 48 and 0.
        data[i++] = (byte) (width / 8 % 256);
        data[i++] = (byte) (width / 8 / 256);
        data[i++] = (byte) (height % 256);
        data[i++] = (byte) (height / 256);

        for (int j = 0; i < data.length; i++) {
            data[i] = (byte) (bitValue7[image[j]] + bitValue6[image[j + 1]]
                    + bitValue5[image[j + 2]] + bitValue4[image[j + 3]] +
                    bitValue3[image[j + 4]] + bitValue2[image[j + 5]] +
                    bitValue1[image[j + 6]] + image[j + 7]);
            j = j + 8;
        }
        return data;
    }

    /**
     * Produces the same bytes as encodeRasterImage without logging; printRasterStrips uses it.
     */
    private static byte[] encodeRasterImageQuiet(byte[] image, int width, int mode) {

        int height = image.length / width;

        byte[] data = new byte[image.length / 8 + 8];

        int i = 0;

        data[i++] = 0x1D; // GS
        data[i++] = 0x76; // v
        data[i++] = 0x30; // 0
        data[i++] = (byte) (mode & 0x01);
        data[i++] = (byte) (width / 8 % 256);
        data[i++] = (byte) (width / 8 / 256);
        data[i++] = (byte) (height % 256);
        data[i++] = (byte) (height / 256);

        for (int j = 0; i < data.length; i++) {
            data[i] = (byte) (bitValue7[image[j]] + bitValue6[image[j + 1]]
                    + bitValue5[image[j + 2]] + bitValue4[image[j + 3]] +
                    bitValue3[image[j + 4]] + bitValue2[image[j + 5]] +
                    bitValue1[image[j + 6]] + image[j + 7]);
            j = j + 8;
        }
        return data;
    }

    /**
     * Copies the queued Byte objects into one array and writes it with a single sendBytes call; an
     * empty queue sends nothing and posts no status.
     */
    private void flushBuffer() {
        if (buffer.size() > 0) {
            byte[] byteBuffer = new byte[buffer.size()];
            for (int i = 0; i < buffer.size(); i++) {
                byteBuffer[i] = buffer.get(i);
            }
            sendBytes(byteBuffer);
        }
    }

    /**
     * Sends the image as GS ( L blocks of up to 128 rows, each followed by printCommand, all
     * queued and written in one call. The buffer is not cleared first, so bytes already queued go
     * out ahead of the image. imageWidth must be positive.
     */
    private boolean printRasterChunks(int imageWidth, int imageHeight, byte[] imageBitmapArray) {
        if (connected != NETWORK_PRINTER_CONNECTED) {
            notifyError("Not connected to any WiFi printer");
            return false;
        }

        int splitBufferSize = (imageWidth * 128);

        int dataLength = imageBitmapArray.length;

        int pos = 0;

        while (dataLength > 0) {
            // Only the last block is shortened: width 384 and 300 rows give 115200 dots, sent as
            // 49152, 49152 and 16896 (128, 128 and 44 rows).
            splitBufferSize = Math.min(splitBufferSize, dataLength);
            dataLength -= splitBufferSize;
            if (splitBufferSize > 0) {
                byte[] sendData = Arrays.copyOfRange(imageBitmapArray, pos, pos + splitBufferSize);
                byte[] bitimage = encodeRasterGs(sendData, imageWidth, splitBufferSize / imageWidth);
                for (byte b : bitimage) {
                    buffer.add(b);
                }
                for (byte b : printCommand) {
                    buffer.add(b);
                }
                pos += splitBufferSize;
            }
        }
        // After the single write the queue is emptied; Print Completed is posted once the write
        // call returns, whatever it did.
        flushBuffer();
        buffer.clear();
        notifyInfo("Print Completed");
        return true;
    }

    /**
     * Sends the image as ESC X 4 bit-image slices of up to 255 rows, dropping any queued bytes
     * first and writing every slice in one call. The 255-row cap keeps the height byte from
     * wrapping; at width 384 a slice is 97920 dots, encoded as 12249 bytes.
     */
    private boolean printSplitBitmap(int w, int h, byte[] b) {
        if (connected != NETWORK_PRINTER_CONNECTED) {
            notifyError("Not connected to any WiFi printer");
            return false;
        }

        buffer.clear();

        int splitBufferSize = w * 255;

        int len = b.length;

        int pos = 0;

        while (len > 0) {
            splitBufferSize = Math.min(splitBufferSize, len);
            len -= splitBufferSize;
            if (splitBufferSize > 0) {
                byte[] sendData = Arrays.copyOfRange(b, pos, pos + splitBufferSize);
                byte[] bitimage = encodeBitImage(sendData, w, splitBufferSize / w);
                for (byte b1 : bitimage) {
                    buffer.add(b1);
                }
                pos += splitBufferSize;
            }
        }
        flushBuffer();
        buffer.clear();
        notifyInfo("Print Completed");
        return true;
    }

    /**
     * Sends the image as GS v 0 raster bands of whole rows holding at most 51200 dots, writing
     * each band separately. w must be positive; a width above 51200 gives a band size of 0, so
     * nothing is printed yet Print Completed is still posted.
     */
    private boolean printRasterBands(int w, int h, byte[] b) {
        Logger.trace();
        Logger.debug("w  " + w);
        Logger.debug("h  " + h);

        if (connected != NETWORK_PRINTER_CONNECTED) {
            notifyError("Not connected to any WiFi printer");
            return false;
        }

        int length = w * h;

        // Whole rows of at most 51200 dots.
        int currPrintLength = (1024 * 50) / w * w;
        int currSplitPos = 0;

        if (currPrintLength > length) {
            currPrintLength = length;
        }

        // Bytes already queued are written first; the clear at the top of the loop then drops them
        // so they are not sent again.
        flushBuffer();

        while (currPrintLength > 0) {
            buffer.clear();

            Logger.debug("currPrintLength : " + currPrintLength);
            Logger.debug("currSplitPos : " + currSplitPos);

            int endPos = currSplitPos + currPrintLength;
            Logger.debug("From : " + currSplitPos + " ; To : " + endPos);

            byte[] sendData = Arrays.copyOfRange(b, currSplitPos, endPos);
            Logger.debug("bi len : " + sendData.length);

            // Encoding happens before the size check below, so this band keeps its full size and
            // only the next one shrinks; a remainder of 0 ends the loop. Example: width 384 and 300
            // rows give 115200 dots, sent as 51072, 51072 and 13056 (133, 133 and 34 rows).
            byte[] bitimage = encodeRasterImage(sendData, w, 0);

            // shrink the last band to what is left
            if (endPos + currPrintLength > length) {
                currPrintLength = length - endPos;
            }

            for (byte b1 : bitimage) {
                buffer.add(b1);
            }
            flushBuffer();

            try {
                // Waits 100 ms after each band before the next; an interrupt is only printed and
                // the loop carries on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            currSplitPos = endPos;
        }

        buffer.clear();
        notifyInfo("Print Completed");

        return true;
    }

    /**
     * Sends the image as GS v 0 raster strips of up to 25 rows, one write per strip, with no pause
     * between writes and no completion message. Example: width 384 and 60 rows give 23040 dots,
     * sent as 9600, 9600 and 3840 (25, 25 and 10 rows).
     */
    private boolean printRasterStrips(int w, int h, byte[] b) {

        Logger.trace();
        Logger.debug("w  " + w);
        Logger.debug("h  " + h);

        int length = w * h;

        Logger.debug("w * h : " + length);

        if (connected != NETWORK_PRINTER_CONNECTED) {
            notifyError("Not connected to any WiFi printer");
            return false;
        }

        int currPrintLength = Math.min((w * 25), length);
        int currSplitPos = 0;

        Logger.debug("curr Print Length 0: " + currPrintLength);

        if (currPrintLength + currSplitPos > length) {
            currPrintLength = length + currSplitPos;
        }

        Logger.debug("curr Print Length 1: " + currPrintLength);

        while (currPrintLength > 0) {
            buffer.clear();

            Logger.debug("currPrintLength : " + currPrintLength);
            Logger.debug("currSplitPos : " + currSplitPos);

            int endPos = currSplitPos + currPrintLength;

            Logger.debug("From : " + currSplitPos + " ; To : " + endPos);

            byte[] sendData = Arrays.copyOfRange(b, currSplitPos, endPos);
            Logger.debug("bi len : " + sendData.length);

            byte[] bitimage = encodeRasterImageQuiet(sendData, w, 0);

            // Checked after encoding, as in printRasterBands: the strip just built keeps its size,
            // the next one is cut to the rows left, and 0 left ends the loop.
            if (endPos + currPrintLength > length) {
                currPrintLength = length - endPos;
            }
            Logger.debug("curr Print Length 2: " + currPrintLength);

            for (byte b1 : bitimage) {
                buffer.add(b1);
            }
            flushBuffer();
            currSplitPos = endPos;
        }

        buffer.clear();
        return true;
    }

    /**
     * Builds an ESC X 4 bit image: a 5-byte header with bytes per row and row count, the packed
     * rows, then a 4-byte ESC X 2 trailer that repeats the height. Only the low eight bits of each
     * count are written, so width / 8 and height must not exceed 255.
     */
    private static byte[] encodeBitImage(byte[] image, int width, int height) {

        // 5 = pre, 4 = post
        byte[] data = new byte[(image.length / 8) + 9];

        int i = 0;

        Logger.debug("src L  : " + image.length + " ;;; " + (image.length / 8));
        Logger.debug("Data   : " + data.length);
        Logger.debug("width  : " + width);
        Logger.debug("width/8  : " + width / 8);
        Logger.debug("width/8  : " + (byte) (width / 8));
        Logger.debug("Height : " + height);

        // ESC X 4
        data[i++] = 0x1B; /* ESC */
        data[i++] = 0x58; /* X */
        data[i++] = 0x34;
        data[i++] = (byte) (width / 8); /* width */
        data[i++] = (byte) (height); /* height */

        // Stops 4 bytes short of the end to leave room for the trailer.
        for (int j = 0; i < data.length - 4; i++) {
            data[i] = (byte) (bitValue7[image[j]] + bitValue6[image[j + 1]]
                    + bitValue5[image[j + 2]] + bitValue4[image[j + 3]] +
                    bitValue3[image[j + 4]] + bitValue2[image[j + 5]] +
                    bitValue1[image[j + 6]] + image[j + 7]);
            j = j + 8;
        }

        // ESC X 2
        data[i++] = 0x1B; /* ESC */
        data[i++] = 0x58; /* X */
        data[i++] = 0x32;
        data[i++] = (byte) (height);
        return data;
    }

    /**
     * Reads the pixels row by row into an int array, then has PixelConverter fill one byte per
     * pixel in the same order; the encoders use those bytes as 0 or 1 table indexes.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[] bits = new byte[bitmap.getWidth() * bitmap.getHeight()];
        // get image pixel information
        bitmap.getPixels(data, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // convert the pixels to one byte per dot
        PixelConverter.toBitArray(data, bitmap.getWidth(), bitmap.getHeight(), bits);
        // return raster
        return bits;
    }

    /**
     * Posts an S_ERROR Bundle with the message; unlike updateState, connState is left unchanged.
     */
    private void notifyError(String message) {
        Logger.trace();
        Bundle messageBundle = new Bundle();
        messageBundle.putInt(RECEIPT_PRINTER_STATUS, S_ERROR);
        messageBundle.putString(RECEIPT_PRINTER_MSG, message);
        statusLiveData.postValue(messageBundle);
    }

    /**
     * Posts an S_INFO Bundle with the message, also leaving connState unchanged.
     */
    private void notifyInfo(String message) {
        Logger.trace();
        Bundle messageBundle = new Bundle();
        messageBundle.putInt(RECEIPT_PRINTER_STATUS, S_INFO);
        messageBundle.putString(RECEIPT_PRINTER_MSG, message);
        statusLiveData.postValue(messageBundle);
    }

    /**
     * Stores the status in connState and posts it without a message; both update methods are
     * synchronized on the instance, so their writes from ConnectThread and caller threads do not
     * overlap.
     */
    private synchronized void updateState(int status) {
        Logger.debug("conn state :- " + connState + " -> " + status);
        // Error 99 is posted as is but stored as NONE, so connState reads as no connection
        // afterwards.
        connState = (status == NETWORK_PRINTER_ERROR_NO_CONNECTION ? NETWORK_PRINTER_NONE : status);
        Bundle messageBundle = new Bundle();
        messageBundle.putInt(RECEIPT_PRINTER_STATUS, status);
        statusLiveData.postValue(messageBundle);
    }

    private synchronized void updateStateWithMessage(int status, String message) {
        Logger.debug("conn state : " + connState + " -> " + status);
        connState = (status == NETWORK_PRINTER_ERROR_NO_CONNECTION ? NETWORK_PRINTER_NONE : status);
        Bundle messageBundle = new Bundle();
        messageBundle.putInt(RECEIPT_PRINTER_STATUS, status);
        messageBundle.putString(RECEIPT_PRINTER_MSG, message);
        statusLiveData.postValue(messageBundle);
    }

    /**
     * The one path to the socket for every print method. With no link it only posts error 99;
     * otherwise a non-empty array is written and flushed through the buffered stream, and an
     * IOException closes the connection through disconnect.
     */
    private void sendBytes(final byte[] buffer) {
        Logger.debug("Buff : " + buffer.length);
        Logger.debug(Logger.toHexString(buffer));

        // NOT_CONNECTED and NOT_INITIALIZED are both 0, so this also covers a printer that was
        // never initialized.
        if (connected == NETWORK_PRINTER_NOT_CONNECTED) {
            updateState(NETWORK_PRINTER_ERROR_NO_CONNECTION);
        } else {
            if (buffer.length > 0) {
                try {
                    // If the socket reports not connected or its output is shut down, the bytes
                    // are dropped and no status is posted.
                    if (socket.isConnected() && !socket.isOutputShutdown()) {
                        outputStream.write(buffer);
                        outputStream.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    disconnect();
                }
            }
        }
    }

    /**
     * Observers receive Bundles keyed by RECEIPT_PRINTER_STATUS and, when a message is given,
     * RECEIPT_PRINTER_MSG.
     */
    public MutableLiveData<Bundle> getStatusLiveData() {
        return statusLiveData;
    }

    /**
     * True only after ConnectThread has opened the socket and until disconnect runs.
     */
    public boolean isConnected() {
        return connected == NETWORK_PRINTER_CONNECTED;
    }

    /**
     * Must run before saveAddress, clearSavedAddress or connectSaved, which read prefs. A null
     * context throws IllegalArgumentException; preferences come from the application context,
     * while the given context is kept in the context field.
     */
    public void init(final Context c) {

        Logger.trace();

        // Because the two unset states share 0, this returns early only while a connection is
        // open.
        if (connected != NETWORK_PRINTER_NOT_INITIALIZED) {
            notifyInfo("WiFi Printer is already initialized - " + connected);
            return;
        }

        if (c == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }

        this.context = c;
        this.connected = NETWORK_PRINTER_NOT_CONNECTED;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        this.connState = NETWORK_PRINTER_NONE;

        notifyInfo("WiFi Printer is initialized OK");

    }

    /**
     * Closes any connection, then resets state; prefs stays set, and init can run again since
     * connected is back to 0.
     */
    public void release() {
        Logger.trace();
        disconnect();
        resetState();
    }

    /**
     * Normalizes, converts and resizes the bitmap to printWidth through BitmapUtils, then prints
     * it in 25-row GS v 0 strips; mode only goes to the resize.
     */
    public boolean printBitmapStrips(Bitmap bitmap, int mode) {
        Logger.trace();
        bitmap = BitmapUtils.convert(BitmapUtils.normalize(bitmap));
        Logger.debug("Width : " + printWidth);
        Bitmap b1 = BitmapUtils.resize(bitmap, printWidth, mode, false);
        return printRasterStrips(b1.getWidth(), b1.getHeight(), bitmapToBytes(b1));
    }

    /**
     * Same preparation as printBitmapStrips, printed as 128-row GS ( L chunks in one write.
     */
    public boolean printBitmapChunked(Bitmap bitmap, int mode) {
        bitmap = BitmapUtils.convert(BitmapUtils.normalize(bitmap));
        Bitmap b2 = BitmapUtils.resize(bitmap, printWidth, mode, false);
        return printRasterChunks(b2.getWidth(), b2.getHeight(), bitmapToBytes(b2));
    }

    /**
     * Same preparation, printed as 255-row ESC X bit-image slices in one write.
     */
    public boolean printBitmapSplit(Bitmap bitmap, int mode) {
        bitmap = BitmapUtils.convert(BitmapUtils.normalize(bitmap));
        Bitmap b1 = BitmapUtils.resize(bitmap, printWidth, mode, false);
        int w = b1.getWidth();
        int h = b1.getHeight();
        byte[] b = bitmapToBytes(b1);
        Logger.debug("w : " + w + " ; h : " + h + " ; b : " + b);
        return printSplitBitmap(w, h, b);
    }

    /**
     * Sends lines LF bytes in one write, or queues them while buffering, and returns true either
     * way. 0 lines writes nothing, and a negative count throws NegativeArraySizeException when not
     * buffering.
     */
    public boolean feedLines(int lines) {
        Logger.trace();
        Logger.debug(Logger.toHexString(lineFeedCommand));
        if (buffering) {
            for (int i = 0; i < lines; i++) {
                buffer.add(lineFeedCommand[0]);
            }
        } else {
            byte[] buffer = new byte[lines];
            for (int i = 0; i < lines; i++) {
                buffer[i] = lineFeedCommand[0];
            }
            sendBytes(buffer);
        }
        return true;
    }

    /**
     * Returns false only for empty content; null throws. Text is encoded as ISO-8859-1, where
     * characters outside that set become '?', then written or queued like feedLines.
     */
    public boolean printText(String content) {
        if (content.length() <= 0) {
            return false;
        }
        byte[] buffer = content.getBytes(StandardCharsets.ISO_8859_1);
        // Example: "£5" encodes as A3 35 and is sent as 9C 35.
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == (byte) 0xA3) { // ISO-8859-1 pound sign becomes 0x9C
                buffer[i] = (byte) 0x9C;
            }
        }
        if (buffering) {
            for (byte datum : buffer) {
                this.buffer.add(datum);
            }
        } else {
            sendBytes(buffer);
        }
        return true;
    }

    /**
     * Same preparation as printBitmapStrips, printed in GS v 0 bands of up to 51200 dots with a
     * 100 ms pause after each.
     */
    public boolean printBitmapBands(Bitmap bitmap, int mode) {
        Logger.trace();
        bitmap = BitmapUtils.convert(BitmapUtils.normalize(bitmap));
        Logger.debug("Width : " + printWidth);
        Bitmap b1 = BitmapUtils.resize(bitmap, printWidth, mode, false);
        int w = b1.getWidth();
        int h = b1.getHeight();
        byte[] b = bitmapToBytes(b1);
        Logger.debug("b1 length : " + b.length);
        Logger.debug("b1 w : " + w);
        Logger.debug("b1 h : " + h);

        return printRasterBands(w, h, b);
    }

    public boolean printInit() {
        if (buffering) {
            for (byte b : initCommand) {
                buffer.add(b);
            }
        } else {
            sendBytes(initCommand);
        }
        return true;
    }

    /**
     * Saves the address only after both checks pass; a failed check posts S_ERROR. The two values
     * are written by separate apply calls, which commit to storage in the background. Port 0 is
     * accepted.
     */
    public boolean saveAddress(String address, int port) {

        boolean validIP = Patterns.IP_ADDRESS.matcher(address).matches();
        if (!validIP) {
            notifyError("Invalid IP Address");
            return false;
        }

        if (port < 0 || port > 65535) {
            notifyError("Invalid Port Number");
            return false;
        }

        prefs.edit().putString(PRINTER_IP, address).apply();
        prefs.edit().putInt(PRINTER_PORT, port).apply();

        return true;
    }

    /**
     * Writes the bytes unchanged through sendBytes, so the same connection checks apply.
     */
    public void sendRaw(byte[] data) {
        sendBytes(data);
    }

    public void setDebug(boolean debug) {
        Logger.setDebug(debug);
        if (debug) {
            Logger.debug("Network Printer Service Debug - ON");
        } else {
            Logger.debug("Network Printer Service Debug - OFF");
        }
    }

    /**
     * Sets the dot width used to resize bitmaps, here and in BitmapUtils. The 203 dpi widths are 8
     * dots per millimetre, so 48 mm gives 384, 72 mm gives 576 and 104 mm gives 832.
     */
    public boolean setPrintWidth(PrintWidth printWidth) {
        Logger.trace();
        switch (printWidth) {
            case PRINT_WIDTH_48MM_203DPI:
                this.printWidth = 384;
                BitmapUtils.setPrintWidth(384);
                break;
            case PRINT_WIDTH_72MM_203DPI:
                this.printWidth = 576;
                BitmapUtils.setPrintWidth(576);
                break;
            case PRINT_WIDTH_104MM_203DPI:
                this.printWidth = 832;
                BitmapUtils.setPrintWidth(832);
                break;
            case PRINT_WIDTH_48MM_180DPI:
                this.printWidth = 336;
                BitmapUtils.setPrintWidth(336);
                break;
            case PRINT_WIDTH_72MM_180DPI:
                this.printWidth = 512;
                BitmapUtils.setPrintWidth(512);
                break;
            case PRINT_WIDTH_104MM_180DPI:
                this.printWidth = 720;
                BitmapUtils.setPrintWidth(720);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Overwrites rather than removes the keys, leaving an empty address and port 0, the same
     * values the getters return when nothing is saved.
     */
    public void clearSavedAddress() {
        prefs.edit().putString(PRINTER_IP, "").apply();
        prefs.edit().putInt(PRINTER_PORT, 0).apply();
    }

    /**
     * Flushes and closes the output, closes the input and closes the socket, nulling all three. A
     * disconnected status and a closed message are then posted and connected is reset, after
     * success or either caught exception.
     */
    public void disconnect() {
        Logger.trace();

        try {
            // Runs on the caller's thread, so anything that reaches disconnect, including a failed
            // write in sendBytes, blocks for half a second.
            Thread.sleep(500);
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            // The three fields are nulled only when a socket exists; after an I/O failure here
            // closeSocketQuietly nulls them instead.
            if (socket != null) {
                socket.close();
                outputStream = null;
                inputStream = null;
                socket = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            updateStateWithMessage(NETWORK_PRINTER_ERROR_IO, " Net/WiFi Printer I/O Exception");
            // a stream that failed to flush or close must not keep the socket open
            closeSocketQuietly();
        }
        Logger.debug("Net/WiFi Printer Disconnected");
        updateState(S_NO_CONNECTION);
        notifyInfo(" Net/WiFi Printer Connection Closed");

        connected = NETWORK_PRINTER_NOT_CONNECTED;
    }

    /**
     * Closes the socket if present, ignoring a failure, and always nulls the socket and both
     * streams; it posts no status.
     */
    private void closeSocketQuietly() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;
        inputStream = null;
        socket = null;
    }

    /**
     * Uses the address stored by saveAddress; with none saved the empty IP fails the check and
     * error 4 is posted.
     */
    public boolean connectSaved() {
        Logger.trace();
        return connect(getSavedIp(), getSavedPort());
    }

    /**
     * Returns true as soon as the connect thread starts, not when the link is up; the outcome
     * arrives on statusLiveData as S_CONNECTED, S_CONNECTION_FAILED or error 4. An invalid address
     * or port posts error 4 and starts nothing.
     */
    public boolean connect(String address, int port) {
        Logger.trace();
        boolean validIP = Patterns.IP_ADDRESS.matcher(address).matches();
        if (!validIP) {
            updateStateWithMessage(NETWORK_PRINTER_ERROR_IO, "Invalid IP Address");
            return false;
        }

        if (port < 0 || port > 65535) {
            updateStateWithMessage(NETWORK_PRINTER_ERROR_IO, "Invalid Port Number");
            return false;
        }

        ipAddress = address;
        this.port = port;

        // a connection still open is closed before the new one replaces it
        closeSocketQuietly();
        // Each call starts a new thread, and the field's reference to any earlier one is replaced.
        connectThread = new ConnectThread();
        connectThread.start();
        Logger.debug("connection started");

        return true;
    }

    public void close() {
        Logger.trace();
        disconnect();
    }

    /**
     * Opens the socket off the caller's thread, since the Socket constructor blocks until the
     * connection is made or fails; every outcome is posted as a status rather than thrown.
     */
    private class ConnectThread extends Thread {

        private ConnectThread() {
            Logger.trace();
        }

        @Override
        public void run() {
            Logger.trace();
            try {

                updateState(S_CONNECTING);

                notifyInfo(" Connecting to - " + getSavedIp() + " : " + getSavedPort());

                InetAddress ipAdd = InetAddress.getByName(ipAddress);
                socket = new Socket(ipAdd, port);

                // The streams are set before connected becomes CONNECTED, so a print call that
                // passes the connected check finds them in place.
                outputStream = new BufferedOutputStream(socket.getOutputStream());
                inputStream = socket.getInputStream();

                if (socket != null) {
                    connected = NETWORK_PRINTER_CONNECTED;
                    updateState(S_CONNECTED);
                }

            } catch (UnknownHostException e) {
                // UnknownHostException is an IOException too, so its handler must stay ahead of
                // the IOException one for S_CONNECTION_FAILED to be posted.
                Logger.error(e);
                updateState(S_CONNECTION_FAILED);

            } catch (IOException e) {
                // Covers refused or unreachable connections and stream failures, reported as error
                // 4 with a message.
                Logger.error(e);
                updateStateWithMessage(NETWORK_PRINTER_ERROR_IO, " Net/WiFi Printer I/O Exception");

            } catch (Exception e) {
                Logger.error(e);
                updateStateWithMessage(NETWORK_PRINTER_ERROR_IO, "Net/WiFi Printer Exception");

            }
        }
    }

}
