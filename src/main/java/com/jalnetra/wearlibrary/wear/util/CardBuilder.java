package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.jalnetra.util.HyperTextToText;

/**
 * Builds the text of a notification card line by line; build() gives it as a big text style.
 */
public class CardBuilder {

    private final Context context;
    private final SpannableStringBuilder text = new SpannableStringBuilder();

    public CardBuilder(Context context) {
        this.context = context;
    }

    public void appendText(String line) {
        appendText(line, false);
    }

    /**
     * Appends a line, in bold when bold is set.
     */
    public void appendText(String line, boolean bold) {
        appendLine(line, bold ? new StyleSpan(Typeface.BOLD) : null);
    }

    /**
     * Appends a line with the title in bold followed by the subtitle in smaller type; a null title
     * leaves only the subtitle.
     */
    public void appendTitle(String title, String subtitle) {
        startLine();
        if (title != null) {
            append(title + " ", new StyleSpan(Typeface.BOLD));
        }
        append(subtitle, new RelativeSizeSpan(0.8f));
    }

    /**
     * Appends the message hypertext as plain text, cut to maxLength characters with an ellipsis.
     */
    public void appendHyperText(String hyperText, int maxLength) {
        String line = HyperTextToText.getText(context, hyperText);
        if (line.length() > maxLength) {
            line = line.substring(0, maxLength) + "\u2026";
        }
        appendLine(line, null);
    }

    public NotificationCompat.Style build() {
        return new NotificationCompat.BigTextStyle().bigText(text);
    }

    private void appendLine(String line, Object span) {
        startLine();
        append(line, span);
    }

    /**
     * Every line but the first starts after a line break.
     */
    private void startLine() {
        if (text.length() > 0) {
            text.append('\n');
        }
    }

    private void append(String part, Object span) {
        int start = text.length();
        text.append(part);
        if (span != null) {
            text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
