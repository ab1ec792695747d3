// Stands in for the Wear complication host API (android.support.wearable.complications), which is
// not served: only the members this app uses. It takes the data the host would draw and logs it.
package android.support.wearable.complications;

import android.util.Log;

public class ComplicationManager {

    /**
     * Hands the data to the host for the complication.
     */
    public void updateComplicationData(int complicationId, ComplicationData data) {
        Log.d("ComplicationManager", "Complication " + complicationId + " type " + data.getType());
    }
}
