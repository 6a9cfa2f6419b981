/*
 * Builds the app's activities in turn against a PlatformServer on a free local port, with only
 * server_url stored at first. It plays through the register form, the verification step, QR
 * provisioning and phone login. Success is judged through the server's accounts and devices, the
 * poc_prefs values the app writes, and via mainRegistersAs the MainActivity the flow starts coming
 * online as the chosen device. Failures are judged by field errors, snackbar text found by walking
 * the view tree, and toasts.
 */
package net.fenvebex.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.After
import testsupport.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.platform.PlatformServer
import java.net.ServerSocket

/** Registration by form and by QR scan, and login, from a fresh install against the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private lateinit var server: PlatformServer
    private lateinit var url: String
    /**
     * Every built activity, in start order; tearDown ends them newest first.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        System.setProperty("robolectric.bindRealServices", "true")
        val port = ServerSocket(0).use { it.localPort }
        server = PlatformServer(port).start()
        url = "http://127.0.0.1:$port"
        // Only the server URL is stored, so every other preference starts empty.
        prefs.edit().putString("server_url", url).apply()
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
        server.stop()
    }

    /**
     * A null intent builds the activity with its default intent.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers += it }.get()

    private fun register(): RegisterActivity {
        // The launcher intent must resolve to RegisterActivity, the screen a fresh install opens.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(RegisterActivity::class.java.name, launch.component!!.className)
        return start(RegisterActivity::class.java, launch)
    }

    /** The activity went on to MainActivity, whose service registers with the stored credentials. */
    private fun mainRegistersAs(from: Activity, deviceId: String) {
        // Takes the next activity started by from and checks it is MainActivity with device_id
        // stored. It then grants the main screen's permissions and builds it from that same
        // intent, waiting until it shows Registered and the server sees the device online.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(deviceId, prefs.getString("device_id", null))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        val main = start(MainActivity::class.java, next)
        until("registered as $deviceId") { main.binding.connectionText.text == "Registered" && server.device(deviceId).online() }
    }

    @Test
    fun registerByFormWithCode() {
        val activity = register()
        val b = activity.binding
        b.nameInput.setText("Wang Wei")
        // Entered with a dash and a space, the phone is found on the server as 13800001111, digits
        // only.
        b.phoneInput.setText("138-0000 1111")
        b.deviceNameInput.setText("Patrol 3")
        b.passwordInput.setText("secret1")
        b.btnSubmit.performClick()
        until("verify step") { b.verifyPanel.visibility == View.VISIBLE }
        // The hint shows demoCode, which the test types back as the code.
        assertEquals(activity.getString(R.string.register_verify_demo_hint, activity.demoCode), b.tvVerifyHint.text.toString())
        b.etVerifyCode.setText(activity.demoCode)
        b.verifyButton.performClick()
        until("credentials saved") { prefs.getBoolean("activated", false) }
        val account = server.accounts.account("13800001111")
        assertEquals("Wang Wei", account.name)
        // deviceIds[0] is the device created for this account, named from the form.
        assertEquals("Patrol 3", server.device(account.deviceIds[0]).name)
        assertEquals(url, prefs.getString("server_url", null))
        mainRegistersAs(activity, account.deviceIds[0])
    }

    @Test
    fun tooShortPhoneShowsFieldErrorAndSendsNothing() {
        val b = register().binding
        b.nameInput.setText("Wang Wei")
        b.phoneInput.setText("12345")
        b.passwordInput.setText("secret1")
        // Five digits are rejected on the phone field, and the server receives no account request.
        b.btnSubmit.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("请填写正确的手机号", b.phoneInput.error.toString())
        assertEquals(emptyList<String>(), server.accounts.requests)
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        val activity = register()
        val b = activity.binding
        b.nameInput.setText("Wang Wei")
        b.phoneInput.setText("13800002222")
        b.passwordInput.setText("secret1")
        b.btnSubmit.performClick()
        until("verify step") { b.verifyPanel.visibility == View.VISIBLE }
        // Picks a code that differs from demoCode: 111111 if demoCode is 000000, otherwise 000000.
        b.etVerifyCode.setText(if (activity.demoCode == "000000") "111111" else "000000")
        b.verifyButton.performClick()
        // The verify button is enabled again after the failure. The snackbar carries the server's
        // reason, and no account exists for the phone.
        until("verify button back") { b.verifyButton.isEnabled }
        assertTrue(snackbarText(activity).contains("验证失败：wrong verification code"))
        assertEquals(null, server.accounts.account("13800002222"))
    }

    @Test
    fun registerWithoutCodeStep() {
        // With the code step off, submitting activates at once, the verify panel stays hidden and
        // the new device joins the channel typed in the form.
        server.accounts.codeStep = false
        val activity = register()
        val b = activity.binding
        b.nameInput.setText("Li Na")
        b.phoneInput.setText("13800003333")
        b.passwordInput.setText("secret1")
        b.channelInput.setText("ops")
        b.btnSubmit.performClick()
        until("credentials saved") { prefs.getBoolean("activated", false) }
        assertEquals(View.GONE, b.verifyPanel.visibility)
        assertEquals("ops", server.device(prefs.getString("device_id", null)).channel)
    }

    @Test
    fun registerByQrScan() {
        server.addDevice("QR-7", "tok-q7", "Gate Radio", "general")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = register()
        // Scan starts the zxing SCAN intent for a result, which the test answers twice.
        activity.binding.btnScan.performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        // A provisioning code with its server key removed is refused: the snackbar explains it,
        // server_url keeps the test URL and no token is stored.
        val noServer = JSONObject(server.accounts.provisioningCode("QR-7", url)).apply { remove("server") }.toString()
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", noServer))
        ShadowLooper.idleMainLooper()
        assertTrue(snackbarText(activity).contains("The code is not a device configuration"))
        assertEquals(url to null, prefs.getString("server_url", null) to prefs.getString("token", null))
        val content = server.accounts.provisioningCode("QR-7", url)
        // The complete code stores QR-7's token and name, and the flow goes on to MainActivity.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", content))
        ShadowLooper.idleMainLooper()
        assertEquals("tok-q7", prefs.getString("token", null))
        assertEquals("Gate Radio", prefs.getString("device_name", null))
        mainRegistersAs(activity, "QR-7")
    }

    @Test
    fun logInAndPickADevice() {
        server.addDevice("DEV-A", "tok-a", "Truck 1", "general")
        server.addDevice("DEV-B", "tok-b", "Truck 2", "general")
        // The account holds DEV-A then DEV-B; the picker is expected to list two rows, with row 1
        // reading "Truck 2 (DEV-B)".
        server.accounts.addAccount("13900001234", "secret1", "Zhao", "DEV-A", "DEV-B")
        val register = register()
        register.binding.tvLoginEntry.performClick()
        // LoginActivity is built from the intent RegisterActivity started for its login entry.
        val login = start(LoginActivity::class.java, shadowOf(register).nextStartedActivity)
        login.binding.phoneInput.setText("13900001234")
        login.binding.passwordInput.setText("secret1")
        login.binding.loginButton.performClick()
        // The picker is taken as the latest dialog once that dialog is an androidx AlertDialog.
        until("device picker") { ShadowDialog.getLatestDialog() is AlertDialog }
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, picker.listView.adapter.count)
        assertEquals("Truck 2 (DEV-B)", picker.listView.adapter.getItem(1).toString())
        picker.listView.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        assertEquals("tok-b", prefs.getString("token", null))
        mainRegistersAs(login, "DEV-B")
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        server.accounts.addAccount("13900001234", "secret1", "Zhao")
        // Built without an intent; only the password differs from the account's.
        val login = start(LoginActivity::class.java)
        login.binding.phoneInput.setText("13900001234")
        login.binding.passwordInput.setText("secret2")
        login.binding.loginButton.performClick()
        until("login button back") { login.binding.loginButton.isEnabled }
        assertEquals("登录失败：wrong phone or password", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Joins the text of every TextView under the window's decor view, depth-first, one per line. A
     * snackbar's message is among them while it shows, so callers test the result with contains.
     */
    private fun snackbarText(activity: Activity): String {
        val out = StringBuilder()
        fun walk(v: View) {
            if (v is android.widget.TextView) out.append(v.text).append('\n')
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out.toString()
    }
}
