/*
 * Shows a full-screen SOS alert that appears over the lock screen and keeps the screen on, filled
 * from intent extras in onCreate. Three runnables repost themselves on one main-looper handler:
 * one swaps the location and alert panels every 3 s, one refreshes an elapsed-time label every
 * second, and one blinks a flash layer every 500 ms. onDestroy removes all three. updateLocation
 * can replace the coordinates after creation, and the map button always uses the latest values.
 * The back key is ignored, so the cancel button is the in-app way to close the overlay.
 */
package net.fenvebex.app.sos

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.service.handlers.PocServiceTask

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.fenvebex.app.PocService
import net.fenvebex.app.R

class SosOverlayActivity : AppCompatActivity() {

    /**
     * Stays null when the extra is absent. Both values must be non-null for openMap to launch a
     * map.
     */
    private var currentLat: Double? = null
    private var currentLng: Double? = null
    private var alternateRunnable: Runnable? = null
    private var timerRunnable: Runnable? = null
    private var flashRunnable: Runnable? = null
    /**
     * Holds the alert's timestamp, not the time the overlay opened, so an older alert starts the
     * timer above zero.
     */
    var sosStartTime = 0L
    lateinit var handler: Handler
    /**
     * Starts true, so the first toggle after 3 s hides the location panel and shows the alert
     * panel.
     */
    var showLocation = true

    companion object {
        private const val TAG = "SosOverlay"
        const val EXTRA_SENDER_NAME = "sender_name"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_BATTERY = "battery"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_TIMESTAMP = "timestamp"
        const val EXTRA_IS_MINE = "is_mine"
        private const val ALTERNATE_INTERVAL = 3000L // 3秒切换
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 绕过锁屏的窗口标志
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // API 27+ 在锁屏上显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // 隐藏导航栏和状态栏，强制全屏覆盖
        val decorView = window.decorView
        decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION           // 隐藏导航栏
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY      // 沉浸式粘性模式
            or View.SYSTEM_UI_FLAG_FULLSCREEN             // 全屏
        )

        setContentView(R.layout.activity_sos_overlay)

        // Must be set before the start calls at the end of onCreate, because every runnable posts
        // to it.
        handler = Handler(Looper.getMainLooper())

        val senderName = intent.getStringExtra(EXTRA_SENDER_NAME) ?: "未知"
        // hasExtra tells a missing coordinate apart from a real 0.0. A missing one stays null, the
        // label keeps its layout text, and openMap shows a toast instead.
        currentLat = if (intent.hasExtra(EXTRA_LAT)) intent.getDoubleExtra(EXTRA_LAT, 0.0) else null
        currentLng = if (intent.hasExtra(EXTRA_LNG)) intent.getDoubleExtra(EXTRA_LNG, 0.0) else null
        // A present value of -1 is filtered out by the battery >= 0 check below.
        val battery = if (intent.hasExtra(EXTRA_BATTERY)) intent.getIntExtra(EXTRA_BATTERY, -1) else null
        val message = intent.getStringExtra(EXTRA_MESSAGE)
        // Defaults to now, so an alert without a timestamp makes the timer start at 0秒.
        val timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
        val isMine = intent.getBooleanExtra(EXTRA_IS_MINE, false)

        sosStartTime = timestamp

        Log.i(TAG, "SOS Overlay: sender=$senderName, lat=$currentLat, lng=$currentLng, isMine=$isMine")

        // 设置发件人姓名
        val senderTitle = if (isMine) "我发送的SOS警报" else "$senderName 发出SOS求救"
        findViewById<TextView>(R.id.tvSenderName).text = senderTitle

        // 设置初始位置信息
        if (currentLat != null) {
            // %.6f pads to six decimals, so 31.2304 becomes "纬度: 31.230400". The default locale
            // decides the decimal separator.
            findViewById<TextView>(R.id.tvLatitude).text = String.format("纬度: %.6f", currentLat)
        }
        if (currentLng != null) {
            findViewById<TextView>(R.id.tvLongitude).text = String.format("经度: %.6f", currentLng)
        }

        // 设置消息
        findViewById<TextView>(R.id.tvAlertMessage).text = message ?: "需要紧急帮助"

        // 设置电池信息
        if (battery != null && battery >= 0) {
            findViewById<TextView>(R.id.tvBattery).text = "设备电量: $battery%"
        }

        // 设置时间戳
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        findViewById<TextView>(R.id.tvTimestamp).text = "时间: ${timeFormat.format(Date(timestamp))}"

        // 地图按钮
        findViewById<Button>(R.id.btnMap).setOnClickListener { openMap() }

