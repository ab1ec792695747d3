/*
 * Checks sends from the watch through MessagesApi against Robolectric's SmsManager shadow. Each
 * test starts with one received SMS in thread 1 and the watch's view of that conversation. It then
 * sends a text or a picture, fires the recorded sent PendingIntent with a chosen result, and
 * expects the outcome on the PhoneActionCallback. Outcomes go into a list, and outcome() waits for
 * the oldest one and takes it.
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.SmsConversationsTest.insert;
import static com.jalnetra.wearmessages.SmsConversationsTest.sms;
import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearmessages.MessagesApi.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The watch's sends through the link, with the result the phone's receiver gets. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
    private Conversation conversation;
    private ShadowSmsManager smsManager;
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        TestSupport.phone();
        // A local-form address, which the sends below expect as +12025550100.
        sms(1, "202-555-0100", "Hi", 100, 1, 1);
        conversation = SmsConversationsTest.watchConversation("1");
        // The shadow records the parameters of the last text and multimedia sends.
        smsManager = shadowOf(SmsManager.getDefault());
    }

    /** The phone's SMS service, which Robolectric lacks and divideMessage asks for the subscription. */
    private static void smsService() {
        // The proxy answers every ISms call: subscription 1, a new Binder for asBinder, and
        // otherwise false, 0 or null by return type.
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getName().equals("getPreferredSmsSubscription") ? 1
                        : method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
        // Registered under "isms", the name under which the platform looks up this service.
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }

    /** The watch's callback: "ok", the failure text or "timeout" goes to outcomes. */
    private PhoneActions.PhoneActionCallback callback() {
        return new PhoneActions.PhoneActionCallback() {
            @Override
            public void onSuccess() {
                outcomes.add("ok");
            }

            @Override
            public void onFail(String error) {
                outcomes.add(error);
            }

            @Override
            public void onTimeout() {
                outcomes.add("timeout");
            }
        };
    }

    private String outcome() {
        waitFor("the outcome on the watch", () -> !outcomes.isEmpty());
        // Taking the oldest means each call consumes exactly one outcome, in order.
        return outcomes.remove(0);
    }

    @Test
    public void smsResultCodesReachTheWatchAsSuccessOrTheirText() throws Exception {
        // Paired by index with expected. Codes with their own message give its text, and the rest
        // give "(error N)" with the code, for example generic failure 1.
        int[] codes = {Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE,
                SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_NULL_PDU,
                SmsManager.RESULT_ERROR_RADIO_OFF};
        String[] expected = {"ok", "Sending failed (error 1)", "Sending failed: no mobile service",
                "Sending failed (error 3)", "Sending failed: the phone radio is off"};
        smsService();
        for (int i = 0; i < codes.length; i++) {
            // Clearing lets the wait see this round's send and not the last one.
            smsManager.clearLastSentMultipartTextMessageParams();
            MessagesApi.getInstance().sendMessage(conversation, "Hello " + i, callback());
            waitFor("the SMS at SmsManager", () -> smsManager.getLastSentMultipartTextMessageParams() != null);
            ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
            assertEquals("+12025550100", sent.getDestinationAddress());
            // A short text goes as a single part.
            assertEquals(Arrays.asList("Hello " + i), sent.getParts());
            // Firing the first sent intent with the code plays the radio's result back to the
            // phone's receiver.
            sent.getSentIntents().get(0).send(app(), codes[i], null);
            assertEquals(expected[i], outcome());
        }
    }

    @Test
    public void pictureGoesAsAnMSendReqServedByUriAndNeedsTheMmsResponse() throws Exception {
        File picture = new File(app().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The raw PNG bytes, for comparison with the end of the request PDU.
        byte[] image = read(Uri.fromFile(picture));
        // The file is registered in MediaStore so that the phone-side content URI resolves.
        long id = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", picture.getPath());

        // A picture on the phone, and the response data of the MMS service.
        MessagesApi.getInstance().sendMultimediaMessage(conversation,
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), null, callback());
        waitFor("the MMS at SmsManager", () -> smsManager.getLastSentMultimediaMessageParams() != null);
        // The request PDU is served by this URI, and the test reads it back.
        Uri request = smsManager.getLastSentMultimediaMessageParams().getContentUri();
        byte[] pdu = read(request);
        // 0x8c is the MMS message-type header, and 0x80 is its send-request value.
        assertEquals("8c80", String.format("%02x%02x", pdu[0], pdu[1]));
        // 0x97 is the To header, followed by the address, /TYPE=PLMN and a terminating NUL.
        assertTrue(new String(pdu, StandardCharsets.ISO_8859_1).contains("\u0097+12025550100/TYPE=PLMN\0"));
        // The image is the last thing in the PDU.
        assertArrayEquals(image, Arrays.copyOfRange(pdu, pdu.length - image.length, pdu.length));
        // Success needs both RESULT_OK and response data in EXTRA_MMS_DATA.
        smsManager.getLastSentMultimediaMessageParams().getSentIntent().send(app(), Activity.RESULT_OK,
                new Intent().putExtra(SmsManager.EXTRA_MMS_DATA, new byte[]{1}));
        assertEquals("ok", outcome());
        // After the result, the request file is gone, so reading it fails.
        try {
            read(request);
            fail("the request was not deleted");
        } catch (FileNotFoundException expected) {
        }

        // A picture of the watch, and no response data.
        smsManager.clearLastSentMultimediaMessageParams();
        // This time the picture is the watch-side file URI, the third argument, and the phone-side
        // one is null.
        MessagesApi.getInstance().sendMultimediaMessage(conversation, null, Uri.fromFile(picture), callback());
        waitFor("the second MMS", () -> smsManager.getLastSentMultimediaMessageParams() != null);
        // RESULT_OK without response data is reported as a failure with error -1.
        smsManager.getLastSentMultimediaMessageParams().getSentIntent().send(app(), Activity.RESULT_OK, null);
        assertEquals("Sending failed (error -1)", outcome());
    }

    private static byte[] read(Uri uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Goes through the content resolver, which opens both file and content URIs.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }
}
