/*
 * Builds a non-cancelable alert with a Cancel button and drives a countdown from the main looper,
 * rewriting the message once a second.
 */
package tv.bririlio.dialog

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import tv.bririlio.R

// Counts the seconds down; Cancel stops the count, zero means the user is asleep.
class SleepDialog constructor(private val seconds: Int, private val activity: Activity) {

    private var listener: Events? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setListener(listener: Events): SleepDialog {
        this.listener = listener
        return this
    }

    fun show() {
        // Lowered by each tick. With 3, the message reads 3, 2, then 1, and onSleep comes about
        // three seconds after show.
        var left = seconds
        val dialog = AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.sleep_dialog_message, left))
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    handler.removeCallbacksAndMessages(null)
                    listener?.onCancel()
                }
                .show()
        // Each run re-posts itself while time remains, so only one tick is ever pending. A count
        // of 1 or less sleeps on the first tick, one second after show.
        handler.postDelayed(object : Runnable {
            override fun run() {
                left--
                if (left > 0) {
                    dialog.setMessage(activity.getString(R.string.sleep_dialog_message, left))
                    handler.postDelayed(this, 1000)
                } else {
                    dialog.dismiss()
                    listener?.onSleep()
                }
            }
        }, 1000)
    }

    interface Events {
        fun onCancel()
        fun onSleep()
    }
}
