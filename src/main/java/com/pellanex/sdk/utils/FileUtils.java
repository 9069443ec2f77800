/*
 * Static file helpers: choosing the app's storage root, checking whether a path exists, reading a
 * whole file into a String, and writing text or bytes after creating parent folders.
 */
package com.pellanex.sdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    /**
     * The app's external files dir when storage is mounted, else its internal files dir.
     */
    public static String getFileRoot(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String readFileToString(File file, Charset charset) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized once from the length at open time, so bytes appended during the
            // read are not included.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends; if the file shrank, only the first offset bytes are decoded.
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return new String(data, 0, offset, charset);
        }
    }

    public static void writeFile(String path, String content) throws IOException {
        writeFile(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the file, creating missing parent folders.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        File parent = new File(path).getParentFile();
        // The mkdirs result is not checked; if the folder could not be made, the FileOutputStream
        // below throws FileNotFoundException, an IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opening without append truncates an existing file, so no old bytes remain past the new
        // length.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
