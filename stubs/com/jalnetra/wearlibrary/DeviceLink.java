// Stand-in for the watch-to-phone device link: hands each message to the other half in this process.
package com.jalnetra.wearlibrary;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the watch-to-phone device link. Both halves run in one process here, and this hands
 * the bytes of a message to the other half asynchronously, on its own background thread. The
 * sender's node id is "phone" or "watch"; a message for a half that has no receiver is dropped.
 */
public class DeviceLink {

    /** One half's end: gets every message sent to that half, on the link's thread. */
    public interface Receiver {
        void onMessage(String node, String path, byte[] data);
    }

    private static final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DeviceLink");
        t.setDaemon(true);
        return t;
    });

    private static volatile Receiver phone;
    private static volatile Receiver watch;

    /** Sets the receiver of the phone half or of the watch half, replacing the one before. */
    public static void setReceiver(boolean phoneSide, Receiver receiver) {
        if (phoneSide) {
            phone = receiver;
        } else {
            watch = receiver;
        }
    }

    /** Hands the message to the other half later, in the order sent. */
    public static void send(final boolean toPhone, final String path, final byte[] data) {
        thread.execute(() -> {
            Receiver receiver = toPhone ? phone : watch;
            if (receiver == null) {
                Log.d("DeviceLink", "no receiver, dropped " + path);
                return;
            }
            receiver.onMessage(toPhone ? "watch" : "phone", path, data);
        });
    }
}
