/*
 * Handles the login screen's buttons, and the action code chooses the behaviour. Action 0
 * validates the phone and password fields and starts LoginTask; any other code closes the
 * activity. A validation error is shown on the failing field and stops the login.
 */
package app.callbacks;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import java.util.regex.Pattern;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import net.fenvebex.app.LoginActivity;
import net.fenvebex.app.R;

public final class LoginClickListener implements View.OnClickListener {
   public final int action;
   public final LoginActivity activity;

   public LoginClickListener(LoginActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      LoginActivity loginActivity = this.activity;
      int clickAction = this.action;
      switch (clickAction) {
         case 0:
            String phone = StringsKt.trim((CharSequence) String.valueOf(loginActivity.binding.phoneInput.getText())).toString();
            // Spaces and hyphens are removed before validation, so "123-456 789" becomes
            // "123456789", whose 9 digits fall inside the 6 to 15 range.
            Pattern separators = Pattern.compile("[\\s-]");
            phone = separators.matcher(phone).replaceAll("");
            String password = String.valueOf(loginActivity.binding.passwordInput.getText());
            Pattern phonePattern = Pattern.compile("^\\d{6,15}$");
            // The phone is checked first, so only one error shows at a time and the six-character
            // password rule is applied only once the phone is valid.
            if (!phonePattern.matcher(phone).matches()) {
               loginActivity.binding.phoneInput.setError("请填写正确的手机号");
            } else if (password.length() < 6) {
               loginActivity.binding.passwordInput.setError("密码至少 6 位");
            } else {
               loginActivity.binding.loginButton.setEnabled(false);
               loginActivity.binding.loginButton.setText(loginActivity.getString(R.string.login_submitting));
               // Disabling the button before LoginTask starts keeps a second tap from launching
               // another login. The stripped phone, not the raw field text, is sent.
               BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(loginActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoginTask(phone, password, loginActivity));
            }
            break;
         default:
            loginActivity.finish();
      }
   }
}
