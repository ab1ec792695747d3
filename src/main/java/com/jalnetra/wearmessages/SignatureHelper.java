/*
 * Supplies the signature text for the watch app and sends the user to the phone to edit it.
 * getSignature reads the stored value through Settings and replaces an empty one with a
 * device-model default, but only when the full version is not unlocked. Each method body is
 * wrapped so that the RT runtime hears of entry and of any throwable when the static toggles are
 * true.
 */
package com.jalnetra.wearmessages;

import android.content.Context;
import android.os.Build;

import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

import java.util.HashMap;
import java.util.Map;

@ClassMetadata(clazz = 448648932842617941L, container = 448648932842617941L, user = true)
public class SignatureHelper {

	/**
	 * Both toggles start false, so the RT calls are skipped unless something sets them.
	 */
	@OnEnterToggle 
private static boolean onEnterToggle = false;
	@OnThrowToggle 
private static boolean onThrowToggle = false;
	
	static{
		RT.onClassInit(SignatureHelper.class);
	}
	
	@MethodMetadata(method = -3144441091179012513L) 
public SignatureHelper() {
		try{
		if(onEnterToggle)
			RT.onEnter(-2051618327465031564L, null);
		}catch(Throwable e){
			if(onThrowToggle)
				RT.onThrow(e, -2051618327465031564L, null);
			// The hook only observes the throwable, and the caller still receives it unchanged.
			throw e;
		}
	}
	
	@MethodMetadata(method = -952777049221572280L) 
	public static void showAccountSettingsOnPhone(Context context) {
		try{
		if(onEnterToggle)
			RT.onEnter(-2222577025683355539L, null, context);
		ConfirmAnimation.showOpenOnPhone(context, R.string.configure_signature_on_phone);
		Map<String,String> extras = new HashMap<String,String>();
		// This single extra is sent to PhoneIntents.openActivity with the phone activity's fully
		// qualified class name.
		extras.put("EXTRA_SETTINGS", "Settings");
		PhoneIntents.openActivity(context,
				"com.jalnetra.wearmessages.PhoneActivity", extras);
		}catch(Throwable e){
			if(onThrowToggle)
				RT.onThrow(e, -2222577025683355539L, null, context);
			throw e;
		}
	}

	@MethodMetadata(method = 143583761549813216L) 
public static String getSignature(Context c) {
		try{
		if(onEnterToggle)
			RT.onEnter(1477900702913798163L, null, c);
		String signature = Settings.getSignature(c);
		// Free version falls back to a default signature naming the device model
		if (signature.length() == 0 && !LicenseState.isFullVersion(c)) {
			// With an empty stored signature on a free install, the string resource is formatted
			// with Build.MODEL, while a full-version user with nothing stored gets the empty
			// string back.
			signature = c.getString(R.string.signature,
					Build.MODEL);
		}
		return signature;
		}catch(Throwable e){
			if(onThrowToggle)
				RT.onThrow(e, 1477900702913798163L, null, c);
			throw e;
		}
	}

}
