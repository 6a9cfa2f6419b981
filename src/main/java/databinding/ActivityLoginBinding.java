package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import net.fenvebex.app.R;

/** View binding of activity_login (written by hand, with the views the code reads). */
public final class ActivityLoginBinding {
    public final LinearLayout root;
    public final TextInputEditText phoneInput;
    public final TextInputEditText passwordInput;
    public final MaterialButton loginButton;
    public final TextView backButton;

    private ActivityLoginBinding(LinearLayout root) {
        this.root = root;
        phoneInput = root.findViewById(R.id.phoneInput);
        passwordInput = root.findViewById(R.id.passwordInput);
        loginButton = root.findViewById(R.id.loginButton);
        backButton = root.findViewById(R.id.backButton);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return new ActivityLoginBinding((LinearLayout) inflater.inflate(R.layout.activity_login, null, false));
    }
}
