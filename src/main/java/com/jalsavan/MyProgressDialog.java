/*
 * Shows a themed dialog holding a wrap-sized progress bar. Every show overload fills in default
 * arguments and passes them to the six-argument version, which builds, configures and displays the
 * dialog. That version returns the dialog so the caller can dismiss it later.
 */
package com.jalsavan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class MyProgressDialog extends Dialog
{
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
        // Passes false for the indeterminate flag.
        return show(context, title, message, false);
    }
    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        // By default the dialog cannot be cancelled and has no cancel listener.
        return show(context, title, message, indeterminate, false, null);
    }
    public static MyProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable) {
        // A null listener means cancelling runs no callback.
        return show(context, title, message, indeterminate, cancelable,
                null);
    }

    public static MyProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate,
            boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        // The cancel settings and the progress bar are applied before show(), so the dialog is
        // fully set up when it appears.
        MyProgressDialog dialog = new MyProgressDialog(context);

        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // WRAP_CONTENT keeps the bar at its natural size instead of filling the dialog window.
        dialog.addContentView(new ProgressBar(context), new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        dialog.show();

        return dialog;
    }
    
    public MyProgressDialog(Context context) {
        // The look of the dialog comes from the newDialog style resource.
        super(context, R.style.newDialog);
    }
}
