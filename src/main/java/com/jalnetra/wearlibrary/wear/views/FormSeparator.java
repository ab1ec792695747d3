package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A gap between form views, empty or with the pointer of a speech bubble.
 */
public class FormSeparator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bubble = new Path();
    private int height;
    private boolean showBubble;
    private boolean left;

    public FormSeparator(Context context) {
        super(context);
        paint.setColor(0xFF606060);
    }

    /**
     * Sets the background colour; 0 means none.
     */
    public void setFormBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Makes an empty gap, size dp high.
     */
    public void setEmpty(int size) {
        setHeight(size, false, false);
    }

    /**
     * Makes a gap, size dp high, with a bubble pointer under the photo of a left header (left) or
     * of a right header.
     */
    public void setBubble(int size, boolean left) {
        setHeight(size, true, left);
    }

    private void setHeight(int size, boolean showBubble, boolean left) {
        height = FormActivityLayout.dp(getContext(), size);
        this.showBubble = showBubble;
        this.left = left;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showBubble) {
            // A triangle pointing up, its tip one gap height in from the side.
            float tip = left ? 2 * height : getWidth() - 2 * height;
            bubble.reset();
            bubble.moveTo(tip, 0);
            bubble.lineTo(tip - height / 2f, height);
            bubble.lineTo(tip + height / 2f, height);
            bubble.close();
            canvas.drawPath(bubble, paint);
        }
    }
}
