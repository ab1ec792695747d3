/*
 * Connects message accounts on the phone with a paired watch through the library's phone and wear
 * features. On the phone side, the constructor registers a handler for each action class and a
 * data loader for each selector class; both find the right provider in a map keyed by account id,
 * and each change made through an action reloads that account's conversation list so the new list
 * is sent on. On the watch side, methods build selectors and actions from conversations, send
 * them, and read the answers the watch already holds, while a listener and two watch actions keep
 * the notification cards in step. All phone work is posted to one ExecutionQueue, and each call
 * into a provider holds that provider's lock. Providers are stored as an id, name and type per
 * account and rebuilt on start, and init must run before getInstance returns anything but null.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.util.PeriodicalWakeUpReceiver;
import com.jalnetra.util.PersistantData;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.features.WearActions;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object does the work; the constructor stores itself as the instance, and the handlers it
 * registers use that object's fields.
 */
@ClassMetadata(clazz = 132002038934885661L, container = 132002038934885661L, user = true)
public class MessagesApi {
    /**
     * Null until the first constructor call, then the object built most recently.
     */
    @FieldMetadata(field = -3169327402696621384L)
    private static MessagesApi instance;
    @FieldMetadata(field = 3064917989610432816L)
    private Context context;
    /**
     * The same queue is passed to every phone action and data registration and is used by both
     * execute methods, so provider work from all of them goes through it.
     */
    @FieldMetadata(field = 2925002903116227768L)
    private ExecutionQueue queue;
    /**
     * Account id to provider. loadAccountProviders replaces the whole map; only
     * onAuthorizedAccount and removeAccount change it afterwards. Handlers and loaders look up the
     * id carried by their action or selector, so an id that is not here turns an action into a
     * no-op and makes a loader return null or an empty array.
     */
    @FieldMetadata(field = -443901658817594315L)
    private Map<String, AccountProvider> providers;

    @MethodMetadata(method = 1458387755478828867L)
    public static MessagesApi getInstance() {
        return instance;
    }

    /**
     * The constructor does all the work and sets the instance, so the new object needs no keeping
     * here. Each call registers everything again and replaces the instance.
     */
    @MethodMetadata(method = -7042749453656318751L)
    public static void init(Context context) {
        new MessagesApi(context);
    }

