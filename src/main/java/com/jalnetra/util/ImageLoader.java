package com.jalnetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled down to given bounds without decoding them at full size first.
 */
public class ImageLoader {

    /**
     * Opens the image data; called once for the bounds and once for the pixels.
     */
    public interface InputStreamOpener {
        InputStream openInputStream() throws IOException;
    }

    /**
     * The image scaled to fit maxWidth x maxHeight (keeping its aspect ratio), as JPEG bytes.
     * Smaller images are enlarged only when upscale is true.
     */
    public static byte[] loadImage(InputStreamOpener opener, int maxWidth, int maxHeight, boolean upscale) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decode(opener, maxWidth, maxHeight, upscale).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The image file at path scaled to fit width x height, like loadImage.
     */
    public static Bitmap loadImageBitmap(Context context, final String path, int width, int height, boolean upscale) throws IOException {
        return decode(new InputStreamOpener() {
            @Override
            public InputStream openInputStream() throws IOException {
                return new FileInputStream(path);
            }
        }, width, height, upscale);
    }

    private static Bitmap decode(InputStreamOpener opener, int maxWidth, int maxHeight, boolean upscale) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = opener.openInputStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image");
        }
        // Power of two sub-sampling keeps the decoded bitmap at least as large as the bounds.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = opener.openInputStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image");
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1 && !upscale) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
