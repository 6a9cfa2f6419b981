/*
 * Dispatches a dialog button click to one of eight MainActivity handlers chosen by mode, passing
 * the activity, the dialog and the button index unchanged.
 */
package app.service.handlers;

import android.content.DialogInterface;

import net.fenvebex.app.MainActivity;

public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public MainDialogListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface _dialog, int _which) {
        // Modes 0 to 6 map in order to confirm, cancel, retry, open-settings, neutral, later and
        // accept; only the mode fixed at construction decides, never the button index.
        switch (this.mode) {
            case 0:
                MainActivity.onConfirmClick(this.activity, _dialog, _which);
                return;
            case 1:
                MainActivity.onCancelClick(this.activity, _dialog, _which);
                return;
            case 2:
                MainActivity.onRetryClick(this.activity, _dialog, _which);
                return;
            case 3:
                MainActivity.onOpenSettingsClick(this.activity, _dialog, _which);
                return;
            case 4:
                MainActivity.onNeutralClick(this.activity, _dialog, _which);
                return;
            case 5:
                MainActivity.onLaterClick(this.activity, _dialog, _which);
                return;
            case 6:
                MainActivity.onAcceptClick(this.activity, _dialog, _which);
                return;
            // Mode 7 and any value outside 0 to 6 end up declining.
            default:
                MainActivity.onDeclineClick(this.activity, _dialog, _which);
                return;
        }
    }
}
