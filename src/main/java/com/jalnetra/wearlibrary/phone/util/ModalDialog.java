package com.jalnetra.wearlibrary.phone.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog that a subclass builds in onCreateDialog and show(Activity) puts on screen. It is no
 * fragment, so anonymous subclasses are fine; onCancel fires when the dialog is cancelled only.
 */
public abstract class ModalDialog implements DialogInterface.OnCancelListener {
    private Activity activity;

    /** Builds the dialog; called by show, with a null state. */
    public abstract Dialog onCreateDialog(Bundle savedInstanceState);

    /** Called when the dialog is cancelled, not when it is dismissed. */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /** The activity given to show. */
    public Activity getActivity() {
        return activity;
    }

    /** Builds the dialog for the activity and shows it. */
    public void show(Activity activity) {
        this.activity = activity;
        Dialog dialog = onCreateDialog(null);
        dialog.setOnCancelListener(this);
        dialog.show();
    }
}
