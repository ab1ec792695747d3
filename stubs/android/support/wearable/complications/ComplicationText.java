// Stands in for the Wear complication host API (android.support.wearable.complications), which is
// not served: only the members this app uses.
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {

    private final CharSequence text;

    private ComplicationText(CharSequence text) {
        this.text = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    /**
     * The text to show at the given time; plain text is the same at any time.
     */
    public CharSequence getText(Context context, long dateTimeMillis) {
        return text;
    }
}
