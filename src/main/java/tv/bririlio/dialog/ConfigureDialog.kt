/*
 * Shows the stored server address in an editable field and saves the trimmed text on OK.
 */
package tv.bririlio.dialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import tv.bririlio.MobileTvSettings
import tv.bririlio.R

// The server that the playlist, the banners and the update are read from.
class ConfigureDialog constructor(private val activity: Activity) {

    private val settings = MobileTvSettings()

    fun show() {
        val input = EditText(activity)
        input.setText(settings.getServerUrl())
        AlertDialog.Builder(activity)
                .setTitle(R.string.menu_server)
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val url = input.text.toString().trim()
                    // Blank or whitespace-only input keeps the old address. The dialog still
                    // closes, so the toast is the only feedback.
                    if (url.isEmpty()) {
                        Toast.makeText(activity, R.string.configure_dialog_empty_address, Toast.LENGTH_SHORT).show()
                    } else {
                        // Saved as typed apart from the trim. HttpApi reads the address on each
                        // load, so the next playlist, banner or thumbnail request goes to it.
                        settings.saveServerUrl(url)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
