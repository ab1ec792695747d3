/*
 * Complication provider service whose only override returns the name CONVERSATIONS_COMPLICATION;
 * everything else comes from ComplicationProviderServiceBase.
 */
package com.jalnetra.wearmessages;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;
import com.probelytics.runtime.ClassMetadata;

@ClassMetadata(clazz = -220444261255970081L,container = -220444261255970081L,user = true)
public class ConversationsComplication extends ComplicationProviderServiceBase {
	@Override
	protected String getComplication() {
		return "CONVERSATIONS_COMPLICATION";
	}
}
