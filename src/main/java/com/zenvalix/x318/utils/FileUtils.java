package com.zenvalix.x318.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenvalix.x318.activity.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the app.
 * <ul>
 * <li>Named text files (readFile/writeFile): the hand-over files between screens such as
 * "temp_latlons", and logs. A plain name lives in the app's private "texts" folder, an absolute
 * path is used as it is.</li>
 * <li>getFile: files in a sub folder of the app's external files folder (images, firmware, ...).
 * </li>
 * </ul>
 */
public final class FileUtils {

    private static final String TEXT_DIR = "texts";
    /** Names of hand-over files start with this; clearTempFiles deletes them. */
    private static final String TEMP_PREFIX = "temp_";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private FileUtils() {
    }

    /**
     * Contents of the named text file, or null when the name is null or the file is missing or
     * unreadable.
     */
    public static String readFile(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        File file = textFile(name);
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            LogUtils.logError("FileUtils", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Replaces the named text file's contents; null is written as an empty file.
     */
    public static void writeFile(String name, String content) {
        writeFile(name, content, false);
    }

    /**
     * Writes the named text file, appending when append is true.
     */
    public static void writeFile(String name, String content, boolean append) {
        File file = textFile(name);
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, append), UTF8);
            writer.write(content == null ? "" : content);
        } catch (IOException e) {
            LogUtils.logError("FileUtils", e);
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Deletes the hand-over files (names starting with "temp_") from the texts folder.
     */
    public static void clearTempFiles() {
        File dir = textDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(TEMP_PREFIX)) {
                file.delete();
            }
        }
    }

    /**
     * The file name in the sub folder dir of the app's external files folder (created when
     * missing). An empty dir means the folder itself, an empty name the folder. Null when no
     * context is available.
     */
    public static File getFile(String name, String dir) {
        Context context = MainApplication.getAppContext();
        if (context == null) {
            return null;
        }
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = dir == null || dir.length() == 0 ? root : new File(root, dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return name == null || name.length() == 0 ? folder : new File(folder, name);
    }

    /**
     * PNG bytes of the bitmap (e.g. a share thumbnail); recycles it when asked.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Copies the file into the folder dir (an absolute path, created when missing) under
     * fileName. False when the copy failed.
     */
    public static boolean copyToDir(File source, String dir, String fileName) {
        if (source == null || !source.isFile() || dir == null || fileName == null) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        return copyFile(source, new File(folder, fileName));
    }

    /**
     * Copies a database file to destName in the sub folder dir of the external files folder, so
     * it can be pulled from the device. False when the copy failed.
     */
    public static boolean copyDatabase(File database, String destName, String dir) {
        File dest = getFile(destName, dir);
        if (database == null || dest == null || !database.isFile()) {
            return false;
        }
        boolean copied = copyFile(database, dest);
        LogUtils.log("FileUtils", "database copy " + (copied ? "written to " + dest : "failed"));
        return copied;
    }

    /**
     * A time-stamped file name for a database copy, e.g. "zenvalix_20240101_120000.db".
     */
    public static String getDatabaseName(String prefix) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + "_" + stamp + ".db";
    }

    private static boolean copyFile(File source, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(dest);
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.logError("FileUtils", e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static File textDir() {
        Context context = MainApplication.getAppContext();
        return context == null ? null : new File(context.getFilesDir(), TEXT_DIR);
    }

    private static File textFile(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        File file = new File(name);
        if (file.isAbsolute()) {
            return file;
        }
        File dir = textDir();
        return dir == null ? null : new File(dir, name);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
