/*
 * Drives the playlist screen. start fetches the playlist on the io scheduler, applies it to the
 * shared ChannelList on the main thread, checks for a newer app, and then asks the view every 60
 * seconds to reload. stop cancels both, and destroy also drops the view. A channel click is
 * written into ChannelList before the view moves to the video page.
 */
package tv.bririlio.presenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.bririlio.MobileTvSettings
import tv.bririlio.http.HttpApi
import tv.bririlio.model.ChannelList
import tv.bririlio.view.PlaylistView

class PlaylistPresenter constructor(private val channelList: ChannelList) {

    private var view: PlaylistView? = null
    private val settings = MobileTvSettings()
    private var playlistLoad: Disposable? = null
    private var reloadTimer: Disposable? = null

    fun setView(view: PlaylistView?) {
        this.view = view
    }

    fun getChannelList() = channelList

    fun getGroupList() = channelList.groups

    fun start() {
        // The loader shows only while there is nothing to show yet.
        if (channelList.getAllChannels().isEmpty()) view?.showLoader()

        playlistLoad = HttpApi.getInstance().loadPlaylist()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ playlist ->
                    val view = view ?: return@subscribe
                    // A result that arrives with no view, or after the fragment left its activity,
                    // is dropped, so the model keeps its old playlist.
                    if (!view.isAdded()) return@subscribe
                    channelList.setPlaylist(playlist)
                    view.hideLoader()
                    view.updateViewsFromModel()
                    val context = view.getActivityContext()
                    // Example: a playlist version of 12 with installed version code 11 triggers
                    // updateApk; equal values do not.
                    if (playlist.version > context.packageManager.getPackageInfo(context.packageName, 0).versionCode) {
                        view.updateApk()
                    }
                }, {
                    // Failures only hide the loader; the channels already held are kept.
                    view?.hideLoader()
                })

        // Runs on the timer's thread; the view posts the refresh to the main thread itself.
        reloadTimer = Observable.interval(60, TimeUnit.SECONDS)
                .subscribe { view?.reloadPlaylistData() }
    }

    fun stop() {
        playlistLoad?.dispose()
        reloadTimer?.dispose()
    }

    fun destroy() {
        stop()
        view = null
    }

    fun changeGroup(position: Int) {
        // Position indexes groups, so 0 picks all channels and 1 the favorites.
        channelList.currentGroupId = channelList.groups[position].id
        settings.saveLastGroup(channelList.currentGroupId)
    }

    fun clickChannelById(id: Int) {
        channelList.currentChannelId = id
        view?.toVideoPage()
    }

    fun clickChannelByNumber(number: Int) {
        // A number that no channel carries is ignored.
        channelList.getChannelByNumber(number)?.let { clickChannelById(it.id) }
    }
}
