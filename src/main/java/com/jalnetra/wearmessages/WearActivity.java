/*
 * Shows the watch's main list of conversations from all linked accounts, with search and support
 * for sharing text or a file into a conversation. onCreate keeps any share data from the launching
 * intent, builds the searchable list with its adapter and starts queryAccounts. The callbacks of
 * queryAccounts fill accounts and conversations and rebuild the list each time data arrives.
 * refreshList is the single place that turns accounts, conversations, the search filter and the
 * share state into list rows. Tapping a conversation opens ConversationActivity with the pending
 * share data; a long press opens that conversation's notification settings.
 */
package com.jalnetra.wearmessages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.jalnetra.util.BitmapHelper;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.SearchableListActivityLayout;
import com.jalnetra.wearmessages.MessagesApi.Conversation;
import com.jalnetra.wearmessages.MessagesApi.ConversationAccount;
import com.jalnetra.wearmessages.MessagesApi.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearActivity extends WearActivityBase {

    private static final int REQUEST_CODE_SETTINGS = 1632;

    /**
     * Replaced wholesale each time the account query answers.
     */
    private ArrayList<ConversationAccount> accounts = new ArrayList<>();
    /**
     * Merged conversations of every account, rebuilt by MessagesApi.makeList whenever an account's
     * conversations arrive.
     */
    private List<Conversation> conversations = new ArrayList<>();
    private SearchableListActivityLayout layout;
    private WearListViewAdpater<ListItem> adapter;

    /**
     * Share data from the latest intent, passed on when a conversation is opened; a non-null
     * shareFileUri alone switches the list into sharing mode.
     */
    private String shareText;
    private Uri shareFileUri;
    private byte[] shareFileThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the list exists, so any later refreshList already sees the share state.
        saveNewShareData(getIntent());
        setContentView(layout = new SearchableListActivityLayout(this));
        Analytics.logEvent(this, "Messages", "View Conversations");
        Analytics.logPageView(this, "Messages", "Show conversations");

        adapter = new WearListViewAdpater<ListItem>() {
            @Override
            public CharSequence getText(ListItem item) {
                // Each row holds either an account or a conversation; account rows appear only for
                // accounts with no conversations yet.
                if (item.account!=null) {
                    return makeLabel(
                            item.account.name,
                            WearActivity.this.getString(R.string.no_messages_yet_info));
                } else {
                    // Without a snippet the address fills the second line; with one, the label
                    // also gets the unread flag.
                    if (item.conversation.snippet==null) {
                          return makeLabel(item.conversation.name, item.conversation.address);
                    } else {
                        return makeLabel(item.conversation.name, item.conversation.snippet, isUnRead(item.conversation));
                    }
                }
            }

            // True as soon as one message is unread; a conversation with no messages counts as
            // read.
            private boolean isUnRead(Conversation conversation) {
                for (ConversationMessage message : conversation.messages) {
                    if (!message.read) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Bitmap getImageIconBitmap(ListItem item) {
                if (item.account!=null) {
                    return null;
                } else {
                    // The photo cache has three states. Null means not fetched yet, so a query
                    // starts and the list redraws when it answers. An empty array means no photo,
                    // drawn as a generated contact image from the name. Anything else is decoded
                    // into a round bitmap.
                    byte[] photoData = MessagesApi.getInstance().getPhoto(item.conversation);
                    if (photoData != null) {
                        if (photoData.length==0) {
                            return BitmapHelper.createContactImage(
                                    context, context.getResources().getColor(R.color.colorPrimaryDark), item.conversation.name);
                        }
                        return makeRoundBitmap(photoData);
                    } else {
                        MessagesApi.getInstance().queryPhoto(item.conversation, new PhoneData.PhoneDataCallback<byte[]>() {
                            @Override
                            public android.content.Context getContext() {
                                return WearActivity.this;
                            }

                            @Override
                            public void onDataReceived(byte[] data) {
                                WearActivity.this.adapter.notifyDataSetChanged();
                            }
                        });
                        // No icon until the photo arrives and notifyDataSetChanged asks for it
                        // again.
                        return null;
                    }
                }
            }

            @Override
            public int getBulletColor(ListItem item) {
                return getResources().getColor(R.color.colorPrimaryDark);
            }

            @Override
            public int getBulletIcon(ListItem item) {
                if (item.account!=null) {
                    return R.drawable.action_account;
                } else {
                    return 0;
                }
            }

        };

        layout.setListAdapter(adapter);

        layout.setOnUserInteractionListener(new SearchableListActivityLayout.OnUserInteractionListener<ListItem>() {
            @Override
            public void onSearchFilterChanged(String searchFilter) {
                // Each change of the filter rebuilds the rows from the cached data; nothing is
                // queried again.
                refreshList();
            }

            @Override
            public void onSearchFilterEntered(String searchFilter) {
            }

            @Override
            public void onItemClicked(ListItem object) {
                if (object.conversation!=null) {
                    ConversationActivity.show(WearActivity.this, object.conversation, false, shareText, shareFileUri, shareFileThumbnail);
                } else if (object.account!=null) {
                    Toast.makeText(WearActivity.this, R.string.no_messages_yet_info, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemLongClicked(ListItem object) {
                if (object.conversation!=null) {
                    VibrationAndSound.playTouchFeedback(WearActivity.this);
                    ConversationNotificationSettingsActivity.show(WearActivity.this, object.conversation);
                }
            }

            @Override
            public void onSwipeRefreshed() {
                MessagesApi.getInstance().reloadData();
            }
        });

        layout.setEmptyText(R.string.no_conversations);
        layout.setSearchEnabled(true);

        queryAccounts();

        getDrawer().addAction().setAction(R.drawable.action_settings, R.string.settings, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public void onClick() {
                // The request code lets onActivityResult refresh the list after settings changed.
                SettingsActivity.showSettings(WearActivity.this, REQUEST_CODE_SETTINGS);
            }

            @Override
            public boolean onInterceptDelay() {
                return false;
            }
        });
        getDrawer().peekActionMenu();

        InstallStatus.showToast(this);

        showInstallCompanionAppIfNotInstalled(R.string.install_companion_app_message, true);
    }

    private void queryAccounts() {
        MessagesApi.getInstance().queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<ConversationAccount>>() {
            // Lives in this callback object and is keyed by account id, so each account's separate
            // answer is merged with the conversations already received.
            private Map<String, ArrayList<Conversation>> accountConversations = new HashMap<>();

             private ArrayList<Conversation> makeList() {
                 return MessagesApi.makeList(accounts, accountConversations);
             }

            @Override
            public android.content.Context getContext() {
                return WearActivity.this;
            }

            @Override
            public void onDataReceived(ArrayList<ConversationAccount> data) {
                // Refreshes at once so accounts show up before their conversations have been
                // queried.
                accounts = data;
                conversations = makeList();

                refreshList();

                for (final ConversationAccount account : data) {
                    // Starts a fetch of the account's own photo; no callback is registered, so
                    // nothing here reacts to the answer.
                    MessagesApi.getInstance().queryMyPhoto(account);
                    MessagesApi.getInstance().queryConversations(account.id, new PhoneData.PhoneDataCallback<ArrayList<Conversation>>() {
                        @Override
                        public android.content.Context getContext() {
                            return WearActivity.this;
                        }

                        @Override
                        public void onDataReceived(ArrayList<Conversation> data) {
                            // A later answer for the same account replaces its earlier list rather
                            // than adding to it.
                            accountConversations.put(account.id, data);
                            conversations = makeList();
                            refreshList();
                            for (Conversation conversation : data) {
                                // Prefetches photos without a callback; the adapter picks them up
                                // from the cache when rows are drawn.
                                MessagesApi.getInstance().queryPhoto(conversation);
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent, so the conversation opened next reads its file extra.
        setIntent(intent);
        // Replaces the previous share data; an intent without share extras clears it.
        saveNewShareData(intent);
        refreshList();
    }

    private void saveNewShareData(Intent intent) {
        shareText = intent==null? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        // EXTRA_STREAM wins, and "EXTRA_PHONE_FILE_URI" is read only when it is absent. A null
        // intent clears all three fields.
        shareFileUri = intent==null? null : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (shareFileUri==null){
            shareFileUri = intent==null? null : (Uri) intent.getParcelableExtra("EXTRA_PHONE_FILE_URI");
        }
        shareFileThumbnail = intent==null? null : intent.getByteArrayExtra("EXTRA_FILE_THUMBNAIL");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The layout gets every result, whatever its request code.
        layout.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_CODE_SETTINGS) {
            if (resultCode == RESULT_OK) {
                refreshList();
            }
        }
    }

    private void refreshList() {
        // Shared text alone does not restrict the list; only a file does.
        boolean isSharing = shareFileUri !=null;
        List<ListItem> list = new ArrayList<>();
        String searchFilter = layout.getSearchFilter();
        // Placeholder account rows appear only when there is no search filter and no file being
        // shared.
        boolean ignoreAccountCreationSwitch = searchFilter!=null || isSharing;
        if (!ignoreAccountCreationSwitch) {
            for (ConversationAccount account:accounts) {
                boolean found = false;
                for (Conversation conversation:conversations) {
                    // An account counts as having conversations if any merged conversation carries
                    // its id.
                    if (conversation.account.id.equals(account.id)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.add(new ListItem(account));
                }
            }
        }
        // Lowercased once here; matches compares it against lowercased names and addresses.
        String lowerSearchFilter=searchFilter==null?null:searchFilter.toLowerCase();
        for (Conversation conversation:conversations) {
            if (matches(conversation, lowerSearchFilter)) {
                // While a file is being shared, only conversations that MessagesApi.canSendPicture
                // accepts are listed.
                if (!isSharing || MessagesApi.canSendPicture(conversation)) {
                    list.add(new ListItem(conversation));
                }
            }
        }
        // A filter that looks like a phone number adds a temporary conversation with an empty id
        // on the phone's SMS account (none without one). This lets the typed number be written to.
        if (isNumber(searchFilter)) {
            // One such row is added per "Sms" account. It is added even if a listed conversation
            // already has this address, and without the picture check used while sharing.
            for (ConversationAccount account : accounts) {
                if ("Sms".equals(account.type)) {
                    Conversation conversation = new Conversation();
                    conversation.account = account;
                    conversation.canReply = true;
                    conversation.address = searchFilter;
                    conversation.name = searchFilter;
                    conversation.id = "";
                    list.add(new ListItem(conversation));
                }
            }
        }
        layout.setListItems(searchFilter, list);
    }

    /**
     * Needs at least four characters, each a digit or '+'. For example, "+4915" and "0123" pass,
     * "123" is too short, and "12 34" fails on the space.
     */
    private boolean isNumber(String searchFilter) {
        if (searchFilter==null) return false;
        boolean canBe = searchFilter.length()>=4;
        for (int i = 0; i < searchFilter.length(); i++) {
            if (! (searchFilter.charAt(i)=='+' || Character.isDigit(searchFilter.charAt(i)))) {
                canBe = false;
            }
        }
        return canBe;
    }

    /**
     * A null filter matches every conversation; otherwise it must be a case-insensitive substring
     * of the name or address. Both must then be non-null.
     */
    private boolean matches(Conversation conversation, String searchFilter) {
        return searchFilter == null ||
                conversation.name.toLowerCase().contains(searchFilter) ||
                conversation.address.toLowerCase().contains(searchFilter);
    }

    /**
     * Each constructor sets exactly one field; the adapter and click handlers test which one is
     * non-null to pick the row's behavior.
     */
    private class ListItem {
        public Conversation conversation;
        public ConversationAccount account;

        public ListItem(Conversation conversation) {
            this.conversation = conversation;
        }

        public ListItem(ConversationAccount account) {
            this.account = account;
        }
    }
}
