package app.service.handlers;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvebex.app.MainActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final TextView view;

    public CheckedChangeListener(TextView textView, int mode) {
        this.mode = mode;
        this.view = textView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mode 0 forwards to MainActivity and mode 1 toggles the field.
        switch (this.mode) {
            case 0:
                MainActivity.onInputToggleChanged((EditText) this.view, buttonView, isChecked);
                return;
            case 1:
                // View.GONE rather than INVISIBLE, so unchecking also removes the field from
                // layout.
                ((EditText) this.view).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                return;
            default:
                // No screen creates another mode.
                return;
        }
    }
}
