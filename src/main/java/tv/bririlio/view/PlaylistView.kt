/*
 * The playlist screen as PlaylistPresenter sees it; isAdded lets late results be dropped once the
 * screen is gone.
 */
package tv.bririlio.view

import android.app.Activity

interface PlaylistView {
    fun showVideoConfig()
    fun showVideoQuality()
    fun updateViewsFromModel()
    fun reloadPlaylistData()
    fun toVideoPage()
    fun showLoader()
    fun hideLoader()
    fun exitApp()
    fun updateApk()
    fun getActivityContext(): Activity
    fun isAdded(): Boolean
}
