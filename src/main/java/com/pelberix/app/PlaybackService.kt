package com.pelberix.app

import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Servicio de reproducción en segundo plano: permite escuchar con la pantalla
 *  apagada o usando otras apps, y controlar la radio desde la barra de notificación. */
class PlaybackService : MediaSessionService() {

    /**
     * Null before onCreate and after onDestroy, so onGetSession returns null to any controller
     * that connects outside that window.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // With audio focus handled, other apps that take focus pause or duck playback.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true) // pausa si se desconectan los audífonos
            .build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run {
            // The session does not release its player, so the player is released before the
            // session.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
