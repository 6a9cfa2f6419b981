package net.fenvebex.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.callbacks.LifecycleStateCollector
import app.callbacks.PocServiceConnection
import app.service.handlers.ActivityStartupTask
import app.callbacks.SosLongPressTimer
import app.service.handlers.CallDialogListener
import app.service.handlers.ChannelJoinFunction
import app.service.handlers.CheckedChangeListener
import app.service.handlers.DeviceAddListener
import app.service.handlers.DeviceSaveListener
import app.service.handlers.DismissListener
import app.service.handlers.MainActivityCallback
import app.service.handlers.MainDialogListener
import app.service.handlers.NoticeClient
import app.service.handlers.NoticeModel
import app.service.handlers.TouchListener
import com.google.android.material.snackbar.Snackbar
import databinding.ActivityMainBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.fenvebex.app.map.MapActivity
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.video.VideoCallActivity

/**
 * The main screen: connection and status line, current channel, PTT state, the channel list (tap to join), the
 * PTT button and talk area. It asks the permissions the service needs, starts and binds PocService, and follows its
 * flows while STARTED. The options menu leads to the other screens and to the device dialogs.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    @JvmField var pocService: PocService? = null
    var isBound = false
    @JvmField var currentDialog: AlertDialog? = null
    private var incomingDialog: AlertDialog? = null
    private val connection = PocServiceConnection(this)
    private var observeJob: Job? = null
    /** Set when the SOS button was held the full 3 s; the confirm dialog's buttons then act on the SOS. */
    var sosLongPressTriggered = false
    private var sosTimer: CountDownTimer? = null
    private var sosTint: ColorStateList? = null

    // Permissions the service needs; the results reach MainActivityCallback with the mode of their type
    val permissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), results(0))
    val micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), results(1))
    val appSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), results(2))
    val writeSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), results(3))

    /** MainActivityCallback is one raw-typed class for every result type; each launcher gets it with its mode. */
    @Suppress("UNCHECKED_CAST")
    private fun <O> results(mode: Int) = MainActivityCallback(this, mode) as ActivityResultCallback<O>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.inflateMenu(R.menu.menu_main)
        binding.toolbar.setOnMenuItemClickListener(MainActivityCallback(this, 0))
        binding.pttButton.setOnTouchListener(TouchListener(0, this))
        binding.talkArea.setOnTouchListener(TouchListener(1, this))
        binding.sosButton.setOnTouchListener { _, event -> onSosTouch(event) }
        binding.fullDuplexEnd.setOnClickListener { pocService?.endFullDuplexCall() }
        permissionsLauncher.launch(servicePermissions())
        // platform notices: a notification each, and the notice dialog while this screen is up
        @Suppress("UNCHECKED_CAST")
        NoticeClient.callback = ChannelJoinFunction(this, 0) as (NoticeModel) -> Unit
        NoticeClient.connect(this)
        lifecycleScope.launch(block = ActivityStartupTask(this))
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        NoticeClient.callback = null
        NoticeClient.disconnect()
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
        super.onDestroy()
    }

    private fun servicePermissions(): Array<String> {
        val list = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list += Manifest.permission.POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) list += Manifest.permission.BLUETOOTH_CONNECT
        return list.toTypedArray()
    }

    /** Starts PocService in the foreground and binds it; PocServiceConnection calls [observeService]. */
    fun startPocService() {
        val intent = Intent(this, PocService::class.java)
        ContextCompat.startForegroundService(this, intent)
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    /** Follows the bound service's flows while the screen is at least STARTED. */
    fun observeService() {
        val service = pocService ?: return
        observeJob?.cancel()
        observeJob = lifecycleScope.launch { LifecycleStateCollector(this@MainActivity, service).run() }
    }

    /** SOS held 3 s runs SosLongPressTimer (countdown, then the confirm dialog); released earlier, nothing is sent. */
    private fun onSosTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                sosTint = binding.sosButton.backgroundTintList
                sosTimer = SosLongPressTimer(this).start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                sosTimer?.cancel()
                if (!sosLongPressTriggered) binding.sosButton.text = "SOS"
            }
        }
        return true
    }

    fun showSosConfirmDialog() {
        currentDialog = AlertDialog.Builder(this)
            .setTitle(R.string.sos_confirm_title)
            .setMessage(R.string.sos_confirm_message)
            .setPositiveButton(R.string.sos_send, MainDialogListener(this, 0))
            .setNegativeButton(R.string.cancel, MainDialogListener(this, 1))
            .setOnDismissListener(DismissListener(this, 0))
            .show()
    }

    /** A call rings here (full duplex or video) until answered, declined or timed out by the service. */
    fun showIncomingCallDialog(callerName: String) {
        incomingDialog?.dismiss()
        incomingDialog = AlertDialog.Builder(this)
            .setTitle(R.string.incoming_call_title)
            .setMessage(getString(R.string.incoming_call_message, callerName))
            .setPositiveButton(R.string.call_accept, MainDialogListener(this, 6))
            .setNegativeButton(R.string.call_decline, MainDialogListener(this, 7))
            .setCancelable(false)
            .setOnDismissListener(DismissListener(this, 0))
            .show()
        currentDialog = incomingDialog
    }

    /** The call stopped ringing (answered, declined, timed out, or ended by the caller). */
    fun dismissIncomingCallDialog() {
        incomingDialog?.dismiss()
        incomingDialog = null
    }

    private fun resetSosButton() {
        sosLongPressTriggered = false
        binding.sosButton.backgroundTintList = sosTint
    }

    private fun snack(text: CharSequence) = Snackbar.make(binding.root, text, Snackbar.LENGTH_SHORT).show()

    private fun dialogField(hint: Int, value: String?): EditText = EditText(this).apply {
        setHint(hint)
        setText(value)
    }

    private fun dialogBox(vararg views: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 16, 48, 0)
        views.forEach { addView(it) }
    }

    private fun showPermissionDialog() {
        currentDialog = AlertDialog.Builder(this)
            .setTitle(R.string.perm_title)
            .setMessage(R.string.perm_message)
            .setPositiveButton(R.string.perm_retry, MainDialogListener(this, 2))
            .setNeutralButton(R.string.perm_open_settings, MainDialogListener(this, 3))
            .setNegativeButton(R.string.perm_later, MainDialogListener(this, 5))
            .setOnDismissListener(DismissListener(this, 0))
            .show()
    }

    /** A platform notice (NoticeClient, on its socket's thread): its title and body in a dialog. */
    fun showNoticeDialog(notice: NoticeModel) = runOnUiThread {
        currentDialog = AlertDialog.Builder(this)
            .setTitle(notice.title)
            .setMessage(notice.body)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener(DismissListener(this, 1))
            .show()
    }

    private fun showExitDialog() {
        currentDialog = AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setPositiveButton(R.string.confirm, MainDialogListener(this, 0))
            .setNegativeButton(R.string.cancel, MainDialogListener(this, 1))
            .setOnDismissListener(DismissListener(this, 0))
            .show()
    }

    /** Switch channel: pick one of the service's channels, or tick "other" and type a name. */
    private fun showChannelDialog() {
        val service = pocService
        val names = ArrayList(service?.channels?.value.orEmpty().map { it.name })
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, names)
        }
        val input = dialogField(R.string.channel_other, null).apply { isEnabled = false }
        val other = CheckBox(this).apply {
            setText(R.string.channel_other)
            setOnCheckedChangeListener(CheckedChangeListener(input, 0))
        }
        val registered = service?.connectionState?.value == ConnectionState.REGISTERED
        currentDialog = AlertDialog.Builder(this)
            .setTitle(R.string.channel_dialog_title)
            .setView(dialogBox(spinner, other, input))
            .setPositiveButton(R.string.ok, DeviceSaveListener(other, input, names, spinner, this, registered, service))
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener(DismissListener(this, 0))
            .show()
    }

    /** Server and codec: the server_url and device name the service uses, and the audio codec. */
    private fun showServerDialog() {
        val prefs = getSharedPreferences("poc_prefs", MODE_PRIVATE)
        val codecs = arrayListOf("opus", "pcm")
        val server = prefs.getString("server_url", "") ?: ""
        val codec = prefs.getString("audio_codec", "opus") ?: "opus"
        val serverInput = dialogField(R.string.server_hint, server)
        val nameInput = dialogField(R.string.device_name_hint, prefs.getString("device_name", "Android Phone"))
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, codecs)
            setSelection(codecs.indexOf(codec).coerceAtLeast(0))
        }
        currentDialog = AlertDialog.Builder(this)
            .setTitle(R.string.server_dialog_title)
            .setView(dialogBox(serverInput, nameInput, spinner))
            .setPositiveButton(R.string.ok, DeviceAddListener(Pair(server, codec), this, codecs, spinner, nameInput, serverInput, pocService))
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener(DismissListener(this, 0))
            .show()
    }

    /** Device credentials: the device id and token the service registers with. */
    private fun showCredentialsDialog() {
        val prefs = getSharedPreferences("poc_prefs", MODE_PRIVATE)
        val idInput = dialogField(R.string.device_id_hint, prefs.getString("device_id", ""))
        val tokenInput = dialogField(R.string.token_hint, prefs.getString("token", ""))
        currentDialog = AlertDialog.Builder(this)
            .setTitle(R.string.credentials_title)
            .setView(dialogBox(idInput, tokenInput))
            .setPositiveButton(R.string.ok, CallDialogListener(idInput, tokenInput, this, this))
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener(DismissListener(this, 0))
            .show()
    }

    /** Stops and starts the service so that it connects with the settings just saved. */
    private fun restartPocService() {
        if (isBound) {
            unbindService(connection)
            isBound = false
            pocService = null
        }
        stopService(Intent(this, PocService::class.java))
        startPocService()
    }

    companion object {
        private fun granted(activity: MainActivity) =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        // ---- MainActivityCallback: permission and activity results, menu ----

        /** The first request: the service needs the microphone; without it, the permission dialog. */
        @JvmStatic
        fun onPermissionsResult(activity: MainActivity, result: Map<*, *>) {
            if (result[Manifest.permission.RECORD_AUDIO] == true || granted(activity)) activity.startPocService()
            else activity.showPermissionDialog()
        }

        /** The microphone asked again from the dialog's Retry. */
        @JvmStatic
        fun onPermissionResult(activity: MainActivity, granted: Boolean) {
            if (granted) activity.startPocService() else activity.snack(activity.getString(R.string.perm_denied))
        }

        /** Back from the app's settings page: start the service if the microphone was allowed there. */
        @JvmStatic
        fun onAppSettingsResult(activity: MainActivity, result: ActivityResult) {
            if (granted(activity)) activity.startPocService() else activity.showPermissionDialog()
        }

        /** Back from the system-settings access page (WRITE_SETTINGS, which the manifest asks). */
        @JvmStatic
        fun onWriteSettingsResult(activity: MainActivity, result: ActivityResult) {
            activity.snack(activity.getString(
                if (Settings.System.canWrite(activity)) R.string.write_settings_granted else R.string.write_settings_denied
            ))
        }

        @JvmStatic
        fun onMenuItemClicked(activity: MainActivity, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_map -> activity.startActivity(Intent(activity, MapActivity::class.java))
                R.id.action_messages -> activity.startActivity(Intent(activity, MessageActivity::class.java))
                R.id.action_video -> activity.startActivity(Intent(activity, VideoCallActivity::class.java))
                R.id.action_channel -> activity.showChannelDialog()
                R.id.action_server -> activity.showServerDialog()
                R.id.action_credentials -> activity.showCredentialsDialog()
                R.id.action_write_settings -> activity.writeSettingsLauncher.launch(
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName))
                )
                R.id.action_exit -> activity.showExitDialog()
                else -> return false
            }
            return true
        }

        // ---- MainDialogListener ----

        /** SOS confirmed: the alarm goes out with position and battery. Exit confirmed: stop the service and close the app. */
        @JvmStatic
        fun onConfirmClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            if (activity.sosLongPressTriggered) {
                activity.pocService?.sosManager?.trigger(null)
                return
            }
            if (activity.isBound) {
                activity.unbindService(activity.connection)
                activity.isBound = false
            }
            activity.stopService(Intent(activity, PocService::class.java))
            activity.finishAffinity()
        }

        @JvmStatic
        fun onCancelClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        /** Permission dialog: ask the microphone again. */
        @JvmStatic
        fun onRetryClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }

        /** Permission dialog: the app's page in the system settings. */
        @JvmStatic
        fun onOpenSettingsClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.appSettingsLauncher.launch(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
            )
        }

        /** Admin notice read: the service forgets it. */
        @JvmStatic
        fun onNeutralClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.pocService?._adminNotice?.value = null
        }

        /** Permission dialog: not now; the screen stays without the service. */
        @JvmStatic
        fun onLaterClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.snack(activity.getString(R.string.perm_denied))
        }

        /** The call ringing here answered (full duplex, else video: the call screen opens). */
        @JvmStatic
        fun onAcceptClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.pocService?.acceptIncomingCall()
        }

        /** The call ringing here declined; the caller sees the call fail. */
        @JvmStatic
        fun onDeclineClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.pocService?.declineIncomingCall("declined")
        }

        // ---- DismissListener ----

        @JvmStatic
        fun onDialogDismissed(activity: MainActivity, dialog: DialogInterface) {
            if (activity.sosLongPressTriggered) activity.resetSosButton()
            if (activity.currentDialog === dialog) activity.currentDialog = null
        }

        @JvmStatic
        fun onNoticeDismissed(activity: MainActivity, dialog: DialogInterface) {
            if (activity.currentDialog === dialog) activity.currentDialog = null
        }

        // ---- device dialogs ----

        /** Server and codec saved; a changed server or codec restarts the service on it. */
        @JvmStatic
        fun onDeviceAddConfirm(
            previous: Pair<*, *>, activity: MainActivity, codecs: List<*>, spinner: Spinner,
            nameInput: EditText, serverInput: EditText, service: PocService?, dialog: DialogInterface, which: Int,
        ) {
            val server = serverInput.text.toString().trim()
            val codec = codecs[spinner.selectedItemPosition] as String
            val name = nameInput.text.toString().trim()
            activity.getSharedPreferences("poc_prefs", MODE_PRIVATE).edit()
                .putString("server_url", server)
                .putString("audio_codec", codec)
                .apply { if (name.isNotEmpty()) putString("device_name", name) }
                .apply()
            if (Pair(server, codec) != previous && service != null) {
                activity.snack(activity.getString(R.string.server_saved))
                activity.restartPocService()
            }
        }

        /** Switch channel: the typed name when "other" is ticked, else the picked one; joined while registered. */
        @JvmStatic
        fun onDeviceSaveConfirm(
            other: CheckBox, input: EditText, names: List<*>, spinner: Spinner, activity: MainActivity,
            registered: Boolean, service: PocService?, dialog: DialogInterface, which: Int,
        ) {
            val channel = if (other.isChecked) input.text.toString().trim() else names.getOrNull(spinner.selectedItemPosition) as String? ?: ""
            if (channel.isEmpty()) {
                activity.snack(activity.getString(R.string.channel_empty))
                return
            }
            if (registered && service != null) service.joinChannel(channel)
        }

        /** Credentials saved; the service registers again with them. */
        @JvmStatic
        fun onInputDialogConfirm(idInput: EditText, tokenInput: EditText, activity: MainActivity, host: MainActivity, dialog: DialogInterface, which: Int) {
            val id = idInput.text.toString().trim()
            val token = tokenInput.text.toString().trim()
            if (id.isEmpty() || token.isEmpty()) {
                host.snack(activity.getString(R.string.credentials_empty))
                return
            }
            activity.getSharedPreferences("poc_prefs", MODE_PRIVATE).edit()
                .putString("device_id", id).putString("token", token).apply()
            activity.pocService?.registerDevice()
        }

        /** A device's dialog (DialogClickListener mode 1): the terminal registers again as that device. */
        @JvmStatic
        fun onDeviceDialogClick(activity: MainActivity, device: net.fenvebex.app.model.Device, dialog: DialogInterface, which: Int) {
            activity.getSharedPreferences("poc_prefs", MODE_PRIVATE).edit()
                .putString("device_id", device.id).putString("token", device.token).apply()
            activity.pocService?.registerDevice()
        }

        /** "Other channel" ticked: the name field is typed into only then. */
        @JvmStatic
        fun onInputToggleChanged(input: EditText, button: CompoundButton, checked: Boolean) {
            input.isEnabled = checked
            if (checked) input.requestFocus()
        }

        // ---- TouchListener: PTT button (0) and talk area (1) ----

        @JvmStatic
        fun onPttButtonTouch(activity: MainActivity, view: View, event: MotionEvent): Boolean = ptt(activity, event)

        @JvmStatic
        fun onTalkAreaTouch(activity: MainActivity, view: View, event: MotionEvent): Boolean = ptt(activity, event)

        /** Press asks the floor, release (or a cancelled gesture) gives it back. */
        private fun ptt(activity: MainActivity, event: MotionEvent): Boolean {
            val service = activity.pocService ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> service.pressPtt(0)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> service.releasePtt()
            }
            return true
        }
    }
}
