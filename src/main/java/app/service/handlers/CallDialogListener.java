/*
 * Handles the positive button of two dialogs through one class. Mode 0 hands its captured views
 * and activity to MainActivity's input-dialog handler. Mode 1 picks a call target for
 * VideoCallActivity: the typed text when the checkbox is checked, otherwise the device chosen in
 * the spinner. That target is written into the activity's peer field, and with neither source a
 * short toast is shown.
 */
package app.service.handlers;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import net.fenvebex.app.MainActivity;
import net.fenvebex.app.R;
import net.fenvebex.app.video.VideoCallActivity;

public final class CallDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Fields are typed broadly so both constructors fit; in mode 0 this holds a second EditText
     * and spinner holds the MainActivity host. Mode is fixed by whichever constructor ran, which
     * keeps the casts in onClick matched to the stored types.
     */
    public final TextView checkBox;
    public final EditText input;
    public final AppCompatActivity activity;
    public final KeyEvent.Callback spinner;

    public CallDialogListener(CheckBox checkBox, EditText input, VideoCallActivity activity, Spinner spinner) {
        this.mode = 1;
        this.checkBox = checkBox;
        this.input = input;
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public final void onClick(DialogInterface _dialog, int _which) {
        switch (this.mode) {
            case 0:
                MainActivity.onInputDialogConfirm(this.input, (EditText) this.checkBox, (MainActivity) this.activity, (MainActivity) this.spinner, _dialog, _which);
                return;
            default:
                Spinner spinnerView = (Spinner) this.spinner;
                CheckBox checkBoxView = (CheckBox) this.checkBox;
                VideoCallActivity videoCallActivity = (VideoCallActivity) this.activity;
                // Example: checked with "  A12 " gives "A12"; when unchecked the typed text is
                // ignored and the spinner decides.
                String target = checkBoxView.isChecked() ? StringsKt.trim((CharSequence) this.input.getText().toString()).toString() : "";
                String selected = null;
                if (!videoCallActivity.getDevices().isEmpty()) {
                    // getOrNull returns null for a position outside the list, such as -1 when
                    // nothing is selected, so no index exception escapes.
                    Pair pair = (Pair) CollectionsKt.getOrNull(videoCallActivity.getDevices(), spinnerView.getSelectedItemPosition());
                    if (pair != null) {
                        selected = (String) pair.getFirst();
                    }
                }
                if (target.length() == 0) {
                    target = selected;
                }
                if (target != null && target.length() != 0) {
                    TextView textView = videoCallActivity.etPeer;
                    if (textView != null) {
                        textView.setText(target);
                        return;
                    }
                    // etPeer is a late-initialized view; reaching this throws rather than quietly
                    // dropping the target.
                    Intrinsics.throwUninitializedPropertyAccessException("etPeer");
                    throw null;
                }
                // Reached when neither source gives a non-empty target, so the peer field is left
                // unchanged.
                Toast.makeText(videoCallActivity, R.string.call_no_target, Toast.LENGTH_SHORT).show();
                return;
        }
    }

    public CallDialogListener(EditText input, EditText secondInput, MainActivity activity, MainActivity host) {
        this.mode = 0;
        this.input = input;
        this.checkBox = secondInput;
        this.activity = activity;
        this.spinner = host;
    }
}
