package net.fenvebex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.LoginClickListener
import app.service.handlers.MyDevice
import databinding.ActivityLoginBinding

/** Login with the account's phone and password, then pick one of its devices; the terminal becomes that device. */
class LoginActivity : AppCompatActivity() {

    lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.loginButton.setOnClickListener(LoginClickListener(this, 0))
        binding.backButton.setOnClickListener(LoginClickListener(this, 1))
    }

    /** Stores the picked device's credentials (as registration does) and opens the main screen. */
    fun selectDevice(device: MyDevice) {
        val editor = getSharedPreferences("poc_prefs", MODE_PRIVATE).edit()
        if (device.server.isNotEmpty()) editor.putString("server_url", device.server)
        editor.putString("device_id", device.deviceId)
        editor.putString("token", device.token)
        editor.putString("device_name", device.deviceName)
        editor.putBoolean("activated", true)
        editor.apply()
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        @JvmStatic
        fun showMessage(activity: LoginActivity, msg: String) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
