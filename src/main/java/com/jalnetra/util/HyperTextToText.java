package com.jalnetra.util;

import android.content.Context;
import android.text.Html;

/**
 * Turns the hypertext that {@link TextToHyperText} writes back into plain text.
 */
public class HyperTextToText {

    /**
     * The text without markup: links become their text, {@code <br>} a line break and entities
     * their characters.
     */
    public static String getText(Context context, String hyperText) {
        return Html.fromHtml(hyperText, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