    /**
     * The queue is made first because every registration below takes it. The instance is set
     * before any handler can run, since the restore handler reaches this object through
     * getInstance.
     */
    @MethodMetadata(method = -6847390469085831L)
    public MessagesApi(Context context) {
        queue = new ExecutionQueue();
        instance = this;
        this.context = context;

        Log.d("MessagesApi", "init");

        // Each phone action handler below finds the provider by the account id in the action and
        // skips the action when no provider has that id.
        PhoneActions.register(context, queue, OpenOnPhoneAction.class, new PhoneActions.PhoneActionExecutor<OpenOnPhoneAction>() {
            @Override
            public void execute(String node, OpenOnPhoneAction action) throws Exception {
                AccountProvider accountProvider = providers.get(action.accountId);
                if (accountProvider != null) {
                    accountProvider.openConversationOnPhone(action.conversationId);
                }
            }
        });

        PhoneActions.register(context, queue, RemovePhoneNotificationsAction.class, new PhoneActions.PhoneActionExecutor<RemovePhoneNotificationsAction>() {
            @Override
            public void execute(String node, RemovePhoneNotificationsAction action) throws Exception {
                AccountProvider accountProvider = providers.get(action.accountId);
                if (accountProvider != null) {
                    accountProvider.removePhoneNotifications();
                }
            }
        });

        // The list is reloaded only when markMessagesAsRead returns true, so a request that
        // changed nothing sends no new list.
        PhoneActions.register(context, queue, MarkAsReadAction.class, new PhoneActions.PhoneActionExecutor<MarkAsReadAction>() {
            @Override
            public void execute(String node, MarkAsReadAction action) throws Exception {
                AccountProvider accountProvider = providers.get(action.accountId);
                if (accountProvider != null) {
                    if (accountProvider.markMessagesAsRead(action.messageIds)) {
                        reloadConversations(accountProvider);
                    }
                }
            }
        });

        // Removing messages always reloads the account's list, whether or not anything was
        // removed.
        PhoneActions.register(context, queue, RemoveMessagesAction.class, new PhoneActions.PhoneActionExecutor<RemoveMessagesAction>() {
            @Override
            public void execute(String node, RemoveMessagesAction action) throws Exception {
                AccountProvider accountProvider = providers.get(action.accountId);
                if (accountProvider != null) {
                    accountProvider.removeMessages(action.messageIds);
                    reloadConversations(accountProvider);
                }
            }
        });

        PhoneActions.register(context, queue, HideConversationAction.class, new PhoneActions.PhoneActionExecutor<HideConversationAction>() {
            @Override
            public void execute(String node, HideConversationAction action) throws Exception {
                AccountProvider accountProvider = providers.get(action.accountId);
                if (accountProvider != null) {
                    accountProvider.hideConversation(action.conversationId);
                    reloadConversations(accountProvider);
                }
            }
        });

        // This action carries no account id: it acts on every account, so every conversation list
        // is reloaded instead of one.
        PhoneActions.register(context, queue, RestoreHiddenConversationsAction.class, new PhoneActions.PhoneActionExecutor<RestoreHiddenConversationsAction>() {
            @Override
            public void execute(String node, RestoreHiddenConversationsAction action) throws Exception {
                // context here is the constructor's parameter, captured by the anonymous class.
                MessagesApi.getInstance().restoreHiddenConversations(context);
                reloadConversations();
            }
        });

        // The provider receives the message the watch built, with the watch's id, date and flags,
        // and the picture bytes, which are null unless the watch sent a file of its own.
        PhoneActions.register(context, queue, SendAction.class, new PhoneActions.PhoneActionExecutor<SendAction>() {
            @Override
            public void execute(String node, SendAction action) throws Exception {
                AccountProvider accountProvider = providers.get(action.accountId);
                if (accountProvider != null) {
                    accountProvider.sendMessage(action.conversationId, action.conversationAddress, action.message, action.sharedFileData);
                    reloadConversations(accountProvider);
                }
            }
        });

        // Builds one account per provider and sorts them by type, then by name, with
        // String.compareTo, so upper case sorts before lower case. Example: (type B, name x), (A,
        // y), (A, x) come out as (A, x), (A, y), (B, x), whatever the map order was.
        PhoneData.register(context, AccountsSelector.class, 50, Long.MAX_VALUE, queue, new PhoneData.PhoneDataLoader<AccountsSelector, ArrayList<ConversationAccount>>() {
            @Override
            public ArrayList<ConversationAccount> loadData(AccountsSelector selector, boolean allowEmpty) throws Exception {
                ArrayList<ConversationAccount> accounts = new ArrayList<>();

                for (AccountProvider provider : providers.values()) {
                    accounts.add(provider.getConversationAccount());
                }

                Collections.sort(accounts, new Comparator<ConversationAccount>() {
                    @Override
                    public int compare(ConversationAccount left, ConversationAccount right) {
                        int i = left.type.compareTo(right.type);
                        if (i != 0) {
                            return i;
                        }
                        return left.name.compareTo(right.name);
                    }
                });

                return accounts;
            }
        });

        // allowEmpty goes to the provider as its mustExist argument. An unknown account gives null
        // rather than an empty list.
        PhoneData.register(context, ConversationsSelector.class, 50, Long.MAX_VALUE, queue, new PhoneData.PhoneDataLoader<ConversationsSelector, ArrayList<Conversation>>() {
            @Override
            public ArrayList<Conversation> loadData(ConversationsSelector selector, boolean allowEmpty) throws Exception {
                AccountProvider accountProvider = providers.get(selector.accountId);
                if (accountProvider != null) {
                    return accountProvider.reloadConversations(allowEmpty);
                }
                return null;
            }
        });

        // Photo loaders share one rule: the provider's bytes when it has a photo; otherwise, also
        // for an unknown account, an empty array when allowEmpty is set and null when it is not.
        // The empty array is how a caller of getPhoto tells no photo from not loaded yet.
        PhoneData.register(context, ConversationPhotoSelector.class, 500, 1000 * 60 * 60, queue, new PhoneData.PhoneDataLoader<ConversationPhotoSelector, byte[]>() {
            @Override
            public byte[] loadData(ConversationPhotoSelector selector, boolean allowEmpty) throws Exception {
                AccountProvider accountProvider = providers.get(selector.accountId);
                if (accountProvider != null) {
                    byte[] photo = accountProvider.loadPhoto(selector.conversationAddress, selector.conversationPhotoId);
                    if (photo != null) {
                        return photo;
                    }
                }
                return allowEmpty ? new byte[0] : null;
            }
        });

        // Same rule as the conversation photo: an empty array when allowEmpty is set, otherwise null.
        PhoneData.register(context, MyPhotoSelector.class, 50, 1000 * 60 * 60, queue, new PhoneData.PhoneDataLoader<MyPhotoSelector, byte[]>() {
            @Override
            public byte[] loadData(MyPhotoSelector selector, boolean allowEmpty) throws Exception {
                AccountProvider accountProvider = providers.get(selector.accountId);
                if (accountProvider != null) {
                    byte[] photo = accountProvider.loadMyPhoto();
                    if (photo != null) {
                        return photo;
                    }
                }
                return allowEmpty ? new byte[0] : null;
            }
        });

        // The selector's max width and height go to the provider unchanged. Unlike the photo
        // loaders there is no empty form: no provider or no message gives null whatever allowEmpty
        // is.
        PhoneData.register(context, ConversationMultimediaMessageSelector.class, 0, 0, queue, new PhoneData.PhoneDataLoader<ConversationMultimediaMessageSelector, ConversationMultimediaMessage>() {
            @Override
            public ConversationMultimediaMessage loadData(ConversationMultimediaMessageSelector conversationMultimediaMessageSelector, boolean allowEmpty) throws Exception {
                AccountProvider accountProvider = providers.get(conversationMultimediaMessageSelector.accountId);
                if (accountProvider != null) {
                    ConversationMultimediaMessage message = accountProvider.loadMultimediaMessage(conversationMultimediaMessageSelector.messageId, conversationMultimediaMessageSelector.maxImageWidth, conversationMultimediaMessageSelector.maxImageHeight);
                    if (message != null) {
                        return message;
                    }
                }
                return null;
            }
        });

        // Watch side: each new conversation list of an account updates the cards, compared with
        // the list before it.
        com.jalnetra.wearlibrary.wear.features.PhoneData.addListener(context, ConversationsSelector.class, new com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataListener<ConversationsSelector, ArrayList<Conversation>>() {
            @Override
            public void onDataChanged(ConversationsSelector selector, ArrayList<Conversation> previous, ArrayList<Conversation> data) {
                // previous can be the list from before this account's last answer, and data the
                // one just received; both go to MessageNotifications unchanged.
                MessageNotifications.updateNotifications(context, previous, data);
            }
        });

        // The phone's notifications of the account went, so the cards of its conversations go.
        com.jalnetra.wearlibrary.wear.features.WearActions.register(context, RemoveWatchNotificationsAction.class, new com.jalnetra.wearlibrary.wear.features.WearActions.WearActionExecutor<RemoveWatchNotificationsAction>() {
            @Override
            public void execute(String node, RemoveWatchNotificationsAction action) throws Exception {
                // The private overload gives an empty list when the watch holds nothing for the
                // account, so then no card is removed.
                for (Conversation conversation : getKnownConversations(action.accountId)) {
                    MessageNotifications.remove(context, conversation.id);
                }
            }
        });

        // Posts the card of every conversation the watch knows, without vibration.
        com.jalnetra.wearlibrary.wear.features.WearActions.register(context, ShowDemoCardsAction.class, new com.jalnetra.wearlibrary.wear.features.WearActions.WearActionExecutor<ShowDemoCardsAction>() {
            @Override
            public void execute(String node, ShowDemoCardsAction action) throws Exception {
                // Null while the watch holds no account list; an account with no conversations
                // adds nothing.
                ArrayList<Conversation> conversations = getKnownConversations();
                if (conversations != null) {
                    for (Conversation conversation : conversations) {
                        // The photo passed may be null when not loaded yet or empty when there is
                        // none, the same states getPhoto reports.
                        MessageNotifications.add(context, getPhoto(conversation), conversation, conversation.messages, false);
                    }
                }
            }
        });

        // Providers are loaded only after all registrations are in place, and each is then asked
        // for a fresh conversation list by reloading its own selector.
        loadAccountProviders();

        for (AccountProvider provider : providers.values()) {
            reloadConversations(provider);
        }

        // The watch asks for the accounts at start, so the complications and the demo cards know
        // them before the conversation list is opened.
        queryPhone(new AccountsSelector(), null);

        // Listening starts last, once the providers exist, because startListening goes through
        // every provider in the map.
        keepListening(context);
    }

