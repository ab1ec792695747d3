// Stands in for the Wear complication host API (android.support.wearable.complications), which is
// not served: only the members this app uses.
package android.support.wearable.complications;

import android.app.PendingIntent;

/**
 * Holds a complication's type, short text and tap action from the Builder, whose build, unlike the
 * library's, does not check that the type's required fields are set.
 */
public class ComplicationData {

    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_NO_DATA = 10;

    private final int type;
    private final ComplicationText shortText;
    private final PendingIntent tapAction;

    private ComplicationData(Builder builder) {
        type = builder.type;
        shortText = builder.shortText;
        tapAction = builder.tapAction;
    }

    public int getType() {
        return type;
    }

    public ComplicationText getShortText() {
        return shortText;
    }

    public PendingIntent getTapAction() {
        return tapAction;
    }

    public static final class Builder {
        private final int type;
        private ComplicationText shortText;
        private PendingIntent tapAction;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setShortText(ComplicationText shortText) {
            this.shortText = shortText;
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            this.tapAction = tapAction;
            return this;
        }

        public ComplicationData build() {
            return new ComplicationData(this);
        }
    }
}
