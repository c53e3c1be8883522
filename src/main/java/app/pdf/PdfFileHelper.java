/*
 * Copies a PDF from a content Uri into the app cache and checks files for PDF framing bytes.
 * copyUriToCache streams the Uri into one fixed cache file and returns its absolute path.
 * isValidPdfFile reads a whole file into memory and passes the bytes to hasPdfSignature, which
 * looks for the header at the start and the trailer near the end.
 */
package app.pdf;

import android.content.Context;
import android.net.Uri;

import logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class PdfFileHelper {


    /**
     * Every call writes to the same attachment.pdf in the cache directory, so a later copy
     * replaces the earlier file. path is set only after the copy loop and flush finish, so a null
     * stream or any IOException returns null.
     */
    public static String copyUriToCache(Context context, Uri uri) {
        Logger.logEntry();
        Logger.log("File Name : " + null);
        String path = null;
        File pdfFile;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                pdfFile = new File(context.getCacheDir(), "attachment.pdf");
                try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;

                    // read returns -1 at end of stream, and only bytesRead bytes of each 4096-byte
                    // buffer are written, so a short final read adds no stale bytes.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                    path = pdfFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * The file length is cast to int to size the buffer, and the whole file sits in memory during
     * the check. A missing or unreadable file prints the stack trace and returns false.
     */
    public static boolean isValidPdfFile(String filePath) {
        File file = new File(filePath);
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) randomAccessFile.length()];
            randomAccessFile.readFully(data);
            return hasPdfSignature(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasPdfSignature(byte[] data) {
        // too short to hold both the "%PDF-" header and the "%%EOF" trailer
        if (data.length < 7) {
            return false;
        }
        Logger.log("data[0] : " + Logger.byteToHex( data[0]));
        Logger.log("data[1] : " + Logger.byteToHex( data[1]));
        Logger.log("data[2] : " + Logger.byteToHex( data[2]));
        Logger.log("data[3] : " + Logger.byteToHex( data[3]));
        Logger.log("data[4] : " + Logger.byteToHex( data[4]));
        Logger.log("data[5] : " + Logger.byteToHex( data[5]));
        Logger.log("data[l - 7] : " + Logger.byteToHex( data[data.length - 7]));
        Logger.log("data[l - 6] : " + Logger.byteToHex( data[data.length - 6]));
        Logger.log("data[l - 5] : " + Logger.byteToHex( data[data.length - 5]));
        Logger.log("data[l - 4] : " + Logger.byteToHex( data[data.length - 4]));
        Logger.log("data[l - 3] : " + Logger.byteToHex( data[data.length - 3]));
        Logger.log("data[l - 2] : " + Logger.byteToHex( data[data.length - 2]));
        Logger.log("data[l - 1] : " + Logger.byteToHex( data[data.length - 1]));

        // The five header bytes must start at offset 0. The trailer is accepted ending at the
        // third-last, second-last or last byte, so up to two bytes may follow it. Example: a
        // 1000-byte file whose trailer fills indexes 993 to 997 matches the first branch, since
        // data.length - 7 is 993.
        if (data.length > 4 && data[0] == 0x25 && data[1] == 0x50 && data[2] == 0x44 && data[3] == 0x46 && data[4] == 0x2D) {
            if (data[data.length - 7] == 0x25 && data[data.length - 6] == 0x25 && data[data.length - 5] == 0x45 && data[data.length - 4] == 0x4F && data[data.length - 3] == 0x46) {
                return true;
            } else if (data[data.length - 6] == 0x25 && data[data.length - 5] == 0x25 && data[data.length - 4] == 0x45 && data[data.length - 3] == 0x4F && data[data.length - 2] == 0x46){
                return true;
            } else if (data[data.length - 5] == 0x25 && data[data.length - 4] == 0x25 && data[data.length - 3] == 0x45 && data[data.length - 2] == 0x4F && data[data.length - 1] == 0x46){
                return true;
            }
        }
        return false;
    }
}