    /**
     * Calls startListening now and again on each onRunning callback of the periodical wake-up,
     * with 1000 * 60 * 2 = 120,000 as its interval argument. Each provider therefore receives
     * startListening many times and has to accept repeated calls.
     */
    @MethodMetadata(method = -30307437407314325L)
    private void keepListening(Context context) {
        startListening();

        PeriodicalWakeUpReceiver.start(context, 1000 * 60 * 2, new PeriodicalWakeUpReceiver.OnRunningListener() {
            @Override
            public void onRunning() {
                Log.d("MessagesApi", "running");
                startListening();
            }
        });
    }

    /**
     * Reloads the one selector for the account list; the selector has no fields, so each new
     * instance names the same data.
     */
    @MethodMetadata(method = 4030376779971980915L)
    private void reloadAccounts() {
        PhoneData.reload(context, new AccountsSelector());
    }

    /**
     * Reloads by class rather than by instance, covering the conversation lists of every account
     * id at once.
     */
    @MethodMetadata(method = 1654060123206731695L)
    protected void reloadConversations() {
        PhoneData.reload(context, ConversationsSelector.class);
    }

    /**
     * Reloads only the selector whose accountId is this provider's account id.
     */
    @MethodMetadata(method = -4948869661820859915L)
    protected void reloadConversations(AccountProvider provider) {
        ConversationsSelector selector = new ConversationsSelector();
        selector.accountId = provider.getConversationAccount().id;
        PhoneData.reload(context, selector);
    }

    /**
     * startListening is posted for every provider; see execute(AccountRequest).
     */
    @MethodMetadata(method = 312719512836728613L)
    private void startListening() {
        execute(new AccountRequest() {
            @Override
            public void run(AccountProvider accountProvider) throws IOException {
                accountProvider.startListening();
            }
        });
    }

    /**
     * Rebuilds the provider map from the "Accounts" store. The format matches
     * saveAccountProviders: a true boolean before each account, then its id, name and type as UTF
     * strings, and a false boolean after the last one. A default SMS provider is added only when
     * load returns false, so a store holding zero accounts stays empty.
     */
    @MethodMetadata(method = 782818744929497251L)
    private void loadAccountProviders() {
        // A new map, so a repeat call replaces the providers instead of adding to them.
        providers = new HashMap<>();

        boolean loaded = PersistantData.load(context, "Accounts", new PersistantData.LoadCallback() {
            @Override
            public void load(ObjectInputStream in) throws IOException {
                // Reads records until the false marker that saveAccountProviders writes last.
                while (in.readBoolean()) {
                    ConversationAccount account = new ConversationAccount();
                    account.id = in.readUTF();
                    account.name = in.readUTF();
                    account.type = in.readUTF();

                    AccountProvider accountProvider;

                    // "Sms" gets the SMS provider. One stored type is built under a different type
                    // name and takes that name's app id; every other type keeps its own name, and
                    // getAppId returns null for a type it does not list.
                    switch (account.type) {
                        case "Sms":
                            accountProvider = new SmsAccountProvider(context, MessagesApi.this, account.type, account);
                            break;
                        case "Google":
                            accountProvider = new ExternalAppAccountProvider(context, MessagesApi.this, "Hangouts", account, getAppId("Hangouts"));
                            break;
                        default:
                            accountProvider = new ExternalAppAccountProvider(context, MessagesApi.this, account.type, account, getAppId(account.type));
                    }

                    // A repeated id in the store keeps the last provider read for it.
                    providers.put(account.id, accountProvider);
                }
            }
        });

        // The default SMS provider gets a null account, so its id comes from the provider itself,
        // which is why it is keyed by getConversationAccount().id.
        if (!loaded && SmsAccountProvider.isSupported(context)) {
            SmsAccountProvider smsAccountProvider = new SmsAccountProvider(context, this, "Sms", null);
            providers.put(smsAccountProvider.getConversationAccount().id, smsAccountProvider);
        }
    }

    /**
     * Fixed table from a type name to an app package id. Matching is exact and case-sensitive; any
     * other name, "Sms" included, gives null.
     */
    @MethodMetadata(method = 327412308389854632L)
    public static String getAppId(String type) {
        switch (type) {
            case "Hangouts":
                return "com.google.android.talk";
            case "Facebook":
                return "com.facebook.orca";
            case "Slack":
                return "com.Slack";
            case "WhatsApp":
                return "com.whatsapp";
            case "Telegram":
                return "org.telegram.messenger";
            case "Viber":
                return "com.viber.voip";
            case "THREEMA":
                return "ch.threema.app";
            case "Kakao":
                return "com.kakao.talk";
            case "Line":
                return "jp.naver.line.android";
            case "Signal":
                return "org.thoughtcrime.securesms";
            case "Allo":
                return "com.google.android.apps.fireball";
            case "Vk":
                return "com.vkontakte.android";
            case "NextPlus":
                return "me.nextplus.smsfreetext.phonecalls";
        }
        return null;
    }

