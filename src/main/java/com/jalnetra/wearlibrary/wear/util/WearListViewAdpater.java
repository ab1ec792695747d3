package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.util.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a SearchableListActivityLayout. Each row shows a round image, or else a coloured
 * bullet with an optional icon, and a label.
 */
public abstract class WearListViewAdpater<T> extends BaseAdapter {

    /** The context of the layout the adapter is attached to; set by setListAdapter there. */
    public Context context;

    private List<T> items = new ArrayList<>();

    public abstract CharSequence getText(T item);

    /**
     * Returns the row's image, or null to show the bullet instead.
     */
    public abstract Bitmap getImageIconBitmap(T item);

    public abstract int getBulletColor(T item);

    /**
     * Returns a drawable shown on the bullet, or 0 for none.
     */
    public abstract int getBulletIcon(T item);

    /**
     * Shows the items as the rows.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));

        ImageView image = new ImageView(context);
        Bitmap bitmap = getImageIconBitmap(item);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            ShapeDrawable bullet = new ShapeDrawable(new OvalShape());
            bullet.getPaint().setColor(getBulletColor(item));
            image.setBackground(bullet);
            image.setImageResource(getBulletIcon(item));
            image.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
        }
        row.addView(image, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));

        TextView text = new TextView(context);
        text.setText(getText(item));
        text.setMaxLines(3);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding((int) (12 * density), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Returns a label of a title and a smaller grey subtitle below it.
     */
    protected CharSequence makeLabel(String title, String subtitle) {
        return makeLabel(title, subtitle, false);
    }

    /**
     * Returns a label of a title and a smaller subtitle below it. An unread label has a bold title,
     * a read one a grey subtitle.
     */
    protected CharSequence makeLabel(String title, String subtitle, boolean unread) {
        SpannableStringBuilder label = new SpannableStringBuilder(title);
        if (unread) {
            label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        }
        int start = label.length();
        label.append('\n').append(subtitle);
        label.setSpan(new RelativeSizeSpan(0.8f), start, label.length(), 0);
        if (!unread) {
            label.setSpan(new ForegroundColorSpan(Color.GRAY), start, label.length(), 0);
        }
        return label;
    }

    /**
     * Decodes photo data into a round image.
     */
    protected Bitmap makeRoundBitmap(byte[] data) {
        return BitmapHelper.createRoundBitmap(data);
    }
}
