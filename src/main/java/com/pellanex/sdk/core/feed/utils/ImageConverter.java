/*
 * Turns an image file into a raw pixel file: a 4-byte little-endian header word packing width,
 * height and LV_COLOR_FORMAT, then two bytes per pixel in row-major order. Three entry points
 * decode the input, resize it and hand the bitmap to saveWithHeader. convertRgb565WithHeader and
 * createScaledFile resize to a caller-given size. convertWithHeader2 is fixed at 320x240: it
 * decodes a power-of-two subsample, rescales with filtering, then redraws with dithering.
 * saveWithHeader writes the header through createHeaderValue and the pixels through
 * writePixelData.
 */
package com.pellanex.sdk.core.feed.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageConverter {
    /**
     * Occupies the low bits of the header word, below the width field that starts at bit 10.
     */
    public static final int LV_COLOR_FORMAT = 0x12;


    public static void convertRgb565WithHeader(String inputPath, String outputPath,
                                               int targetWidth, int targetHeight) throws IOException {
        // A null result covers unreadable or non-image input and is reported as IOException.
        Bitmap originalBitmap = BitmapFactory.decodeFile(inputPath);
        if (originalBitmap == null) {
            throw new IOException("无法解码输入图片");
        }

        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    targetWidth, targetHeight, true);
            Bitmap rgb565Bitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
            saveWithHeader(rgb565Bitmap, new File(outputPath));
        } finally {
            // Only the decoded source is recycled, and it is recycled even when scaling or writing
            // throws.
            originalBitmap.recycle();
        }
    }

    public static void convertWithHeader2(String inputPath, String outputPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be picked before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputPath, options);

        // Example: a 1280x960 source gets 4 and decodes at 320x240. If the bounds decode failed,
        // the dimensions are not above the request, this stays 1, and the full decode below
        // returns null.
        options.inSampleSize = calculateInSampleSize(options, 320, 240);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        Bitmap bitmap = BitmapFactory.decodeFile(inputPath, options);
        if (bitmap == null) {
            throw new IOException("无法解码输入图片");
        }

        try {
            Bitmap srcBitmap = highQualityScale(bitmap, 320, 240);
            Bitmap antiAliased=applyAntiAliasing(srcBitmap);
            saveWithHeader(antiAliased, new File(outputPath));
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 计算最佳采样率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The loop doubles while the halved source divided by the factor still reaches the
        // request. For 1280x960 against 320x240 it goes 1, 2, 4 and stops when 480/4=120 falls
        // below 240.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算最大的inSampleSize值，该值为2的幂，并且保持高度和宽度仍大于请求的高度和宽度
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 高质量缩放
     */
    public static Bitmap highQualityScale(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();
        // Width and height get separate factors, so the output is stretched to exactly width x
        // height and the aspect ratio is not kept.
        float scaleWidth = ((float) width) / bitmap.getWidth();
        float scaleHeight = ((float) height) / bitmap.getHeight();
        matrix.postScale(scaleWidth, scaleHeight);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return scaledBitmap;
    }

    /**
     * 应用抗锯齿效果
     */
    public static Bitmap applyAntiAliasing(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        // The copy keeps the source size and is always RGB_565, drawn with a dithering paint.
        Bitmap softBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(softBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return softBitmap;
    }

    public static void createScaledFile(String inputPath, String outputPath,
                                        int targetWidth, int targetHeight) throws IOException {
        Bitmap originalBitmap = BitmapFactory.decodeFile(inputPath);
        if (originalBitmap == null) {
            throw new IOException("无法解码输入图片");
        }

        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    targetWidth, targetHeight, true);
            saveWithHeader(scaledBitmap, new File(outputPath));
        } finally {
            originalBitmap.recycle();
        }
    }

    public static void saveWithHeader(Bitmap bitmap, File outputFile) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Example: 320x240 gives (240<<21)|(320<<10)|0x12 = 503316480+327680+18 = 503644178. It is
        // written least significant byte first.
        int headerValue = createHeaderValue(width, height);
        byte[] headerBytes = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(headerValue)
                .array();

        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(headerBytes);
            writePixelData(bitmap, fos);
        }
    }

    public static int createHeaderValue(int width, int height) {
        // Height sits in bits 21 and up, width in bits 10 to 20, and the format in the low bits. A
        // width above 2047 would run into the height bits.
        return ((height << 21) | (width << 10)) | (LV_COLOR_FORMAT);
    }

    public static void writePixelData(Bitmap bitmap, OutputStream os) throws IOException {
        // Two bytes per pixel, so 320x240 needs 153600 bytes and the whole file is 153604.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getWidth() * 2);

        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // getPixel yields ARGB, and the top 5 red, 6 green and 5 blue bits are packed;
                // opaque pure red 0xFFFF0000 becomes 0xF800.
                short rgb565 = (short)(
                        ((pixel >> 8) & 0xF800) |
                                ((pixel >> 5) & 0x07E0) |
                                ((pixel >> 3) & 0x001F)
                );
                // swap the two bytes; mask so the sign bit does not spill into the high byte
                short swapped = (short)((rgb565 << 8) | ((rgb565 >> 8) & 0xFF));
                // The buffer is big-endian by default, so writing the swapped value stores each
                // RGB565 value low byte first: 0xF800 is written as 0x00, 0xF8.
                buffer.putShort(swapped);
            }
        }

        os.write(buffer.array());
    }

}
