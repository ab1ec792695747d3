package com.jalnetra.wearmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.PhoneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpChannelAndDefaultSmsAccount() {
        NotificationManager nm = TestSupport.app().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("other"));

        TestSupport.phone();
        List<List<MessagesApi.ConversationAccount>> got = new ArrayList<>();
        MessagesApi.getInstance().queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<MessagesApi.ConversationAccount>>() {
            @Override
            public Context getContext() {
                return TestSupport.app();
            }

            @Override
            public void onDataReceived(ArrayList<MessagesApi.ConversationAccount> data) {
                got.add(data);
            }
        });
        TestSupport.waitFor("the accounts on the watch", () -> !got.isEmpty());
        assertEquals("Sms", got.get(0).get(0).type);
    }
}