        // 取消SOS按钮
        findViewById<Button>(R.id.btnCancelSos).setOnClickListener { cancelSos() }

        // 启动自动切换
        startAlternating()

        // 启动计时
        startTimer()

        // 启动闪烁
        startFlashing()
    }

    /**
     * Touches views, so it must be called on the main thread. A null or negative battery leaves
     * the previous battery text unchanged.
     */
    fun updateLocation(lat: Double, lng: Double, battery: Int? = null) {
        currentLat = lat
        currentLng = lng
        findViewById<TextView>(R.id.tvLatitude).text = "纬度: ${String.format("%.6f", lat)}"
        findViewById<TextView>(R.id.tvLongitude).text = "经度: ${String.format("%.6f", lng)}"

        if (battery != null && battery >= 0) {
            findViewById<TextView>(R.id.tvBattery).text = "设备电量: $battery%"
        }
    }

    /**
     * The first swap is delayed by one interval, so the panel visibility set in the layout shows
     * for the first 3 s.
     */
    private fun startAlternating() {
        val locationPanel = findViewById<View>(R.id.locationPanel)
        val alertPanel = findViewById<View>(R.id.alertPanel)
        alternateRunnable = object : Runnable {
            override fun run() {
                showLocation = !showLocation
                locationPanel.visibility = if (showLocation) View.VISIBLE else View.GONE
                alertPanel.visibility = if (showLocation) View.GONE else View.VISIBLE
                handler.postDelayed(this, ALTERNATE_INTERVAL)
            }
        }
        handler.postDelayed(alternateRunnable!!, ALTERNATE_INTERVAL)
    }

    private fun startTimer() {
        timerRunnable = object : Runnable {
            override fun run() {
                // The whole-second difference from sosStartTime is split into minutes and seconds.
                // For example, 125000 ms gives 125 s, shown as "2分5秒". A difference of 45000 ms
                // shows "45秒".
                val elapsed = (System.currentTimeMillis() - sosStartTime) / 1000
                val minutes = elapsed / 60
                val seconds = elapsed % 60
                val timerText = if (minutes > 0) {
                    "${minutes}分${seconds}秒"
                } else {
                    "${seconds}秒"
                }
                findViewById<TextView>(R.id.tvTimer).text = timerText
                handler.postDelayed(this, 1000)
            }
        }
        // Runs once right away so the label is filled immediately. Each run then schedules the
        // next one 1 s later.
        timerRunnable?.run()
    }

    private fun startFlashing() {
        flashRunnable = object : Runnable {
            // Each flash runnable keeps its own flag. The first tick, at 500 ms, hides flashLayer,
            // so a full blink cycle takes 1 s.
            private var isVisible = true
            override fun run() {
                isVisible = !isVisible
                findViewById<View>(R.id.flashLayer).visibility = if (isVisible) View.VISIBLE else View.GONE
                handler.postDelayed(this, 500)
            }
        }
        handler.postDelayed(flashRunnable!!, 500)
    }

    private fun openMap() {
        val lat = currentLat
        val lng = currentLng
        if (lat != null && lng != null) {
            // The geo URI centres the map on the point and labels it as the SOS position.
            // setPackage limits the intent to that one maps app.
            val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(SOS位置)")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage("com.google.android.apps.maps")
            }
            try {
                startActivity(intent)
            } catch (e: Exception) {
                // Reached when the targeted app cannot handle the intent. The same coordinates
                // then open as a web URL in whatever app handles it.
                val webUri = Uri.parse("https://maps.google.com/?q=$lat,$lng")
                startActivity(Intent(Intent.ACTION_VIEW, webUri))
            }
        } else {
            Toast.makeText(this, "暂无位置信息", Toast.LENGTH_SHORT).show()
        }
    }

    private fun cancelSos() {
        Log.i("SosOverlayHelper", "Cancel SOS requested from overlay")
        
        // 停止SOS（如果有激活的）
        PocService.instance?.let { PocServiceTask(it, 3).invoke() }

        // 关闭全屏弹窗
        finish()
    }

    // 阻止返回键关闭
    override fun onBackPressed() {
        // 不允许通过返回键关闭SOS弹窗
        // 用户必须点击"取消SOS"按钮
    }

    /**
     * Removing the callbacks ends the three self-reposting loops. Without this, they would keep
     * posting to the main looper after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        alternateRunnable?.let { handler.removeCallbacks(it) }
        timerRunnable?.let { handler.removeCallbacks(it) }
        flashRunnable?.let { handler.removeCallbacks(it) }
    }
}
