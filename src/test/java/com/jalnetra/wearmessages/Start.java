package com.jalnetra.wearmessages;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host. {@code mvn -q test -Dtest=Start -Dscreen=phone} (or watch)
 * opens PhoneActivity (or WearActivity) on an empty phone with telephony, lets the two halves
 * answer each other, prints the texts on screen and writes target/phone.png (or watch.png).
 * Not named *Test, so the suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String SCREEN = System.getProperty("screen", "phone");

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phone() throws IOException {
        if (!SCREEN.equals("phone")) {
            return;
        }
        device();
        show(Robolectric.setupActivity(PhoneActivity.class));
    }

    @Test
    @Config(qualifiers = "w227dp-h227dp-round")
    public void watch() throws IOException {
        if (!SCREEN.equals("watch")) {
            return;
        }
        device();
        show(Robolectric.setupActivity(WearActivity.class));
    }

    /** A phone with telephony and the host data, no messages, and the permissions PhoneActivity asks for. */
    private void device() {
        TestSupport.phone();
        shadowOf(TestSupport.app()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                "android.permission.WRITE_SMS",
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE);
    }

    /** Lets the halves answer, prints the texts on screen and writes target/SCREEN.png. */
    private void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        ListView list = findList(decor);
        TestSupport.waitFor("the accounts from the phone half",
                () -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The answers that follow the accounts (conversations, photos) have half a second more,
        // then the clock runs on 2 s so that the screen settles (the watch's drawer ends its peek).
        long end = System.currentTimeMillis() + 500;
        TestSupport.waitFor("the other answers", () -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("== " + SCREEN + ": " + activity.getClass().getSimpleName());
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogDecor = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                print(dialogDecor);
                // Centred over the dimmed screen, as the window manager places a dialog.
                canvas.drawARGB(0x80, 0, 0, 0);
                canvas.save();
                canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                        (decor.getHeight() - dialogDecor.getHeight()) / 2f);
                dialogDecor.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target", SCREEN + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + file);
    }

    /** The first list under the view. */
    private ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Prints the text (or the [hint] of an empty field) of every shown TextView under the view. */
    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
