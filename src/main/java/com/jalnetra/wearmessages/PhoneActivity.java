/*
 * Shows the phone-side list of messaging accounts and runs the dialogs for adding, inspecting and
 * removing them. onCreate sets up the layout and fills AccountListAdapter from a callback-based
 * MessagesApi account query. It also wires the list, the floating button and the drawer action to
 * the account dialogs. Start-up dialogs wait for the checkPermissions callback, which passes the
 * launch intent to showDialogAfterStart. onNewIntent routes later intents through the same method.
 * The two static factories build PendingIntents whose extras choose the shop or the what's-new
 * dialog inside showDialogAfterStart.
 */
package com.jalnetra.wearmessages;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewDialog;
import com.jalnetra.wearlibrary.phone.util.ModalDialog;
import com.jalnetra.wearmessages.MessagesApi.AccountProvider;
import com.jalnetra.wearmessages.MessagesApi.ConversationAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PhoneActivity extends CompanionAppActivityBase {

    /**
     * Adapts the current account list to rows of account_list_entry, each showing a display name
     * and the account type.
     */
    private class AccountListAdapter extends BaseAdapter {
        /**
         * Starts as an empty list, so getCount returns 0 and the list shows no rows until the
         * account query calls setAccounts.
         */
        public List<ConversationAccount> accounts = new ArrayList<>();

        public AccountListAdapter() {
        }

        /**
         * Keeps the given list itself rather than copying it, and notifies the ListView so it
         * redraws. The value must be non-null, because getCount calls size on it.
         */
        public void setAccounts(List<ConversationAccount> accounts) {
            this.accounts = accounts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the ID, so IDs are not stable across setAccounts calls and only
            // identify a row within the current list.
            return position;
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            // Inflates a new row only when the ListView has no recycled view to offer. Otherwise
            // the recycled row is reused and both text views are overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(PhoneActivity.this)
                        .inflate(R.layout.account_list_entry,
                                parent,
                                false);
            }

            TextView nameView = convertView.findViewById(R.id.accountName);
            String accountName = accounts.get(position).name;
            // An account whose name equals the my_phone string resource is shown with the device's
            // phone number from SmsAccountProvider instead of that label.
            if (accountName.equals(getString(R.string.my_phone))) {
                accountName = SmsAccountProvider.getMyPhoneNumber(PhoneActivity.this);
            }
            nameView.setText(accountName);

            TextView typeName =
                    convertView.findViewById(R.id.accountType);
            typeName.setText(accounts.get(position).type);
            return convertView;
        }
    }

    /**
     * Builds a PendingIntent that reopens this activity with EXTRA_SHOW_SHOP set to cameFrom,
     * which showDialogAfterStart turns into a showShop call.
     */
    public static PendingIntent getShowShopPendingIntent(Context context, String cameFrom) {
        Intent showPlusIntent =
                new Intent(context, PhoneActivity.class);
        showPlusIntent.putExtra("EXTRA_SHOW_SHOP", cameFrom);
        showPlusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntents are matched by request code and intent. A random request code therefore
        // usually gives each call its own PendingIntent, instead of FLAG_UPDATE_CURRENT rewriting
        // one shared instance.
        return PendingIntent.getActivity(
                context,
                new Random().nextInt(),
                showPlusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same pattern as the shop intent, but the boolean extra makes showDialogAfterStart open the
     * what's-new dialog.
     */
    public static PendingIntent getPackageUpgradedNotificationClickedPendingIntent(
            Context context) {
        Intent upgradedNotificationPlusIntent =
                new Intent(context, PhoneActivity.class);
        upgradedNotificationPlusIntent.putExtra("EXTRA_UPGRADE_NOTIFICATION_CLICKED",
                true);
        upgradedNotificationPlusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                context,
                new Random().nextInt(),
                upgradedNotificationPlusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContent(
                R.layout.account_drawer,
                R.string.accounts,
                R.string.app_name_watch,
                R.mipmap.ic_launcher_wear,
                120000,
                /* Drawable resource IDs for watch screenshots */
                new int[]{
                        R.drawable.screenshot1,
                        R.drawable.screenshot2,
                        R.drawable.screenshot3});

        ListView listView = findViewById(R.id.phoneList);
        final AccountListAdapter adapter = new AccountListAdapter();
        listView.setAdapter(adapter);

        // The callback fills the adapter whenever account data arrives. Until then the list stays
        // empty.
        MessagesApi.getInstance().queryAccounts(
                new PhoneData.PhoneDataCallback<ArrayList<ConversationAccount>>() {
                    @Override
                    public Context getContext() {
                        return PhoneActivity.this;
                    }

                    @Override
                    public void onDataReceived(
                            ArrayList<ConversationAccount> value) {
                        adapter.setAccounts(value);
                    }
                });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // The cast is valid because getItem returns entries of the adapter's
                // ConversationAccount list.
                ConversationAccount account = (ConversationAccount) adapter.getItem(position);
                showAccountDialog(account);
            }
        });

        addFloatingButton(R.drawable.add_account, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer, where the add-account action registered below lives, rather
                // than opening the chooser directly.
                openDrawer();
            }
        });

        addDrawerAction(R.drawable.ic_add,
                R.string.add_account,
                new Runnable() {
                    @Override
                    public void run() {
                        // A null callback means that cancelling the chooser from here triggers no
                        // follow-up dialog.
                        showAccountChooserDialog(null);
                    }
                });

        // Start-up dialogs run only once this callback fires, after the listed permissions have
        // been requested. Rows are redrawn first so that names are rendered again at that point.
        checkPermissions(new Runnable() {
                             @Override
                             public void run() {
                                 adapter.notifyDataSetChanged();
                                 showDialogAfterStart(getIntent());
                             }
                         },
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                "android.permission.WRITE_SMS",
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE
        );
    }

    /**
     * Shows a list of account providers that can still be added. Picking one either starts adding
     * that account or asks for an app update first. The canceled runnable runs only when the
     * dialog is cancelled.
     */
    private void showAccountChooserDialog(final Runnable canceled) {
        List<AccountProvider> addable = MessagesApi.getInstance().getAddableAccountProviders();
        // With no addable providers the method returns without any dialog, and canceled is not run
        // either. Callers relying on it, such as the start-up chain, then stop there.
        if (addable.size() < 1) {
            return;
        }

        ModalDialog d = new ModalDialog() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The providers are fetched again here because onCreateDialog builds the dialog
                // itself. The names array keeps the same order as this list, so the clicked index
                // selects from both.
                final List<AccountProvider> providers =
                        MessagesApi.getInstance().getAddableAccountProviders();
                CharSequence[] providerNames = new CharSequence[providers.size()];
                for (int i = 0; i < providers.size(); i++) {
                    providerNames[i] = providers.get(i).getType();
                }
                return new AlertDialog.Builder(getActivity())
                        .setItems(providerNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The chooser closes before the next step, so an update dialog or
                                // the add-account flow is not stacked on top of it.
                                dialog.dismiss();
                                AccountProvider provider = providers.get(which);
                                // For these two provider types, an outdated companion app leads to
                                // the update prompt instead of onAddAccount. Every other type is
                                // added straight away.
                                if ("WhatsApp".equals(provider.getType())
                                        && !MessagesHelpers.isWhatsAppUpToDate(getActivity())) {
                                    MessagesHelpers.showUpdateAppDialog(
                                            getActivity(), "WhatsApp");
                                } else if ("Viber".equals(provider.getType())
                                        && !MessagesHelpers.isViberUpToDate(getActivity())) {
                                    MessagesHelpers.showUpdateAppDialog(
                                            getActivity(), "Viber");
                                } else {
                                    providers.get(which).onAddAccount(getActivity());
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses cancel rather than dismiss, so the button counts as a
                                // cancellation, like the path handled by onCancel below.
                                dialog.cancel();
                            }
                        })
                        .setTitle(R.string.add_account)
                        .create();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // Null is allowed and means no follow-up.
                if (canceled != null) {
                    canceled.run();
                }
            }
        };

        d.show(this);
    }

    /**
     * Shows the account name and type. OK only closes the dialog, and Remove asks MessagesApi to
     * delete the account.
     */
    private void showAccountDialog(final ConversationAccount account) {
        ModalDialog d = new ModalDialog() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(PhoneActivity.this)
                        .setMessage(account.name)
                        .setTitle(PhoneActivity.this.getString(R.string.account, account.type))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Left empty on purpose, because the button closes the dialog
                                    // by itself.
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .setNegativeButton(R.string.remove,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The list gets no update here. Any refresh has to come
                                        // back through the account query callback.
                                        MessagesApi.getInstance()
                                                .removeAccount(account);
                                    }
                                })
                        .create();
            }
        };

        d.show(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to a running instance get the same extra handling as the launch
        // intent.
        showDialogAfterStart(intent);
    }

    /**
     * Only one branch runs, checked in this order: shop, upgrade notification, settings, and only
     * then the start-up checks. For example, an intent carrying both the shop and upgrade extras
     * opens only the shop.
     */
    private void showDialogAfterStart(Intent intent) {
        if (intent.hasExtra("EXTRA_SHOW_SHOP")) {
            showShop(intent.getStringExtra("EXTRA_SHOW_SHOP"));
        } else if (intent.hasExtra("EXTRA_UPGRADE_NOTIFICATION_CLICKED")) {
            WhatsNewDialog.show(this);
        } else if (intent.hasExtra("EXTRA_SETTINGS")) {
            SettingsActivity.showSettings(this, -1);
        } else {
            List<ConversationAccount> accounts = MessagesApi.getInstance().getAccounts();
            // Set when any update prompt is shown, so the promo and onboarding chain below is
            // skipped on this start.
            boolean showedUpdgradeDialog = false;

            // Checks if the user has WhatsApp or Viber accounts whose app is out of date.
            if (accounts != null) {
                // Every account is checked, so an outdated app can lead to more than one prompt
                // call if several matching accounts exist.
                for (ConversationAccount acct : accounts) {
                    if ("WhatsApp".equals(acct.type)) {
                        if (!MessagesHelpers.isWhatsAppUpToDate(PhoneActivity.this)) {
                            MessagesHelpers.showUpdateAppDialog(
                                    PhoneActivity.this, "WhatsApp");
                            showedUpdgradeDialog = true;
                        }
                    } else if ("Viber".equals(acct.type)) {
                        if (!MessagesHelpers.isViberUpToDate(PhoneActivity.this)) {
                            MessagesHelpers.showUpdateAppDialog(
                                    PhoneActivity.this, "Viber");
                            showedUpdgradeDialog = true;
                        }
                    }
                }
            }

            // The runnable given to showCrossPromoOnce then picks exactly one action: the
            // add-account chooser, the notification-access dialog, or the Google API start hook.
            if (!showedUpdgradeDialog) {
                WhatsNewDialog.showCrossPromoOnce(this, new Runnable() {
                    @Override
                    public void run() {
                        if (MessagesApi.getInstance().shouldAddAccountOnStart()) {
                            // When the chooser is cancelled while notification access is off, the
                            // enable-notifications dialog follows, so both onboarding steps are
                            // offered in turn.
                            showAccountChooserDialog(new Runnable() {
                                @Override
                                public void run() {
                                    if (!NotificationsMonitor.isConnected()) {
                                        NotificationsMonitor.showEnableNotificationsDialog(
                                                PhoneActivity.this);
                                    }
                                }
                            });
                        } else if (!NotificationsMonitor.isConnected()) {
                            NotificationsMonitor.showEnableNotificationsDialog(
                                    PhoneActivity.this);
                        } else {
                            // Reached only when no account needs adding and notification access is
                            // already connected.
                            GoogleApiProviderBase.onActivityStart(PhoneActivity.this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_phone, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The purchase item is hidden once the full version is owned. The bundle item appears only
        // when isSingleFullVersion reports true.
        menu.findItem(R.id.menuPurchase).setVisible(!isFullVersion());
        menu.findItem(R.id.mainMenuBundlePurchase).setVisible(isSingleFullVersion());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuAddAccount:
                showAccountChooserDialog(null);
                break;
            case R.id.menuSettings:
                SettingsActivity.showSettings(this, -1);
                break;
            case R.id.menuAbout:
                showAboutDialog("about.html");
                break;
            case R.id.menuPurchase:
                showShopFromFullVersionButton();
                break;
            case R.id.menuWhatsNew:
                WhatsNewDialog.show(this);
                break;
            case R.id.menuCommunity:
                showCommunities();
                break;
            case R.id.mainMenuBundlePurchase:
                showShopFromBundleButton();
                break;
        }
        // Returns true for every item, including IDs that match no case, so every selection counts
        // as handled.
        return true;
    }

}
