/*
 * A microphone icon over two concentric filled circles, where the outer ring widens with the
 * reported speech volume. init inflates a layout, finds its bullet and progress views, and
 * installs a BulletDrawable as the bullet's background. setDisabled and onSpeechVolumeChanged only
 * change that drawable's colours or volume, and each change invalidates it so it redraws.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalnetra.wearlibrary.R;

import java.util.List;

public class SpeechRecognitionIconView extends LinearLayout implements SpeechRecognizerView {

    private View bulletView;
    private ProgressBar progressView;
    private BulletDrawable bulletViewBackground;

    public SpeechRecognitionIconView(final Context context) {
        super(context);
        init();
    }

    public SpeechRecognitionIconView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeechRecognitionIconView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.speech_recognition_item, null);
        addView(view);
        bulletView = view.findViewById(R.id.speechRecognitionItemBullet);
        progressView = (ProgressBar) view.findViewById(R.id.speechRecognitionItemProgress);
        bulletViewBackground = new BulletDrawable(getContext());
        bulletView.setBackground(bulletViewBackground);
        // Starts with the enabled colours.
        setDisabled(false);
    }

    /**
     * When disabled, the inner circle takes the grayed action colour and the outer ring becomes
     * transparent. Either branch resets the volume to 0 through setBullet.
     */
    public void setDisabled(boolean disabled) {
        if (disabled) {
            bulletViewBackground.setBullet(getResources().getColor(R.color.action_grayed), Color.TRANSPARENT);
        } else {
            bulletViewBackground.setBullet(0xFFE51C23, 0xFFE1E1E1);
        }
    }

    /**
     * Recognized variants are ignored here, and done is not run.
     */
    @Override
    public void onSpeechRecognized(final List<String> variants, final Runnable done) {

    }

    @Override
    public void onSpeechVolumeChanged(final int volume, final boolean isAnalyzing) {
        // The analyzing flag is not used; only the volume changes the drawing.
        bulletViewBackground.setSpeakVolume(volume);
    }

    /**
     * Paints a volume-driven outer circle, an inner circle over it, and the microphone bitmap
     * scaled into the centre.
     */
    private static class BulletDrawable extends Drawable {

        private Context context;
        private Paint innerPaint;
        private Paint outerPaint;
        private Bitmap iconBitmap;
        private Paint iconPaint;
        /**
         * Volume on the 0-100 scale that the draw formula assumes; setBullet resets it to 0.
         */
        private int speakVolume;

        public BulletDrawable(Context context) {
            this.context = context;
            innerPaint = new Paint();
            innerPaint.setStyle(Paint.Style.FILL);
            innerPaint.setStrokeWidth(1);
            innerPaint.setAntiAlias(true);
            innerPaint.setColor(context.getResources().getColor(R.color.action));

            outerPaint = new Paint();
            outerPaint.setStyle(Paint.Style.FILL);
            outerPaint.setStrokeWidth(1);
            outerPaint.setAntiAlias(true);
            outerPaint.setColor(context.getResources().getColor(R.color.action));

            iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.action_microphone);

            iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            iconPaint.setAntiAlias(true);

        }

        public void setBullet(final int innerColor, final int outerColor) {
            // Clearing the volume means a colour change always shows the ring at its resting size.
            speakVolume = 0;
            innerPaint.setColor(innerColor);
            outerPaint.setColor(outerColor);
            invalidateSelf();

        }

        public void setSpeakVolume(final int value) {
            speakVolume = value;
            invalidateSelf();
        }

        @Override
        public void draw(final Canvas canvas) {
            int h = getBounds().height();
            // h / 2 is integer division, so a height of 101px gives a radius of 49.
            final float radius = h / 2 - 1;
            final float density = context.getResources().getDisplayMetrics().density;
            final float d = h / density;

            // The inner circle uses 70% of the radius when the drawable is under 50dp tall, and
            // 80% otherwise. For h=100px at density 2, d=50 and r=0.8, so radius=49 and the inner
            // radius is 39.2; a volume of 50 gives an outer radius of 0.9*49 = 44.1.
            final float r = d < 50 ? .7f : .8f;

            // outer circle grows from the inner radius up to the full radius with the volume (0..100)
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, (r + (1 - r) * speakVolume / 100) * radius, outerPaint);
            // Drawn after the outer circle so it covers the ring's centre.
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, r * radius, innerPaint);

            // The whole bitmap is stretched into a centred square half the drawable's height, for
            // example 50px when h=100.
            float imageHeight = .5f * h;
            canvas.drawBitmap(iconBitmap,
                    new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                    new RectF((getBounds().width() - imageHeight) / 2, (getBounds().height() - imageHeight) / 2, (getBounds().width() + imageHeight) / 2, (getBounds().height() + imageHeight) / 2),
                    iconPaint);
        }

        /**
         * Alpha and colour filters have no effect; the paints keep their own colours.
         */
        @Override
        public void setAlpha(final int alpha) {
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
        }

        /**
         * Reported as translucent because the outer ring can be transparent and the corners are
         * never painted.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

}
