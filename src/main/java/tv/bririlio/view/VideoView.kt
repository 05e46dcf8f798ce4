/*
 * The screen that VideoPresenter drives: the banner surface plus channel info and error messages.
 */
package tv.bririlio.view

import tv.bririlio.model.Channel

interface VideoView : BannerView {
    fun showChannelInfo(channel: Channel)
    fun showError(text: String)
}
