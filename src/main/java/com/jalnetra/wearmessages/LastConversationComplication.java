/*
 * Complication provider service that only supplies the name LAST_CONVERSATION_COMPLICATION; all
 * other behavior is inherited from ComplicationProviderServiceBase.
 */
package com.jalnetra.wearmessages;

import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;
import com.probelytics.runtime.ClassMetadata;

@ClassMetadata(clazz = -880940262951744324L,container = -880940262951744324L,user = true)
public class LastConversationComplication extends ComplicationProviderServiceBase {
	@Override
	protected String getComplication() {
		return "LAST_CONVERSATION_COMPLICATION";
	}
}
