/*
 * Decides on start whether registration can be skipped, using values stored in the "poc_prefs"
 * preferences, and otherwise builds the screen, fills the country spinner and hands each of the
 * four clickable views to RegisterClickListener with codes 0 to 3. The permission and scan results
 * go to ScanResultCallback with codes 0 and 1. The public helpers switch between the waiting
 * panel, the verify panel and an error Snackbar, and saveCredentials writes the keys onCreate
 * checks. The job, applyId, countryIndex and demoCode fields are open for those other classes to
 * set. All helpers touch binding, so they must not run after the early jump to the main screen.
 */
package net.fenvebex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.callbacks.RegisterClickListener
import app.callbacks.ScanResultCallback
import app.callbacks.updateCheckCoroutine
import app.service.handlers.MyDevice
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import databinding.ActivityRegisterBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * RegisterActivity — 设备注册界面
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * Set only on the path where onCreate does not jump to the main screen, so reading it after
     * that early return throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityRegisterBinding

    /** onDestroy 时取消的协程任务 */
    var job: Job? = null

    /** The platform's application id from the submit; the verify step sends it back. */
    var applyId: Int = 0

    var countryIndex: Int = -1
    /**
     * When not empty, showVerifyStep shows the demo hint with this code; when empty it shows the
     * plain verify hint.
     */
    var demoCode: String = ""

    // 权限申请启动器
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ScanResultCallback(this, 0))

    // 扫码启动器
    val scanLauncher = registerForActivityResult(ScanContract(), ScanResultCallback(this, 1))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 已激活或已有注册凭证时直接进入主界面
        val prefs = getSharedPreferences("poc_prefs", MODE_PRIVATE)
        val isActivated = prefs.getBoolean("activated", false)
        // "auto" and "ANDROID-001" act as "not set" markers, so a real token or device id equal to
        // either counts as missing.
        val token = prefs.getString("token", "auto") ?: "auto"
        val deviceId = prefs.getString("device_id", "ANDROID-001") ?: "ANDROID-001"
        // Both values must differ from their markers: a token "abc" with device_id still
        // "ANDROID-001" is not registered.
        val isRegistered = token != "auto" && deviceId != "ANDROID-001"

        // Either condition is enough, and saveCredentials sets activated to true, so after a
        // successful save every later launch goes straight to the main screen.
        if (isActivated || isRegistered) {
            goToMain()
            return
        }

        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 国家代码下拉
        val countries = arrayOf(
            "🇮🇩 +62 印尼", "🇨🇳 +86 中国", "🇸🇬 +65 新加坡",
            "🇲🇾 +60 马来西亚", "🇹🇭 +66 泰国", "🇻🇳 +84 越南",
            "🇦🇪 +971 阿联酋", "🇪🇬 +20 埃及", "🇺🇸 +1 美国", "🇬🇧 +44 英国"
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, countries)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spCountry.adapter = adapter
        // Index 1 is the second entry in countries, "+86"; reordering the array moves this
        // default.
        binding.spCountry.setSelection(1) // 默认中国 +86

        // 注册提交
        binding.btnSubmit.setOnClickListener(RegisterClickListener(this, 0))

        // 扫码注册
        binding.btnScan.setOnClickListener(RegisterClickListener(this, 1))

        // 验证集成码
        binding.verifyButton.setOnClickListener(RegisterClickListener(this, 2))

        // 跳转登录
        binding.tvLoginEntry.setOnClickListener(RegisterClickListener(this, 3))
    }

    /** 进入主界面并结束注册页 */
    fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TOP, followed by finish(), leaves the register screen off the back
        // stack.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /** 保存注册凭证并标记为已激活 */
    fun saveCredentials(credentials: MyDevice) {
        // Writes the token and device_id keys that onCreate checks, plus fixed values: gps_enabled
        // true and audio_codec "opus". apply() saves in the background.
        val editor = getSharedPreferences("poc_prefs", MODE_PRIVATE).edit()
        editor.putString("server_url", credentials.server)
        editor.putString("device_id", credentials.deviceId)
        editor.putString("token", credentials.token)
        editor.putString("device_name", credentials.deviceName)
        editor.putBoolean("activated", true)
        editor.putBoolean("gps_enabled", true)
        editor.putString("audio_codec", "opus")
        editor.apply()
    }

    /** 恢复提交按钮、隐藏等待面板并提示错误 */
    fun showMessage(message: String) {
        // Undoes showWaiting, so a failed request leaves the submit button usable again.
        binding.btnSubmit.isEnabled = true
        binding.waitingPanel.visibility = View.GONE
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    /** 禁用提交按钮并显示等待面板 */
    fun showWaiting(status: String) {
        binding.btnSubmit.isEnabled = false
        binding.waitingPanel.visibility = View.VISIBLE
        // Hides the verify panel as well, so a new submit clears any verify step still showing.
        binding.verifyPanel.visibility = View.GONE
        binding.tvStatus.text = status
    }

    /** 启动扫码 */
    fun startScan() {
        val scanOptions = ScanOptions()
        scanOptions.setDesiredBarcodeFormats(listOf("QR_CODE"))
        val prompt = getString(R.string.scan_config_hint)
        // This unchecked cast only works while moreExtras really is a mutable map of String keys.
        @Suppress("UNCHECKED_CAST") val extras = scanOptions.moreExtras as MutableMap<String, Any>
        extras["PROMPT_MESSAGE"] = prompt
        extras["BEEP_ENABLED"] = false // 静音模式
        extras["SCAN_ORIENTATION_LOCKED"] = false // 允许屏幕旋转

        scanLauncher.launch(scanOptions)
    }

    override fun onDestroy() {
        // Cancels the stored job before super.onDestroy.
        job?.cancel()
        super.onDestroy()
    }

    /** 恢复注册流程 */
    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the return from the scanner or the permission
        // dialog, so the update check may run many times.
        lifecycleScope.launch {
            // Runs in lifecycleScope, so a check still in progress is cancelled when the activity
            // is destroyed.
            updateCheckCoroutine(this@RegisterActivity)
        }
    }

    companion object {
        /** 切换到验证码输入步骤 */
        @JvmStatic
        fun showVerifyStep(activity: RegisterActivity) {
            // Re-enables submit and hides the waiting panel, as showMessage does, then shows the
            // verify panel.
            activity.binding.btnSubmit.isEnabled = true
            activity.binding.waitingPanel.visibility = View.GONE
            activity.binding.verifyPanel.visibility = View.VISIBLE
            val hint = if (activity.demoCode.length > 0) {
                activity.getString(R.string.register_verify_demo_hint, activity.demoCode)
            } else {
                activity.getString(R.string.register_verify_hint)
            }
            activity.binding.tvVerifyHint.text = hint
            // Clears any code left from an earlier attempt before focusing the field.
            activity.binding.etVerifyCode.text?.clear()
            activity.binding.etVerifyCode.requestFocus()
            Snackbar.make(
                activity.binding.root,
                activity.getString(R.string.register_verify_title),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

}
