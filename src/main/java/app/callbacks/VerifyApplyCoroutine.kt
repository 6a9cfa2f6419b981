package app.callbacks

import app.service.handlers.AppUpdater
import app.service.handlers.MyDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fenvebex.app.R
import net.fenvebex.app.RegisterActivity
import org.json.JSONObject

/** The verify step: the application id and the code the user typed. */
suspend fun verifyApplyCoroutine(code: String, activity: RegisterActivity) =
    verifyApply(JSONObject().put("id", activity.applyId).put("code", code).toString(), activity)

/** An application the platform accepted without a code step. */
suspend fun verifyApplyWithoutCodeCoroutine(applyId: Int, activity: RegisterActivity) =
    verifyApply(JSONObject().put("id", applyId).toString(), activity)

/**
 * POST /api/join/verify: the reply {code, msg, device_id, token, server, device_name} of an accepted application
 * becomes the credentials and the device goes to MainActivity; otherwise its message shows. The verify button
 * comes back in every case.
 */
private suspend fun verifyApply(payload: String, activity: RegisterActivity) {
    try {
        val resp = JSONObject(withContext(Dispatchers.IO) {
            FormPostTask(payload, AppUpdater.onServer(activity, "https://www.app-server.example/api/join/verify"))
        })
        if (resp.optInt("code", -1) != 0) {
            activity.showMessage(resp.optString("msg", "验证失败"))
            return
        }
        activity.saveCredentials(MyDevice(resp.optString("device_id", ""), resp.optString("token", ""),
            resp.optString("server", ""), resp.optString("device_name", ""), resp.optString("channel", ""), false))
        activity.goToMain()
    } catch (e: ApiException) {
        val msg = try { JSONObject(e.body).optString("msg", e.body) } catch (parseError: Exception) { e.body }
        activity.showMessage("验证失败：$msg")
    } catch (e: Exception) {
        activity.showMessage("网络错误：${e.message}")
    } finally {
        activity.binding.verifyButton.isEnabled = true
        activity.binding.verifyButton.text = activity.getString(R.string.register_verify_btn)
    }
}
