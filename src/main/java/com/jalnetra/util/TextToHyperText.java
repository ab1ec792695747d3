package com.jalnetra.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Turns a plain message text into the app's hypertext: a small HTML subset that
 * {@code Html.fromHtml} reads. The text is HTML-escaped, line breaks become {@code <br>}, and the
 * web addresses, e-mail addresses and phone numbers that {@link Linkify} finds become
 * {@code <a href="url">text</a>} (with http://, mailto: and tel: urls). Nothing else is marked.
 * {@link HyperTextToText} turns it back into plain text.
 */
public class TextToHyperText {
    /** Snippets longer than this are cut and end with an ellipsis. */
    private static final int MAX_SNIPPET_LENGTH = 100;

    private final String text;

    public TextToHyperText(String text) {
        this.text = text;
    }

    /**
     * The text as hypertext.
     */
    public String getHyperText() {
        Spannable spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        URLSpan[] links = spannable.getSpans(0, text.length(), URLSpan.class);
        Arrays.sort(links, Comparator.comparingInt(spannable::getSpanStart));

        StringBuilder hyperText = new StringBuilder();
        int position = 0;
        for (URLSpan link : links) {
            int start = spannable.getSpanStart(link);
            int end = spannable.getSpanEnd(link);
            hyperText.append(escape(text.substring(position, start)))
                    .append("<a href=\"").append(TextUtils.htmlEncode(link.getURL())).append("\">")
                    .append(escape(text.substring(start, end))).append("</a>");
            position = end;
        }
        return hyperText.append(escape(text.substring(position))).toString();
    }

    /**
     * The text on one line (runs of white space become one space), cut to at most 100 characters.
     */
    public String getSnippet() {
        String snippet = text.replaceAll("\\s+", " ").trim();
        if (snippet.codePointCount(0, snippet.length()) > MAX_SNIPPET_LENGTH) {
            snippet = snippet.substring(0, snippet.offsetByCodePoints(0, MAX_SNIPPET_LENGTH - 1)) + "\u2026";
        }
        return snippet;
    }

    private static String escape(String plain) {
        return TextUtils.htmlEncode(plain).replace("\n", "<br>");
    }
}
