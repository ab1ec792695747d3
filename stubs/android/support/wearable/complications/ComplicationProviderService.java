// Stands in for the Wear complication host API (android.support.wearable.complications), which is
// not served: only the members this app uses. The watch face host binds the provider and asks it
// for data through onComplicationUpdate.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {

    public static final String ACTION_COMPLICATION_UPDATE_REQUEST = "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";

    /**
     * No host binds here, so there is no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the host wants data of the type for the complication; the answer goes to the
     * manager.
     */
    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);
}
