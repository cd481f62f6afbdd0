/*
 * Hosts one media session around an ExoPlayer so that controllers can connect. The session is
 * built in onCreate, handed to every controller, and released in onDestroy.
 */
package com.zallevo.codenmusic

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.*

class PlaybackService : MediaSessionService() {
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        // The player is released on its own, before the session.
        session.player.release()
        session.release()
        super.onDestroy()
    }
}
