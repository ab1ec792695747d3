package com.jalnetra.wearmessages;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalnetra.hostdata.HostDataProvider;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The host's part for the tests: a phone with telephony and data, and waiting for the two halves. */
public class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the device telephony and the host data, then starts MessagesApi again as the app does,
     * once the watch has the accounts that the app's start asked for.
     */
    public static HostDataProvider phone() {
        waitFor("the accounts of the app's start", () -> PhoneData.get(app(), new MessagesApi.AccountsSelector()) != null);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        HostDataProvider provider = HostDataProvider.register();
        MessagesApi.init(app());
        return provider;
    }

    /** Runs the main looper and waits, up to 10 s, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The one way to be paid: a product put into the billing stand-in by the tests alone. */
    @SuppressWarnings("unchecked")
    public static void own(String productId) throws Exception {
        Field owned = Class.forName("com.jalnetra.marketing.Billing").getDeclaredField("owned");
        owned.setAccessible(true);
        ((Set<String>) owned.get(null)).add(productId);
    }
}