    /**
     * Offers an unsaved provider, with a null account, for each type that can still be added: SMS
     * when supported and not present, then each type of the array whose app is supported and of
     * which no provider has that type. None is put in the map here; one joins it through
     * onAuthorizedAccount.
     */
    @MethodMetadata(method = -756920226365382968L)
    public List<AccountProvider> getAddableAccountProviders() {
        List<AccountProvider> list = new ArrayList<>();
        if (SmsAccountProvider.isSupported(context) && !hasAccount("Sms")) {
            list.add(new SmsAccountProvider(context, this, "Sms", null));
        }
        // The order of this array is the order of the list returned after the SMS entry.
        for (String type : new String[]{"WhatsApp", "Facebook", "Hangouts", "Telegram", "Viber", "THREEMA", "Line", "Kakao", "Signal", "Slack", "NextPlus", "Allo", "Vk"}) {
            if (ExternalAppAccountProvider.isSupported(context, getAppId(type)) && !hasAccount(type)) {
                list.add(new ExternalAppAccountProvider(context, this, type, null, getAppId(type)));
            }
        }
        return list;
    }

    /**
     * Ignores a provider whose account id is already in the map. Otherwise the order is: add,
     * save, tell the watch about the new account list, reload its conversations, and only then
     * post startListening to the queue.
     */
    @MethodMetadata(method = 3145247580552524757L)
    protected void onAuthorizedAccount(final AccountProvider provider) {
        if (!providers.containsKey(provider.getConversationAccount().id)) {
            providers.put(provider.getConversationAccount().id, provider);
            saveAccountProviders();
            reloadAccounts();
            reloadConversations(provider);

            queue.post(new Runnable() {
                @Override
                public void run() {
                    provider.startListening();
                }
            });
        }
    }

    /**
     * Writes each provider's account as a true boolean followed by id, name and type, then a
     * single false. writeUTF throws on null, so each saved account needs all three strings set.
     */
    @MethodMetadata(method = 6064994766374827744L)
    private void saveAccountProviders() {
        PersistantData.save(context, "Accounts", new PersistantData.SaveCallback() {
            @Override
            public void save(ObjectOutputStream out) throws IOException {
                for (AccountProvider provider : providers.values()) {
                    ConversationAccount account = provider.getConversationAccount();
                    out.writeBoolean(true);
                    out.writeUTF(account.id);
                    out.writeUTF(account.name);
                    out.writeUTF(account.type);
                }
                out.writeBoolean(false);
            }
        });
    }

    /**
     * Only builds the value object; nothing is added to the map or saved.
     */
    @MethodMetadata(method = -295646404679593737L)
    public ConversationAccount createAccount(String name, String id, String type) {
        ConversationAccount account = new ConversationAccount();
        account.id = id;
        account.name = name;
        account.type = type;
        return account;
    }

