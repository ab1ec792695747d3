/*
 * Calls each complication provider's onComplicationUpdate with a ComplicationManager stub that
 * captures the data the host would draw, then checks its short text. Right after the accounts
 * answer arrives, with no account on the phone, the unread count is "0" and the last-conversation
 * complication has no data. Later updates show the unread count, a tap action opening WearActivity
 * and the name of conversation "2".
 */
package com.jalnetra.wearmessages;

import static com.jalnetra.wearmessages.TestSupport.app;
import static com.jalnetra.wearmessages.WatchFeaturesTest.byId;
import static com.jalnetra.wearmessages.WatchFeaturesTest.knownConversations;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComplicationsTest {

    /** What the host would draw after asking the provider. */
    private static ComplicationData update(Class<? extends ComplicationProviderServiceBase> provider) {
        // A one-slot array lets the anonymous manager hand the data back; it stays null if the
        // provider never calls update, and the id 7 passed in must come back unchanged.
        ComplicationData[] drawn = new ComplicationData[1];
        Robolectric.setupService(provider).onComplicationUpdate(7, ComplicationData.TYPE_SHORT_TEXT, new ComplicationManager() {
            @Override
            public void updateComplicationData(int complicationId, ComplicationData data) {
                assertEquals(7, complicationId);
                drawn[0] = data;
            }
        });
        return drawn[0];
    }

    private static String text(ComplicationData data) {
        assertEquals(ComplicationData.TYPE_SHORT_TEXT, data.getType());
        // The type is asserted before the text is read, so a NO_DATA answer fails here with a
        // clear message.
        return data.getShortText().getText(app(), 0).toString();
    }

    /**
     * From the app's start, without the list opened: no unread and no newest conversation while
     * the phone has no account, then the unread count and the newest conversation.
     */
    @Test
    public void complicationsShowTheKnownConversations() {
        TestSupport.waitFor("the accounts on the watch", () -> PhoneData.get(app(), new MessagesApi.AccountsSelector()) != null);
        assertEquals("0", text(update(ConversationsComplication.class)));
        assertEquals(ComplicationData.TYPE_NO_DATA, update(LastConversationComplication.class).getType());

        // The expected name is that of conversation "2" in the known list, which byId and
        // knownConversations from WatchFeaturesTest supply.
        String newest = byId(knownConversations(), "2").name;
        ComplicationData unread = update(ConversationsComplication.class);
        assertEquals("1", text(unread));
        assertEquals(WearActivity.class.getName(), shadowOf(unread.getTapAction()).getSavedIntent().getComponent().getClassName());
        assertEquals(newest, text(update(LastConversationComplication.class)));
    }
}
