/*
 * Posts the registration payload and routes the reply. An error status, a missing id or an
 * unreachable server shows a message. A reply that needs a code moves the screen to the verify
 * step, and any other accepted reply starts verification without a code in a new coroutine.
 */
package app.callbacks

import androidx.lifecycle.lifecycleScope
import app.service.handlers.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenvebex.app.RegisterActivity
import org.json.JSONObject

// region 来自 RegisterActivity.kt
suspend fun submitRegistrationCoroutine(payload: String, activity: RegisterActivity) {
    val respBody: String
    try {
        respBody = withContext(Dispatchers.IO) {
            FormPostTask(payload, AppUpdater.onServer(activity, "https://www.app-server.example/api/join/apply"))
        }
    } catch (e: ApiException) {
        // If the ApiException body parses, its msg field is shown; otherwise the raw body is
        // shown.
        val msg = try { JSONObject(e.body).optString("msg", e.body) } catch (parseError: Exception) { e.body }
        activity.showMessage("提交失败：$msg")
        return
    } catch (e: Exception) {
        activity.showMessage("网络错误：${e.message}")
        return
    }
    try {
        val resp = JSONObject(respBody)
        // A missing code or a missing id reads as -1, so both count as failures.
        if (resp.optInt("code", -1) != 0) {
            val msg = resp.optString("msg", "提交失败")
            activity.showMessage(msg)
            return
        }
        val applyId = resp.optInt("id", -1)
        if (applyId <= 0) {
            activity.showMessage("提交失败：缺少申请编号")
            return
        }
        if (resp.optBoolean("needs_code", false)) {
            // A code has to be entered: keep the apply id and dev code, then show the verify step.
            activity.applyId = applyId
            val devCode = resp.optString("devCode", "")
            activity.demoCode = devCode
            RegisterActivity.showVerifyStep(activity)
            return
        }
        // Otherwise go straight on to verification with the apply id.
        activity.job = activity.lifecycleScope.launch { verifyApplyWithoutCodeCoroutine(applyId, activity) }
    } catch (e: ApiException) {
        val msg = try { JSONObject(e.body).optString("msg", e.body) } catch (parseError: Exception) { e.body }
        activity.showMessage("提交失败：$msg")
    } catch (e: Exception) {
        // A reply that cannot be parsed also lands here and is shown as a network error.
        activity.showMessage("网络错误：${e.message}")
    }
}
// endregion
