package com.zenvalix.x318.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into views and does the bitmap work of the share and photo screens.
 * <p>
 * load(): http(s) URLs are fetched with HttpURLConnection, content:// and file:// URIs read
 * through the ContentResolver and anything else is taken as a local file path; decoding runs on
 * a background thread and the bitmap is set on the main thread. The placeholder shows while
 * loading and stays when loading fails. A view that is asked for another URL meanwhile (list
 * rows are recycled) does not get the older image.
 */
public final class ImageUtils {

    /** Folder that pictures saved by the user go to. */
    public static String saveDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zenvalix")
            .getAbsolutePath();

    private static final int TIMEOUT_MS = 15000;
    /** Larger images are decoded down to about this size on their longer side. */
    private static final int MAX_DECODE_SIZE = 1280;

    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /** URL each view currently waits for; touched on the main thread only. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<ImageView, String>();

    private ImageUtils() {
    }

    public static void load(String url, ImageView view) {
        load(url, view, 0);
    }

    /**
     * Shows placeholderRes (when not 0) at once, then the image at url. A null or empty url leaves
     * the placeholder.
     */
    public static void load(final String url, final ImageView view, int placeholderRes) {
        if (view == null) {
            return;
        }
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
        if (url == null || url.length() == 0) {
            PENDING.remove(view);
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null && !cached.isRecycled()) {
            PENDING.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        PENDING.put(view, url);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    CACHE.put(url, bitmap);
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(PENDING.get(view))) {
                            return;
                        }
                        PENDING.remove(view);
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads or reads the image at url and saves it to saveDir; a toast tells the outcome.
     */
    public static void saveImage(final String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(url);
                File folder = new File(saveDir);
                if (bitmap == null || (!folder.exists() && !folder.mkdirs())) {
                    ToastUtils.show(R.string.save_picture_fail);
                    return;
                }
                File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
                if (writeJpeg(bitmap, file)) {
                    Context context = MainApplication.getAppContext();
                    ToastUtils.show(context.getString(R.string.save_picture_to) + file.getAbsolutePath());
                } else {
                    ToastUtils.show(R.string.save_picture_fail);
                }
            }
        });
    }

    /**
     * Draws the view into a new bitmap; a view that was never laid out is measured at its
     * wanted size first.
     */
    public static Bitmap viewToBitmap(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            width = Math.max(1, view.getMeasuredWidth());
            height = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The bitmap scaled to width x height.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * The centre width x height part of the bitmap (less where the bitmap is smaller).
     */
    public static Bitmap cropBitmap(Bitmap source, int width, int height) {
        int w = Math.max(1, Math.min(width, source.getWidth()));
        int h = Math.max(1, Math.min(height, source.getHeight()));
        int x = (source.getWidth() - w) / 2;
        int y = (source.getHeight() - h) / 2;
        return Bitmap.createBitmap(source, x, y, w, h);
    }

    /**
     * top above bottom in one new bitmap, as wide as the wider of the two.
     */
    public static Bitmap appendBitmap(Bitmap top, Bitmap bottom) {
        return appendBitmapWithOffset(top, bottom, 0);
    }

    /**
     * Like appendBitmap, with bottom drawn offset pixels lower (negative: higher, over top's
     * lower part).
     */
    public static Bitmap appendBitmapWithOffset(Bitmap top, Bitmap bottom, int offset) {
        if (top == null) {
            return bottom == null ? null : bottom.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (bottom == null) {
            return top.copy(Bitmap.Config.ARGB_8888, true);
        }
        int width = Math.max(top.getWidth(), bottom.getWidth());
        int bottomY = Math.max(0, top.getHeight() + offset);
        int height = Math.max(top.getHeight(), bottomY + bottom.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, bottomY, null);
        return result;
    }

    /**
     * A copy of base with over drawn at (x, y).
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap over, float x, float y) {
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        if (over != null) {
            new Canvas(result).drawBitmap(over, x, y, null);
        }
        return result;
    }

    /**
     * The bitmap on a white background, so transparent parts do not turn black where shared.
     */
    public static Bitmap toShareBitmap(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, null);
        return result;
    }

    /**
     * Saves the bitmap as a JPEG with a new name in the app's images folder.
     */
    public static File saveBitmap(Bitmap bitmap) {
        return saveBitmap(bitmap, "img_" + System.currentTimeMillis());
    }

    /**
     * Saves the bitmap as name.jpg in the app's images folder, replacing an older one. The file
     * is returned even when writing failed (it then does not exist).
     */
    public static File saveBitmap(Bitmap bitmap, String name) {
        File file = FileUtils.getFile(name + ".jpg", "images");
        if (file == null) {
            file = new File(System.getProperty("java.io.tmpdir"), name + ".jpg");
        }
        writeJpeg(bitmap, file);
        return file;
    }

    /**
     * Rotation in degrees (0, 90, 180, 270) recorded in the photo's EXIF data.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogUtils.logError("ImageUtils", e);
            return 0;
        }
    }

    public static Bitmap decodeFile(String path) {
        return decodeSampled(path);
    }

    /**
     * The bitmap turned clockwise by degree.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * File path behind a picked image's URI, or null when the provider gives none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    return index >= 0 ? cursor.getString(index) : null;
                }
            } catch (RuntimeException e) {
                LogUtils.logError("ImageUtils", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Decodes the image behind a content or file URI, or null.
     */
    public static Bitmap loadBitmap(Uri uri) {
        Context context = MainApplication.getAppContext();
        if (uri == null || context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            LogUtils.logError("ImageUtils", e);
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * Reads the image at url (http(s), content:// or file:// URI, or a file path); null on
     * failure. Runs on the calling thread.
     */
    private static Bitmap fetch(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return download(url);
            }
            if (url.startsWith("content://") || url.startsWith("file://")
                    || url.startsWith("android.resource://")) {
                return loadBitmap(Uri.parse(url));
            }
            return decodeSampled(url);
        } catch (IOException | RuntimeException e) {
            LogUtils.log("ImageUtils", "cannot load " + url + ": " + e);
            return null;
        }
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        InputStream in = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = connection.getInputStream();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            FileUtils.copy(in, bytes);
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            FileUtils.closeQuietly(in);
            connection.disconnect();
        }
    }

    private static Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (width / sample > MAX_DECODE_SIZE || height / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.logError("ImageUtils", e);
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }
}
