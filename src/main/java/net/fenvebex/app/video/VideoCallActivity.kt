/*
 * Shows a video call screen bound to PocService and lets the user pick a call target. onCreate
 * wires the views, copies an optional peer_id extra into the peer field, attaches the button
 * listeners and binds the service. The picker copies the service's online devices, minus the local
 * id, into devices, and populatePicker turns them into a spinner or falls back to manual id entry.
 * While the picker is open, a coroutine on lifecycleScope follows onlineDevices. onDestroy cancels
 * it, dismisses the dialog, ends and releases the call and unbinds.
 */
package net.fenvebex.app.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.DeviceClient
import app.dialog.DialogClickListener
import app.service.handlers.CallDialogListener
import app.service.handlers.VideoServiceConnection
import app.service.handlers.WindowSetup
import app.videocall.OnlinePeersLambda
import app.videocall.VideoCallManager
import app.videocall.CallButtonListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import org.webrtc.SurfaceViewRenderer

class VideoCallActivity : AppCompatActivity() {

    val logTag = "VideoCallActivity"
    lateinit var localContainer: ViewGroup
    lateinit var remoteRenderer: SurfaceViewRenderer
    lateinit var statusText: TextView
    lateinit var etPeer: EditText
    lateinit var btnStart: Button
    lateinit var btnEnd: Button
    lateinit var btnPickPeer: Button

    var pocService: PocService? = null
    var deviceClient: DeviceClient? = null
    var callSession: VideoCallManager? = null
    /**
     * Pairs of (device id, display name). Spinner entries are built from this list in the same
     * order, so a spinner position matches an index here as of the last populatePicker call.
     */
    val devices = ArrayList<Pair<String, String>>()
    var peerDialog: AlertDialog? = null
    /** 选择器订阅在线列表的协程；重新打开选择器或 Activity 销毁时取消 */
    var pickerJob: Job? = null

    /**
     * Reads only devices, so refreshPickerFromService must run first. With devices [("a1","Cam")],
     * the spinner shows "Cam (a1)" and manual entry is unchecked. An empty list hides the spinner
     * and forces manual entry instead.
     */
    fun populatePicker(
        spinner: Spinner,
        etTarget: EditText,
        cbManualId: CheckBox,
        tvHint: TextView,
    ) {
        // Visibility is set directly because on the first call the checkbox listener is not
        // attached yet, so checking the box would not show the field.
        if (devices.isEmpty()) {
            spinner.visibility = View.GONE
            tvHint.text = getString(R.string.call_target_none)
            cbManualId.isChecked = true
            etTarget.visibility = View.VISIBLE
        } else {
            // 显示名称与设备 id
            val entries = devices.map { "${it.second} (${it.first})" }
            spinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                entries,
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            cbManualId.isChecked = false
            etTarget.visibility = View.GONE
            tvHint.text = ""
        }
    }

    /**
     * Replaces devices with a snapshot of onlineDevices.value without the local id. It does not
     * touch any view. When the snapshot is empty, it only asks the service to refreshRoster, and
     * devices stays empty for now.
     */
    fun refreshPickerFromService(svc: PocService) {
        devices.clear()
        devices.addAll(svc.onlineDevices.value.filter { it.first != svc.localDeviceId })
        Log.i(logTag, "refreshPickerFromService: online=${devices.size}")
        if (devices.isEmpty()) {
            Log.i(logTag, "refreshPickerFromService: 列表空 → 主动 refreshRoster() 拉在线快照")
            svc.refreshRoster()
        }
    }

    /**
     * A true auto suppresses the toast when the service is not bound. If a picker is already
     * showing, only devices is refreshed and no second dialog is built.
     */
    fun showPeerPicker(auto: Boolean) {
        val svc = pocService ?: run {
            if (!auto) Toast.makeText(this, "服务未就绪，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        if (peerDialog?.isShowing == true) {
            refreshPickerFromService(svc)
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_call_target, null)
        val spinner = view.findViewById<Spinner>(R.id.spinnerDevices)
        val etTarget = view.findViewById<EditText>(R.id.etTargetId)
        val cbManualId = view.findViewById<CheckBox>(R.id.cbManualId)
        val tvHint = view.findViewById<TextView>(R.id.tvDeviceHint)

        // Must precede populatePicker, which renders whatever devices holds.
        refreshPickerFromService(svc)
        Log.i(logTag, "showPeerPicker: 初始 online=${devices.size}, localId=${svc.localDeviceId}")
        populatePicker(spinner, etTarget, cbManualId, tvHint)

        cbManualId.setOnCheckedChangeListener { _, isChecked ->
            etTarget.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Not cancelable, so back or an outside touch does not close it; only the OK and cancel
        // buttons do.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.call_target_title)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(
                android.R.string.ok,
                CallDialogListener(cbManualId, etTarget, this, spinner),
            )
            .setNegativeButton(android.R.string.cancel, DialogClickListener(1, this))
            .show()
        peerDialog = dialog

        // Cancels any earlier subscription so only one collector updates a picker.
        // launchIn(lifecycleScope) also stops it when the activity is destroyed.
        pickerJob?.cancel()
        pickerJob = svc.onlineDevices
            .onEach(
                OnlinePeersLambda(
                    this, dialog, spinner, etTarget, cbManualId, tvHint, svc,
                ),
            )
            .launchIn(lifecycleScope)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        WindowSetup.configure(this)
        WindowSetup.applyFlags(this)
        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        localContainer = findViewById(R.id.localContainer)
        remoteRenderer = findViewById(R.id.remoteRenderer)
        statusText = findViewById(R.id.tvVideoState)
        etPeer = findViewById(R.id.etPeerId)
        btnStart = findViewById(R.id.btnVideoStart)
        btnEnd = findViewById(R.id.btnVideoEnd)
        btnPickPeer = findViewById(R.id.btnPickPeer)

        // A missing extra yields null and a blank one is skipped, so the field keeps its layout
        // text.
        intent.getStringExtra("peer_id")?.let {
            if (!it.isNullOrBlank()) etPeer.setText(it)
        }

        btnStart.setOnClickListener(CallButtonListener(this, 0))
        btnEnd.setOnClickListener(CallButtonListener(this, 1))
        btnPickPeer.setOnClickListener(
            CallButtonListener(this, 2),
        )

        // serviceConnection is a property initializer, so it is already built here despite being
        // declared below. BIND_AUTO_CREATE starts the service if it is not running.
        bindService(Intent(this, PocService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    val serviceConnection = VideoServiceConnection(this, 1)

    /**
     * Stops the subscription before dismissing the dialog it updates. Each teardown step has its
     * own try so one failure, such as unbinding when not bound, does not skip the rest.
     */
    override fun onDestroy() {
        super.onDestroy()
        pickerJob?.cancel()
        pickerJob = null
        peerDialog?.dismiss()
        peerDialog = null
        try {
            callSession?.endCall()
        } catch (e: Exception) {
        }
        try {
            callSession?.releaseResources()
        } catch (e: Exception) {
        }
        try {
            unbindService(serviceConnection)
        } catch (e: Exception) {
        }
    }
}
