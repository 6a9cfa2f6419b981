/*
 * Confirms the save-device dialog by passing the checkbox, input, device list, spinner, activity,
 * enabled flag and service, followed by the dialog and clicked button, straight to
 * MainActivity.onDeviceSaveConfirm.
 */
package app.service.handlers;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.fenvebex.app.MainActivity;
import net.fenvebex.app.PocService;

public final class DeviceSaveListener implements DialogInterface.OnClickListener {
    public final CheckBox checkBox;
    public final EditText input;
    /**
     * Holds the caller's own list rather than a copy, so the handler works on its current
     * contents.
     */
    public final List items;
    public final Spinner spinner;
    public final MainActivity activity;
    /**
     * Fixed at construction, so it records the state when the dialog was built, not at click time.
     */
    public final boolean enabled;
    public final PocService service;

    public DeviceSaveListener(CheckBox checkBox, EditText input, ArrayList items, Spinner spinner, MainActivity activity, boolean enabled, PocService service) {
        this.checkBox = checkBox;
        this.input = input;
        this.items = items;
        this.spinner = spinner;
        this.activity = activity;
        this.enabled = enabled;
        this.service = service;
    }

    @Override
    public final void onClick(DialogInterface _dialog, int _which) {
        MainActivity.onDeviceSaveConfirm(this.checkBox, this.input, this.items, this.spinner, this.activity, this.enabled, this.service, _dialog, _which);
    }
}
