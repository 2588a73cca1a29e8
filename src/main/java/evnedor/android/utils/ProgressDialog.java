/*
 * Subclasses the platform ProgressDialog with overrides that only delegate to the parent, and adds
 * a static show factory that returns this subclass.
 */
package evnedor.android.utils;

import android.content.Context;
import android.content.DialogInterface;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
    }

    @Override
    public void setProgress(int value) {
        super.setProgress(value);
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate);
    }

    @Override
    public void setProgressStyle(int style) {
        super.setProgressStyle(style);
    }

    /**
     * Title, message, indeterminate mode, cancelability and the cancel listener are all set before
     * dialog.show(), so the returned dialog is already on screen and the caller is responsible for
     * dismissing it.
     */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
                                      boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
