/*
 * Routes a dialog's dismissal to MainActivity: mode 0 goes to onDialogDismissed and every other
 * mode to onNoticeDismissed, each given the activity and the dismissed dialog.
 */
package app.service.handlers;

import android.content.DialogInterface;

import net.fenvebex.app.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int mode;

    public DismissListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                MainActivity.onDialogDismissed(this.activity, dialog);
                return;
            // Any mode other than 0, not only 1, lands here.
            default:
                MainActivity.onNoticeDismissed(this.activity, dialog);
                return;
        }
    }
}
