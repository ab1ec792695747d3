/*
 * Opens the phone dialer with a conversation's address filled in, without placing the call; the
 * new-task flag lets a service context start it.
 */
package com.jalnetra.wearmessages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CallSenderHelper {
    public static void initiateCall(Context context, String address){
        // Initiate a call
        char[] addchars = address.toCharArray();
        String number = "";
        for (int i = 0; i < addchars.length; i++) {
            // A raw '#' would start the URI fragment and cut the number short, so Uri.encode turns
            // it into "%23".
            if (addchars[i] == '#') {
                number+=Uri.encode("#");
            } else {
                number+=addchars[i];
            }
        }
        Uri uri = Uri.parse("tel:" + number);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
