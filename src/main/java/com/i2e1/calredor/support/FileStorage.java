/*
 * Reads and writes whole text files by name in the app's private internal storage. writeFile
 * deletes any existing file before writing. readFile returns the full contents, or null when the
 * file is absent. Both methods catch every exception and only print its stack trace, so a null
 * read is the sole failure signal a caller receives.
 */
package com.i2e1.calredor.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStorage {
    public static void writeFile(Context context, String filename, String data) {
        try {
            // delete and rewrite
            if (fileExists(context, filename)) {
                deleteFile(context, filename);
            }
            FileOutputStream fileos;
            // Because the old file was deleted first, a failure here leaves no file at all rather
            // than the previous contents.
            fileos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // Encodes with the platform default charset, which matches the decoding in readFile.
            fileos.write(data.getBytes());
            fileos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readFile(Context context, String filename) {
        String data = null;
        try {
            if (fileExists(context, filename)) {
                FileInputStream filein = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads in 1024-byte chunks until read returns -1. For example, a 2500-byte file
                // takes reads of 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];

                int n;
                try {
                    while ((n = filein.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    // Closes the stream even if a read throws. That exception then reaches the
                    // outer catch, and the method returns null.
                    filein.close();
                }

                return new String(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached with null only when the file is absent or some step threw.
        return data;
    }

    public static boolean fileExists(Context context, String filename) {
        // getFileStreamPath resolves the name in the same private directory that openFileInput and
        // openFileOutput use.
        File file = context.getFileStreamPath(filename);
        return file.exists();
    }

    public static void deleteFile(Context context, String filename) {
        context.deleteFile(filename);
    }

}
