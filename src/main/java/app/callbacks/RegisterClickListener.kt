/*
 * Handles taps on the registration screen according to actionId: 0 validates the form and submits
 * it, 1 opens the scanner or asks for camera permission, 2 sends the entered code for
 * verification, and any other value opens the login screen. Submit and verify each launch a
 * coroutine and store it in activity.job, replacing whatever reference was kept there.
 * Verification needs the applyId saved by an earlier submission, so it is refused while applyId is
 * zero or below.
 */
package app.callbacks

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.fenvebex.app.LoginActivity
import net.fenvebex.app.R
import net.fenvebex.app.RegisterActivity
import org.json.JSONObject

// region 来自 RegisterActivity.kt
class RegisterClickListener(val activity: RegisterActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                // submit
                val name = activity.binding.nameInput.text.toString().trim()
                val phoneRaw = activity.binding.phoneInput.text.toString().trim()
                // Spaces and hyphens are removed, so "123 456-789" becomes "123456789" before the
                // digit check.
                val phone = phoneRaw.replace("[\\s-]".toRegex(), "")
                val deviceName = activity.binding.deviceNameInput.text.toString().trim()
                val pwd = activity.binding.passwordInput.text.toString()
                val channel = activity.binding.channelInput.text.toString().trim()
                // phone_country: the digits of the spinner label, "86" if it has none
                val spinnerPick = activity.binding.spCountry.selectedItem as String
                // Only the first run of digits counts, so a label such as "+1 (268)" gives "1".
                val phoneCountry = "\\d+".toRegex().find(spinnerPick)?.value ?: "86"

                // Client-side validation (phone is 6-15 digits; pwd >= 6)
                if (name.length < 2) { activity.binding.nameInput.error = "请填写正确的姓名"; return }
                if (!phone.matches("^\\d{6,15}$".toRegex())) { activity.binding.phoneInput.error = "请填写正确的手机号"; return }
                if (pwd.length < 6) { activity.binding.passwordInput.error = "密码至少 6 位"; return }

                val payload = JSONObject().apply {
                    put("name", name)
                    put("phone", phone)
                    put("phone_country", phoneCountry)
                    put("device_name", deviceName)
                    put("password", pwd)
                    put("channel", channel)
                }.toString()

                // The payload string is built once, before the coroutine starts, and the coroutine
                // captures it.
                activity.showWaiting(activity.getString(R.string.register_submitting))
                activity.job = activity.lifecycleScope.launch { submitRegistrationCoroutine(payload, activity) }
                return
            }
            1 -> {
                // With CAMERA already granted, scanning starts at once; otherwise the permission
                // launcher is asked, and its result decides what follows.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    activity.startScan()
                } else {
                    activity.permissionLauncher.launch(Manifest.permission.CAMERA)
                }

                return
            }
            2 -> {
                // verify
                val code = activity.binding.etVerifyCode.text.toString().trim()
                // Codes shorter than 4 characters after trimming are refused.
                if (code.length < 4) { activity.binding.etVerifyCode.error = "请输入验证码"; return }
                if (activity.applyId <= 0) {
                    activity.showMessage("会话已失效，请重新提交注册")
                    return
                }
                // The verify button is disabled and relabelled before the launch, so it cannot be
                // tapped again while this verification runs.
                activity.binding.verifyButton.isEnabled = false
                activity.binding.verifyButton.text = activity.getString(R.string.register_verify_resending)
                activity.job = activity.lifecycleScope.launch { verifyApplyCoroutine(code, activity) }
                return
            }
            else -> {
                // go to login
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                return
            }
        }
    }
}
// endregion
