/*
 * Listens for phone notifications and hands each posted or removed one to MessagesApi. Two static
 * fields are shared: the bound instance, set when the system binds, and a connected flag, set when
 * the listener connects. Static helpers use them to ask the user to grant notification access and
 * to open the settings page for it. Other helpers cancel active notifications from given packages
 * and restart the listener by toggling its component when the listener is not found running in
 * this process.
 */
package com.jalnetra.wearmessages;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import com.jalnetra.wearlibrary.phone.util.ModalDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A NotificationListenerService used to intercept notifications on the phone.
 * 
 */
public class NotificationsMonitor extends NotificationListenerService {

	/**
	 * This stays null until the system binds the service, so removeNotifications does nothing
	 * before that.
	 */
	private static NotificationsMonitor instance;
	/**
	 * Nothing in this class sets it back to false, so once the listener connects, the prompts are
	 * skipped for the life of the process.
	 */
	private static boolean connected = false;

	/**
	 * The dialog appears only when neither check shows access. The OK button opens the settings
	 * page, and Cancel just closes the dialog.
	 */
	public static void showEnableNotificationsDialog(final Activity activity) {
		String enabledListeners = Settings.Secure.getString(activity.getContentResolver(),
				"enabled_notification_listeners");
		// A null setting counts as not enabled. The check is a plain substring match on the raw
		// list of enabled listeners, so any entry containing this package name passes.
		boolean isNotificationListenerEnabled = enabledListeners != null
				&& enabledListeners.contains(activity.getPackageName());
		if (!connected && !isNotificationListenerEnabled) {
			new ModalDialog() {
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					return new AlertDialog.Builder(getActivity()).setTitle(R.string.enable_notifications)
							.setMessage(//
									getActivity().getString(//
											R.string.enable_notifications_text, //
											getActivity().getString(R.string.app_name))//
									).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											NotificationsMonitor.showSettingsPage(getActivity());
										}
									}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									}).create();
				}
			}.show(activity);
		}
	}

	/**
	 * The new-task flag lets this start from a context that is not an Activity. The toast tells
	 * the user what to enable on that screen.
	 */
	public static void showSettingsPage(Context ctx) {
		if (!connected) {
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
			Toast.makeText(
					ctx,
					ctx.getString(R.string.enable_notifications_toast,
							ctx.getString(R.string.app_name)),
					Toast.LENGTH_LONG).show();
		}
	}

	public static boolean isConnected() {
		return connected;
	}

	@Override
	public IBinder onBind(Intent intent) {
		instance = this;
		return super.onBind(intent);
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		connected = true;
	}

	/**
	 * Any Throwable from MessagesApi is swallowed, so a failure while handling one notification
	 * never escapes this callback.
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		try {
			MessagesApi.getInstance().onPhoneNotificationAdded(sbn);
		} catch (Throwable e) {}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		try {
			MessagesApi.getInstance().onPhoneNotificationRemoved(sbn);
		} catch (Throwable e) {}
	}

	/**
	 * The set collapses duplicate package names.
	 */
	public static void removeNotifications(String... appPackages) {
		if (instance != null) {
			instance.removeAppNotifications(new HashSet<String>(Arrays.asList(appPackages)));
		}
	}

	private void removeAppNotifications(Set<String> appPackages) {
		StatusBarNotification[] activeNotifications = getActiveNotifications();
		// getActiveNotifications can return null, and then nothing is cancelled.
		if (activeNotifications != null) {
			for (StatusBarNotification n : activeNotifications) {
				if (appPackages.contains(n.getPackageName())) {
					// From Lollipop onward, a notification is cancelled by its key; older versions
					// cancel it by package, tag and id.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cancelNotification(n.getKey());
					} else {
						cancelNotification(n.getPackageName(), n.getTag(), n.getId());
					}
				}
			}
		}
	}

	public static void ensureNotificationsMonitorRunning(Context ctx) {
		final String TAG = NotificationsMonitor.class.getSimpleName();
		Log.d(TAG, "ensuring notifications monitor running");
		ComponentName thisComponent = new ComponentName(ctx, NotificationsMonitor.class);
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		boolean running = false;
		// Integer.MAX_VALUE asks for every running service, so this one cannot be cut off by a
		// limit.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		if (runningServices != null) {
			for (ActivityManager.RunningServiceInfo service : runningServices) {
				// A matching record counts only if its pid is this process.
				if (service.service.equals(thisComponent) && service.pid == android.os.Process.myPid()) {
					running = true;
				}
			}
		}
		if (!running) {
			toggleNotificationListenerService(ctx);
		}
	}

	// Forces rebind on notification listener if dead
	private static void toggleNotificationListenerService(Context ctx) {
		final String TAG = NotificationsMonitor.class.getSimpleName();
		Log.i(TAG, "restarting listener service");
		ComponentName thisComponent = new ComponentName(ctx, NotificationsMonitor.class);
		PackageManager pm = ctx.getPackageManager();
		// The component is disabled first and then enabled, so it always ends up enabled.
		// DONT_KILL_APP keeps this app's process alive during both changes.
		pm.setComponentEnabledSetting(thisComponent,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(thisComponent,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
}
