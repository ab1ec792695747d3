package com.jalnetra.wearmessages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MessagesHelpers {

	/**
	 * Checks that the installed version of WhatsApp is at least the minimum
	 * supported one.
	 */
	public static boolean isWhatsAppUpToDate(Context ctx) {
		PackageInfo whatsAppPackageInfo;
		try {
			whatsAppPackageInfo = ctx.getPackageManager().getPackageInfo(
					"com.whatsapp", 0);
		} catch (PackageManager.NameNotFoundException e) {
			// WhatsApp is not installed
			e.printStackTrace();
			return false;
		}
		// Any version code at or above this minimum counts as supported. A missing package counts
		// as not up to date.
		return whatsAppPackageInfo.versionCode >= 451756;
	}

	/**
	 * Same check as for WhatsApp, using Viber's package and its own minimum version code.
	 */
	public static boolean isViberUpToDate(Context ctx) {
		PackageInfo viberPackageInfo;
		try {
			viberPackageInfo = ctx.getPackageManager().getPackageInfo(
					"com.viber.voip", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return viberPackageInfo.versionCode >= 220303;
	}

	/**
	 * Asks the user to update an application from the Play Store. Useful on
	 * apps which need a given version installed to be supported.
	 * 
	 * @param ctx
	 *            Activity context
	 * @param appName
	 *            The name of the app we need to update
	 */
	public static void showUpdateAppDialog(final Context ctx, final String appName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.update_required);
		builder.setMessage(ctx.getString(R.string.update_app_message, appName));
		AlertDialog dialog = builder.create();
		// The button is added to the created dialog. The store id is looked up from appName only
		// when the button is tapped.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.update),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String appId = MessagesApi.getAppId(appName);
						try {
							ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ appId)));
						} catch (ActivityNotFoundException e) {
							// Play store app not installed
							ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://play.google.com/store/apps/details?id=" + appId)));
						}
					}
				});
		dialog.show();
	}
}
