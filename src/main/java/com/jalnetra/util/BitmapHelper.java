package com.jalnetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Contact pictures: round photos, card backgrounds, and generated images showing a name's initials.
 */
public class BitmapHelper {
    /** Size in pixels of a card background (the size of a watch card's background image). */
    private static final int CARD_SIZE = 400;
    /** Size in dp of a generated contact image. */
    private static final int CONTACT_IMAGE_DP = 48;

    /**
     * A circle in the color with the name's initials in white.
     */
    public static Bitmap createContactImage(Context context, int color, String name) {
        int size = Math.round(CONTACT_IMAGE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        drawInitials(canvas, name, size);
        return bitmap;
    }

    /**
     * A square card background filled with the color, with the name's initials in white.
     */
    public static Bitmap createContactCardBackground(Context context, int color, String name) {
        Bitmap bitmap = Bitmap.createBitmap(CARD_SIZE, CARD_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        drawInitials(canvas, name, CARD_SIZE);
        return bitmap;
    }

    /**
     * The photo cropped to a centred square of the card background size.
     */
    public static Bitmap createCardBackgound(byte[] photo) {
        Bitmap source = decode(photo);
        Bitmap bitmap = Bitmap.createBitmap(CARD_SIZE, CARD_SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(source, cropMatrix(source, CARD_SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * The photo cropped to a centred circle, as large as its shorter side.
     */
    public static Bitmap createRoundBitmap(byte[] photoData) {
        Bitmap photo = decode(photoData);
        int size = Math.min(photo.getWidth(), photo.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(cropMatrix(photo, size));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Scales the bitmap to cover a size x size square and centres it there. */
    private static Matrix cropMatrix(Bitmap bitmap, int size) {
        float scale = (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - bitmap.getWidth() * scale) / 2, (size - bitmap.getHeight() * scale) / 2);
        return matrix;
    }

    /** Draws the first letters of the first and the last word of the name, centred. */
    private static void drawInitials(Canvas canvas, String name, int size) {
        String[] words = name == null ? new String[0] : name.trim().split("\\s+");
        String initials = "";
        if (words.length > 0 && !words[0].isEmpty()) {
            initials = words[0].substring(0, words[0].offsetByCodePoints(0, 1));
            if (words.length > 1) {
                String last = words[words.length - 1];
                initials += last.substring(0, last.offsetByCodePoints(0, 1));
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(initials.toUpperCase(), size / 2f, y, paint);
    }
}
