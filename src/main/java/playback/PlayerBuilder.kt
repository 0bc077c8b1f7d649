package playback

import app.builders.Builder
import com.dalrovia.commons.media.player.base.Player
import com.valrenix.player.implementation.DefaultExoPlayer
import com.valrenix.player.implementation.PlaylistExoPlayer

/**
 * Builds the app's Exo players: the default player, or with the flag set the playlist player
 * (player id 1).
 */
class PlayerBuilder : Builder<Player<*>> {

    private var playlist = false

    fun withFlag(playlist: Boolean): PlayerBuilder {

        this.playlist = playlist

        return this
    }

    override fun build(): Player<*> = if (playlist) PlaylistExoPlayer() else DefaultExoPlayer()
}
