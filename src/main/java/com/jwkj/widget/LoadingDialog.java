/*
 * A progress dialog that shows the app's loading text from the moment it is built.
 */
package com.jwkj.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.selbenix.smarthome.R;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.loading));
    }
}
