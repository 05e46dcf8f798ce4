/*
 * Holds an ExoPlayer and a P2pPlayer and forwards each call to both, except playUrl, which picks
 * one per stream. VideoPresenter calls setVideoView, then onStart, then playUrl, so the loader
 * event has a listener.
 */
package tv.bririlio.video_player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import tv.bririlio.model.Stream;

/**
 * Plays a stream through ExoPlayer or the P2P player. Both players share one surface and one
 * listener.
 */
public class StreamPlayer {

    String TAG = "PlanerVideoPlayer";
    private VideoPlayer player;
    private SurfaceView surface;
    private P2pPlayer p2pPlayer;

    private VideoPlayerEventListener listener;
    public StreamPlayer(Context context) {

        this.player = new ExoPlayer(context);
        this.p2pPlayer = new P2pPlayer(context);

    }

    public void onStart(VideoPlayerEventListener listener){
        this.listener = listener;
        this.player.setListener(listener);
        this.p2pPlayer.setListener(listener);
    }

    public void onStop(){
        this.listener = null;
        this.player.setListener(null);
        this.p2pPlayer.setListener(null);

        // Listeners are detached before pausing, so nothing raised by the pause reaches the
        // departing listener.
        this.pause();
    }

    public void playUrl(Stream stream) {
        Log.e(TAG, "playUrl = " + stream);
        // Both players are stopped first, so switching streams never leaves the other player
        // running.
        stopPlay();

        // The listener is null before onStart and after onStop.
        if(listener != null) listener.showLoader(true);

        // Streams with a P2P address go through the P2P player, the rest through ExoPlayer
        if(stream.getP2pUrl().isEmpty()){
            player.playUrl(stream.getUrl());
        }else {
            p2pPlayer.playUrl(stream.getP2pUrl());
        }

    }
    /**
     * Used by onStop. Here the P2P player gets pause rather than the stop that stopPlay gives it.
     */
    public  void pause(){
        player.stop();
        p2pPlayer.pause();
    }
    public void stopPlay() {

        player.stop();
        p2pPlayer.stop();
    }

    /**
     * The surface reaches the players only through this call, so it must come before the first
     * playUrl.
     */
    public void setVideoView(SurfaceView surface) {
            player.setVideoView(surface);
            p2pPlayer.setVideoView(surface);
            this.surface = surface;
    }

    public void destroy(){
        player.destroy();
        p2pPlayer.destroy();
    }
}
