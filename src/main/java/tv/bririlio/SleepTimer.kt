/*
 * Posts one delayed timeout on the main looper, so timeToSleep arrives on the main thread.
 */
package tv.bririlio

import android.os.Handler
import android.os.Looper

// Raises timeToSleep once, the given minutes after the last start or restart.
class SleepTimer constructor(private val minutes: Int) {

    private val handler = Handler(Looper.getMainLooper())
    private var listener: Events? = null
    /**
     * The listener is read when the timeout runs, so one set after start still gets the call.
     */
    private val timeout = Runnable { listener?.timeToSleep() }

    fun start() {
        // Any pending timeout is dropped first, so only one is ever queued; 30 minutes waits
        // 1,800,000 ms.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, minutes * 60000L)
    }

    fun stop() {
        handler.removeCallbacks(timeout)
    }

    fun restart() {
        start()
    }

    fun setListener(listener: Events) {
        this.listener = listener
    }

    interface Events {
        fun timeToSleep()
    }
}
