package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form view with a text, plain or hypertext with links, and a smaller grey label below it.
 */
public class FormTextView extends LinearLayout {

    /**
     * Sees each tapped link first.
     */
    public interface LinkHandler {
        /** Returns true when it handled the link; false lets the link open as usual. */
        boolean onInterceptLink(String uri);
    }

    public interface OnActionListener {
        /** Called when the view is tapped. */
        void onClick();
    }

    private final TextView textView;
    private final TextView labelView;

    public FormTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = FormActivityLayout.dp(context, 16);
        setPadding(padding, 0, padding, 0);
        textView = new TextView(context);
        textView.setTextSize(16);
        textView.setVisibility(GONE);
        addView(textView);
        labelView = new TextView(context);
        labelView.setTextSize(12);
        labelView.setTextColor(Color.GRAY);
        labelView.setVisibility(GONE);
        addView(labelView);
    }

    /**
     * Sets the background colour; 0 means none.
     */
    public void setFormBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(VISIBLE);
    }

    /**
     * Shows the app's hypertext (HTML, as Html.fromHtml reads it) with tappable links. A tapped
     * link goes to the handler, and opens as usual unless the handler returns true.
     */
    public void setHyperText(String hyperText, final LinkHandler handler) {
        Spannable text = new SpannableString(Html.fromHtml(hyperText, Html.FROM_HTML_MODE_LEGACY));
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new URLSpan(link.getURL()) {
                @Override
                public void onClick(View widget) {
                    if (!handler.onInterceptLink(getURL())) {
                        super.onClick(widget);
                    }
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link));
            text.removeSpan(link);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setVisibility(VISIBLE);
    }

    /**
     * Sets the text size in sp.
     */
    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    public void setHyperTextOnLongClickListener(OnLongClickListener listener) {
        textView.setOnLongClickListener(listener);
    }

    public void setLabel(String label) {
        labelView.setText(label);
        labelView.setVisibility(VISIBLE);
    }

    /**
     * Makes the whole view tappable.
     */
    public void setOnActionListener(final OnActionListener listener) {
        setOnClickListener(v -> listener.onClick());
    }
}
