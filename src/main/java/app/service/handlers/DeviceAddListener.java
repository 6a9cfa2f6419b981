/*
 * Confirms the add-device dialog by passing every value captured when the dialog was built, plus
 * the clicked dialog and button, unchanged to MainActivity.onDeviceAddConfirm, which does the
 * work.
 */
package app.service.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.fenvebex.app.MainActivity;
import net.fenvebex.app.PocService;

public final class DeviceAddListener implements DialogInterface.OnClickListener {
    public final kotlin.Pair target;
    /**
     * The same list object the caller passed in, not a copy, so the confirm handler sees the
     * caller's current contents.
     */
    public final List items;
    public final Spinner spinner;
    public final EditText deviceInput;
    public final EditText serverInput;
    public final MainActivity activity;
    public final PocService service;

    public DeviceAddListener(kotlin.Pair target, MainActivity activity, ArrayList items, Spinner spinner, EditText deviceInput, EditText serverInput, PocService service) {
        this.target = target;
        this.activity = activity;
        this.items = items;
        this.spinner = spinner;
        this.deviceInput = deviceInput;
        this.serverInput = serverInput;
        this.service = service;
    }

    @Override
    public final void onClick(DialogInterface _dialog, int _which) {
        // Argument order must match onDeviceAddConfirm's parameters: target first, service just
        // before the dialog and button.
        MainActivity.onDeviceAddConfirm(this.target, this.activity, this.items, this.spinner, this.deviceInput, this.serverInput, this.service, _dialog, _which);
    }
}
