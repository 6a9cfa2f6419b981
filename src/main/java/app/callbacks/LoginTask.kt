package app.callbacks

import androidx.appcompat.app.AlertDialog
import app.service.handlers.MyDevice
import kotlinx.coroutines.CoroutineScope
import net.fenvebex.app.LoginActivity
import net.fenvebex.app.R

/** The login coroutine LoginClickListener launches; its body is LoginJob. */
class LoginTask(
    private val phone: String,
    private val password: String,
    private val activity: LoginActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = LoginJob(activity, phone, password)
}

/** The account's devices as a picker; picking one is DialogClickListener mode 0 (LoginActivity.selectDevice). */
class DeviceListRunnable(private val list: List<MyDevice>, private val activity: LoginActivity) : Runnable {
    override fun run() {
        val names = list.map { d ->
            d.deviceName.ifEmpty { d.deviceId } + " (" + d.deviceId + ")" +
                if (d.online) activity.getString(R.string.login_device_online) else ""
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_pick_device)
            .setItems(names.toTypedArray(), DialogClickListener(activity, list, 0))
            .show()
    }
}
