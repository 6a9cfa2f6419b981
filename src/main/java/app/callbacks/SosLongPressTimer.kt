/*
 * Counts down a 3 second SOS long press, showing the remaining seconds and vibrating on each 500ms
 * tick, then marks the press as triggered, colours the button and asks for confirmation.
 */
package app.callbacks

import net.fenvebex.app.MainActivity
import net.fenvebex.app.R

/**
 * SOS 按钮长按倒计时：3 秒内每 500ms 刷新剩余秒数并震动，结束后弹出 SOS 确认。
 */
class SosLongPressTimer(
    private val activity: MainActivity,
) : android.os.CountDownTimer(3000, 500) {

    override fun onTick(millisUntilFinished: Long) {
        // For example, 2500ms left gives 3, 1500ms gives 2 and 800ms gives 1, since whole elapsed
        // seconds are subtracted from 3.
        val secondsLeft = 3 - (3000 - millisUntilFinished) / 1000
        activity.binding.sosButton.text = secondsLeft.toString()
        @Suppress("DEPRECATION")
        val vibrator = activity.getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
        // Vibration is only attempted on Android O and later; older devices get the countdown text
        // without feedback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    override fun onFinish() {
        // The triggered flag is set before the dialog is shown, so the activity can tell this long
        // press completed.
        activity.sosLongPressTriggered = true
        activity.binding.sosButton.text = "SOS"
        val activeColor = androidx.core.content.ContextCompat.getColorStateList(activity, R.color.sos_button_active)
        activity.binding.sosButton.backgroundTintList = activeColor
        // 震动反馈
        @Suppress("DEPRECATION")
        val vibrator = activity.getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(android.os.VibrationEffect.createOneShot(500, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
        }

        // 弹出确认弹窗
        activity.showSosConfirmDialog()
    }
}
