/*
 * Opens the apk at the stored server address with a view intent. The address must end with a
 * slash, because the file name is appended to it directly.
 */
package tv.bririlio

import android.app.Activity
import android.content.Intent
import android.net.Uri

class Updater {
    companion object {
        // The system downloads the new apk from the server and offers to install it.
        fun startUpdateApk(activity: Activity) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MobileTvSettings().getServerUrl() + "bririlio.apk")))
        }
    }
}
