package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.fenvebex.app.R;

/** View binding of activity_register (written by hand, with the views the code reads). */
public final class ActivityRegisterBinding {
    public final LinearLayout root;
    public final EditText nameInput;
    public final Spinner spCountry;
    public final EditText phoneInput;
    public final EditText deviceNameInput;
    public final EditText passwordInput;
    public final EditText channelInput;
    public final Button btnSubmit;
    public final Button btnScan;
    public final TextView tvLoginEntry;
    public final LinearLayout waitingPanel;
    public final TextView tvStatus;
    public final LinearLayout verifyPanel;
    public final TextView tvVerifyHint;
    public final EditText etVerifyCode;
    public final Button verifyButton;

    private ActivityRegisterBinding(LinearLayout root) {
        this.root = root;
        nameInput = root.findViewById(R.id.nameInput);
        spCountry = root.findViewById(R.id.spCountry);
        phoneInput = root.findViewById(R.id.phoneInput);
        deviceNameInput = root.findViewById(R.id.deviceNameInput);
        passwordInput = root.findViewById(R.id.passwordInput);
        channelInput = root.findViewById(R.id.channelInput);
        btnSubmit = root.findViewById(R.id.btnSubmit);
        btnScan = root.findViewById(R.id.btnScan);
        tvLoginEntry = root.findViewById(R.id.tvLoginEntry);
        waitingPanel = root.findViewById(R.id.waitingPanel);
        tvStatus = root.findViewById(R.id.tvStatus);
        verifyPanel = root.findViewById(R.id.verifyPanel);
        tvVerifyHint = root.findViewById(R.id.tvVerifyHint);
        etVerifyCode = root.findViewById(R.id.etVerifyCode);
        verifyButton = root.findViewById(R.id.verifyButton);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityRegisterBinding inflate(LayoutInflater inflater) {
        return new ActivityRegisterBinding((LinearLayout) inflater.inflate(R.layout.activity_register, null, false));
    }
}
