/*
 * Offers the video_quality entries with the saved index checked; a tap saves the index and closes
 * the dialog.
 */
package tv.bririlio.dialog

import android.app.Activity
import android.app.AlertDialog
import tv.bririlio.MobileTvSettings
import tv.bririlio.R

// The chosen position is the index of the channel stream that plays.
class VideoQualityDialog constructor(private val activity: Activity) {

    private val settings = MobileTvSettings()

    fun show() {
        // The new index is used from the next stream that VideoPresenter starts; the stream now
        // playing keeps on.
        AlertDialog.Builder(activity)
                .setTitle(R.string.menu_quality)
                .setSingleChoiceItems(R.array.video_quality, settings.getVideoQuality()) { dialog, which ->
                    settings.saveVideoQuality(which)
                    dialog.dismiss()
                }
                .show()
    }
}
