/*
 * Signs in, then fetches the account's devices with the returned token. Both blocking calls run on
 * the IO dispatcher, so they never hold the caller's thread. An empty list shows a message, and a
 * non-empty one is handed to DeviceListRunnable on the UI thread.
 */
package app.callbacks

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fenvebex.app.LoginActivity
import net.fenvebex.app.R

/**
 * LoginJob — coroutine: logs in, fetches the account's device list and shows it;
 * the login button is reset on the UI thread afterwards in every case.
 * @param activity LoginActivity instance
 */
suspend fun LoginJob(activity: LoginActivity, account: String, password: String) {
    try {
        val loginRes = withContext(Dispatchers.IO) { LoginRequest(activity, account, password).execute() }
        val token = loginRes.token
        // Runs only after login succeeds, because it needs that login's token.
        val list = withContext(Dispatchers.IO) { DeviceListFetcher(activity, token).fetch() }

        if (list.isEmpty()) {
            LoginActivity.showMessage(activity, "该账号下暂无可登录的设备，请先在网页端注册设备")
        } else {
            activity.runOnUiThread(DeviceListRunnable(list, activity))
        }
    } catch (e: ApiException) {
        // ApiException is caught before the general handler, so a server rejection shows its
        // response body instead of a network error.
        LoginActivity.showMessage(activity, "登录失败：" + e.body)
    } catch (e: Exception) {
        Log.w("LoginActivity", "login error: " + e.message)
        LoginActivity.showMessage(activity, "网络错误：" + e.message)
    } finally {
        activity.runOnUiThread { resetLoginButton(activity) }
    }
}

/** Re-enables the login button and restores its label. */
fun resetLoginButton(activity: LoginActivity) {
    activity.binding.loginButton.isEnabled = true
    activity.binding.loginButton.text = activity.getString(R.string.login_btn)
}
