package app.callbacks

import androidx.activity.result.ActivityResultCallback
import app.service.handlers.MyDevice
import com.journeyapps.barcodescanner.ScanIntentResult
import net.fenvebex.app.R
import net.fenvebex.app.RegisterActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * RegisterActivity's result callbacks: mode 0 the camera permission (granted: the scan starts), mode 1 the QR scan.
 * The scanned provisioning content is the platform's JSON for one device ({server, device_id, token, device_name});
 * it becomes the credentials and the device goes to MainActivity. A cancelled scan does nothing.
 */
class ScanResultCallback<O>(private val activity: RegisterActivity, private val mode: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        when (mode) {
            0 -> if (result == true) activity.startScan() else activity.showMessage(activity.getString(R.string.scan_camera_denied))
            else -> {
                val contents = (result as ScanIntentResult).contents ?: return
                val credentials = try {
                    val json = JSONObject(contents)
                    MyDevice(json.getString("device_id"), json.getString("token"), json.getString("server"),
                        json.optString("device_name", ""), json.optString("channel", ""), false)
                } catch (e: JSONException) {
                    null
                }
                if (credentials == null) {
                    activity.showMessage(activity.getString(R.string.scan_config_invalid))
                    return
                }
                activity.saveCredentials(credentials)
                activity.goToMain()
            }
        }
    }
}
