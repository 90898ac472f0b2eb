/*
 * A ProgressDialog with a fixed loading message that the user cannot cancel.
 */
package com.cyvarel.loginpaysdk.component.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage("Loading…");
        setCancelable(false);
    }
}