    /**
     * True when there is no account, or exactly one and its type is "Sms". Example: one SMS
     * account gives true; that one plus any other gives false, because the size is 2.
     */
    @MethodMetadata(method = -481975002820015920L)
    public boolean shouldAddAccountOnStart() {
        if (providers.size() == 0) {
            return true;
        } else if (providers.size() == 1) {
            for (AccountProvider provider : providers.values()) {
                if (provider.getType().equals("Sms")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by the provider's type, not by account id, so one provider of a type is enough to
     * make it count as added.
     */
    @MethodMetadata(method = 1785940568522585995L)
    private boolean hasAccount(String type) {
        for (AccountProvider provider : providers.values()) {
            if (provider.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * shutdown is posted to the queue under the provider's lock, while the removal, the save and
     * the account reload happen at once, so by the time shutdown runs the provider is no longer in
     * the map. An id with no provider still leads to a save and a reload.
     */
    @MethodMetadata(method = 957649725540632592L)
    public void removeAccount(final ConversationAccount account) {
        AccountProvider provider = providers.get(account.id);
        if (provider != null) {
            execute(provider, new AccountRequest() {
                @Override
                public void run(AccountProvider accountProvider) throws IOException {
                    accountProvider.shutdown();
                }
            });
        }

        providers.remove(account.id);
        saveAccountProviders();
        reloadAccounts();
    }

    /**
     * Phone-side query; the watch-side overload differs only in its callback type.
     */
    @MethodMetadata(method = 1829709024474862256L)
    public void queryAccounts(PhoneData.PhoneDataCallback<ArrayList<ConversationAccount>> callback) {
        PhoneData.query(context, new AccountsSelector(), callback);
    }

    /**
     * The empty list is passed as the default that PhoneData.get can return when it has no data.
     */
    @MethodMetadata(method = -2636439557570357184L)
    public List<ConversationAccount> getAccounts() {
        return PhoneData.get(context, new AccountsSelector(), new ArrayList<ConversationAccount>());
    }

    /**
     * Returns the first SMS provider in the map's iteration order, or null when there is none.
     */
    @MethodMetadata(method = -4384996550829819415L)
    public SmsAccountProvider getSmsAccountProvider() {
        for (AccountProvider provider : providers.values()) {
            if (provider instanceof SmsAccountProvider) {
                return (SmsAccountProvider) provider;
            }
        }

        return null;
    }

    /**
     * Every provider sees every notification and is left to decide whether the notification is its
     * own.
     */
    @MethodMetadata(method = -2315284818045211760L)
    public void onPhoneNotificationAdded(final StatusBarNotification sbn) {
        execute(new AccountRequest() {
            @Override
            public void run(AccountProvider accountProvider) throws IOException {
                accountProvider.onPhoneNotificationAdded(sbn);
            }
        });
    }

    /**
     * Same fan-out as onPhoneNotificationAdded.
     */
    @MethodMetadata(method = 4352899623687556368L)
    protected void onPhoneNotificationRemoved(final StatusBarNotification sbn) {
        execute(new AccountRequest() {
            @Override
            public void run(AccountProvider accountProvider) throws IOException {
                accountProvider.onPhoneNotificationRemoved(sbn);
            }
        });
    }

    /**
     * Sent to the watch, where the RemoveWatchNotificationsAction executor removes the cards of
     * this account's known conversations.
     */
    @MethodMetadata(method = -2409206779853118585L)
    public void removeWatchNotifications(String accountId) {
        RemoveWatchNotificationsAction action = new RemoveWatchNotificationsAction();
        action.accountId = accountId;
        WearActions.execute(context, action);
    }

    /**
     * Sent to the watch, whose executor posts a card for each conversation it knows.
     */
    @MethodMetadata(method = 1093356473224692201L)
    public void showDemoCards() {
        WearActions.execute(context, new ShowDemoCardsAction());
    }

    /**
     * Runs the request later on the queue while holding the provider's lock, so it does not
     * overlap another locked request on that provider. Exceptions are printed and dropped, so the
     * caller never learns of a failure and the queue moves on.
     */
    @MethodMetadata(method = 961162445232636900L)
    private void execute(final AccountProvider provider, final AccountRequest request) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (provider) {
                        request.run(provider);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the request for every provider in one queued task. The values are copied first, so map
     * changes made during the loop do not disturb it, and each provider has its own try block, so
     * one failure does not skip the rest.
     */
    @MethodMetadata(method = 62985920163042600L)
    private void execute(final AccountRequest request) {
        queue.post(new Runnable() {
            @Override
            public void run() {
                for (AccountProvider provider : new ArrayList<>(providers.values())) {
                    try {
                        synchronized (provider) {
                            request.run(provider);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the phone data for the account list and, when it arrives, tells each listed account's
     * provider to restore its hidden conversations. The context given is the one the callback
     * reports.
     */
    @MethodMetadata(method = 2729427902647458311L)
    public void restoreHiddenConversations(Context context) {
        queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<ConversationAccount>>() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onDataReceived(ArrayList<ConversationAccount> conversationAccounts) {
                for (ConversationAccount account : conversationAccounts) {
                    AccountProvider accountProvider = providers.get(account.id);
                    accountProvider.restoreHiddenConversations();
                }
            }
        });
    }

    /**
     * The photo the watch has of the conversation: null when not loaded yet, empty when there is
     * none.
     */
    public byte[] getPhoto(Conversation conversation) {
        return getFromPhone(photoSelector(conversation));
    }

    /**
     * Passes the caller's callback through, so the answer reaches it as well as being held by the
     * watch.
     */
    public void queryPhoto(Conversation conversation, com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback<byte[]> callback) {
        queryPhone(photoSelector(conversation), callback);
    }

    /**
     * Asks for the photo ahead, so that getPhoto has it later.
     */
    public void queryPhoto(Conversation conversation) {
        queryPhone(photoSelector(conversation), null);
    }

    /**
     * The account's own photo the watch has, with the states of getPhoto.
     */
    public byte[] getMyPhoto(ConversationAccount account) {
        return getFromPhone(myPhotoSelector(account));
    }

    /**
     * Asks ahead with no callback; getMyPhoto reads the answer later.
     */
    public void queryMyPhoto(ConversationAccount account) {
        queryPhone(myPhotoSelector(account), null);
    }

    /**
     * Watch-side query of the account list, the same one the constructor requests at start.
     */
    public void queryAccounts(com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback<ArrayList<ConversationAccount>> callback) {
        queryPhone(new AccountsSelector(), callback);
    }

    /**
     * Any account id can be asked for; the phone loader answers null for an id it does not have.
     */
    public void queryConversations(String accountId, com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback<ArrayList<Conversation>> callback) {
        queryPhone(conversationsSelector(accountId), callback);
    }

    /**
     * The width and height travel in the selector and reach the provider's loadMultimediaMessage
     * unchanged.
     */
    public void queryMultiMediaMessage(Conversation conversation, ConversationMessage message, int maxWidth, int maxHeight, com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback<ConversationMultimediaMessage> callback) {
        ConversationMultimediaMessageSelector selector = new ConversationMultimediaMessageSelector();
        selector.accountId = conversation.account.id;
        selector.messageId = message.id;
        selector.maxImageWidth = maxWidth;
        selector.maxImageHeight = maxHeight;
        queryPhone(selector, callback);
    }

    /**
     * Has the phone load again the accounts and the conversations of each account the watch
     * knows. New answers reach the kept query callbacks.
     */
    public void reloadData() {
        // The conversation reloads use the account list the watch holds when this line runs.
        com.jalnetra.wearlibrary.wear.features.PhoneData.reload(context, new AccountsSelector());
        ArrayList<ConversationAccount> accounts = getFromPhone(new AccountsSelector());
        if (accounts != null) {
            for (ConversationAccount account : accounts) {
                com.jalnetra.wearlibrary.wear.features.PhoneData.reload(context, conversationsSelector(account.id));
            }
        }
    }

    /**
     * Marks the conversation's unread messages read on the phone. Nothing is sent when none is
     * unread.
     */
    public void markAsRead(Conversation conversation) {
        // Example: messages with read flags true, false, false give the ids of the second and
        // third messages.
        MarkAsReadAction action = new MarkAsReadAction();
        action.accountId = conversation.account.id;
        action.messageIds = new ArrayList<>();
        for (ConversationMessage message : conversation.messages) {
            if (!message.read) {
                action.messageIds.add(message.id);
            }
        }
        if (!action.messageIds.isEmpty()) {
            executeOnPhone(action, null);
        }
    }

    /**
     * Acts on every notification of the account, not only those of this conversation.
     */
    public void removePhoneNotifications(Conversation conversation) {
        RemovePhoneNotificationsAction action = new RemovePhoneNotificationsAction();
        action.accountId = conversation.account.id;
        executeOnPhone(action, null);
    }

    /**
     * The ids are sent as given; the phone reloads the account's list after removing them.
     */
    public void removeMessages(Conversation conversation, List<String> messageIds) {
        RemoveMessagesAction action = new RemoveMessagesAction();
        action.accountId = conversation.account.id;
        action.messageIds = messageIds;
        executeOnPhone(action, null);
    }

    /**
     * The conversation id goes to the provider, which opens it on the phone.
     */
    public void openConversationOnPhone(Conversation conversation) {
        OpenOnPhoneAction action = new OpenOnPhoneAction();
        action.accountId = conversation.account.id;
        action.conversationId = conversation.id;
        executeOnPhone(action, null);
    }

    /**
     * The phone reloads the account's list once the conversation is hidden.
     */
    public void hideConversation(Conversation conversation) {
        HideConversationAction action = new HideConversationAction();
        action.accountId = conversation.account.id;
        action.conversationId = conversation.id;
        executeOnPhone(action, null);
    }

    /**
     * Asks the phone to show the hidden conversations of every account again.
     */
    public void restoreHiddenConversations() {
        executeOnPhone(new RestoreHiddenConversationsAction(), null);
    }

    /**
     * Sends the text; the phone's answer reaches the callback.
     */
    public void sendMessage(Conversation conversation, String text, com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback callback) {
        // The message id becomes "sent" followed by the current time in milliseconds.
        executeOnPhone(sendAction(conversation, "sent", text), callback);
    }

    /**
     * Sends a picture as an MMS: a file of the watch (streamUri, whose bytes are read here and go
     * along) or a file on the phone (phoneFileUri, which the phone reads).
     */
    public void sendMultimediaMessage(Conversation conversation, Uri phoneFileUri, Uri streamUri, com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback callback) {
        // The message text is the fixed marker "$$mms$$", and the id prefix "sentMMS" keeps these
        // ids apart from the ids of text messages.
        SendAction action = sendAction(conversation, "sentMMS", "$$mms$$");
        if (streamUri != null) {
            action.message.attachedFileUri = streamUri.toString();
            // The whole stream is read into memory here. A read error goes to callback.onFail and
            // nothing is sent, so a non-null callback is needed on that path.
            try (InputStream in = context.getContentResolver().openInputStream(streamUri)) {
                action.sharedFileData = in.readAllBytes();
            } catch (IOException e) {
                callback.onFail(e.toString());
                return;
            }
        } else {
            // With no stream, phoneFileUri must be set; only its string travels and sharedFileData
            // stays null.
            action.message.attachedFileUri = phoneFileUri.toString();
        }
        executeOnPhone(action, callback);
    }

    /**
     * All accounts' conversations in one list, the newest last message first. Conversations
     * without messages keep their order at the end.
     */
    public static ArrayList<Conversation> makeList(ArrayList<ConversationAccount> accounts, Map<String, ArrayList<Conversation>> accountConversations) {
        // Gathers conversations in the order of accounts, then sorts by last message date, newest
        // first. Collections.sort is stable, so equal dates keep the account order. Example: last
        // dates 5, 0 and 9 come out as 9, 5, 0. An account missing from the map adds nothing.
        ArrayList<Conversation> list = new ArrayList<>();
        for (ConversationAccount account : accounts) {
            ArrayList<Conversation> conversations = accountConversations.get(account.id);
            if (conversations != null) {
                list.addAll(conversations);
            }
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation left, Conversation right) {
                // right before left turns the ascending Long.compare into newest first.
                return Long.compare(lastMessageDate(right), lastMessageDate(left));
            }
        });
        return list;
    }

    /**
     * Only the SMS account sends pictures, as MMS.
     */
    public static boolean canSendPicture(Conversation conversation) {
        // Written as a constant's equals, so a null type gives false.
        return "Sms".equals(conversation.account.type);
    }

    /**
     * 0 for an empty conversation puts it after any dated one. The date of the last element is
     * taken as the newest, so the list has to be kept oldest first.
     */
    private static long lastMessageDate(Conversation conversation) {
        return conversation.messages.isEmpty() ? 0 : conversation.messages.get(conversation.messages.size() - 1).date;
    }

    /**
     * The watch's last known conversations of all the accounts it knows, or null while it knows no
     * accounts.
     */
    public ArrayList<Conversation> getKnownConversations() {
        // The account list decides which conversation lists are read, so a list held for an
        // account no longer listed is left out.
        ArrayList<ConversationAccount> accounts = getFromPhone(new AccountsSelector());
        if (accounts == null) {
            return null;
        }
        ArrayList<Conversation> conversations = new ArrayList<>();
        for (ConversationAccount account : accounts) {
            conversations.addAll(getKnownConversations(account.id));
        }
        return conversations;
    }

    /**
     * The watch's last known conversations of the account, or an empty list.
     */
    private ArrayList<Conversation> getKnownConversations(String accountId) {
        // Replaces null, meaning the watch holds nothing for the account, with an empty list.
        ArrayList<Conversation> conversations = getFromPhone(conversationsSelector(accountId));
        return conversations != null ? conversations : new ArrayList<Conversation>();
    }

    /**
     * A message from me, read, dated now, with an id that starts with idPrefix.
     */
    private SendAction sendAction(Conversation conversation, String idPrefix, String text) {
        // The watch builds the message itself as read and from me, so both the id and the date
        // come from this one clock reading.
        ConversationMessage message = new ConversationMessage();
        message.date = System.currentTimeMillis();
        message.id = idPrefix + message.date;
        message.message = text;
        message.fromMe = true;
        message.read = true;
        SendAction action = new SendAction();
        action.accountId = conversation.account.id;
        action.conversationId = conversation.id;
        action.conversationAddress = conversation.address;
        action.message = message;
        return action;
    }

    /**
     * The address and photo id go along so the provider can load the photo without looking the
     * conversation up.
     */
    private static ConversationPhotoSelector photoSelector(Conversation conversation) {
        ConversationPhotoSelector selector = new ConversationPhotoSelector();
        selector.accountId = conversation.account.id;
        selector.conversationAddress = conversation.address;
        selector.conversationPhotoId = conversation.photoId;
        return selector;
    }

    /**
     * The account id is the only key of this selector.
     */
    private static MyPhotoSelector myPhotoSelector(ConversationAccount account) {
        MyPhotoSelector selector = new MyPhotoSelector();
        selector.accountId = account.id;
        return selector;
    }

    /**
     * One selector per account; reloadData and queryConversations rely on equal ids naming the
     * same data.
     */
    private static ConversationsSelector conversationsSelector(String accountId) {
        ConversationsSelector selector = new ConversationsSelector();
        selector.accountId = accountId;
        return selector;
    }

    /**
     * Reads what the watch holds for the selector. T is not checked here, so a selector read as
     * the wrong type fails with a ClassCastException where the caller uses the result.
     */
    private <T> T getFromPhone(Serializable selector) {
        return com.jalnetra.wearlibrary.wear.features.PhoneData.get(context, selector);
    }

    /**
     * callback can be null, which is how the queryPhoto and queryMyPhoto variants ask only to have
     * the answer held for later.
     */
    private <T> void queryPhone(Serializable selector, com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback<T> callback) {
        com.jalnetra.wearlibrary.wear.features.PhoneData.query(context, selector, callback);
    }

    /**
     * callback can be null; the actions other than sending pass null.
     */
    private void executeOnPhone(Serializable action, com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback callback) {
        com.jalnetra.wearlibrary.wear.features.PhoneActions.execute(context, action, callback);
    }

    /**
     * Has no fields: its class alone selects the executor that the constructor registers.
     */
    @ClassMetadata(clazz = 2848325528072814064L, container = 2848325528072814064L, user = true)
    public static class ShowDemoCardsAction implements Serializable {
    }

    /**
     * One call into a provider. execute runs it on the queue under the provider's lock and prints
     * any exception it throws.
     */
    @ClassMetadata(clazz = -640661491656834519L, container = -640661491656834519L, user = true)
    private interface AccountRequest {
        @MethodMetadata(method = 1393268743549130240L)
        void run(AccountProvider accountProvider) throws IOException;
    }

    /**
     * The map keys providers by getConversationAccount().id, which must stay the same while the
     * provider is in the map; hasAccount and shouldAddAccountOnStart compare getType.
     */
    @ClassMetadata(clazz = -957991335430507749L, container = -957991335430507749L, user = true)
    public interface AccountProvider {
        @MethodMetadata(method = 98159498272930671L)
        ConversationAccount getConversationAccount();

        @MethodMetadata(method = 2489387402958825877L)
        String getType();

        @MethodMetadata(method = 1421112229333750737L)
        void onAddAccount(Activity activity);

        @MethodMetadata(method = 256877617636742544L)
        void startListening();

        @MethodMetadata(method = 2448618869014051925L)
        void shutdown();

        /**
         * Receives the loader's allowEmpty flag.
         */
        @MethodMetadata(method = 1631382996973471653L)
        ArrayList<Conversation> reloadConversations(boolean mustExist) throws IOException;

        @MethodMetadata(method = 1101825932296649943L)
        void onPhoneNotificationAdded(StatusBarNotification sbn);

        @MethodMetadata(method = 475963494040882935L)
        void onPhoneNotificationRemoved(StatusBarNotification sbn);

        /**
         * sharedFile is null unless the watch sent the bytes of its own file.
         */
        @MethodMetadata(method = 1304449581207602844L)
        void sendMessage(String conversationId, String conversationAddress, ConversationMessage message, byte[] sharedFile) throws IOException, PhoneActions.PhoneActionException;

        @MethodMetadata(method = 2332406596195680565L)
        byte[] loadPhoto(String conversationAddress, String conversationPhotoId);

        @MethodMetadata(method = -4616786424981327405L)
        byte[] loadMyPhoto();

        @MethodMetadata(method = 1706424390459207039L)
        void openConversationOnPhone(String id);

        @MethodMetadata(method = -310199244378245553L)
        void removePhoneNotifications();

        /**
         * Returning true makes the phone reload the account's conversation list.
         */
        @MethodMetadata(method = 2008954517817271860L)
        boolean markMessagesAsRead(List<String> messageIds);

        @MethodMetadata(method = -2852185686372726787L)
        void removeMessages(List<String> messageIds);

        @MethodMetadata(method = 2233200447899975520L)
        void hideConversation(String conversationId);

        @MethodMetadata(method = -1304611252861043735L)
        void restoreHiddenConversations();

        @MethodMetadata(method = -674238446514809463L)
        ConversationMultimediaMessage loadMultimediaMessage(String messageId, int width, int height) throws IOException;
    }

    /**
     * messageIds holds only the messages the watch had as unread.
     */
    @ClassMetadata(clazz = 2036717831481011968L, container = 2036717831481011968L, user = true)
    public static class MarkAsReadAction implements Serializable {
        @FieldMetadata(field = 367236601293049711L)
        public String accountId;
        @FieldMetadata(field = -701707333057580928L)
        public List<String> messageIds;
    }

    @ClassMetadata(clazz = -1474907355793295565L, container = -1474907355793295565L, user = true)
    public static class RemoveMessagesAction implements Serializable {
        @FieldMetadata(field = -2724620055309187560L)
        public String accountId;
        @FieldMetadata(field = 3842808383657243925L)
        public List<String> messageIds;
    }

    @ClassMetadata(clazz = -7024657003540707096L, container = -7024657003540707096L, user = true)
    public static class HideConversationAction implements Serializable {
        @FieldMetadata(field = -1379230273387688904L)
        public String accountId;
        @FieldMetadata(field = -3405597556066142388L)
        public String conversationId;
    }

    @ClassMetadata(clazz = -4509289220695819725L, container = -4509289220695819725L, user = true)
    public static class RestoreHiddenConversationsAction implements Serializable {
    }

    /**
     * Result of loadMultimediaMessage, sent back to the watch as it is.
     */
    @ClassMetadata(clazz = -243569864714409484L, container = -243569864714409484L, user = true)
    public static class ConversationMultimediaMessage implements Serializable {
        @FieldMetadata(field = 2415054254805053664L)
        public byte[] data;
        @FieldMetadata(field = 2436062021612214205L)
        public String path;
    }

    /**
     * The max sizes come from the watch caller and go to the provider as its width and height
     * arguments.
     */
    @ClassMetadata(clazz = 2840379047779022225L, container = 2840379047779022225L, user = true)
    public static class ConversationMultimediaMessageSelector implements Serializable {
        @FieldMetadata(field = 98378321838344227L)
        public String accountId;
        @FieldMetadata(field = -1550332407776353971L)
        public String messageId;
        @FieldMetadata(field = 889773339483068404L)
        public int maxImageWidth;
        @FieldMetadata(field = 5485962516431569961L)
        public int maxImageHeight;
    }

    /**
     * Built by openConversationOnPhone from a conversation and its account.
     */
    @ClassMetadata(clazz = -2247135421377480720L, container = -2247135421377480720L, user = true)
    public static class OpenOnPhoneAction implements Serializable {
        @FieldMetadata(field = 2236285746430144143L)
        public String accountId;
        @FieldMetadata(field = -521453334426595497L)
        public String conversationId;
    }

    @ClassMetadata(clazz = -2203786350806022643L, container = -2203786350806022643L, user = true)
    public static class RemovePhoneNotificationsAction implements Serializable {
        @FieldMetadata(field = 3248494810530940664L)
        public String accountId;
    }

    /**
     * Sent from the phone to the watch, unlike the other actions, which go from the watch to the
     * phone.
     */
    @ClassMetadata(clazz = 3577900555393027760L, container = 3577900555393027760L, user = true)
    public static class RemoveWatchNotificationsAction implements Serializable {
        @FieldMetadata(field = 3794229244995368237L)
        public String accountId;
    }

    /**
     * The account id is the only key of this selector.
     */
    @ClassMetadata(clazz = -43605171881793648L, container = -43605171881793648L, user = true)
    public static class MyPhotoSelector implements Serializable {
        @FieldMetadata(field = -2662798988345859472L)
        public String accountId;
    }

    /**
     * Built by photoSelector from a conversation and its account.
     */
    @ClassMetadata(clazz = 43436314494596305L, container = 43436314494596305L, user = true)
    public static class ConversationPhotoSelector implements Serializable {
        @FieldMetadata(field = -637340563636221887L)
        public String accountId;
        @FieldMetadata(field = 4560289489731588756L)
        public String conversationAddress;
        @FieldMetadata(field = 4360486386269213715L)
        public String conversationPhotoId;
    }

    /**
     * reloadConversations() reloads every instance of this class at once;
     * reloadConversations(provider) reloads the one with that provider's account id.
     */
    @ClassMetadata(clazz = 5478951638240701816L, container = 5478951638240701816L, user = true)
    public static class ConversationsSelector implements Serializable {
        @FieldMetadata(field = -323314594102505981L)
        public String accountId;
    }

    /**
     * No fields, so every instance selects the same account list.
     */
    @ClassMetadata(clazz = 1514216929606398992L, container = 1514216929606398992L, user = true)
    public static class AccountsSelector implements Serializable {
    }

    /**
     * id, name and type are all that is saved per account; id is the key in the provider map and
     * in every action and selector.
     */
    @ClassMetadata(clazz = 460944224128277175L, container = 460944224128277175L, user = true)
    public static class ConversationAccount implements Serializable {
        @FieldMetadata(field = 296437515917516376L)
        public String id;
        @FieldMetadata(field = 628071295763171504L)
        public String name;
        @FieldMetadata(field = 639753715392976151L)
        public String type;
    }

    /**
     * Carries its account, so each action built from a conversation takes the account id from
     * here.
     */
    @ClassMetadata(clazz = -4346937232048388232L, container = -4346937232048388232L, user = true)
    public static class Conversation implements Serializable {
        @FieldMetadata(field = 1806489162718124116L)
        public ConversationAccount account;
        @FieldMetadata(field = -2498966557623868280L)
        public String id;
        @FieldMetadata(field = -2375435212417573224L)
        public String name;
        @FieldMetadata(field = 3411707832891684825L)
        public String address;
        @FieldMetadata(field = 3329783092934271904L)
        public String photoId;
        @FieldMetadata(field = -1078274245505234232L)
        public String snippet;
        @FieldMetadata(field = -3735780921929767765L)
        public List<ConversationMessage> messages;
        @FieldMetadata(field = -2652908844363803064L)
        public boolean isMuted;
        @FieldMetadata(field = -1018515471849783669L)
        public boolean canReply;

        /**
         * Strings default to empty and messages to an empty list, so the photo selector and
         * lastMessageDate find values; id and snippet stay null and canReply stays false.
         */
        @MethodMetadata(method = -3436600333032655292L)
        public Conversation() {
            name = "";
            address = "";
            photoId = "";
            messages = new ArrayList<>();
            isMuted = false;
        }
    }

    /**
     * date is in milliseconds when sendAction builds the message; markAsRead sends the id of each
     * message whose read is false.
     */
    @ClassMetadata(clazz = 4238091873683941625L, container = 4238091873683941625L, user = true)
    public static class ConversationMessage implements Serializable {
        @FieldMetadata(field = -239589688110798285L)
        public String id;
        @FieldMetadata(field = 507927169900914757L)
        public String message;
        @FieldMetadata(field = -879417776333586504L)
        public boolean fromMe;
        @FieldMetadata(field = 2416984148592683136L)
        public long date;
        @FieldMetadata(field = 2437568032517798784L)
        public boolean read;
        @FieldMetadata(field = -3186679537833187504L)
        public String attachedFileUri;
    }

    /**
     * conversationId and conversationAddress both come from the conversation, and sharedFileData
     * is set only when a picture is sent from a file of the watch.
     */
    @ClassMetadata(clazz = 3989412061696785423L, container = 3989412061696785423L, user = true)
    public static class SendAction implements Serializable {
        @FieldMetadata(field = 1193439964056931536L)
        public String accountId;
        @FieldMetadata(field = -6009775608607838397L)
        public String conversationAddress;
        @FieldMetadata(field = -45410347734654000L)
        public String conversationId;
        @FieldMetadata(field = 215452175578854729L)
        public ConversationMessage message;
        @FieldMetadata(field = 3954024342669804507L)
        public byte[] sharedFileData;
    }
}
