package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A form view with an image, centred, at a given width and its own aspect ratio.
 */
public class FormImageView extends FrameLayout {

    private final ImageView imageView;

    public FormImageView(Context context) {
        super(context);
        int padding = FormActivityLayout.dp(context, 8);
        setPadding(padding, padding, padding, padding);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        addView(imageView);
    }

    /**
     * Sets the background colour; 0 means none.
     */
    public void setFormBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Shows a drawable, size dp wide.
     */
    public void setImage(int drawableResId, int size) {
        imageView.setImageResource(drawableResId);
        layoutImage(size, 0);
    }

    /**
     * Shows a bitmap, size dp wide, its corners rounded by cornerRadius dp (0 for square corners).
     */
    public void setImage(Bitmap bitmap, int size, float cornerRadius) {
        imageView.setImageBitmap(bitmap);
        layoutImage(size, cornerRadius);
    }

    /**
     * Shows an encoded image (for example JPEG or PNG) from data, size dp wide.
     */
    public void setImage(byte[] data, int offset, int length, int size) {
        setImage(BitmapFactory.decodeByteArray(data, offset, length), size, 0);
    }

    private void layoutImage(int size, float cornerRadius) {
        final float radius = FormActivityLayout.dp(getContext(), cornerRadius);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        imageView.setClipToOutline(radius > 0);
        imageView.setLayoutParams(new LayoutParams(FormActivityLayout.dp(getContext(), size),
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }
}
